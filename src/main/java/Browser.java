/**
 * The browser's state: the session with the server, the settings and the fonts.
 */
final class Browser{
    static Session session = new Session();
    static Settings settings = new Settings();
    // The name of the mail folder listed last.
    static String currentFolder = "";
    static String urlPrefix = "";
    private static BitmapFont[] fonts;

    static final class Session{
        // The page shown in the browser window.
        Page content = null;
        String serverName = null;
        String buildInfo = null;
        String serverUrl = "socket://localhost:8765";
        // 2 while the server cannot be reached.
        int serverState = 0;
        int connectionType = 0;

        String getServerAddress(){
            return serverUrl;
        }
    }

    static final class Settings{
        // The bookmarks of each window.
        String[][] urls = {{}};
    }

    static String getUrlPrefix(){
        return urlPrefix;
    }

    static void initFonts(){
        // Built once, on first use, and shared by every caller after that.
        if(fonts == null){
            fonts = new BitmapFont[6];
            for(int i = 0; i < 6; i++){
                // The index is size * 2 + bold, so i >> 1 is the size and i & 1 the weight: index
                // 3 is medium bold.
                fonts[i] = new BitmapFont(i >> 1, (i & 1) != 0);
            }
        }
    }

    /**
     * size 0 small, 1 medium, 2 large.
     */
    static BitmapFont getFont(int size, boolean bold){
        initFonts();
        // Only sizes 0 to 2 have a font; a larger size falls outside the six entries.
        return fonts[size << 1 | (bold ? 1 : 0)];
    }
}
