import javax.microedition.lcdui.Graphics;

/**
 * A media element on a page. Opening it shows the list of sizes to play it at (ListScreen mode
 * 4), which sends its command with the size.
 */
final class Media implements MediaPlayerListener{
    // The media last opened, until it is stopped.
    static Media current = null;
    String id;
    String label;
    int x = 0;
    int y = 0;
    int w = 0;
    int h = 0;

    Media(String id, String label){
        this.id = id;
        this.label = label;
        // The box is one font line plus 4 px high, and wide enough for a square of side h holding
        // the triangle, the label and 8 px.
        h = Browser.getFont(1, false).getHeight() + 4;
        w = Page.textWidth(label) + h + 8;
    }

    public String getCommand(){
        return "<mc," + id + ">\r\n";
    }

    void open(){
        // current stays set after the size list closes, until stop clears it.
        current = this;
        ListScreen list = new ListScreen(new String[]{Texts.get(302), Texts.get(303), Texts.get(304), Texts.get(305)}, label, 0, 4, THJava.activeWindow);
        list.payload = this;
        list.show();
    }

    void stop(){
        THJava.send(THJava.activeWindow, "<mx," + id + ">\r\n");
        current = null;
    }

    void paint(Graphics g, int top, boolean focused){
        g.setColor(0x202020);
        g.fillRect(x, top, w, h);
        g.setColor(0xffffff);
        // The triangle points right and is inset in the square of side h at the box's left.
        g.fillTriangle(x + 4, top + 3, x + 4, top + h - 3, x + h - 4, top + h / 2);
        Page.drawText(g, label, x + h + 2, top + 2);
        if(focused){
            g.setColor(0x0f49d4);
            g.drawRect(x, top, w, h);
            g.drawRect(x + 1, top + 1, w - 2, h - 2);
        }
    }
}
