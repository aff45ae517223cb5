/**
 * Answers a confirmation list (ListScreen mode 38) that the server opened.
 */
final class Confirmation{
    static void respond(String id, boolean yes){
        // Sent to the active window as 1 for yes and 0 for no, with the id the server gave.
        THJava.send(THJava.activeWindow, "<cf," + id + "," + (yes ? 1 : 0) + ">");
    }
}
