/*
 * Plays into a game by keys with a fixed seed, copies what the table holds, closes the MIDlet and
 * starts again over the same record stores, then continues from the main menu and compares the
 * loaded record with the copies.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Saving a game and continuing it after a new start. */
public class SaveTest {
   /** The MIDlet is closed and the program starts again over the same stores, up to its main menu. */
   private static void restart() throws Exception {
      // The three '5' presses with ticks skip the intro pages, as Phone.menu does, so that page 1,
      // the main menu, is reached.
      Phone.midlet.destroyApp(true);
      Phone.canvas.root = new Panel(2);
      for(int i = 0; i < 3; ++i) {
         Phone.tick(100);
         Phone.key('5');
      }

      Phone.tick(100);
      assertEquals(1, Phone.page());
   }

   @Test
   public void aGameClosedMidTurnContinuesWithTheSameDiceHoldsAndScores() throws Exception {
      Phone.menu();
      GameState.random = new Random(11);
      Phone.newGame(1, false, false);
      Phone.tick(1000);
      // The first player scores with DOWN and FIRE, the ticks pass the turn to the second player,
      // and UP, UP, RIGHT, FIRE hold die 1 of that player's first roll.
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      Phone.tick(2000);
      Phone.press(Canvas.UP);
      Phone.press(Canvas.UP);
      Phone.press(Canvas.RIGHT);
      Phone.press(Canvas.FIRE);
      GameState before = Phone.game();
      int[] dice = (int[])before.dice.diceValues.clone();
      int[] styles = (int[])before.dice.diceStyles.clone();
      int[] scores = (int[])before.players.cards[0].faceCounts.clone();
      assertTrue(before.dice.held[1]);

      restart();
      assertTrue(((Panel)Phone.screen().activePanel.children[1]).selectable);
      Phone.digit(1);
      Phone.tick(200);
      assertEquals(10, Phone.page());
      GameState game = Phone.game();
      // A new object, so each match below comes from the store; players.count 1 and the name D
      // mean it is still the second player's turn.
      assertNotSame(before, game);
      assertArrayEquals(dice, game.dice.diceValues);
      assertArrayEquals(styles, game.dice.diceStyles);
      assertTrue(game.dice.held[1]);
      assertTrue(Phone.screen().lockSprites[1].visible);
      assertArrayEquals(scores, game.players.cards[0].faceCounts);
      assertEquals(1, game.players.count);
      assertEquals(1, game.count);
      assertEquals("D", Phone.text(Phone.screen().selectNode));
      assertEquals(1, game.kind);
   }

   @Test
   public void aKind2GameKeepsItsSharedValuesThroughTheScorecardAndAContinue() throws Exception {
      Phone.menu();
      GameState.random = new Random(13);
      Phone.newGame(2, false, false);
      Phone.tick(1000);
      GameState game = Phone.game();
      int[] first = (int[])game.dice.diceValues.clone();
      int chance = GameState.scoreWithJoker(13, game);
      // to the scorecard and back, then to it again to score Chance there
      Phone.softLeft();
      Phone.tick(100);
      Phone.softRight();
      Phone.tick(100);
      Phone.softLeft();
      Phone.tick(100);
      Phone.press(Canvas.UP);
      Phone.softLeft();
      Phone.tick(2000);
      assertEquals(10, Phone.page());
      assertEquals(1, game.players.count);
      assertArrayEquals(first, game.dice.diceValues);
      // The shared values hold the kind 2 rolls in blocks of five; the first block was the first
      // roll, so after the continue the '#' roll must take the second block, indices 5 to 9.
      int[] shared = (int[])game.dice.sharedValues.clone();

      Phone.softRight();
      restart();
      Phone.digit(1);
      Phone.tick(200);
      game = Phone.game();
      assertEquals(chance, game.players.cards[0].faceCounts[12]);
      Phone.key('#');
      Phone.tick(1000);
      assertArrayEquals(Arrays.copyOfRange(shared, 5, 10), game.dice.diceValues);
   }
}
