import java.util.Vector;

/**
 * A mail request on a thread of its own: log in (type 1), list a folder (2), open an entry (4),
 * or, as an item of the mail queue (6), load a folder's messages one request at a time while its
 * status is 2. The answer goes to Net's dispatcher; what follows it runs on the display's thread.
 */
final class MailboxTask implements Runnable{
    static final int WAITING = 0;
    static final int PAUSED = 1;
    static final int LOADING = 2;
    static final int DONE = 3;
    static final int FAILED = 4;
    static Vector queue = new Vector();
    // The row the mail lists open at.
    static int selected = 0;
    // Set when the mail session ended: the next fetch logs in first.
    static boolean reload = true;
    // The mail mode of the lists: 0, 2 (to the queue) or 3.
    static byte mode = 0;
    private static String path = Lists.rootPath;
    String name = "";
    int status = WAITING;
    // The name of the last attachment the item loaded, or null.
    String attachment = null;
    boolean running = false;
    private int type;
    private byte taskMode;
    private int window;
    String folder;
    private int loaded = 0;
    private boolean answered = false;

    MailboxTask(int type, byte mode, int window){
        this.type = type;
        taskMode = mode;
        this.window = window;
        // The folder and name are fixed from the static path at creation, so a later setPath never
        // changes this task. For "/a/Inbox" the name is "Inbox".
        folder = path;
        name = path.substring(path.lastIndexOf('/') + 1);
    }

    public void run(){
        if(type == 6){
            runQueued();
        } else
        if(!answered){
            answered = true;
            // This task goes along as the fetch's then, so Net runs it again on the display's
            // thread after the answer. With answered set, that second run shows the result instead
            // of sending again.
            Net.fetch(window, "<mt," + type + "," + taskMode + "," + path + "," + selected + ">", this);
        } else
        // Run again on the display's thread once the answer was dispatched.
        if(type == 1){
            // The session now counts as logged in until prepareOpen sets reload again.
            reload = false;
            showList(window);
        } else
        if(type == 2){
            showFolder(window);
        }
    }

    /**
     * Loads message after message of the folder while the status stays LOADING. The server
     * answers "<ok>" (or "<ok,ATTACHMENT>") for each, and nothing past the last one.
     */
    private void runQueued(){
        running = true;
        // Only a waiting item starts loading. A PAUSED, DONE or FAILED item leaves the loop at
        // once, and a LOADING item carries on from loaded.
        if(status == WAITING){
            status = LOADING;
        }
        while(status == LOADING){
            // loaded is the index of the next message. It only grows on an answered line, so after
            // a pause or failure the same message is asked for again.
            Vector answer = Net.fetch(window, "<mt,6," + taskMode + "," + folder + "," + loaded + ">", null);
            if(answer == null){
                status = FAILED;
            } else
            if(answer.size() == 0){
                status = DONE;
            } else{
                loaded++;
                String[] ok = Net.fields((String)answer.elementAt(0), 2);
                // For a bare "<ok>", fields gives "" here, so the last attachment name is kept.
                if(ok[1].length() > 0){
                    attachment = ok[1];
                }
            }
            refreshQueue();
        }
        running = false;
    }

    /**
     * Shows the items' progress in the queue list if it is open.
     */
    private static void refreshQueue(){
        // Mode 32 is the queue list that the main menu opens.
        if(BrowserCanvas.activeScreen instanceof ListScreen && BrowserCanvas.activeScreen.getMode() == 32){
            ((ListScreen)BrowserCanvas.activeScreen).setItems(getTitles());
            THJava.requestRepaint();
        }
    }

    static void setPath(String p){
        path = p;
    }

    static String getPath(){
        return path;
    }

    /**
     * Shows the folder list of the path, listing the folder from the server first when reload is
     * set or another folder was listed last.
     */
    static void openFolder(byte mode, int window){
        // Lists.currentPath is set by the server's "<fo>" line, so a difference means the listing
        // held is of another folder.
        if(reload || !path.equals(Lists.currentPath)){
            new Thread(new MailboxTask(2, mode, window)).start();
        } else{
            showFolder(window);
        }
    }

    /**
     * The root shows its folders (21); a folder shows the list of the mail mode in use: its
     * entries (21), its queue actions (28) or its job actions (39).
     */
    private static void showFolder(int window){
        // The root always shows folder names, whatever the mail mode.
        int mode = Lists.currentPath.equals(Lists.rootPath) ? 0 : MailboxTask.mode;
        String[] rows;
        if(mode == 0){
            rows = Lists.folderNames();
        } else
        if(mode == 2){
            rows = new String[]{Texts.get(353), Texts.get(354), Texts.get(355)};
        } else{
            rows = new String[]{Texts.get(356), Texts.get(355)};
        }
        new ListScreen(rows, Texts.get(6), 0, mode == 0 ? 21 : mode == 2 ? 28 : 39, window).show();
    }

    /**
     * Shows the mailbox list of the current mode (20, 29 or 40) at the selected row: fetch (or
     * log in), the path, and the mode's job.
     */
    static void showList(int window){
        String[] rows = {Texts.get(reload ? 352 : 350), path, Texts.get(351)};
        int list = mode == 0 ? 20 : mode == 2 ? 29 : 40;
        // The list has three rows, so the selected row is capped at index 2.
        new ListScreen(rows, Texts.get(mode == 0 ? 311 : mode == 2 ? 312 : 313), Math.min(selected, 2), list, window).show();
    }

    /**
     * The queue's rows: "name\nstatus" for each item.
     */
    static String[] getTitles(){
        String[] titles = new String[queue.size()];
        for(int i = 0; i < titles.length; i++){
            MailboxTask item = (MailboxTask)queue.elementAt(i);
            // There is one status text per status value, 360 to 364, followed by the number of
            // messages loaded.
            titles[i] = item.name + "\n" + Texts.get(360 + item.status) + " " + item.loaded;
        }
        return titles;
    }

    /**
     * The name, or the name with the first free "(n)" when another queue item has it. The item
     * that asks is already in the queue under the name.
     */
    static String uniqueName(String name){
        String candidate = name;
        for(int n = 1; ; n++){
            int uses = 0;
            for(int i = 0; i < queue.size(); i++){
                if(((MailboxTask)queue.elementAt(i)).name.equals(candidate)){
                    uses++;
                }
            }
            // The plain name may be used once, by the item that asks; a "(n)" name must be unused.
            // For example, "Inbox" twice plus "Inbox(1)" gives "Inbox(2)".
            if(uses == (candidate.equals(name) ? 1 : 0)){
                return candidate;
            }
            candidate = name + "(" + n + ")";
        }
    }
}
