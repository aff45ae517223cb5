import javax.microedition.lcdui.Graphics;

/**
 * The bar at the top of the canvas with the title of the shown page; it has no height in a
 * full-screen window.
 */
final class TitleBar{
    static int height = 0;

    static void init(){
        // Font height plus 4 pixels of padding. A full-screen window gets 0, which paint takes to
        // mean no bar.
        height = WindowState.fullScreen[0] ? 0 : Browser.getFont(1, true).getHeight() + 4;
    }

    static void paint(Graphics g, int width){
        if(height == 0){
            return;
        }
        Util.fillGradient(g, 0, 0, width, height, 0x148fc2, 0x0b5e8a, 0, 0, 0);
        String title = Browser.session.content != null ? Browser.session.content.title : "";
        g.setColor(0xffffff);
        // normalFont is null when bitmap fonts are in use, so the title then uses the bitmap font.
        if(Ui.normalFont != null){
            g.setFont(Ui.boldFont);
            // A 3-pixel margin on each side, hence width - 6 and x = 3.
            g.drawString(Util.fitText(title, width - 6, Ui.boldFont, Ui.boldFont.stringWidth("...")), 3, 2, Graphics.TOP | Graphics.LEFT);
        } else{
            BitmapFont font = Browser.getFont(1, true);
            font.drawString(g, Util.fitBitmapText(title, width - 6, font, font.stringWidth("...")), 3, 2 + font.getBaseline());
        }
    }
}
