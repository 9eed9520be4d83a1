/*
 * Walks from the main menu through the same keys Phone.newGame uses (kind, player count, confirm)
 * to the name entry on page 11, then checks the names and first dice at the table.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** A new game: its kind, its players and their names. */
public class SetupTest {
   @Test
   public void aNameIsTypedByMultiTapAndAnEmptyOneIsRefused() throws Exception {
      Phone.menu();
      Phone.digit(2);
      Phone.tick(100);
      Phone.digit(1);
      Phone.tick(100);
      Phone.digit(1);
      Phone.tick(100);
      Phone.digit(5);
      Phone.tick(200);
      assertEquals(11, Phone.page());
      DiceGameScreen entry = Phone.screen();
      assertFalse(entry.leftSoftKey.visible);
      // FIRE with an empty name stays on page 11, just as the left soft key is hidden.
      Phone.press(Canvas.FIRE);
      assertEquals(11, Phone.page());
      Phone.digit(2);
      Phone.digit(2);
      Phone.digit(2);
      // Three taps on 2 give C; the wait of over a second ends that letter, so 3 starts a new one,
      // D.
      Phone.tick(1100);
      Phone.digit(3);
      assertEquals("CD", Phone.text(entry.textEntry.renderer.layout.text));
      assertTrue(entry.leftSoftKey.visible);
      assertEquals("Clear", Phone.text((Panel)entry.rightSoftKey.firstChild));
      // Each right press removes one letter, and once the name is empty the key reads Back.
      Phone.softRight();
      Phone.softRight();
      assertEquals("", Phone.text(entry.textEntry.renderer.layout.text));
      assertEquals("Back", Phone.text((Panel)entry.rightSoftKey.firstChild));
      Phone.digit(4);
      Phone.softLeft();
      Phone.tick(200);
      assertEquals(10, Phone.page());
      assertEquals("G", Phone.text(Phone.screen().selectNode));
      assertTrue(Phone.game().locked);
   }

   @Test
   public void peopleAndThePhoneAreNamedAndAllRollTheSameDiceInKind2() throws Exception {
      Phone.menu();
      Phone.newGame(2, false, true, false);
      GameState game = Phone.game();
      assertEquals(3, game.playerCount);
      assertEquals(2, game.kind);
      assertFalse(game.locked);
      assertEquals("A", Phone.text(game.players.cards[0].name));
      assertEquals("Phone 2", Phone.text(game.players.cards[1].name));
      assertEquals("G", Phone.text(game.players.cards[2].name));
      // The first turn is A's, and in kind 2 the first roll is the first five shared values.
      assertEquals("A", Phone.text(Phone.screen().selectNode));
      for(int d = 0; d < 5; ++d) {
         assertEquals(game.dice.sharedValues[d], game.dice.diceValues[d]);
      }
   }
}
