/**
 * The root's sound: clips 0 to 3 come from set 25; clip 4 is set 26's, loaded by the intro.
 */
public class SoundController extends AudioPlayer {
   public SoundController(Panel root) {
      this.owner = root;
      MediaNode set = GameState.loadSet((byte)25, false, root);

      for(int i = 0; i < 4; ++i) {
         this.clips[i] = (MediaNode)GameState.getObject(i, set);
      }
   }
}
