import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu of commands drawn up from an anchor above the soft key bar. UP and DOWN move the
 * selection and FIRE runs the selected command while it is shown.
 */
final class PopupMenu{
    private int x;
    private int anchor;
    private int[] commands;
    private String[] labels;
    private int size;
    int selected = 0;

    /**
     * size is the number of items, or -1 for any number up to pack().
     */
    PopupMenu(int size, int x, int anchor, boolean unused){
        this.x = x;
        this.anchor = anchor;
        // -1 gives 16 slots. addItem fills them by index, and pack then drops the empty ones at
        // the end.
        int capacity = size < 0 ? 16 : size;
        commands = new int[capacity];
        labels = new String[capacity];
        this.size = capacity;
    }

    void addItem(int command, String label, int index, Image icon){
        commands[index] = command;
        labels[index] = label;
    }

    /**
     * Drops the unused slots at the end.
     */
    void pack(){
        // Only trailing empty slots are dropped; a gap before a filled slot stays.
        while(size > 0 && labels[size - 1] == null){
            size--;
        }
    }

    int getSelectedCommand(){
        return commands[selected];
    }

    /**
     * Moves the selection with UP and DOWN (with wrap) and runs it with FIRE.
     */
    void handleKey(int action){
        // 1, 6 and 8 are the Canvas game actions UP, DOWN and FIRE.
        if(action == 1){
            // Adding size - 1 keeps the result non-negative, so UP from row 0 of 5 goes to row 4.
            selected = (selected + size - 1) % size;
        } else
        if(action == 6){
            selected = (selected + 1) % size;
        } else
        if(action == 8){
            // FIRE goes through MENU_SELECT, so SoftKeys closes the menu before running its
            // command.
            Ui.softKeys.run(SoftKeys.MENU_SELECT);
            return;
        }
        THJava.requestRepaint();
    }

    void paint(Graphics g){
        int lineHeight = Page.lineHeight();
        int width = 0;
        for(int i = 0; i < size; i++){
            width = Math.max(width, Page.textWidth(labels[i]));
        }
        width += 10;
        // The box ends at the anchor and grows upward. For example, 3 rows of 14 px at anchor 300
        // put the top at 254.
        int top = anchor - size * lineHeight - 4;
        g.setColor(0xffffff);
        g.fillRect(x, top, width, size * lineHeight + 4);
        g.setColor(0);
        g.drawRect(x, top, width, size * lineHeight + 4);
        for(int i = 0; i < size; i++){
            int rowY = top + 2 + i * lineHeight;
            if(i == selected){
                g.setColor(0x0f49d4);
                g.fillRect(x + 1, rowY, width - 1, lineHeight);
                g.setColor(0xffffff);
            } else{
                g.setColor(0);
            }
            Page.drawText(g, labels[i], x + 5, rowY);
        }
    }
}
