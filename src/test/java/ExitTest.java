import static org.junit.Assert.*;

import org.junit.Test;

/** Exit, alone in its JVM: an ended MIDlet leaves the emulator unable to start another. */
public class ExitTest {
   @Test
   public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
      Phone.menu();
      Phone.root().settings.animation = true;
      // no frame follows: the MIDlet has ended
      Phone.canvas.keyPressed(-7);
      Phone.canvas.keyReleased(-7);
      assertNull(Phone.root().screen);
      java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
      destroyed.setAccessible(true);
      assertTrue(destroyed.getBoolean(Phone.midlet));
      assertTrue(new Panel(2).settings.animation);
   }
}
