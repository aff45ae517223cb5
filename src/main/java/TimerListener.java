/**
 * Called by PeriodicTask with its actionId on every run.
 */
public interface TimerListener
{
    /**
     * actionId is the id the PeriodicTask was built with, so one listener can tell its tasks
     * apart.
     */
    void onTimer(int actionId);
}
