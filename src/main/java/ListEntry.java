/**
 * A language or a service the server offers: its id, state, the value sent back for it, and its
 * name.
 */
final class ListEntry{
    int id;
    int state;
    String value;
    String name;

    ListEntry(int id, int state, String value, String name){
        this.id = id;
        this.state = state;
        this.value = value;
        this.name = name;
    }

    /**
     * Replaces the entry with the same value in the vector, or adds it.
     */
    static void put(java.util.Vector list, ListEntry entry){
        for(int i = 0; i < list.size(); i++){
            // Entries are matched by value. A later entry with the same value takes the earlier
            // one's row, so the order of first arrival stays.
            if(((ListEntry)list.elementAt(i)).value.equals(entry.value)){
                list.setElementAt(entry, i);
                return;
            }
        }
        list.addElement(entry);
    }

    /**
     * The names of the entries, as list rows.
     */
    static String[] names(java.util.Vector list){
        // There is one row per entry, in vector order, so a chosen row's index is also the entry's
        // index in the vector.
        String[] names = new String[list.size()];
        for(int i = 0; i < names.length; i++){
            names[i] = ((ListEntry)list.elementAt(i)).name;
        }
        return names;
    }
}
