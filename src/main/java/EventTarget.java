/**
 * Base event receiver whose tick and animate hooks do nothing.
 */
public class EventTarget {
   public void tick(int time, int elapsed) {}

   public void animate(int type, boolean load, Channel channel) {}
}
