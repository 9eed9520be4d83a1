import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator without a window, stops its loop (as when
 * the phone pauses it) and then drives it by keys and ticks of 50 ms.
 */
public class Phone {
   public static DiceGame midlet;
   public static DiceCanvas canvas;

   public static void start(String locale) throws Exception {
      if(locale == null) {
         System.getProperties().remove("microedition.locale");
      } else {
         System.setProperty("microedition.locale", locale);
      }

      GameState.midlet = null;
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DiceGame"});
      for(int i = 0; i < 200 && (GameState.midlet == null || GameState.midlet.canvas == null || GameState.midlet.canvas.root == null); ++i) {
         Thread.sleep(25);
      }

      midlet = GameState.midlet;
      canvas = midlet.canvas;
      // startApp ends by starting the loop: pause only after that
      Thread.sleep(200);
      midlet.pauseApp();
      Thread.sleep(150);
   }

   /** Starts in English and skips the intro to the main menu. */
   public static void menu() throws Exception {
      start("en-GB");
      for(int i = 0; i < 3; ++i) {
         tick(100);
         key('5');
      }

      tick(100);
   }

   /**
    * From the main menu, sets up a game of kind (0 to 2) with a player for each entry of phone
    * (true: the phone plays), names the people A, D, G, J by the keypad, and waits for the table.
    */
   public static void newGame(int kind, boolean... phone) throws Exception {
      digit(2);
      tick(100);
      digit(kind + 1);
      tick(100);
      digit(phone.length);
      tick(100);
      for(int p = 0; p < phone.length; ++p) {
         if(phone[p]) {
            press(javax.microedition.lcdui.Canvas.RIGHT);
         }

         press(javax.microedition.lcdui.Canvas.DOWN);
      }

      digit(5);
      tick(200);
      for(int p = 0; p < phone.length; ++p) {
         if(!phone[p]) {
            digit(2 + p);
            press(javax.microedition.lcdui.Canvas.FIRE);
            tick(200);
         }
      }

      tick(100);
   }

   public static GameState game() {
      return root().game;
   }

   /** Writes the step of a saved game into store n. */
   public static void saveStep(int n, int step) {
      MediaNode stream = new MediaNode(GameState.storeName((byte)n), (byte)1, 4);
      GameState.writeInt(step, stream);
      GameState.closeStore(stream);
   }

   public static Panel root() {
      return canvas.root;
   }

   public static DiceGameScreen screen() {
      return (DiceGameScreen)root().screen;
   }

   public static int page() {
      return root().index;
   }

   /** Frames of 50 ms, run on the display's event thread as the loop runs them; waits until they have run. */
   public static void tick(int ms) {
      for(; ms > 0; ms -= 50) {
         canvas.post(50);
      }

      final Object done = new Object();
      synchronized(done) {
         javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
               synchronized(done) {
                  done.notify();
               }
            }
         });
         try {
            done.wait(10000);
         } catch(InterruptedException e) {
         }
      }
   }

   /** Presses and lets go a game key (Canvas.UP, FIRE, ...), then lets a frame pass. */
   public static void press(int gameAction) {
      key(canvas.getKeyCode(gameAction));
   }

   public static void key(int keyCode) {
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
      tick(50);
   }

   public static void digit(int digit) {
      key('0' + digit);
   }

   public static void softLeft() {
      key(-6);
   }

   public static void softRight() {
      key(-7);
   }

   /** The text of a panel that shows text. */
   public static String text(Panel panel) {
      return text(panel.text);
   }

   /** A text's words. */
   public static String text(MediaNode text) {
      return new String(text.data, 0, GameState.textLength(text.data));
   }

   /** The label of the item that the screen's list has chosen. */
   public static String chosen() {
      Panel list = screen().activePanel;
      return text((Panel)((Panel)list.children[list.selectedIndex]).firstChild);
   }
}
