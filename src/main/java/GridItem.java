import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget, a catalogue entry or a child of a kind-3 entry, shown as a cell of a grid ListScreen:
 * widgets one row each (mode 36), the catalogue in icon rows (35), children in icon columns (34).
 * The server sends them as "<gi,ID,KIND,ACTIVE,LABEL,HEXPNG>" lines.
 */
final class GridItem{
    // The items of the last load.
    static GridItem[] all = new GridItem[0];
    static int count = 0;
    // The items received and not taken yet by the load or apply that asked for them.
    static GridItem[] pending = null;
    static int pendingCount = 0;
    static int maxIconHeight = 0;
    String id;
    int kind = 0;
    String label = "";
    Image image = null;
    // The PNG bytes of the icon, decoded into image while a grid shows it.
    byte[] imageData = null;
    int width = 0;
    int height = 0;
    boolean active = false;

    GridItem(String id, int kind, boolean active, String label, String hexPng){
        this.id = id;
        this.kind = kind;
        this.active = active;
        this.label = label;
        if(hexPng.length() > 0){
            // Two hex digits make one byte, so "89504e" gives 3 bytes; an odd final digit is
            // dropped.
            imageData = new byte[hexPng.length() / 2];
            for(int i = 0; i < imageData.length; i++){
                // The cast keeps the low 8 bits, so "ff" is stored as -1.
                imageData[i] = (byte)Integer.parseInt(hexPng.substring(2 * i, 2 * i + 2), 16);
            }
        }
    }

    /**
     * An item line of an answer, kept until its request takes it.
     */
    static void receive(GridItem item){
        if(pending == null || pendingCount == pending.length){
            // Grows when full: 0 to 4, then 12, then 28 entries.
            GridItem[] grown = new GridItem[pendingCount * 2 + 4];
            if(pending != null){
                System.arraycopy(pending, 0, grown, 0, pendingCount);
            }
            pending = grown;
        }
        pending[pendingCount++] = item;
    }

    /**
     * Loads the widgets (type 0), the catalogue (1) or the children of parent (5); shows them as
     * grid 36, 35 or 34 when show is set.
     */
    static void load(final int type, final boolean show, GridItem parent){
        Net.send(THJava.activeWindow, "<gl," + type + "," + (parent != null ? parent.id : "") + ">", new Runnable(){
            public void run(){
                // Takes every pending item; the array may be longer than count, so readers must
                // stop at count.
                all = pending != null ? pending : new GridItem[0];
                count = pendingCount;
                // Cleared so the next request starts from no items.
                pending = null;
                pendingCount = 0;
                if(show){
                    new ListScreen(all, count, type == 0 ? 36 : type == 1 ? 35 : 34, THJava.activeWindow).show();
                }
            }
        });
    }

    /**
     * Turns the item on (action 3) or off (4), or refreshes it (2), through the server: the item
     * takes the state of the answer.
     */
    static void apply(final GridItem item, int action){
        Net.send(THJava.activeWindow, "<ga," + action + "," + item.id + ">", new Runnable(){
            public void run(){
                // Only lines with this item's id count; the rest are discarded with pending.
                for(int i = 0; i < pendingCount; i++){
                    if(pending[i].id.equals(item.id)){
                        item.active = pending[i].active;
                        item.label = pending[i].label;
                    }
                }
                pending = null;
                pendingCount = 0;
            }
        });
    }

    /**
     * Sizes the cell: a widget row (style 2), an icon row (1) or an icon above its label (3).
     */
    void layout(int cellWidth, byte style, int mode){
        width = cellWidth;
        // Icons are given at least 8 px of height.
        int iconHeight = Math.max(maxIconHeight, 8);
        // With maxIconHeight 20 and lineHeight 12: style 3 gives 20 + 12 + 8 = 40, style 1 gives
        // 28, and style 2 gives 20.
        height = style == 3 ? iconHeight + Page.lineHeight() + 8 : Math.max(style == 1 ? iconHeight : 0, Page.lineHeight()) + 8;
    }

    void draw(Graphics g, int x, int y, boolean selected, int mode){
        if(selected){
            g.setColor(0x0f49d4);
            g.fillRect(x, y, width, height);
        }
        int textX = x + 4;
        int textY = y + 4;
        if(image != null){
            // In mode 34 the icon is centred above the label; otherwise the label follows the
            // icon.
            if(mode == 34){
                g.drawImage(image, x + width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
                textY += maxIconHeight + 2;
            } else{
                g.drawImage(image, x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
                textX += image.getWidth() + 4;
            }
        }
        // The state: a green dot for on, a grey one for off.
        g.setColor(active ? 0x2fa84f : 0x9a9a9a);
        g.fillArc(x + width - 12, y + 4, 8, 8, 0, 360);
        g.setColor(selected ? 0xffffff : 0);
        Page.drawText(g, label, textX, textY);
    }

    /**
     * A kind-3 entry opens its children; the others open their address (the id).
     */
    void open(ListScreen list){
        // Hides the list first, so its soft keys come back before the next screen or page.
        list.hide();
        if(kind == 3){
            load(5, true, this);
        } else{
            THJava.send(list.windowId, id);
        }
    }
}
