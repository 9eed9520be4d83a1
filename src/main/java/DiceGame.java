import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the canvas and the root panel once, and runs or stops the loop as the phone
 * starts, pauses and ends the MIDlet.
 */
public class DiceGame extends MIDlet {
   public DiceCanvas canvas;

   public DiceGame() {
      GameState.midlet = this;
   }

   protected void startApp() {
      if(this.canvas == null) {
         this.canvas = new DiceCanvas();
         GameState.canvas = this.canvas;
         this.canvas.root = new Panel(2);
      }

      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.start();
   }

   protected void pauseApp() {
      this.canvas.stop();
   }

   /**
    * The shown screen is deactivated, so it saves what it holds, as when it is left.
    */
   protected void destroyApp(boolean unconditional) {
      if(this.canvas != null) {
         this.canvas.stop();
         synchronized(this.canvas) {
            Panel root = this.canvas.root;
            if(root.screen != null) {
               root.screen.setActive(false);
               root.screen = null;
            }
         }
      }
   }
}
