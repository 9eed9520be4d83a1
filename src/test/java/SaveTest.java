import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Saving a game and continuing it after a new start. */
public class SaveTest {
   /** The MIDlet is closed and the program starts again over the same stores, up to its main menu. */
   private static void restart() throws Exception {
      Phone.midlet.destroyApp(true);
      Phone.canvas.bestScores = new Panel(2);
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
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.FIRE);
      Phone.tick(2000);
      Phone.press(Canvas.UP);
      Phone.press(Canvas.UP);
      Phone.press(Canvas.RIGHT);
      Phone.press(Canvas.FIRE);
      GameState before = Phone.game();
      int[] dice = (int[])before.parent2.diceValues.clone();
      int[] styles = (int[])before.parent2.diceStyles.clone();
      int[] scores = (int[])before.previous.players[0].faceCounts.clone();
      assertTrue(before.parent2.flags[1]);

      restart();
      assertTrue(((Panel)Phone.screen().activePanel.children[1]).hasFocus);
      Phone.digit(1);
      Phone.tick(200);
      assertEquals(10, Phone.page());
      GameState game = Phone.game();
      assertNotSame(before, game);
      assertArrayEquals(dice, game.parent2.diceValues);
      assertArrayEquals(styles, game.parent2.diceStyles);
      assertTrue(game.parent2.flags[1]);
      assertTrue(Phone.screen().lockSprites[1].visible);
      assertArrayEquals(scores, game.previous.players[0].faceCounts);
      assertEquals(1, game.previous.count2);
      assertEquals(1, game.count2);
      assertEquals("D", Phone.text(Phone.screen().selectNode));
      assertEquals(1, game.kind);
   }

   @Test
   public void aFinishedGameLeavesNothingToContinue() throws Exception {
      Phone.menu();
      GameState.random = new Random(3);
      Phone.newGame(0, true);
      for(int i = 0; i < 4000 && Phone.page() == 10; ++i) {
         Phone.tick(50);
      }

      assertEquals(20, Phone.page());
      restart();
      assertFalse(((Panel)Phone.screen().activePanel.children[1]).hasFocus);
   }
}
