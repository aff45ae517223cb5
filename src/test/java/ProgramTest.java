/*
 * Starts THJava on the home page the server sends and checks the page's three choice panels,
 * ListScreen's keys, taps, drags and scroll bar, the options menu with its soft-key labels, and
 * the alert shown when the server cannot be reached. Helpers open a list of numbered rows, paint
 * the canvas into an off-screen image, and work out where a visible row lies from the list's top
 * edge and the current line height, so that taps land on rows as they are drawn. Tests that change
 * the canvas size or the font put them back, because the program's state carries over to later
 * tests.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** THJava started against the stand-in: the page, its choice panels, and ListScreen on the canvas. */
public class ProgramTest extends StandIn {
    /**
     * dialog and tapRow call this after each change, before the next tap reads list.x and list.y.
     * The returned image lets a test read pixels.
     */
    static Image paint() {
        BrowserCanvas canvas = THJava.instance.getCanvas();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }

    static ListScreen dialog(int rows) {
        String[] items = new String[rows];
        for (int i = 0; i < rows; i++) {
            items[i] = "row " + i;
        }
        ListScreen list = new ListScreen(items, "t", 0, 17, 0);
        list.show();
        paint();
        return list;
    }

    static int lineHeight() {
        // Uses the system font while one is set, and otherwise the font from Browser.getFont.
        // bitmapFontsPaintTheSameLists clears normalFont to reach that second path.
        return Ui.normalFont != null ? Ui.normalFont.getHeight() : Browser.getFont(1, false).getHeight();
    }

    /** Taps visible row k of the list, as the user sees it. */
    static void tapRow(ListScreen list, int k) {
        // Skips 1 pixel above the first row, matching the 2 pixels subtracted from the height
        // where tests count visible rows. With a line height of 12 and k = 2, y is list.y + 1 + 24
        // + 6 = list.y + 31.
        tap(list.x + 10, list.y + 1 + k * lineHeight() + lineHeight() / 2);
        paint();
    }

    @Test public void startShowsTheHomePageWithThePacksLabels() throws Exception {
        // The first request is "<hi>". The home page is then asked for with "<go,home>".
        assertEquals("<hi>", server.received.get(0));
        assertTrue(server.received.contains("<go,home>"));
        assertEquals("home", Browser.session.content.title);
        // The server's page has seven lines between pg and pe: three text lines, three choice
        // panels and one media line.
        assertEquals(7, Browser.session.content.elements.size());
        // The labels are texts 19 and 306 from the server's language pack 1, whose text n reads
        // "L1.n".
        assertEquals("L1.19", Ui.softKeys.labels[0]);
        assertEquals("L1.306", Ui.softKeys.labels[1]);
        paint();
    }

    @Test public void choicePanelsPostTheChosenOptionOrOpenIt() throws Exception {
        home();
        // Element 2 is the colour panel, the first element after the two text lines.
        ChoicePanel colour = (ChoicePanel) Browser.session.content.elements.elementAt(2);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertTrue(BrowserCanvas.activeScreen instanceof ListScreen);
        // FIRE on the row that is already chosen closes the list. The loop at the end checks that
        // this posted nothing.
        key(Canvas.FIRE);
        assertNull(BrowserCanvas.activeScreen);
        key(Canvas.FIRE);
        key(Canvas.DOWN);
        // The right soft key cancels, so the DOWN is dropped and index 0 stays.
        key(-7);
        assertNull(BrowserCanvas.activeScreen);
        assertEquals(0, colour.selectedIndex);
        key(Canvas.FIRE);
        // UP from row 0 wraps to row 11, the last of the twelve colours.
        key(Canvas.UP);
        key(Canvas.FIRE);
        server.waitFor("colour<dm,11>");
        assertEquals(11, colour.selectedIndex);
        // The server answers a colour post with a list of mode 38, which the right soft key
        // closes.
        waitUntil(() -> BrowserCanvas.activeScreen != null && BrowserCanvas.activeScreen.getMode() == 38);
        key(-7);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        // The size panel starts on option 1, so one DOWN posts option 2.
        server.waitFor("size<lm,2>");
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        // The jump panel posts a go request with the option's name instead of a "jump<...>" line.
        // The server answers "pick" with a list of mode 31, which turns on pickMode until the
        // right soft key.
        server.waitFor("<go,pick>");
        waitUntil(() -> THJava.pickMode);
        key(-7);
        assertFalse(THJava.pickMode);
        for (String line : server.received) {
            assertFalse(line, line.startsWith("jump<") || line.startsWith("colour<dm,0") || line.startsWith("colour<dm,1>"));
        }
    }

    @Test public void tapsOpenAPanelAndPickTheSecondTime() throws Exception {
        home();
        ChoicePanel size = (ChoicePanel) Browser.session.content.elements.elementAt(3);
        tap(size.x + 5, size.y + 5);
        ListScreen list = (ListScreen) BrowserCanvas.activeScreen;
        paint();
        // The first tap on a row only selects it; the panel started on row 1. The second tap on
        // the selected row picks it and posts.
        tapRow(list, 0);
        assertEquals(0, list.selectedIndex);
        tapRow(list, 0);
        server.waitFor("size<lm,0>");
        assertEquals(0, size.selectedIndex);
    }

    @Test public void listStepsWrapsAndItsWindowFollowsTheSelection() throws Exception {
        ListScreen list = dialog(40);
        // For example, a height of 122 with 12-pixel lines gives (122 - 2) / 12 = 10 visible rows.
        int visible = (list.height() - 2) / lineHeight();
        key(Canvas.UP);
        // UP from row 0 wraps to the last row.
        assertEquals(39, list.selectedIndex);
        tapRow(list, 0);
        // The window scrolled so the last row sits at the bottom, making row 40 - visible (30 in
        // the example) its top row.
        assertEquals(40 - visible, list.selectedIndex);
        while (list.selectedIndex != 39) {
            key(Canvas.DOWN);
        }
        key(Canvas.DOWN);
        // DOWN from the last row wraps to row 0 and the window returns to the top.
        assertEquals(0, list.selectedIndex);
        tapRow(list, 1);
        assertEquals(1, list.selectedIndex);
        for (int i = 0; i < visible; i++) {
            key(Canvas.DOWN);
        }
        tapRow(list, 0);
        // After visible DOWNs from row 1, the selection is 1 + visible. The window moves just
        // enough to show it as the last visible row, so its top row is 2.
        assertEquals(2, list.selectedIndex);
        tapRow(list, 0);
        // Tapping the row that is already selected picks it and closes the dialog.
        assertNull(BrowserCanvas.activeScreen);
    }

    @Test public void dragsScrollTheContentOrTheThumbAndTrackTapsPage() throws Exception {
        BrowserCanvas canvas = THJava.instance.getCanvas();
        ListScreen list = dialog(40);
        int visible = (list.height() - 2) / lineHeight();
        int h = list.height();
        int x = list.x + 10;
        // Dragging the content up by half the list height scrolls about half a screen of rows
        // without moving the selection.
        canvas.pointerDragged(x, list.y + h * 3 / 4);
        canvas.pointerDragged(x, list.y + h / 4);
        canvas.pointerReleased(x, list.y + h / 4);
        assertEquals(0, list.selectedIndex);
        tapRow(list, 0);
        assertEquals(visible / 2, list.selectedIndex);
        list.hide();

        list = dialog(40);
        // A point 3 pixels inside the right edge grabs the scroll bar.
        int barX = list.right - 3;
        canvas.pointerDragged(barX, list.y + 2);
        canvas.pointerDragged(barX, list.y + 2 + h / 8);
        canvas.pointerReleased(barX, list.y + 2 + h / 8);
        paint();
        tapRow(list, 0);
        // A thumb drag of h / 8 pixels moves the content by h / 8 * 40 / h rows, worked in fixed
        // point with 6 fractional bits and capped at 40 - visible. With h = 122: 15 * 40 = 600,
        // shifted left 6 is 38400, divided by 122 is 314, shifted right 6 is 4.
        assertEquals(Math.min((h / 8 * 40 << 6) / h >> 6, 40 - visible), list.selectedIndex);
        list.hide();

        list = dialog(40);
        tap(barX, list.bottom - 2);
        paint();
        tapRow(list, 0);
        // A tap on the track below the thumb pages down, keeping one row of overlap, so the top
        // row becomes visible - 1.
        assertEquals(visible - 1, list.selectedIndex);
        list.hide();
    }

    @Test public void optionsMenuAndItsBackKeyAndTheSoftKeyRule() throws Exception {
        ListScreen list = dialog(5);
        Ui.softKeys.setKey("ignored", 5, 0);
        // setKey while the dialog is open leaves the left label as it was.
        assertEquals("L1.19", Ui.softKeys.labels[0]);
        key(-6);
        assertNotNull(Ui.menu);
        assertEquals("L1.45", Ui.softKeys.labels[0]);
        paint();
        key(Canvas.DOWN);
        assertEquals(129, Ui.menu.getSelectedCommand());
        key(-7);
        assertNull(Ui.menu);
        assertEquals("L1.19", Ui.softKeys.labels[0]);
        // Closing the menu restores the dialog's left label and its command 124.
        assertEquals(124, Ui.softKeys.commands[0]);
        key(-6);
        key(Canvas.FIRE);
        assertNull(Ui.menu);
        assertNull(BrowserCanvas.activeScreen);
        // FIRE runs the menu's first command, which closes both the menu and the dialog. The
        // page's right label is then back.
        assertEquals("L1.306", Ui.softKeys.labels[1]);
    }

    @Test public void aDropDownOpenedOnItsLastRowShowsThatRow() throws Exception {
        home();
        BrowserCanvas canvas = THJava.instance.getCanvas();
        int height = canvas.getHeight();
        // A height of 120 makes the drop-down too short for all twelve colours.
        canvas.sizeChanged(canvas.getWidth(), 120);
        ((ChoicePanel) Browser.session.content.elements.elementAt(2)).selectedIndex = 11;
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        ListScreen list = (ListScreen) BrowserCanvas.activeScreen;
        int visible = (list.height() - 2) / lineHeight();
        assertTrue(visible < 12);
        tapRow(list, visible - 1);
        // The list opened with row 11 selected, so its window ends on that row. Tapping the
        // selected row picks it and closes the list.
        assertEquals(11, list.selectedIndex);
        assertNull(BrowserCanvas.activeScreen);
        // The original height is restored for later tests.
        canvas.sizeChanged(canvas.getWidth(), height);
    }

    @Test public void dropDownFollowsACanvasSizeChangeAndDropsItsScrollBar() throws Exception {
        home();
        BrowserCanvas canvas = THJava.instance.getCanvas();
        int height = canvas.getHeight();
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        ListScreen list = (ListScreen) BrowserCanvas.activeScreen;
        int before = list.height();
        canvas.sizeChanged(canvas.getWidth(), 120);
        assertTrue(list.height() < before);
        // The shrunk list keeps its bottom edge at least 5 pixels above the screen's bottom.
        assertTrue(list.bottom <= Ui.screenHeight - 5);
        canvas.sizeChanged(canvas.getWidth(), height);
        assertEquals(before, list.height());
        // All rows fit again: a drag in the list scrolls nothing.
        canvas.pointerDragged(list.x + 10, list.y + 5);
        canvas.pointerDragged(list.x + 10, list.bottom - 5);
        canvas.pointerReleased(list.x + 10, list.bottom - 5);
        // The release after the drag neither picked a row nor closed the list.
        assertSame(list, BrowserCanvas.activeScreen);
        key(-7);
    }

    @Test public void bitmapFontsPaintTheSameLists() throws Exception {
        javax.microedition.lcdui.Font font = Ui.normalFont;
        // With no system font, lists are drawn with the font from Browser.getFont.
        Ui.normalFont = null;
        try {
            ListScreen list = dialog(40);
            tapRow(list, 1);
            assertEquals(1, list.selectedIndex);
            Image image = paint();
            int[] row = new int[list.width() * lineHeight()];
            // Reads the band of the second row, the selected one, which starts one line height
            // below the first row.
            image.getRGB(row, 0, list.width(), list.x, list.y + 1 + lineHeight(), list.width(), lineHeight());
            int white = 0;
            for (int pixel : row) {
                white += (pixel & 0xffffff) == 0xffffff ? 1 : 0;
            }
            assertTrue("the selected row has its text", white > 0);
            list.hide();
        } finally {
            Ui.normalFont = font;
        }
    }

    @Test public void anUnreachableServerIsSaidInAnAlertBox() throws Exception {
        // The server process is stopped so the request fails. The finally block restarts it for
        // later tests and for the class's closing stop.
        server.stop();
        try {
            THJava.openDefault();
            waitUntil(() -> BrowserCanvas.activeScreen instanceof AlertBox);
            // The session records the failed connection as server state 2. FIRE on the alert then
            // closes it.
            assertEquals(2, Browser.session.serverState);
            key(Canvas.FIRE);
            assertNull(BrowserCanvas.activeScreen);
        } finally {
            server.start();
        }
    }
}
