/**
 * What the canvas loop ticks each frame: tick(time, elapsed), both in milliseconds.
 */
public interface Listener {
   void tick(int time, int elapsed);
}
