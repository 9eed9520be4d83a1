/*
 * Starts under several locales and follows the pages by ticks or keys: -2 first, then 5, 2 and 1,
 * the main menu, when the locale gives English, and 6, the language menu, when it does not.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The start: the language check, the intro, the language menu and the main menu. */
public class StartTest {
   @Test
   public void englishLocaleRunsTheIntroToTheMainMenu() throws Exception {
      Phone.start("en-GB");
      assertEquals(-2, Phone.page());
      Phone.tick(3000);
      assertEquals(5, Phone.page());
      // Language 3 is what en-GB gives here, and choosing English gives it as well.
      assertEquals(3, Phone.root().settings.language);
      Phone.tick(3000);
      assertEquals(2, Phone.page());
      Phone.tick(3000);
      assertEquals(1, Phone.page());
      assertEquals("New game", Phone.chosen());
      Phone.press(Canvas.DOWN);
      assertEquals("Settings", Phone.chosen());
   }

   @Test
   public void aKeySkipsTheIntro() throws Exception {
      Phone.start("en-US");
      Phone.tick(100);
      // Each key press skips the current page at once, without waiting out its ticks.
      Phone.press(Canvas.FIRE);
      assertEquals(5, Phone.page());
      Phone.tick(100);
      Phone.press(Canvas.FIRE);
      assertEquals(2, Phone.page());
      Phone.tick(100);
      Phone.digit(5);
      assertEquals(1, Phone.page());
   }

   @Test
   public void unknownLanguageShowsTheLanguageMenu() throws Exception {
      Phone.start("xx-XX");
      Phone.tick(3000);
      assertEquals(6, Phone.page());
      assertEquals("English", Phone.chosen());
      Phone.press(Canvas.FIRE);
      assertEquals(5, Phone.page());
      assertEquals(3, Phone.root().settings.language);
   }

   @Test
   public void noLocaleShowsTheLanguageMenu() throws Exception {
      Phone.start(null);
      Phone.tick(3000);
      assertEquals(6, Phone.page());
      // The left soft key takes the chosen entry, leading to page 5 as FIRE does in the test
      // above.
      Phone.softLeft();
      assertEquals(5, Phone.page());
   }
}
