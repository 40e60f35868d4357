/*
 * Runs a 10-column, 8-row tile-swapping game. It builds its assets one step per frame behind a
 * progress bar, plays a two-phase intro, and then drives each round as a numbered state machine.
 * handleKey moves one or two cursors and starts swaps of neighbouring tiles. update advances the
 * GameController, copies cell changes into the SpriteSheet tile map, and sends outcomes through
 * InfoPanel slide-in pages before returning to returnState. paint redraws either the whole board
 * or only the panel's dirty rectangle. Record slots 12 and 13 are loaded in onStart, written in
 * saveState, and used to choose how each round starts.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * update, paint and handleKey all read and write the same fields on one instance. state is the
 * main round state, and most transitions are written in update, with key-driven ones in handleKey.
 */
public class Treat extends GameMIDlet implements Screen {
   /**
    * Set by enterRound, by the final loading step and by keys during panel states. paint clears it
    * after filling the whole screen black.
    */
   private boolean backgroundDirty;
   /**
    * The only row holds {2, 3}. getLevelTable returns this array itself.
    */
   static final int[][] levelTable = new int[][]{{2, 3}};
   /**
    * Seeded from the clock and used only for the intro sprites; startRound draws from the board's
    * own Random.
    */
   private Random random = new Random(System.currentTimeMillis());
   /**
    * Intro phase: -1 means not running, 0 shows the first image and 1 shows the second with
    * animated sprites. handleKey treats -1 as "route keys to the game".
    */
   private int phase = -1;
   /**
    * Absolute time, in the units of updateIntro's now, at which the current phase ends: now + 2000
    * for phase 0 and now + 5000 for phase 1.
    */
   private int phaseDeadline = -1;
   /**
    * Set by any key while phase is not -1 and cleared by updateIntro when it acts on it.
    */
   private boolean advanceRequested;
   private Image introImage;
   private Image gameOverImage;
   public Image splashImage;
   private Image bubbleImage;
   /**
    * Intro repaint flag, set by updateIntro and cleared by paintIntro after drawing.
    */
   private boolean dirty;
   Command primaryCommand;
   Command secondaryCommand;
   public boolean roundPaused;
   /**
    * Acted on by update only while state is 10; update then turns one panel page and clears the
    * flag.
    */
   public boolean nextPageRequested;
   public int gameMode;
   /**
    * Pending sound id, -1 for none. update plays it only when soundTimer is 0 and clears it either
    * way, so a cue raised during the cooldown is discarded.
    */
   public int soundSlot = -1;
   /**
    * Milliseconds left of the 750 ms cooldown after a cue plays, clamped at 0 by update.
    */
   public int soundTimer;
   private Image tileImage;
   private SpriteSheet boardView;
   private Image leftEdgeImage;
   private Image rightEdgeImage;
   /**
    * Forces paint to take the full redraw path; paint clears it there, and setOverlay(0) and
    * startRound set it.
    */
   public boolean needsBoardRedraw = true;
   public static Font plainFont;
   private InfoPanel bottomPanel;
   private boolean initialized;
   private String statusText;
   private Image digitImage;
   /**
    * Frame index for each of four 60-pixel slots drawn in panel states; filled with 0..3, so slot
    * i shows frame i.
    */
   private int[] digitOffsets;
   private String[] menuItems;
   private int menuItemCount = 1;
   static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
   /**
    * Scene request code from 0 to 5, written by update and handleKey and consumed once by
    * applySceneChange, which resets it to 0.
    */
   private int pendingAction = 0;
   private Command resumeCommand;
   private Image titleImage;
   private GameController game;
   /**
    * Passed to setFirstRound and then cleared, so only the first startRound sees true.
    */
   private boolean firstTurn = true;
   private boolean musicOn = true;
   public boolean ready;
   /**
    * Loading progress from 0 to 100 in steps of 10. Each update call in state -1 runs the step
    * named by this value, then adds 10 until ready.
    */
   public int loadStep;
   public String loadingText;
   /**
    * progressX, progressY, progressWidth, progressHeight and centerY are set in initGame and read
    * only by drawLoadingBar.
    */
   public int progressX;
   public int progressY;
   public int centerY;
   public int progressWidth;
   public int progressHeight;
   /**
    * Round state. 1 is choosing the first tile, 2 the second, 3 a swap in progress, 4 to 7 round
    * outcomes, 8 to 11 the panel opening, showing and closing, 12 finished and 13 final resolve;
    * -1 reruns loading.
    */
   private int state;
   /**
    * State to resume when the panel finishes closing; -1 sends the round to state 12 instead.
    */
   private int returnState = -1;
   /**
    * True once the extra round after a completed board has begun; it changes how outcomes in state
    * 3 are routed.
    */
   private boolean bonusRound;
   private int overlayMode = 0;
   private boolean redrawAll;
   /**
    * One-shot flag that makes the next paintBackground fill black instead of drawing the splash.
    */
   private boolean blankScreen;
   /**
    * Filled in the constructor with multiples of 22 (columnX) and 26 (rowY).
    */
   public static int[] columnX;
   public static int[] rowY;
   private Image cellSheet;
   /**
    * Top-left corner of each of the three intro sprites, re-rolled each time a sprite finishes its
    * frames.
    */
   private int[][] spawnPositions;
   /**
    * Current frame per sprite: -1 is hidden, 0 to 5 are visible frames of the 38-pixel-wide sheet.
    */
   private int[] spawnFrames;
   /**
    * Milliseconds until each sprite's next frame change.
    */
   private int[] spawnTimers;
   /**
    * Screen size minus the 38x45 sprite size, so a random position modulo these keeps the sprite
    * fully on screen.
    */
   private int spawnAreaWidth;
   private int spawnAreaHeight;
   /**
    * The board area is 240x286 pixels, centred on screen by initGame; boardRight and boardBottom
    * are its far edges.
    */
   public static int boardX;
   public static int boardY;
   public static int boardWidth;
   public static int boardHeight;
   public static int boardRight;
   public static int boardBottom;
   /**
    * When true, the next paint only fills the screen black, clears the flag and draws nothing
    * else.
    */
   private static boolean clearScreen;

   static {
      Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      clearScreen = false;
   }

   /**
    * Builds the coordinate tables. Column i sits at i*22 and row i at i*26, so index 3 gives 66
    * and 78.
    */
   public Treat() {
      // This image is later attached to the resume command in enterRound.
      this.titleImage = Resources.getImage(6);

      int count = 10;

      Treat.columnX = new int[count];
      Treat.rowY = new int[count];

      for(int index = 0; index < count; ++index) {
         Treat.columnX[index] = index * 22;
         Treat.rowY[index] = index * 26;
      }

      this.gameMode = 0;
   }

   /**
    * Computes the screen layout once. On a 240x320 screen: centerY 160, progressX 30, progressY
    * 240, progressWidth 180, boardX 0, boardY 17 and boardBottom 303. Shifts bind looser than
    * minus, so boardX is (screenWidth - 240) >> 1, and it is negative on screens narrower than
    * 240.
    */
   protected final void initGame() {
      // Counter 8 is also set to 1 when a round ends and set to 0 by enterRound.
      RecordStorage.setCounter(8, 1);
      RecordStorage.setCounter(11, 1);
      Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      centerY = screenHeight >> 1;
      progressX = screenWidth >> 3;
      progressY = screenHeight - (screenHeight >> 2);
      progressWidth = screenWidth - (screenWidth >> 2);
      progressHeight = 10;
      boardWidth = 240;
      boardX = screenWidth - boardWidth >> 1;
      boardRight = boardX + boardWidth;
      boardHeight = 286;
      boardY = screenHeight - boardHeight >> 1;
      boardBottom = boardY + boardHeight;
   }

   /**
    * Pausing during play sets overlayMode to 3 directly. paint draws the overlay only for mode 1,
    * and only mode 1 holds play.
    */
   protected final void onPause() {
      // State 12 is the finished round, so pausing after the end leaves overlayMode alone.
      if (this.gameMode == 1 && this.state != 12) {
         this.overlayMode = 3;
      }

      this.sound.stopAll();
   }

   protected final void onStop() {
      this.sound.stopAll();
   }

   /**
    * Restores slots 12 and 13, which enterRound and showLoading read as the saved mode and
    * variant. A missing record skips both reads. A short record throws after the first read,
    * leaving slot 12 updated and slot 13 unchanged.
    */
   protected final void onStart() {
      try {
         DataInputStream in;
         if ((in = RecordStorage.openForRead("rs_d")) != null) {
            RecordStorage.setIntSlot(12, in.readInt());
            RecordStorage.setIntSlot(13, in.readInt());
         }
      } catch (Exception ex) {
         // missing or unreadable save data is ignored
      } finally {
         // Runs on success, on failure and when the record is absent.
         RecordStorage.closeStreams();
      }
   }

   /**
    * Writes slots 12 and 13 in the same order onStart reads them back; any exception abandons the
    * save.
    */
   protected final void saveState() {
      try {
         DataOutputStream out;
         if ((out = RecordStorage.openForWrite("rs_d")) != null) {
            out.writeInt(RecordStorage.getIntSlot(12));
            out.writeInt(RecordStorage.getIntSlot(13));
            RecordStorage.closeStreams();
         }
      } catch (Exception ex) {
         // saving is best effort
      }
   }

   /**
    * Loads the intro images and scatters three sprites. Each gets a random position inside the
    * spawn area, starts hidden (-1) and waits a random 0 to 1499 ms before its first frame.
    */
   protected final void loadIntro() {
      introImage = Resources.getImage(7);
      gameOverImage = Resources.getImage(8);
      cellSheet = Resources.getImage(12);
      spawnAreaWidth = screenWidth - 38;
      spawnAreaHeight = screenHeight - 45;
      spawnPositions = new int[3][2];
      spawnFrames = new int[3];
      spawnTimers = new int[3];
      int index = 3;

      // Pre-decrement visits indices 2, 1 and 0.
      while(--index >= 0) {
         spawnPositions[index][0] = Math.abs(this.random.nextInt()) % spawnAreaWidth;
         spawnPositions[index][1] = Math.abs(this.random.nextInt()) % spawnAreaHeight;
         spawnFrames[index] = -1;
         spawnTimers[index] = Math.abs(this.random.nextInt()) % 1500;
      }

   }

   /**
    * Drops the intro images and sprite arrays so System.gc can reclaim them, and loads the splash
    * image that paintBackground draws behind menus.
    */
   protected final void unloadIntro() {
      introImage = null;
      gameOverImage = null;
      splashImage = Resources.getImage(5);
      cellSheet = null;
      spawnAreaWidth = screenWidth - 38;
      spawnAreaHeight = screenHeight - 45;
      spawnPositions = null;
      spawnFrames = null;
      spawnTimers = null;
      System.gc();
   }

   /**
    * Returns true while the intro should keep running and false on the call that ends it. The
    * first call sets a 2000 ms deadline for phase 0. When that passes or a key is pressed, a 5000
    * ms phase 1 follows. For example, first called at now=1000, phase 0 ends after now passes
    * 3000.
    */
   protected final boolean updateIntro(int delta, int now) {
      boolean done = true;
      if (phase == -1) {
         phaseDeadline = now + 2000;
         phase = 0;
         dirty = true;
      }

      if (phase == 0) {
         // The two commands are created again and added on every phase 0 call until the phase
         // changes.
         primaryCommand = new Command(Resources.getText(40), Command.BACK, 1);
         secondaryCommand = new Command(Resources.getText(40), Command.OK, 1);
         canvas.addCommand(primaryCommand, null);
         canvas.addCommand(secondaryCommand, null);
         // The intro moves on after its deadline or on any key, which handleKey turns into
         // advanceRequested outside phase -1. Looped music starts only when slot 3 is 0, the same
         // slot applySoundSetting reads as sound on.
         if (phaseDeadline < now || advanceRequested) {
            phaseDeadline = now + 5000;
            phase = 1;
            advanceRequested = false;
            if (RecordStorage.getIntSlot(3) == 0) {
               sound.playLooped(37, -1);
            }
         }

         dirty = true;
      }

      // Each sprite counts down on its own. On expiry it shows its next frame for 128 ms. After
      // frame 5 it hides and gets a new position and delay, so one appearance lasts 6 × 128 = 768
      // ms.
      if (phase == 1) {
         int index = 3;

         while(--index >= 0) {
            spawnTimers[index] -= delta;
            if (spawnTimers[index] <= 0) {
               if (++spawnFrames[index] >= 6) {
                  spawnFrames[index] = -1;
                  spawnPositions[index][0] = Math.abs(this.random.nextInt()) % this.spawnAreaWidth;
                  spawnPositions[index][1] = Math.abs(this.random.nextInt()) % spawnAreaHeight;
                  spawnTimers[index] = Math.abs(this.random.nextInt()) % 1500;
               } else {
                  spawnTimers[index] = 128;
               }

               dirty = true;
            }
         }

         // Ending removes the commands and puts phase back to -1, so later keys go to the game.
         if (phaseDeadline < now || advanceRequested) {
            canvas.removeCommand(primaryCommand);
            canvas.removeCommand(secondaryCommand);
            phase = -1;
            done = false;
            advanceRequested = false;
         }
      }

      return done;
   }

   /**
    * Draws only when updateIntro has marked the screen dirty. Phase 0 is white with the first
    * image centred; phase 1 is black with the second image and the visible sprites.
    */
   protected final void paintIntro(Graphics graphics) {
      if (dirty) {
         if (phase == 0) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            // setColor uses only the low 24 bits, so -1 paints white.
            graphics.setColor(-1);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (introImage != null) {
               graphics.drawImage(introImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
         } else if (phase == 1) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (gameOverImage != null) {
               graphics.drawImage(gameOverImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }

            int index = 3;

            while(--index >= 0) {
               if (spawnFrames[index] > -1) {
                  // Sprite frames sit side by side 38 pixels apart. The sheet is drawn shifted
                  // left by offset under a clip of one frame, so frame 2 draws the sheet at x - 76
                  // and only that frame shows.
                  int offset = 38 * spawnFrames[index];
                  graphics.clipRect(spawnPositions[index][0], spawnPositions[index][1], 38, 45);
                  graphics.drawImage(cellSheet, spawnPositions[index][0] - offset, spawnPositions[index][1], 0);
                  // clipRect intersects with the current clip, so the clip is reset before the
                  // next sprite.
                  graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
               }
            }
         }

         dirty = false;
      }

   }

   /**
    * Runs once per frame in a fixed order: finish loading, sound cooldown, panel paging, game
    * update and triggers, then two state switches. The second switch acts in the same frame on
    * states the first one set.
    */
   public final void update(int delta, int step) {
      // While loading, each call runs one showLoading step and returns. On the call where step 100
      // sets ready, enterRound runs immediately and the frame continues.
      if (this.state == -1) {
         this.sound.stopAll();
         this.showLoading();
         if (!this.ready) {
            return;
         }

         this.enterRound();
      }

      if (this.soundTimer > 0) {
         this.soundTimer -= delta;
         if (this.soundTimer < 0) {
            this.soundTimer = 0;
         }
      }

      // A cue stops the looped music, plays once and starts a 750 ms cooldown.
      if (this.soundSlot != -1) {
         if (this.soundTimer == 0) {
            try {
               this.sound.stopLooped();
               this.sound.play(this.soundSlot, 1);
            } catch (Exception ex) {
            }

            this.soundTimer = 750;
         }

         this.soundSlot = -1;
      }

      // Only the score overlay (mode 1) holds play; the mode 3 a host pause leaves does not.
      if (this.overlayMode != 1) {
         // When nextPage returns false there is no page left, so the panel starts sliding out.
         if (this.state == 10 && this.nextPageRequested) {
            if (!this.bottomPanel.nextPage()) {
               this.bottomPanel.slideOut();
               this.state = 11;
            }

            this.redrawAll = true;
            this.nextPageRequested = false;
         }

         // The game is not advanced in states 9 to 11, so the board stays still while the panel
         // moves.
         if (this.state != 9 && this.state != 10 && this.state != 11 && this.game != null) {
            this.game.update(delta, step);
            // Only cue ids 37 to 51 are forwarded and cleared; other values are left on the
            // controller.
            if (this.game.soundCue >= 37 && this.game.soundCue <= 51) {
               this.soundSlot = this.game.soundCue;
               this.game.soundCue = -1;
            }

            // A trigger value of 1 means newly raised. It is set to 2 so it cannot reopen the
            // panel. The current state is saved in returnState and state 8 opens the panel. If
            // several triggers fire in one frame, each loads its text in turn, the last one loaded
            // being key 9.
            if (this.game.board != null && (this.game.board.triggerA == 1 || this.game.board.triggerB == 1 || this.game.board.triggerC == 1 || this.game.board.triggerD == 1)) {
               this.returnState = this.state;
               if (this.game.board.triggerA == 1) {
                  this.game.board.triggerA = 2;
                  this.bottomPanel.loadTextForKey(6, 0);
               }

               if (this.game.board.triggerB == 1) {
                  this.game.board.triggerB = 2;
                  this.bottomPanel.loadTextForKey(7, 0);
               }

               if (this.game.board.triggerC == 1) {
                  this.game.board.triggerC = 2;
                  this.bottomPanel.loadTextForKey(8, 0);
               }

               if (this.game.board.triggerD == 1) {
                  this.game.board.triggerD = 2;
                  this.bottomPanel.loadTextForKey(9, 0);
               }

               this.bottomPanel.showPage(0);
               this.state = 8;
            }
         }

         switch(this.state) {
            case 3:
               if (this.game.mode == 4 || this.game.mode == 0 || this.game.mode == 9 || this.game.mode == 10) {
                  for(int row = 0; row < 8; ++row) {
                     for(int col = 0; col < 10; ++col) {
                        Cell cell;
                        // Board row r is tile map row r + 3. Kind 2 cells use code 56 + value and
                        // are written only when the map differs.
                        if ((cell = this.game.board.cells[col][row]).kind == 2 && this.boardView.getCell(col, row + 3) != 56 + cell.value) {
                           byte cellCode = (byte)(56 + cell.value);
                           if (this.boardView.setCell(col, row + 3, cellCode)) {
                              this.game.board.cells[col][row].changed = true;
                           }
                        } else if (this.game.board.cells[col][row].kind != 0 && cell.kind == 1) {
                           // Kind 1 cells use 47 + color*3 + value, so color 2 with value 1 gives
                           // 54. A cell is marked changed only when setCell reports a write.
                           byte cellCode = (byte)(47 + this.game.board.cells[col][row].color * 3 + cell.value);
                           if (this.boardView.setCell(col, row + 3, cellCode)) {
                              this.game.board.cells[col][row].changed = true;
                           }
                        }
                     }
                  }
               }

               // When game.mode is back to 0 the swap has finished and an outcome is chosen. A
               // complete board leads to 4, or 7 in the bonus round. No bonus available on a board
               // that is not full leads to 5 with cue 51, or 7 in the bonus round. Anything else
               // returns to state 1.
               if (this.game.mode == 0) {
                  if (this.game.isComplete()) {
                     if (this.bonusRound) {
                        this.state = 7;
                     } else {
                        this.state = 4;
                     }
                  } else if (!this.game.board.isBonusAvailable()) {
                     if (!this.game.board.isFull()) {
                        if (!this.bonusRound) {
                           this.soundSlot = 51;
                           this.state = 5;
                        } else {
                           this.state = 7;
                        }
                     } else {
                        this.state = 1;
                        this.game.setMode(1);
                     }
                  } else {
                     this.state = 1;
                     this.game.setMode(1);
                  }
               }
               break;
            case 8:
               this.state = 9;
               this.bottomPanel.enter();
               break;
            case 9:
            case 10:
            case 11: {
               // The redraw region is the union of the panel's saved and current bounds. Saved
               // (0,200)-(240,286) with current (0,180)-(240,286) marks (0,180)-(240,286).
               this.bottomPanel.updateSlide(delta, step);
               int minX = Math.min(this.bottomPanel.savedBounds[0][0], this.bottomPanel.bounds[0][0]);
               int minY = Math.min(this.bottomPanel.savedBounds[0][1], this.bottomPanel.bounds[0][1]);
               int maxX = Math.max(this.bottomPanel.savedBounds[1][0], this.bottomPanel.bounds[1][0]);
               int maxY = Math.max(this.bottomPanel.savedBounds[1][1], this.bottomPanel.bounds[1][1]);
               this.game.board.markRegion(minX, minY, maxX, maxY);
               break;
            }
            default:
               break;
         }

         switch(this.state) {
            case 4:
               // A completed board shows text key 4 in variant difficulty + 1, and returnState 6
               // starts the bonus round once the panel closes.
               this.bottomPanel.selectVariant(this.game.difficulty + 1, false);
               this.bottomPanel.loadTextForKey(4, 0);
               this.bottomPanel.showPage(0);
               this.returnState = 6;
               this.state = 9;
               this.bottomPanel.enter();
               this.soundSlot = 48;
               break;
            case 5:
               // The last score becomes the player score and is submitted. returnState 13 leads to
               // the final resolve after the panel.
               this.game.board.playerScore = this.game.board.total;
               this.highScores.submitScore(0, new int[] {this.game.board.total}, null);
               this.bottomPanel.selectVariant(4, true);
               this.state = 9;
               this.returnState = 13;
               this.bottomPanel.enter();
               break;
            case 6:
               this.state = 7;
               break;
            case 7:
               // Resolves remaining matches, submits the total and opens the panel through state 8
               // on the next frame.
               this.bottomPanel.selectVariant(this.game.difficulty + 1, true);
               this.game.board.resolveMatches();
               this.highScores.submitScore(0, new int[] {this.game.board.total}, null);
               this.soundSlot = 49;
               this.returnState = 13;
               this.state = 8;
               break;
            case 9:
               // panelState 3 is when the panel has fully slid in; its bounds are saved for the
               // dirty-rectangle union.
               if (this.bottomPanel.panelState == 3) {
                  this.state = 10;
                  this.bottomPanel.saveBounds();
               }
               break;
            case 11:
               // panelState 0 is when the panel has fully slid out. Return 1 resumes play; return
               // 6 starts the bonus round with the current total as the player score; return 13
               // removes both commands. With no returnState the round is finished (12).
               if (this.bottomPanel.panelState == 0) {
                  this.redrawAll = true;
                  if (this.returnState >= 0) {
                     this.state = this.returnState;
                     switch(this.returnState) {
                        case 1:
                           this.game.setMode(1);
                           break;
                        case 6:
                           this.redrawAll = true;
                           this.bonusRound = true;
                           this.state = 1;
                           this.game.setMode(1);
                           this.game.board.hasBonus = this.bonusRound;
                           this.game.board.playerScore = this.game.board.total;
                           break;
                        case 13:
                           this.canvas.removeCommand(this.primaryCommand);
                           this.canvas.removeCommand(this.secondaryCommand);
                     }

                     this.returnState = -1;
                  } else {
                     this.state = 12;
                  }
               }
               break;
            case 13:
               // Resolves any remaining matches and shows the score overlay. The overlay's mode 1
               // then holds the block below until a key closes it.
               this.game.board.resolveMatches();
               this.setOverlay(1);
               this.state = 12;
               break;
            default:
               break;
         }

         // pendingAction 1 is consumed by applySceneChange, which removes the resume command and
         // shows screen 1.
         if (this.state == 12 && this.overlayMode == 0) {
            // Slot 9 is zeroed and blankScreen makes the next paintBackground clear to black.
            RecordStorage.setCounter(8, 1);
            this.pendingAction = 1;
            RecordStorage.setIntSlot(9, 0);
            this.blankScreen = true;
         }
      }

      // Requests a collection every frame.
      System.gc();
   }

   /**
    * Slot 3 equal to 0 means sound on. Looped music restarts only on an off-to-on change, not when
    * the sound was already on.
    */
   protected final void applySoundSetting() {
      boolean previousSound = this.musicOn;
      if (RecordStorage.getIntSlot(3) == 0) {
         this.musicOn = true;
      } else {
         this.musicOn = false;
      }

      this.sound.setEnabled(this.musicOn);
      if (!previousSound && this.musicOn) {
         this.sound.playLooped(37, -1);
      }

   }

   /**
    * When slot 10 is 1 and a GraphicsHelper box is active, the box and its page are restored
    * first.
    */
   public final void showNotify() {
      this.sound.stopAll();
      if (RecordStorage.getIntSlot(10) == 1 && GraphicsHelper.active) {
         GraphicsHelper.restoreBox(GraphicsHelper.boxX, GraphicsHelper.boxY, GraphicsHelper.boxWidth, GraphicsHelper.boxHeight, GraphicsHelper.boxA, GraphicsHelper.boxB, GraphicsHelper.boxFlags);
         GraphicsHelper.turnPage(GraphicsHelper.boxPage);
      }

      // If loading has not finished, the screen is set back to the loading state so update
      // continues it.
      if (!this.ready) {
         this.state = -1;
      } else {
         this.enterRound();
      }
   }

   /**
    * Resets the round for play: gameMode 1, no pending scene and a fresh resume command showing
    * the title image. With slot 10 equal to 1 the existing round and its box are restored.
    * Otherwise a new round starts in the saved mode (1, 2 or, for any other value, 0) with the
    * saved variant.
    */
   private void enterRound() {
      this.roundPaused = false;
      this.gameMode = 1;
      this.pendingAction = 0;
      this.resumeCommand = new Command("", Command.BACK, 1);
      this.canvas.addCommand(this.resumeCommand, this.titleImage);
      RecordStorage.setCounter(8, 0);
      this.sound.stopAll();
      if (RecordStorage.getIntSlot(10) == 1) {
         this.redrawAll = true;
         if (GraphicsHelper.active) {
            GraphicsHelper.restoreBox(GraphicsHelper.boxX, GraphicsHelper.boxY, GraphicsHelper.boxWidth, GraphicsHelper.boxHeight, GraphicsHelper.boxA, GraphicsHelper.boxB, GraphicsHelper.boxFlags);
            GraphicsHelper.turnPage(GraphicsHelper.boxPage);
         }

         this.canvas.addCommand(this.primaryCommand, null);
         this.canvas.addCommand(this.secondaryCommand, null);
      } else {
         this.redrawAll = true;
         int savedMode = RecordStorage.getIntSlot(12);
         this.game.variant = RecordStorage.getIntSlot(13);
         switch(savedMode) {
            case 1:
               this.startRound(1);
               break;
            case 2:
               this.startRound(2);
               break;
            default:
               this.startRound(0);
         }
      }

      // Makes the next paint clear the whole screen before drawing the board.
      this.backgroundDirty = true;
   }

   /**
    * Codes 1 and 2 leave the round by removing the resume command. Code 3 pauses with gameMode 2.
    * Codes 4 and 5 return to gameMode 0 with different titles. Code 0 does nothing, and the code
    * is always reset afterwards.
    */
   public final void applySceneChange() {
      switch(this.pendingAction) {
         case 1:
            this.canvas.removeCommand(this.resumeCommand);
            this.renderer.showScreen(1);
            break;
         case 2:
            this.canvas.removeCommand(this.resumeCommand);
            this.renderer.showScreen(2);
            break;
         case 3:
            this.gameMode = 2;
            this.roundPaused = true;
            this.renderer.showScreen(0);
            this.renderer.setTitle(25);
            break;
         case 4:
            this.roundPaused = false;
            this.gameMode = 0;
            this.renderer.showScreen(0);
            this.renderer.setTitle(22);
            break;
         case 5:
            this.roundPaused = false;
            this.gameMode = 0;
            this.renderer.showScreen(0);
            this.renderer.setTitle(4);
      }

      this.pendingAction = 0;
   }

   /**
    * Draws nothing else on a clear-screen frame. Otherwise it draws the loading bar, or the board
    * by one of two paths. The full path is taken when repaint, redrawAll, needsBoardRedraw or the
    * board's needsFullRedraw asks for it; the incremental path draws only the panel region and the
    * text. Cells, the game, the panel and the overlay are drawn on top, in that order.
    */
   public final void paint(Graphics graphics, boolean repaint) {
      if (clearScreen) {
         clearScreen = false;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
      } else {
         if (backgroundDirty) {
            this.backgroundDirty = false;
            int stripX = 0;
            // The strip starts 242 pixels below the board top, where the score area lies.
            int stripTop = 242 + boardY;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.setClip(stripX, stripTop, screenWidth, screenHeight - stripTop);
            graphics.fillRect(stripX, stripTop, screenWidth, screenHeight - stripTop);
         }

         int left = -1;
         int top = -1;
         int right = -1;
         int bottom = -1;
         // The incoming clip is saved so panel drawing can restore it.
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipW = graphics.getClipWidth();
         int clipH = graphics.getClipHeight();
         if (this.state == -1) {
            graphics.setFont(boldFont);
            this.drawLoadingBar(graphics);
         } else {
            graphics.setClip(boardX, boardY, boardWidth, boardHeight);
            if (this.redrawAll) {
               repaint = true;
               this.redrawAll = false;
            }

            graphics.setFont(boldFont);
            switch(this.state) {
               case 9:
               case 10:
               case 11: {
                  // Builds the union of the panel's saved and current bounds, clamped to
                  // boardRight - 1 and boardBottom - 1 and floored at 0; for example, minX -5
                  // gives left 0.
                  int minX = Math.min(this.bottomPanel.savedBounds[0][0], this.bottomPanel.bounds[0][0]);
                  int minY = Math.min(this.bottomPanel.savedBounds[0][1], this.bottomPanel.bounds[0][1]);
                  int maxX = Math.max(this.bottomPanel.savedBounds[1][0], this.bottomPanel.bounds[1][0]);
                  int maxY = Math.max(this.bottomPanel.savedBounds[1][1], this.bottomPanel.bounds[1][1]);
                  if ((left = Math.min(minX, boardRight - 1)) < 0) {
                     left = 0;
                  }

                  if ((right = Math.min(maxX, boardRight - 1)) < 0) {
                     right = 0;
                  }

                  if ((top = Math.min(minY, boardBottom - 1)) < 0) {
                     top = 0;
                  }

                  if ((bottom = Math.min(maxY, boardBottom - 1)) < 0) {
                     bottom = 0;
                  }
                  break;
               }
               default:
                  break;
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (!repaint && !this.needsBoardRedraw && !this.game.board.needsFullRedraw) {
               switch(this.state) {
                  case 9:
                  case 10:
                  case 11:
                     // An empty or off-board rectangle skips this redraw. The case has no break,
                     // so the text drawing in default always runs after it.
                     if (left != right && top != bottom && left < 230) {
                        graphics.drawImage(this.leftEdgeImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(this.rightEdgeImage, boardX + 230, boardY, Graphics.TOP | Graphics.LEFT);
                        graphics.clipRect(boardX + left, boardY + top, right - left, bottom - top);
                        // The right edge stays inside the tile map plus its 10-pixel left margin;
                        // with pixelWidth 220, any right of 230 or more becomes 229. The bottom is
                        // capped at 285.
                        int clipRight = right >= this.boardView.pixelWidth + 10 ? this.boardView.pixelWidth + 10 - 1 : right;
                        int clipBottom = bottom >= 286 ? 285 : bottom;
                        this.boardView.drawTilesClipped(graphics, 10, 0, clipRight, clipBottom, 0, 242);
                        graphics.setClip(clipX, clipY, clipW, clipH);
                     }
                  default:
                     if (this.game.board.message != null) {
                        this.game.board.needsFullRedraw = false;
                        graphics.setColor(0);
                        graphics.drawString(this.game.board.message, boardX + 117, boardY + 270, Graphics.TOP | Graphics.HCENTER);
                     }

                     if (this.game.board.hasBonus) {
                        if (this.bubbleImage != null) {
                           graphics.drawImage(this.bubbleImage, boardX + 167, boardY + 247, Graphics.TOP | Graphics.LEFT);
                        }

                        graphics.setColor(0);
                        graphics.drawString(this.statusText, boardX + 187, boardY + 255, Graphics.TOP | Graphics.HCENTER);
                     }
               }
            } else {
               // Full redraw: header tiles, board tiles, score text, side edges and, during a
               // bonus round, the bubble and status text.
               this.needsBoardRedraw = false;
               this.boardView.drawTiles(graphics, boardX + 10, boardY, 220, 66);
               this.boardView.drawTilesClipped(graphics, 10, 15, 230, 286, 0, 242);
               if (this.game.board.message != null) {
                  this.game.board.needsFullRedraw = false;
                  graphics.setColor(0);
                  graphics.drawString(this.game.board.message, boardX + 117, boardY + 270, Graphics.TOP | Graphics.HCENTER);
               }

               graphics.drawImage(this.leftEdgeImage, boardX, boardY - 27, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(this.rightEdgeImage, boardX + 230, boardY - 27, Graphics.TOP | Graphics.LEFT);
               if (this.bubbleImage != null && this.game.board.hasBonus) {
                  graphics.drawImage(this.bubbleImage, boardX + 167, boardY + 247, Graphics.TOP | Graphics.LEFT);
               }

               if (this.statusText != null && this.game.board.hasBonus) {
                  graphics.setColor(0);
                  graphics.drawString(this.statusText, boardX + 187, boardY + 255, Graphics.TOP | Graphics.HCENTER);
               }
            }

            // When the board reports highlight(3, true), the tile band just above the board is
            // drawn again.
            if (this.game.board.highlight(3, true)) {
               this.boardView.drawTiles(graphics, boardX + 10, boardY + 66 - 11, 230, 66);
            }

            this.drawCells(graphics, repaint);
            // The game draws after the cells so its pieces appear on top.
            this.game.paint(graphics, repaint);
            switch(this.state) {
               case 9:
               case 10:
               case 11:
                  // Four 60x75 frames from digitImage fill x 0 to 239 at y 245. Slot 2 with offset
                  // 2 draws the image at 120 - 120 = 0, so frame 2 shows in 120 to 179.
                  int index = 4;

                  while(--index >= 0) {
                     int frameX = index * 60;
                     graphics.setClip(clipX, clipY, clipW, clipH);
                     graphics.clipRect(frameX, 245, 60, 75);
                     graphics.drawImage(this.digitImage, frameX - this.digitOffsets[index] * 60, 245, 0);
                  }

                  graphics.setClip(clipX, clipY, clipW, clipH);
                  this.bottomPanel.paint(graphics, repaint);
            }

            // The overlay is drawn last so it covers the board.
            if (this.overlayMode == 1) {
               this.drawOverlay(graphics);
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
         }
      }
   }

   /**
    * The fill is proportional to loadStep percent: at 50 with a width of 180, 90 pixels are
    * filled. The outline is drawn after the fill so it stays visible.
    */
   private final void drawLoadingBar(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.drawString(this.loadingText, screenWidth >> 1, this.centerY, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(0x0194EA);
      graphics.fillRect(this.progressX, this.progressY, this.progressWidth * this.loadStep / 100, this.progressHeight);
      graphics.setColor(0);
      graphics.drawRect(this.progressX, this.progressY, this.progressWidth, this.progressHeight);
   }

   /**
    * Redraws only cells marked changed unless repaint is set. In an incremental pass it sets
    * tiles[].needsRedraw true for redrawn cells and false for the rest; a full repaint leaves
    * those flags as they are.
    */
   private final void drawCells(Graphics graphics, boolean repaint) {
      for(int row = 0; row < 8; ++row) {
         for(int col = 0; col < 10; ++col) {
            if (!repaint && !this.game.board.cells[col][row].changed) {
               this.game.board.tiles[col][row].needsRedraw = false;
            } else {
               // cells are square, so both axes use the 22 pixel spacing
               int cellX = columnX[col];
               int cellY = columnX[row];
               // 66 is three tile map rows of 22 pixels, matching the row + 3 used in setCell.
               this.boardView.drawTilesClipped(graphics, 10, 0, cellX + 22 + 10, cellY + 22 + 66, cellX, cellY + 66);
               this.game.board.cells[col][row].changed = false;
               if (!repaint) {
                  this.game.board.tiles[col][row].needsRedraw = true;
               }
            }
         }
      }

   }

   /**
    * Outside phase -1, any key only advances the intro.
    */
   public final void handleKey(int keyCode, int gameAction) {
      // Keys go to the round only while no intro phase is running.
      if (this.phase == -1) {
         int action = this.mapKeyToAction(keyCode, gameAction);
         // Any key while the score overlay is shown only closes it, which also lets update finish
         // the round.
         if (this.overlayMode == 1) {
            this.setOverlay(0);
            this.redrawAll = true;
         } else if (action == 14) {
            if (!this.roundPaused) {
               this.canvas.removeCommand(this.primaryCommand);
               this.canvas.removeCommand(this.secondaryCommand);
               this.pendingAction = 3;
            } else {
               this.canvas.addCommand(this.primaryCommand, null);
               this.canvas.addCommand(this.secondaryCommand, null);
            }
         } else {
            switch(this.state) {
               case 1:
               case 2:
                  if (this.game != null) {
                     int curX;
                     int curY;
                     int targetX;
                     int targetY;
                     // In state 1 both the current position and the target start at cursor 0. In
                     // state 2, cursor 0 is the first tile and cursor 1 the target.
                     if (this.state == 1) {
                        curX = this.game.cursor[0][0];
                        curY = this.game.cursor[0][1];
                        targetX = curX;
                        targetY = curY;
                     } else {
                        curX = this.game.cursor[0][0];
                        curY = this.game.cursor[0][1];
                        targetX = this.game.cursor[1][0];
                        targetY = this.game.cursor[1][1];
                     }

                     switch(this.state) {
                        // Keypad moves wrap around the 10x8 board: 2, 4, 6 and 8 move straight and
                        // 1, 3, 7 and 9 diagonally. Pressing 4 at column 0 goes to column 9, and 1
                        // at (0,0) goes to (9,7).
                        case 1:
                           switch(action) {
                              case 1:
                                 if (targetX > 0) {
                                    --targetX;
                                 } else {
                                    targetX = 9;
                                 }

                                 if (targetY > 0) {
                                    --targetY;
                                 } else {
                                    targetY = 7;
                                 }
                                 break;
                              case 2:
                                 if (targetY > 0) {
                                    --targetY;
                                 } else {
                                    targetY = 7;
                                 }
                                 break;
                              case 3:
                                 if (targetX < 9) {
                                    ++targetX;
                                 } else {
                                    targetX = 0;
                                 }

                                 if (targetY > 0) {
                                    --targetY;
                                 } else {
                                    targetY = 7;
                                 }
                                 break;
                              case 4:
                                 if (targetX > 0) {
                                    --targetX;
                                 } else {
                                    targetX = 9;
                                 }
                                 break;
                              case 6:
                                 if (targetX < 9) {
                                    ++targetX;
                                 } else {
                                    targetX = 0;
                                 }
                                 break;
                              case 7:
                                 if (targetX > 0) {
                                    --targetX;
                                 } else {
                                    targetX = 9;
                                 }

                                 if (targetY < 7) {
                                    ++targetY;
                                 } else {
                                    targetY = 0;
                                 }
                                 break;
                              case 8:
                                 if (targetY < 7) {
                                    ++targetY;
                                 } else {
                                    targetY = 0;
                                 }
                                 break;
                              case 9:
                                 if (targetX < 9) {
                                    ++targetX;
                                 } else {
                                    targetX = 0;
                                 }

                                 if (targetY < 7) {
                                    ++targetY;
                                 } else {
                                    targetY = 0;
                                 }
                           }

                           // Moving the cursor takes the hint away and restarts the move timer.
                           this.game.setHint(false);
                           break;
                        case 2:
                           // In state 2 a direction moves cursor 1 one step without wrapping and
                           // becomes action 12, so the same key also confirms. With the first tile
                           // at (3,3), pressing 6 targets (4,3) and swaps at once.
                           switch(action) {
                              case 2:
                                 if (targetY > 0) {
                                    --targetY;
                                    this.game.moveCursor(1, targetX, targetY);
                                    action = 12;
                                 }
                                 break;
                              case 4:
                                 if (targetX > 0) {
                                    --targetX;
                                    this.game.moveCursor(1, targetX, targetY);
                                    action = 12;
                                 }
                                 break;
                              case 6:
                                 if (targetX < 9) {
                                    ++targetX;
                                    this.game.moveCursor(1, targetX, targetY);
                                    action = 12;
                                 }
                                 break;
                              case 8:
                                 if (targetY < 7) {
                                    ++targetY;
                                    this.game.moveCursor(1, targetX, targetY);
                                    action = 12;
                                 }
                           }
                     }

                     switch(action) {
                        case 0:
                        case 10:
                        case 11:
                           break;
                        case 5:
                        case 12:
                        case 13:
                           if (this.state == 1) {
                              // Tiles in state 12 cannot be picked as the first tile.
                              if (this.game.board.tiles[curX][curY].state != 12) {
                                 this.state = 2;
                                 this.game.setMode(2);
                                 this.game.board.tiles[curX][curY].startBlink();
                                 this.game.board.refreshCell(curX, curY);
                              }
                           } else if (this.state == 2) {
                              // Choosing the same tile cancels. A diagonal target or two state 12
                              // tiles moves cursor 1 back onto the first tile. Orthogonal
                              // neighbours are reset, redrawn and swapped, and state 3 waits for
                              // the swap to finish. Other targets do nothing.
                              if (curX == targetX && curY == targetY) {
                                 this.state = 1;
                                 this.game.board.tiles[curX][curY].reset();
                                 this.game.board.refreshCell(curX, curY);
                                 this.game.setMode(1);
                              } else if (curX != targetX && curY != targetY) {
                                 this.game.moveCursor(1, curX, curY);
                              } else if (this.game.board.tiles[curX][curY].state == 12 && this.game.board.tiles[targetX][targetY].state == 12) {
                                 this.game.moveCursor(1, curX, curY);
                              } else if (curX == targetX) {
                                 if (curY == targetY + 1 || curY == targetY - 1) {
                                    this.game.board.tiles[curX][curY].reset();
                                    this.game.board.refreshCell(curX, curY);
                                    this.game.board.tiles[targetX][targetY].reset();
                                    this.game.board.refreshCell(targetX, targetY);
                                    this.game.startSwap(curX, curY, targetX, targetY);
                                    this.state = 3;
                                    this.soundSlot = -1;
                                 }
                              } else if (curX == targetX + 1 || curX == targetX - 1) {
                                 this.game.board.tiles[curX][curY].reset();
                                 this.game.board.refreshCell(curX, curY);
                                 this.game.board.tiles[targetX][targetY].reset();
                                 this.game.board.refreshCell(targetX, targetY);
                                 this.game.startSwap(curX, curY, targetX, targetY);
                                 this.soundSlot = -1;
                                 this.state = 3;
                              }
                           }
                           break;
                        default:
                           // A move with no selection meaning only places the cursor. In state 2 a
                           // step blocked at the edge leaves the target unchanged.
                           if (this.state == 1) {
                              this.game.moveCursor(0, targetX, targetY);
                           } else if (this.state == 2) {
                              this.game.moveCursor(1, targetX, targetY);
                           }
                     }
                  }
                  break;
               // In states 9 and 11 a key does not close the panel; it only saves the bounds and
               // forces a full repaint.
               case 9:
               case 11:
                  this.bottomPanel.saveBounds();
                  this.redrawAll = true;
                  this.backgroundDirty = true;
                  this.needsBoardRedraw = true;
                  this.game.board.needsFullRedraw = true;
                  break;
               case 10:
                  // Actions 8 and 5 turn the page forward, or close the panel when already at the
                  // end. Action 2 turns back and action 12 closes at once. Any key causes a
                  // redraw.
                  if (action != 8 && action != 5) {
                     if (action == 2) {
                        GraphicsHelper.turnPage(-1);
                     } else if (action == 12) {
                        this.bottomPanel.slideOut();
                        this.state = 11;
                        this.nextPageRequested = false;
                     }
                  } else if (GraphicsHelper.isScrolledToEnd()) {
                     this.bottomPanel.slideOut();
                     this.state = 11;
                     this.nextPageRequested = false;
                  } else {
                     GraphicsHelper.turnPage(1);
                  }

                  this.redrawAll = true;
                  break;
               default:
                  break;
            }
         }
      } else {
         this.advanceRequested = true;
      }

   }

   /**
    * The primary command acts as key 5000 (pause) and the secondary as key 5 (select).
    */
   public final void commandAction(Command command) {
      if (command == this.primaryCommand) {
         this.handleKey(5000, 0);
      } else if (command == this.secondaryCommand) {
         this.handleKey(Canvas.KEY_NUM5, 0);
      }

   }

   /**
    * Returns the shared static array, so changes made by a caller affect every later call.
    */
   public final int[][] getLevelTable() {
      return levelTable;
   }

   /**
    * level and valueIndex are ignored; the value is shown in plain decimal.
    */
   public final String formatValue(int level, int valueIndex, int value) {
      return String.valueOf(value);
   }

   /**
    * A key code with the value of a game action counts as that action. Unmapped input gives -1.
    */
   private int mapKeyToAction(int keyCode, int gameAction) {
      // Canvas direction constants are small game-action codes (UP 1, LEFT 2, RIGHT 5, DOWN 6,
      // FIRE 8), while KEY_NUM codes are the characters '0' to '9' (48 to 57), so the cases cannot
      // clash. 5000 comes from the primary command. For example, keyCode 54 ('6') gives 6, and an
      // unlisted key whose gameAction is LEFT gives 4.
      switch(keyCode) {
         case Canvas.UP:
         case Canvas.KEY_NUM2:
            return 2;
         case Canvas.LEFT:
         case Canvas.KEY_NUM4:
            return 4;
         case Canvas.RIGHT:
         case Canvas.KEY_NUM6:
            return 6;
         case Canvas.DOWN:
         case Canvas.KEY_NUM8:
            return 8;
         case Canvas.FIRE:
         case Canvas.KEY_NUM5:
            return 12;
         case Canvas.KEY_POUND:
            return 11;
         case Canvas.KEY_STAR:
            return 10;
         case Canvas.KEY_NUM0:
            return 0;
         case Canvas.KEY_NUM1:
            return 1;
         case Canvas.KEY_NUM3:
            return 3;
         case Canvas.KEY_NUM7:
            return 7;
         case Canvas.KEY_NUM9:
            return 9;
         case 5000:
            return 14;
         case 5001:
            return 13;
         default:
            if (gameAction == Canvas.FIRE) {
               return 12;
            } else if (gameAction == Canvas.UP) {
               return 2;
            } else if (gameAction == Canvas.DOWN) {
               return 8;
            } else if (gameAction == Canvas.RIGHT) {
               return 6;
            } else {
               return gameAction == Canvas.LEFT ? 4 : -1;
            }
      }
   }

   /**
    * A pending blankScreen is used once; scene 2 is plain black; any other scene draws the splash
    * centred at the top over black.
    */
   protected final void paintBackground(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (this.blankScreen) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         this.blankScreen = false;
      } else if (RecordStorage.getScene() == 2) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.drawImage(this.splashImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Does one loading step per call, chosen by loadStep. Values with no case, such as 10, only
    * advance the count. Each step needs an earlier one: the panel is created at 20 before its font
    * is set at 30, the controller at 40 before its board at 50, and both before the reset at 60.
    * Step 100 sets ready, which stops the count at 100 so the bar stays full.
    */
   private final void showLoading() {
      switch(this.loadStep) {
         case 0:
            this.primaryCommand = new Command(Resources.getText(7), Command.BACK, 1);
            this.secondaryCommand = new Command(Resources.getText(5), Command.OK, 1);
            this.loadingText = Resources.getText(42);
            this.canvas.removeCommand(this.primaryCommand);
            this.canvas.removeCommand(this.secondaryCommand);
            break;
         case 20:
            this.bottomPanel = new InfoPanel();
            break;
         case 30:
            this.bottomPanel.font = plainFont;
            this.digitImage = Resources.getImage(26);
            this.digitOffsets = new int[4];

            for(int index = 0; index < 4; ++index) {
               this.digitOffsets[index] = index;
            }
            break;
         case 40:
            this.game = new GameController();
            break;
         case 50:
            this.game.board = new Board();
            break;
         case 60: {
            // Saved mode 1 or 2 is used as is; any other value resets to mode 0.
            switch(RecordStorage.getIntSlot(12)) {
               case 1:
                  this.game.reset(1);
                  break;
               case 2:
                  this.game.reset(2);
                  break;
               default:
                  this.game.reset(0);
            }
            break;
         }
         case 70:
            this.tileImage = Resources.getImage(13);
            // The tile map uses 22x22 tiles from image 13, the same size as the board's cell
            // spacing.
            this.boardView = new SpriteSheet(9, this.tileImage, 22, 22);
            break;
         case 80:
            this.menuItemCount = 1;
            break;
         case 90:
            this.leftEdgeImage = Resources.getImage(10);
            this.rightEdgeImage = Resources.getImage(11);
            break;
         case 100: {
            this.state = 0;
            this.ready = true;
            this.backgroundDirty = true;
            break;
         }
      }

      if (!this.ready) {
         this.loadStep += 10;
      }

   }

   /**
    * Places a tile only on an empty cell (kind 0): value 2, written into the tile map as code 56 +
    * value. Returns false and changes nothing on an occupied cell.
    */
   protected final boolean placeTile(int col, int row) {
      Cell cell;
      if ((cell = this.game.board.cells[col][row]).kind == 0) {
         cell.setValue(2);
         byte cellCode = (byte)(56 + cell.value);
         this.boardView.setCell(col, row + 3, cellCode);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Starts a round in the given mode. The tile map is reloaded and the controller reset first,
    * then cell values are read back from the map as code - 23. Some corner 2x2 blocks are seeded,
    * scores are cleared, and play either begins or waits behind the first-time help panel.
    */
   protected final void startRound(int mode) {
      boolean[] openCorners = new boolean[] {true, true, true, true};
      this.nextPageRequested = false;
      this.gameMode = 1;
      this.sound.stopLooped();
      this.needsBoardRedraw = true;
      this.boardView.load();
      this.game.reset(mode);
      this.bottomPanel.selectVariant(0, false);
      this.game.setFirstRound(this.firstTurn);

      for(int row = 0; row < 8; ++row) {
         for(int col = 0; col < 10; ++col) {
            Cell cell;
            if ((cell = this.game.board.cells[col][row]) != null) {
               byte cellCode = (byte)(this.boardView.getCell(col, row + 3) - 23);
               cell.value = cellCode;
            }
         }
      }

      // Mode 0 closes no corners, so all four are seeded; mode 1 closes two and mode 2 all four.
      int corners;
      switch(mode) {
         case 1:
            corners = 2;
            this.statusText = Resources.getText(74);
            break;
         case 2:
            corners = 4;
            this.statusText = Resources.getText(75);
            break;
         default:
            corners = 0;
            this.statusText = Resources.getText(73);
      }

      this.bubbleImage = Resources.getImage(25);

      // mark the given number of random corners as not seeded
      for(; corners > 0; --corners) {
         int rawValue;
         int pick;
         // Math.max(r, -r) takes the absolute value. The pick then walks forward to the next open
         // corner, so every pass closes a different one; if 2 is already closed it tries 3, then
         // 0. This ends because at most four corners are closed.
         for(pick = Math.max(rawValue = this.game.board.random.nextInt(), -rawValue) % 4; !openCorners[pick]; pick = (pick + 1) % 4) {
            ;
         }

         openCorners[pick] = false;
      }

      // Corner 0 is top-left, 1 bottom-left (rows 6 and 7), 2 top-right (columns 8 and 9) and 3
      // bottom-right; each seeds a 2x2 block.
      if (openCorners[0]) {
         this.placeTile(0, 0);
         this.placeTile(1, 0);
         this.placeTile(0, 1);
         this.placeTile(1, 1);
      }

      if (openCorners[1]) {
         this.placeTile(0, 7);
         this.placeTile(0, 6);
         this.placeTile(1, 6);
         this.placeTile(1, 7);
      }

      if (openCorners[2]) {
         this.placeTile(9, 0);
         this.placeTile(8, 0);
         this.placeTile(8, 1);
         this.placeTile(9, 1);
      }

      if (openCorners[3]) {
         this.placeTile(8, 6);
         this.placeTile(9, 6);
         this.placeTile(8, 7);
         this.placeTile(9, 7);
      }

      this.firstTurn = false;
      this.bonusRound = false;
      this.game.board.hasBonus = this.bonusRound;
      this.game.board.playerScore = 0;
      this.game.board.total = 0;
      this.game.board.needsFullRedraw = true;
      this.game.board.message = String.valueOf(this.game.board.total);
      this.game.board.lastMove = 0;
      this.game.board.opponentScore = 0;
      this.game.board.bonusCount = 0;
      this.canvas.addCommand(this.primaryCommand, null);
      this.canvas.addCommand(this.secondaryCommand, null);
      // Each round restarts the controller's timer at 10000.
      this.game.timeLeft = 10000;
      this.game.moveCursor(0, 0, 0);
      this.game.moveCursor(1, 0, 0);
      // Only the first round opens the panel with text key 0. returnState 1 then resumes play with
      // setMode(1) when it closes; later rounds start play at once.
      if (!this.initialized) {
         this.initialized = true;
         this.bottomPanel.selectVariant(0, false);
         this.bottomPanel.loadTextForKey(0, 0);
         this.bottomPanel.showPage(0);
         this.returnState = 1;
         this.state = 9;
         this.bottomPanel.enter();
      } else {
         this.state = 1;
         this.game.setMode(1);
      }

      // The start cue plays on the next update once the cooldown allows.
      this.soundSlot = 50;
   }

   /**
    * Mode 1 builds the five overlay labels; 0 and any other value end up as 0 with a board redraw.
    */
   private final void setOverlay(int mode) {
      this.overlayMode = mode;
      switch(this.overlayMode) {
         case 0:
            this.needsBoardRedraw = true;
            break;
         case 1:
            this.menuItems = new String[] {Resources.getText(70), Resources.getText(71), Resources.getText(72), Resources.getText(40), Resources.getText(76)};
            this.menuItemCount = 5;
            break;
         default:
            this.overlayMode = 0;
            this.needsBoardRedraw = true;
      }

   }

   /**
    * Draws the score overlay on white: numbers right-aligned in one column, labels left-aligned at
    * x 10 in another. Both start at y 65 and move down one font height per entry, so they line up
    * row for row only when no label wraps.
    */
   private final void drawOverlay(Graphics graphics) {
      int[] values = new int[5];
      if (this.overlayMode == 1) {
         graphics.setFont(boldFont);
         int height = graphics.getFont().getHeight();
         int width = GameMIDlet.screenWidth;
         int textWidth = width - 45;
         graphics.setColor(0xFFFFFF);
         graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
         graphics.setColor(0);
         graphics.drawRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
         if (this.menuItems != null) {
            graphics.setColor(0);
            int labelY = 65;
            values[0] = this.game.board.playerScore;
            values[1] = this.game.board.opponentScore;
            // The third number is whatever remains: total 500, player 300 and opponent 120 give
            // 80.
            values[2] = this.game.board.total - this.game.board.playerScore - this.game.board.opponentScore;
            // -1 is never drawn, leaving that row's number blank while its label still prints.
            values[3] = -1;
            values[4] = this.game.board.total;

            for(int item = 0; item < 5; ++item) {
               if (values[item] >= 0) {
                  // Numbers are right-aligned 10 pixels from the screen edge.
                  graphics.drawString(String.valueOf(values[item]), width - 10, labelY, Graphics.TOP | Graphics.RIGHT);
               }

               labelY += height;
            }

            int itemY = 65;

            for(int index = 0; index < this.menuItemCount; ++index) {
               // Labels wider than the screen minus 45 pixels are wrapped, and each wrapped line
               // takes one font height.
               if (graphics.getFont().stringWidth(this.menuItems[index]) > textWidth) {
                  String[] lines = GraphicsHelper.wrapText(this.menuItems[index], textWidth, graphics.getFont());

                  for(int line = 0; line < lines.length; ++line) {
                     graphics.drawString(lines[line], 10, itemY, Graphics.TOP | Graphics.LEFT);
                     itemY += height;
                  }
               } else {
                  graphics.drawString(this.menuItems[index], 10, itemY, Graphics.TOP | Graphics.LEFT);
                  itemY += height;
               }
            }

            // The key mark sits 18 pixels above the bottom at x (screenWidth - 18) >> 1, since
            // minus binds tighter than the shift.
            int footerY = screenHeight - 18;
            GraphicsHelper.drawKeyMark(graphics, screenWidth - 18 >> 1, footerY, true);
         }
      }

   }
}
