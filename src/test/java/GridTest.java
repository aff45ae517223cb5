/*
 * Opens the widget grid (mode 36), the catalogue (mode 35) and children grids (mode 34) through
 * the menu, soft keys and taps. It checks how the selection moves, which messages reach the server
 * and what is painted. The two paint probes read the image returned by ProgramTest.paint, looking
 * for the highlight colour or for black text.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The widget grids of THJava against the stand-in's widgets. */
public class GridTest extends StandIn {
    static ListScreen grid(int mode) throws InterruptedException {
        waitForMode(mode);
        return (ListScreen) BrowserCanvas.activeScreen;
    }

    static GridItem item(String id) {
        // Only the first GridItem.count slots of all are live; a missing id fails with that id as
        // the message.
        for (int i = 0; i < GridItem.count; i++) {
            if (GridItem.all[i].id.equals(id)) {
                return GridItem.all[i];
            }
        }
        throw new AssertionError(id);
    }

    @Test public void widgetsAndCatalogueOpenCloseAndReload() throws Exception {
        menu(8);
        ListScreen widgets = grid(36);
        assertEquals(3, GridItem.count);
        // Widget cells span the list width less 6 pixels.
        assertEquals(widgets.width() - 6, GridItem.all[0].width);
        assertNotNull(GridItem.all[0].image);
        server.received.clear();
        // Closing the widget grid sends an empty gl request and leaves no screen active.
        key(-7);
        server.waitFor("<gl,0,>");
        assertNull(BrowserCanvas.activeScreen);
        menu(9);
        ListScreen catalogue = grid(35);
        assertEquals(32 + 8, GridItem.all[0].height);
        key(Canvas.UP);
        // UP from the first cell wraps to the last of the three.
        assertEquals(2, catalogue.selectedIndex);
        // The first tap only selects the cell under it; a tap on the already selected cell opens
        // its address.
        tap(10, catalogue.y + GridItem.all[0].height / 2);
        assertEquals(0, catalogue.selectedIndex);
        tap(10, catalogue.y + GridItem.all[0].height / 2);
        server.waitFor("<go,news.example>");
        assertNull(BrowserCanvas.activeScreen);
    }

    @Test public void childrenGridMovesByItemAndRowWithWraps() throws Exception {
        menu(8);
        grid(36);
        pick(2);
        server.waitFor("<gl,5,tools>");
        ListScreen tools = grid(34);
        // Each cell takes its width plus 6 pixels of gap, so the column count follows from the
        // list width.
        int columns = tools.width() / (GridItem.all[0].width + 6);
        assertTrue(columns > 1 && columns < 5);
        key(Canvas.RIGHT);
        assertEquals(1, tools.selectedIndex);
        key(Canvas.LEFT);
        key(Canvas.LEFT);
        // LEFT from 0 wraps to 4, the last of the five children.
        assertEquals(4, tools.selectedIndex);
        key(Canvas.DOWN);
        // Row moves wrap within a column. With 3 columns, DOWN from 4 wraps to 4 % 3 = 1, KEY_NUM8
        // goes down to 4, KEY_NUM2 goes back to 1, and UP from the top row wraps to the bottom.
        // The expected index is capped at 4, the last item.
        assertEquals(4 % columns, tools.selectedIndex);
        key(Canvas.KEY_NUM8);
        assertEquals(4 % columns + columns, tools.selectedIndex);
        key(Canvas.KEY_NUM2);
        key(Canvas.UP);
        assertEquals(Math.min(4 % columns + columns, 4), tools.selectedIndex);
        key(-6);
        // Row 0 of the soft key menu goes back to the widget grid, which the app requests again.
        pick(0);
        server.waitFor("<gl,0,>");
        grid(36);
        key(-7);
    }

    @Test public void gridMenuTurnsItemsOnAndOffAndShowsDetails() throws Exception {
        menu(8);
        grid(36);
        GridItem clock = item("clock");
        key(-6);
        pick(1);
        server.waitFor("<ga,4,clock>");
        // active flips only after the server round trip for each ga request, hence the waits.
        waitUntil(() -> !clock.active);
        key(-6);
        pick(0);
        server.waitFor("<ga,3,clock>");
        waitUntil(() -> clock.active);
        key(-6);
        pick(0);
        server.waitFor("<ga,2,clock>");
        server.received.clear();
        key(-6);
        // Row 2 closes the grid outright.
        pick(2);
        assertNull(BrowserCanvas.activeScreen);
        menu(9);
        grid(35);
        key(-6);
        pick(1);
        server.waitFor("<gl,5,news.example>");
        grid(34);
        assertEquals("news.example", GridItem.all[0].id);
        key(-7);
        // A children grid opened from the catalogue closes without the gl request that the widget
        // grid sends.
        assertFalse(server.received.contains("<gl,0,>"));
    }

    /** The first line of the selected cell's highlight as painted at the grid's left edge. */
    static int highlightTop() {
        Image image = ProgramTest.paint();
        int[] column = new int[image.getHeight()];
        // Reads the one-pixel column at x = 2, top to bottom; -1 means no highlight was painted
        // there.
        image.getRGB(column, 0, 1, 2, 0, 1, column.length);
        for (int y = 0; y < column.length; y++) {
            if ((column[y] & 0xffffff) == 0x0f49d4) {
                return y;
            }
        }
        return -1;
    }

    /** Whether anything is written in the room above a children grid's separator lines. */
    static boolean labelShown(ListScreen grid) {
        Image image = ProgramTest.paint();
        // The strip runs from below the title bar to two pixels above the grid's top, and any pure
        // black pixel counts as written text.
        int[] room = new int[grid.width() * (grid.y - 2 - TitleBar.height)];
        image.getRGB(room, 0, grid.width(), 0, TitleBar.height, grid.width(), grid.y - 2 - TitleBar.height);
        for (int pixel : room) {
            if ((pixel & 0xffffff) == 0) {
                return true;
            }
        }
        return false;
    }

    @Test public void cellsArePaintedWhereTapsCountThemAndKindThreeChildrenShowTheirLabel() throws Exception {
        menu(9);
        ListScreen catalogue = grid(35);
        key(Canvas.DOWN);
        // The second cell's highlight starts one cell height plus 2 pixels below the grid top, the
        // same rows that taps map to.
        assertEquals(catalogue.y + GridItem.all[0].height + 2, highlightTop());
        key(Canvas.FIRE);
        server.waitFor("<gl,5,games>");
        ListScreen games = grid(34);
        assertEquals(games.y, highlightTop());
        assertFalse(labelShown(games));
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        assertEquals("puzzles", GridItem.all[games.selectedIndex].id);
        // No label shows while the first child is selected; it appears once puzzles is selected.
        assertTrue(labelShown(games));
        key(-7);
    }

    @Test public void dragsScrollAnOverflowingGridByRows() throws Exception {
        GridItem[] items = new GridItem[30];
        for (int i = 0; i < items.length; i++) {
            items[i] = new GridItem("w" + i, 1, false, "w" + i, "");
        }
        ListScreen list = new ListScreen(items, items.length, 35, 0);
        list.show();
        BrowserCanvas canvas = THJava.instance.getCanvas();
        // One paint lays the list out before the drags and taps measure against list.y and the
        // cell height.
        canvas.paint(javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        int h = items[0].height;
        // Dragging up from row 3 to row 1 scrolls the grid by two rows without changing the
        // selection, so a tap at the top then lands on index 2.
        canvas.pointerDragged(10, list.y + 3 * h + 2);
        canvas.pointerDragged(10, list.y + 3 * h + 2);
        canvas.pointerDragged(10, list.y + h + 2);
        canvas.pointerReleased(10, list.y + h + 2);
        assertEquals(0, list.selectedIndex);
        tap(10, list.y + 2);
        assertEquals(2, list.selectedIndex);
        list.hide();
    }
}
