// A stand-in for THJava's server, which is a host program this project does not have. It answers
// the client's protocol (see ../shared/DESIGN.md, "The protocol") with sample data kept here in
// code: language packs of placeholders ("L<language>.<n>"), two services, a page for any address,
// a mailbox and widgets. It listens on the loopback address only and prints each request line.
//
//     java stubs/StandInServer.java [port]     (default 8765)

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class StandInServer {
    static int language = 1;
    static final Map<String, String[]> services = new LinkedHashMap<>();
    // The sample mailbox: each folder's messages as {subject, sender, body, attachment or ""}.
    static final Map<String, String[][]> mailbox = new LinkedHashMap<>();
    // The widgets: id -> {kind, active, label, icon size, icon colour, parent ("" widgets, "*"
    // the catalogue)}.
    static final Map<String, String[]> widgets = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        services.put("news", new String[] {"0", "News service"});
        services.put("weather", new String[] {"1", "Weather service"});
        mailbox.put("/Inbox", new String[][] {
            {"Welcome", "team@example.org", "Hello and welcome.", ""},
            {"Quarterly report", "boss@example.org", "The report is attached.", "report.pdf"},
            {"Lunch", "friend@example.org", "Noon at the usual place?", ""}});
        mailbox.put("/Archive", new String[][] {
            {"Old news", "news@example.org", "Last year's news.", ""},
            {"Receipt", "shop@example.org", "Thank you for your order.", ""}});
        widgets.put("clock", new String[] {"1", "1", "Clock", "16", "3366cc", ""});
        widgets.put("weather.example", new String[] {"1", "0", "Weather", "16", "f0b62b", ""});
        widgets.put("tools", new String[] {"3", "1", "Tools", "16", "808080", ""});
        widgets.put("calc", new String[] {"1", "0", "Calculator", "16", "2fa84f", "tools"});
        widgets.put("notes", new String[] {"1", "1", "Notes", "16", "d0521b", "tools"});
        widgets.put("timer", new String[] {"1", "0", "Timer", "16", "8a2be2", "tools"});
        widgets.put("torch", new String[] {"1", "0", "Torch", "16", "ffd700", "tools"});
        widgets.put("units", new String[] {"1", "1", "Units", "16", "4682b4", "tools"});
        widgets.put("news.example", new String[] {"2", "0", "News", "24", "cc3333", "*"});
        widgets.put("games", new String[] {"3", "0", "Games", "32", "33aa99", "*"});
        widgets.put("maps.example", new String[] {"2", "1", "Maps", "", "", "*"});
        widgets.put("chess", new String[] {"1", "0", "Chess", "16", "000000", "games"});
        widgets.put("cards", new String[] {"1", "0", "Cards", "16", "aa0000", "games"});
        widgets.put("puzzles", new String[] {"3", "0", "Puzzles", "16", "6b8e23", "games"});
        widgets.put("sudoku", new String[] {"1", "1", "Sudoku", "16", "4b0082", "puzzles"});
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("stand-in listening on " + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line == null) {
                return;
            }
            System.out.println("got: " + line);
            System.out.flush();
            List<String> out = new ArrayList<>();
            answer(line.trim(), out);
            Writer w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            for (String s : out) {
                w.write(s + "\r\n");
            }
            w.flush();
        } catch (IOException e) {
            System.out.println("error: " + e);
        }
    }

    /** The fields of "<tag,a,b,...>" after the tag. */
    static String[] fields(String line) {
        String body = line.substring(line.indexOf('<') + 1, line.lastIndexOf('>'));
        int comma = body.indexOf(',');
        return comma < 0 ? new String[0] : body.substring(comma + 1).split(",", -1);
    }

    static synchronized void answer(String line, List<String> out) throws IOException {
        String tag = line.substring(line.indexOf('<') + 1).split("[,> ]", 2)[0];
        String[] f = fields(line);
        if (line.indexOf('<') > 0) {
            // A choice panel's post: "NAME<dm,N>" or "NAME<lm,N>".
            String name = line.substring(0, line.indexOf('<'));
            if (tag.equals("dm")) {
                out.add("<ls,38,0," + name + "-" + f[0] + ",Confirm " + name + ",No|Yes>");
            } else {
                out.add("<ok>");
            }
            return;
        }
        switch (tag) {
            case "hi":
                out.add("<in,Stand-in server,stand-in build 1>");
                pack(out);
                out.add("<lg,1,Language one>");
                out.add("<lg,2,Language two>");
                for (Map.Entry<String, String[]> e : services.entrySet()) {
                    out.add("<sv," + e.getKey() + "," + e.getValue()[0] + "," + e.getValue()[1] + ">");
                }
                break;
            case "LN":
                language = Integer.parseInt(line.replaceAll("[<>]", "").split(" ")[3]);
                pack(out);
                break;
            case "go":
                page(line.substring(4, line.length() - 1), out);
                break;
            case "sv":
                String[] service = services.get(f[0]);
                if (service == null) {
                    out.add("<er,no such service " + f[0] + ">");
                } else {
                    service[0] = service[0].equals("1") ? "0" : "1";
                    out.add("<sv," + f[0] + "," + service[0] + "," + service[1] + ">");
                }
                break;
            case "mt":
                mail(Integer.parseInt(f[0]), f[2], Integer.parseInt(f[3]), out);
                break;
            case "bj":
                job(Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2]), out);
                break;
            case "gl":
                // 0 the widgets, 1 the catalogue, 5 the children of an entry (or the entry itself).
                String parent = f[0].equals("0") ? "" : f[0].equals("1") ? "*" : f[1];
                for (String id : widgets.keySet()) {
                    if (widgets.get(id)[5].equals(parent) || f[0].equals("5") && id.equals(parent) && !widgets.get(id)[0].equals("3")) {
                        out.add(item(id));
                    }
                }
                break;
            case "ga":
                String[] widget = widgets.get(f[1]);
                if (widget == null) {
                    out.add("<er,no widget " + f[1] + ">");
                } else {
                    widget[1] = f[0].equals("3") ? "1" : f[0].equals("4") ? "0" : widget[1];
                    out.add(item(f[1]));
                }
                break;
            case "cf":
            case "pk":
            case "mp":
            case "mx":
                out.add("<ok>");
                break;
            default:
                out.add("<er,the stand-in does not know " + line + ">");
        }
    }

    /** Answers a MailboxTask: 1 log in, 2 list an entry, 4 open it, 6 load message N. */
    static void mail(int type, String path, int n, List<String> out) {
        String folder = path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : path;
        String[][] messages = mailbox.get(folder);
        boolean root = path.equals("/");
        if (!root && messages == null) {
            out.add("<er,no mail folder " + path + ">");
        } else if (type == 1) {
            out.add("<ok>");
        } else if (type == 2) {
            StringBuilder entries = new StringBuilder();
            for (String name : root ? mailbox.keySet() : Collections.<String>emptySet()) {
                entries.append(entries.length() > 0 ? "|" : "").append(name.substring(1)).append("|").append(name);
            }
            for (int i = 0; !root && folder.equals(path) && i < messages.length; i++) {
                entries.append(entries.length() > 0 ? "|" : "").append(messages[i][0]).append("|").append(path).append("/").append(i);
            }
            out.add("<fo," + path + "," + (root ? "Mailbox" : path.substring(path.lastIndexOf('/') + 1)) + "," + entries + ">");
        } else if (type == 4) {
            if (root || folder.equals(path)) {
                folderPage(root ? "/Inbox" : path, out);
            } else {
                String[] m = messages[Integer.parseInt(path.substring(folder.length() + 1))];
                out.add("<pg," + m[0] + ">");
                out.add("<tl,From: " + m[1] + ">");
                out.add("<tl," + m[2] + ">");
                if (!m[3].isEmpty()) {
                    out.add("<tl,Attachment: " + m[3] + ">");
                }
                out.add("<pe>");
            }
        } else if (type == 6) {
            if (messages != null && n < messages.length) {
                out.add(messages[n][3].isEmpty() ? "<ok>" : "<ok," + messages[n][3] + ">");
            }
        } else {
            out.add("<er,the stand-in does not know mail request " + type + ">");
        }
    }

    static void folderPage(String folder, List<String> out) {
        out.add("<pg," + folder + ">");
        for (String[] m : mailbox.getOrDefault(folder, new String[0][])) {
            out.add("<tl," + m[0] + " - " + m[1] + ">");
        }
        out.add("<pe>");
    }

    /** Answers a BackgroundJob: 2 and 13 fetch the folder, 3 lists its details, 1, 8 and 12 check it. */
    static void job(int type, String path, int selected, List<String> out) {
        String[][] messages = mailbox.getOrDefault(path, new String[0][]);
        if (type == 2 || type == 13) {
            folderPage(path, out);
        } else if (type == 3) {
            StringBuilder rows = new StringBuilder();
            for (String[] m : messages) {
                rows.append(rows.length() > 0 ? "|" : "").append(m[0]);
            }
            out.add("<ls,22," + selected + ",," + path + "," + (rows.length() > 0 ? rows : "(empty)") + ">");
        } else if (type == 1 || type == 8 || type == 12) {
            out.add("<pg,Mail job " + type + ">");
            out.add("<tl," + path + ": " + messages.length + " messages>");
            out.add("<pe>");
        } else {
            out.add("<er,the stand-in does not know mail job " + type + ">");
        }
    }

    /** A widget's line, its icon a square PNG of its colour, in hex. */
    static String item(String id) throws IOException {
        String[] w = widgets.get(id);
        StringBuilder hex = new StringBuilder();
        if (!w[3].isEmpty()) {
            int size = Integer.parseInt(w[3]);
            java.awt.image.BufferedImage icon = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            for (int y = 2; y < size - 2; y++) {
                for (int x = 2; x < size - 2; x++) {
                    icon.setRGB(x, y, 0xff000000 | Integer.parseInt(w[4], 16));
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(icon, "png", png);
            for (byte b : png.toByteArray()) {
                hex.append(String.format("%02x", b));
            }
        }
        return "<gi," + id + "," + w[0] + "," + w[1] + "," + w[2] + "," + hex + ">";
    }

    static void pack(List<String> out) {
        out.add("<lp," + language + ">");
        for (int n = 0; n < 400; n++) {
            out.add("<tx," + n + ",L" + language + "." + n + ">");
        }
    }

    static void page(String address, List<String> out) {
        String name = address.startsWith("http://") ? address.substring(7) : address;
        if (name.equals("pick")) {
            out.add("<ls,31,0,pick,Pick a colour,Red|Green|Blue>");
        } else if (name.equals("missing")) {
            out.add("<ls,23,0,missing,Not found: " + address + ",Open the home page>");
        } else {
            out.add("<pg," + address + ">");
            out.add("<tl,Stand-in page for " + address + ">");
            out.add("<tl,Colour, size and more:>");
            out.add("<ch,colour,d,0,Red|Green|Blue|Cyan|Magenta|Yellow|Black|White|Orange|Purple|Brown|Grey>");
            out.add("<ch,size,l,1,Small|Medium|Large>");
            out.add("<ch,jump,j,0,home|pick|missing>");
            out.add("<me,7,Sample clip>");
            out.add("<tl,End of page.>");
            out.add("<pe>");
        }
    }
}
