/*
 * Shows a modal message box over the canvas. show() hides any open screen, saves its soft keys
 * through activate(), puts OK on the left key and, for type 3 only, the given command on the right
 * key, then makes the box the active screen and sets the modal flag. paint() wraps the text to the
 * box width and sizes the box to fit. The FIRE key or a tap inside the box closes it through
 * onCommand(OK). Any other command first lets hide() put back the saved soft keys and then passes
 * the command to THJava.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A message box over the canvas. Type 1 has an OK key only; type 3 also has a second key, labelled
 * buttonLabel, that runs its command.
 */
final class AlertBox extends BaseScreen{
    // The command of the OK key, which only closes the box.
    static final int OK = 1;
    String buttonLabel = Texts.get(20);
    private String title;
    private String text;
    private int type;

    private AlertBox(String title, String text, int type, int window){
        this.title = title;
        this.text = text;
        this.type = type;
        windowId = window;
    }

    static AlertBox show(String title, String text, int type, int command, int unused, int window){
        AlertBox box = new AlertBox(title, text, type, window);
        if(BrowserCanvas.activeScreen != null){
            BrowserCanvas.activeScreen.hide();
        }
        // activate() must run before the setKey calls, or it would save this box's own keys, and
        // hide() would then fail to restore the previous ones.
        box.activate();
        Ui.softKeys.setKey(Texts.get(318), OK, 0);
        // Any type other than 3 gets a blank right key with command 0.
        Ui.softKeys.setKey(type == 3 ? box.buttonLabel : "", type == 3 ? command : 0, 1);
        box.relayout();
        BrowserCanvas.activeScreen = box;
        THJava.setModal(true);
        THJava.requestRepaint();
        return box;
    }

    /**
     * The text's lines, broken at '\n' and at the box's width.
     */
    private Vector lines(int width){
        Vector lines = new Vector();
        int start = 0;
        while(start < text.length()){
            int end = text.indexOf('\n', start);
            end = end < 0 ? text.length() : end;
            // cut starts at the line end and moves back one character at a time until the
            // substring fits the width.
            int cut = end;
            // The cut > start + 1 guard keeps at least one character on each line, so a glyph
            // wider than the box still moves start forward and the loop ends.
            while(cut > start + 1 && Page.textWidth(text.substring(start, cut)) > width){
                cut--;
            }
            lines.addElement(text.substring(start, cut));
            // When the whole line fit, the '\n' is skipped. Otherwise the next line starts at the
            // cut character. For "ab\ncd", this gives "ab" and then "cd". A final '\n' adds no
            // empty line.
            start = cut == end ? end + 1 : cut;
        }
        return lines;
    }

    void paint(Graphics g){
        // The second key shows buttonLabel, which may be set after show().
        if(type == 3 && BrowserCanvas.activeScreen == this){
            Ui.softKeys.labels[1] = buttonLabel;
        }
        Vector lines = lines(width() - 8);
        int lineHeight = Page.lineHeight();
        // One line height more than the text lines leaves room for the title. For 3 lines at
        // height 12, this is 4 * 12 + 8 = 56, capped so the box ends 2 pixels above the soft key
        // bar.
        setHeight(Math.min((lines.size() + 1) * lineHeight + 8, Ui.screenHeight - y - 2));
        g.setColor(0xffffff);
        g.fillRect(x, y, width(), height());
        Util.fillGradient(g, x, y, width(), lineHeight + 4, 0x148fc2, 0x0b5e8a, 0, 0, 0);
        g.setColor(0);
        g.drawRect(x, y, width(), height());
        g.setColor(0xffffff);
        Page.drawText(g, title, x + 4, y + 2);
        g.setColor(0);
        for(int i = 0; i < lines.size(); i++){
            Page.drawText(g, (String)lines.elementAt(i), x + 4, y + 6 + (i + 1) * lineHeight);
        }
    }

    boolean handleKey(int keyCode, boolean flag){
        if(mapKey(keyCode) == 8){
            onCommand(OK);
        }
        // Every key is consumed, so nothing reaches the page while the box is open.
        return true;
    }

    boolean handleDrag(int px, int py){
        return false;
    }

    void handleRelease(int px, int py){
        if(contains(px, py)){
            onCommand(OK);
        }
    }

    void resetDrag(){
    }

    void onCommand(int command){
        // hide() runs first, so the saved soft keys are back before the forwarded command acts.
        hide();
        if(command != OK){
            THJava.instance.onCommand(command);
        }
    }

    void relayout(){
        x = 8;
        y = TitleBar.height + 8;
        setWidth(THJava.instance.getCanvas().getWidth() - 16);
    }

    int getMode(){
        return 0;
    }
}
