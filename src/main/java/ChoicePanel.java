import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A choice on a page: a drop-down (kind d), a list box (kind l) or a jump panel (kind j, whose
 * options are addresses). Opening it shows a ListScreen beside it.
 */
final class ChoicePanel{
    String name;
    boolean dropDown;
    Vector options = new Vector();
    short selectedIndex;
    Font font = Ui.normalFont;
    BitmapFont textFont = Browser.getFont(1, false);
    int itemHeight = textFont.getHeight();
    int x = 0;
    int y = 0;
    private int w = 0;
    /**
     * One text line plus 2 px above and below.
     */
    private int h = itemHeight + 4;
    Page form;
    ChangeListener listener = null;

    ChoicePanel(Page form, String name, char kind, int selected, String[] choices){
        this.form = form;
        this.name = name;
        // Kinds 'd' and 'j' both draw the arrow box; only 'l' draws without it.
        dropDown = kind != 'l';
        for(int i = 0; i < choices.length; i++){
            options.addElement(choices[i]);
        }
        // Clamps out-of-range selections to the nearest option. choices must hold at least one
        // option, because applySelection reads the option at selectedIndex.
        selectedIndex = (short)Math.max(0, Math.min(selected, choices.length - 1));
        if(kind == 'j'){
            listener = form;
        }
        applySelection();
    }

    String getName(){
        return name;
    }

    int width(){
        return w;
    }

    int height(){
        return h;
    }

    /**
     * Sizes the panel to the selected option (and the arrow box of a drop-down).
     */
    void applySelection(){
        String text = (String)options.elementAt(selectedIndex);
        // Uses the system font when set, else the bitmap font; a drop-down adds a square arrow box
        // h wide. Text 40 px with h 16 gives 40 + 16 + 8 = 64.
        w = (font != null ? font.stringWidth(text) : textFont.stringWidth(text)) + (dropDown ? h : 0) + 8;
    }

    void paint(Graphics g, int top, boolean focused){
        g.setColor(0xffffff);
        g.fillRect(x, top, w, h);
        if(dropDown){
            g.setColor(0xd6e4f2);
            g.fillRect(x + w - h, top, h, h);
            g.setColor(0);
            // A downward triangle inside the arrow box, inset 3 px from its sides.
            g.fillTriangle(x + w - h + 3, top + h / 3, x + w - 3, top + h / 3, x + w - h / 2, top + h - h / 3);
        }
        g.setColor(focused ? 0x0f49d4 : 0x808080);
        g.drawRect(x, top, w, h);
        if(focused){
            // A focused panel gets a second border inside the first.
            g.drawRect(x + 1, top + 1, w - 2, h - 2);
        }
        g.setColor(0);
        Page.drawText(g, (String)options.elementAt(selectedIndex), x + 4, top + 2);
    }
}
