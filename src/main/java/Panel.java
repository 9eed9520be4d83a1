/**
 * The byte state, fixed by the constructor, picks the branch taken by tick, resolveTarget,
 * handleCommand, setActive, animate, onShow, onHide, load and paint. States 0 and 6 act as lists:
 * 0 moves a selection and 6 scrolls a view on key commands. State 5 forwards focus to a stored
 * child, 1 draws and saves a frame of a painter layer, 4 draws a background image and 7 draws text
 * in one or many lines. State 2 prepares record stores and attaches the first screen, and states
 * other than 1, 4 and 7 paint their children shifted by speed and margin. Most work is delegated
 * to static GameState helpers acting on the public fields.
 */
public class Panel extends Node {
   /**
    * Selects the branch taken by every dispatching method below and is set only from the
    * constructor's type argument.
    */
   public byte state;
   public Panel view;
   public Agent screen;
   public Node pendingNode;
   public Panel prevNeighbor;
   public Panel nextNeighbor;
   public boolean enabled;
   /**
    * When painting children this is the vertical content offset; in multi-line text it is the line
    * count, which is why state 7 and the first constructor start it at 1.
    */
   public short margin;
   /**
    * When painting children this is the horizontal content offset; in multi-line text it is the
    * index of the first line drawn.
    */
   public short speed;
   public boolean skipUnfocused;
   public byte groupId;
   public short[] lineWidths;
   public short[] lineStarts;
   public GameState game;
   public SoundController sound;
   public GameState settings;
   /**
    * Navigation and the shortcut lookup cast each entry to Panel, so a list in state 0 or 5 needs
    * Panel children.
    */
   public Node[] children;
   /**
    * In state 7, onHide compares this with width, and a difference triggers a text relayout.
    */
   public short lastValue;
   public byte shortcutKey;
   /**
    * Holds one value, created only for state 1, and applyValue fills it when loading from a
    * channel.
    */
   public int[] valueBuffer;
   public Node firstChild;
   /**
    * Bounds every loop over children; when it is zero or less, navigation keys are consumed
    * without moving anything.
    */
   public int childCount;
   /**
    * Returned by resolveTarget in state 5 and read from the stream by load; Node.setActive clears
    * the root panel's copy on deactivation.
    */
   public Node activeChild;
   public Layer background;
   public Layer painter;
   /**
    * Frame number in state 1: paint draws it and applyValue stores it in the upper 16 bits of a
    * channel slot.
    */
   public int index;
   /**
    * Minus one means no selection; any other value indexes children directly.
    */
   public int selectedIndex;
   public MediaNode sheet;
   public MediaNode text;
   public MediaNode font;
   public MediaNode[] sets;
   public MediaNode extra;
   public byte[] extraBytes;
   public byte slot;
   public byte columns;
   public byte alignment;
   public byte[] chosenItems;
   /**
    * A parent list reads this to decide whether navigation or a shortcut key may land on this
    * panel; in state 5 it also gates returning activeChild.
    */
   public boolean selectable;
   /**
    * When set, the default paint draws children only inside the overlap of the layer clip and this
    * panel's content rectangle.
    */
   public boolean clipChildren;
   public boolean wrap;
   public boolean pressed;
   public byte mark;
   public int frame;

   /**
    * States 2 and 8 swallow ticks. Every other state passes them to the base handler.
    */
   public void tick(int time, int elapsed) {
      switch(this.state) {
      case 2:
      case 8:
         return;
      default:
         super.tick(time, elapsed);
      }
   }

   /**
    * In state 0 the target descends recursively through the selected child, and a selectedIndex of
    * -1 stops the descent here. State 5 yields the active child only while selectable is set.
    */
   public final Node resolveTarget() {
      switch(this.state) {
      case 0:
         Node selected;
         if(this.selectedIndex != -1) {
            // No range check is made, so a non-negative selectedIndex must be below
            // children.length.
            Node child = this.children[this.selectedIndex];
            selected = child.resolveTarget();
         } else {
            selected = this;
         }

         return selected;
      case 5:
         Node focused;
         if(this.selectable && this.activeChild != null) {
            focused = this.activeChild;
         } else {
            focused = this;
         }

         return focused;
      default:
         return super.resolveTarget();
      }
   }

   /**
    * States 0 and 6 go to list navigation, 5 to the toggle handler, and the rest to Node, whose
    * version returns false.
    */
   public boolean handleCommand(Node source, int command, int key) {
      boolean handled;
      switch(this.state) {
      case 0:
      case 6:
         handled = this.handleNavigation(source, command, key);
         break;
      case 5:
         handled = this.handleToggle(source, command, key);
         break;
      default:
         handled = super.handleCommand(source, command, key);
      }

      return handled;
   }

   /**
    * States 1, 4 and 7 use Node's version, which acts only on deactivation; every other state also
    * pushes the flag to each child and sends a notification.
    */
   public final void setActive(boolean active) {
      switch(this.state) {
      case 1:
      case 4:
      case 7:
         super.setActive(active);
         break;
      default:
         this.propagateActive(active);
      }

   }

   /**
    * Only state 1 stores and restores its own value. Other states use GameState.moveByChannel.
    */
   public final void animate(int type, boolean load, Channel channel) {
      if(this.state != 1) {
         GameState.moveByChannel(type, load, channel, this);
      } else {
         // Only type 7 is handled locally by applyValue; other types still reach moveByChannel
         // from there.
         this.applyValue(type, load, channel);
      }
   }

   public final void onShow() {
      if(this.state != 7) {
         super.onShow();
      } else {
         this.refreshOnShow();
      }

   }

   public final void onHide() {
      if(this.state != 7) {
         super.onHide();
      } else if(this.enabled && this.lastValue != this.width) {
         GameState.layoutText(this);
      }

   }

   /**
    * Each case reads from source one value after another, so the order of the calls fixes which
    * stream value lands in which field.
    */
   public void load(MediaNode source) {
      switch(this.state) {
      case 0:
         GameState.loadList(source, this);
         int initialIndex = GameState.readCount(source);
         this.skipUnfocused = GameState.readBoolean(source);
         this.wrap = GameState.readBoolean(source);
         // A negative count skips setIndex, so load does not pick a child itself.
         if(initialIndex >= 0) {
            GameState.setIndex(initialIndex, this);
         }
         break;
      case 1:
         this.background = null;
         this.loadPanel(source);
         this.painter = (Layer)GameState.readValue((short)-57, true, false, source);
         this.index = GameState.readCount(source);
         GameState.setFrame(this.index, this);
         break;
      case 4:
         this.loadPanel(source);
         break;
      case 5:
         this.loadGroup(source);
         // With this child and a true selectable flag read next, resolveTarget in state 5 returns
         // the child instead of the panel.
         this.activeChild = (Node)GameState.readValue((short)-58, true, false, source);
         this.selectable = GameState.readBoolean(source);
         this.enabled = GameState.readBoolean(source);
         this.wrap = GameState.readBoolean(source);
         this.shortcutKey = GameState.readSignedByte(source);
         this.mark = GameState.readSignedByte(source);
         break;
      case 6:
         GameState.loadList(source, this);
         break;
      case 7:
         this.loadBoard(source);
         break;
      default:
         this.loadGroup(source);
      }

   }

   public final boolean handleToggle(Node source, int command, int key) {
      // Commands -122 to -120 whose low key byte is 17 set the highlight, passing false for -122
      // and true for -121 or -120, and are consumed.
      if(-122 <= command && command <= -120 && (byte)key == 17) {
         GameState.setHighlighted(command != -122, this);
         return true;
      }

      return super.handleCommand(source, command, key);
   }

   public final boolean handleNavigation(Node source, int command, int key) {
      // This command lays out the children and is always consumed.
      if(command == -115) {
         GameState.layoutChildren(this);
         return true;
      }

      if(-122 <= command && command <= -120) {
         int step = 0;
         // Only the low byte of key is compared with the key codes.
         byte keyCode = (byte)key;
         // enabled panels navigate with the horizontal keys, others with the vertical ones
         if(this.enabled) {
            if(keyCode == 15) {
               step = -1;
            } else if(keyCode == 16) {
               step = 1;
            }
         } else if(keyCode == 13) {
            step = -1;
         } else if(keyCode == 14) {
            step = 1;
         }

         if(step != 0) {
            // With no children the key is consumed here, so the walk below never indexes an empty
            // array.
            if(this.childCount <= 0) {
               return true;
            }

            // The highlight goes to the neighbor in the step direction, false for -122 and true
            // otherwise; prevNeighbor is then used unchecked, so both neighbors must be set
            // together.
            if(this.nextNeighbor != null) {
               Panel neighbor;
               if(step == 1) {
                  neighbor = this.nextNeighbor;
               } else {
                  neighbor = this.prevNeighbor;
               }

               boolean highlighted = -122 != command;
               GameState.setHighlighted(highlighted, neighbor);
            }

            // Only command -120 moves the selection; -122 and -121 update the neighbor highlight
            // and then try shortcut keys.
            if(command == -120) {
               boolean moved;
               if(this.state != 6) {
                  int start = this.selectedIndex;
                  int position = start;
                  int count = this.childCount;
                  // With wrap set, the index wraps around and the walk ends once it returns
                  // to the start. With it unset, the walk stops at the first or last child. With
                  // skipUnfocused set, children whose selectable is false are stepped over.
                  boolean wrap = this.wrap;
                  boolean skipUnfocused = this.skipUnfocused;

                  // Without wrap, with count 3, start 2 and step 1, position 3 is clamped to 0,
                  // differs from 3, and is set back to 2, so the last child stays selected. With
                  // wrap, start 2 and step 1, the walk checks 0 then 1 and stops at the first
                  // selectable child or on returning to 2.
                  do {
                     position += step;
                     int unclamped = position;
                     if(position < 0) {
                        position = count - 1;
                     }

                     if(position >= count) {
                        position = 0;
                     }

                     if(wrap) {
                        if(position == start) {
                           break;
                        }
                     } else if(position != unclamped) {
                        position = unclamped - step;
                        break;
                     }
                  } while(skipUnfocused && !((Panel)this.children[position]).selectable);

                  // selectChild runs even when the walk ends on the starting index.
                  GameState.selectChild(position, true, this);
                  moved = true;
               } else {
                  // Step +1 picks the first child whose extent[1] is positive, and step -1 the
                  // last child whose extent[1] is negative, both measured against view.
                  int found = -1;
                  short[] extent = new short[2];
                  Node[] items = this.children;
                  if(step == 1) {
                     for(int i = 0; i < this.childCount; ++i) {
                        GameState.locateChild(extent, items[i], true, this.view);
                        if(extent[1] > 0) {
                           found = i;
                           break;
                        }
                     }
                  } else {
                     for(int i = this.childCount - 1; i >= 0; --i) {
                        GameState.locateChild(extent, items[i], false, this.view);
                        if(extent[1] < 0) {
                           found = i;
                           break;
                        }
                     }
                  }

                  if(found >= 0) {
                     Node target = items[found];
                     // When stateMatches accepts the child's state against 7, the view scrolls by
                     // one line height, taken from the font's first table entry, in the step
                     // direction instead of jumping to the whole child.
                     if(target instanceof Panel && GameState.stateMatches(((Panel)target).state, (byte)7)) {
                        GameState.scrollBy((short)0, (short)(step * ((Panel)items[found]).font.table[0]), this.view);
                     } else {
                        GameState.scrollToChild(items[found], step == 1, this.view);
                     }

                     if(this.state == 6) {
                        GameState.updateScroll(this);
                     }

                     moved = true;
                  } else {
                     // When nothing is found the command falls through to the base handler,
                     // because the shortcut key lookup below is skipped in state 6.
                     moved = false;
                  }
               }

               if(moved) {
                  return true;
               }
            }
         }

         // a key matching a child's shortcutKey selects that child directly
         if(this.state != 6) {
            for(int i = 0; i < this.childCount; ++i) {
               Panel child = (Panel)this.children[i];
               // With skipUnfocused set, unselectable children cannot be picked by shortcut key either.
               if(!child.selectable && this.skipUnfocused || keyCode != child.shortcutKey) {
                  continue;
               }

               GameState.selectChild(i, true, this);
               // The matched child itself, not a neighbor, receives the highlight, false for -122
               // and true otherwise.
               boolean highlighted = -122 != command;
               GameState.setHighlighted(highlighted, child);
               return true;
            }
         }

         // Key commands not consumed above reach Node, which returns false, so an outer handler
         // can still act on them.
         return super.handleCommand(source, command, key);
      }

      return super.handleCommand(source, command, key);
   }

   /**
    * Deactivation first clears the root's active child through Node, then the flag is passed down
    * the firstChild and nextSibling chain, so child panels in other states recurse further. The
    * notification follows with 1 for active and 0 for inactive.
    */
   public final void propagateActive(boolean active) {
      super.setActive(active);

      for(Node child = this.firstChild; child != null; child = child.nextSibling) {
         child.setActive(active);
      }

      int flag;
      if(active) {
         flag = 1;
      } else {
         flag = 0;
      }

      GameState.notifyActive(this, -123, flag, this);
   }

   /**
    * Loading copies buffer slot 0 into valueBuffer, merging in slot 4 when channel.mode is
    * non-zero, and sets the frame from the upper 16 bits. Saving writes index shifted left by 16
    * into slot 4. Example: index 3 is saved as 196608 and restored as frame 3.
    */
   public final void applyValue(int type, boolean load, Channel channel) {
      if(type == 7) {
         if(load) {
            int[] values = this.valueBuffer;

            // The loop bounds hold a single value, matching the one-element valueBuffer.
            for(int i = 0; i < 1; ++i) {
               values[i] = channel.buffer[i];
               if(channel.mode != 0) {
                  values[i] = GameState.mergeValues(channel.buffer[4 + i], values[i]);
               }
            }

            // The shift is arithmetic, so a stored value with its top bit set yields a negative
            // frame.
            GameState.setFrame(values[0] >> 16, this);
            return;
         }

         int packed = this.index << 16;
         // Each save builds a fresh array rather than reusing valueBuffer.
         int[] values = GameState.newIntArray(1);
         values[0] = packed;

         for(int i = 0; i < 1; ++i) {
            channel.buffer[4 + i] = values[i];
         }

         return;
      }

      GameState.moveByChannel(type, load, channel, this);
   }

   public final void refreshOnShow() {
      // A visible, enabled text panel is invalidated before the base onShow runs.
      if(this.visible && this.enabled) {
         GameState.invalidateNode(this);
      }

      super.onShow();
   }

   /**
    * Reads the base node fields, the content offsets, the clipping flag, the group id and a child
    * count, then attaches that many nodes in stream order; a count of zero or less attaches none.
    */
   public final void loadGroup(MediaNode source) {
      GameState.readNodeBase(source, this);
      this.speed = GameState.readShort(source);
      this.margin = GameState.readShort(source);
      this.clipChildren = GameState.readBoolean(source);
      this.groupId = GameState.readSignedByte(source);
      short count = GameState.readShort(source);

      for(int i = 0; i < count; ++i) {
         GameState.attachChild(this, (Node)GameState.readValue((short)-58, true, false, source));
      }
   }

   /**
    * Only the background layer is kept; the four booleans and the short after it are read and
    * dropped.
    */
   public final void loadPanel(MediaNode source) {
      GameState.readNodeBase(source, this);
      this.background = (Layer)GameState.readValue((short)-22, true, false, source);
      GameState.readBoolean(source);
      GameState.readBoolean(source);
      GameState.readBoolean(source);
      GameState.readBoolean(source);
      GameState.readShort(source);
   }

   /**
    * Reads text, font, the alignment byte in mark, a dropped short and enabled, then lays out the
    * text; when enabled is false updateTextRows also runs.
    */
   public final void loadBoard(MediaNode source) {
      GameState.readNodeBase(source, this);
      this.text = null;
      this.text = (MediaNode)GameState.readValue((short)12, false, false, source);
      this.font = (MediaNode)GameState.readValue((short)16, false, false, source);
      this.mark = GameState.readSignedByte(source);
      GameState.readShort(source);
      this.enabled = GameState.readBoolean(source);
      GameState.layoutText(this);
      if(!this.enabled) {
         GameState.updateTextRows(this);
      }

   }

   /**
    * Attaches the new panel under parent and sets its rectangle, font and text, but runs none of
    * the per-state setup of the other constructor.
    */
   public Panel(Panel parent, MediaNode caption, MediaNode label, short x, short y, short w, short h, byte newMark, int type) {
      this.state = (byte)type;
      this.margin = 1;
      GameState.attachChild(parent, this);
      GameState.setRect(x, y, w, h, this);
      GameState.setFont(caption, this);
      GameState.setText(label, this);
      // mark starts at 0, so a newMark of 0 leaves the node without an invalidation.
      if(this.mark != newMark) {
         this.mark = newMark;
         GameState.invalidateNode(this);
      }
   }

   /**
    * Sets per-state defaults only; unlike the other constructor it attaches the panel to no
    * parent.
    */
   public Panel(int type) {
      this.state = (byte)type;
      switch(type) {
      case 0:
         // enabled is set true and then false, so a state 0 list ends up navigating with key codes
         // 13 and 14.
         this.groupId = -1;
         this.children = null;
         this.enabled = true;
         this.selectedIndex = -1;
         this.skipUnfocused = true;
         this.enabled = false;
         return;
      case 1:
         // applyValue writes into this buffer when loading, so state 1 creates it up front.
         this.valueBuffer = GameState.newIntArray(1);
         return;
      case 2:
         GameState.resetGame(this);
         this.sets = new MediaNode[30];
         this.chosenItems = new byte[24];
         MediaNode target = new MediaNode(0);
         this.sheet = new MediaNode(GameState.attachStore(GameState.openStore("YahtzeeDlx").handle, target), 2);
         this.childCount = -1;
         this.columns = 4;
         this.sound = new SoundController(this);
         this.settings = new GameState(0);
         boolean stored;
         // Saved data is loaded only when the four stores named by storeName 0 to 3 all exist;
         // otherwise stores 2 and 3 are written afresh.
         if(GameState.recordStoreExists(GameState.storeName((byte)2)) && GameState.recordStoreExists(GameState.storeName((byte)3))
               && GameState.recordStoreExists(GameState.storeName((byte)1)) && GameState.recordStoreExists(GameState.storeName((byte)0))) {
            stored = true;
         } else {
            stored = false;
         }

         if(stored) {
            GameState.loadRecordFor((byte)0, this);
         } else {
            // create empty records before saving the initial state
            MediaNode first = new MediaNode(GameState.storeName((byte)2), (byte)1, 11);
            // If first.opened is false, nothing more is written and neither state is saved.
            if(first.opened) {
               // Each new store gets the int 6 and then zero bytes, 80 for store 2 and 220 for
               // store 3.
               GameState.writeInt(6, first);

               for(int i = 0; i < 80; ++i) {
                  GameState.writeByte((byte)0, first);
               }

               GameState.closeStore(first);
               MediaNode second = new MediaNode(GameState.storeName((byte)3), (byte)1, 11);
               if(second.opened) {
                  GameState.writeInt(6, second);

                  for(int i = 0; i < 220; ++i) {
                     GameState.writeByte((byte)0, second);
                  }

                  GameState.closeStore(second);
                  // States 0 and 1 are saved only after both stores were opened and filled.
                  GameState.saveStateFor((byte)0, this);
                  GameState.saveStateFor((byte)1, this);
               }
            }
         }

         // The millisecond clock is cut to int before it becomes the canvas start time.
         int now = (int)System.currentTimeMillis();
         GameState.canvas.startTime = now;
         MediaNode shared = GameState.getBuffer();
         if(!shared.opened) {
            shared.opened = true;
         }

         // The first screen is created, added as this panel's child and registered through
         // attachScreen.
         DiceGameScreen screen = new DiceGameScreen(this, (byte)0, (byte)0, 3);
         GameState.attachChild(this, screen);
         GameState.attachScreen((byte)2, screen, -2);
         return;
      case 3:
         this.groupId = -1;
         return;
      case 4:
         return;
      case 5:
         this.groupId = -1;
         return;
      case 6:
         this.groupId = -1;
         this.children = null;
         this.enabled = true;
         return;
      case 7:
         // Empty text and a margin of 1 keep a new board on the single-line path of paint, which
         // needs margin above 1 for many lines.
         this.mark = 0;
         this.text = new MediaNode(0);
         this.margin = 1;
         return;
      default:
         GameState.resetGame(this);
      }
   }

   public void paint(Layer layer) {
      switch(this.state) {
      case 1:
         // Without a painter layer a state 1 panel draws nothing.
         if(this.painter == null) {
            return;
         }

         this.painter.attachTo(this.index, layer, this.posX, this.posY);
         return;
      case 4:
         Layer image = this.background;
         if(image == null) {
            return;
         }

         // The whole panel area is filled from the image's origin, with no scaling done here.
         GameState.drawImage(image, this.posX, this.posY, (short)0, (short)0, this.width, this.height, layer);
         return;
      case 7:
         MediaNode text = this.text;
         MediaNode font = this.font;
         boolean empty;
         // Text whose first element is 0 counts as empty and draws nothing.
         if(text.data[0] == 0) {
            empty = true;
         } else {
            empty = false;
         }

         if(!empty) {
            if(font == null) {
               return;
            }

            // In the multi-line path, margin is the line count and speed the first line shown.
            // lineStarts holds the start of each line and is read up to index margin, so it needs
            // margin + 1 entries. lineWidths holds each line's width, used for alignment.
            if(this.enabled && this.margin > 1) {
               // multi-line text: draw only the rows inside the clip area
               short[] starts = this.lineStarts;
               short lines = this.margin;
               short left = this.posX;
               short top = this.posY;
               short w = this.width;
               short h = this.height;
               short firstLine = this.speed;
               byte align = this.mark;
               short[] widths = this.lineWidths;
               if(font == null) {
                  return;
               }

               short lineHeight = font.table[0];
               short screenX = (short)(left + layer.translateX);
               short translateY = layer.translateY;
               short screenY = (short)(top + translateY);
               boolean insideX;
               // insideX is true only when the whole width fits within the horizontal clip, whose
               // width is read from srcX.
               if(screenX >= layer.clipX && (short)(screenX + w - 1) <= (short)(layer.clipX + layer.srcX - 1)) {
                  insideX = true;
               } else {
                  insideX = false;
               }

               short clipTop = layer.limit;
               short clipBottom = (short)(layer.limit + layer.clipHeight - 1);
               short bottom = (short)(screenY + h - 1);
               int hidden = clipTop - screenY;
               int line = firstLine;
               int visibleStart = screenY;
               if(hidden > 0) {
                  visibleStart = screenY + hidden;
                  line = firstLine + hidden / lineHeight;
               }

               // When skipping passes the last line, no row is visible and nothing is drawn.
               if(line > lines - 1) {
                  return;
               }

               short visibleEnd = bottom;
               if(bottom > clipBottom) {
                  visibleEnd = clipBottom;
               }

               // drawY is back in untranslated panel coordinates and starts at the top of the
               // first drawn row.
               short drawY = (short)(screenY - layer.translateY + (line - firstLine) * lineHeight);
               int rangeTop = visibleStart - translateY;
               int rangeBottom = visibleEnd - translateY;
               int row = line;
               int rowTop = top + (line - firstLine) * lineHeight;
               int rowBottom;

               do {
                  rowBottom = rowTop + lineHeight;
                  boolean fullyVisible;
                  // dirty is true only for rows wholly inside both the horizontal and vertical
                  // clip; partly visible rows are drawn with it false.
                  if(insideX && rowTop >= rangeTop && rowBottom - 1 <= rangeBottom) {
                     fullyVisible = true;
                  } else {
                     fullyVisible = false;
                  }

                  layer.dirty = fullyVisible;
                  int length = starts[row + 1] - starts[row];
                  GameState.drawText(layer, text, (short)(left + GameState.alignOffset(align, w, widths[row])), drawY, starts[row], length, font);
                  drawY += lineHeight;
                  ++row;
                  rowTop = rowBottom;
               } while(row < lines && rowBottom <= rangeBottom);

               // dirty is reset so later drawing on the layer does not inherit it.
               layer.dirty = false;
               return;
            }

            short left = this.posX;
            short top = this.posY;
            short w = this.width;
            short h = this.height;
            byte align = this.mark;
            int length = GameState.textLength(this.text.data);
            // The single-line path reads lineWidths[0], so that array needs at least one entry
            // here too.
            short lineWidth = this.lineWidths[0];
            if(text.data[0] == 0) {
               return;
            }

            short screenX = (short)(left + layer.translateX);
            short screenY = (short)(top + layer.translateY);
            short clipX = layer.clipX;
            short clipY = layer.limit;
            short clipW = layer.srcX;
            short clipH = layer.clipHeight;
            boolean inside;
            if(screenX >= clipX && screenY >= clipY && (short)(screenX + w - 1) <= (short)(clipX + clipW - 1)
                  && (short)(screenY + h - 1) <= (short)(clipY + clipH - 1)) {
               inside = true;
            } else {
               inside = false;
            }

            // Text wholly inside the clip is drawn with dirty set; partly overlapping text is
            // drawn without setting it, and text outside the clip is skipped.
            if(inside) {
               layer.dirty = true;
            } else {
               boolean overlaps;
               if(screenX + w >= clipX && screenY + h >= clipY && clipX + clipW >= screenX && clipY + clipH >= screenY) {
                  overlaps = true;
               } else {
                  overlaps = false;
               }

               if(!overlaps) {
                  return;
               }
            }

            // The text is drawn at top in panel coordinates, shifted right by the alignment offset
            // for this line's width.
            GameState.drawText(layer, text, (short)(left + GameState.alignOffset(align, w, lineWidth)), top, 0, length, font);
            layer.dirty = false;
         }
         return;
      default:
         // Here speed and margin act as content offsets, so children are drawn shifted left and up
         // by them. This translate must be undone by the negated one at the end.
         short offsetX = (short)(this.posX - this.speed);
         short offsetY = (short)(this.posY - this.margin);
         GameState.translate(offsetX, offsetY, layer);
         if(this.clipChildren) {
            // The clip is moved from screen space into the translated content space so it can be
            // compared with the content rectangle starting at speed and margin.
            short clipX = (short)(layer.clipX - layer.translateX);
            short clipY = (short)(layer.limit - layer.translateY);
            short clipW = layer.srcX;
            short clipH = layer.clipHeight;
            short left = this.speed;
            short top = this.margin;
            short w = this.width;
            int clipRight = clipX + clipW;
            int right = left + w;
            int clipBottom = clipY + clipH;
            int bottom = top + this.height;
            // The four steps intersect the two rectangles: a clip from 0 to 100 and content from
            // 20 with width 120 give left 20, right 100 and a visible width of 80.
            if(clipX > left) {
               left = clipX;
            }

            if(clipY > top) {
               top = clipY;
            }

            if(clipRight < right) {
               right = clipRight;
            }

            if(clipBottom < bottom) {
               bottom = clipBottom;
            }

            short visibleW = (short)(right - left);
            short visibleH = (short)(bottom - top);
            // An empty overlap skips the children entirely; otherwise the previous clip values are
            // set back after painting.
            if(visibleW > 0 && visibleH > 0) {
               GameState.setClip(left, top, visibleW, visibleH, layer);
               GameState.paintChildren(layer, this);
               GameState.setClip(clipX, clipY, clipW, clipH, layer);
            }
         } else {
            GameState.paintChildren(layer, this);
         }

         GameState.translate((short)(-offsetX), (short)(-offsetY), layer);
         return;
      }
   }
}
