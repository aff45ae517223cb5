/*
 * Starts the example MIDlet in a headless emulator with a file system, then calls the helpers
 * directly. ImageIO reads back the output of the PNG and JPEG encoders, and the screenshot saver
 * writes real files and reports through a listener. The template and clipboard handlers are driven
 * by calling commandAction with fresh Commands, while the test reads the lists, forms and alerts
 * they make current. Templates persist in the record store, so some checks build a second handler
 * to read what the first one saved.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The library's helpers, run inside the example MIDlet's display. */
public class LibraryTest {
    static Display display;

    /** A TextBox whose caret the test places, as a user would with the keys. */
    static class Box extends TextBox {
        int caret;
        /**
         * The caret starts after the last character, and tests move it by setting caret.
         */
        Box(String text) { super("t", text, 100, TextField.ANY); caret = text.length(); }
        public int getCaretPosition() { return caret; }
    }

    @BeforeClass public static void start() throws Exception {
        // Runs ToolsExample headless with the file connection implementation, so ScreenshotSaver
        // can reach file: URLs and display is the MIDlet's own.
        org.microemu.app.Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--usesystemclassloader", "ToolsExample"});
        display = Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    static Displayable current() throws InterruptedException {
        // setCurrent takes effect asynchronously; the pause lets the handler's new screen become
        // current.
        Thread.sleep(150);
        return display.getCurrent();
    }

    /**
     * A new Command each call: the handlers still act on it, so they match on the label rather
     * than on the instance.
     */
    static Command cmd(String label) { return new Command(label, Command.ITEM, 0); }

    static Image sample(int w, int h) {
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int x = i % w, y = i / w;
            // Four quadrants: red top left, green bottom left, blue top right and half-transparent
            // white bottom right. With w = 5, x < 2 is the left half.
            argb[i] = (x < w / 2 ? (y < h / 2 ? 0xffff0000 : 0xff00ff00) : (y < h / 2 ? 0xff0000ff : 0x80ffffff));
        }
        // processAlpha true keeps the 0x80 alpha of the last quadrant, which the PNG check
        // compares.
        return Image.createRGBImage(argb, w, h, true);
    }

    @Test public void pngDecodesToTheSamePixelsWithAlpha() throws Exception {
        Image img = sample(5, 4);
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(PngEncoder.encode(img)));
        int[] argb = new int[20];
        img.getRGB(argb, 0, 5, 0, 0, 5, 4);
        for (int i = 0; i < 20; i++) {
            // The hex strings include alpha, so a lost or changed alpha byte shows in the failure.
            assertEquals(Integer.toHexString(argb[i]), Integer.toHexString(png.getRGB(i % 5, i / 5)));
        }
    }

    @Test public void jpegKeepsSizeAndColoursAndShrinksWithQuality() throws Exception {
        Image img = sample(20, 12);
        ByteArrayOutputStream best = new ByteArrayOutputStream(), low = new ByteArrayOutputStream();
        // The encoder writes to the stream from its constructor, once at quality 100 and once at
        // 10.
        new JpegEncoder(img, 100, best);
        new JpegEncoder(img, 10, low);
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(best.toByteArray()));
        assertEquals(20, jpeg.getWidth());
        assertEquals(12, jpeg.getHeight());
        // Each probe sits well inside its 10 by 6 quadrant, away from the block edges, and each
        // channel may be off by 12. The half-transparent quadrant is checked as plain white.
        int[][] probes = {{2, 2, 0xff0000}, {2, 9, 0x00ff00}, {15, 2, 0x0000ff}, {15, 9, 0xffffff}};
        for (int[] p : probes) {
            int got = jpeg.getRGB(p[0], p[1]);
            for (int shift = 0; shift <= 16; shift += 8) {
                // Compares the blue, green and red bytes in turn.
                assertEquals((p[2] >> shift) & 0xff, (got >> shift) & 0xff, 12);
            }
        }
        // The lower quality must give a smaller file that still decodes.
        assertTrue(low.size() < best.size());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(low.toByteArray())));
    }

    @Test public void saverPicksTheNextFreeNameAndReportsFailure() throws Exception {
        final Vector messages = new Vector();
        ScreenshotListener listener = new ScreenshotListener() {
            public void showMessage(String title, String text) { messages.addElement(title + "|" + text); }
        };
        // A fresh directory for each run, so numbering starts from ScreenShot.png.
        String dir = "e/shots" + System.nanoTime();
        // Reaches into the file connector's list of open connections. This lets the test check
        // that the saver closed every connection it opened, failure cases included.
        java.lang.reflect.Field field = Class.forName("org.microemu.cldc.file.FileSystemConnectorImpl").getDeclaredField("openConnection");
        field.setAccessible(true);
        java.util.List open = (java.util.List) field.get(org.microemu.microedition.ImplFactory.getCGFImplementation("file:"));
        int connections = open.size();
        new ScreenshotSaver(listener, dir, sample(8, 8), 1, true).run();
        // The name is taken, so the second save becomes ScreenShot-1.png. The trailing slash in
        // the third call still yields dir/ScreenShot.jpeg, and the fourth, failing save uses
        // ScreenShot-2.png.
        new ScreenshotSaver(listener, dir, sample(8, 8), 1, true).run();
        new ScreenshotSaver(listener, dir + "/", sample(8, 8), 2, true).run();
        // With no image the save fails once the file is made; asked not to, it keeps the file.
        new ScreenshotSaver(listener, dir, null, 1, false).run();
        assertEquals(connections, open.size());
        // Messages arrive in call order, as the title and the path joined by a bar.
        assertTrue(((String) messages.elementAt(3)).startsWith("ScreenShot Saving Failed|" + dir + "/ScreenShot-2.png"));
        assertEquals("ScreenShot Saved:|" + dir + "/ScreenShot.png", messages.elementAt(0));
        assertEquals("ScreenShot Saved:|" + dir + "/ScreenShot-1.png", messages.elementAt(1));
        assertEquals("ScreenShot Saved:|" + dir + "/ScreenShot.jpeg", messages.elementAt(2));
        // The empty name removes the directory itself once its files are gone.
        for (String name : new String[] {"ScreenShot.png", "ScreenShot-1.png", "ScreenShot.jpeg", "ScreenShot-2.png", ""}) {
            javax.microedition.io.file.FileConnection file = (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open("file:///" + dir + "/" + name);
            file.delete();
            file.close();
        }
        messages.removeAllElements();
        // A root that does not exist is reported as a failure.
        new ScreenshotSaver(listener, "nosuchroot/shots", sample(8, 8), 1, true).run();
        assertTrue(((String) messages.elementAt(0)).startsWith("ScreenShot Saving Failed|"));
    }

    @Test public void templatesAreEditedAndKeptInTheStore() throws Exception {
        Box box = new Box("hi");
        display.setCurrent(box);
        TemplateHandler handler = new TemplateHandler(box, display, null, true);
        // "Template" opens the list; "Add" opens a form whose first field starts with the box's
        // text.
        handler.commandAction(cmd("Template"), box);
        List list = (List) current();
        handler.commandAction(cmd("Add"), list);
        Form form = (Form) current();
        assertEquals("hi", ((TextField) form.get(0)).getString());
        ((TextField) form.get(0)).setString("");
        // An empty name saves nothing.
        handler.commandAction(cmd("Ok"), form);
        assertEquals(0, handler.entries.size());
        for (int i = 0; i < 2; i++) {
            handler.commandAction(cmd("Add"), (List) current());
            ((TextField) form(0)).setString("name" + i);
            ((TextField) form(1)).setString("value" + i);
            handler.commandAction(cmd("Ok"), current());
        }
        // New templates go in at the top, so name1 is row 0.
        assertEquals("name1", list.getString(0));
        assertSame(list, current());
        list.setSelectedIndex(1, true);
        // Row 1 is name0, so Edit shows value0 in the second field.
        handler.commandAction(cmd("Edit"), list);
        assertEquals("value0", ((TextField) form(1)).getString());
        ((TextField) form(1)).setString("changed");
        handler.commandAction(cmd("Ok"), current());
        // entries holds name and value pairs flat, newest first. A new handler reads them back
        // from the record store, which shows the edit was saved.
        assertEquals("[name1, value1, name0, changed]", new TemplateHandler(box, display, null, true).entries.toString());
        // Inserts go at the end: MicroEmulator's insert drops the character after the caret.
        handler.commandAction(cmd("Select"), list);
        // Select inserts the selected row's value, "changed", after "hi".
        assertEquals("hichanged", box.getString());
        handler.commandAction(cmd("Template"), current());
        list = (List) current();
        assertEquals(2, list.size());
        // Deletes the selected row of the reopened list, name1, from both the list and the store.
        handler.commandAction(cmd("Delete from List"), list);
        assertEquals("[name0, changed]", new TemplateHandler(box, display, null, true).entries.toString());
        handler.commandAction(cmd("Clear List"), list);
        Alert alert = (Alert) current();
        // No keeps both entries; Yes empties the list and the record store.
        handler.commandAction(cmd("No"), alert);
        assertEquals(2, handler.entries.size());
        handler.commandAction(cmd("Yes"), alert);
        assertEquals(0, list.size());
        assertEquals(0, RecordStore.openRecordStore("TBHandlerTmpltOp1", true).getNumRecords());
        // Not asked to forward, it passes no command on to a delegate that isn't a listener.
        new TemplateHandler(box, display, new Object(), false).commandAction(cmd("Exit"), box);
    }

    static Item form(int index) throws InterruptedException { return ((Form) current()).get(index); }

    static void addTemplate(TemplateHandler handler, List list, String name, String value) throws Exception {
        handler.commandAction(cmd("Add"), list);
        ((TextField) form(0)).setString(name);
        ((TextField) form(1)).setString(value);
        handler.commandAction(cmd("Ok"), current());
    }

    /** MicroEmulator's command menu is the current screen when a list command arrives. */
    @Test public void templateEditAndClearGoBackToTheirListFromTheCommandMenu() throws Exception {
        Box box = new Box("");
        TemplateHandler handler = new TemplateHandler(box, display, null, true);
        handler.commandAction(cmd("Template"), box);
        List list = (List) current();
        addTemplate(handler, list, "aaa", "v");
        // This menu list must come out unchanged while each command still returns to the template
        // list.
        List menu = new List("menu", List.IMPLICIT, new String[] {"Cancel"}, null);
        display.setCurrent(menu);
        // Edit is given the list as its source, so the form's Ok returns to that list and not to
        // the menu that was current.
        handler.commandAction(cmd("Edit"), list);
        ((TextField) form(0)).setString("bbb");
        handler.commandAction(cmd("Ok"), current());
        assertEquals("bbb", list.getString(0));
        assertSame(list, current());
        // Both answers to Clear List return to the list; only Yes empties it.
        for (String answer : new String[] {"No", "Yes"}) {
            display.setCurrent(menu);
            handler.commandAction(cmd("Clear List"), list);
            handler.commandAction(cmd(answer), current());
            assertSame(list, current());
        }
        assertEquals(0, list.size());
        assertEquals("Cancel", menu.getString(0));
        assertEquals(0, RecordStore.openRecordStore("TBHandlerTmpltOp1", true).getNumRecords());
    }

    @Test public void templateDeleteRemovesThePairOfItsRowWhenStringsRepeat() throws Exception {
        Box box = new Box("");
        TemplateHandler handler = new TemplateHandler(box, display, null, true);
        handler.commandAction(cmd("Template"), box);
        List list = (List) current();
        addTemplate(handler, list, "sig", "Best regards");
        // The second pair's name repeats the first pair's value. The flat entries then read [Best
        // regards, Thanks!, sig, Best regards], with sig at row 1.
        addTemplate(handler, list, "Best regards", "Thanks!");
        list.setSelectedIndex(1, true);
        // Deleting row 1 removes the sig pair by position and leaves the other pair intact.
        handler.commandAction(cmd("Delete from List"), list);
        assertEquals("[Best regards, Thanks!]", new TemplateHandler(box, display, null, true).entries.toString());
        list.setSelectedIndex(0, true);
        // Deleting the one remaining row must not throw.
        handler.commandAction(cmd("Delete from List"), list);
    }

    @Test public void clipboardMarksCutsCopiesAndPastes() throws Exception {
        Box box = new Box("hello world");
        display.setCurrent(box);
        TextBoxClipboardCommands clip = new TextBoxClipboardCommands(box, display, null, true);
        // With nothing copied yet, Paste-Clipboard leaves the box current instead of opening a
        // list.
        clip.commandAction(cmd("Paste-Clipboard"), box);
        assertSame(box, current());
        clip.commandAction(cmd("Mark"), box);
        box.caret = 6;
        // Mark at the end (11) and a cut back to caret 6 remove "world"; Paste Latest puts it back
        // at the caret.
        clip.commandAction(cmd("Cut"), box);
        assertEquals("hello ", box.getString());
        clip.commandAction(cmd("Paste Latest"), box);
        assertEquals("hello world", box.getString());
        // The text changed length since Mark: the stale offsets copy nothing.
        clip.commandAction(cmd("Mark"), box);
        box.setString("hi");
        // Mark was taken at caret 6 of "hello world", so Copy takes nothing from "hi". Copy All
        // then adds "hi" after "world".
        clip.commandAction(cmd("Copy"), box);
        clip.commandAction(cmd("Copy All"), box);
        clip.commandAction(cmd("Paste-Clipboard"), box);
        List list = (List) current();
        assertEquals(2, list.size());
        assertEquals("hi", list.getString(1));
        // Row 0 holds "world", and inserting it at caret 2 of "hi" gives "hiworld".
        list.setSelectedIndex(0, true);
        box.caret = 2;
        clip.commandAction(cmd("Select"), list);
        assertEquals("hiworld", box.getString());
        // Deleting row 0 leaves "hi". After Clear List, the paste finds nothing to list.
        clip.commandAction(cmd("Delete from List"), list);
        assertEquals("hi", list.getString(0));
        clip.commandAction(cmd("Clear List"), list);
        clip.commandAction(cmd("Paste-Clipboard"), box);
        assertSame(box, current());
        // Without forwarding and with a null delegate, Exit goes nowhere.
        new TextBoxClipboardCommands(box, display, null, false).commandAction(cmd("Exit"), box);
    }

    @Test public void cutAfterAnEditKeepsTheTextAndTheClipboard() throws Exception {
        Box box = new Box("abcdefghij");
        display.setCurrent(box);
        TextBoxClipboardCommands clip = new TextBoxClipboardCommands(box, display, null, true);
        box.caret = 2;
        clip.commandAction(cmd("Mark"), box);
        // The text grew after Mark, so Cut leaves it unchanged and copies nothing, as the empty
        // paste shows.
        box.setString("abXYcdefghij");
        box.caret = 4;
        clip.commandAction(cmd("Cut"), box);
        assertEquals("abXYcdefghij", box.getString());
        clip.commandAction(cmd("Paste-Clipboard"), box);
        assertSame(box, current());
    }

    @Test public void periodicTaskClampsItsPeriodAndReportsItsId() {
        final int[] seen = {0};
        TimerListener listener = new TimerListener() { public void onTimer(int id) { seen[0] = id; } };
        // Periods are clamped into 5..1800 seconds: 0 becomes 5, 3600 becomes 1800 and 60 stays.
        assertEquals(5, new PeriodicTask(0, true, 1, listener).periodSeconds);
        assertEquals(1800, new PeriodicTask(3600, true, 1, listener).periodSeconds);
        PeriodicTask task = new PeriodicTask(60, false, 42, listener);
        assertEquals(60, task.periodSeconds);
        // run reports the task's actionId to its listener; with a null listener it returns without
        // throwing.
        task.run();
        assertEquals(42, seen[0]);
        new PeriodicTask(60, false, 7, null).run();
    }
}
