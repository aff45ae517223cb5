import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Runs stubs/StandInServer.java as the user does and keeps the lines it received; starts THJava
 * in MicroEmulator against it and presses its keys.
 */
class StandIn {
    /**
     * Filled by the reader thread and read by the test thread.
     */
    final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private Process process;

    void start() throws Exception {
        // Runs the source file with the JVM that runs the tests.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java")
            .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        // Waiting for this line means the port is bound before THJava connects.
        String first = out.readLine();
        if (first == null || !first.startsWith("stand-in listening")) {
            throw new IllegalStateException("the stand-in did not start (is port 8765 taken?): " + first);
        }
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line = out.readLine(); line != null; line = out.readLine()) {
                        if (line.startsWith("got: ")) {
                            // Only request lines are kept, without the "got: " prefix. Error lines
                            // are dropped.
                            received.add(line.substring(5));
                        }
                    }
                } catch (Exception e) {
                    // the stand-in stopped
                }
            }
        };
        // Daemon, so the reader does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    static StandIn server;

    /** Starts the stand-in, then THJava as MicroEmulator starts it, and waits for the home page. */
    @BeforeClass public static void startProgram() throws Exception {
        server = new StandIn();
        server.start();
        // The system class loader makes the static fields the tests read THJava's own.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "THJava"});
        waitUntil(() -> THJava.instance != null && Browser.session.content != null);
    }

    @AfterClass public static void stopServer() throws Exception {
        server.stop();
    }

    /** Presses the key of a game action, a soft key (-6 left, -7 right) or a number key. */
    static void key(int action) throws InterruptedException {
        BrowserCanvas canvas = THJava.instance.getCanvas();
        // Values 0 to 12 are game actions mapped to key codes. Other values, such as -6 and -7,
        // are passed as raw key codes.
        canvas.keyPressed(action < 0 || action > 12 ? action : canvas.getKeyCode(action));
        Thread.sleep(20);
    }

    /** Picks a row of the list that is open. */
    static void pick(int row) throws InterruptedException {
        for (int i = 0; i < row; i++) {
            key(javax.microedition.lcdui.Canvas.DOWN);
        }
        key(javax.microedition.lcdui.Canvas.FIRE);
    }

    /** Opens the main menu and picks a row of it. */
    static void menu(int row) throws InterruptedException {
        key(-6);
        if (BrowserCanvas.activeScreen.getMode() != THJava.MAIN_MENU) {
            throw new AssertionError("no main menu");
        }
        pick(row);
    }

    static void waitForMode(final int mode) throws InterruptedException {
        waitUntil(() -> BrowserCanvas.activeScreen != null && BrowserCanvas.activeScreen.getMode() == mode);
    }

    static void tap(int x, int y) {
        THJava.instance.getCanvas().pointerPressed(x, y);
        THJava.instance.getCanvas().pointerReleased(x, y);
    }

    /** Opens the home page again and waits for it. */
    static void home() throws InterruptedException {
        // Cleared so the wait sees the new page and not the old one.
        Browser.session.content = null;
        THJava.openDefault();
        waitUntil(() -> Browser.session.content != null);
    }

    void stop() throws Exception {
        // Waits for the process to exit so that start can bind the port again.
        process.destroy();
        process.waitFor();
    }

    /** Waits up to five seconds for the condition. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 100 tries of 50 ms make five seconds. The check after the loop gives the condition one
        // last chance.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    void waitFor(final String line) throws InterruptedException {
        waitUntil(() -> received.contains(line));
    }
}
