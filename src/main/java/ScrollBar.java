import javax.microedition.lcdui.Graphics;

/**
 * A vertical scroll bar: its track from the constructor, and a thumb that setBounds places.
 */
final class ScrollBar{
    int x;
    int right;
    int top;
    int bottom;
    ScrollBar thumb;

    ScrollBar(int x, int y, int w, int h){
        // The thumb is a bare ScrollBar; only its top and bottom are used.
        thumb = new ScrollBar();
        top = y;
        bottom = y + h;
        // At first the thumb covers the whole track.
        setBounds(x, y, w, h);
    }

    private ScrollBar(){
    }

    /**
     * Places the thumb; x and right follow it.
     */
    void setBounds(int x, int y, int w, int h){
        this.x = x;
        right = x + w;
        thumb.top = y;
        thumb.bottom = y + h;
    }

    void draw(Graphics g, int dx, int dy){
        g.setColor(0xe2e2e2);
        g.fillRect(x + dx, top + dy, right - x, bottom - top);
        g.setColor(0x5a6e8c);
        // The thumb is drawn at least 2 px tall so it stays visible.
        g.fillRect(x + dx, thumb.top + dy, right - x, Math.max(thumb.bottom - thumb.top, 2));
    }
}
