import javax.microedition.lcdui.Graphics;

/**
 * The name field: takes letters from the keypad by multi-tap (a key pressed again within a second
 * steps through its letters) and shows what is typed with a cursor. renderer.layout.text is the
 * text typed so far.
 */
public class TextEntry extends Node implements Listener {
   /** Holds the layout. */
   public static class Renderer {
      public final Layout layout = new Layout();
   }

   /** Holds the text typed so far. */
   public static class Layout {
      public MediaNode text = new MediaNode(0);
   }

   private static final String[] LETTERS = {" 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};

   public final Renderer renderer = new Renderer();
   public MediaNode font;
   public int maxLength;
   private int lastKey = -1;
   private int taps;
   private int timer;

   /** Digits type, clear (key 20) deletes; every command of those keys is taken here. */
   public boolean handleCommand(Node source, int command, int key) {
      if(key > 9 && key != 20) {
         return false;
      }

      if(command == -120) {
         MediaNode text = this.renderer.layout.text;
         int length = GameState.textLength(text.data);
         if(key == 20) {
            if(length > 0) {
               text.data[length - 1] = 0;
            }

            this.lastKey = -1;
         } else if(key == this.lastKey && length > 0) {
            this.taps = (this.taps + 1) % LETTERS[key].length();
            text.data[length - 1] = (byte)LETTERS[key].charAt(this.taps);
         } else if(length < this.maxLength) {
            this.taps = 0;
            GameState.appendBytes(GameState.toMedia(LETTERS[key].substring(0, 1)).data, text);
            this.lastKey = key;
         }

         this.timer = 0;
         GameState.invalidateNode(this);
      }

      return true;
   }

   /** A letter is kept once its key rests for a second. */
   public void tick(int time, int elapsed) {
      this.timer += elapsed;
      if(this.timer >= 1000) {
         this.lastKey = -1;
      }
   }

   public void paint(Layer layer) {
      MediaNode text = this.renderer.layout.text;
      int length = GameState.textLength(text.data);
      GameState.drawText(layer, text, this.posX, this.posY, 0, length, this.font);
      int x = this.posX + GameState.toFont(this.font).substringWidth(new String(text.data, 0, length), 0, length);
      layer.graphics.fillRect(x + 1, this.posY, 2, this.font.table[0]);
   }
}
