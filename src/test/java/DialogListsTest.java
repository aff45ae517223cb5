/*
 * Drives THJava through the inherited key, menu, pick and tap helpers, then checks the active
 * screen, the soft key labels or the messages the server received. Where the app answers
 * asynchronously, the test waits on the server. Each test walks one main menu list or
 * server-opened list, from opening it to the message its choice sends.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The main menu's lists and the lists the server opens, run on THJava against the stand-in. */
public class DialogListsTest extends StandIn {
    static Displayable current() throws InterruptedException {
        // Display changes land asynchronously, so the sleep lets the requested screen become
        // current before it is read.
        Thread.sleep(200);
        return THJava.instance.display.getCurrent();
    }

    @Test public void mainMenuClosesToThePageAndOpensHome() throws Exception {
        key(-6);
        key(-7);
        assertNull(BrowserCanvas.activeScreen);
        assertEquals("L1.19", Ui.softKeys.labels[0]);
        // Cleared so that waitFor can only match what menu(10) sends.
        server.received.clear();
        menu(10);
        server.waitFor("<go,home>");
    }

    @Test public void helpRowsOpenScreensPagesAndTheInformation() throws Exception {
        // Each row holds the help row to pick, the title's offset from label 330 and the body's
        // label. For example, {0, 5, 345} expects the title Texts.get(335) and the body
        // Texts.get(345).
        int[][] screens = {{0, 5, 345}, {1, 3, 343}, {5, 0, 373}, {6, 4, 344}};
        for (int[] s : screens) {
            menu(0);
            pick(s[0]);
            Form form = (Form) current();
            assertEquals(Texts.get(330 + s[1]), form.getTitle());
            assertEquals(Texts.get(s[2]), ((StringItem) form.get(0)).getText());
            // Sends Back as the device would, after which the canvas must be current again.
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("", Command.BACK, 1), form);
            assertSame(THJava.instance.getCanvas(), current());
        }
        String[] pages = {"license-agreement", "faq", "support"};
        for (int i = 0; i < 3; i++) {
            menu(0);
            pick(2 + i);
            final String address = "http://vendor.example/" + pages[i] + ".html";
            server.waitFor("<go," + address + ">");
            // The content title equals the address once the requested page has loaded.
            waitUntil(() -> Browser.session.content != null && address.equals(Browser.session.content.title));
        }
        menu(0);
        pick(7);
        assertTrue(BrowserCanvas.activeScreen instanceof AlertBox);
        key(Canvas.FIRE);
        // With hasInfo false, row 7 opens nothing; the flag is set back afterwards so later tests
        // see the default.
        THJava.hasInfo = false;
        menu(0);
        pick(7);
        assertNull(BrowserCanvas.activeScreen);
        THJava.hasInfo = true;
    }

    @Test public void bookmarksOpenTheirAddresses() throws Exception {
        Browser.settings.urls[0] = new String[] {"home", "news.example/today"};
        menu(1);
        pick(1);
        server.waitFor("<go,http://news.example/today>");
    }

    @Test public void languagesChangeThePackAndStopTheMedia() throws Exception {
        Browser.session.connectionType = 2;
        Media.current = new Media("7", "clip");
        server.received.clear();
        menu(2);
        assertEquals(0, ((ListScreen) BrowserCanvas.activeScreen).selectedIndex);
        pick(0);
        menu(2);
        pick(1);
        server.waitFor("<LN 1 6 2>");
        waitUntil(() -> "L2.19".equals(Ui.softKeys.labels[0]));
        // Row 0 is the language already in use and sends nothing. Switching to row 1 sends the
        // media stop before the language request and clears Media.current.
        assertEquals("[<mx,7>, <LN 1 6 2>]", server.received.toString());
        assertNull(Media.current);
        menu(2);
        // The list opens on the language now in use, so the highlight has moved to row 1.
        assertEquals(1, ((ListScreen) BrowserCanvas.activeScreen).selectedIndex);
        pick(1);
        waitUntil(() -> "L1.19".equals(Ui.softKeys.labels[0]));
    }

    @Test public void servicesShowTheirStateAndToggle() throws Exception {
        menu(3);
        // The left label follows the selected service's state. It differs between the two rows
        // until the second one is toggled to state 0.
        assertEquals("L1.170", Ui.softKeys.labels[0]);
        key(Canvas.DOWN);
        assertEquals("L1.171", Ui.softKeys.labels[0]);
        key(-6);
        server.waitFor("<sv,weather>");
        waitUntil(() -> ((ListEntry) Lists.services.elementAt(1)).state == 0);
        menu(3);
        key(Canvas.DOWN);
        assertEquals("L1.170", Ui.softKeys.labels[0]);
        key(-7);
    }

    @Test public void serverListsConfirmPickAndOpenHome() throws Exception {
        home();
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        pick(1);
        waitForMode(38);
        pick(1);
        server.waitFor("<cf,colour-1,1>");
        // send plays a server message; pickMode stays true until the choice goes out.
        THJava.send(0, "pick");
        waitForMode(31);
        assertTrue(THJava.pickMode);
        pick(1);
        server.waitFor("<pk,Green>");
        assertFalse(THJava.pickMode);
        assertNull(BrowserCanvas.activeScreen);
        server.received.clear();
        THJava.send(0, "missing");
        // An unknown list name still opens a list, and its row 0 goes home.
        waitForMode(23);
        pick(0);
        server.waitFor("<go,home>");
    }

    @Test public void mediaSizesAreSentWithTheCanvasSize() throws Exception {
        home();
        for (int i = 0; i < 4; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
        assertEquals(4, BrowserCanvas.activeScreen.getMode());
        BrowserCanvas canvas = THJava.instance.getCanvas();
        pick(1);
        // Row 1 sends the canvas width and height; row 3 sends a width of 0 with the height.
        server.waitFor("<mp,7," + canvas.getWidth() + "," + canvas.getHeight() + ">");
        key(Canvas.FIRE);
        pick(3);
        server.waitFor("<mp,7,0," + canvas.getHeight() + ">");
    }
}
