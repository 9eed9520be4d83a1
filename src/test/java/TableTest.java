/*
 * Drives the table, page 10, with GameState.random seeded so the rolls repeat on every run:
 * holding and rolling, scoring and passing the turn, a turn played by the phone, and the roll
 * animation. After setup, a second of ticks lets the first roll settle before any check.
 */
import static org.junit.Assert.*;

import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The dice table, driven by keys with a fixed seed. */
public class TableTest {
   private static GameState start(int kind, boolean... phone) throws Exception {
      Phone.menu();
      GameState.random = new Random(7);
      Phone.newGame(kind, phone);
      assertEquals(10, Phone.page());
      Phone.tick(1000);
      return Phone.game();
   }

   @Test
   public void aHeldDieKeepsItsValueAndTheThirdRollIsTheLast() throws Exception {
      GameState game = start(0, false);
      assertEquals(1, game.count);
      // a two shows its pips on a diagonal: top left and bottom right
      assertEquals(2, game.dice.diceValues[0]);
      Node[] pips = Phone.screen().pipSprites;
      assertTrue(pips[0].visible && pips[6].visible);
      assertFalse(pips[1].visible || pips[5].visible);
      // UP goes from the roll control to the dice, RIGHT to die 1 and FIRE holds it; DOWN and FIRE
      // then roll again.
      Phone.press(Canvas.UP);
      Phone.press(Canvas.RIGHT);
      Phone.press(Canvas.FIRE);
      assertTrue(game.dice.held[1]);
      assertTrue(Phone.screen().lockSprites[1].visible);
      int held = game.dice.diceValues[1];
      int[] before = (int[])game.dice.diceValues.clone();
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      Phone.tick(1000);
      assertEquals(2, game.count);
      assertEquals(held, game.dice.diceValues[1]);
      assertFalse(java.util.Arrays.equals(before, game.dice.diceValues));
      // '#' rolls as well; after the third roll the roll control can't be chosen, and a further
      // '#' leaves count at 3.
      Phone.key('#');
      Phone.tick(1000);
      assertEquals(3, game.count);
      assertEquals(held, game.dice.diceValues[1]);
      assertFalse(Phone.screen().rollNode.selectable);
      Phone.key('#');
      Phone.tick(1000);
      assertEquals(3, game.count);
   }

   @Test
   public void aCategoryIsScoredOnceAndTheTurnPasses() throws Exception {
      GameState game = start(0, false, false);
      for(int i = 0; i < 4; ++i) {
         Phone.press(Canvas.DOWN);
      }

      Phone.press(Canvas.FIRE);
      // Four DOWNs reach Fours, faceCounts[3]; seed 7 gives two fours, hence 8, and paused stays
      // set until the ticks pass the turn to D.
      assertEquals(8, game.players.cards[0].faceCounts[3]);
      assertTrue(game.paused);
      Phone.tick(1000);
      assertEquals(1, game.players.count);
      assertEquals(1, game.count);
      assertEquals("D", Phone.text(Phone.screen().selectNode));
      Phone.tick(1000);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      Phone.tick(2000);
      // players.count is the player whose turn it is, back to 0 after D scores.
      assertEquals(0, game.players.count);
      Phone.press(Canvas.UP);
      Phone.press(Canvas.UP);
      Phone.press(Canvas.FIRE);
      // FIRE on a category already scored changes nothing and does not pause; the hint says why.
      assertFalse(game.paused);
      assertEquals(8, game.players.cards[0].faceCounts[3]);
      assertEquals("Already scored", Phone.text(Phone.screen().hintNode));
      // the table opened again from the scorecard shows the scores beside the options
      Phone.softLeft();
      Phone.tick(100);
      Phone.softRight();
      Phone.tick(100);
      assertEquals("8", Phone.text((Panel)Phone.screen().slotSprites[3]));
   }

   @Test
   public void thePhonePlaysAWholeTurnOfItsOwn() throws Exception {
      GameState game = start(1, false, true);
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      Phone.tick(1000);
      assertEquals(1, game.players.count);
      int scored = 0;
      // Up to 300 frames of 50 ms let the phone roll and score on its own; the loop stops as soon
      // as the turn moves on.
      for(int i = 0; i < 300 && game.players.count == 1; ++i) {
         Phone.tick(50);
      }

      for(int c = 0; c < 13; ++c) {
         // Unscored entries are negative, so counting those at 0 or above shows the phone scored
         // exactly one category in its turn.
         scored += game.players.cards[1].faceCounts[c] >= 0 ? 1 : 0;
      }

      assertEquals(1, scored);
      assertEquals(0, game.players.count);
   }

   @Test
   public void theRollAnimationPlaysAndTheDiceComeToRest() throws Exception {
      Phone.menu();
      Phone.root().settings.animation = true;
      Phone.newGame(0, false);
      DiceGameScreen table = Phone.screen();
      assertTrue(Phone.canvas.loop.listeners.contains(table.rollAnimation));
      // the dice move on the first roll and again on the second
      for(int roll = 0; roll < 2; ++roll) {
         // A quarter second in, some die sits off row 0; after two more seconds all are back at 0
         // and the animation is inactive, then '#' starts the next roll.
         Phone.tick(250);
         int moved = 0;
         for(int d = 0; d < 5; ++d) {
            moved += table.targetNode.children[d].posY != 0 ? 1 : 0;
         }

         assertTrue(moved > 0);
         Phone.tick(2000);
         for(int d = 0; d < 5; ++d) {
            assertEquals(0, table.targetNode.children[d].posY);
         }

         assertFalse(table.rollAnimation.active);
         Phone.key('#');
      }
   }
}
