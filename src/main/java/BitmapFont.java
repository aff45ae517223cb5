import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of ISO-8859-1 bytes with its own width table, used for the lists and bars when the app
 * property Bitmap-Fonts is true. The glyphs are taken from a system font of the same size.
 */
final class BitmapFont{
    private Font font;
    private int[] widths = new int[256];

    BitmapFont(int size, boolean bold){
        // Size 0 is small, 1 medium, and any other value large.
        font = Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size == 0 ? Font.SIZE_SMALL : size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        for(int i = 0; i < 256; i++){
            widths[i] = font.charWidth((char)i);
        }
    }

    /**
     * One byte a character; characters outside ISO-8859-1 become '?'.
     */
    static byte[] toBytes(String s){
        byte[] bytes = new byte[s.length()];
        for(int i = 0; i < bytes.length; i++){
            char c = s.charAt(i);
            // One byte per character, so each byte indexes the 256-entry width table.
            bytes[i] = (byte)(c < 256 ? c : '?');
        }
        return bytes;
    }

    /**
     * Draws the bytes with their left end at x and the baseline at y.
     */
    void drawBytes(Graphics g, byte[] bytes, int x, int y){
        g.setFont(font);
        for(int i = 0; i < bytes.length; i++){
            // The caller gives the baseline, but drawChar anchors at TOP, so the baseline offset
            // is subtracted.
            g.drawChar((char)(bytes[i] & 0xff), x, y - font.getBaselinePosition(), Graphics.TOP | Graphics.LEFT);
            // The 0xff mask undoes Java's signed byte, since 0xe9 would otherwise index -23.
            x += widths[bytes[i] & 0xff];
        }
    }

    void drawString(Graphics g, String s, int x, int y){
        drawBytes(g, toBytes(s), x, y);
    }

    int getHeight(){
        return font.getHeight();
    }

    int getBaseline(){
        return font.getBaselinePosition();
    }

    int stringWidth(String s){
        return bytesWidth(toBytes(s));
    }

    int bytesWidth(byte[] bytes){
        int width = 0;
        for(int i = 0; i < bytes.length; i++){
            width += widths[bytes[i] & 0xff];
        }
        return width;
    }
}
