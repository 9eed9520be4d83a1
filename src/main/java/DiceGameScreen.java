/**
 * A single Agent serves several screens. The constructor's state is kept in screenState, and every
 * switch in tick, handleKey and setupScene branches on it: 0 to 5, with any other value taking
 * the default branch. tick is called repeatedly and adds delta, the milliseconds elapsed, to
 * the timers, so every threshold below is in milliseconds.
 */
public class DiceGameScreen extends Agent {

    /**
     * Only state 2 and the default state allocate their node arrays here, and their lengths cap
     * what tick may load into them later. labelNodes and labelTexts hold 17, so
     * root.game.categoryCount must not exceed 17. diceNodes and slotSprites are not allocated
     * here and must already exist before resources load.
     */
    public DiceGameScreen(Panel owner, byte left, byte top, int state) {
        // The switch below branches on the int argument, while tick, handleKey and setupScene read
        // this narrowed byte; they agree for arguments 0 to 5, which is the range the javadoc
        // describes.
        screenState = (byte) state;
        switch (state) {
            case 0:
                // State 0 allocates nothing, and its tick returns at once, so this screen only
                // paints and answers keys.
                GameState.initSimpleScreen(owner, left, top, this);
                return;
            case 1:
                GameState.initScreen(owner, left, top, this);
                return;
            case 2:
                // State 2 is the dice table; its arrays are sized for five dice, 35 pip objects
                // and up to 17 category rows.
                GameState.initScreen(owner, left, top, this);
                pipSprites = new Node[35];
                lockSprites = new Node[5];
                diceSprites = new Node[5];
                images = new Layer[3];
                holdSprites = new Node[5];
                markSprites = new Node[5];
                colourFonts = new MediaNode[2];
                diceHints = new MediaNode[5];
                labelTexts = new MediaNode[17];
                labelNodes = new Node[17];
                // rollPending starts true, so the first roll in tick can run once the game reaches
                // step 2.
                rollPending = true;
                // -1 is neither 0 nor 1, the two values tick writes at roll time, so it marks that
                // no roll has recorded the pointer's visibility yet.
                dialogOpen = -1;
                // waitingInput starts true; setupScene later recomputes it from
                // root.game.rollsLeft.
                waitingInput = true;
                blinkPhase = 0;
                // Slots stay empty until tick fetches the nodes once the set is loaded.
                for (int index = 0; index < images.length; ++index) {
                    images[index] = null;
                }
                for (int index = 0; index < diceHints.length; ++index) {
                    diceHints[index] = null;
                }
                for (int index = 0; index < colourFonts.length; ++index) {
                    colourFonts[index] = null;
                }
                for (int index = 0; index < pipSprites.length; ++index) {
                    pipSprites[index] = null;
                }
                for (int index = 0; index < lockSprites.length; ++index) {
                    lockSprites[index] = null;
                }
                for (int index = 0; index < diceSprites.length; ++index) {
                    diceSprites[index] = null;
                }
                for (int index = 0; index < holdSprites.length; ++index) {
                    holdSprites[index] = null;
                }
                for (int index = 0; index < markSprites.length; ++index) {
                    markSprites[index] = null;
                }
                for (int index = 0; index < labelTexts.length; ++index) {
                    labelTexts[index] = null;
                }
                for (int index = 0; index < labelNodes.length; ++index) {
                    labelNodes[index] = null;
                }
                return;
            case 3:
                // State 3 sets no fields here; its tick uses elapsed, introDone, stageIndex and
                // mode.
                GameState.initSimpleScreen(owner, left, top, this);
                return;
            case 4:
                GameState.initSimpleScreen(owner, left, top, this);
                // rollCount drives the two-call step sequence in tick state 4. It starts at 0,
                // outside 2 and 3, so nothing runs until it is set to 2.
                rollCount = 0;
                // rollAllowed true makes the first key action of state 4's step sequence 43 rather
                // than 42.
                rollAllowed = true;
                return;
            case 5:
                GameState.initSimpleScreen(owner, left, top, this);
                // State 5 is given the same two starting values as state 4.
                rollCount = 0;
                rollAllowed = true;
                return;
            default:
                // The default state is the score table, which loads its nodes with the set indices
                // listed in tick's load branch.
                GameState.initScreen(owner, left, top, this);
                // Six images cover kind 1, which loads 6; other kinds load 4. dieNodes and
                // rowNodes take at most 17 rows.
                images = new Layer[6];
                dieNodes = new Panel[17];
                rowNodes = new Panel[17];
                for (int index = 0; index < images.length; ++index) {
                    images[index] = null;
                }
                for (int index = 0; index < rowNodes.length; ++index) {
                    rowNodes[index] = null;
                }
                for (int index = 0; index < dieNodes.length; ++index) {
                    dieNodes[index] = null;
                }
                return;
        }
    }

    /**
     * delta is added to every timer field in the states below, while time is passed only to
     * tickTimer. Branches return once their work is done, or break out of the switch, after which
     * the method does nothing more.
     */
    public final void tick(int time, int delta) {
        // While activePanel is null no screen logic runs; each call instead checks whether the
        // set is loaded and, if so, fetches this screen's nodes and calls setupScene.
        boolean ready = activePanel != null;

        if (ready) {
            switch (screenState) {
                // State 0 has no per-frame work.
                case 0:
                    return;

                case 1:
                    // State 1 only advances the shared timer helper.
                    GameState.tickTimer(time, delta, this);
                    return;

                case 2:
                    GameState.tickTimer(time, delta, this);

                    // This block runs on the phone's turn while a roll is pending or under
                    // autoPlay. Below, root.game.rollsLeft serves as a 1-based category number,
                    // since it indexes labelNodes with rollsLeft - 1; 0 means no category is
                    // chosen.
                    if (GameState.isPhoneTurn(root.game) && (rollPending || autoPlay)) {
                        if (root.game.rollsLeft == 0 && root.game.step != 2) {
                            // The lock sprites are copied from the held flags only on the first
                            // call of the wait (rollCount 0), or on every call under autoPlay.
                            if (rollCount == 0 || autoPlay) {
                                for (int index = 0; index < 5; ++index) {
                                    GameState.setShown(root.game.dice.held[index], lockSprites[index]);
                                }
                            }

                            // rollCount is a timer here: it gathers delta until it reaches
                            // 1000, and the next call moves the game to step 2. With delta 50
                            // per call it reaches 1000 on the 20th call and advances on the 21st.
                            // autoPlay skips the wait.
                            if (rollCount < 1000 && !autoPlay) {
                                rollCount += delta;
                            } else {
                                rollCount = 0;
                                // rollCount is reset before advancing, so the next wait starts
                                // from 0.
                                GameState game = root.game;
                                game.step = 2;
                                GameState.advance(game);
                            }
                        } else if (root.game.rollsLeft != 0 && !waitingInput) {
                            // Setting waitingInput first makes this branch run once per category
                            // choice; on later calls the flashing branch below takes over.
                            waitingInput = true;

                            if (GameState.isPhoneTurn(root.game)) {
                                GameState.setShown(true, rollNode);
                            }

                            // The joker bonus is applied before the category score is computed and
                            // stored, and drawTotal runs last, so the total shown includes both.
                            GameState.awardJokerBonus(this);

                            int category = root.game.rollsLeft;
                            GameState game = root.game;
                            // The score is computed for the category and stored under that same
                            // category number.
                            GameState.setCategoryScore(category, GameState.scoreWithJoker(category, root.game), game);
                            GameState.drawTotal(this);
                        } else if (root.game.rollsLeft != 0 && waitingInput) {
                            // flashTimer gathers delta, and every 500 the label switches between
                            // frames 0 and 1; with delta 50 it flips every 10 calls, a full blink
                            // every 20.
                            flashTimer += delta;

                            if (flashTimer >= 500) {
                                flashTimer = 0;
                                // rollsLeft must lie from 1 to categoryCount here, because it is
                                // used as labelNodes[rollsLeft - 1].
                                Panel label = (Panel) labelNodes[root.game.rollsLeft - 1];

                                if (label.frame == 1) {
                                    GameState.setBlinkFrame(0, label);
                                } else {
                                    GameState.setBlinkFrame(1, label);
                                }
                            }
                        }
                    }

                    if (root.game.paused) {
                        pauseTimer += delta;

                        // Java binds && tighter than ||, so this reads (no animation, not locked
                        // and pauseTimer >= 750) or pauseTimer >= 1500. The pause ends after 750
                        // units normally and after 1500 when animation or locked is set.
                        if (!root.settings.animation && !root.settings.locked && pauseTimer >= 750 || pauseTimer >= 1500) {
                            // paused is cleared before step 5 is advanced, so the pause block will
                            // not run again on the next call.
                            root.game.paused = false;
                            pauseTimer = 0;
                            GameState.showCardScores(this);

                            GameState game = root.game;
                            // Step 5 is set and advance is called; advance may move the game to
                            // step 6, which is tested below.
                            game.step = 5;
                            GameState.advance(game);

                            // All five lock sprites and hold markers are hidden, and the held
                            // flags are then cleared, so the next turn starts with every die free
                            // to roll.
                            for (int index = 0; index < 5; ++index) {
                                GameState.setShown(false, lockSprites[index]);
                                GameState.showHold(false, index, this);
                            }

                            GameState dice = root.game.dice;

                            for (int index = 0; index < 5; ++index) {
                                dice.held[index] = false;
                            }

                            GameState.showTitle(this);
                            GameState.drawTotal(this);
                            GameState.refreshDice(this);

                            // Only on the phone's turn does waitingInput become false, which lets
                            // the phone branch above run its scoring step again.
                            if (GameState.isPhoneTurn(root.game)) {
                                waitingInput = false;
                                GameState.refreshNode(this);
                            }

                            // Unless advance has reached step 6, the game returns to step 2 so
                            // that a new roll can start.
                            if (root.game.step != 6) {
                                GameState next = root.game;
                                next.step = 2;
                                GameState.advance(next);
                            }
                        }
                    }

                    // Once a roll has been issued (rollPending false) and rollSettled reports
                    // true, takeRoll runs. Otherwise a new roll starts only at step 2 with a roll
                    // pending, no pause, and fewer than three rolls this turn, meaning count 0, 1
                    // or 2.
                    if (GameState.rollSettled(this) && !rollPending) {
                        GameState.takeRoll(this);
                    } else if (root.game.step == 2 && rollPending && !root.game.paused && root.game.count < 3) {
                        // phoneTurn is read before showCardScores, so the rest of this roll uses the
                        // state as it was when the roll began.
                        boolean phoneTurn = GameState.isPhoneTurn(root.game);
                        GameState.showCardScores(this);

                        // The node is refreshed only for the human player; the phone's own path
                        // handles refreshNode elsewhere.
                        if (!phoneTurn) {
                            GameState.refreshNode(this);
                        }

                        // rollNode is hidden while dice animate, or on any phone turn.
                        if (root.settings.animation || phoneTurn) {
                            GameState.setShown(false, rollNode);
                        }

                        if (phoneTurn && !rollPending && fastMode) {
                            GameState.rollSettled(this);
                            GameState.takeRoll(this);
                        }

                        // count is checked again because showCardScores and refreshNode run in
                        // between.
                        if (root.game.count < 3) {
                            // Clearing rollPending keeps this branch from starting another roll
                            // until something sets it again.
                            rollPending = false;

                            if (!phoneTurn) {
                                // During a human roll both soft keys are hidden and disabled;
                                // setupScene re-enables them when restoring a turn that has rolls.
                                GameState.showSoftKey(false, false, this);
                                GameState.showSoftKey(true, false, this);
                                GameState.setEnabled(false, leftSoftKey);
                                GameState.setEnabled(false, rightSoftKey);
                            }

                            // The cursor is always hidden for the roll; the pointer is hidden only
                            // on the phone's turn or with animation.
                            GameState.setShown(false, cursorSprite);

                            if (phoneTurn || root.settings.animation) {
                                GameState.setShown(false, pointerSprite);
                            }

                            // markRolledDice(false) here is matched by markRolledDice(true) when
                            // group 8 is chosen in handleKey.
                            GameState.markRolledDice(false, this);

                            // dialogOpen records whether the pointer sprite was visible (0) or not
                            // (1) at roll time; it keeps its old value when phoneTurn is set.
                            if (!phoneTurn) {
                                if (pointerSprite.visible) {
                                    dialogOpen = 0;
                                } else {
                                    dialogOpen = 1;
                                }
                            }

                            if (phoneTurn) {
                                GameState.showLabel(false, diceHints[3], this);
                            }

                            // animDone false starts the 750 wait in the block after the roll.
                            animDone = false;

                            // This condition reduces to animation and not (phoneTurn and
                            // autoPlay).
                            if (root.settings.animation && (!phoneTurn || phoneTurn && !autoPlay)) {
                                // The roll sound plays and rollAllowed turns false only on this
                                // animated path; without animation, rollAllowed keeps the value
                                // set in setupScene.
                                GameState.playClip(0, false, root.sound);
                                rollAllowed = false;

                                // rollAnimation is reset only once its timer has reached 2100, before it is
                                // added as a listener below.
                                if (rollAnimation.timer >= 2100) {
                                    GameState.rewind(rollAnimation);
                                }

                                // Each die gets its own start value, falling by about 200 from die
                                // 0 (1368) to die 4 (572). Only the third channel call for each
                                // die receives it; the first two pass 0.
                                int[] offsets = new int[5];
                                offsets[0] = 1368;
                                offsets[1] = 1170;
                                offsets[2] = 970;
                                offsets[3] = 772;
                                offsets[4] = 572;

                                for (int index = 0; index < 5; ++index) {
                                    // The channel ids depend on the die: die 0 uses 138, 148 and
                                    // 143, and die 4 uses 142, 152 and 147, so the three groups
                                    // are 138 to 142, 148 to 152 and 143 to 147.
                                    GameState.startChannel(root.game.dice.held[index], 0, 138 + index, this);
                                    GameState.startChannel(root.game.dice.held[index], 0, 148 + index, this);
                                    GameState.startChannel(root.game.dice.held[index], offsets[index], 143 + index, this);
                                }

                                // rollAnimation is added as a listener here and removed again when the
                                // screen is released under key -123.
                                GameState.canvas.loop.listeners.addListener(rollAnimation);
                                // active is set only after the listener is added; the wait block
                                // below turns it off only when animation is on, which is the only
                                // case that turns it on.
                                rollAnimation.active = true;
                            }

                            GameState game = root.game;
                            // count goes up before the dice are drawn, so within a turn the first
                            // roll leaves it at 1 and the third at 3, after which the roll branch
                            // stops.
                            game.count++;
                            GameState dice = game.dice;
                            // player indexes sharedPositions, taken from game.players.count, and
                            // selects that player's cursor into sharedValues.
                            int player = game.players.count;

                            // Roll every die that is not held
                            for (int index = 0; index < 5; ++index) {
                                // When dice.rollsLeft is 2 the dice do not take fresh random
                                // numbers. Each unheld die takes the next entry of the sharedValues
                                // sequence filled in setupScene and advances that player's cursor,
                                // so every player draws from the same 15 values in order.
                                // sharedPositions[player] must stay below 15; five unheld dice on each
                                // of three rolls use all 15.
                                if (dice.rollsLeft == 2) {
                                    if (!dice.held[index]) {
                                        dice.diceValues[index] = dice.sharedValues[dice.sharedPositions[player]];
                                        dice.sharedPositions[player]++;
                                    }
                                } else if (!dice.held[index]) {
                                    // nextRandom() % 6 + 1 yields 1 to 6 for a non-negative
                                    // nextRandom(). A style from 0 to 2 is drawn only when
                                    // game.kind is 1; otherwise the style is 0.
                                    dice.diceValues[index] = GameState.nextRandom() % 6 + 1;

                                    // dice.game is the same object as root.game, because
                                    // setupScene links them in state 2.
                                    if (dice.game.kind == 1) {
                                        dice.diceStyles[index] = GameState.nextRandom() % 3;
                                    } else {
                                        dice.diceStyles[index] = 0;
                                    }
                                }
                            }

                            // The dice are recounted before choosePhoneMove and the key hint read
                            // them; step 3 then follows the roll.
                            GameState.recountDice(game.dice);
                            // choosePhoneMove runs after the recount, on every roll and for either
                            // player.
                            GameState.choosePhoneMove(root.game);
                            GameState.drawKeyHint(this);

                            GameState next = root.game;
                            // Step 3 follows each roll; the pause path or a later advance brings
                            // the game back to step 2.
                            next.step = 3;
                            GameState.advance(next);
                        }
                    }

                    // The roll wait counts only while not paused. pauseTimer is tested before
                    // delta is added, so with delta 50, starting from 0, it reaches 750 after 15
                    // calls and the wait ends on the 16th. Because the pause block shares
                    // pauseTimer and resets it, each wait starts from 0 after a pause.
                    if (!animDone && !root.game.paused) {
                        if (pauseTimer >= 750 && (!GameState.isPhoneTurn(root.game) || GameState.isPhoneTurn(root.game) && !autoPlay)) {
                            pauseTimer = 0;
                            animDone = true;

                            // targetNode is shown when the wait ends, and only if it is hidden.
                            if (!targetNode.visible) {
                                GameState.setShown(true, targetNode);
                            }

                            if (root.settings.animation) {
                                rollAnimation.active = false;
                            }
                        } else {
                            pauseTimer += delta;
                        }
                    } else {
                        // This branch runs once animDone is set, and also whenever the game is
                        // paused.
                        GameState.animateDice(this);
                    }

                    if (!GameState.isPhoneTurn(root.game)) {
                        // On the human turn, every 3000 of accumulated delta switches blinkPhase
                        // between 0 and 1 and redraws the hint; with delta 50 that is every 60
                        // calls.
                        blinkTimer += delta;

                        if (blinkTimer >= 3000) {
                            if (blinkPhase == 0) {
                                blinkPhase = 1;
                            } else {
                                blinkPhase = 0;
                            }

                            blinkTimer = 0;
                            GameState.showHint(this);
                        }
                    }

                    // Step 6 leaves this screen for page 20. root.settings.soundOff picks sound 500
                    // instead of clip 1.
                    if (root.game.step == 6) {
                        if (root.settings.soundOff) {
                            GameState.vibrate(500, root.sound);
                        } else {
                            GameState.playClip(1, false, root.sound);
                        }

                        // The return after the page change skips the break, so nothing else in
                        // state 2 runs after leaving.
                        GameState.selectPage((byte) 20, root);
                        return;
                    }
                    break;

                case 3: {
                    // elapsed is state 3's stage timer; it is reset to 0 after each stage.
                    elapsed += delta;

                    // introDone makes this setup run only on the first call; in mode 0, targetNode
                    // is then taken from set object 7.
                    if (!introDone) {
                        introDone = true;

                        if (mode == 0)
                            targetNode = (Panel) GameState.getObject(7, set);
                    }

                    // Each stage lasts 2500, or 625 in mode 0. elapsed is tested after delta is
                    // added, so with delta 50 a 625 stage ends on the 13th call, at 650.
                    int timeout = 2500;

                    if (mode == 0)
                        timeout = 625;

                    // A pending skip (rollPending true) ends the wait at once, whatever the
                    // elapsed time.
                    if (!rollPending && elapsed < timeout) {
                        break;
                    }

                    // wasRolling keeps the skip request after rollPending is cleared, so that the
                    // stage logic below can end the intro.
                    boolean wasRolling = rollPending;
                    rollPending = false;

                    // Mode 1 goes to page 2 whenever the wait ends, skipped or not.
                    if (mode == 1) {
                        GameState.selectPage((byte) 2, root);
                        return;
                    }

                    if (mode == 2) {
                        // root.mark 0 means the language is not resolved yet. The result is
                        // cached there, so the app property is read only until a non-zero value is
                        // stored. "detect" maps to 1 and "menu" maps to 2, any other text goes
                        // through GameState.languageOf, and a missing property counts as "detect".
                        if (root.mark == 0) {
                            String language = GameState.midlet.getAppProperty("Flight-Language");

                            if (null == language)
                                language = "detect";

                            // The copy is compared with equals, so any string with the same text
                            // matches, whatever its source.
                            String old = new String(language);

                            byte value;
                            if (old.equals("detect")) {
                                value = 1;
                            } else if (old.equals("menu")) {
                                value = 2;
                            } else {
                                value = GameState.languageOf(old);
                            }

                            root.mark = value;
                        }

                        byte language = root.mark;

                        // Language 1 means: take it from the device locale
                        if (1 == language) {
                            // root.alignment caches the locale result the same way root.mark
                            // caches the property. Only the first two characters of
                            // microedition.locale are used, and a missing locale yields 1.
                            if (root.alignment == 0) {
                                String locale = System.getProperty("microedition.locale");

                                if (null == locale)
                                    locale = "fail";
                                else
                                    locale = locale.substring(0, 2);

                                String old = new String(locale);

                                byte value;
                                if (old.equals("fail")) {
                                    value = 1;
                                } else {
                                    value = GameState.languageOf(old);
                                }

                                root.alignment = value;
                            }

                            language = root.alignment;
                        }

                        // category holds the resolved language byte only so that it can be written
                        // to ll.language.
                        GameState ll = root.settings;
                        byte category = language;
                        boolean languageOk = false;

                        // Only language values 3, 4, 5, 7 and 8 are accepted; they are stored in
                        // root.settings.language and lead to page 5. Anything else goes to page 6,
                        // including 1 or 2 left unresolved.
                        switch (language) {
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                                ll.language = category;
                                languageOk = true;
                                break;
                            default:
                                languageOk = false;
                                break;
                        }

                        int page;

                        if (!languageOk) {
                            page = 6;
                        } else {
                            page = 5;
                        }

                        // selectPage receives 5 or 6 as a byte, and the return ends state 3's work
                        // for this call.
                        GameState.selectPage((byte) page, root);
                        return;
                    }

                    // After the fourth stage (stageIndex 4), or after a skip, the intro ends on
                    // page 1. Stages 0 to 3 show set objects 3 to 6 as targetNode's background,
                    // and each stage starts with a fresh elapsed count.
                    if (stageIndex == 4 || wasRolling) {
                        GameState.selectPage((byte) 1, root);
                        return;
                    }

                    // For example, at stageIndex 2 object 5 becomes targetNode's background. Since
                    // each stage waits a full timeout first, page 1 is reached after five timeouts
                    // without a skip: about 12500 of delta, or 3125 in mode 0.
                    Layer node = (Layer) GameState.getObject(3 + stageIndex, set);
                    Panel targetPanel = targetNode;
                    targetPanel.background = node;
                    // The new background is centred using its own limit and srcX values.
                    GameState.centre(targetPanel.background.limit, targetPanel.background.srcX, targetPanel);

                    elapsed = 0;

                    // stageIndex goes from 0 up to 4; at 4 the next timeout leads to page 1.
                    ++stageIndex;
                    return;
                }

                case 4:
                    // In this state dialogOpen is a timer, not a flag. In modes 5 and 7 it gathers
                    // delta until 3000, then introDone is set and it returns to 0.
                    if ((mode == 7 || mode == 5) && rollPending && !introDone) {
                        dialogOpen += delta;

                        if (dialogOpen >= 3000) {
                            introDone = true;
                            dialogOpen = 0;
                        }
                    }

                    // rollCount is a step counter in this state. A value of 2 leads to
                    // repaintAll and then 3. On the next call 3 leads to 1 and the key
                    // action, 43 when rollAllowed is set and 42 otherwise. Each step returns, so
                    // the two happen on consecutive calls.
                    if (2 == rollCount) {
                        GameState.repaintAll(true, root);
                        rollCount = 3;
                        return;
                    }

                    if (3 == rollCount) {
                        rollCount = 1;
                        // rollAllowed chooses the action: 43 when it is true, 42 otherwise. The
                        // constructor sets it true for states 4 and 5.
                        int action = rollAllowed ? 43 : 42;
                        GameState.handleAction(action, this);
                        return;
                    }
                    break;

                case 5: {
                    // textEntry is fetched in the load branch for state 5, and currentChar reads
                    // its rendered layout text on every call.
                    int pressedChar = GameState.currentChar(textEntry.renderer.layout.text);

                    // React only when the input changes between zero and non-zero
                    if (elapsed + pressedChar != 0 && elapsed * pressedChar == 0) {
                        // The sum is non-zero and the product is zero only when exactly one of the
                        // two values is zero. For example, elapsed 0 and pressedChar 65 give 65
                        // and 0, so this fires; elapsed 65 and pressedChar 66 give a product of
                        // 4290, so it does not.
                        boolean up = pressedChar > 0;
                        // Object 9 is shown when the input has a character and object 11 when it
                        // has none; the left soft key is enabled in the same case.
                        GameState.showLabel(true, (MediaNode) GameState.getObject(up ? 9 : 11, set), this);

                        GameState.setEnabled(up, leftSoftKey);
                        GameState.showSoftKey(false, up, this);

                        // elapsed holds the last character seen, so only the next change between
                        // zero and non-zero fires again.
                        elapsed = pressedChar;
                        return;
                    }
                    break;
                }

                default:
                    // The default state ends a pause after 750 units, or after 1500 when
                    // root.settings.locked is set. Unlike state 2, animation plays no part here.
                    if (root.game.paused) {
                        pauseTimer += delta;

                        if (!root.settings.locked && pauseTimer >= 750 || pauseTimer >= 1500) {
                            pauseTimer = 0;
                            // paused is cleared before advance, just as in state 2, so the pause
                            // block does not repeat.
                            root.game.paused = false;

                            GameState model = root.game;
                            model.step = 5;
                            GameState.advance(model);

                            // Only the end of the game at step 6 saves and leaves for page 20; any
                            // other step returns to the table through returnToTable(1).
                            if (root.game.step == 6) {
                                if (root.settings.soundOff) {
                                    GameState.vibrate(500, root.sound);
                                } else {
                                    GameState.playClip(1, false, root.sound);
                                }

                                // The save slot follows root.game.locked: 2 when locked, 3
                                // otherwise. Key -123 uses the same mapping, and setupScene loads
                                // records the same way.
                                if (root.game.locked) {
                                    GameState.saveStateFor((byte) 2, root);
                                } else {
                                    GameState.saveStateFor((byte) 3, root);
                                }

                                GameState.selectPage((byte) 20, root);
                                return;
                            }

                            GameState.returnToTable(1, this);
                            return;
                        }
                        break;
                    }

                    // At step 6 the shared timer no longer ticks in this state.
                    if (root.game.step != 6) {
                        GameState.tickTimer(time, delta, this);
                        return;
                    }
                    break;
            }
        } else if (set.loaded) {
            // Resources are ready: pick up the screen's nodes, then build the scene
            GameState.loadBase(this);

            // Each state picks up its own nodes by fixed indices into set; setupScene then runs
            // for every state.
            switch (screenState) {
                case 0:
                case 1:
                case 3:
                    // States 0, 1 and 3 only need the shared controls.
                    GameState.loadControls(this);
                    break;

                case 2:
                    tableSprite = (Node) GameState.getObject(3, set);
                    hintNode = (Panel) GameState.getObject(4, set);
                    rightNode = (Panel) GameState.getObject(5, set);
                    selectNode = (Panel) GameState.getObject(6, set);

                    rollNode = (Panel) GameState.getObject(67, set);

                    // Pip sprites take objects 17 to 51, 35 objects in all, which matches the
                    // array length.
                    for (int index = 0; index < 35; ++index)
                        pipSprites[index] = (Node) GameState.getObject(17 + index, set);

                    // Die i takes lock sprite 12 + i, hold sprite 55 + i, mark sprite 60 + i and
                    // die sprite 7 + i; for die 4 these are 16, 59, 64 and 11.
                    for (int index = 0; index < 5; ++index) {
                        lockSprites[index] = (Node) GameState.getObject(12 + index, set);
                        holdSprites[index] = (Node) GameState.getObject(55 + index, set);
                        markSprites[index] = (Node) GameState.getObject(60 + index, set);
                        diceSprites[index] = (Node) GameState.getObject(7 + index, set);
                    }

                    pointerSprite = (Node) GameState.getObject(65, set);
                    cursorSprite = (Node) GameState.getObject(66, set);

                    // Both loops run up to root.game.categoryCount, so slotSprites and
                    // labelNodes must be at least that long; labelNodes holds 17.
                    for (int index = 0; index < root.game.categoryCount; ++index) {
                        slotSprites[index] = (Node) GameState.getObject(103 + index, set);
                        labelNodes[index] = (Node) GameState.getObject(120 + index, set);
                    }

                    targetNode = (Panel) GameState.getObject(68, set);

                    // Only three entries are written here, so diceNodes must already hold at least
                    // 3; the default state writes 7.
                    diceNodes[0] = (Panel) GameState.getObject(69, set);
                    diceNodes[1] = (Panel) GameState.getObject(70, set);
                    diceNodes[2] = (Panel) GameState.getObject(71, set);

                    rollAnimation = (T9Input) GameState.getObject(137, set);
                    // images 1 and 2 take objects 54 and 53, in that order.
                    images[0] = (Layer) GameState.getObject(52, set);
                    images[1] = (Layer) GameState.getObject(54, set);
                    images[2] = (Layer) GameState.getObject(53, set);

                    // labelTexts also holds 17, so categoryCount must stay at or below 17.
                    for (int index = 0; index < root.game.categoryCount; ++index) {
                        labelTexts[index] = (MediaNode) GameState.getObject(86 + index, set);
                    }

                    colourFonts[0] = (MediaNode) GameState.getObject(80, set);
                    colourFonts[1] = (MediaNode) GameState.getObject(81, set);
                    headerText = (MediaNode) GameState.getObject(84, set);
                    footerText = (MediaNode) GameState.getObject(85, set);
                    hintText = (MediaNode) GameState.getObject(78, set);
                    titleText = (MediaNode) GameState.getObject(77, set);
                    this.scoreFont = (MediaNode) GameState.getObject(82, set);
                    subtitleText = (MediaNode) GameState.getObject(83, set);

                    for (int index = 0; index < 5; ++index) {
                        // diceHints take objects 72 to 76; tick and handleKey use entries 1 and 3.
                        diceHints[index] = (MediaNode) GameState.getObject(72 + index, set);
                    }

                    // As in states 0, 1 and 3, loadControls runs after this state's own nodes are
                    // set.
                    GameState.loadControls(this);
                    break;

                case 4:
                    GameState.loadPanels(this);
                    break;

                case 5:
                    GameState.loadPanels(this);
                    // In state 5 the text entry is object 6 of the screen's set; every later tick
                    // in state 5 reads it.
                    textEntry = (TextEntry) GameState.getObject(6, set);
                    break;

                default: {
                    // The three fonts come from set 23, loaded separately, and not from this
                    // screen's set.
                    MediaNode sprites = GameState.loadSet((byte) 23, true, this.root);
                    plainFont = (MediaNode) GameState.getObject(0, sprites);
                    highlightFont = (MediaNode) GameState.getObject(1, sprites);
                    this.scoreFont = (MediaNode) GameState.getObject(3, sprites);

                    tableSprite = (Node) GameState.getObject(3, set);
                    namesNode = (Panel) GameState.getObject(5, set);

                    for (int index = 0; index < 7; ++index) {
                        // Rows 0 to 6 come from objects 6 to 12, so diceNodes must hold 7;
                        // setupScene and handleKey use all seven.
                        diceNodes[index] = (Panel) GameState.getObject(index + 6, set);
                    }

                    cursorSprite = (Node) GameState.getObject(13, set);
                    selectNode = (Panel) GameState.getObject(14, set);
                    scoreBoard = (Accelerometer) GameState.getObject(21, set);
                    rollNode = (Panel) GameState.getObject(22, set);
                    hintNode = (Panel) GameState.getObject(23, set);
                    targetNode = (Panel) GameState.getObject(24, set);
                    footerText = (MediaNode) GameState.getObject(16, set);
                    // bonusNode and selectNode are both taken from object 14, so they refer to the
                    // same object.
                    bonusNode = (Panel) GameState.getObject(14, set);
                    rightNode = (Panel) GameState.getObject(65, set);
                    resultNode = (Panel) GameState.getObject(4, set);

                    // Kind 1 uses six images and every other kind uses four; images
                    // was sized 6 in the constructor.
                    int limit;
                    if (root.game.kind == 1) {
                        limit = 6;
                    } else {
                        limit = 4;
                    }

                    // For example, with categoryCount 13 this reads dieNodes from objects 48 to
                    // 60, rowNodes from 31 to 43 and slotSprites from 66 to 78.
                    for (int index = 0; index < root.game.categoryCount; ++index) {
                        dieNodes[index] = (Panel) GameState.getObject(48 + index, set);
                        rowNodes[index] = (Panel) GameState.getObject(31 + index, set);
                        slotSprites[index] = (Node) GameState.getObject(66 + index, set);
                    }

                    // Kind 1 reads objects 25 to 30; any other kind reads 25 to 28.
                    for (int index = 0; index < limit; ++index) {
                        images[index] = (Layer) GameState.getObject(25 + index, set);
                    }

                    scoreLabel = (MediaNode) GameState.getObject(15, set);
                    hintText = (MediaNode) GameState.getObject(17, set);
                    subtitleText = (MediaNode) GameState.getObject(18, set);
                    titleText = (MediaNode) GameState.getObject(19, set);
                    headerText = (MediaNode) GameState.getObject(20, set);
                    GameState.loadControls(this);
                    break;
                }
            }

            // setupScene runs right after the nodes for the current screenState are assigned,
            // because it uses them.
            setupScene();
        }
    }

    /**
     * Returns whether the key was handled. The first block updates a focused panel's visuals for
     * the listed key codes; the switch after it decides what to return, mostly by screenState.
     */
    public final boolean handleKey(Node dispatcher, int keyCode, int param) {
        // The listed codes are -123 and -125 to -128, but -123 with param 0 is left to the release
        // case below.
        if ((keyCode == -123 || keyCode == -127 || keyCode == -126 || keyCode == -128 || keyCode == -125)
                && (keyCode != -123 || param != 0)) {
            byte type = screenState;

            // States 4 and 5 handle groups 3 and 5 themselves and send any other group of a set-5
            // panel to showChosen; every other state always uses showChosen.
            if (type != 4 && type != 5) {
                GameState.showChosen(dispatcher, this);
            } else if (dispatcher instanceof Panel && GameState.stateMatches(((Panel) dispatcher).state, (byte) 5)) {
                Panel panel = (Panel) dispatcher;
                // Group 5 also shows or hides the first two children of its child 1 according to
                // panel.enabled. It sets each label's caption to highlightFont when enabled and to
                // plainFont otherwise.
                boolean shouldEnable = panel.enabled;
                // selected follows panel.selectable, and shouldEnable follows panel.enabled; they
                // drive visibility and the caption font separately.
                boolean selected = panel.selectable;

                switch (panel.groupId) {
                    case 3:
                        // The panel's visibility follows its selectable flag; the option is shown
                        // only when it is selectable.
                        GameState.setShown(selected, panel);

                        if (selected) {
                            GameState.showOption(panel, this);
                        }
                        break;

                    case 5:
                        GameState.setShown(selected, panel);

                        if (selected) {
                            GameState.showOption(panel, this);

                            Panel diceGroup = (Panel) GameState.childAt(1, panel);
                            GameState.setShown(shouldEnable, (Panel) GameState.childAt(0, diceGroup));
                            GameState.setShown(shouldEnable, (Panel) GameState.childAt(1, diceGroup));

                            // The font is set on child 0 of every child of diceGroup, so all rows
                            // switch fonts together.
                            for (int index = 0; index < diceGroup.childCount; ++index) {
                                Panel labelPanel = (Panel) GameState.childAt(0, GameState.getPanelChild(index, diceGroup));
                                MediaNode caption;
                                if (shouldEnable) {
                                    caption = highlightFont;
                                } else {
                                    caption = plainFont;
                                }
                                GameState.setFont(caption, labelPanel);
                            }
                        }
                        break;

                    default:
                        GameState.showChosen(dispatcher, this);
                        break;
                }
            }
        }

        boolean handled = false;

        switch (keyCode) {
            case -128:
                // Key -128 is never handled in states 0, 3, 4 and 5; state 1 passes every
                // dispatcher to handleDieKey.
                switch (screenState) {
                    case 0:
                    case 3:
                    case 4:
                    case 5:
                        handled = false;
                        break;

                    case 1:
                        handled = GameState.handleDieKey(dispatcher, param, this);
                        break;

                    case 2:
                        // Only a set-5 panel with param 1 is considered; any other dispatcher in
                        // state 2 is not handled.
                        if (dispatcher instanceof Panel && GameState.stateMatches(((Panel) dispatcher).state, (byte) 5) && param == 1) {
                            Panel panel = (Panel) dispatcher;

                            // In state 2 an unselectable panel still counts as handled, while the
                            // default state returns false for it.
                            if (!panel.selectable) {
                                handled = true;
                                break;
                            }

                            // Group 8 makes targetNode the hover node without calling
                            // handleDieKey.
                            if (panel.groupId == 8) {
                                hoverNode = targetNode;
                                handled = true;
                                break;
                            }

                            handled = GameState.handleDieKey(dispatcher, param, this);
                            break;
                        }

                        handled = false;
                        break;

                    default: {
                        boolean result = false;

                        if (dispatcher instanceof Panel && GameState.stateMatches(((Panel) dispatcher).state, (byte) 5) && param == 1) {
                            Panel panel = (Panel) dispatcher;

                            if (!panel.selectable) {
                                handled = false;
                                break;
                            }

                            byte groupId = panel.groupId;

                            // Outside step 6 these groups refresh the panels first. refreshSpecial
                            // is true only when namesNode's selected index equals players.count.
                            if (root.game.step != 6) {
                                if (groupId == 23) {
                                    GameState.showSoftKey(false, false, this);
                                } else if (groupId >= 9 && groupId <= 15) {
                                    boolean refreshSpecial = namesNode.selectedIndex == root.game.players.count;
                                    GameState.showSoftKey(false, refreshSpecial, this);
                                }
                            }

                            switch (groupId) {
                                // Groups 12 to 15 move focus from hoverNode to rows 3 to 6 without
                                // changing hoverNode; only group 23 updates it.
                                case 12:
                                    GameState.moveFocus(hoverNode, diceNodes[3], this);
                                    result = true;
                                    break;

                                case 13:
                                    GameState.moveFocus(hoverNode, diceNodes[4], this);
                                    result = true;
                                    break;

                                case 14:
                                    GameState.moveFocus(hoverNode, diceNodes[5], this);
                                    result = true;
                                    break;

                                case 15:
                                    GameState.moveFocus(hoverNode, diceNodes[6], this);
                                    result = true;
                                    break;

                                // Groups 19 to 22 show the chosen player for rows 3 to 6.
                                case 19:
                                    GameState.showChosenPlayer(diceNodes[3], this);
                                    result = true;
                                    break;

                                case 20:
                                    GameState.showChosenPlayer(diceNodes[4], this);
                                    result = true;
                                    break;

                                case 21:
                                    GameState.showChosenPlayer(diceNodes[5], this);
                                    result = true;
                                    break;

                                case 22:
                                    GameState.showChosenPlayer(diceNodes[6], this);
                                    result = true;
                                    break;

                                case 23:
                                    GameState.moveFocus(hoverNode, namesNode, this);
                                    hoverNode = namesNode;
                                    result = true;
                                    break;

                                case 24:
                                    // The score rows are rebuilt before the choice between
                                    // updateOptions and showCardScores.
                                    GameState.showChosenPlayer(namesNode, this);

                                    GameState.buildScoreRows(this);

                                    // The options are updated only when the selected row equals
                                    // players.count; any other row gets showCardScores instead.
                                    if (root.game.players.count == namesNode.selectedIndex) {
                                        GameState.updateOptions(this);
                                    } else {
                                        GameState.showCardScores(this);
                                    }

                                    result = true;
                                    break;

                                default:
                                    // Any other group goes to handleDieKey, whose result becomes
                                    // the return value.
                                    result = GameState.handleDieKey(dispatcher, param, this);
                                    break;
                            }
                        }

                        handled = result;
                        break;
                    }
                }
                break;

            case -127:
                switch (screenState) {
                    case 0:
                    case 3:
                    case 4:
                    case 5:
                        // State 1 has no case here, so it reaches describeCategory through the
                        // default branch.
                        handled = GameState.takeOption(dispatcher, param, this);
                        break;

                    case 2:
                        if (dispatcher instanceof Panel && GameState.stateMatches(((Panel) dispatcher).state, (byte) 5) && param == 1) {
                            Panel panel = (Panel) dispatcher;

                            if (!panel.selectable) {
                                handled = true;
                                break;
                            }

                            // Group 8 restarts the 3000 hint blink by resetting blinkTimer, and
                            // redraws the hint at once.
                            if (panel.groupId == 8) {
                                GameState.markRolledDice(true, this);
                                blinkTimer = 0;
                                GameState.clearPointer(targetNode, this);
                                GameState.showHint(this);

                                if (!GameState.isPhoneTurn(root.game)) {
                                    GameState.showLabel(false, diceHints[1], this);
                                }

                                handled = true;
                                break;
                            }

                            // Group 6 makes the panel the focused node and attaches the pointer to
                            // the panel's first child.
                            if (panel.groupId == 6) {
                                focusedNode = panel;

                                Node cursor = pointerSprite;
                                GameState.attachPointer((Panel) GameState.childAt(0, panel), cursor);

                                // targetNode.selectedIndex must lie from 0 to 4, because it
                                // indexes the five mark sprites.
                                Node boxSprite = markSprites[targetNode.selectedIndex];
                                Panel boxPanel = boxSprite.parent;

                                // When the parent's pendingNode is not its first child, the mark
                                // sprite is removed and appended again to the same parent.
                                if (boxPanel.pendingNode != boxPanel.firstChild) {
                                    GameState.removeChild(boxSprite, boxPanel);
                                    GameState.appendWidget(boxSprite, boxPanel);
                                }

                                GameState.refreshWidget(boxSprite);

                                handled = true;
                                break;
                            }

                            handled = GameState.describeCategory(dispatcher, param, this);
                            break;
                        }

                        handled = false;
                        break;

                    default:
                        handled = GameState.describeCategory(dispatcher, param, this);
                        break;
                }
                break;

            case -126:
                // Key -126 is never handled by this screen.
                handled = false;
                break;

            case -125:
                // Only a set-5 panel with param 0 produces an action; otherwise -125 returns
                // false.
                handled = false;

                if (dispatcher instanceof Panel && GameState.stateMatches(((Panel) dispatcher).state, (byte) 5) && param == 0) {
                    // The panel's mark is passed as the action to GameState.handleAction. Default
                    // setupScene sets leftSoftKey.mark to 3, and state 4 passes 42 and 43 through the
                    // same call.
                    handled = GameState.handleAction(((Panel) dispatcher).mark, this);
                }
                break;

            case -123:
                // Only this screen with param 0 releases itself. State 2 saves first, then removes
                // rollAnimation and this screen as listeners of the loop before freeing resources. The key
                // counts as handled in every case, including when the dispatcher is another node.
                if (dispatcher == this && param == 0) {
                    switch (screenState) {
                        case 2:
                            if (root.game.locked) {
                                // The slot number follows root.game.locked, as in the default
                                // state's tick, so setupScene reloads from the same slot.
                                GameState.saveStateFor((byte) 2, root);
                            } else {
                                GameState.saveStateFor((byte) 3, root);
                            }

                            // rollAnimation is removed before this screen, and both are removed
                            // before releaseResources runs.
                            GameState.canvas.loop.listeners.removeListener(rollAnimation);
                            GameState.canvas.loop.listeners.removeListener(this);
                            GameState.releaseResources(this);
                            break;

                        case 3:
                            GameState.canvas.loop.listeners.removeListener(this);
                            GameState.releaseResources(this);
                            break;

                        case 4:
                            // States 4 and 5 leave through leaveMenu and make no listener or
                            // release calls here.
                            GameState.leaveMenu(this);
                            break;

                        case 5:
                            GameState.leaveMenu(this);
                            break;

                        default:
                            GameState.canvas.loop.listeners.removeListener(this);
                            GameState.releaseResources(this);
                            break;
                    }
                }

                handled = true;
                break;

            case -122:
                // Keys -122 and -121 pass the same param to handleUntakenKey and differ only in
                // the boolean: true for -122, false for -121.
                handled = GameState.handleUntakenKey((byte) param, true, this);
                break;

            case -121:
                handled = GameState.handleUntakenKey((byte) param, false, this);
                break;

            case -120:
                // Key -120 is consumed with no action.
                handled = true;
                break;

            case -118:
                GameState.repaintAll(true, root);

                // This starts loading set setId and registers this screen as a
                // listener; the -123 case removes it again. The load branch in tick picks up
                // the nodes once the set is loaded.
                set = GameState.loadSet(setId, true, root);
                GameState.canvas.loop.listeners.addListener(this);

                handled = true;
                break;

            // Any other key code is not handled and returns false.
            default:
                break;
        }

        return handled;
    }

    /**
     * Called from tick's load branch once the nodes are assigned; it sets the starting picture and
     * game links for the current screenState.
     */
    public void setupScene() {
        switch (screenState) {
            case 0:
            case 1:
                // States 0 and 1 need only a repaint.
                GameState.repaintScreen(this);
                return;

            case 2: {
                GameState game = root.game;
                // The game, its next object and its dice are linked here, before any roll in tick
                // reads dice.game.
                game.next.game = game;
                GameState dice = game.dice;
                int players = game.playerCount;
                dice.game = game;
                dice.playerCount = players;
                // dice.rollsLeft takes game.kind, so the shared-sequence rolling in tick applies
                // exactly when kind is 2.
                dice.rollsLeft = game.kind;

                if (dice.rollsLeft == 2) {
                    // Each player's cursor is reset, so sharedPositions must hold at least
                    // playerCount entries.
                    for (int index = 0; index < dice.playerCount; ++index)
                        dice.sharedPositions[index] = 0;

                    dice.count = 0;

                    // Fifteen values from 1 to 6 are drawn once here; every player then reads this
                    // same sequence in tick.
                    for (int index = 0; index < 15; ++index)
                        dice.sharedValues[index] = GameState.nextRandom() % 6 + 1;
                }

                // For any kind other than 1, the first four children of diceNodes[2] are disabled
                // and hidden.
                if (root.game.kind != 1) {
                    GameState.setEnabled(false, (Panel) diceNodes[2].children[0]);
                    GameState.setEnabled(false, (Panel) diceNodes[2].children[1]);
                    GameState.setEnabled(false, (Panel) diceNodes[2].children[2]);
                    GameState.setEnabled(false, (Panel) diceNodes[2].children[3]);
                    GameState.setShown(false, (Panel) diceNodes[2].children[0]);
                    GameState.setShown(false, (Panel) diceNodes[2].children[1]);
                    GameState.setShown(false, (Panel) diceNodes[2].children[2]);
                    GameState.setShown(false, (Panel) diceNodes[2].children[3]);
                }

                // diceIndex is the position of footerText's first byte inside titleText, searched
                // from index 0; the fresh-turn path below writes a byte at that position.
                this.diceIndex = GameState.indexOfByte(footerText.data[0], 0, titleText);

                // A resumed game loads from the slot that matches its locked flag: 2 when locked,
                // 3 otherwise.
                if (root.game.resumed) {
                    if (root.game.locked) {
                        GameState.loadRecordFor((byte) 2, root);
                    } else {
                        GameState.loadRecordFor((byte) 3, root);
                    }
                }

                GameState.refreshDice(this);
                GameState.prepareRoll(this);

                // waitingInput is true when a category number is already set (rollsLeft not 0).
                waitingInput = root.game.rollsLeft != 0;

                if (GameState.isPhoneTurn(root.game)) {
                    GameState.refreshNode(this);
                }

                // A count above 0 means the turn already has rolls. The view is then restored
                // from the stored dice and holds instead of starting a new turn at step 2.
                if (root.game.count > 0) {
                    GameState.setShown(true, targetNode);
                    GameState.recountDice(root.game.dice);

                    animDone = true;
                    rollAllowed = true;

                    // The roll node is shown for the human player always, and on the phone's turn
                    // only while waitingInput is true.
                    if (GameState.isPhoneTurn(root.game) && waitingInput || !GameState.isPhoneTurn(root.game)) {
                        GameState.setShown(true, rollNode);
                    }

                    for (int index = 0; index < 5; ++index) {
                        // Locks and hold markers are redrawn from the stored held flags.
                        GameState.setShown(root.game.dice.held[index], lockSprites[index]);
                        GameState.showHold(root.game.dice.held[index], index, this);
                    }

                    GameState.drawKeyHint(this);
                    // takeRoll is called directly, since the roll being restored has already
                    // happened.
                    GameState.takeRoll(this);

                    if (root.game.paused || !waitingInput && GameState.isPhoneTurn(root.game)) {
                        GameState.setShown(false, pointerSprite);
                        GameState.showCardScores(this);
                    }

                    // The dice marks are cleared after the third roll or on any phone turn.
                    if (root.game.count == 3 || GameState.isPhoneTurn(root.game)) {
                        GameState.markRolledDice(false, this);
                    }

                    if (GameState.isPhoneTurn(root.game) && waitingInput) {
                        GameState.awardJokerBonus(this);

                        int category = root.game.rollsLeft;

                        // The score is written only when the card's slot still holds -1, so an
                        // existing score for that category is kept.
                        if (root.game.players.card.faceCounts[category - 1] == -1) {
                            GameState target = root.game;
                            GameState.setCategoryScore(category, GameState.scoreWithJoker(category, root.game), target);
                        }
                    }

                    if (GameState.isPhoneTurn(root.game) && !waitingInput) {
                        GameState.showLabel(false, diceHints[3], this);
                    }

                    // Both soft keys are enabled and shown at the end of the restore, whoever's
                    // turn it is.
                    GameState.setEnabled(true, leftSoftKey);
                    GameState.setEnabled(true, rightSoftKey);
                    GameState.showSoftKey(false, true, this);
                    GameState.showSoftKey(true, true, this);
                } else {
                    // The hint text is a copy of titleText with one byte replaced at diceIndex by
                    // the first byte of a new MediaNode(1, 0); diceIndex must lie inside that
                    // copy.
                    MediaNode newText = new MediaNode(GameState.toMedia(""), 0);
                    GameState.copyInto(titleText, newText);
                    int position = this.diceIndex;
                    byte dot = new MediaNode(1, 0).data[0];
                    newText.data[position] = dot;
                    GameState.setText(newText, hintNode);

                    // Without animation the roll is enabled at once; with animation the roll in
                    // tick sets rollAllowed to false.
                    if (!root.settings.animation) {
                        animDone = true;
                        rollAllowed = true;

                        GameState.setShown(true, rollNode);
                    }

                    // On the phone's turn the soft keys are enabled at once; for the human player
                    // they stay as they are.
                    if (GameState.isPhoneTurn(root.game)) {
                        GameState.setEnabled(true, leftSoftKey);
                        GameState.setEnabled(true, rightSoftKey);
                        GameState.showSoftKey(false, true, this);
                        GameState.showSoftKey(true, true, this);
                    }

                    GameState next = root.game;
                    // A fresh turn starts at step 2, which is the step that tick's roll branch
                    // waits for.
                    next.step = 2;
                    GameState.advance(next);
                }

                // Both state 2 paths end by drawing the title and total and repainting.
                GameState.showTitle(this);
                GameState.drawTotal(this);
                GameState.repaintScreen(this);
                return;
            }

            case 3:
                // In mode 2, clip 4 is loaded from set 26 only while player.pendingClip is null,
                // so later calls reuse it; it plays on every call.
                if (mode == 2) {
                    AudioPlayer player = root.sound;

                    if (player.pendingClip == null) {
                        player.pendingClip = GameState.loadSet((byte) 26, false, player.owner);
                        player.clips[4] = (MediaNode) GameState.getObject(0, player.pendingClip);
                    }

                    GameState.playClip(4, false, root.sound);
                }

                GameState.repaintScreen(this);
                return;

            case 4:
                GameState.buildScreen(this);
                return;

            case 5: {
                // The caption is built from object 7's text, then the number unnamedPlayer + 1,
                // then a carriage return, then the text of object 12, and set on panel object 5.
                Panel group = (Panel) GameState.getObject(5, set);
                MediaNode header = (MediaNode) GameState.getObject(7, set);
                MediaNode concat = new MediaNode(0);

                GameState.copyInto(header, concat);

                GameState.appendBytes(new MediaNode(GameState.unnamedPlayer(false, root.game) + 1, 0).data, concat);
                GameState.appendBytes(GameState.toMedia("\r").data, concat);
                GameState.appendBytes(((MediaNode) GameState.getObject(12, set)).data, concat);
                GameState.setText(concat, group);

                GameState.buildScreen(this);
                GameState.refreshNode(textEntry);
                // Clip 2 plays after the screen is built and the text entry refreshed.
                GameState.playClip(2, false, root.sound);
                return;
            }

            default: {
                // The table starts with hoverNode on row 1, and row 1's first item is chosen.
                hoverNode = diceNodes[1];
                GameState.chooseItem(diceNodes[1], 0);

                // Each of the seven rows is laid out by kind: for kind 1 the first child is 134
                // wide at x 17 and its inner child sits at x 48; otherwise it is 105 wide at x 32,
                // its inner child sits at x 68, and rows 0 to 3 also hide and disable child 2.
                for (int index = 0; index < 7; ++index) {
                    Panel targetPanel = (Panel) GameState.childAt(0, diceNodes[index]);

                    if (root.game.kind == 1) {
                        GameState.setSize((short) 134, targetPanel.height, targetPanel);
                        GameState.moveTo((short) 17, targetPanel.posY, targetPanel);

                        Panel inner = (Panel) GameState.childAt(1, targetPanel);
                        GameState.moveTo((short) 48, targetPanel.posY, inner);
                    } else {
                        GameState.setSize((short) 105, targetPanel.height, targetPanel);
                        GameState.moveTo((short) 32, targetPanel.posY, targetPanel);

                        if (index < 4) {
                            GameState.setEnabled(false, (Panel) GameState.childAt(2, targetPanel));
                            GameState.setShown(false, (Panel) GameState.childAt(2, targetPanel));
                        }

                        Panel inner = (Panel) GameState.childAt(1, targetPanel);
                        GameState.moveTo((short) 68, targetPanel.posY, inner);
                    }

                    // Every row then selects its item 0.
                    GameState.chooseItem(diceNodes[index], 0);
                }

                // At step 6 the table opens on row 0 with subtitleText and titleText and with the
                // right soft key hidden. Otherwise it opens on the current row (players.count)
                // with the right soft key shown.
                if (root.game.step == 6) {
                    GameState.chooseItem(namesNode, 0);

                    focusedNode = GameState.getPanelChild(0, namesNode);

                    GameState.setText(subtitleText, resultNode);
                    GameState.showLabel(false, titleText, this);

                    GameState.setShown(false, rightSoftKey);
                    GameState.setEnabled(false, rightSoftKey);
                    GameState.setFont(plainFont, rightNode);
                } else {
                    GameState.chooseItem(namesNode, root.game.players.count);
                    focusedNode = GameState.getPanelChild(root.game.players.count, namesNode);

                    GameState.setText(hintText, resultNode);
                    GameState.showLabel(false, headerText, this);

                    GameState.setShown(true, rightSoftKey);
                    GameState.setEnabled(true, rightSoftKey);

                    // leftSoftKey.mark 3 is the action that key -125 passes to handleAction from
                    // this soft key.
                    leftSoftKey.mark = 3;
                    GameState.updateOptions(this);
                }

                // Hide the columns of players that are not in the game
                if (root.game.playerCount < 4) {
                    // For example, with playerCount 2, columns 0 and 1 stay enabled while columns
                    // 2 and 3 are disabled; with 4 players this loop is skipped.
                    for (int player = 0; player < 4; ++player) {
                        Panel column = (Panel) GameState.childAt(player, (Panel) GameState.childAt(0, namesNode));
                        GameState.setEnabled(player < root.game.playerCount, column);
                    }
                }

                Panel active = (Panel) tableSprite;

                // With one player, child 0 of the table sprite is disabled, item 1 is chosen there
                // and in row 0, and focus moves to row 0's child 1.
                if (root.game.playerCount > 1) {
                    GameState.chooseItem(active, 0);
                } else {
                    GameState.setEnabled(false, GameState.getPanelChild(0, active));
                    GameState.chooseItem(active, 1);
                    GameState.chooseItem(diceNodes[0], 1);
                    focusedNode = GameState.getPanelChild(1, diceNodes[0]);
                }

                // Every path above sets focusedNode, so it is always refreshed here.
                GameState.refreshNode(focusedNode);

                // The score rows are built after focus and columns are set, and the screen is
                // repainted last.
                GameState.buildScoreRows(this);
                GameState.repaintScreen(this);
                return;
            }
        }
    }

    /**
     * Paints by delegating to Agent's paint, so this screen adds no drawing of its own.
     */
    public final void applyLayer(Layer layer) {
        super.paint(layer);
    }

    /**
     * paint goes through applyLayer, which calls the superclass paint.
     */
    public final void paint(Layer layer) {
        applyLayer(layer);
    }

    /**
     * In state 2 it is set from object 82 of set, and in the default state from object 3 of set
     * 23.
     */
    public MediaNode scoreFont;
    /**
     * State 2 holds 3 layers and the default state 6; the default state fills only 4 unless kind
     * is 1.
     */
    public Layer[] images;
    /**
     * Switches between 0 and 1 every 3000 of delta on the human turn in state 2.
     */
    public int blinkPhase;
    /**
     * In state 2 it turns false when an animated roll starts and true when setupScene restores or
     * starts a turn without animation; in state 4 it picks action 43 or 42.
     */
    public boolean rollAllowed;
    public Panel namesNode;
    public int blinkTimer;
    public MediaNode highlightFont;
    /**
     * In state 2 it is true while a category number is pending its flashing label, and false lets
     * the phone branch score again.
     */
    public boolean waitingInput;
    public Panel hintNode;
    /**
     * State 3's stage number, 0 to 4; stage n shows set object 3 + n.
     */
    public int stageIndex;
    public MediaNode[] diceHints;
    /**
     * The screen's resource set, loaded by key -118; tick fetches nodes from it once it reports
     * loaded.
     */
    public MediaNode set;
    /**
     * Chooses state 3's timeout (625 in mode 0, else 2500) and its exit: page 2 in mode 1,
     * language routing in mode 2; in state 4, modes 5 and 7 run the 3000 dialogOpen timer.
     */
    public byte mode;
    public byte screenState;
    public int frameCount;
    public Panel root;
    /**
     * Never allocated in this class; it must hold categoryCount entries before tick's load branch
     * runs in state 2 or the default state.
     */
    public Node[] slotSprites;
    public MediaNode[] colourFonts;
    public MediaNode[] labelTexts;
    /**
     * Position in titleText where setupScene writes a byte on a fresh state 2 turn.
     */
    public int diceIndex;
    public Node[] pipSprites;
    /**
     * State 3 uses it to run its first-call setup once; state 4 sets it when dialogOpen reaches
     * 3000.
     */
    public boolean introDone;
    public Panel selectNode;
    public MediaNode headerText;
    /**
     * The node that focus moves away from in the default state; it starts at row 1 and changes on
     * group 23 or, in state 2, on group 8.
     */
    public Panel hoverNode;
    /**
     * Rows of the table: state 2 uses entries 0 to 2 and the default state 0 to 6; the constructor
     * does not allocate it.
     */
    public Panel[] diceNodes;
    public Node[] diceSprites;
    public Panel overlayNode;
    /**
     * False from the start of a state 2 roll until its 750 wait ends; while false and unpaused,
     * animateDice does not run.
     */
    public boolean animDone;
    public Panel targetNode;
    public Panel focusedNode;
    public MediaNode footerText;
    public Panel frameNode;
    public Panel rightNode;
    public Accelerometer scoreBoard;
    /**
     * In state 3 it is the stage timer; in state 5 it holds the last character read from the text
     * entry.
     */
    public int elapsed;
    public Node tableSprite;
    public boolean fastMode;
    public Panel[] rowNodes;
    public Node cursorSprite;
    public Node[] markSprites;
    public Panel bonusNode;
    /**
     * True while a roll is awaited in state 2, and in state 3 a request to skip the current stage.
     */
    public boolean rollPending;
    public int flashTimer;
    public MediaNode plainFont;
    public Panel rightSoftKey;
    public MediaNode titleText;
    public TextEntry textEntry;
    public MediaNode subtitleText;
    public boolean autoPlay;
    public Node[] lockSprites;
    public Panel rollNode;
    public byte setId;
    public Panel[] dieNodes;
    /**
     * In state 2 it is the 1000 timer before the phone's move; in state 4 it is the step counter
     * 0, 2, 3 and 1.
     */
    public int rollCount;
    public Panel leftSoftKey;
    public Node[] labelNodes;
    public MediaNode scoreLabel;
    public Node pointerSprite;
    public Panel resultNode;
    public int[] timeTable;
    /**
     * In state 2 it records the pointer's visibility at roll time (0 visible, 1 hidden, -1 unset);
     * in state 4 it is the 3000 dialog timer.
     */
    public int dialogOpen;
    /**
     * Set from set object 137 in state 2; tick adds it to the loop's listeners on animated rolls,
     * and key -123 removes it.
     */
    public T9Input rollAnimation;
    public boolean finished;
    /**
     * While null, tick only runs the load branch; once set, it runs the per-state logic.
     */
    public Panel activePanel;
    public Node[] holdSprites;
    public MediaNode hintText;
    /**
     * Shared by the pause wait and the roll animation wait in tick.
     */
    public int pauseTimer;
}
