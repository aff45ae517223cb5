import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget shown in a grid. (Filled by the issue "Widget grids".)
 */
final class GridItem{
    static GridItem[] all = new GridItem[0];
    static int count = 0;
    static GridItem[] pending = null;
    static int pendingCount = 0;
    static int maxIconHeight = 0;
    int kind = 0;
    String label = "";
    Image image = null;
    byte[] imageData = null;
    int width = 0;
    int height = 0;
    boolean active = false;

    static void load(int type, boolean show, GridItem parent){
    }

    static void apply(GridItem item, int action){
    }

    void layout(int cellWidth, byte style, int mode){
    }

    void draw(Graphics g, int x, int y, boolean selected, int mode){
    }

    void open(ListScreen list){
    }
}
