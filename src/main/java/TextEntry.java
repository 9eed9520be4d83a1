/**
 * The name field. renderer.layout.cursor is the text typed so far.
 */
public class TextEntry extends Node {
   /** Holds the layout. */
   public static class Renderer {
      public final Layout layout = new Layout();
   }

   /** Holds the text typed so far. */
   public static class Layout {
      public MediaNode cursor = new MediaNode(0);
   }

   public final Renderer renderer = new Renderer();

   public void paint(Layer layer) {
   }
}
