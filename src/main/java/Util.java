import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Util{
    /**
     * Fills the rectangle with a vertical gradient from top to bottom. The last three arguments
     * are 0 at every call and not used.
     */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int unused1, int unused2, int unused3){
        for(int row = 0; row < h; row++){
            int color = 0;
            // Blue, green and red in turn. Alpha stays 0.
            for(int shift = 0; shift <= 16; shift += 8){
                int a = (top >> shift) & 0xff;
                int b = (bottom >> shift) & 0xff;
                // Linear per channel: row 0 gives top and row h - 1 gives bottom, and Math.max
                // keeps h = 1 from dividing by 0. For example, 0x14 to 0x0b over 5 rows gives 20 +
                // (11 - 20) * 2 / 4 = 16 at row 2.
                color |= (a + (b - a) * row / Math.max(h - 1, 1)) << shift;
            }
            g.setColor(color);
            g.drawLine(x, y + row, x + w - 1, y + row);
        }
    }

    /**
     * Cuts the text to the width, ending it with "..." when it was cut.
     */
    static String fitText(String s, int width, Font font, int ellipsisWidth){
        return fit(s, width, font, null, ellipsisWidth);
    }

    static String fitBitmapText(String s, int width, BitmapFont font, int ellipsisWidth){
        return fit(s, width, null, font, ellipsisWidth);
    }

    private static String fit(String s, int width, Font font, BitmapFont bitmapFont, int ellipsisWidth){
        // Text that already fits comes back unchanged, with no "...".
        if((font != null ? font.stringWidth(s) : bitmapFont.stringWidth(s)) <= width){
            return s;
        }
        int end = s.length();
        // Drops characters from the end until the rest plus the ellipsis fits. If nothing fits,
        // the result is "..." alone.
        while(end > 0 && (font != null ? font.substringWidth(s, 0, end) : bitmapFont.stringWidth(s.substring(0, end))) + ellipsisWidth > width){
            end--;
        }
        return s.substring(0, end) + "...";
    }

    /**
     * A text for display: null becomes empty, and unless multiLine is set line breaks become
     * spaces.
     */
    static String format(String s, boolean multiLine){
        if(s == null){
            return "";
        }
        // Only '\n' is replaced, so a '\r' stays in the text.
        return multiLine ? s : s.replace('\n', ' ');
    }
}
