/*
 * Reads one set with GameState.loadSet after a short start, then checks the panels it builds,
 * looked up by index with getObject, and how keys move the selection through two of its lists.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The set reader and the lists that it builds. */
public class SetTest {
   private static MediaNode set() throws Exception {
      Phone.start("en-GB");
      Phone.tick(100);
      return GameState.loadSet((byte)29, false, Phone.root());
   }

   @Test
   public void theReaderBuildsPanelsTextAndFontsFromTheirLines() throws Exception {
      MediaNode set = set();
      Panel list = (Panel)GameState.getObject(0, set);
      Panel button = (Panel)GameState.getObject(3, set);
      Panel label = (Panel)GameState.getObject(10, set);
      assertEquals(4, list.childCount);
      assertSame(list, button.parent);
      assertSame(label, button.firstChild);
      assertNull(button.activeChild);
      assertNull(GameState.getObject(2, set));
      assertEquals(20, ((Panel)GameState.getObject(4, set)).posY);
      assertEquals(4, ((Panel)GameState.getObject(4, set)).shortcutKey);
      assertEquals(2, label.mark);
      // the enabled label wraps its text at the '|' and at spaces to its width
      assertTrue(label.margin >= 3);
      assertEquals(0, label.lineStarts[0]);
      assertEquals(8, label.lineStarts[1]);
      // The height is margin times font.table[0], so margin counts the lines here; the second line
      // starts at 8, one past the break that follows "One two".
      assertEquals(label.margin * label.font.table[0], label.height);
      assertEquals("One two", Phone.text(label).substring(0, 7));
   }

   @Test
   public void aListStopsAtItsEndsOrWrapsAndStepsOverWhatCannotBeChosen() throws Exception {
      MediaNode set = set();
      Panel stopping = (Panel)GameState.getObject(0, set);
      Panel wrapping = (Panel)GameState.getObject(1, set);
      Phone.root().activeChild = stopping;
      Phone.press(Canvas.UP);
      // The stopping list stays at 0 on UP and at 3 on DOWN, and index 2 is stepped over both
      // ways, as the moves from 1 to 3 and from 3 to 1 show.
      assertEquals(0, stopping.selectedIndex);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.DOWN);
      assertEquals(3, stopping.selectedIndex);
      Phone.press(Canvas.DOWN);
      assertEquals(3, stopping.selectedIndex);
      Phone.press(Canvas.UP);
      assertEquals(1, stopping.selectedIndex);
      // Key 4 leads to index 1: it keeps 1 where it is and brings 0 to 1.
      Phone.digit(4);
      assertEquals(1, stopping.selectedIndex);
      Phone.press(Canvas.UP);
      Phone.digit(4);
      assertEquals(1, stopping.selectedIndex);

      Phone.root().activeChild = wrapping;
      // The wrapping list goes from 0 up to its last choosable index, 2, and from there down to 0.
      Phone.press(Canvas.UP);
      assertEquals(2, wrapping.selectedIndex);
      Phone.press(Canvas.DOWN);
      assertEquals(0, wrapping.selectedIndex);
   }
}
