/**
 * Told how a screenshot save ended.
 */
public interface ScreenshotListener
{
    /**
     * It gets the title and text that tell how the save ended.
     */
    void showMessage(String title, String text);
}
