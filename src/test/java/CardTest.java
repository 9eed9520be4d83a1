/*
 * Drives whole games through the Phone harness with a seeded random, so the dice repeat each run.
 * One test lets a game between two phones play itself out to the results page and checks the
 * totals and the winner shown there. The other opens the scorecard, scores the chance row and
 * checks where the score lands.
 */
import static org.junit.Assert.*;

import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The scorecard during a game and the results at its end. */
public class CardTest {
   @Test
   public void aGameOfThePhoneEndsOnTheResultsWithItsTotals() throws Exception {
      Phone.menu();
      GameState.random = new Random(3);
      Phone.newGame(0, true, true);
      GameState game = Phone.game();
      // Ticks 50 ms at a time until the page leaves 10, with at most 4000 ticks (200 seconds of
      // game time).
      for(int i = 0; i < 4000 && Phone.page() == 10; ++i) {
         Phone.tick(50);
      }

      assertEquals(20, Phone.page());
      assertEquals(6, game.step);
      Phone.tick(100);
      DiceGameScreen card = Phone.screen();
      int[] totals = {GameState.totalOf(game.players.cards[0]), GameState.totalOf(game.players.cards[1])};
      for(int p = 0; p < 2; ++p) {
         for(int c = 0; c < 13; ++c) {
            assertTrue(game.players.cards[p].faceCounts[c] >= 0);
         }

         // Column p is child p of the first child of namesNode, and its child 14 shows that
         // player's total.
         Panel column = (Panel)GameState.childAt(p, (Panel)GameState.childAt(0, card.namesNode));
         assertEquals(String.valueOf(totals[p]), Phone.text((Panel)GameState.childAt(14, column)));
      }

      // Phone 2 wins only on a strictly greater total, so a tie is shown as Phone 1's win.
      assertEquals("Winner: Phone " + (totals[1] > totals[0] ? 2 : 1), Phone.text(card.hintNode));
      assertFalse(card.rightSoftKey.visible);
      Phone.softLeft();
      assertEquals(1, Phone.page());
      // a finished game leaves nothing to continue
      Phone.tick(100);
      // After a finished game, child 1 of the menu's active panel is not selectable.
      assertFalse(((Panel)Phone.screen().activePanel.children[1]).selectable);
   }

   @Test
   public void theScorecardShowsTheOptionsAndScoresTheCategoryChosen() throws Exception {
      Phone.menu();
      GameState.random = new Random(5);
      Phone.newGame(1, false, false, false);
      Phone.tick(1000);
      GameState game = Phone.game();
      Phone.softLeft();
      assertEquals(14, Phone.page());
      Phone.tick(100);
      DiceGameScreen card = Phone.screen();
      assertFalse(((Panel)card.namesNode.children[3]).visible);
      Panel column = (Panel)GameState.childAt(0, (Panel)GameState.childAt(0, card.namesNode));
      // The chance score from scoreWithJoker(13, game) is expected in child 12 of the column and
      // later in faceCounts[12].
      int chance = GameState.scoreWithJoker(13, game);
      assertEquals(String.valueOf(chance), Phone.text((Panel)GameState.childAt(12, column)));
      Phone.press(Canvas.UP);
      Phone.softLeft();
      assertEquals(chance, game.players.cards[0].faceCounts[12]);
      // After 2000 ms the game is back on page 10 with players.count still 1.
      Phone.tick(2000);
      assertEquals(10, Phone.page());
      assertEquals(1, game.players.count);
   }
}
