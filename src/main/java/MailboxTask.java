import java.util.Vector;

/**
 * Mail requests and the mail queue. (Filled by the issue "Mail lists and the mail queue".)
 */
final class MailboxTask implements Runnable{
    static Vector queue = new Vector();
    static int selected = 0;
    static boolean reload = true;
    // The mail mode of the lists: 0, 2 (to the queue) or 3.
    static byte mode = 0;
    private static String path = "/";
    String name = "";
    int status = 0;
    String attachment = null;
    boolean running = false;

    MailboxTask(int type, byte mode, int window){
    }

    public void run(){
    }

    static void setPath(String p){
        path = p;
    }

    static String getPath(){
        return path;
    }

    static void openFolder(byte mode, int window){
    }

    static void showList(int window){
    }

    static String[] getTitles(){
        return new String[0];
    }

    static String uniqueName(String name){
        return name;
    }
}
