import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The Graphics being painted into (translateX/translateY the translation, clipX/limit/srcX/clipHeight
 * the clip x/y/w/h), or an image or sprite sheet (limit/srcX the size of one frame).
 */
public class Layer {
   public short translateX;
   public short translateY;
   public short clipX;
   public short limit;
   public short srcX;
   public short clipHeight;
   public boolean dirty;
   public Graphics graphics;
   public Image image;

   /**
    * Draws frame number frame of this sheet, frames laid left to right and then down.
    */
   public void attachTo(int frame, Layer layer, int x, int y) {
      if(this.limit <= 0 || this.srcX <= 0) {
         return;
      }

      int columns = this.image.getWidth() / this.limit;
      if(columns <= 0 || frame < 0) {
         return;
      }

      int sx = frame % columns * this.limit;
      int sy = frame / columns * this.srcX;
      if(sy + this.srcX <= this.image.getHeight()) {
         layer.graphics.drawRegion(this.image, sx, sy, this.limit, this.srcX, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }
}
