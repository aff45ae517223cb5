import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;

/**
 * The connection to the server. A request is one connection to Browser.session's server
 * address: one line out, the answer's lines in until the server closes. Requests run one at a
 * time, and their answers are dispatched on the display's thread. An instance is THJava's
 * loading indicator.
 */
final class Net{
    static boolean requestPending = false;
    static String platformInfo = "";
    static String deviceInfo = "";
    private static final Object lock = new Object();
    // The page whose lines are being received, between <pg> and <pe>.
    private static Page building = null;

    /**
     * Adds http:// to an address with no scheme.
     */
    static String externalUrl(String url){
        return url.indexOf("://") < 0 ? "http://" + url : url;
    }

    /**
     * Sends the line on a thread of its own; then, if not null, runs after the answer.
     */
    static void send(final int window, final String line, final Runnable then){
        new Thread(){
            public void run(){
                fetch(window, line, then);
            }
        }.start();
    }

    /**
     * Sends the line and waits for the answer, whose lines are returned and handed to the
     * dispatcher on the display's thread, followed there by then (if not null); null when the
     * server cannot be reached, which an AlertBox then says.
     */
    static Vector fetch(final int window, String line, final Runnable then){
        // The lock lets only one request run at a time; a second caller waits here until the first
        // one's answer has been queued for dispatch.
        synchronized(lock){
            requestPending = true;
            // A repaint is asked for so the loading bar shows while the request is pending.
            THJava.requestRepaint();
            Vector answer = new Vector();
            String error = null;
            StreamConnection connection = null;
            try{
                connection = (StreamConnection)Connector.open(Browser.session.getServerAddress());
                OutputStream out = connection.openOutputStream();
                // The line is trimmed first so that one already ending in CR LF is not sent with
                // two.
                out.write((line.trim() + "\r\n").getBytes("UTF-8"));
                out.flush();
                InputStream in = connection.openInputStream();
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                // The answer is read until the server closes the stream. Each LF ends a line, and
                // trim drops a CR before it.
                for(int c = in.read(); c >= 0; c = in.read()){
                    if(c == '\n'){
                        answer.addElement(new String(buffer.toByteArray(), "UTF-8").trim());
                        buffer.reset();
                    } else{
                        buffer.write(c);
                    }
                }
                // A last line with no LF after it is still kept.
                if(buffer.size() > 0){
                    answer.addElement(new String(buffer.toByteArray(), "UTF-8").trim());
                }
                in.close();
                out.close();
            }
            catch(IOException e){
                // Lines read before the error stay in answer and are still dispatched, but the
                // caller gets null.
                error = e.toString();
            }
            finally{
                try{
                    if(connection != null){
                        connection.close();
                    }
                }
                catch(IOException e) { }
            }
            // serverState is 2 after a failed request and 1 after one that reached the server.
            Browser.session.serverState = error != null ? 2 : 1;
            requestPending = false;
            final Vector lines = answer;
            final String failure = error;
            // Dispatch is posted to the display's thread, so fetch can return before any line has
            // been handled there.
            THJava.instance.display.callSerially(new Runnable(){
                public void run(){
                    if(failure != null){
                        AlertBox.show(Texts.get(300), Browser.session.getServerAddress() + "\n" + failure, 1, 0, 0, window);
                    }
                    for(int i = 0; i < lines.size(); i++){
                        handle(window, (String)lines.elementAt(i));
                    }
                    // then runs only after a request that reached the server, so a failed mail
                    // request never reaches its second step.
                    if(failure == null && then != null){
                        then.run();
                    }
                    THJava.updateCommands();
                }
            });
            return error != null ? null : answer;
        }
    }

    /**
     * The fields of an answer line "<tag,f1,f2,...>": the tag and count - 1 fields, the last
     * holding the rest of the line, commas and all.
     */
    static String[] fields(String line, int count){
        // The line must have a '<' and a later '>'. Missing fields come out as "": fields("<ok>",
        // 2) is {"ok", ""}, and fields("<fo,/a,b,x|y,z>", 4) is {"fo", "/a", "b", "x|y,z"}.
        String body = line.substring(line.indexOf('<') + 1, line.lastIndexOf('>'));
        String[] fields = new String[count];
        for(int i = 0; i < count - 1; i++){
            int comma = body.indexOf(',');
            fields[i] = comma < 0 ? body : body.substring(0, comma);
            body = comma < 0 ? "" : body.substring(comma + 1);
        }
        fields[count - 1] = body;
        return fields;
    }

    /**
     * The non-empty parts of s between the separators.
     */
    static String[] split(String s, char separator){
        // Empty parts are dropped, so split("a||b|", '|') is {"a", "b"} and "" gives an empty
        // array.
        Vector parts = new Vector();
        int start = 0;
        while(start < s.length()){
            int end = s.indexOf(separator, start);
            end = end < 0 ? s.length() : end;
            if(end > start){
                parts.addElement(s.substring(start, end));
            }
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Acts on one answer line.
     */
    static void handle(int window, String line){
        if(!line.startsWith("<") || !line.endsWith(">")){
            return;
        }
        // With a count of 1 the whole body comes back, so the tag is cut at its first comma here.
        String tag = fields(line, 1)[0];
        int comma = tag.indexOf(',');
        tag = comma < 0 ? tag : tag.substring(0, comma);
        if(tag.equals("in")){
            String[] f = fields(line, 3);
            Browser.session.serverName = f[1];
            Browser.session.buildInfo = f[2];
        } else
        if(tag.equals("lp")){
            Texts.startPack(Integer.parseInt(fields(line, 2)[1]));
        } else
        if(tag.equals("tx")){
            String[] f = fields(line, 3);
            Texts.set(Integer.parseInt(f[1]), f[2]);
        } else
        if(tag.equals("lg")){
            String[] f = fields(line, 3);
            // A language's value is its id as text, so put keeps one entry per id.
            ListEntry.put(Lists.languages, new ListEntry(Integer.parseInt(f[1]), 0, f[1], f[2]));
        } else
        if(tag.equals("sv")){
            String[] f = fields(line, 4);
            // A service is keyed by its value, f[1]; its id is always 0.
            ListEntry.put(Lists.services, new ListEntry(0, Integer.parseInt(f[2]), f[1], f[3]));
        } else
        if(tag.equals("pg")){
            // A new "<pg>" drops any page still being built.
            building = new Page(fields(line, 2)[1]);
        } else
        if(tag.equals("tl") && building != null){
            building.addText(fields(line, 2)[1]);
        } else
        if(tag.equals("ch") && building != null){
            String[] f = fields(line, 5);
            building.addPanel(f[1], f[2].charAt(0), Integer.parseInt(f[3]), split(f[4], '|'));
        } else
        if(tag.equals("me") && building != null){
            String[] f = fields(line, 3);
            building.addMedia(f[1], f[2]);
        } else
        if(tag.equals("pe") && building != null){
            // The page replaces the shown one only at "<pe>", so a half-received page is never
            // painted. redrawAll is set just around this one render.
            Browser.session.content = building;
            building = null;
            Browser.session.content.validate();
            BrowserCanvas.redrawAll = true;
            THJava.instance.getCanvas().render();
            BrowserCanvas.redrawAll = false;
        } else
        if(tag.equals("ls")){
            String[] f = fields(line, 6);
            int mode = Integer.parseInt(f[1]);
            ListScreen list = new ListScreen(split(f[5], '|'), f[4], Integer.parseInt(f[2]), mode, window);
            list.payload = f[3];
            // Mode 31 is the server's pick list; THJava.returnTo ends pick mode.
            if(mode == 31){
                THJava.pickMode = true;
                THJava.pickDone = false;
            }
            list.show();
        } else
        if(tag.equals("fo")){
            String[] f = fields(line, 4);
            Lists.currentPath = f[1];
            Browser.currentFolder = f[2];
            // A folder listing replaces the previous one entirely.
            Lists.folderEntries.removeAllElements();
            String[] entries = split(f[3], '|');
            for(int i = 0; i < entries.length; i++){
                Lists.folderEntries.addElement(entries[i]);
            }
        } else
        if(tag.equals("gi")){
            String[] f = fields(line, 6);
            GridItem.receive(new GridItem(f[1], Integer.parseInt(f[2]), f[3].equals("1"), f[4], f[5]));
        } else
        if(tag.equals("er")){
            AlertBox.show(Texts.get(301), fields(line, 2)[1], 1, 0, 0, window);
        }
    }

    /**
     * Paints the loading bar under BrowserCanvas.topOffset while a request is pending.
     */
    void paint(Graphics g){
        if(requestPending){
            int width = THJava.instance.getCanvas().getWidth();
            // The phase steps 0 to 9, once per 100 ms. With a width of 240, phase 9 puts the 48 px
            // band at x 216.
            int phase = (int)(System.currentTimeMillis() / 100 % 10);
            g.setColor(0xf0b62b);
            g.fillRect(0, BrowserCanvas.topOffset, width, 3);
            g.setColor(0xd0521b);
            g.fillRect(phase * width / 10, BrowserCanvas.topOffset, width / 5, 3);
        }
    }
}
