import javax.microedition.rms.RecordStore;

/**
 * The data record: text (zero-terminated bytes in data), a font (table[0] its line height), a
 * clip, a loaded set (items, loaded once read), a set line being read (position), or a
 * record-store stream (handle; opened once it is open).
 */
public class MediaNode {
   public byte[] data;
   public short[] table;
   public boolean opened;
   public boolean loaded;
   public int type;
   public int position;
   public Object[] items;
   public RecordStore handle;

   public String getMimeType() {
      return null;
   }

   public MediaNode(int type) {
      this.type = type;
      this.data = new byte[1];
   }

   /**
    * The number as text, e.g. new MediaNode(12, 0).data is "12" and a zero.
    */
   public MediaNode(int number, int type) {
      this(type);
      this.data = GameState.toMedia(String.valueOf(number)).data;
   }

   /**
    * A copy of the text in source.
    */
   public MediaNode(MediaNode source, int type) {
      this(type);
      GameState.copyInto(source, this);
   }

   /**
    * A stream on record store name: mode 1 writes (size is the first buffer), mode 0 reads the
    * stored record. opened tells whether the store could be opened.
    */
   public MediaNode(String name, byte mode, int size) {
      this(mode);

      try {
         if(mode == 0 && !GameState.recordStoreExists(name)) {
            return;
         }

         this.handle = RecordStore.openRecordStore(name, true);
         if(mode == 0) {
            this.data = this.handle.getNumRecords() > 0 ? this.handle.getRecord(1) : null;
            this.data = this.data != null ? this.data : new byte[0];
            this.handle.closeRecordStore();
            this.handle = null;
         } else {
            this.data = new byte[size];
         }

         this.opened = true;
      } catch(Exception e) {
         this.handle = null;
      }
   }
}
