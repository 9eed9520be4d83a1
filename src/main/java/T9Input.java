/**
 * The timeline that plays channels: each tick moves timer (the time since the animation began) on,
 * and while active every started channel takes its value at that time.
 */
public class T9Input extends EventTarget implements Listener {
   public int timer;
   public boolean active;
   public Channel[] channels;

   public void tick(int time, int elapsed) {
      this.timer += elapsed;
      if(this.active) {
         GameState.playTimeline(this);
      }
   }
}
