/*
 * Drives THJava's mailbox lists and mail queue with key presses and direct onCommand calls, then
 * checks the request lines the server recorded and the screens that opened. The helpers inherited
 * from StandIn do the work: key and pick press keys, while waitForMode, waitUntil and
 * server.waitFor poll for up to five seconds. MailboxTask's queue, path, mode and flags are static
 * and carry over from test to test. That is why queue tests empty the queue first, and why tests
 * back out with the right soft key (-7).
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The mail lists and the mail queue of THJava against the stand-in's mailbox. */
public class MailTest extends StandIn {
    /**
     * Throws ClassCastException when the open screen is not a ListScreen, so callers use it only
     * once a list is showing.
     */
    static ListScreen list() {
        return (ListScreen) BrowserCanvas.activeScreen;
    }

    /** Runs a command of the open list's menu (left key), the row-th item. */
    static void listMenu(int row) throws InterruptedException {
        // The left soft key opens the list's menu; pick then presses DOWN row times and FIRE.
        key(-6);
        pick(row);
    }

    /** Lists the folder in the mode, as the list menu and the folder list do. */
    static void openInbox(int mode) throws InterruptedException {
        // The mode is set before listing, because it decides which list opens when the Inbox row
        // is picked.
        MailboxTask.mode = (byte) mode;
        MailboxTask.setPath(Lists.rootPath);
        MailboxTask.openFolder((byte) 0, 0);
        // The root listing shows as mode 21. pick(0) takes its first row, which is Inbox, because
        // the server lists its folders in insertion order, Inbox before Archive.
        waitForMode(21);
        pick(0);
        // The mode of the list that opens depends on the mode set above: 0 gives 21, 2 gives 28,
        // and any other value, such as 3, gives 39.
        waitForMode(mode == 0 ? 21 : mode == 2 ? 28 : 39);
    }

    /**
     * Adds an item straight to the queue without sending any request. Each item keeps the path set
     * before it was made, as openOnADoneQueueItemOpensItsOwnFolder shows.
     */
    static MailboxTask queued(String name, int status, String attachment) {
        MailboxTask item = new MailboxTask(6, (byte) 2, 0);
        item.name = name;
        item.status = status;
        item.attachment = attachment;
        MailboxTask.queue.addElement(item);
        return item;
    }

    @Test public void mainMenuOpensTheMailboxListOfEachMode() throws Exception {
        // Main menu rows 4, 5 and 6 open the lists of these modes, in that order.
        int[] lists = {20, 29, 40};
        for (int i = 0; i < 3; i++) {
            menu(4 + i);
            assertEquals(lists[i], list().getMode());
            key(-7);
        }
        // With the queue switched off, row 5 opens no screen. The flag is static, so it is
        // restored for later tests.
        THJava.mailQueueEnabled = false;
        menu(5);
        assertNull(BrowserCanvas.activeScreen);
        THJava.mailQueueEnabled = true;
    }

    @Test public void mailboxRowsLogInFetchAndRunTheJob() throws Exception {
        MailboxTask.setPath(Lists.rootPath);
        MailboxTask.selected = 0;
        menu(4);
        pick(0);
        assertEquals(20, list().getMode());
        // Clearing the lines first means waitFor can only match requests made by this test.
        server.received.clear();
        listMenu(3);
        server.waitFor("<mt,2,0,/,0>");
        waitForMode(21);
        assertEquals("[Inbox, Archive]", java.util.Arrays.toString(Lists.folderNames()));
        pick(0);
        server.waitFor("<mt,2,0,/Inbox,0>");
        waitForMode(21);
        assertEquals("/Inbox", Lists.currentPath);
        key(-7);
        // With reload set, the next opening of the mailbox list sends a log-in request (type 1)
        // before listing, and then clears the flag.
        MailboxTask.reload = true;
        menu(4);
        pick(0);
        server.waitFor("<mt,1,0,/Inbox,0>");
        waitUntil(() -> !MailboxTask.reload);
        waitForMode(20);
        pick(0);
        // The server answers job type 2 with a page titled with the folder path, which the next
        // line waits for.
        server.waitFor("<bj,2,/Inbox,0>");
        waitUntil(() -> "/Inbox".equals(Browser.session.content.title));
        menu(4);
        pick(2);
        // Row 2 of the list sends job type 1, with 2 as the last field.
        server.waitFor("<bj,1,/Inbox,2>");
    }

    @Test public void listMenuRunsJobsOnTheSelectedEntry() throws Exception {
        openInbox(0);
        key(Canvas.DOWN);
        listMenu(1);
        // The last field is 1 because DOWN moved the selection to the second entry.
        server.waitFor("<bj,3,/Inbox,1>");
        // The server answers with a list of mode 22 that opens on row 1. One DOWN moves it to row
        // 2, and picking that row makes it the selection of the list of mode 20.
        waitForMode(22);
        pick(1);
        waitForMode(20);
        assertEquals(2, list().selectedIndex);
        key(-7);
        openInbox(0);
        key(Canvas.DOWN);
        listMenu(2);
        server.waitFor("<mt,4,0,/Inbox/1,1>");
        // Message 1 of /Inbox has the subject "Quarterly report", which the server sends as the
        // page title.
        waitUntil(() -> "Quarterly report".equals(Browser.session.content.title));
    }

    @Test public void folderListsOfModesTwoAndThree() throws Exception {
        openInbox(3);
        pick(0);
        server.waitFor("<bj,13,/Inbox,0>");
        openInbox(2);
        pick(1);
        assertTrue(BrowserCanvas.activeScreen instanceof AlertBox);
        assertEquals(Texts.get(222), ((AlertBox) BrowserCanvas.activeScreen).buttonLabel);
        key(Canvas.FIRE);
        // Emptied so that the next pick makes the queue's first item.
        MailboxTask.queue.removeAllElements();
        openInbox(2);
        pick(0);
        // The item loads messages n = 0 to 3 one by one. Message 1's answer carries report.pdf,
        // and the request for n = 3, past the folder's three messages, gets no answer line.
        waitUntil(() -> MailboxTask.queue.size() == 1 && ((MailboxTask) MailboxTask.queue.elementAt(0)).status == 3);
        MailboxTask item = (MailboxTask) MailboxTask.queue.elementAt(0);
        assertEquals("Inbox", item.name);
        assertEquals("report.pdf", item.attachment);
        assertTrue(server.received.contains("<mt,6,2,/Inbox,3>"));
        openInbox(2);
        pick(0);
        waitUntil(() -> MailboxTask.queue.size() == 2);
        // A second item for the same folder gets its name with a counter appended.
        assertEquals("Inbox(1)", ((MailboxTask) MailboxTask.queue.elementAt(1)).name);
    }

    @Test public void pauseAndResumeDuringALoadKeepOneLoader() throws Exception {
        MailboxTask.queue.removeAllElements();
        openInbox(2);
        // The private static field is read with a null instance.
        java.lang.reflect.Field field = Net.class.getDeclaredField("lock");
        field.setAccessible(true);
        MailboxTask item;
        // Holding Net's lock keeps the queued item's first request waiting.
        synchronized (field.get(null)) {
            server.received.clear();
            pick(0);
            item = (MailboxTask) MailboxTask.queue.elementAt(0);
            waitUntil(() -> item.running);
            menu(7);
            list().onCommand(165);
            list().onCommand(166);
        }
        waitUntil(() -> item.status == 3 && !item.running);
        // Gives a second loader, if one had started, time to send extra lines.
        Thread.sleep(200);
        // Each message index appears exactly once, so the commands 165 and 166, run while the
        // first request was blocked, did not start another loader.
        assertEquals("[<mt,6,2,/Inbox,0>, <mt,6,2,/Inbox,1>, <mt,6,2,/Inbox,2>, <mt,6,2,/Inbox,3>]", server.received.toString());
        key(-7);
    }

    @Test public void openOnADoneQueueItemOpensItsOwnFolder() throws Exception {
        MailboxTask.queue.removeAllElements();
        MailboxTask.setPath("/Inbox");
        queued("Inbox", 3, "report.pdf");
        MailboxTask.setPath("/Archive");
        queued("Archive", 3, "x.pdf");
        MailboxTask.selected = 0;
        menu(7);
        key(-6);
        // The menu of an item with status 3 opens on command 171.
        assertEquals(171, Ui.menu.getSelectedCommand());
        key(Canvas.FIRE);
        // Mode 2 and the first item's own path /Inbox are sent, not /Archive, the path set last.
        server.waitFor("<mt,4,2,/Inbox,0>");
        waitUntil(() -> "/Inbox".equals(Browser.session.content.title));
        key(-7);
        key(-7);
    }

    @Test public void queueRowsAndMenuFollowTheItemsStatus() throws Exception {
        MailboxTask.queue.removeAllElements();
        menu(7);
        // An empty queue leaves the left soft key without a label.
        assertEquals("", Ui.softKeys.labels[0]);
        key(-7);
        MailboxTask loading = queued("a", 2, "x.pdf");
        MailboxTask done = queued("b", 3, "y.pdf");
        queued("c", 4, null);
        menu(7);
        ListScreen queue = list();
        String[] titles = MailboxTask.getTitles();
        // A row's title is the item name, a line break, text 362 and a number, here 0.
        assertEquals("a\n" + Texts.get(362) + " 0", titles[0]);
        key(-6);
        assertEquals(165, Ui.menu.getSelectedCommand());
        pick(0);
        // Command 165 moves a loading item (status 2) to status 1 and leaves the queue screen
        // open.
        assertEquals(1, loading.status);
        assertSame(queue, BrowserCanvas.activeScreen);
        queue.onCommand(166);
        // Command 166 puts the item back to status 2 and starts it running.
        assertEquals(2, loading.status);
        assertTrue(loading.running);
        waitUntil(() -> loading.status == 3 && !loading.running);
        assertEquals(3, loading.status);
        queue.onCommand(165);
        queue.onCommand(166);
        // Both commands leave a finished item at status 3.
        assertEquals(3, loading.status);
        key(Canvas.DOWN);
        key(-6);
        // DOWN selects "b", whose status 3 gives the menu command 171.
        assertEquals(171, Ui.menu.getSelectedCommand());
        key(-7);
        queue.onCommand(169);
        assertFalse(MailboxTask.queue.contains(done));
        // Removing the selected item "b" leaves the selection at 0.
        assertEquals(0, queue.selectedIndex);
        queued("d", 0, null);
        queue.onCommand(170);
        // After command 170, one of the three items is left.
        assertEquals(1, MailboxTask.queue.size());
        assertEquals(0, queue.selectedIndex);
        key(-6);
        assertEquals(145, Ui.menu.getSelectedCommand());
        key(-7);
        key(-7);
    }
}
