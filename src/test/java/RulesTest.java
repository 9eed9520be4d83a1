/*
 * Checks scoring through GameState.scoreWithJoker and totalOf on a game record from resetGame,
 * with its five dice set by hand, then scores once by keys at the table to see the joker bonus
 * land. Categories count from 1 to 13 in scoreWithJoker and from 0 to 12 in the scorecard's
 * faceCounts, so category c is stored at index c - 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The scoring rules, on a game record as resetGame makes it and at the table. */
public class RulesTest {
   /**
    * Only the dice are overwritten, so the scorecard stays exactly as resetGame leaves it.
    */
   private static GameState game(int a, int b, int c, int d, int e) {
      Panel panel = new Panel(3);
      GameState.resetGame(panel);
      GameState game = panel.game;
      int[] values = {a, b, c, d, e};
      System.arraycopy(values, 0, game.dice.diceValues, 0, 5);
      return game;
   }

   private static int[] scores(GameState game) {
      int[] scores = new int[13];
      for(int c = 1; c <= 13; ++c) {
         scores[c - 1] = GameState.scoreWithJoker(c, game);
      }

      return scores;
   }

   @Test
   public void eachCategoryScoresByItsRule() {
      // For 2, 3, 3, 3, 5: Twos give 2, Threes 9 and Fives 5; with three alike, column 7 is the
      // sum, 16, and Chance, column 13, is the sum in every case.
      assertArrayEquals(new int[] {0, 2, 9, 0, 5, 0, 16, 0, 0, 0, 0, 0, 16}, scores(game(2, 3, 3, 3, 5)));
      assertArrayEquals(new int[] {0, 4, 0, 0, 15, 0, 19, 0, 25, 0, 0, 0, 19}, scores(game(2, 5, 2, 5, 5)));
      assertArrayEquals(new int[] {1, 2, 3, 4, 5, 0, 0, 0, 0, 30, 40, 0, 15}, scores(game(1, 2, 3, 4, 5)));
      assertArrayEquals(new int[] {1, 0, 3, 4, 5, 6, 0, 0, 0, 30, 0, 0, 19}, scores(game(3, 4, 5, 6, 1)));
      assertArrayEquals(new int[] {0, 0, 0, 16, 5, 0, 21, 21, 0, 0, 0, 0, 21}, scores(game(4, 4, 5, 4, 4)));
      assertArrayEquals(new int[] {0, 0, 0, 0, 0, 30, 30, 30, 0, 0, 0, 50, 30}, scores(game(6, 6, 6, 6, 6)));
   }

   @Test
   public void theUpperBonusComesAt63() {
      GameState card = game(1, 1, 1, 1, 1).players.card;
      // These upper entries add up to 62, and the lower ones as resetGame leaves them add nothing,
      // so there is no bonus; raising Sixes to 18 gives 63, plus the 35 bonus, plus the 20 put in
      // Chance.
      int[] upper = {3, 6, 9, 12, 15, 17};
      System.arraycopy(upper, 0, card.faceCounts, 0, 6);
      assertEquals(62, GameState.totalOf(card));
      card.faceCounts[5] = 18;
      card.faceCounts[12] = 20;
      assertEquals(63 + 35 + 20, GameState.totalOf(card));
   }

   @Test
   public void aFurtherFiveOfAKindAfterA50IsAJokerWorth100More() throws Exception {
      GameState game = game(3, 3, 3, 3, 3);
      int[] card = game.players.card.faceCounts;
      // after a scored 0 there is no joker
      card[11] = 0;
      card[2] = 9;
      assertEquals(0, GameState.scoreWithJoker(9, game));
      // after a 50, with Threes taken, lower categories score in full, other upper ones 0
      card[11] = 50;
      assertEquals(25, GameState.scoreWithJoker(9, game));
      assertEquals(30, GameState.scoreWithJoker(10, game));
      assertEquals(40, GameState.scoreWithJoker(11, game));
      assertEquals(15, GameState.scoreWithJoker(7, game));
      assertEquals(0, GameState.scoreWithJoker(4, game));
      // with Threes free the joker goes there: Full House is worth nothing
      card[2] = -1;
      assertEquals(15, GameState.scoreWithJoker(3, game));
      assertEquals(0, GameState.scoreWithJoker(9, game));

      // scored at the table, it earns the 100
      Phone.menu();
      Phone.newGame(0, false);
      Phone.tick(1000);
      game = Phone.game();
      java.util.Arrays.fill(game.dice.diceValues, 3);
      game.players.card.faceCounts[11] = 50;
      Phone.press(javax.microedition.lcdui.Canvas.DOWN);
      Phone.press(javax.microedition.lcdui.Canvas.FIRE);
      // One DOWN and FIRE score Ones, which is 0 with no ones rolled, while the card's count holds
      // the 100 the joker earns.
      assertEquals(0, game.players.card.faceCounts[0]);
      assertEquals(100, game.players.card.count);
   }

   @Test
   public void thePhoneScoresAGoodRollAndElseHoldsItsMostFrequentFace() {
      GameState game = game(2, 5, 5, 1, 5);
      game.players.card.phone = true;
      // count is the roll of the turn; rollsLeft then holds the chosen move: 0 to roll again with
      // the holds set, or a category number in scoreWithJoker's order, such as 11 for the run 2 to
      // 6 below.
      game.count = 1;
      GameState.choosePhoneMove(game);
      assertEquals(0, game.rollsLeft);
      assertArrayEquals(new boolean[] {false, true, true, false, true}, game.dice.held);

      game = game(2, 3, 4, 5, 6);
      game.players.card.phone = true;
      game.count = 1;
      GameState.choosePhoneMove(game);
      assertEquals(11, game.rollsLeft);

      // at its third roll it scores, and with nothing worth a point gives up Ones first
      game = game(2, 2, 3, 3, 6);
      game.players.card.phone = true;
      game.count = 3;
      int[] card = game.players.card.faceCounts;
      card[1] = card[2] = card[5] = card[12] = 0;
      GameState.choosePhoneMove(game);
      assertEquals(1, game.rollsLeft);
   }
}
