import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The thin-client browser: its server sends the pages, language packs, mail and widgets, and this
 * MIDlet shows them on one BrowserCanvas. The left soft key opens the main menu, the right one
 * exits.
 */
public final class THJava extends MIDlet implements ChoiceListener{
    static final int MAIN_MENU = 148;
    static final int EXIT = 149;
    static THJava instance = null;
    static boolean mailEnabled = false;
    static boolean mailQueueEnabled = false;
    static boolean softKeyBar = false;
    static boolean hasInfo = false;
    static boolean touchScreen = false;
    // Set while a server's pick list (mode 31) is open; pickDone once it was answered.
    static boolean pickMode = false;
    static boolean pickDone = false;
    static int activeWindow = 0;
    static Net indicator = null;
    // The soft key labels drawn over a full-screen window.
    SoftKeys overlay = null;
    // Set while a screen is open over the page, which then takes no keys.
    static boolean modal = false;
    private static String home = "home";
    private BrowserCanvas canvas;
    Display display;

    /**
     * An app property, or the default when it is not set.
     */
    private String property(String name, String def){
        String value = getAppProperty(name);
        return value != null ? value.trim() : def;
    }

    protected void startApp(){
        // startApp runs again after a pause; the setup and the first request only happen once.
        if(instance != null){
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        // Properties are trimmed, and any value but "true" turns a flag off.
        mailEnabled = property("Mail", "true").equals("true");
        mailQueueEnabled = property("Mail-Queue", "true").equals("true");
        softKeyBar = property("Soft-Key-Bar", "true").equals("true");
        hasInfo = property("Info", "true").equals("true");
        home = property("Home", home);
        Config.windowFlags[0] = Integer.parseInt(property("Window-Flags", "0"));
        WindowState.fullScreen[0] = property("Full-Screen", "false").equals("true");
        Browser.session.serverUrl = property("Server-URL", Browser.session.serverUrl);
        Browser.session.connectionType = Integer.parseInt(property("Connection-Type", "0"));
        Browser.urlPrefix = property("Url-Prefix", "");
        // Bookmarks are separated by spaces, and empty parts are dropped.
        Browser.settings.urls[0] = Net.split(property("Bookmarks", ""), ' ');
        canvas = new BrowserCanvas();
        touchScreen = canvas.hasPointerEvents();
        // Ui is set up before Ui.softKeys is used for the overlay and by updateCommands.
        Ui.init(property("Bitmap-Fonts", "false").equals("true"), canvas.getHeight());
        TitleBar.init();
        if(WindowState.fullScreen[0]){
            overlay = Ui.softKeys;
        }
        // The indicator exists before the first request so the loading bar can be painted.
        indicator = new Net();
        Net.platformInfo = System.getProperty("microedition.platform");
        Net.deviceInfo = canvas.getWidth() + "x" + canvas.getHeight() + ", " + display.numColors() + " colours";
        updateCommands();
        BrowserCanvas.setCurrent(canvas);
        new Thread(){
            public void run(){
                // Home opens only after the greeting reached the server; otherwise only the
                // AlertBox shows.
                if(Net.fetch(activeWindow, "<hi>", null) != null){
                    openDefault();
                }
            }
        }.start();
    }

    protected void pauseApp(){
    }

    protected void destroyApp(boolean unconditional){
    }

    BrowserCanvas getCanvas(){
        return canvas;
    }

    /**
     * Sends a protocol line, or opens an address (as "<go,ADDRESS>").
     */
    static void send(int window, String s){
        // Anything not starting with '<' is taken as an address, so "home" is sent as "<go,home>".
        Net.send(window, s.startsWith("<") ? s : "<go," + s + ">", null);
    }

    /**
     * Posts a form value, such as a choice panel's "NAME<dm,N>".
     */
    static void post(int window, String s){
        Net.send(window, s, null);
    }

    static void setModal(boolean b){
        modal = b;
    }

    /**
     * Sets the browser's own soft keys when no screen is open, and draws the keys again.
     */
    static void updateCommands(){
        // The browser's keys are set only with no screen and no menu open, but the repaint always
        // happens.
        if(BrowserCanvas.activeScreen == null && Ui.menu == null){
            Ui.softKeys.setKey(Texts.get(19), MAIN_MENU, 0);
            Ui.softKeys.setKey(Texts.get(306), EXIT, 1);
        }
        requestRepaint();
    }

    static void requestRepaint(){
        if(instance != null && instance.canvas != null){
            instance.canvas.repaint();
        }
    }

    static void openDefault(){
        send(activeWindow, home);
    }

    static void toggleEntry(String value){
        send(activeWindow, "<sv," + value + ">");
    }

    /**
     * Ends pick mode: hides the list, shows the canvas and sends the picked value.
     */
    void returnTo(int window, int reason){
        pickMode = false;
        // The pick list is hidden before the canvas is shown again.
        if(BrowserCanvas.activeScreen != null){
            BrowserCanvas.activeScreen.hide();
        }
        BrowserCanvas.setCurrent(canvas);
        if(BackgroundJob.pickedValue != null){
            // The picked value is sent once and then cleared, so a second return sends nothing.
            send(window, "<pk," + BackgroundJob.pickedValue + ">");
            BackgroundJob.pickedValue = null;
        }
    }

    /**
     * The window is shared with mail: the mail session ends before an address opens in it.
     */
    void prepareOpen(){
        MailboxTask.reload = true;
    }

    /**
     * A soft key command with no screen open.
     */
    void onCommand(int command){
        if(command == MAIN_MENU){
            // There are 11 rows, texts 307 to 317, and a row's index is the case number in
            // onChoice.
            String[] rows = new String[11];
            for(int i = 0; i < rows.length; i++){
                rows[i] = Texts.get(307 + i);
            }
            ListScreen menu = new ListScreen(rows, Texts.get(19), 0, MAIN_MENU, activeWindow);
            menu.payload = this;
            menu.show();
        } else
        if(command == EXIT){
            notifyDestroyed();
        }
    }

    /**
     * A row of the main menu: help, bookmarks, languages, services, the mail lists of modes 0, 2
     * and 3, the mail queue, widgets, the catalogue and the home page.
     */
    public void onChoice(int index, Object data){
        String title = Texts.get(307 + index);
        switch(index){
        case 0:
            String[] help = new String[8];
            for(int i = 0; i < help.length; i++){
                help[i] = Texts.get(320 + i);
            }
            new ListScreen(help, title, 0, 19, activeWindow).show();
            break;
        case 1:
            new ListScreen(Browser.settings.urls[activeWindow], title, 0, 24, activeWindow).show();
            break;
        case 2:
            // The last entry matching the pack's language is preselected, and row 0 when none
            // matches.
            int current = 0;
            for(int i = 0; i < Lists.languages.size(); i++){
                if(((ListEntry)Lists.languages.elementAt(i)).id == Texts.languageId){
                    current = i;
                }
            }
            new ListScreen(ListEntry.names(Lists.languages), title, current, 27, activeWindow).show();
            break;
        case 3:
            new ListScreen(ListEntry.names(Lists.services), title, 0, 25, activeWindow).showPage();
            break;
        case 4:
        case 5:
        case 6:
            // The mail rows need Mail; row 5, the queue mode, also needs Mail-Queue.
            if(mailEnabled && (index != 5 || mailQueueEnabled)){
                // Rows 4, 5 and 6 give mail modes 0, 2 and 3.
                MailboxTask.mode = (byte)(index == 4 ? 0 : index == 5 ? 2 : 3);
                MailboxTask.showList(activeWindow);
            }
            break;
        case 7:
            if(mailQueueEnabled){
                new ListScreen(MailboxTask.getTitles(), title, 0, 32, activeWindow).show();
            }
            break;
        case 8:
        case 9:
            // Rows 8 and 9 load grid 0 and grid 1.
            GridItem.load(index - 8, true, null);
            break;
        // Row 10, and any row past it, opens the home page.
        default:
            openDefault();
        }
    }
}
