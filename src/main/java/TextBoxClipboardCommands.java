/*
 * Adds mark, cut, copy and paste commands to a MIDP TextBox and keeps copied strings in an
 * in-memory Vector that acts as a clipboard. initialize attaches the commands and makes this
 * object the box's listener, so commands from the box and from the clipboard List it opens all
 * arrive in commandAction. Commands are told apart by their label text. Mark swaps itself for
 * UnMark, Cut and Copy, and those three swap back to Mark once a range is taken or the mark is
 * dropped.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class TextBoxClipboardCommands implements CommandListener {

    private Display display;
    private Object delegate;
    private TextBox textBox;
    private boolean forwardEvents;
    /**
     * Entries are kept in insertion order, so lastElement is the latest copy, and the List built
     * from it matches it index for index.
     */
    private Vector clipboard = new Vector();
    private Command[] commands;
    private Command[] listCommands = new Command[4];
    /**
     * selection[0] holds the caret position at Mark and, after the swap in Cut/Copy, the range
     * start; selection[1] holds the text length at Mark.
     */
    private int[] selection = new int[2];
    
    /**
     * Each array index is also the case number in commandAction's switch, so the order must not
     * change; index 0 and 1 get CANCEL type, and every command's priority equals its index.
     */
    private String[] commandLabels = {"Mark", "UnMark", "Cut", "Copy", "Paste-Clipboard", "Paste Latest", "Copy All"};
    private String[] listLabels = {"Select", "Cancel", "Delete from List", "Clear List"};


    public TextBoxClipboardCommands(TextBox textBox, Display display, Object delegate, boolean forwardEvents) {
        initialize(textBox, display, delegate, forwardEvents);
    }

    /**
     * Replaces any listener the box already had, so the delegate sees the box's commands only
     * through forwarding in commandAction.
     */
    public final void initialize(TextBox textBox, Display display, Object delegate, boolean forwardEvents) {
        this.textBox = textBox;
        this.display = display;
        this.delegate = delegate;
        this.forwardEvents = forwardEvents;
        commands = new Command[7];
        for (int i = 0; i <= 6; i++) {
            commands[i] = new Command(commandLabels[i], i < 2 ? Command.CANCEL : Command.ITEM, i);        
        }
        
        // only "Mark" and the paste / copy-all commands are shown initially
        for (int i = 0; i <= 6; i++) {
            if (i == 0) {
                textBox.addCommand(commands[i]);                
            } else if (i >= 4) {
                textBox.addCommand(commands[i]);                
            }
        }    
        this.textBox.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable s) {
        int n = -1;
        TextBox t = null;
        String cmd = c.getLabel();
        
        // Every command from the List ends in a return here, so List commands with unknown labels
        // are never forwarded.
        if (s instanceof List) {
            List l = (List)s;
            for (int i = 0; i < listLabels.length; i++) {
                if (cmd.equals(listLabels[i])) {
                    n = i;
                    break;
                }
            }
            switch (n) {
                
            case 1: // cancel
                display.setCurrent(textBox);
                return;

            case 0: // select
                if (l.size() > 0) {
                    // For an IMPLICIT list the selected index is the entry the user chose, and its
                    // text is inserted at the text box's current caret.
                    textBox.insert(l.getString(l.getSelectedIndex()), textBox.getCaretPosition());
                }
                display.setCurrent(textBox);
                return;
                
            case 2: // remove selected
                // removeElement removes the first equal string, which may be an earlier duplicate,
                // but equal entries mean the Vector and the List still hold the same strings in
                // order.
                clipboard.removeElement(clipboard.elementAt(l.getSelectedIndex()));
                l.delete(l.getSelectedIndex());
                // Hiding Delete on an empty list keeps getSelectedIndex from returning -1 on a
                // later delete.
                if (l.size() <= 0) {
                    l.removeCommand(listCommands[2]);
                }
                return;
                
            case 3: // remove all
                clipboard.removeAllElements();
                l.deleteAll();
                // Clear List itself stays on the screen, and clearing an already empty list does
                // nothing harmful.
                l.removeCommand(listCommands[2]);                
                break;
            }
            return;
        }
        
        for (int i = 0; i < commandLabels.length; i++) {
            if (cmd.equals(commandLabels[i])){
                n = i;
                // t is set only on a label match; when n stays -1, t stays null, and no case reads
                // it.
                t = (TextBox)s;
                break;
            }
        }
        
        
        switch (n) {
            case 0: // mark 
                selection[0] = t.getCaretPosition();
                selection[1] = t.getString().length();
                System.out.println(selection[0]);
                s.removeCommand(c);
                for (int i = 1; i <= 3; i++) {
                    s.addCommand(commands[i]);
                }
                break;
                
            case 1: // unmark
                for (int i = 1; i <= 3; i++) {
                    s.removeCommand(commands[i]);
                }
                s.addCommand(commands[0]);
                break;
                
            case 2: // cut
            case 3: // copy
                String text = t.getString();
                int e;
                // An unmoved caret means an empty range, so this returns with the mark and the
                // UnMark/Cut/Copy commands still in place.
                if ((e = t.getCaretPosition()) == selection[0]) {
                    return;
                }
                
                // swap so that selection[0] is the start and e the end
                if (e < selection[0]) {
                    // Swap without a temporary: with mark 8 and caret 3, e becomes 11,
                    // selection[0] becomes 3 and e becomes 8, giving the range [3, 8).
                    e = e + selection[0];
                    selection[0] = e - selection[0];
                    e = e - selection[0];
                }
                
                for (int i = 1; i <= 3; i++) {
                    s.removeCommand(commands[i]);
                }
                s.addCommand(commands[0]);
                
                // Text is copied and cut only if the length still matches the length taken at
                // Mark; if the text was edited since then, the stored offsets may be stale, so
                // nothing is added and the text stays.
                if (text.length() == selection[1]) {
                    System.out.println(selection[0] + " " + e) ;
                    clipboard.addElement(text.substring(selection[0], e));
                }
                
                if (n == 2 && text.length() == selection[1]) {
                    // Keeps the text before the range start and from the range end onward, which
                    // drops exactly the substring just added to the clipboard.
                    String newText = text.substring(0, selection[0]) + text.substring(e, text.length());
                    textBox.setString(newText);
                }
                break;
                
            case 5: // paste latest
                if (clipboard.size() > 0) {
                    t.insert((String)clipboard.lastElement(), t.getCaretPosition());
                }
                break;
                
            case 6: // copy all
                clipboard.addElement(t.getString());
                break;
                
            case 4: // show list
                // A new List is built on each request; if the clipboard is empty, it is never
                // shown and the text box stays current.
                List clipboardList = new List("Clipboard", Choice.IMPLICIT);
                for (int i = 0; i < clipboard.size(); i++) {
                    clipboardList.append((String)clipboard.elementAt(i), null);
                }
                
                if (clipboard.size() > 0) {
                    int p = Command.ITEM;
                    for (int i = 0; i < 4; i++) {
                        // Select is OK, Cancel is CANCEL, the rest are ITEM
                        if (i < 2) {
                            p = 4 - i;
                        } else {
                            p = Command.ITEM;
                        }
                        listCommands[i] = new Command(listLabels[i], p, i);                        
                        if (i == 0) {
                            // On an IMPLICIT list, choosing an entry fires the select command,
                            // which reaches case 0 of the List branch.
                            clipboardList.setSelectCommand(listCommands[i]);
                        } else {
                            clipboardList.addCommand(listCommands[i]);
                        }
                    }
                    clipboardList.setCommandListener(this);
                    display.setCurrent(clipboardList);
                }
                break;
        }
        // Only commands whose labels matched none of this class's labels go past this point.
        if (n != -1) {
            return;
        }
        // The delegate is cast here, so it must implement CommandListener or a ClassCastException
        // is thrown.
        if (forwardEvents) {
            System.out.println("n==");
            ((CommandListener)delegate).commandAction(c, s);
        }
    }
}
