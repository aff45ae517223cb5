/**
 * A mail job on a thread of its own (types 1 to 3, 8, 12, 13 of the mailbox lists): one request
 * about the mail path and the selected row, whose answer Net dispatches.
 */
final class BackgroundJob extends Thread{
    // The row picked in a server's pick list (mode 31), sent back by THJava.returnTo.
    static String pickedValue = null;
    private int type;
    private int window;

    BackgroundJob(int type, int window){
        this.type = type;
        this.window = window;
    }

    public void run(){
        // Built when the thread runs, so it carries the path and selection of that moment, not of
        // construction.
        Net.fetch(window, "<bj," + type + "," + MailboxTask.getPath() + "," + MailboxTask.selected + ">", null);
    }
}
