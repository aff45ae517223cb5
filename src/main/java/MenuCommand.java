import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Builds the help screens of the help list. (Filled by the issue "Dialog lists".)
 */
final class MenuCommand{
    static int section = 0;

    MenuCommand(int type, String text, ListScreen list, int window){
    }

    Displayable createScreen(){
        return new Form("");
    }
}
