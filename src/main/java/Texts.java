/**
 * The language pack the server sent: entry n is the text of label n. Labels the first commit did
 * not use take ids from 300 up.
 */
final class Texts{
    static int languageId = 0;
    private static String[] entries = new String[400];

    static String get(int n){
        // Ids past the end of the table and unset entries both read as "", so callers never get
        // null.
        String text = n < entries.length ? entries[n] : null;
        return text != null ? text : "";
    }

    /**
     * A new pack replaces the old one whole.
     */
    static void startPack(int id){
        languageId = id;
        // Keeps the table size, so a new pack can still set ids up to 399.
        entries = new String[entries.length];
    }

    static void set(int n, String text){
        if(n >= 0 && n < entries.length){
            entries[n] = text;
        }
    }
}
