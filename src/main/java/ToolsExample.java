/*
 * A MIDlet that puts one TextBox on screen and layers helpers over it. Template and clipboard
 * command handlers sit in front of its own listener, and a java.util.Timer drives a PeriodicTask
 * that retitles the box. The two save commands paint the box's text onto an image and hand it to a
 * ScreenshotSaver. The outcome of a save comes back through showMessage as an Alert over the box.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the helpers on one TextBox: the template and clipboard commands, screenshots of the text
 * as PNG and JPEG under e/shots, and a periodic tick in the title.
 */
public final class ToolsExample extends MIDlet implements CommandListener, ScreenshotListener, TimerListener
{
    private Display display;
    private TextBox box;
    private Timer timer;
    private int ticks;
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private Command pngCommand = new Command("Save PNG", Command.SCREEN, 2);
    private Command jpegCommand = new Command("Save JPEG", Command.SCREEN, 3);

    protected void startApp()
    {
        // startApp runs again on resume after pauseApp, so returning here keeps a second box,
        // handler chain and timer from being built.
        if (box != null)
        {
            return;
        }
        display = Display.getDisplay(this);
        box = new TextBox("Tools", "", 500, TextField.ANY);
        box.addCommand(exitCommand);
        box.addCommand(pngCommand);
        box.addCommand(jpegCommand);
        // The template handler forwards what it does not know to the clipboard commands, and
        // they forward the rest to this MIDlet.
        TextBoxClipboardCommands clipboard = new TextBoxClipboardCommands(box, display, this, true);
        new TemplateHandler(box, display, clipboard, true);
        display.setCurrent(box);
        // The schedule reads periodSeconds back from the task, since the task may clamp the
        // requested 1 second.
        PeriodicTask task = new PeriodicTask(1, true, 1, this);
        timer = new Timer();
        timer.schedule(task, task.periodSeconds * 1000L, task.periodSeconds * 1000L);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        timer.cancel();
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == exitCommand)
        {
            // notifyDestroyed does not call destroyApp, so the timer is cancelled here first.
            destroyApp(true);
            notifyDestroyed();
        }
        else if (c == pngCommand || c == jpegCommand)
        {
            Image image = Image.createImage(box.getWidth(), box.getHeight());
            Graphics g = image.getGraphics();
            g.setColor(0xffffff);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setColor(0);
            // drawString does not wrap, so the whole text lands as one line from (2, 2) and may
            // run past the right edge.
            g.drawString(box.getString(), 2, 2, Graphics.TOP | Graphics.LEFT);
            // Format 1 writes a PNG and 2 a JPEG, and start() lets the saver work off the command
            // thread.
            new ScreenshotSaver(this, "e/shots", image, c == pngCommand ? 1 : 2, true).start();
        }
    }

    public void showMessage(String title, String text)
    {
        display.setCurrent(new Alert(title, text, null, AlertType.INFO), box);
    }

    public void onTimer(int actionId)
    {
        // The prefix ++ makes the first title read "Tick 1 (task 1)".
        box.setTitle("Tick " + ++ticks + " (task " + actionId + ")");
    }
}
