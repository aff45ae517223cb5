import javax.microedition.lcdui.Graphics;

/**
 * The two soft keys the canvas draws at its bottom: a label and a command for each side.
 */
final class SoftKeys{
    // The command that runs the selected item of the open popup menu.
    static final int MENU_SELECT = 0x65;
    /**
     * Index 0 is the left key and 1 the right one.
     */
    String[] labels = {"", ""};
    int[] commands = {0, 0};

    /**
     * Ignored while a screen is active, so that a screen's keys are only set by itself (it clears
     * BrowserCanvas.activeScreen around its own calls).
     */
    void setKey(String label, int command, int side){
        if(BrowserCanvas.activeScreen != null){
            return;
        }
        labels[side] = label;
        commands[side] = command;
    }

    void press(int side){
        run(commands[side]);
    }

    /**
     * Runs a command: the open menu's selected item, else the active screen's command, else the
     * MIDlet's.
     */
    void run(int command){
        // The menu's selected command replaces MENU_SELECT, and the menu is closed before that
        // command runs.
        if(command == MENU_SELECT && Ui.menu != null){
            command = Ui.menu.getSelectedCommand();
            Ui.showMenu((PopupMenu)null);
        }
        // 0 means no command, as for a key never set.
        if(command == 0){
            return;
        }
        if(BrowserCanvas.activeScreen != null){
            BrowserCanvas.activeScreen.onCommand(command);
        } else{
            THJava.instance.onCommand(command);
        }
        THJava.requestRepaint();
    }

    void paint(Graphics g){
        int width = THJava.instance.getCanvas().getWidth();
        int top = Ui.screenHeight;
        // The bar starts at Ui.screenHeight, the bottom of the page area.
        Util.fillGradient(g, 0, top, width, Ui.softKeyHeight, 0x3a3a3a, 0x101010, 0, 0, 0);
        g.setColor(0xffffff);
        for(int side = 0; side < 2; side++){
            String label = labels[side];
            if(Ui.normalFont != null){
                g.setFont(Ui.boldFont);
                g.drawString(label, side == 0 ? 3 : width - 3, top + 2, Graphics.TOP | (side == 0 ? Graphics.LEFT : Graphics.RIGHT));
            } else{
                BitmapFont font = Browser.getFont(1, true);
                // The bitmap font has no anchors, so the right label's width is subtracted and the
                // baseline added.
                font.drawString(g, label, side == 0 ? 3 : width - 3 - font.stringWidth(label), top + 2 + font.getBaseline());
            }
        }
    }
}
