/**
 * A screen: a group panel (state 3) attached to the root, and a Listener of the loop.
 */
public abstract class Agent extends Panel implements Listener {
   public Agent() {
      super(3);
   }
}
