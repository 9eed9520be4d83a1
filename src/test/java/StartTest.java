import static org.junit.Assert.*;

import org.junit.Test;
import javax.microedition.lcdui.Canvas;

public class StartTest {
   @Test
   public void englishLocaleRunsTheIntroToTheMainMenu() throws Exception {
      Phone.start("en-GB");
      assertEquals(-2, Phone.page());
      Phone.tick(3000);
      assertEquals(5, Phone.page());
      Phone.tick(3000);
      assertEquals(2, Phone.page());
      Phone.tick(3000);
      assertEquals(1, Phone.page());
      assertEquals("New game", Phone.chosen());
      Phone.press(Canvas.DOWN);
      assertEquals("Continue", Phone.chosen());
   }
}
