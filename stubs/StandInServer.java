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

    public static void main(String[] args) throws IOException {
        services.put("news", new String[] {"0", "News service"});
        services.put("weather", new String[] {"1", "Weather service"});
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

    static synchronized void answer(String line, List<String> out) {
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
