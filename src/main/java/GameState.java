import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The static logic of the dice game, and the one data record of every model role: the settings
 * (new GameState(0)), a game (1), its dice (2), its players (3) and a player's scorecard (4).
 */
public class GameState {
   /** The canvas: root is the root panel. */
   public static DiceCanvas canvas;
   /** The MIDlet. */
   public static DiceGame midlet;

   // Pages: the screen state, the set, the mode and the page that "back" leads to, of each page
   // number: 1 the main menu, 2 the splash, 3 settings, 4 the rules, 5 the title, 6 the language
   // menu, 7 about, 8 the kind of game, 9 the number of players, 10 the dice table, 11 name
   // entry, 12 the new game's warning, 13 person or phone, 14 the scorecard, 20 the results.
   private static final byte[] PAGE_STATES = {-1, 4, 3, 4, 1, 3, 4, 0, 4, 4, 2, 5, 4, 4, 6, -1, -1, -1, -1, -1, 6};
   private static final byte[] PAGE_SETS = {-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 20, -1, -1, -1, -1, -1, 20};
   private static final byte[] PAGE_MODES = {-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0};
   private static final byte[] PAGE_BACK = {-1, 1, 1, 1, 1, 1, 6, 1, 1, 8, 1, 13, 1, 9, 10, 1, 1, 1, 1, 1, 1};

   // Menu actions (a button's mark).
   private static final int ACTION_NEW_GAME = 1;
   private static final int ACTION_CONTINUE = 2;
   private static final int ACTION_SETTINGS = 4;
   private static final int ACTION_RULES = 5;
   private static final int ACTION_EXIT = 6;
   private static final int ACTION_ENGLISH = 7;
   private static final int ACTION_BACK = 8;
   private static final int ACTION_SELECT = 9;
   private static final int ACTION_ABOUT = 10;
   private static final int ACTION_START_NEW = 11;
   private static final int ACTION_CLEAR_OR_BACK = 12;
   private static final int ACTION_NAME_DONE = 13;
   private static final int ACTION_KIND = 30;
   private static final int ACTION_PLAYERS = 32;
   private static final int ACTION_START_GAME = 39;
   private static final int ACTION_PERSON = 50;
   private static final int ROW_PLAYER = 60;
   private static final int ACTION_SCORECARD = 14;
   private static final int ACTION_ROLL = 15;
   private static final int ACTION_MENU = 16;
   private static final int ACTION_SCORE = 3;
   private static final int ACTION_SOUND_ON = 20;
   private static final int ACTION_SOUND_OFF = 21;
   private static final int ACTION_ANIMATION_ON = 22;
   private static final int ACTION_ANIMATION_OFF = 23;
   private static final int ACTION_PAUSE_SHORT = 24;
   private static final int ACTION_PAUSE_LONG = 25;
   private static final int ACTION_NEW_TABLE = 42;
   private static final int ACTION_SAVED_TABLE = 43;

   // The only language the game has: English, code "en".
   private static final byte LANGUAGE_ENGLISH = 3;

   static Random random = new Random();
   private static MediaNode buffer;

   // settings
   public boolean animation;
   public boolean locked;
   public boolean soundOff;
   public byte language;
   // game, dice, players and scorecard
   public int step;
   public int count;
   public boolean paused;
   public int rollsLeft;
   public byte kind;
   public int playerCount;
   public int categoryCount;
   public boolean resumed;
   public GameState dice;
   public GameState players;
   public GameState next;
   public GameState card;
   public GameState game;
   public boolean[] held;
   public int[] diceValues;
   public int[] diceStyles;
   public int[] sharedValues;
   public int[] sharedPositions;
   public int[] faceCounts;
   // players: the scorecards (cards); a scorecard: whether the phone plays it, and the player's name
   public GameState[] cards;
   public boolean phone;
   public MediaNode name;

   public GameState(int role) {
      switch(role) {
      case 2:
         this.faceCounts = new int[7];
         this.held = new boolean[5];
         this.diceValues = new int[5];
         this.diceStyles = new int[5];
         this.sharedValues = new int[15];
         this.sharedPositions = new int[4];
         return;
      case 3:
         this.cards = new GameState[4];
         for(int i = 0; i < 4; ++i) {
            this.cards[i] = new GameState(4);
         }

         this.card = this.cards[0];
         return;
      case 4:
         this.faceCounts = new int[13];
         for(int i = 0; i < 13; ++i) {
            this.faceCounts[i] = -1;
         }

         this.name = new MediaNode(0);
         return;
      default:
      }
   }

   // ---- the tree of nodes -------------------------------------------------------------------

   public static void attachChild(Panel parent, Node node) {
      if(parent == null || node == null) {
         return;
      }

      if(node.parent != null) {
         removeChild(node, node.parent);
      }

      node.parent = parent;
      node.nextSibling = null;
      if(parent.firstChild == null) {
         parent.firstChild = node;
      } else {
         Node last = parent.firstChild;
         while(last.nextSibling != null) {
            last = last.nextSibling;
         }

         last.nextSibling = node;
      }

      invalidateNode(parent);
   }

   public static void appendWidget(Node node, Panel parent) {
      attachChild(parent, node);
   }

   public static void removeChild(Node node, Panel parent) {
      if(parent.firstChild == node) {
         parent.firstChild = node.nextSibling;
      } else {
         for(Node child = parent.firstChild; child != null; child = child.nextSibling) {
            if(child.nextSibling == node) {
               child.nextSibling = node.nextSibling;
               break;
            }
         }
      }

      node.nextSibling = null;
      node.parent = null;
      invalidateNode(parent);
   }

   /** Child i in drawing order. */
   public static Node childAt(int i, Panel panel) {
      Node child = panel.firstChild;
      while(child != null && i-- > 0) {
         child = child.nextSibling;
      }

      return child;
   }

   /** Item i of a list. */
   public static Panel getPanelChild(int i, Panel panel) {
      return (Panel)panel.children[i];
   }

   public static void setRect(short x, short y, short w, short h, Node node) {
      node.posX = x;
      node.posY = y;
      node.width = w;
      node.height = h;
      node.onHide();
      invalidateNode(node);
   }

   public static void setSize(short w, short h, Panel panel) {
      setRect(panel.posX, panel.posY, w, h, panel);
   }

   public static void moveTo(short x, short y, Panel panel) {
      setRect(x, y, panel.width, panel.height, panel);
   }

   public static void invalidateNode(Node node) {
      if(canvas != null) {
         canvas.dirty = true;
      }
   }

   public static void refreshNode(Node node) {
      invalidateNode(node);
   }

   public static void refreshWidget(Node node) {
      invalidateNode(node);
   }

   /** Shows or hides a node. */
   public static void setShown(boolean shown, Node node) {
      if(node == null) {
         return;
      }

      node.visible = shown;
      if(shown) {
         node.onShow();
      }

      invalidateNode(node);
   }

   /** Enables (and shows) or disables (and hides) a panel. */
   public static void setEnabled(boolean enabled, Panel panel) {
      panel.selectable = enabled;
      setShown(enabled, panel);
   }

   public static boolean stateMatches(byte state, byte wanted) {
      return state == wanted;
   }

   public static int[] newIntArray(int length) {
      return new int[length];
   }

   // ---- focus and events ----------------------------------------------------------------------

   public static void clearActiveChild(Panel owner) {
      owner.activeChild = null;
   }

   /** Offers the event to panel and then to its parents until one takes it. */
   public static void notifyActive(Node source, int code, int param, Panel panel) {
      for(Node node = panel; node != null; node = node.parent) {
         if(node.handleKey(source, code, param)) {
            return;
         }
      }
   }

   /** Gives the focus to panel. */
   private static void focus(Panel panel) {
      canvas.root.activeChild = panel;
   }

   /** Chooses item index; a button's enabled tells whether it is the chosen item of its list. */
   public static void setIndex(int index, Panel list) {
      list.selectedIndex = index;
      for(int i = 0; i < list.childCount; ++i) {
         Panel item = (Panel)list.children[i];
         if(item.state == 5) {
            item.enabled = i == index;
         }
      }

      invalidateNode(list);
   }

   /** Selects item index; with notify the item left hears -126 and the item chosen -127. */
   public static void selectChild(int index, boolean notify, Panel list) {
      int old = list.selectedIndex;
      setIndex(index, list);
      if(notify && old != index) {
         if(old >= 0 && old < list.childCount) {
            Panel left = (Panel)list.children[old];
            notifyActive(left, -126, 1, left);
         }

         Panel chosen = (Panel)list.children[index];
         notifyActive(chosen, -127, 1, chosen);
      }
   }

   /**
    * Lights a panel while its key is down: a sprite shows frame 1, and a button that is let go
    * reports fire (-128) and its action (-125).
    */
   public static void setHighlighted(boolean highlighted, Panel panel) {
      boolean was = panel.pressed;
      panel.pressed = highlighted;
      if(panel.state == 1) {
         setFrame(highlighted ? 1 : 0, panel);
      }

      invalidateNode(panel);
      if(panel.state == 5 && was && !highlighted) {
         notifyActive(panel, -128, 1, panel);
         notifyActive(panel, -125, 0, panel);
      }
   }

   /** The keys' re-layout: the text items of a list are laid out again. */
   public static void layoutChildren(Panel panel) {
      for(Node child = panel.firstChild; child != null; child = child.nextSibling) {
         if(child instanceof Panel && ((Panel)child).state == 7) {
            layoutText((Panel)child);
         }
      }
   }

   // ---- scroll views --------------------------------------------------------------------------

   /**
    * Where item lies against view's visible area: down, extent[1] is how far its bottom reaches
    * below the area; up, how far its top lies above it (negative).
    */
   public static void locateChild(short[] extent, Node item, boolean down, Panel view) {
      int top = item.posY - view.margin;
      int bottom = top + item.height;
      if(down) {
         extent[0] = (short)top;
         extent[1] = (short)(bottom - view.height);
      } else {
         extent[0] = (short)(bottom - view.height);
         extent[1] = (short)top;
      }
   }

   /** How far view's content can scroll down: its bottom less the view's height. */
   private static int scrollLimit(Panel view) {
      int bottom = 0;
      for(Node child = view.firstChild; child != null; child = child.nextSibling) {
         if(child.posY + child.height > bottom) {
            bottom = child.posY + child.height;
         }
      }

      return bottom - view.height;
   }

   /** Scrolls view's content, kept between its top and its bottom. */
   public static void scrollBy(short dx, short dy, Panel view) {
      int y = view.margin + dy;
      if(y > scrollLimit(view)) {
         y = scrollLimit(view);
      }

      if(y < 0) {
         y = 0;
      }

      view.speed = (short)(view.speed + dx);
      view.margin = (short)y;
      invalidateNode(view);
   }

   public static void scrollToChild(Node item, boolean down, Panel view) {
      int y = down ? item.posY + item.height - view.height : item.posY;
      scrollBy((short)0, (short)(y - view.margin), view);
   }

   /** The arrows show whether there is more above (prevNeighbor) and below (nextNeighbor). */
   public static void updateScroll(Panel panel) {
      Panel view = panel.view;
      if(panel.prevNeighbor != null) {
         setShown(view.margin > 0, panel.prevNeighbor);
      }

      if(panel.nextNeighbor != null) {
         setShown(view.margin < scrollLimit(view), panel.nextNeighbor);
      }
   }

   // ---- painting ------------------------------------------------------------------------------

   public static void translate(short dx, short dy, Layer layer) {
      layer.translateX = (short)(layer.translateX + dx);
      layer.translateY = (short)(layer.translateY + dy);
      layer.graphics.translate(dx, dy);
   }

   /** Sets the clip, given in the current (translated) coordinates. */
   public static void setClip(short x, short y, short w, short h, Layer layer) {
      layer.clipX = (short)(x + layer.translateX);
      layer.limit = (short)(y + layer.translateY);
      layer.srcX = w;
      layer.clipHeight = h;
      layer.graphics.setClip(x, y, w, h);
   }

   public static void paintChildren(Layer layer, Panel panel) {
      for(Node child = panel.firstChild; child != null; child = child.nextSibling) {
         if(child.visible) {
            child.paint(layer);
         }
      }
   }

   /** Draws the part (sx, sy, w, h) of image at (x, y), no larger than the image. */
   public static void drawImage(Layer image, short x, short y, short sx, short sy, short w, short h, Layer layer) {
      int width = Math.min(w, image.image.getWidth() - sx);
      int height = Math.min(h, image.image.getHeight() - sy);
      if(width > 0 && height > 0) {
         layer.graphics.drawRegion(image.image, sx, sy, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   public static void setFrame(int index, Panel panel) {
      panel.index = index;
      invalidateNode(panel);
   }

   /** Sizes node to w by h and centres it on the screen. */
   public static void centre(short w, short h, Node node) {
      setRect((short)((canvas.getWidth() - w) / 2), (short)((canvas.getHeight() - h) / 2), w, h, node);
   }

   // ---- text ----------------------------------------------------------------------------------

   public static MediaNode toMedia(String text) {
      MediaNode media = new MediaNode(0);
      byte[] data = new byte[text.length() + 1];
      for(int i = 0; i < text.length(); ++i) {
         data[i] = (byte)text.charAt(i);
      }

      media.data = data;
      return media;
   }

   public static int textLength(byte[] data) {
      int length = 0;
      while(length < data.length && data[length] != 0) {
         ++length;
      }

      return length;
   }

   public static void copyInto(MediaNode source, MediaNode target) {
      int length = textLength(source.data);
      target.data = new byte[length + 1];
      System.arraycopy(source.data, 0, target.data, 0, length);
   }

   public static void appendBytes(byte[] bytes, MediaNode target) {
      int length = textLength(target.data);
      int more = textLength(bytes);
      byte[] data = new byte[length + more + 1];
      System.arraycopy(target.data, 0, data, 0, length);
      System.arraycopy(bytes, 0, data, length, more);
      target.data = data;
   }

   public static int indexOfByte(byte value, int from, MediaNode text) {
      for(int i = from; i < text.data.length && text.data[i] != 0; ++i) {
         if(text.data[i] == value) {
            return i;
         }
      }

      return -1;
   }

   /** The first character of the text, 0 while it is empty. */
   public static int currentChar(MediaNode text) {
      return text.data[0] & 0xff;
   }

   static Font toFont(MediaNode font) {
      return Font.getFont(font.table[1], font.table[2], font.table[3]);
   }

   private static int textWidth(Font font, byte[] data, int start, int end) {
      int width = 0;
      for(int i = start; i < end; ++i) {
         if((data[i] & 0xff) >= 32) {
            width += font.charWidth((char)(data[i] & 0xff));
         }
      }

      return width;
   }

   public static void setFont(MediaNode font, Panel panel) {
      panel.font = font;
      layoutText(panel);
      invalidateNode(panel);
   }

   public static void setText(MediaNode text, Panel panel) {
      panel.text = text != null ? text : new MediaNode(0);
      layoutText(panel);
      if(!panel.enabled) {
         updateTextRows(panel);
      }

      invalidateNode(panel);
   }

   /**
    * Measures the text: one line when enabled is false; else lines broken at '\r' and wrapped at
    * spaces to the width (margin the line count, lineStarts their starts, the height all lines).
    */
   public static void layoutText(Panel panel) {
      MediaNode font = panel.font;
      if(font == null || panel.text == null) {
         return;
      }

      Font f = toFont(font);
      byte[] data = panel.text.data;
      int length = textLength(data);
      if(!panel.enabled) {
         panel.margin = 1;
         panel.lineWidths = new short[] {(short)textWidth(f, data, 0, length)};
         return;
      }

      Vector starts = new Vector();
      int start = 0;
      int space = -1;
      starts.addElement(new Integer(0));

      for(int i = 0; i < length; ++i) {
         if(data[i] == '\r') {
            start = i + 1;
            space = -1;
            starts.addElement(new Integer(start));
         } else if(textWidth(f, data, start, i + 1) > panel.width && i > start) {
            start = space > start ? space + 1 : i;
            space = -1;
            starts.addElement(new Integer(start));
         } else if(data[i] == ' ') {
            space = i;
         }
      }

      int lines = starts.size();
      panel.lineStarts = new short[lines + 1];
      panel.lineWidths = new short[lines];
      for(int i = 0; i < lines; ++i) {
         panel.lineStarts[i] = (short)((Integer)starts.elementAt(i)).intValue();
      }

      panel.lineStarts[lines] = (short)length;
      for(int i = 0; i < lines; ++i) {
         int end = panel.lineStarts[i + 1];
         while(end > panel.lineStarts[i] && (data[end - 1] == ' ' || data[end - 1] == '\r')) {
            --end;
         }

         panel.lineWidths[i] = (short)textWidth(f, data, panel.lineStarts[i], end);
      }

      panel.margin = (short)lines;
      panel.lastValue = panel.width;
      panel.height = (short)(lines * font.table[0]);
   }

   /** A one-line text is one line high. */
   public static void updateTextRows(Panel panel) {
      if(panel.font != null) {
         panel.height = panel.font.table[0];
      }
   }

   public static int alignOffset(byte align, short width, short lineWidth) {
      switch(align) {
      case 1:
         return (width - lineWidth) / 2;
      case 2:
         return width - lineWidth;
      default:
         return 0;
      }
   }

   public static void drawText(Layer layer, MediaNode text, short x, short y, int start, int length, MediaNode font) {
      Graphics g = layer.graphics;
      char[] chars = new char[length];
      int count = 0;
      for(int i = start; i < start + length; ++i) {
         if((text.data[i] & 0xff) >= 32) {
            chars[count++] = (char)(text.data[i] & 0xff);
         }
      }

      g.setFont(toFont(font));
      g.setColor((font.table[4] & 0xffff) << 16 | font.table[5] & 0xffff);
      g.drawChars(chars, 0, count, x, y, Graphics.TOP | Graphics.LEFT);
   }

   // ---- sets ----------------------------------------------------------------------------------

   private static byte[] readResource(String name) {
      try {
         InputStream in = GameState.class.getResourceAsStream(name);
         byte[] data = new byte[0];
         byte[] chunk = new byte[1024];
         int n;
         while((n = in.read(chunk)) > 0) {
            byte[] more = new byte[data.length + n];
            System.arraycopy(data, 0, more, 0, data.length);
            System.arraycopy(chunk, 0, more, data.length, n);
            data = more;
         }

         in.close();
         return data;
      } catch(Exception e) {
         return null;
      }
   }

   /** The next word of a line being read, or null at its end. */
   private static String readToken(MediaNode source) {
      byte[] data = source.data;
      int i = source.position;
      while(i < data.length && data[i] == ' ') {
         ++i;
      }

      int start = i;
      while(i < data.length && data[i] != ' ') {
         ++i;
      }

      source.position = i;
      return i > start ? new String(data, start, i - start) : null;
   }

   private static int readInt(MediaNode source) {
      return Integer.parseInt(readToken(source));
   }

   public static short readShort(MediaNode source) {
      return (short)readInt(source);
   }

   public static boolean readBoolean(MediaNode source) {
      return readInt(source) != 0;
   }

   public static byte readSignedByte(MediaNode source) {
      return (byte)readInt(source);
   }

   public static int readCount(MediaNode source) {
      return readInt(source);
   }

   /** A reference to another object of the set: its index, or -1 for none. */
   public static Object readValue(short type, boolean required, boolean copy, MediaNode source) {
      int index = readInt(source);
      return index < 0 ? null : source.items[index];
   }

   /** x, y, width, height and whether the node is shown. */
   public static void readNodeBase(MediaNode source, Node node) {
      node.posX = readShort(source);
      node.posY = readShort(source);
      node.width = readShort(source);
      node.height = readShort(source);
      node.visible = readBoolean(source);
   }

   /**
    * A list or scroll view: the node, enabled (steps with left and right), clipChildren, the
    * scrolled view (view), the two neighbours, and the items.
    */
   public static void loadList(MediaNode source, Panel panel) {
      readNodeBase(source, panel);
      panel.enabled = readBoolean(source);
      panel.clipChildren = readBoolean(source);
      panel.view = (Panel)readValue((short)-58, false, false, source);
      panel.prevNeighbor = (Panel)readValue((short)-58, false, false, source);
      panel.nextNeighbor = (Panel)readValue((short)-58, false, false, source);
      attachChild(panel, panel.prevNeighbor);
      attachChild(panel, panel.nextNeighbor);
      if(panel.view != null && panel.view.parent == null) {
         attachChild(panel, panel.view);
      }

      int count = readCount(source);
      panel.children = new Node[count];
      panel.childCount = count;

      for(int i = 0; i < count; ++i) {
         panel.children[i] = (Node)readValue((short)-58, true, false, source);
         if(panel.children[i].parent == null) {
            attachChild(panel, panel.children[i]);
         }
      }
   }

   /**
    * Loads set id from its text resource: a line an object, "index kind fields". Words, fonts,
    * images, sheets and clips are made as they are read; panels are made first and then filled
    * in index order by Panel.load, so that they may refer to any object of the set.
    */
   public static MediaNode loadSet(byte id, boolean keep, Panel root) {
      MediaNode set = root.sets[id];
      if(set != null) {
         return set;
      }

      set = new MediaNode(1);
      byte[] text = readResource("/sets/" + id + ".txt");
      Vector lines = new Vector();
      int size = 0;
      int start = 0;

      for(int i = 0; i <= text.length; ++i) {
         if(i == text.length || text[i] == '\n') {
            MediaNode line = new MediaNode(0);
            line.data = new byte[i - start];
            System.arraycopy(text, start, line.data, 0, i - start);
            start = i + 1;
            String first = readToken(line);
            if(first != null && first.charAt(0) != '#') {
               line.type = Integer.parseInt(first);
               lines.addElement(line);
               size = Math.max(size, line.type + 1);
            }
         }
      }

      set.items = new Object[size];
      MediaNode[] sources = new MediaNode[size];

      for(int i = 0; i < lines.size(); ++i) {
         MediaNode line = (MediaNode)lines.elementAt(i);
         line.items = set.items;
         String kind = readToken(line);
         set.items[line.type] = createObject(kind, line);
         if(!(set.items[line.type] instanceof MediaNode) && !(set.items[line.type] instanceof Layer)) {
            sources[line.type] = line;
         }
      }

      for(int i = 0; i < size; ++i) {
         if(set.items[i] instanceof Panel) {
            ((Panel)set.items[i]).load(sources[i]);
         } else if(set.items[i] instanceof T9Input) {
            T9Input timeline = (T9Input)set.items[i];
            timeline.channels = new Channel[readCount(sources[i])];
            for(int c = 0; c < timeline.channels.length; ++c) {
               timeline.channels[c] = (Channel)readValue((short)-58, true, false, sources[i]);
            }
         } else if(set.items[i] instanceof Channel) {
            Channel channel = (Channel)set.items[i];
            channel.target = (EventTarget)readValue((short)-58, true, false, sources[i]);
            channel.type = readCount(sources[i]);
            channel.mode = readCount(sources[i]);
            Vector keys = new Vector();
            for(String key = readToken(sources[i]); key != null; key = readToken(sources[i])) {
               keys.addElement(key);
            }

            channel.keys = new int[keys.size()];
            for(int k = 0; k < channel.keys.length; ++k) {
               channel.keys[k] = Integer.parseInt((String)keys.elementAt(k));
            }
         } else if(set.items[i] instanceof TextEntry) {
            TextEntry entry = (TextEntry)set.items[i];
            readNodeBase(sources[i], entry);
            entry.font = (MediaNode)readValue((short)16, true, false, sources[i]);
            entry.maxLength = readCount(sources[i]);
         }
      }

      set.loaded = true;
      if(keep) {
         root.sets[id] = set;
      }

      return set;
   }

   /**
    * Makes one object of a set: P and the state for a panel, T text, F font, I image, S sheet, W
    * clip, E the name field (node, font, longest name), L a timeline (its channels), C a channel
    * (target, type, mode, then time and value pairs), A the scorecard's Accelerometer.
    */
   private static Object createObject(String kind, MediaNode line) {
      switch(kind.charAt(0)) {
      case 'P':
         return new Panel(Integer.parseInt(kind.substring(1)));
      case 'T':
         int start = Math.min(line.position + 1, line.data.length);
         String words = new String(line.data, start, line.data.length - start);
         MediaNode text = toMedia(words.endsWith("\r") ? words.substring(0, words.length() - 1) : words);
         for(int i = 0; i < text.data.length; ++i) {
            if(text.data[i] == '|') {
               text.data[i] = '\r';
            }
         }

         return text;
      case 'F':
         MediaNode font = new MediaNode(3);
         short face = readShort(line);
         short style = readShort(line);
         short size = readShort(line);
         int color = Integer.parseInt(readToken(line), 16);
         font.table = new short[] {(short)Font.getFont(face, style, size).getHeight(), face, style, size, (short)(color >> 16), (short)color};
         return font;
      case 'I':
      case 'S':
         Layer image = new Layer();
         try {
            image.image = Image.createImage(readToken(line));
         } catch(Exception e) {
            image.image = Image.createImage(1, 1);
         }

         image.limit = (short)image.image.getWidth();
         image.srcX = (short)image.image.getHeight();
         if(kind.charAt(0) == 'S') {
            image.limit = readShort(line);
            image.srcX = readShort(line);
         }

         return image;
      case 'W':
         WavAudio clip = new WavAudio();
         clip.data = readResource(readToken(line));
         return clip;
      case 'E':
         return new TextEntry();
      case 'L':
         return new T9Input();
      case 'A':
         return new Accelerometer();
      case 'C':
         return new Channel();
      default:
         return null;
      }
   }

   public static Object getObject(int index, MediaNode set) {
      return set != null && index >= 0 && index < set.items.length ? set.items[index] : null;
   }

   /** Picks up the screen's root panel (object 0) and soft keys (1 and 2) and attaches them. */
   public static void loadBase(Agent agent) {
      DiceGameScreen screen = (DiceGameScreen)agent;
      screen.activePanel = (Panel)getObject(0, screen.set);
      screen.leftSoftKey = (Panel)getObject(1, screen.set);
      screen.rightSoftKey = (Panel)getObject(2, screen.set);
      attachChild(screen, screen.activePanel);
      attachChild(screen, screen.leftSoftKey);
      attachChild(screen, screen.rightSoftKey);
   }

   /** Gives the screen's root panel the focus and activates the screen's panels. */
   public static void loadControls(DiceGameScreen screen) {
      focus(screen.activePanel);
      screen.activePanel.setActive(true);
      if(screen.leftSoftKey != null) {
         screen.leftSoftKey.setActive(true);
      }

      if(screen.rightSoftKey != null) {
         screen.rightSoftKey.setActive(true);
      }
   }

   /** A menu's panels: the plain and highlighted fonts of set 23 first, then as loadControls. */
   public static void loadPanels(DiceGameScreen screen) {
      MediaNode fonts = loadSet((byte)23, true, screen.root);
      screen.plainFont = (MediaNode)getObject(0, fonts);
      screen.highlightFont = (MediaNode)getObject(1, fonts);
      loadControls(screen);
   }

   /** The screen's set is let go. */
   public static void releaseResources(DiceGameScreen screen) {
      if(screen.setId >= 0) {
         screen.root.sets[screen.setId] = null;
      }
   }

   // ---- screens and pages ---------------------------------------------------------------------

   public static void initSimpleScreen(Panel owner, byte left, byte top, DiceGameScreen screen) {
      screen.root = owner;
      setRect(left, top, (short)(canvas.getWidth() - left), (short)(canvas.getHeight() - top), screen);
   }

   public static void initScreen(Panel owner, byte left, byte top, DiceGameScreen screen) {
      initSimpleScreen(owner, left, top, screen);
      screen.diceNodes = new Panel[7];
      screen.slotSprites = new Node[17];
   }

   /** Shows screen as page page in mode mode: it is activated and sent -118 (start). */
   public static void attachScreen(byte mode, DiceGameScreen screen, int page) {
      Panel root = screen.root;
      screen.mode = mode;
      root.screen = screen;
      root.index = page;
      screen.setActive(true);
      notifyActive(screen, -118, 0, screen);
   }

   /** Leaves the shown screen (it saves and lets go) and shows page page. */
   public static void selectPage(byte page, Panel root) {
      // the table opened again from the scorecard goes on with the game as it stands, as Continue does
      if(page == 10 && root.index == 14) {
         saveStateFor((byte)(root.game.locked ? 2 : 3), root);
         root.game.resumed = true;
      }

      Agent old = root.screen;
      if(old != null) {
         root.screen = null;
         old.setActive(false);
         removeChild(old, root);
      }

      DiceGameScreen screen = new DiceGameScreen(root, (byte)0, (byte)0, PAGE_STATES[page]);
      screen.setId = PAGE_SETS[page];
      attachChild(root, screen);
      attachScreen(PAGE_MODES[page], screen, page);
   }

   /** The whole screen is painted again. */
   public static void repaintAll(boolean all, Panel root) {
      invalidateNode(root);
   }

   /** A scene that is set up is painted. */
   public static void repaintScreen(DiceGameScreen screen) {
      invalidateNode(screen);
   }

   /** The screen's own clock. */
   public static void tickTimer(int time, int elapsed, DiceGameScreen screen) {
      screen.frameCount += elapsed;
   }

   /** The language code of a two-letter name; 0 for a language the game lacks. */
   public static byte languageOf(String name) {
      return name.equals("en") ? LANGUAGE_ENGLISH : 0;
   }

   /**
    * A menu comes up with the settings' options on their values, the continue item only when a
    * game is saved, and on the item chosen when the page was last left (else its first that can
    * be chosen). Pages of modes 5 and 7 hold their actions back for their first 3000 ms.
    */
   public static void buildScreen(DiceGameScreen screen) {
      Panel root = screen.root;
      Panel list = screen.activePanel;
      showSettings(list, root);
      if(screen.textEntry != null) {
         canvas.loop.listeners.addListener(screen.textEntry);
      }

      if(list.state == 0) {
         int chosen = root.chosenItems[root.index] - 1;
         for(int i = 0; i < list.childCount; ++i) {
            Panel item = (Panel)list.children[i];
            if(item.state == 5 && item.mark == ACTION_CONTINUE) {
               setEnabled(savedGame(root) > 0, item);
            } else if(item.groupId == 5 && item.mark >= ROW_PLAYER) {
               setEnabled(item.mark - ROW_PLAYER < root.game.playerCount, item);
            }
         }

         if(chosen < 0 || chosen >= list.childCount || !((Panel)list.children[chosen]).selectable) {
            chosen = list.selectedIndex;
         }

         for(int i = 0; i < list.childCount && (chosen < 0 || !((Panel)list.children[chosen]).selectable); ++i) {
            chosen = i;
         }

         // chosen anew, so that the item hears -127 and shows that it is the chosen one
         setIndex(-1, list);
         selectChild(chosen, true, list);
      }

      if(screen.mode == 5 || screen.mode == 7) {
         screen.rollPending = true;
      }

      repaintScreen(screen);
   }

   /** Chooses in each option list the option that holds the setting's value. */
   private static void showSettings(Panel panel, Panel root) {
      for(Node child = panel.firstChild; child != null; child = child.nextSibling) {
         if(child instanceof Panel) {
            Panel item = (Panel)child;
            if(item.state == 5 && item.groupId == 3 && isCurrent(item.mark, root)) {
               Panel options = item.parent;
               for(int i = 0; i < options.childCount; ++i) {
                  if(options.children[i] == item) {
                     selectChild(i, true, options);
                  }
               }
            }

            showSettings(item, root);
         }
      }
   }

   /** Whether the action of a setting's option is the value that the setting holds. */
   private static boolean isCurrent(int action, Panel root) {
      GameState settings = root.settings;
      if(action >= ACTION_PERSON && action < ACTION_PERSON + 8) {
         return root.game.players.cards[(action - ACTION_PERSON) / 2].phone == (action % 2 == 1);
      }

      switch(action) {
      case ACTION_SOUND_ON:
         return !settings.soundOff;
      case ACTION_SOUND_OFF:
         return settings.soundOff;
      case ACTION_ANIMATION_ON:
         return settings.animation;
      case ACTION_ANIMATION_OFF:
         return !settings.animation;
      case ACTION_PAUSE_SHORT:
         return !settings.locked;
      case ACTION_PAUSE_LONG:
         return settings.locked;
      case ACTION_ENGLISH:
         return settings.language == LANGUAGE_ENGLISH;
      default:
         return false;
      }
   }

   /** The step of the saved game, 0 when none is there to continue (store 2 first, then 3). */
   private static int savedGame(Panel root) {
      for(byte n = 2; n <= 3; ++n) {
         MediaNode stream = new MediaNode(storeName(n), (byte)0, 0);
         if(stream.opened && stream.data.length >= 4) {
            int step = (stream.data[0] & 0xff) << 24 | (stream.data[1] & 0xff) << 16 | (stream.data[2] & 0xff) << 8 | stream.data[3] & 0xff;
            if(step != 6) {
               return n;
            }
         }
      }

      return 0;
   }

   /** A button shows whether it is the chosen item: its label takes the highlighted or the plain font. */
   public static void showChosen(Node node, DiceGameScreen screen) {
      if(!(node instanceof Panel) || ((Panel)node).state != 5 || screen.highlightFont == null) {
         return;
      }

      Node label = ((Panel)node).firstChild;
      if(label instanceof Panel && ((Panel)label).state == 7) {
         setFont(((Panel)node).enabled ? screen.highlightFont : screen.plainFont, (Panel)label);
      }
   }

   /**
    * An option (group 3) shows only while it is its list's chosen one; a setting's row (group 5)
    * shows the option chosen in its list (child 1).
    */
   public static void showOption(Panel panel, DiceGameScreen screen) {
      if(panel.groupId == 3) {
         setShown(panel.enabled, panel);
      } else {
         Panel options = (Panel)childAt(1, panel);
         for(int i = 0; i < options.childCount; ++i) {
            setShown(i == options.selectedIndex, options.children[i]);
         }
      }
   }

   /** A setting's option that gains the focus is taken as the setting's value. */
   public static boolean takeOption(Node dispatcher, int param, DiceGameScreen screen) {
      if(dispatcher instanceof Panel && ((Panel)dispatcher).groupId == 3) {
         handleAction(((Panel)dispatcher).mark, screen);
      }

      return true;
   }

   /** A menu screen that is left keeps its chosen item for its next showing, stops listening and lets its set go. */
   public static void leaveMenu(DiceGameScreen screen) {
      Panel root = screen.root;
      Panel list = screen.activePanel;
      if(list != null && list.state == 0 && root.index >= 0) {
         root.chosenItems[root.index] = (byte)(list.selectedIndex + 1);
      }

      canvas.loop.listeners.removeListener(screen.textEntry);
      canvas.loop.listeners.removeListener(screen);
      releaseResources(screen);
   }

   /** Keys that no panel took: on the intro any key skips, the soft keys act as their buttons. */
   public static boolean handleUntakenKey(byte key, boolean released, DiceGameScreen screen) {
      if(!released) {
         return false;
      }

      if(screen.screenState == 3) {
         screen.rollPending = true;
         return true;
      }

      if(screen.screenState == 6 && (key == 15 || key == 16)) {
         // the scorecard's left and right choose the player looked at, as fire on a name would
         Panel names = screen.namesNode;
         int count = screen.root.game.playerCount;
         int chosen = (names.selectedIndex + (key == 16 ? 1 : count - 1)) % count;
         selectChild(chosen, true, names);
         notifyActive(names.children[chosen], -128, 1, (Panel)names.children[chosen]);
         return true;
      }

      Panel button = key == 18 ? screen.leftSoftKey : key == 19 ? screen.rightSoftKey : null;
      if(button != null && button.visible && button.selectable) {
         notifyActive(button, -125, 0, button);
         return true;
      }

      return false;
   }

   /** A button's action (its mark). */
   public static boolean handleAction(int action, DiceGameScreen screen) {
      Panel root = screen.root;
      GameState settings = root.settings;
      if((screen.mode == 5 || screen.mode == 7) && screen.rollPending && !screen.introDone) {
         return true;
      }

      switch(action) {
      case ACTION_NEW_GAME:
         selectPage((byte)(savedGame(root) > 0 ? 12 : 8), root);
         return true;
      case ACTION_START_NEW:
         // the saved game is given up: both stores hold a finished game
         for(byte n = 2; n <= 3; ++n) {
            MediaNode stream = new MediaNode(storeName(n), (byte)1, 4);
            writeInt(6, stream);
            closeStore(stream);
         }

         selectPage((byte)8, root);
         return true;
      case ACTION_CONTINUE:
      case ACTION_START_GAME:
         // the page is painted once more before the table is built (action 43 or 42)
         screen.rollAllowed = action == ACTION_CONTINUE;
         screen.rollCount = 2;
         return true;
      case ACTION_KIND:
      case ACTION_KIND + 1:
      case ACTION_KIND + 2:
         root.game.kind = (byte)(action - ACTION_KIND);
         selectPage((byte)9, root);
         return true;
      case ACTION_PLAYERS + 1:
      case ACTION_PLAYERS + 2:
      case ACTION_PLAYERS + 3:
      case ACTION_PLAYERS + 4:
         root.game.playerCount = action - ACTION_PLAYERS;
         selectPage((byte)13, root);
         return true;
      case ACTION_NEW_TABLE:
         resetGame(root);
         // the phone's players are named by the word of set 13 and their number
         GameState players = root.game.players;
         for(int i = unnamedPlayer(true, root.game); i >= 0; i = unnamedPlayer(true, root.game)) {
            GameState card = players.cards[i];
            copyInto((MediaNode)getObject(92, screen.set), card.name);
            appendBytes(new MediaNode(i + 1, 0).data, card.name);
         }

         selectPage((byte)(unnamedPlayer(false, root.game) >= 0 ? 11 : 10), root);
         return true;
      case ACTION_NAME_DONE:
         MediaNode typed = screen.textEntry.renderer.layout.text;
         if(currentChar(typed) != 0) {
            copyInto(typed, root.game.players.cards[unnamedPlayer(false, root.game)].name);
            selectPage((byte)(unnamedPlayer(false, root.game) >= 0 ? 11 : 10), root);
         }

         return true;
      case ACTION_CLEAR_OR_BACK:
         if(currentChar(screen.textEntry.renderer.layout.text) != 0) {
            screen.textEntry.handleCommand(screen.textEntry, -120, 20);
         } else {
            selectPage(PAGE_BACK[root.index], root);
         }

         return true;
      case ACTION_SAVED_TABLE:
         root.game.locked = savedGame(root) == 2;
         root.game.resumed = true;
         selectPage((byte)10, root);
         return true;
      case ACTION_ROLL:
         GameState playing = root.game;
         if(playing.count > 0 && playing.count < 3 && playing.step == 3 && !playing.paused && screen.animDone && !isPhoneTurn(playing)) {
            playing.step = 2;
            advance(playing);
            screen.rollPending = true;
         }

         return true;
      case ACTION_SCORE:
         scoreChosen(screen);
         return true;
      case ACTION_MENU:
         selectPage((byte)1, root);
         return true;
      case ACTION_SCORECARD:
         selectPage((byte)14, root);
         return true;
      case ACTION_SETTINGS:
         selectPage((byte)3, root);
         return true;
      case ACTION_RULES:
         selectPage((byte)4, root);
         return true;
      case ACTION_ABOUT:
         selectPage((byte)7, root);
         return true;
      case ACTION_BACK:
         selectPage(PAGE_BACK[root.index], root);
         return true;
      case ACTION_EXIT:
         saveStateFor((byte)0, root);
         midlet.destroyApp(true);
         midlet.notifyDestroyed();
         return true;
      case ACTION_SOUND_ON:
      case ACTION_SOUND_OFF:
         settings.soundOff = action == ACTION_SOUND_OFF;
         saveStateFor((byte)0, root);
         return true;
      case ACTION_ANIMATION_ON:
      case ACTION_ANIMATION_OFF:
         settings.animation = action == ACTION_ANIMATION_ON;
         saveStateFor((byte)0, root);
         return true;
      case ACTION_PAUSE_SHORT:
      case ACTION_PAUSE_LONG:
         settings.locked = action == ACTION_PAUSE_LONG;
         saveStateFor((byte)0, root);
         return true;
      case ACTION_PERSON:
      case ACTION_PERSON + 1:
      case ACTION_PERSON + 2:
      case ACTION_PERSON + 3:
      case ACTION_PERSON + 4:
      case ACTION_PERSON + 5:
      case ACTION_PERSON + 6:
      case ACTION_PERSON + 7:
         root.game.players.cards[(action - ACTION_PERSON) / 2].phone = action % 2 == 1;
         return true;
      case ACTION_ENGLISH:
         settings.language = LANGUAGE_ENGLISH;
         saveStateFor((byte)0, root);
         if(root.index == 6) {
            selectPage((byte)5, root);
         }

         return true;
      case ACTION_SELECT:
         Node target = canvas.root.activeChild.resolveTarget();
         if(target instanceof Panel && ((Panel)target).state == 5) {
            setHighlighted(true, (Panel)target);
            setHighlighted(false, (Panel)target);
         }

         return true;
      default:
         return false;
      }
   }

   // ---- stores --------------------------------------------------------------------------------

   public static String storeName(byte n) {
      return "dicegame" + n;
   }

   public static boolean recordStoreExists(String name) {
      String[] names = RecordStore.listRecordStores();
      for(int i = 0; names != null && i < names.length; ++i) {
         if(names[i].equals(name)) {
            return true;
         }
      }

      return false;
   }

   /** A handle on the record store name, created when missing (null when the phone has none). */
   public static MediaNode openStore(String name) {
      MediaNode store = new MediaNode(1);
      try {
         store.handle = RecordStore.openRecordStore(name, true);
      } catch(Exception e) {
         store.handle = null;
      }

      return store;
   }

   /** target takes the store; the answer is how many records it holds. */
   public static int attachStore(RecordStore store, MediaNode target) {
      target.handle = store;
      target.opened = store != null;
      try {
         return store != null ? store.getNumRecords() : 0;
      } catch(Exception e) {
         return 0;
      }
   }

   /** The shared buffer. */
   public static MediaNode getBuffer() {
      if(buffer == null) {
         buffer = new MediaNode(0);
      }

      return buffer;
   }

   public static void writeByte(byte value, MediaNode stream) {
      if(stream.position >= stream.data.length) {
         byte[] data = new byte[stream.data.length * 2 + 8];
         System.arraycopy(stream.data, 0, data, 0, stream.data.length);
         stream.data = data;
      }

      stream.data[stream.position++] = value;
   }

   public static void writeInt(int value, MediaNode stream) {
      for(int shift = 24; shift >= 0; shift -= 8) {
         writeByte((byte)(value >> shift), stream);
      }
   }

   /** What was written becomes the store's one record. */
   public static void closeStore(MediaNode stream) {
      RecordStore store = stream.handle;
      if(store == null) {
         return;
      }

      try {
         if(store.getNumRecords() == 0) {
            store.addRecord(stream.data, 0, stream.position);
         } else {
            store.setRecord(1, stream.data, 0, stream.position);
         }

         store.closeRecordStore();
      } catch(Exception e) {
      }

      stream.handle = null;
   }

   /**
    * Store 0 keeps the settings; store 1 holds 0; stores 2 (one player) and 3 (several) the game:
    * its step first (6: nothing to continue), then its kind, players, turn, rolls, dice, holds,
    * the kind-2 values and cursors, and each player's phone flag, name and scorecard.
    */
   public static void saveStateFor(byte n, Panel root) {
      MediaNode stream = new MediaNode(storeName(n), (byte)1, 8);
      if(!stream.opened) {
         return;
      }

      GameState settings = root.settings;
      switch(n) {
      case 0:
         writeByte(settings.language, stream);
         writeByte((byte)(settings.soundOff ? 1 : 0), stream);
         writeByte((byte)(settings.animation ? 1 : 0), stream);
         writeByte((byte)(settings.locked ? 1 : 0), stream);
         break;
      case 1:
         writeInt(0, stream);
         break;
      default:
         GameState game = root.game;
         GameState dice = game.dice;
         writeInt(game.step, stream);
         int[] head = {game.kind, game.playerCount, game.count, game.rollsLeft, game.paused ? 1 : 0, game.players.count, dice.count};
         for(int i = 0; i < head.length; ++i) {
            writeByte((byte)head[i], stream);
         }

         for(int i = 0; i < 5; ++i) {
            writeByte((byte)dice.diceValues[i], stream);
            writeByte((byte)dice.diceStyles[i], stream);
            writeByte((byte)(dice.held[i] ? 1 : 0), stream);
         }

         for(int i = 0; i < 15; ++i) {
            writeByte((byte)dice.sharedValues[i], stream);
         }

         for(int p = 0; p < 4; ++p) {
            writeByte((byte)dice.sharedPositions[p], stream);
         }

         for(int p = 0; p < game.playerCount; ++p) {
            GameState card = game.players.cards[p];
            writeByte((byte)(card.phone ? 1 : 0), stream);
            for(int i = 0; i < 8; ++i) {
               writeByte(i < card.name.data.length ? card.name.data[i] : 0, stream);
            }

            for(int c = 0; c < 13; ++c) {
               writeByte((byte)card.faceCounts[c], stream);
            }

            writeByte((byte)(card.count / 100), stream);
         }
      }

      closeStore(stream);
   }

   public static void loadRecordFor(byte n, Panel root) {
      MediaNode stream = new MediaNode(storeName(n), (byte)0, 0);
      if(!stream.opened || stream.data.length == 0) {
         return;
      }

      DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream.data));
      try {
         switch(n) {
         case 0:
            GameState settings = root.settings;
            settings.language = in.readByte();
            settings.soundOff = in.readBoolean();
            settings.animation = in.readBoolean();
            settings.locked = in.readBoolean();
            break;
         case 1:
            break;
         default:
            GameState game = root.game;
            GameState dice = game.dice;
            game.step = in.readInt();
            game.kind = in.readByte();
            game.playerCount = in.readByte();
            game.count = in.readByte();
            game.rollsLeft = in.readByte();
            game.paused = in.readBoolean();
            game.players.count = in.readByte();
            dice.count = in.readByte();
            for(int i = 0; i < 5; ++i) {
               dice.diceValues[i] = in.readByte();
               dice.diceStyles[i] = in.readByte();
               dice.held[i] = in.readBoolean();
            }

            for(int i = 0; i < 15; ++i) {
               dice.sharedValues[i] = in.readByte();
            }

            for(int p = 0; p < 4; ++p) {
               dice.sharedPositions[p] = in.readByte();
            }

            for(int p = 0; p < game.playerCount; ++p) {
               GameState card = game.players.cards[p];
               card.phone = in.readBoolean();
               card.name = new MediaNode(0);
               byte[] name = new byte[9];
               in.readFully(name, 0, 8);
               card.name.data = name;
               for(int c = 0; c < 13; ++c) {
                  card.faceCounts[c] = in.readByte();
               }

               card.count = in.readByte() * 100;
            }

            game.players.card = game.players.cards[game.players.count];
            // the dice as setupScene leaves them for this game
            dice.rollsLeft = game.kind;
            dice.playerCount = game.playerCount;
            game.locked = game.playerCount == 1;
            game.resumed = false;
         }
      } catch(Exception e) {
      }
   }

   /**
    * A fresh game record, of the kind, the number of players and the phone's players that the
    * last one was set up with: nothing scored, no die held, player 1 to roll. locked: one player
    * (saved in store 2, several in store 3).
    */
   public static void resetGame(Panel panel) {
      GameState old = panel.game;
      GameState game = new GameState(1);
      game.dice = new GameState(2);
      game.players = new GameState(3);
      game.next = game.players;
      game.playerCount = 1;
      if(old != null) {
         game.kind = old.kind;
         game.playerCount = old.playerCount;
         for(int i = 0; i < 4; ++i) {
            game.players.cards[i].phone = old.players.cards[i].phone;
         }
      }

      game.categoryCount = 13;
      game.step = 2;
      game.locked = game.playerCount == 1;
      panel.game = game;
   }

   // ---- sound ---------------------------------------------------------------------------------

   /** Plays clip n, unless sound is off; a phone that cannot play it stays silent. */
   public static void playClip(int n, boolean loop, AudioPlayer audio) {
      MediaNode clip = audio.clips[n];
      if(clip == null || clip.data == null || audio.owner.settings.soundOff) {
         return;
      }

      try {
         if(audio.player != null) {
            audio.player.close();
         }

         audio.player = Manager.createPlayer(new ByteArrayInputStream(clip.data), clip.getMimeType());
         audio.player.setLoopCount(loop ? -1 : 1);
         audio.player.start();
      } catch(Throwable e) {
         audio.player = null;
      }
   }

   /** Vibrates for ms milliseconds. */
   public static void vibrate(int ms, AudioPlayer audio) {
      Display.getDisplay(midlet).vibrate(ms);
   }

   // ---- the game ------------------------------------------------------------------------------

   public static int nextRandom() {
      return random.nextInt() & 0x7fffffff;
   }

   /** Whether the phone plays the player whose turn it is. */
   public static boolean isPhoneTurn(GameState game) {
      return game.players.card.phone;
   }

   /**
    * Step 5 ends a turn: the game is over (step 6) when every player has scored every category,
    * else the next player's turn begins with no roll made; in kind 2 a round begins with 15 new
    * values for all.
    */
   public static void advance(GameState game) {
      if(game.step != 5) {
         return;
      }

      GameState players = game.players;
      boolean over = true;
      for(int p = 0; p < game.playerCount; ++p) {
         for(int c = 0; c < game.categoryCount; ++c) {
            over &= players.cards[p].faceCounts[c] >= 0;
         }
      }

      if(over) {
         game.step = 6;
         return;
      }

      players.count = (players.count + 1) % game.playerCount;
      players.card = players.cards[players.count];
      game.count = 0;
      game.rollsLeft = 0;
      GameState dice = game.dice;
      if(players.count == 0 && dice.rollsLeft == 2) {
         for(int i = 0; i < 15; ++i) {
            dice.sharedValues[i] = nextRandom() % 6 + 1;
         }

         for(int i = 0; i < 4; ++i) {
            dice.sharedPositions[i] = 0;
         }

         ++dice.count;
      }
   }

   /** Counts the dice of each face (faceCounts[1] to [6]). */
   public static void recountDice(GameState dice) {
      for(int v = 0; v < 7; ++v) {
         dice.faceCounts[v] = 0;
      }

      for(int i = 0; i < 5; ++i) {
         ++dice.faceCounts[dice.diceValues[i]];
      }
   }

   /**
    * What the dice score in category (1 to 13) for the player whose turn it is. A Five of a Kind
    * after a scored 50 is a joker: lower categories score in full once its face's upper category
    * is taken (an upper category scores its own face anyway, so 0 for any other).
    */
   public static int scoreWithJoker(int category, GameState game) {
      GameState dice = game.dice;
      recountDice(dice);
      int[] counts = dice.faceCounts;
      int sum = 0;
      int most = 0;
      int face = 0;
      int run = 0;
      int longest = 0;
      boolean pair = false;
      for(int v = 1; v <= 6; ++v) {
         sum += v * counts[v];
         if(counts[v] >= most) {
            most = counts[v];
            face = v;
         }

         pair |= counts[v] == 2;
         run = counts[v] > 0 ? run + 1 : 0;
         longest = Math.max(longest, run);
      }

      if(category <= 6) {
         return counts[category] * category;
      }

      int[] card = game.players.card.faceCounts;
      boolean full = most == 5 && card[11] == 50 && card[face - 1] >= 0;
      switch(category) {
      case 7:
         return most >= 3 ? sum : 0;
      case 8:
         return most >= 4 ? sum : 0;
      case 9:
         return full || most == 3 && pair ? 25 : 0;
      case 10:
         return full || longest >= 4 ? 30 : 0;
      case 11:
         return full || longest == 5 ? 40 : 0;
      case 12:
         return most == 5 ? 50 : 0;
      default:
         return sum;
      }
   }

   /** Before the category chosen (rollsLeft) is scored: a further Five of a Kind after a scored 50 earns 100. */
   public static void awardJokerBonus(DiceGameScreen screen) {
      GameState game = screen.root.game;
      GameState card = game.players.card;
      recountDice(game.dice);
      int category = game.rollsLeft;
      for(int v = 1; v <= 6; ++v) {
         if(game.dice.faceCounts[v] == 5 && category > 0 && card.faceCounts[category - 1] == -1 && card.faceCounts[11] == 50) {
            card.count += 100;
         }
      }
   }

   /** Scores category for the player whose turn it is; the turn ends with a pause. */
   public static void setCategoryScore(int category, int score, GameState game) {
      game.players.card.faceCounts[category - 1] = score;
      game.paused = true;
   }

   /** A player's total: the categories, the upper bonus (35 from 63) and the Five of a Kind bonuses (count). */
   public static int totalOf(GameState card) {
      int upper = 0;
      int total = card.count;
      for(int c = 0; c < 13; ++c) {
         if(card.faceCounts[c] > 0) {
            total += card.faceCounts[c];
            upper += c < 6 ? card.faceCounts[c] : 0;
         }
      }

      return upper >= 63 ? total + 35 : total;
   }

   /** The total of the player whose turn it is. */
   public static void drawTotal(DiceGameScreen screen) {
      if(screen.screenState == 2) {
         MediaNode text = new MediaNode(screen.headerText, 0);
         appendBytes(new MediaNode(totalOf(screen.root.game.players.card), 0).data, text);
         setText(text, screen.rightNode);
      }
   }

   public static void setBlinkFrame(int frame, Panel label) {
      label.frame = frame;
      setShown(frame == 0, label);
   }

   /** The table shows the scores of the player whose turn it is, and no options; every label is shown. */
   public static void showCardScores(DiceGameScreen screen) {
      if(screen.screenState != 2) {
         buildScoreRows(screen);
         return;
      }

      int[] card = screen.root.game.players.card.faceCounts;
      for(int c = 0; c < screen.root.game.categoryCount; ++c) {
         Panel slot = (Panel)screen.slotSprites[c];
         setFont(screen.hintNode.font, slot);
         setText(card[c] >= 0 ? new MediaNode(card[c], 0) : new MediaNode(0), slot);
         setBlinkFrame(0, (Panel)screen.labelNodes[c]);
      }
   }

   /** A held die shows its box. */
   public static void showHold(boolean held, int index, DiceGameScreen screen) {
      setShown(held, screen.markSprites[index]);
   }

   public static void showTitle(DiceGameScreen screen) {
      setText(screen.root.game.players.card.name, screen.selectNode);
   }

   /** The dice show their values by their pips; in kind 1 in their colours. */
   public static void refreshDice(DiceGameScreen screen) {
      GameState dice = screen.root.game.dice;
      MediaNode[] colours = {screen.scoreFont, screen.colourFonts[0], screen.colourFonts[1]};
      for(int d = 0; d < 5; ++d) {
         int pips = PIPS[dice.diceValues[d]];
         for(int k = 0; k < 7; ++k) {
            Panel pip = (Panel)screen.pipSprites[d * 7 + k];
            setShown((pips >> k & 1) != 0, pip);
            if(pip.font != colours[dice.diceStyles[d]]) {
               setFont(colours[dice.diceStyles[d]], pip);
            }
         }
      }
   }

   // the pips of each face: 0 top left, 1 top right, 2 middle left, 3 centre, 4 middle right, 5 bottom left, 6 bottom right
   private static final int[] PIPS = {0, 8, 65, 73, 99, 107, 119};

   /** After a roll, once the dice are at rest: the table takes the roll in (takeRoll). */
   public static boolean rollSettled(DiceGameScreen screen) {
      GameState game = screen.root.game;
      if(isPhoneTurn(game)) {
         return screen.animDone && !game.paused && game.step == 3 && !screen.rollPending;
      }

      return screen.animDone && screen.dialogOpen >= 0;
   }

   /**
    * The roll is taken in: a person may hold dice, roll again (up to three rolls) or score, and
    * sees what each free category would score; the phone goes on with what it chose.
    */
   public static void takeRoll(DiceGameScreen screen) {
      GameState game = screen.root.game;
      setShown(screen.dialogOpen == 0, screen.pointerSprite);
      screen.dialogOpen = -1;
      screen.rollAllowed = true;
      refreshDice(screen);
      if(isPhoneTurn(game)) {
         screen.rollPending = true;
         return;
      }

      setEnabled(true, screen.leftSoftKey);
      setEnabled(true, screen.rightSoftKey);
      setEnabled(true, screen.targetNode);
      setEnabled(game.count < 3, screen.rollNode);
      drawKeyHint(screen);
      // the scored categories show their scores, the free ones what they would score
      showCardScores(screen);
      int[] card = game.players.card.faceCounts;
      for(int c = 0; c < game.categoryCount; ++c) {
         if(card[c] < 0) {
            Panel slot = (Panel)screen.slotSprites[c];
            setFont((MediaNode)getObject(79, screen.set), slot);
            setText(new MediaNode(scoreWithJoker(c + 1, game), 0), slot);
         }
      }

      Panel rows = screen.activePanel;
      if(!((Panel)rows.children[rows.selectedIndex]).selectable) {
         selectChild(2, true, rows);
      }
   }

   /** Shows or hides the left (or right) soft key. */
   public static void showSoftKey(boolean right, boolean shown, DiceGameScreen screen) {
      setShown(shown, right ? screen.rightSoftKey : screen.leftSoftKey);
   }

   /** While the roll button has the focus, the dice it would roll are marked. */
   public static void markRolledDice(boolean highlighted, DiceGameScreen screen) {
      boolean[] held = screen.root.game.dice.held;
      for(int d = 0; d < 5; ++d) {
         setShown(highlighted && !held[d], screen.holdSprites[d]);
      }
   }

   /** The focus left the dice: no die is pointed at. */
   public static void clearPointer(Panel dice, DiceGameScreen screen) {
      setShown(false, screen.pointerSprite);
   }

   /** The hint line alternates the roll count and a help line. */
   public static void showHint(DiceGameScreen screen) {
      if(screen.blinkPhase == 0 || screen.root.game.count == 0) {
         drawKeyHint(screen);
      } else {
         setText(screen.hintText, screen.hintNode);
      }
   }

   /** The hint line: "Roll n of 3". */
   public static void drawKeyHint(DiceGameScreen screen) {
      MediaNode text = new MediaNode(screen.titleText, 0);
      text.data[screen.diceIndex] = new MediaNode(screen.root.game.count, 0).data[0];
      setText(text, screen.hintNode);
   }

   /** soft: the right soft key's words become text; else the hint line's. */
   public static void showLabel(boolean soft, MediaNode text, DiceGameScreen screen) {
      if(soft) {
         setText(text, (Panel)screen.rightSoftKey.firstChild);
      } else {
         setText(text, screen.hintNode);
      }
   }

   /** The dice at rest show their rolled faces. */
   public static void animateDice(DiceGameScreen screen) {
      refreshDice(screen);
   }

   /** The table opens: the dice can be chosen only once they are rolled; the focus is on the roll button. */
   public static void prepareRoll(DiceGameScreen screen) {
      GameState game = screen.root.game;
      setEnabled(game.count > 0, screen.targetNode);
      setShown(false, screen.pointerSprite);
      setEnabled(!isPhoneTurn(game) && game.count > 0 && game.count < 3, screen.rollNode);
      selectChild(1, true, screen.activePanel);
   }

   /** The pointer moves under the die. */
   public static void attachPointer(Panel die, Node pointer) {
      int x = 0;
      for(Node node = die; node != null; node = node.parent) {
         x += node.posX;
      }

      for(Node node = pointer.parent; node != null; node = node.parent) {
         x -= node.posX;
      }

      pointer.posX = (short)x;
      setShown(true, pointer);
   }

   /**
    * Fire on a die (group 6) holds or frees it between rolls; on a category (group 7) scores it
    * when it is free, and the turn ends.
    */
   public static boolean handleDieKey(Node dispatcher, int param, DiceGameScreen screen) {
      if(screen.screenState == 6 && ((Panel)dispatcher).groupId == 9) {
         scoreChosen(screen);
         return true;
      } else if(screen.screenState != 2) {
         return false;
      }

      GameState game = screen.root.game;
      Panel button = (Panel)dispatcher;
      boolean open = !isPhoneTurn(game) && game.count > 0 && !game.paused && screen.animDone && game.step == 3;
      if(button.groupId == 6) {
         int d = indexIn(button, screen.targetNode);
         if(open && game.count < 3) {
            boolean[] held = game.dice.held;
            held[d] = !held[d];
            setShown(held[d], screen.lockSprites[d]);
            showHold(held[d], d, screen);
         }
      } else if(button.groupId == 7 && open) {
         int category = indexIn(button, screen.activePanel) - 1;
         if(game.players.card.faceCounts[category - 1] >= 0) {
            setText(screen.subtitleText, screen.hintNode);
         } else {
            scoreCategory(category, screen);
            drawTotal(screen);
            showCardScores(screen);
            setEnabled(false, screen.rollNode);
            screen.rollPending = true;
         }
      }

      return true;
   }

   private static int indexIn(Node item, Panel list) {
      for(int i = 0; i < list.childCount; ++i) {
         if(list.children[i] == item) {
            return i;
         }
      }

      return -1;
   }

   /** A category that gains the focus tells its name, or that it is scored. */
   public static boolean describeCategory(Node dispatcher, int param, DiceGameScreen screen) {
      if(screen.screenState != 2 || ((Panel)dispatcher).groupId != 7) {
         return false;
      }

      clearPointer(screen.targetNode, screen);
      int category = indexIn(dispatcher, screen.activePanel) - 2;
      boolean scored = screen.root.game.players.card.faceCounts[category] >= 0;
      setText(scored ? screen.subtitleText : screen.labelTexts[category], screen.hintNode);
      return true;
   }

   /**
    * The phone's choice after each of its rolls: it scores when its third roll is made or the dice
    * score 25 or more in a free category (rollsLeft, the best one; with nothing worth more than 0,
    * the first free of a fixed order), else it holds the dice of its most frequent face.
    */
   public static void choosePhoneMove(GameState game) {
      if(!isPhoneTurn(game)) {
         return;
      }

      GameState dice = game.dice;
      int[] card = game.players.card.faceCounts;
      int best = 0;
      int bestScore = -1;
      for(int c = 1; c <= 13; ++c) {
         int score = scoreWithJoker(c, game);
         if(card[c - 1] < 0 && score > bestScore) {
            best = c;
            bestScore = score;
         }
      }

      if(game.count >= 3 || bestScore >= 25) {
         if(bestScore == 0) {
            for(int i = SACRIFICE.length - 1; i >= 0; --i) {
               best = card[SACRIFICE[i] - 1] < 0 ? SACRIFICE[i] : best;
            }
         }

         game.rollsLeft = best;
         return;
      }

      int face = 1;
      for(int v = 1; v <= 6; ++v) {
         if(dice.faceCounts[v] >= dice.faceCounts[face]) {
            face = v;
         }
      }

      for(int i = 0; i < 5; ++i) {
         dice.held[i] = dice.diceValues[i] == face;
      }

      game.rollsLeft = 0;
   }

   // the categories that the phone gives up first when nothing scores
   private static final int[] SACRIFICE = {1, 12, 2, 11, 3, 8, 10, 9, 7, 4, 5, 6, 13};

   public static void rewind(T9Input timeline) {
      timeline.timer = 0;
      for(int i = 0; i < timeline.channels.length; ++i) {
         timeline.channels[i].offset = -1;
      }
   }

   /** Starts channel index of the roll animation at its time offset, unless its die is held. */
   public static void startChannel(boolean held, int offset, int index, DiceGameScreen screen) {
      Channel channel = (Channel)getObject(index, screen.set);
      if(!held) {
         channel.target.animate(channel.type, false, channel);
         channel.offset = offset;
      }
   }

   /** Each started channel takes its value at its own time (timer + offset). */
   public static void playTimeline(T9Input timeline) {
      for(int i = 0; i < timeline.channels.length; ++i) {
         Channel channel = timeline.channels[i];
         if(channel.offset >= 0) {
            int t = timeline.timer + channel.offset;
            int[] keys = channel.keys;
            int value = keys[keys.length - 1];
            for(int k = 2; k < keys.length; k += 2) {
               if(t < keys[k]) {
                  value = keys[k - 1] + (keys[k + 1] - keys[k - 1]) * Math.max(0, t - keys[k - 2]) / (keys[k] - keys[k - 2]);
                  break;
               }
            }

            channel.buffer[0] = value;
            channel.target.animate(channel.type, true, channel);
         }
      }
   }

   /** Types 0 and 1 move a node (x, y): load sets it from the channel, else its base is saved. */
   public static void moveByChannel(int type, boolean load, Channel channel, Panel panel) {
      if(type > 1) {
         return;
      }

      if(load) {
         int value = channel.mode != 0 ? mergeValues(channel.buffer[4], channel.buffer[0]) : channel.buffer[0];
         setRect(type == 0 ? (short)value : panel.posX, type == 1 ? (short)value : panel.posY, panel.width, panel.height, panel);
      } else {
         channel.buffer[4] = type == 0 ? panel.posX : panel.posY;
      }
   }

   public static int mergeValues(int base, int value) {
      return base + value;
   }

   /** After a turn scored on the scorecard, the next player's turn goes on at the dice table. */
   public static void returnToTable(int n, DiceGameScreen screen) {
      selectPage((byte)10, screen.root);
   }

   public static void moveFocus(Panel from, Panel to, DiceGameScreen screen) {
      focus(to);
      invalidateNode(to);
   }

   /** The player chosen in the names' row shows in the highlighted font. */
   public static void showChosenPlayer(Panel panel, DiceGameScreen screen) {
      for(int p = 0; p < panel.childCount; ++p) {
         Panel name = (Panel)((Panel)panel.children[p]).firstChild;
         setFont(p == panel.selectedIndex ? screen.highlightFont : screen.plainFont, name);
      }
   }

   /** A cell of the scorecard: player p's row (0-12 the categories, 13 the upper bonus, 14 the total). */
   private static Panel cell(DiceGameScreen screen, int p, int row) {
      return (Panel)childAt(row, (Panel)childAt(p, (Panel)childAt(0, screen.namesNode)));
   }

   /**
    * Every player's name, scores, upper bonus and total; at the end (step 6) the title and the
    * winner.
    */
   public static void buildScoreRows(DiceGameScreen screen) {
      GameState game = screen.root.game;
      int winner = 0;
      for(int p = 0; p < game.playerCount; ++p) {
         GameState card = game.players.cards[p];
         setText(card.name, (Panel)((Panel)screen.namesNode.children[p]).firstChild);
         int upper = 0;
         for(int c = 0; c < 13; ++c) {
            Panel cell = cell(screen, p, c);
            setFont(screen.scoreFont, cell);
            setText(card.faceCounts[c] >= 0 ? new MediaNode(card.faceCounts[c], 0) : new MediaNode(0), cell);
            upper += c < 6 && card.faceCounts[c] > 0 ? card.faceCounts[c] : 0;
         }

         setText(new MediaNode(upper >= 63 ? 35 : 0, 0), cell(screen, p, 13));
         setText(new MediaNode(totalOf(card), 0), cell(screen, p, 14));
         winner = totalOf(card) > totalOf(game.players.cards[winner]) ? p : winner;
      }

      for(int p = game.playerCount; p < 4; ++p) {
         setEnabled(false, (Panel)screen.namesNode.children[p]);
      }

      showChosenPlayer(screen.namesNode, screen);
      if(screen.namesNode.selectedIndex == game.players.count) {
         updateOptions(screen);
      }

      if(game.step == 6) {
         MediaNode text = new MediaNode(screen.titleText, 0);
         appendBytes(game.players.cards[winner].name.data, text);
         setText(text, screen.hintNode);
      }
   }

   /** The player whose turn it is sees in grey what each free category would score. */
   public static void updateOptions(DiceGameScreen screen) {
      GameState game = screen.root.game;
      if(game.count == 0 || game.step == 6) {
         return;
      }

      int p = game.players.count;
      for(int c = 0; c < 13; ++c) {
         if(game.players.card.faceCounts[c] < 0) {
            Panel cell = cell(screen, p, c);
            setFont((MediaNode)getObject(270, screen.set), cell);
            setText(new MediaNode(scoreWithJoker(c + 1, game), 0), cell);
         }
      }
   }

   /**
    * On the scorecard, the category chosen is scored for the player whose turn it is, once rolled,
    * when it is free and the player is a person looking at their own column.
    */
   private static void scoreChosen(DiceGameScreen screen) {
      GameState game = screen.root.game;
      int category = screen.activePanel.selectedIndex + 1;
      if(game.count > 0 && game.step == 3 && !game.paused && !isPhoneTurn(game) && screen.namesNode.selectedIndex == game.players.count
            && game.players.card.faceCounts[category - 1] < 0) {
         scoreCategory(category, screen);
         buildScoreRows(screen);
      }
   }

   /** A person scores category: the Five of a Kind bonus first, then the score; the turn ends. */
   private static void scoreCategory(int category, DiceGameScreen screen) {
      GameState game = screen.root.game;
      game.rollsLeft = category;
      awardJokerBonus(screen);
      setCategoryScore(category, scoreWithJoker(category, game), game);
   }

   /** The first player still without a name whom the phone plays (phone) or a person plays; -1 for none. */
   public static int unnamedPlayer(boolean phone, GameState game) {
      for(int i = 0; i < game.playerCount; ++i) {
         GameState card = game.players.cards[i];
         if(card.phone == phone && currentChar(card.name) == 0) {
            return i;
         }
      }

      return -1;
   }

   public static void chooseItem(Panel panel, int index) {
      setIndex(index, panel);
   }
}
