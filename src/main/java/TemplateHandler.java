/*
 * Adds a Template command to a TextBox that opens a list of named text snippets; choosing one
 * inserts its value at the caret. Entries sit in one Vector as name/value pairs, with the name at
 * 2k and the value at 2k+1, so list row k maps to index k<<1. The same flat sequence is kept in a
 * record store, one record per string. commandAction handles every screen involved: the TextBox,
 * the List, the Insert/Edit Form and the clear-confirmation Alert, with previousDisplayable
 * holding the list to return to. Each change is written back through saveEntries.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TemplateHandler implements CommandListener
{
    /**
     * This is cast to CommandListener only when forwarding is on.
     */
    private Object parentListener;
    
    /**
     * Set to the list just before the Form or Alert is shown, so closing either returns there.
     */
    private Object previousDisplayable;
    
    private Display display;

    private List templateList;

    private TextBox editBox;

    /**
     * Name and value fields of the current Insert/Edit form, replaced each time a form is built.
     */
    private TextField[] fields = new TextField[2];
    
  
    /**
     * Static, so every instance uses whichever store was opened last.
     */
    static RecordStore recordStore ;

    /**
     * Flat name/value pairs, expected to have an even size.
     */
    Vector entries = new Vector();

    
    String storeName = "TBHandlerTmpltOp1";

    /**
     * When true, TextBox commands other than Template go on to parentListener.
     */
    private boolean forwardEvents;

    private Command openCommand;

    /**
     * Indexed like commandLabels; slots stay null until refreshListCommands first fills them.
     */
    private Command[] listCommands;

    /**
     * List row being edited, kept from the Edit command until the form's Ok.
     */
    private int selectedIndex = 0;

    private String title = "Template";

    /**
     * Text of the edit box, captured when the list opens and prefilled into Add's fields.
     */
    private String emptyValue = "";

    /**
     * Order matters: commandAction's action codes 0..5 are these indices, and refreshListCommands
     * derives type and priority from them.
     */
    private String[] commandLabels = new String[] {"Select","Cancel","Add","Edit","Delete from List","Clear List"};


    
    public TemplateHandler(TextBox tb, Display disp, Object listener,
            boolean forwardEvents)
    {
        // If the store cannot be opened, entries stays empty.
        setup(tb, disp, listener, forwardEvents);
        if (openStore())
        {
            loadEntries();
        }
    }

    private void loadEntries()
    {
    	  int i=0;
        try
        {
            // Record IDs are read as 1..n, which holds because saveEntries recreates the store. If
            // a read fails part way, what was read is kept, and a trailing name without its value
            // is dropped so the pairs stay aligned.
            int records = recordStore.getNumRecords();
            entries.removeAllElements();

            for ( i = 1; i <= records; i++)
            {
                entries.addElement(new String(recordStore.getRecord(i)));
            }
        }
        catch (Exception e)
        {
            System.out.println("error"+e+" "+i);
            if (entries.size() % 2 == 1) entries.removeElementAt(entries.size() - 1);
        }
    }


    public final void setup(TextBox tb, Display disp, Object listener, boolean forwardEvents)
    {
        this.editBox = tb;
        this.display = disp;
        this.parentListener = listener;
        this.forwardEvents = forwardEvents;
        // The label is title, which commandAction matches to recognise this command.
        openCommand = new Command(title, Command.ITEM, 0);
        listCommands = new Command[commandLabels.length];

        editBox.addCommand(openCommand);


        // This replaces the box's listener, so its other commands reach the parent only through
        // forwarding.
        editBox.setCommandListener(this);
    }


    private void refreshListCommands()
    {
        // Commands not made yet are skipped: MicroEmulator's removeCommand fails on null.
        for (int i = 0; i < commandLabels.length; i++) 	if (listCommands[i] != null) templateList.removeCommand(listCommands[i]); 
	
        for (int i = 0; i < commandLabels.length; i++)
        {
            int commandType;

            // Select gets OK and Cancel gets OK-1, which is CANCEL; the rest are ITEM, each with
            // its index as priority.
            if (i < 2) commandType = Command.OK - i;
            else commandType = Command.ITEM;

            // With no entries, only Select, Cancel and Add are added, since Edit, Delete and Clear
            // need a row.
            if (entries.size() > 0 || i <= 2)
            {
                listCommands[i] = new Command(commandLabels[i], commandType, i);
                // As the implicit list's select command, Select fires when a row is picked.
                if (i == 0) templateList.setSelectCommand(listCommands[i]);
                else templateList.addCommand(listCommands[i]);
            }
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        int action = -1;
        String label = c.getLabel();

        // The Alert is the clear confirmation. Yes empties memory, the list and the store, and
        // drops Edit and Delete. Either answer returns to the list.
        if (d instanceof Alert)
        {
            if ("Yes".equals(label))
            {
                entries.removeAllElements();
                ((List)previousDisplayable).deleteAll();
                ((List)previousDisplayable).removeCommand(listCommands[3]);
                ((List)previousDisplayable).removeCommand(listCommands[4]);
                saveEntries();
            }
            display.setCurrent((List)previousDisplayable);
        }
        else if (d instanceof Form)
        {
            // Both fields must be non-empty; otherwise the form closes with no change.
            if ("Ok".equals(label) && !"".equals(fields[0].getString()) && !"".equals(fields[1].getString()))
            {
            	// The form title starts with Insert or Edit, so its first letter picks the mode.
            	if(((Form)d).getTitle().charAt(0) =='I')
            	{
            		// Inserting the value and then the name at 0 leaves the name at 0 and the
            		// value at 1, lining up with the new first list row.
            		entries.insertElementAt(fields[1].getString(),0);
                    entries.insertElementAt(fields[0].getString(),0);
                    ((List)previousDisplayable).insert(0,fields[0].getString(),null);
                
            	}
            	else
            	{
                    // Row k's pair sits at 2k and 2k+1, so row 3 is stored at 6 and 7.
                    entries.setElementAt(fields[0].getString(), selectedIndex << 1);
                    entries.setElementAt(fields[1].getString(),(selectedIndex << 1)+1);
                    ((List)previousDisplayable).set(selectedIndex,fields[0].getString(),null);
            	}
                saveEntries();
            }
        
            display.setCurrent((List)previousDisplayable);
        }
        else if (d instanceof List)
        {
            List list = (List) d;
            String[] addedit = new String[] { "Insert", "Edit" };
            Form form = null;

            // action becomes the index of the matching label, or stays -1.
            for (int i = 0; i < commandLabels.length; i++)
            {
                if (label.equals(commandLabels[i]))
                {
                    action = i;
                    break;
                }
            }

            // Add and Edit share one form, and its fields are filled in the switch below.
            if(action ==2 || action ==3)
            {
                form = new Form(new StringBuffer().append(addedit[action-2]).append(" Template").toString());
                fields[0] = new TextField("Name:", "", 300, TextField.ANY);
                fields[1] = new TextField("Value:", "", 300, TextField.ANY);
                form.append(fields[0]);
                form.append(fields[1]);
                form.addCommand(new Command("Ok", Command.OK, 1));
                form.addCommand(new Command("Cancel", Command.CANCEL, 1));
                form.setCommandListener(this);
                previousDisplayable = list;
                display.setCurrent(form);
            }

            switch (action)
            {
                case 0: 
                    // Inserts the chosen value at the caret; row 2's value, for example, is at
                    // entries index 5.
                    if (list.size() > 0) editBox.insert((String) entries.elementAt((list.getSelectedIndex() << 1) + 1), editBox.getCaretPosition());
                    display.setCurrent(editBox);
                
                break;

                case 1: display.setCurrent(editBox);
                break;

                case 2: fields[0].setString(emptyValue);
                fields[1].setString(emptyValue);
                break;

                // Edit prefills the form from the selected pair and remembers the row for the Ok.
                case 3: fields[0].setString((String) entries.elementAt((list.getSelectedIndex() << 1)));
                fields[1].setString((String) entries.elementAt((list.getSelectedIndex() << 1) + 1));
                selectedIndex = list.getSelectedIndex();
                break;

                // Removing twice at the same index drops the name and then the value, because the
                // value shifts down into the name's slot.
                case 4: entries.removeElementAt(list.getSelectedIndex()<<1);
                entries.removeElementAt(list.getSelectedIndex()<<1);
                list.delete(list.getSelectedIndex());
                if (list.size() <= 0) list.removeCommand(listCommands[2]);
                saveEntries();
                break;

                case 5: //Clear List
                {
                    Alert alert = new Alert("Are you sure want to clear the Template?");
                    alert.addCommand(new Command("Yes", Command.OK, 1));
                    alert.addCommand(new Command("No", Command.CANCEL, 1));
                    alert.setCommandListener(this);
                    previousDisplayable = list;               
                    display.setCurrent(alert);
                    break;
                }
            }
        }
        else
        {
            // Any other screen is taken as the TextBox; only the Template command sets an action
            // here.
            TextBox box = null;
            if (label.equals(title))
            {
                action = 0;
                box = (TextBox) d;
            }

            switch (action)
            {
                case 0: //Load
                // The list is rebuilt from entries on every open, showing only the names at even
                // indices.
                emptyValue = box.getString();
                templateList = new List("Template", List.IMPLICIT);
                for (int i = 0; i < entries.size() / 2; i++) templateList.append((String) entries.elementAt((i << 1)), null);
                
                templateList.setCommandListener(this);
                display.setCurrent(templateList);
                break;
            }

            // Opening through Template gives the new list its commands before returning.
            if (d instanceof TextBox && label.equals("Template") || !(d instanceof TextBox))
            {
                refreshListCommands();
            }

            // A handled command stops here; any other goes to the parent only when forwarding is
            // on.
            if (action != -1) 
                {
                    return;
                }

            if ( forwardEvents )
            {
                System.out.println("Overide==");
                if ( parentListener != null )
                {
                    // forward the event to the parent
                    ( (CommandListener) parentListener ).commandAction( c, d );
                }
            }
        }


        // Reached after list, form and alert events and forwarded TextBox commands; rebuilding
        // here matches the commands to whether entries is now empty.
        if (d instanceof TextBox && label.equals("Template") || !(d instanceof TextBox))
        {
            refreshListCommands();
        }
        
    }
    
    /**
     * Writes entries back as a new store, one record per element, so records 1..n are what
     * loadEntries reads.
     */
    private void saveEntries()
    {
        try
        {
            // The store must be closed before it can be deleted, and recreating it restarts record
            // IDs at 1.
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            openStore();
            for (int i = 0; i < entries.size(); i++)
            {
                // getBytes uses the default encoding, the same one new String(byte[]) uses in
                // loadEntries.
                byte[] data = ((String) entries.elementAt(i)).getBytes();
                recordStore.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            System.out.println("error"+e);
        }
    }

    public final boolean openStore()
    {
        try
        {
            // true creates the store if it is absent; on failure recordStore keeps its previous
            // value.
            recordStore = RecordStore.openRecordStore(storeName, true);
            return true;
            
        }
        catch (RecordStoreException rmsE)
        {
            return false;
        }
        
    }

}
