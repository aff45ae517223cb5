/**
 * A mail request on a thread of its own. (Filled by the issue "Mail lists and the mail queue".)
 */
final class BackgroundJob extends Thread{
    // The row picked in a server's pick list (mode 31), sent back by THJava.returnTo.
    static String pickedValue = null;

    BackgroundJob(int type, int window){
    }
}
