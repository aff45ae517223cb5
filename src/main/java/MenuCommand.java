import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A help screen of the help list (ListScreen mode 19): a Form whose title and body come from the
 * language pack, with a Back command to the canvas. Type 0 shows the pack's section
 * MenuCommand.section (texts 370 and up, apart from the other types' bodies).
 */
final class MenuCommand implements CommandListener{
    static int section = 0;
    private int type;
    private String text;

    /**
     * The list and window are not kept.
     */
    MenuCommand(int type, String text, ListScreen list, int window){
        this.type = type;
        this.text = text;
    }

    Displayable createScreen(){
        Form form = new Form(Texts.get(330 + type));
        // A given text wins. Otherwise type 0 shows text 370 + section and any other type shows
        // 340 + type; for example, type 2 has title 332 and body 342.
        form.append(text != null ? text : Texts.get(type == 0 ? 370 + section : 330 + type + 10));
        form.addCommand(new Command(Texts.get(20), Command.BACK, 1));
        form.setCommandListener(this);
        return form;
    }

    public void commandAction(Command c, Displayable d){
        // Back always returns to the canvas, whatever screen was shown before.
        BrowserCanvas.setCurrent(THJava.instance.getCanvas());
    }
}
