/**
 * Flags of each browser window, from the app property Window-Flags (0x80: drop-down lists are
 * raised by a line of the normal font; 8192: the window is shared with mail).
 */
final class Config{
    /**
     * The default is a single window with no flags.
     */
    static int[] windowFlags = {0};
}
