/**
 * One animated property of a node. buffer[0] is the value now, buffer[4] the saved base; a
 * non-zero mode makes the value relative to that base. The keys are (time, value) pairs in ms.
 */
public class Channel {
   public int[] buffer = new int[5];
   public int mode;
   public int type;
   public EventTarget target;
   public int offset;
   public int[] keys;
}
