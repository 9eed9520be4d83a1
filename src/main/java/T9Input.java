/**
 * The timeline that plays channels: while active, each tick moves timer on and hands every started
 * channel its value at that time.
 */
public class T9Input extends EventTarget implements Listener {
   public int timer;
   public boolean active;
   public Channel[] channels;

   public void onPress(int time, int elapsed) {
      if(this.active) {
         GameState.playTimeline(elapsed, this);
      }
   }
}
