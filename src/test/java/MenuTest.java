/*
 * Presses keys on the main menu through the Phone harness and checks the page reached, the
 * settings kept, and the scroll position. Digits choose menu items, the right soft key goes back,
 * and a tick of 100 ms follows each page change before the screen is read.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The main menu, the settings, the plain screens, back and exit. */
public class MenuTest {
   @Test
   public void eachItemLeadsWhereItSaysAndBackReturns() throws Exception {
      Phone.menu();
      assertEquals(1, Phone.page());
      // items and pages pair by index: digit 3 leads to page 3, 4 to 4, 5 to 7 and 2 to 8.
      int[] items = {3, 4, 5, 2};
      int[] pages = {3, 4, 7, 8};
      for(int i = 0; i < items.length; ++i) {
         Phone.digit(items[i]);
         assertEquals(pages[i], Phone.page());
         Phone.tick(100);
         Phone.softRight();
         assertEquals(1, Phone.page());
         Phone.tick(100);
      }

      // the menu comes back on the item chosen when it was left
      assertEquals("New game", Phone.chosen());
   }

   @Test
   public void aChangedSettingSurvivesANewStart() throws Exception {
      Phone.menu();
      Phone.digit(3);
      Phone.tick(100);
      // Rows are walked with DOWN: RIGHT on the first row sets soundOff, LEFT on the second sets
      // animation, RIGHT on the third sets locked.
      Phone.press(Canvas.RIGHT);
      assertTrue(Phone.root().settings.soundOff);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.LEFT);
      assertTrue(Phone.root().settings.animation);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.RIGHT);
      assertTrue(Phone.root().settings.locked);
      Phone.softRight();

      // A fresh Panel(2) must come up with these three settings on and language at 3.
      Panel later = new Panel(2);
      assertTrue(later.settings.soundOff);
      assertTrue(later.settings.animation);
      assertTrue(later.settings.locked);
      assertEquals(3, later.settings.language);
   }

   @Test
   public void theSettingsComeUpOnTheirValues() throws Exception {
      Phone.menu();
      // With locked set before the page opens, the options panel selects index 1 and shows only
      // its second child.
      Phone.root().settings.locked = true;
      Phone.digit(3);
      Phone.tick(100);
      Panel pause = (Panel)Phone.screen().activePanel.children[3];
      Panel options = (Panel)GameState.childAt(1, pause);
      assertEquals(1, options.selectedIndex);
      assertFalse(options.children[0].visible);
      assertTrue(options.children[1].visible);
   }

   @Test
   public void aNewGameOverASavedOneWaitsBeforeItGivesItUp() throws Exception {
      Phone.menu();
      // saveStep(2, 3) leaves a saved game, so digit 2 leads to page 12 instead of a new game.
      Phone.saveStep(2, 3);
      Phone.digit(2);
      assertEquals(12, Phone.page());
      Phone.tick(100);
      Phone.press(Canvas.FIRE);
      // A FIRE 100 ms after the page opens is ignored; only after 3000 ms more does FIRE go on to
      // page 8.
      assertEquals(12, Phone.page());
      Phone.tick(3000);
      Phone.press(Canvas.FIRE);
      assertEquals(8, Phone.page());
      Phone.softRight();
      Phone.tick(100);
      // The saved game is given up: child 1 of the menu's active panel is no longer selectable.
      assertFalse(((Panel)Phone.screen().activePanel.children[1]).selectable);
   }

   @Test
   public void theRulesScrollLineByLineAndStopAtTheEnd() throws Exception {
      Phone.menu();
      Phone.digit(4);
      Phone.tick(100);
      Panel scroll = Phone.screen().activePanel;
      Panel view = scroll.view;
      Phone.press(Canvas.UP);
      assertEquals(0, view.margin);
      assertFalse(scroll.prevNeighbor.visible);
      Phone.press(Canvas.DOWN);
      // One DOWN's step is kept in line to check that UP steps back by the same amount.
      int line = view.margin;
      assertTrue(line > 0);
      assertTrue(scroll.prevNeighbor.visible);
      for(int i = 0; i < 60; ++i) {
         Phone.press(Canvas.DOWN);
      }

      Node text = (Node)scroll.children[1];
      // The margin stops where the text's bottom meets the view's bottom: text.posY + text.height
      // - view.height.
      assertEquals(text.posY + text.height - view.height, view.margin);
      assertFalse(scroll.nextNeighbor.visible);
      Phone.press(Canvas.UP);
      assertEquals(text.posY + text.height - view.height - line, view.margin);
   }
}
