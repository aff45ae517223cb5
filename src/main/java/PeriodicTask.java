/*
 * TimerTask that, when a Timer runs it, passes its fixed action id to an optional listener, and
 * carries a repeat flag and a period clamped to 5..1800 seconds in public fields.
 */
import java.util.TimerTask;

public final class PeriodicTask extends TimerTask {
    private TimerListener target;
    public final int actionId;
    public boolean repeating;
    public int periodSeconds;

    public PeriodicTask(int seconds, boolean repeat, int id, TimerListener callback) {
        // For example, 2 becomes 5 and 3600 becomes 1800 (thirty minutes).
        if (seconds < 5) {
            seconds = 5;
        }
        if (seconds > 30 * 60) {
            seconds = 30 * 60;
        }
        this.periodSeconds = seconds;
        this.repeating = repeat;
        this.actionId = id;
        target = callback;
    }

    public final void run() {
        if (this.target != null) {
            this.target.onTimer(this.actionId);
        }
    }
}
