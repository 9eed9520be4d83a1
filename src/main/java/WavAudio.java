/**
 * Media node of kind 5 reporting the WAV audio MIME type.
 */
public final class WavAudio extends MediaNode {
   public final String getMimeType() {
      return "audio/x-wav";
   }

   public WavAudio() {
      super(5);
   }
}
