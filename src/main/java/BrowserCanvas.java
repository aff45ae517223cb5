import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The browser window: a full-screen canvas that draws the page, the title bar, the open screen,
 * the popup menu and its own soft key bar, and hands keys and taps to whichever is on top.
 */
final class BrowserCanvas extends Canvas{
    // The screen over the page that takes keys, or null.
    static BaseScreen activeScreen = null;
    static boolean screenActive = false;
    // Set while a render must draw the whole page.
    static boolean redrawAll = false;
    // Where the loading indicator paints.
    static int topOffset = 0;
    int offsetX = 0;
    int offsetY = 0;
    int toolbarMode = 0;
    int toolbarHeight = 0;
    Image logo = null;
    private boolean frozen = false;

    BrowserCanvas(){
        // Full screen, because the canvas paints its own soft key bar below Ui.screenHeight.
        setFullScreenMode(true);
        try{
            logo = Image.createImage("/logo.png");
        }
        catch(Exception e) { }
    }

    static void setCurrent(Displayable d){
        THJava.instance.display.setCurrent(d);
    }

    int getViewWidth(){
        return getWidth();
    }

    int getViewHeight(){
        return getHeight();
    }

    void updateSoftKeys(){
        repaint(0, Ui.screenHeight, getWidth(), Ui.softKeyHeight);
    }

    /**
     * While frozen, renders change nothing on the screen.
     */
    void setFrozen(boolean b){
        frozen = b;
    }

    /**
     * Shows the page again: the whole canvas when redrawAll is set, else the page's area.
     */
    void render(){
        if(frozen){
            return;
        }
        if(redrawAll){
            repaint();
        } else{
            // Repaints only the band between the title bar and the soft key bar.
            repaint(0, TitleBar.height, getWidth(), Ui.screenHeight - TitleBar.height);
        }
    }

    protected void paint(Graphics g){
        // Layers paint in order, each over the last: page, title bar, indicator, screen, menu,
        // soft keys.
        int width = getWidth();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, getHeight());
        if(Browser.session.content != null){
            Browser.session.content.paint(g, width);
        }
        TitleBar.paint(g, width);
        if(THJava.indicator != null){
            THJava.indicator.paint(g);
        }
        if(activeScreen != null){
            activeScreen.paint(g);
        }
        if(Ui.menu != null){
            Ui.menu.paint(g);
        }
        // A full-screen grid paints the soft key labels itself, as THJava's overlay.
        if(THJava.instance.overlay == null || !ListScreen.isGridScreen()){
            Ui.softKeys.paint(g);
        }
    }

    /**
     * The page's own keys: UP and DOWN move the focus among its panels and media, FIRE opens the
     * focused one. The page takes no keys while a screen is open.
     */
    void keyAction(int keyCode){
        Page page = Browser.session.content;
        if(THJava.modal || page == null){
            return;
        }
        int action = BaseScreen.mapKey(keyCode);
        if(action == UP || action == DOWN || keyCode == KEY_NUM2 || keyCode == KEY_NUM8){
            page.moveFocus(action == DOWN || keyCode == KEY_NUM8);
            render();
        } else
        if(action == FIRE){
            page.openFocused();
        }
    }

    protected void keyPressed(int keyCode){
        // Codes -6 and -7 act as the left and right soft keys before anything else, so they work
        // with a menu or screen open.
        if(keyCode == -6 || keyCode == -7){
            Ui.softKeys.press(keyCode == -6 ? 0 : 1);
        } else
        if(Ui.menu != null){
            // The menu gets the game action, while a screen gets the raw code and maps it itself.
            Ui.menu.handleKey(BaseScreen.mapKey(keyCode));
        } else
        if(activeScreen != null){
            activeScreen.handleKey(keyCode, false);
        } else{
            keyAction(keyCode);
        }
        repaint();
    }

    protected void keyRepeated(int keyCode){
        // A held key repeats the press action.
        keyPressed(keyCode);
    }

    protected void pointerPressed(int px, int py){
        // Only a press in the soft key bar acts, choosing the left or right key by half of the
        // width; elsewhere the release does the work.
        if(py >= Ui.screenHeight){
            Ui.softKeys.press(px < getWidth() / 2 ? 0 : 1);
            repaint();
        }
    }

    protected void pointerDragged(int px, int py){
        if(activeScreen != null){
            activeScreen.handleDrag(px, py);
        }
    }

    protected void pointerReleased(int px, int py){
        // Releases in the soft key bar or while a menu is open are ignored.
        if(py >= Ui.screenHeight || Ui.menu != null){
            return;
        }
        if(activeScreen != null){
            // Kept in a local, because handleRelease may hide the screen and null activeScreen,
            // and resetDrag must still reach it.
            BaseScreen screen = activeScreen;
            screen.handleRelease(px, py);
            screen.resetDrag();
        } else
        if(Browser.session.content != null && !THJava.modal){
            Browser.session.content.tap(px, py);
        }
        repaint();
    }

    protected void sizeChanged(int w, int h){
        // The height is updated first, so relayout uses the new size.
        Ui.setScreenHeight(h);
        if(activeScreen != null){
            activeScreen.relayout();
        }
        repaint();
    }
}
