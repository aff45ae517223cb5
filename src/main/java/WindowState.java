/**
 * Whether each browser window is full-screen (app property Full-Screen): no title bar, and the
 * soft key labels drawn over the page.
 */
final class WindowState{
    /**
     * One entry per window. TitleBar reads only index 0.
     */
    static boolean[] fullScreen = {false};
}
