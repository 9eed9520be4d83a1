import javax.microedition.media.Player;

/**
 * Owns the clips and the one player that sounds.
 */
public class AudioPlayer {
   public Panel owner;
   public MediaNode[] clips = new MediaNode[5];
   public MediaNode pendingClip;
   public Player player;
}
