/**
 * What the canvas loop ticks each frame: onPress(time, elapsed), both in milliseconds.
 */
public interface Listener {
   void onPress(int time, int elapsed);
}
