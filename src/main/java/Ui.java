import javax.microedition.lcdui.Font;

/**
 * The browser's fonts, its soft key bar and the popup menu open over it.
 */
final class Ui{
    // Stays null when the app property Bitmap-Fonts is true: lists then paint with BitmapFont.
    static Font normalFont = null;
    /**
     * TitleBar uses this only while normalFont is set.
     */
    static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static SoftKeys softKeys = new SoftKeys();
    static PopupMenu menu = null;
    // The canvas height above the soft key bar.
    static int screenHeight = 0;
    static int softKeyHeight = 0;
    // The bottom edge that popup menus are drawn up from.
    static int menuAnchor = 0;

    static void init(boolean bitmapFonts, int height){
        if(!bitmapFonts){
            normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        // The fonts must exist before softKeyHeight is measured from them.
        Browser.initFonts();
        softKeyHeight = Browser.getFont(1, false).getHeight() + 4;
        setScreenHeight(height);
    }

    static void setScreenHeight(int height){
        // Needs softKeyHeight, so init sets that first. A later change of height keeps the bar's
        // size.
        screenHeight = height - softKeyHeight;
        // Menus grow upward from the top of the soft key bar.
        menuAnchor = screenHeight;
    }

    /**
     * Shows the menu over the canvas, or hides it when menu is null.
     */
    static void showMenu(PopupMenu popup){
        menu = popup;
        // Repaints so that opening or closing the menu shows at once.
        THJava.requestRepaint();
    }
}
