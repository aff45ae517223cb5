import java.util.Vector;

/**
 * The lists the server sent: languages and services (ListEntry), and the mail folder listing of
 * currentPath as name, path pairs.
 */
final class Lists{
    static Vector languages = new Vector();
    static Vector services = new Vector();
    static Vector folderEntries = new Vector();
    static final String rootPath = "/";
    static String currentPath = rootPath;

    /**
     * The folder names of folderEntries, as list rows.
     */
    static String[] folderNames(){
        // folderEntries holds name, path pairs, so the names sit at the even indices. For example,
        // 6 entries give 3 names, and an odd last entry is left out.
        String[] names = new String[folderEntries.size() / 2];
        for(int i = 0; i < names.length; i++){
            names[i] = (String)folderEntries.elementAt(i << 1);
        }
        return names;
    }
}
