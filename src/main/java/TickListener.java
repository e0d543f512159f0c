/**
 * Callback that receives a count of elapsed ticks.
 */
public interface TickListener {
    void onTick(int ticks);
}
