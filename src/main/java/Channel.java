/**
 * One animated property of a node (its type as Panel.animate reads it). buffer[0] is the value
 * now, buffer[4] the saved base; a non-zero mode makes the value relative to that base. keys are
 * (time, value) pairs in ms; offset is when the channel starts on its timeline, -1 not started.
 */
public class Channel {
   public int[] buffer = new int[5];
   public int mode;
   public int type;
   public EventTarget target;
   public int offset = -1;
   public int[] keys;
}
