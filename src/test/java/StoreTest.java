import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The record stores at the first start and at a later one. */
public class StoreTest {
   private static byte[] record(int n) throws Exception {
      RecordStore store = RecordStore.openRecordStore(GameState.storeName((byte)n), false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
   }

   @Test
   public void theFirstStartCreatesTheStoresAndALaterStartReadsThem() throws Exception {
      Phone.start("xx-XX");
      assertEquals(84, record(2).length);
      assertEquals(224, record(3).length);
      assertEquals(6, record(2)[3]);
      assertEquals(6, record(3)[3]);
      assertEquals(4, record(1).length);
      assertEquals(0, record(0)[0]);

      Phone.tick(3000);
      Phone.softLeft();
      assertEquals(3, record(0)[0]);

      // a later start builds its root again over the same stores, as DiceGame.startApp does
      Panel root = new Panel(2);
      assertEquals(3, root.settings.language);
      assertEquals(3, record(0)[0]);
   }
}
