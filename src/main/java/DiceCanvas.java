import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and its loop: about 20 frames a second it ticks, on the display's event thread, every
 * Listener of loop.listeners with the milliseconds elapsed and asks for a paint of the root
 * when something changed. Keys become commands -120 pressed, -121 held, -122 released for the
 * focused node (the root's activeChild).
 */
public class DiceCanvas extends Canvas implements Runnable {
   /** The list of Listeners that the loop ticks. */
   public static class Sink extends Vector {
      public void addListener(Listener listener) {
         if(!this.contains(listener)) {
            this.addElement(listener);
         }
      }

      public void removeListener(Listener listener) {
         this.removeElement(listener);
      }
   }

   /** Holds the listeners. */
   public static class Mixer {
      public final Sink listeners = new Sink();
   }

   public Panel root;
   public int startTime;
   public final Mixer loop = new Mixer();
   public boolean dirty = true;
   private final Layer layer = new Layer();
   private Thread thread;

   public DiceCanvas() {
      this.setFullScreenMode(true);
   }

   public void start() {
      if(this.thread == null) {
         this.thread = new Thread(this);
         this.thread.start();
      }
   }

   public void stop() {
      this.thread = null;
   }

   public void run() {
      long last = System.currentTimeMillis();

      while(this.thread == Thread.currentThread()) {
         long now = System.currentTimeMillis();
         this.post((int)(now - last));
         last = now;
         long rest = 50 - (System.currentTimeMillis() - now);

         try {
            Thread.sleep(rest > 5 ? rest : 5);
         } catch(InterruptedException e) {
            return;
         }
      }
   }

   /**
    * The frame runs on the display's event thread, as keys and paints do: the phone takes a
    * repaint request safely only there.
    */
   public void post(final int elapsed) {
      Display.getDisplay(GameState.midlet).callSerially(new Runnable() {
         public void run() {
            DiceCanvas.this.tick(elapsed);
         }
      });
   }

   /**
    * One frame: every listener hears the time since the start and the elapsed milliseconds; a
    * listener may add or remove listeners (or leave the page) while it is ticked.
    */
   public void tick(int elapsed) {
      synchronized(this) {
         Sink sink = this.loop.listeners;
         Listener[] listeners = new Listener[sink.size()];
         sink.copyInto(listeners);
         int time = (int)System.currentTimeMillis() - this.startTime;

         for(int i = 0; i < listeners.length; ++i) {
            if(sink.contains(listeners[i])) {
               listeners[i].tick(time, elapsed);
            }
         }
      }

      if(this.dirty) {
         this.repaint();
      }
   }

   protected void paint(Graphics g) {
      synchronized(this) {
         this.dirty = false;
         Layer target = this.layer;
         target.graphics = g;
         target.translateX = 0;
         target.translateY = 0;
         target.clipX = 0;
         target.limit = 0;
         target.srcX = (short)this.getWidth();
         target.clipHeight = (short)this.getHeight();
         g.setClip(0, 0, target.srcX, target.clipHeight);
         g.setColor(0x004000);
         g.fillRect(0, 0, target.srcX, target.clipHeight);
         if(this.root != null) {
            this.root.paint(target);
         }
      }
   }

   public void keyPressed(int keyCode) {
      this.dispatch(-120, keyCode);
   }

   public void keyRepeated(int keyCode) {
      this.dispatch(-121, keyCode);
   }

   public void keyReleased(int keyCode) {
      this.dispatch(-122, keyCode);
   }

   /**
    * Digits are keys 0 to 9, * 10, # 11, up 13, down 14, left 15, right 16, fire 17, the left and
    * right soft keys 18 and 19, clear 20; -1 for any other key.
    */
   public int toKey(int keyCode) {
      if(keyCode >= '0' && keyCode <= '9') {
         return keyCode - '0';
      }

      switch(keyCode) {
      case '*':
         return 10;
      case '#':
         return 11;
      case -6:
         return 18;
      case -7:
         return 19;
      case -8:
         return 20;
      }

      int action;
      try {
         action = this.getGameAction(keyCode);
      } catch(IllegalArgumentException e) {
         return -1;
      }

      switch(action) {
      case UP:
         return 13;
      case DOWN:
         return 14;
      case LEFT:
         return 15;
      case RIGHT:
         return 16;
      case FIRE:
         return 17;
      default:
         return -1;
      }
   }

   /**
    * The focused node and then its parents are offered the command (handleCommand); a command that
    * none took goes up the same way to the screens (handleKey).
    */
   private void dispatch(int command, int keyCode) {
      int key = this.toKey(keyCode);
      if(key < 0) {
         return;
      }

      synchronized(this) {
         Panel root = this.root;
         if(root == null) {
            return;
         }

         Node target = root.activeChild != null ? root.activeChild.resolveTarget() : root;

         for(Node node = target; node != null; node = node.parent) {
            if(node.handleCommand(target, command, key)) {
               this.dirty = true;
               return;
            }
         }

         for(Node node = target; node != null; node = node.parent) {
            if(node.handleKey(target, command, key)) {
               break;
            }
         }

         this.dirty = true;
      }
   }
}
