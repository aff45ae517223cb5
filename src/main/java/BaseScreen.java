import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A screen drawn over the browser canvas (a list or an alert box). While it is the canvas's
 * activeScreen it gets the keys, the pointer and the soft key commands.
 */
abstract class BaseScreen{
    int windowId = 0;
    short x = 0;
    int y = 0;
    int right = 0;
    int bottom = 0;
    int dragStartY = 0;
    boolean dragContent = false;
    int dragRemainder = 0;
    private String[] savedLabels;
    private int[] savedCommands;

    final int width(){
        return right - x;
    }

    final int height(){
        return bottom - y;
    }

    /**
     * right is kept absolute, so set x before setWidth, or the width shifts with x.
     */
    final void setWidth(int w){
        right = x + w;
    }

    final void setHeight(int h){
        bottom = y + h;
    }

    final boolean contains(int px, int py){
        return px >= x && px < right && py >= y && py < bottom;
    }

    /**
     * The canvas game action of a key: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. The number keys 2 and
     * 8 stay 50 and 56, so a grid can tell them from the joystick.
     */
    static int mapKey(int keyCode){
        // Without this, getGameAction could turn these number keys into UP and DOWN.
        if(keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8){
            return keyCode;
        }
        try{
            return THJava.instance.getCanvas().getGameAction(keyCode);
        }
        catch(IllegalArgumentException e){
            // A code with no game action becomes 0, which no handler acts on.
            return 0;
        }
    }

    /**
     * Saves the soft keys shown before this screen, for hide() to put back.
     */
    void activate(){
        savedLabels = new String[]{Ui.softKeys.labels[0], Ui.softKeys.labels[1]};
        savedCommands = new int[]{Ui.softKeys.commands[0], Ui.softKeys.commands[1]};
    }

    void hide(){
        // A screen that was already replaced leaves the new activeScreen in place.
        if(BrowserCanvas.activeScreen == this){
            BrowserCanvas.activeScreen = null;
        }
        // Always clears modal, even when the hidden screen was not the active one.
        THJava.setModal(false);
        // A screen that never called activate() restores no keys.
        if(savedLabels != null){
            for(int side = 0; side < 2; side++){
                Ui.softKeys.setKey(savedLabels[side], savedCommands[side], side);
            }
        }
        THJava.updateCommands();
    }

    abstract void paint(Graphics g);

    abstract boolean handleKey(int keyCode, boolean flag);

    abstract boolean handleDrag(int px, int py);

    abstract void handleRelease(int px, int py);

    abstract void resetDrag();

    abstract void onCommand(int command);

    abstract void relayout();

    abstract int getMode();
}
