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
   /** The canvas: bestScores is the root panel, debugEnabled the start time. */
   public static DiceCanvas activeClip;
   /** The MIDlet. */
   public static DiceGame game;

   // Pages: the screen state, the set, the mode and the page that "back" leads to, of each page
   // number: 1 the main menu, 2 the splash, 3 settings, 4 the rules, 5 the title, 6 the language
   // menu, 7 about, 8 the kind of game, 9 the number of players, 10 the dice table, 11 name
   // entry, 12 the new game's warning, 13 person or phone, 14 the scorecard, 20 the results.
   private static final byte[] PAGE_STATES = {-1, 4, 3, 4, 1, 3, 4, 0, 4, 4, 2, 5, 4, 4, 6, -1, -1, -1, -1, -1, 6};
   private static final byte[] PAGE_SETS = {-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 20, -1, -1, -1, -1, -1, 20};
   private static final byte[] PAGE_MODES = {-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0};
   private static final byte[] PAGE_BACK = {-1, 1, 1, 1, 1, 1, 6, 1, 1, 8, 14, 9, 1, 9, 10, 1, 1, 1, 1, 1, 1};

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

   private static final Random random = new Random();
   private static MediaNode buffer;

   // settings
   public boolean assistMode;
   public boolean locked;
   public boolean dirty;
   public byte category;
   // game, dice, players and scorecard
   public int step;
   public int count2;
   public boolean paused;
   public int rollsLeft;
   public byte kind;
   public int playerCount;
   public int childCount;
   public boolean bonusAwarded;
   public GameState parent2;
   public GameState previous;
   public GameState next;
   public GameState parent;
   public GameState nextStage;
   public boolean[] flags;
   public int[] diceValues;
   public int[] diceStyles;
   public int[] bonusValues;
   public int[] bonusScores;
   public int[] faceCounts;

   public GameState(int role) {
      switch(role) {
      case 2:
         this.flags = new boolean[5];
         this.diceValues = new int[5];
         this.diceStyles = new int[5];
         this.bonusValues = new int[15];
         this.bonusScores = new int[4];
         return;
      case 4:
         this.faceCounts = new int[13];
         for(int i = 0; i < 13; ++i) {
            this.faceCounts[i] = -1;
         }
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

   public static void setPosition(short w, short h, Panel panel) {
      setRect(panel.posX, panel.posY, w, h, panel);
   }

   public static void moveBy(short x, short y, Panel panel) {
      setRect(x, y, panel.width, panel.height, panel);
   }

   public static void invalidateNode(Node node) {
      if(activeClip != null) {
         activeClip.dirty = true;
      }
   }

   public static void refreshNode(Node node) {
      invalidateNode(node);
   }

   public static void refreshWidget(Node node) {
      invalidateNode(node);
   }

   /** Shows or hides a node. */
   public static void setDieFlag(boolean shown, Node node) {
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
   public static void setScrollable(boolean enabled, Panel panel) {
      panel.hasFocus = enabled;
      setDieFlag(enabled, panel);
   }

   public static boolean stateMatches(byte state, byte wanted) {
      return state == wanted;
   }

   public static boolean inSameSet(byte state, byte wanted) {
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
      activeClip.bestScores.activeChild = panel;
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
      boolean was = panel.pinned;
      panel.pinned = highlighted;
      if(panel.state == 1) {
         selectItem(highlighted ? 1 : 0, panel);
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

   /** Scrolls view's content, kept between its top and its bottom. */
   public static void scrollBy(short dx, short dy, Panel view) {
      int bottom = 0;
      for(Node child = view.firstChild; child != null; child = child.nextSibling) {
         if(child.posY + child.height > bottom) {
            bottom = child.posY + child.height;
         }
      }

      int y = view.margin + dy;
      if(y > bottom - view.height) {
         y = bottom - view.height;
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
      Panel view = panel.rootPanel;
      if(panel.prevNeighbor != null) {
         setDieFlag(view.margin > 0, panel.prevNeighbor);
      }

      if(panel.nextNeighbor != null) {
         short before = view.margin;
         scrollBy((short)0, (short)1, view);
         boolean more = view.margin != before;
         view.margin = before;
         setDieFlag(more, panel.nextNeighbor);
      }
   }

   // ---- painting ------------------------------------------------------------------------------

   public static void offsetRect(short dx, short dy, Layer layer) {
      layer.cursor = (short)(layer.cursor + dx);
      layer.count = (short)(layer.count + dy);
      layer.graphics.translate(dx, dy);
   }

   /** Sets the clip, given in the current (translated) coordinates. */
   public static void setClip(short x, short y, short w, short h, Layer layer) {
      layer.speed = (short)(x + layer.cursor);
      layer.limit = (short)(y + layer.count);
      layer.srcX = w;
      layer.phase = h;
      layer.graphics.setClip(x, y, w, h);
   }

   public static void notifyChildren(Layer layer, Panel panel) {
      for(Node child = panel.firstChild; child != null; child = child.nextSibling) {
         if(child.visible) {
            child.paint(layer);
         }
      }
   }

   /** Draws the part (sx, sy, w, h) of image at (x, y), no larger than the image. */
   public static void clipRect(Layer image, short x, short y, short sx, short sy, short w, short h, Layer layer) {
      int width = Math.min(w, image.image.getWidth() - sx);
      int height = Math.min(h, image.image.getHeight() - sy);
      if(width > 0 && height > 0) {
         layer.graphics.drawRegion(image.image, sx, sy, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   public static void selectItem(int index, Panel panel) {
      panel.index = index;
      invalidateNode(panel);
   }

   /** Sizes node to w by h and centres it on the screen. */
   public static void startTransition(short w, short h, Node node) {
      setRect((short)((activeClip.getWidth() - w) / 2), (short)((activeClip.getHeight() - h) / 2), w, h, node);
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

   private static Font toFont(MediaNode font) {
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

   public static void setCaption(MediaNode font, Panel panel) {
      panel.sizeInfo = font;
      layoutText(panel);
      invalidateNode(panel);
   }

   public static void setLabelText(MediaNode text, Panel panel) {
      panel.stateData = text != null ? text : new MediaNode(0);
      layoutText(panel);
      if(!panel.enabled) {
         updateTextRows(panel);
      }

      invalidateNode(panel);
   }

   /**
    * Measures the text: one line when enabled is false; else lines broken at '\r' and wrapped at
    * spaces to the width (margin the line count, offsets their starts, the height all lines).
    */
   public static void layoutText(Panel panel) {
      MediaNode font = panel.sizeInfo;
      if(font == null || panel.stateData == null) {
         return;
      }

      Font f = toFont(font);
      byte[] data = panel.stateData.data;
      int length = textLength(data);
      if(!panel.enabled) {
         panel.margin = 1;
         panel.cellWidths = new short[] {(short)textWidth(f, data, 0, length)};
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
      panel.offsets = new short[lines + 1];
      panel.cellWidths = new short[lines];
      for(int i = 0; i < lines; ++i) {
         panel.offsets[i] = (short)((Integer)starts.elementAt(i)).intValue();
      }

      panel.offsets[lines] = (short)length;
      for(int i = 0; i < lines; ++i) {
         int end = panel.offsets[i + 1];
         while(end > panel.offsets[i] && (data[end - 1] == ' ' || data[end - 1] == '\r')) {
            --end;
         }

         panel.cellWidths[i] = (short)textWidth(f, data, panel.offsets[i], end);
      }

      panel.margin = (short)lines;
      panel.lastValue = panel.width;
      panel.height = (short)(lines * font.table[0]);
   }

   /** A one-line text is one line high. */
   public static void updateTextRows(Panel panel) {
      if(panel.sizeInfo != null) {
         panel.height = panel.sizeInfo.table[0];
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
    * scrolled view (rootPanel), the two neighbours, and the items.
    */
   public static void loadState(MediaNode source, Panel panel) {
      readNodeBase(source, panel);
      panel.enabled = readBoolean(source);
      panel.clipChildren = readBoolean(source);
      panel.rootPanel = (Panel)readValue((short)-58, false, false, source);
      panel.prevNeighbor = (Panel)readValue((short)-58, false, false, source);
      panel.nextNeighbor = (Panel)readValue((short)-58, false, false, source);
      attachChild(panel, panel.prevNeighbor);
      attachChild(panel, panel.nextNeighbor);
      if(panel.rootPanel != null && panel.rootPanel.parent == null) {
         attachChild(panel, panel.rootPanel);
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
   public static MediaNode getSprite(byte id, boolean keep, Panel root) {
      MediaNode set = root.frames[id];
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
         if(set.items[line.type] instanceof Panel) {
            sources[line.type] = line;
         }
      }

      for(int i = 0; i < size; ++i) {
         if(sources[i] != null) {
            ((Panel)set.items[i]).load(sources[i]);
         }
      }

      set.dirty = true;
      if(keep) {
         root.frames[id] = set;
      }

      return set;
   }

   /** Makes one object of a set: P and the state for a panel, T text, F font, I image, S sheet, W clip. */
   private static Object createObject(String kind, MediaNode line) {
      switch(kind.charAt(0)) {
      case 'P':
         return new Panel(Integer.parseInt(kind.substring(1)));
      case 'T':
         MediaNode text = toMedia(new String(line.data, line.position + 1, Math.max(0, line.data.length - line.position - 1)).trim());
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
      screen.activePanel = (Panel)getObject(0, screen.loader);
      screen.keepNode = (Panel)getObject(1, screen.loader);
      screen.confirmNode = (Panel)getObject(2, screen.loader);
      attachChild(screen, screen.activePanel);
      attachChild(screen, screen.keepNode);
      attachChild(screen, screen.confirmNode);
   }

   /** Gives the screen's root panel the focus and activates the screen's panels. */
   public static void loadControls(DiceGameScreen screen) {
      focus(screen.activePanel);
      screen.activePanel.setActive(true);
      if(screen.keepNode != null) {
         screen.keepNode.setActive(true);
      }

      if(screen.confirmNode != null) {
         screen.confirmNode.setActive(true);
      }
   }

   /** A menu's panels: the plain and highlighted fonts of set 23 first, then as loadControls. */
   public static void loadPanels(DiceGameScreen screen) {
      MediaNode fonts = getSprite((byte)23, true, screen.context);
      screen.baseText = (MediaNode)getObject(0, fonts);
      screen.faceImage = (MediaNode)getObject(1, fonts);
      loadControls(screen);
   }

   /** The screen's set is let go. */
   public static void releaseResources(DiceGameScreen screen) {
      if(screen.languageCode >= 0) {
         screen.context.frames[screen.languageCode] = null;
      }
   }

   // ---- screens and pages ---------------------------------------------------------------------

   public static void initSimpleScreen(Panel owner, byte left, byte top, DiceGameScreen screen) {
      screen.context = owner;
      setRect(left, top, (short)(activeClip.getWidth() - left), (short)(activeClip.getHeight() - top), screen);
   }

   public static void initScreen(Panel owner, byte left, byte top, DiceGameScreen screen) {
      initSimpleScreen(owner, left, top, screen);
      screen.diceNodes = new Panel[7];
      screen.slotSprites = new Node[17];
   }

   /** Shows screen as page page in mode mode: it is activated and sent -118 (start). */
   public static void attachScreen(byte mode, DiceGameScreen screen, int page) {
      Panel root = screen.context;
      screen.mode = mode;
      root.cache = screen;
      root.index = page;
      screen.setActive(true);
      notifyActive(screen, -118, 0, screen);
   }

   /** Leaves the shown screen (it saves and lets go) and shows page page. */
   public static void selectPage(byte page, Panel root) {
      Agent old = root.cache;
      if(old != null) {
         root.cache = null;
         old.setActive(false);
         removeChild(old, root);
      }

      DiceGameScreen screen = new DiceGameScreen(root, (byte)0, (byte)0, PAGE_STATES[page]);
      screen.languageCode = PAGE_SETS[page];
      attachChild(root, screen);
      attachScreen(PAGE_MODES[page], screen, page);
   }

   /** The whole screen is painted again. */
   public static void updateSelection(boolean all, Panel root) {
      invalidateNode(root);
   }

   /** A scene that is set up is painted. */
   public static void updateSubtotal(DiceGameScreen screen) {
      invalidateNode(screen);
   }

   /** The screen's own clock. */
   public static void tickTimer(int time, int elapsed, DiceGameScreen screen) {
      screen.frameCount += elapsed;
   }

   /** The language code of a two-letter name; 0 for a language the game lacks. */
   public static byte keyCode(String name) {
      return name.equals("en") ? LANGUAGE_ENGLISH : 0;
   }

   /**
    * A menu comes up with the settings' options on their values, the continue item only when a
    * game is saved, and on the item chosen when the page was last left (else its first that can
    * be chosen). Pages of modes 5 and 7 hold their actions back for their first 3000 ms.
    */
   public static void buildScreen(DiceGameScreen screen) {
      Panel root = screen.context;
      Panel list = screen.activePanel;
      showSettings(list, root.model);
      if(list.state == 0) {
         int chosen = root.buffer[root.index] - 1;
         for(int i = 0; i < list.childCount; ++i) {
            Panel item = (Panel)list.children[i];
            if(item.state == 5 && item.mark == ACTION_CONTINUE) {
               setScrollable(savedGame(root) > 0, item);
            }
         }

         if(chosen < 0 || chosen >= list.childCount || !((Panel)list.children[chosen]).hasFocus) {
            chosen = list.selectedIndex;
         }

         for(int i = 0; i < list.childCount && (chosen < 0 || !((Panel)list.children[chosen]).hasFocus); ++i) {
            chosen = i;
         }

         // chosen anew, so that the item hears -127 and shows that it is the chosen one
         setIndex(-1, list);
         selectChild(chosen, true, list);
      }

      if(screen.mode == 5 || screen.mode == 7) {
         screen.rollPending = true;
      }

      updateSubtotal(screen);
   }

   /** Chooses in each option list the option that holds the setting's value. */
   private static void showSettings(Panel panel, GameState settings) {
      for(Node child = panel.firstChild; child != null; child = child.nextSibling) {
         if(child instanceof Panel) {
            Panel item = (Panel)child;
            if(item.state == 5 && item.groupId == 3 && isCurrent(item.mark, settings)) {
               Panel options = item.parent;
               for(int i = 0; i < options.childCount; ++i) {
                  if(options.children[i] == item) {
                     selectChild(i, true, options);
                  }
               }
            }

            showSettings(item, settings);
         }
      }
   }

   /** Whether the action of a setting's option is the value that the setting holds. */
   private static boolean isCurrent(int action, GameState settings) {
      switch(action) {
      case ACTION_SOUND_ON:
         return !settings.dirty;
      case ACTION_SOUND_OFF:
         return settings.dirty;
      case ACTION_ANIMATION_ON:
         return settings.assistMode;
      case ACTION_ANIMATION_OFF:
         return !settings.assistMode;
      case ACTION_PAUSE_SHORT:
         return !settings.locked;
      case ACTION_PAUSE_LONG:
         return settings.locked;
      case ACTION_ENGLISH:
         return settings.category == LANGUAGE_ENGLISH;
      default:
         return false;
      }
   }

   /** The step of the saved game, 0 when none is there to continue (store 2 first, then 3). */
   private static int savedGame(Panel root) {
      for(byte n = 2; n <= 3; ++n) {
         MediaNode stream = new MediaNode(loadIcon(n), (byte)0, 0);
         if(stream.looping && stream.data.length >= 4) {
            int step = (stream.data[0] & 0xff) << 24 | (stream.data[1] & 0xff) << 16 | (stream.data[2] & 0xff) << 8 | stream.data[3] & 0xff;
            if(step != 6) {
               return n;
            }
         }
      }

      return 0;
   }

   /** A button shows whether it is the chosen item: its label takes the highlighted or the plain font. */
   public static void rerollDie(Node node, DiceGameScreen screen) {
      if(!(node instanceof Panel) || ((Panel)node).state != 5 || screen.faceImage == null) {
         return;
      }

      Node label = ((Panel)node).firstChild;
      if(label instanceof Panel && ((Panel)label).state == 7) {
         setCaption(((Panel)node).enabled ? screen.faceImage : screen.baseText, (Panel)label);
      }
   }

   /**
    * An option (group 3) shows only while it is its list's chosen one; a setting's row (group 5)
    * shows the option chosen in its list (child 1).
    */
   public static void updateDieView(Panel panel, DiceGameScreen screen) {
      if(panel.groupId == 3) {
         setDieFlag(panel.enabled, panel);
      } else {
         Panel options = (Panel)childAt(1, panel);
         for(int i = 0; i < options.childCount; ++i) {
            setDieFlag(i == options.selectedIndex, options.children[i]);
         }
      }
   }

   /** A setting's option that gains the focus is taken as the setting's value. */
   public static boolean isUnlocked(Node dispatcher, int param, DiceGameScreen screen) {
      if(dispatcher instanceof Panel && ((Panel)dispatcher).groupId == 3) {
         handleKey(((Panel)dispatcher).mark, screen);
      }

      return true;
   }

   /** A menu screen that is left keeps its chosen item for its next showing, stops listening and lets its set go. */
   public static void onMenuSelect(DiceGameScreen screen) {
      Panel root = screen.context;
      Panel list = screen.activePanel;
      if(list != null && list.state == 0 && root.index >= 0) {
         root.buffer[root.index] = (byte)(list.selectedIndex + 1);
      }

      activeClip.mixer.sink.removeListener(screen);
      releaseResources(screen);
   }

   /** Keys that no panel took: on the intro any key skips, the soft keys act as their buttons. */
   public static boolean changeSetting(byte key, boolean released, DiceGameScreen screen) {
      if(!released) {
         return false;
      }

      if(screen.state2 == 3) {
         screen.rollPending = true;
         return true;
      }

      Panel button = key == 18 ? screen.keepNode : key == 19 ? screen.confirmNode : null;
      if(button != null && button.visible && button.hasFocus) {
         notifyActive(button, -125, 0, button);
         return true;
      }

      return false;
   }

   /** A button's action (its mark). */
   public static boolean handleKey(int action, DiceGameScreen screen) {
      Panel root = screen.context;
      GameState settings = root.model;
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
            MediaNode stream = new MediaNode(loadIcon(n), (byte)1, 4);
            writeInt(6, stream);
            closeStore(stream);
         }

         selectPage((byte)8, root);
         return true;
      case ACTION_CONTINUE:
         screen.rollAllowed = true;
         screen.rollCount = 2;
         return true;
      case ACTION_SAVED_TABLE:
         root.bridge.locked = savedGame(root) == 2;
         root.bridge.bonusAwarded = true;
         selectPage((byte)10, root);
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
         game.destroyApp(true);
         game.notifyDestroyed();
         return true;
      case ACTION_SOUND_ON:
      case ACTION_SOUND_OFF:
         settings.dirty = action == ACTION_SOUND_OFF;
         saveStateFor((byte)0, root);
         return true;
      case ACTION_ANIMATION_ON:
      case ACTION_ANIMATION_OFF:
         settings.assistMode = action == ACTION_ANIMATION_ON;
         saveStateFor((byte)0, root);
         return true;
      case ACTION_PAUSE_SHORT:
      case ACTION_PAUSE_LONG:
         settings.locked = action == ACTION_PAUSE_LONG;
         saveStateFor((byte)0, root);
         return true;
      case ACTION_ENGLISH:
         settings.category = LANGUAGE_ENGLISH;
         saveStateFor((byte)0, root);
         if(root.index == 6) {
            selectPage((byte)5, root);
         }

         return true;
      case ACTION_SELECT:
         Node target = activeClip.bestScores.activeChild.resolveTarget();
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

   public static String loadIcon(byte n) {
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
      target.looping = store != null;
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

   /** Store 0 keeps the settings; store 1 holds 0. */
   public static void saveStateFor(byte n, Panel root) {
      MediaNode stream = new MediaNode(loadIcon(n), (byte)1, 8);
      if(!stream.looping) {
         return;
      }

      GameState settings = root.model;
      switch(n) {
      case 0:
         writeByte(settings.category, stream);
         writeByte((byte)(settings.dirty ? 1 : 0), stream);
         writeByte((byte)(settings.assistMode ? 1 : 0), stream);
         writeByte((byte)(settings.locked ? 1 : 0), stream);
         break;
      case 1:
         writeInt(0, stream);
         break;
      default:
      }

      closeStore(stream);
   }

   public static void loadRecordFor(byte n, Panel root) {
      MediaNode stream = new MediaNode(loadIcon(n), (byte)0, 0);
      if(!stream.looping || stream.data.length == 0) {
         return;
      }

      DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream.data));
      try {
         switch(n) {
         case 0:
            GameState settings = root.model;
            settings.category = in.readByte();
            settings.dirty = in.readBoolean();
            settings.assistMode = in.readBoolean();
            settings.locked = in.readBoolean();
            break;
         default:
         }
      } catch(Exception e) {
      }
   }

   /** A fresh game record with its dice and players. */
   public static void resetGame(Panel panel) {
      GameState game = new GameState(1);
      game.parent2 = new GameState(2);
      game.previous = new GameState(3);
      game.next = new GameState(4);
      game.childCount = 13;
      game.step = 6;
      panel.bridge = game;
   }

   // ---- sound ---------------------------------------------------------------------------------

   /** Plays clip n, unless sound is off; a phone that cannot play it stays silent. */
   public static void playClip(int n, boolean loop, AudioPlayer drawer) {
      MediaNode clip = drawer.clips[n];
      if(clip == null || clip.data == null || drawer.owner.model.dirty) {
         return;
      }

      try {
         if(drawer.player != null) {
            drawer.player.close();
         }

         drawer.player = Manager.createPlayer(new ByteArrayInputStream(clip.data), clip.getMimeType());
         drawer.player.setLoopCount(loop ? -1 : 1);
         drawer.player.start();
      } catch(Throwable e) {
         drawer.player = null;
      }
   }

   /** Vibrates for ms milliseconds. */
   public static void playSound(int ms, AudioPlayer drawer) {
      Display.getDisplay(game).vibrate(ms);
   }

   // ---- the game ------------------------------------------------------------------------------

   public static int nextRandom() {
      return random.nextInt() & 0x7fffffff;
   }

   public static boolean isGameOver(GameState game) {
      return false;
   }

   public static void advance(GameState game) {
   }

   public static void applyDieResult(DiceGameScreen screen) {
   }

   public static int scoreWithJoker(int category, GameState game) {
      return 0;
   }

   public static void setCategoryScore(int category, int score, GameState game) {
   }

   public static void drawTotal(DiceGameScreen screen) {
   }

   public static void setBlinkFrame(int frame, Panel label) {
   }

   public static void enforceRules(DiceGameScreen screen) {
   }

   public static void toggleDieHold(boolean held, int index, DiceGameScreen screen) {
   }

   public static void showTitle(DiceGameScreen screen) {
   }

   public static void refreshDice(DiceGameScreen screen) {
   }

   public static boolean canAutoRoll(DiceGameScreen screen) {
      return false;
   }

   public static void updateView(DiceGameScreen screen) {
   }

   public static void refreshPanels(boolean right, boolean enabled, DiceGameScreen screen) {
   }

   public static void setAllHighlight(boolean highlighted, DiceGameScreen screen) {
   }

   public static void appendLabel(boolean soft, MediaNode text, DiceGameScreen screen) {
   }

   public static void resetInput(T9Input timeline) {
   }

   public static void setCellValue(boolean held, int offset, int index, DiceGameScreen screen) {
   }

   public static void playTimeline(int elapsed, T9Input timeline) {
   }

   public static void dispatchDrag(int type, boolean load, Channel channel, Panel panel) {
   }

   public static int mergeValues(int base, int value) {
      return base + value;
   }

   public static void recountDice(GameState dice) {
   }

   public static void updateRollState(GameState game) {
   }

   public static void drawKeyHint(DiceGameScreen screen) {
   }

   public static void animateDice(DiceGameScreen screen) {
   }

   public static void showHint(DiceGameScreen screen) {
   }

   public static void handleRollKey(int n, DiceGameScreen screen) {
   }

   public static boolean handleDieKey(Node dispatcher, int param, DiceGameScreen screen) {
      return false;
   }

   public static void moveFocus(Panel from, Panel to, DiceGameScreen screen) {
   }

   public static void drawCell(Panel panel, DiceGameScreen screen) {
   }

   public static void buildScoreRows(DiceGameScreen screen) {
   }

   public static void updateOptions(DiceGameScreen screen) {
   }

   public static void highlightPair(Panel panel, DiceGameScreen screen) {
   }

   public static void attachRoller(Panel panel, Node cursor) {
   }

   public static boolean canSelectCell(Node dispatcher, int param, DiceGameScreen screen) {
      return false;
   }

   public static void prepareRoll(DiceGameScreen screen) {
   }

   public static int takeHeldDie(boolean next, GameState game) {
      return 0;
   }

   public static void selectDie(Panel panel, int index) {
      setIndex(index, panel);
   }
}
