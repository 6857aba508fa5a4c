/*
 * Runs the whole game on one canvas: the run loop advances a numeric state machine once per frame,
 * handleKeys and onAction turn input and menu events into state changes, and paint draws whatever
 * the current state needs. A match goes through startMatch, startRound, turns via endTurn and
 * playMove, then nextRound or finishRound. Each side is a PermutationSolver holding its secret
 * row, its editable guess row and its scored history. Assets load one stage per frame in state 60,
 * and the other states only become reachable after loading finishes. Settings and progress go
 * through store and restore, which must read and write fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so startThread can run the frame loop on its own thread. The inherited
 * helpers it calls (initMenu, initText, wrapText, playSound, pollAction, loadRecord, saveRecord)
 * provide menus, text pages, sound, input and record storage. The commandAction body is empty, so
 * commands have no effect here.
 */
public final class MonsterCanvas extends BaseCanvas implements Runnable, CommandListener {
   private MonsterMind midlet;
   private Display display;
   private Thread gameThread;
   private boolean running;
   /**
    * Stays -1 until the constructor calls setState(60). Observed meanings: 10 secret entry, 11
    * guess editing, 12 pegs flying, 13 result shown, 14 and 16 round or match won, 15 round lost
    * or answer revealed, 20 solo intro page, 21 and 22 time attack messages, 23 and 24 bonus
    * tally, 30 and 31 campaign story, 50 timed transition, 51 slot reveal, 60 loading, 90 menu, 91
    * text page, 92 credits.
    */
   private int state = -1;
   private int stage;
   /**
    * This is where the timed states 50 and 51 and the pause menu go next. For example, returnState
    * 90 makes state 50 open the main menu instead of moving on to 51.
    */
   private int returnState;
   /**
    * Milliseconds since the last setState. The loading and credits states also reset it
    * themselves, so their delays are measured from a later point.
    */
   private long stateTime;
   private int frameDelta;
   private boolean dirty;
   /**
    * Counts the frames left in which paint redraws the static layers of panels, text pages and
    * menus. setState, menu changes and hide events each add 2, and every paint subtracts 1. The
    * full background is therefore redrawn for two frames after a change, and later frames only
    * redraw the animated parts.
    */
   private int flashFrames;
   private boolean cannotSave = false;
   private boolean assetsLoaded = false;
   private DataInputStream resourceStream;
   private BitmapFont fontMain;
   private BitmapFont fontRed;
   private String[] menuText;
   private String[] miscText;
   private String[] helpText;
   private String[] creditsText;
   private String[] opponentText;
   private String statusText;
   private int[] textWidths = new int[256];
   /**
    * Cell index of the HUD icon drawn at the bottom left, or -1 to hide it. paint adds blinkPhase
    * to it, so icon 2 alternates between cells 2 and 3. bottomIcon works the same way at the
    * right.
    */
   private int topIcon = -1;
   private int bottomIcon = -1;
   private CountdownTimer blinkTimer = new CountdownTimer();
   private CountdownTimer shimmerTimer = new CountdownTimer();
   private int blinkPhase;
   private int shimmerPhase;
   private String hintText;
   private Marquee scoreBar;
   private Marquee bigScoreBar;
   /**
    * The slot being edited, kept in 0..3 by moveCursor's wraparound. setState resets it to 0 on
    * every state change.
    */
   private int selectedSlot;
   /**
    * Index of the first history row shown. Three rows fit on screen, so the value stays between 0
    * and historyCount - 3.
    */
   private int scrollPos;
   private CountdownTimer flashTimer = new CountdownTimer();
   private CountdownTimer moveTimer = new CountdownTimer();
   private CountdownTimer scoreTimer = new CountdownTimer();
   private CountdownTimer bonusTimer = new CountdownTimer();
   /**
    * Marks which slots show their small value label. updateSlotAnim sets one random flag and
    * clears all of them again about 100 ms later.
    */
   private boolean[] slotFlags = new boolean[4];
   private int spawnTimer;
   private int bubbleCooldown;
   /**
    * The slot whose value just changed, or -1. drawSlotRow draws the messageBox animation in its
    * place until that animation reports done.
    */
   private int lastSlot = -1;
   private int[] fxOrder = new int[50];
   /**
    * Occupancy of an 11 by 7 grid of 16 px cells (77 cells), used only while initScene scatters
    * the particles.
    */
   private int[] cellUsed = new int[77];
   private int dropTimer;
   private int pegTimer;
   private Tween pegEffect = new Tween();
   private int cloudTimer;
   private Tween cloud = new Tween();
   private Tween cloudScroll = new Tween();
   private Tween panel = new Tween();
   /**
    * One tween per flying peg. playMove uses at most four of them, and the match-won celebration
    * in state 16 uses up to twenty.
    */
   private Tween[] pops = new Tween[20];
   /**
    * Die face for each pop. In playMove, 0 marks an exact match, 1 a colour-only match and 2 a
    * miss; the celebration picks random faces from 0..6 but skips 2.
    */
   private int[] popSlots = new int[20];
   private int popCount;
   private int creditIndex;
   private int introStep;
   private int introTarget;
   /**
    * Set through a key sequence. The next frame in state 11 copies the opponent's secret into the
    * current row.
    */
   private boolean pendingHand;
   private boolean autoFill;
   private boolean inMatch;
   /**
    * One flag per mode, meaning a game in that mode can be resumed. startMatch sets it,
    * clearProgress clears it, and record slot 0 persists it.
    */
   private boolean[] resumable = new boolean[5];
   /**
    * Index 2 holds how many campaign matches have been cleared, which limits the opponent list;
    * index 3 holds the best time-attack total. Both are saved in record slot 0.
    */
   private int[] bestScores = new int[5];
   private int mode;
   /**
    * Chosen difficulty row from menu 8, used as an index into maxTurns.
    */
   private int selectedOpt;
   private PermutationSolver[] players = new PermutationSolver[2];
   private int playerCount;
   private int turnIndex;
   private PermutationSolver currentPlayer;
   private int matchIndex;
   private int roundNo;
   private int turnCount;
   /**
    * Turns still allowed in mode 1. endTurn decrements it after each full round of turns, and the
    * round ends when it reaches 0.
    */
   private int livesLeft;
   private int totalScore;
   /**
    * seconds counts up from secondAcc's whole seconds, capped at 999. timeLeft counts down through
    * tickAcc and matters only in time attack.
    */
   private int seconds;
   private int secondAcc;
   private int timeLeft;
   private int tickAcc;
   /**
    * The time-attack clock as it stood at the start of the current round, or right after the last
    * solve. finishRound puts it back into timeLeft so a resumed game restarts from there.
    */
   private int savedTime;
   private boolean repeatedGuess;
   /**
    * Bonus parts of a time-attack solve. They are added to totalScore and timeLeft at once, then
    * counted down in state 23 so the screen can show them draining.
    */
   private int timeBonus;
   private int lastBonus;
   private int bonusMult;
   /**
    * Drive the computer-controlled edits in state 11. targetRow is the row to reach, cursorPos is
    * the slot being worked on (-1 means pick one), and moveDelay is the ms left before the next
    * step.
    */
   private int[] targetRow;
   private int cursorPos;
   private int moveDelay;
   private Image logoBig;
   private Image logoSmall;
   private Image menuIcon;
   private Image titleImage;
   private Image[] wheelImages = new Image[4];
   private Image[] gemImages = new Image[5];
   private Image[] crystalImages = new Image[2];
   private Image portraitSheet;
   private Image frameImage;
   private Image buttonImage;
   private Image cursorImage;
   private Image tileImage;
   private Image stampImage;
   private Image highlightImage;
   private Image faceSheet;
   private Image[] dieImages = new Image[3];
   private Image bgImage;
   private Image cloudImage;
   private Image flowerImage;
   private Image dotImage;
   private Image panelCorner;
   private Image panelEdge;
   private Image toggleBox;
   private Image toggleMark;
   private Image iconSheet;
   private Image arrowIcon;
   private Image frameIcon;
   private Sprite[] slotSprites = new Sprite[4];
   private Sprite[] slotCursors = new Sprite[4];
   private Sprite scoreLabel = new Sprite();
   private Sprite messageBox = new Sprite();
   private Sprite[] slotBadges = new Sprite[4];
   private Sprite creditsFrame = new Sprite();
   private Sprite creditsSprite = new Sprite();
   private Sprite[] particleSprites = new Sprite[60];
   private Sprite bubbleSprite = new Sprite();
   private Sprite coinSprite = new Sprite();
   private Sprite arrowSprite = new Sprite();
   /**
    * The key sequences that checkSequences watches for, one key bit per press; onAction gets a
    * sequence's index.
    */
   private static final int[][] keySequences = new int[][]{{512, 512, 512, 512}, {8, 8, 8, 8}, {2, 1, 1, 16}, {4, 512, 1, 512}, {4, 512, 1, 2}, {1, 2, 1, 512}};
   private static final int[] bgColors = new int[]{-14085518, -13888137};
   private static final int[] slotColors = new int[]{-12783, -131072, -13395661, -6710787, -3552823, -10083687};
   private static final char[] digitChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
   /**
    * Minimum ms to stay on loading stages 0..3, counted from the end of that stage's wipe. Stages
    * 4 and above load one per frame with no delay.
    */
   private static final int[] stepDelays = new int[]{0, 2000, 2000, 3000};
   /**
    * Record slot per mode. Mode 2 saves to slot 1 and mode 3 to slot 2; -1 means the mode saves no
    * progress.
    */
   private static final int[] saveSlots = new int[]{-1, -1, 1, 2, -1};
   /**
    * Turn limit for mode 1, indexed by selectedOpt. For example, option 2 allows 5 turns.
    */
   private static final int[] maxTurns = new int[]{10, 8, 5};
   /**
    * Maps a campaign match index (0-5) to an opponent index. That opponent index selects the
    * portrait cell in portraitSheet, the opponent name, and the story text block.
    */
   private static final int[] opponentOrder = new int[]{3, 2, 5, 1, 4, 0};
   /**
    * Wins needed in each campaign match. openResult shows this as best of 2n-1, so 4 wins reads as
    * best of 7.
    */
   private static final int[] matchLengths = new int[]{2, 2, 2, 2, 3, 4};
   /**
    * Frame sizes of the three die sheets drawn by drawDie, indexed by sheet number. Sheet 2 is the
    * 13 px history peg.
    */
   private static final int[] tileWidths = new int[]{24, 16, 13};
   private static final int[] tileHeights = new int[]{20, 13, 13};
   private static final int halfTileW;
   private static final int halfTileH;
   private static final int[] crystalX;
   private static final int[] crystalY;
   private static final int[] bandY;
   private static final int[] bandHeight;
   private static final int[] gemX;
   private static final int[] gemY;
   private static final int[] rectX;
   private static final int[] rectY;
   private static final byte[] stepKinds;
   private static final byte[] blockedCells;
   private static final int rowOffset;
   private static final int rowStep;
   private static final int[] dropX;
   private static final int[] dropY;
   private static final int[] landX;
   private static final int[] landY;
   private static final int[] scrollOrder;
   private static final byte[] flashPattern;
   private static final byte[] highlightPattern;
   private static final byte[] indexOrder;
   private static final byte[] fillPattern;
   private static final byte[] wobblePattern;

   /**
    * Builds the sprites, tweens and both players, restores the saved records, registers the key
    * sequences, then enters loading state 60. Nothing has been loaded yet, so paint and run must
    * go through state 60 first.
    */
   public MonsterCanvas(MonsterMind midlet, Display display) {
      super(midlet);
      this.midlet = midlet;
      this.display = display;
      int slotX = 19;

      int i;
      for(i = 0; i < 4; ++i) {
         this.slotSprites[i] = new Sprite();
         this.slotCursors[i] = new Sprite();
         this.slotBadges[i] = new Sprite();
         // Slots sit 36 px apart starting at x 19, giving x 19, 55, 91 and 127. Sprites are at y
         // 192 and cursors 18 px higher at y 174.
         this.slotSprites[i].setPosition(slotX, 192);
         this.slotCursors[i].setPosition(slotX, 174);
         slotX += 36;
      }

      // The nested countdowns fill pops 19..0, then particleSprites 59..0, then players 1..0. Only
      // when the innermost counter drops below zero does construction finish and return, so every
      // array is filled before restoreAll runs.
      i = 20;

      while(true) {
         --i;
         if (i < 0) {
            i = 60;

            while(true) {
               --i;
               if (i < 0) {
                  i = 2;

                  while(true) {
                     --i;
                     if (i < 0) {
                        // Loads the saved slots first. If any slot cannot be read and writing
                        // fresh defaults also fails, cannotSave is set, and the loading screen
                        // then shows a notice instead of the menu.
                        if (!this.restoreAll() && !this.storeAll()) {
                           this.cannotSave = true;
                        }

                        this.setSequences(keySequences);
                        this.setState(60);
                        return;
                     }

                     this.players[i] = new PermutationSolver();
                  }
               }

               this.particleSprites[i] = new Sprite();
            }
         }

         this.pops[i] = new Tween();
      }
   }

   /**
    * Resets both players and every per-match counter, then applies the rules of the chosen mode.
    * Mode 0 is two humans, mode 1 is a limited-turn solo game, mode 2 is the campaign, and mode 3
    * is time attack. resumable[mode] is set straight away, which marks a game in progress that can
    * be resumed until clearProgress clears it.
    */
   public void startMatch(int mode, int matchIndex, boolean resetBoard) {
      this.mode = mode;
      this.resumable[this.mode] = true;
      this.inMatch = true;
      this.matchIndex = matchIndex;
      // Each label is built by putting miscText[1] or miscText[2] in place of %num% in the
      // template miscText[0].
      this.players[0].label = replaceAll(this.miscText[0], "%num%", this.miscText[1]);
      this.players[1].label = replaceAll(this.miscText[0], "%num%", this.miscText[2]);
      // Each player is linked to the other, and the rest of the code reads the opponent through
      // parent. For example, playMove scores currentPlayer.current against parent.guess.
      this.players[0].init(null, this.players[1], true);
      this.players[1].init(null, this.players[0], true);
      this.turnIndex = 0;
      this.currentPlayer = this.players[this.turnIndex];
      this.livesLeft = 0;
      this.turnCount = 0;
      this.roundNo = 0;
      this.totalScore = 0;
      this.secondAcc = 0;
      this.seconds = 0;
      this.timeLeft = 0;
      // Starting at 1000 means the first timeLeft decrement comes one full second after play
      // begins.
      this.tickAcc = 1000;
      this.bonusMult = 0;
      this.lastBonus = 0;
      this.timeBonus = 0;
      this.repeatedGuess = false;
      switch(this.mode) {
      case 0:
         this.players[0].setMode(0);
         this.players[1].setMode(0);
         this.playerCount = 2;
         this.statusText = this.miscText[3];
         break;
      case 1:
         this.players[0].setMode(0);
         this.players[1].setMode(1);
         this.playerCount = 1;
         // Example: selectedOpt 1 gives livesLeft 8, which endTurn decrements once per completed
         // turn.
         this.livesLeft = maxTurns[this.selectedOpt];
         this.players[1].getGuess();
         break;
      case 2:
         this.playerCount = 2;
         this.players[0].setMode(0);
         this.players[1].setMode(1);
         break;
      case 3:
         this.players[0].setMode(0);
         this.players[1].setMode(1);
         this.playerCount = 1;
         this.timeLeft = 99;
         this.players[1].getGuess();
      }

      // chooseOption passes false here so it can restore the saved record before calling
      // startRound itself.
      if (resetBoard) {
         this.startRound();
      }

      // The current state is passed as the panel mode, so only states 10 and 15 change which row
      // gets drawn.
      this.refreshPlayer(this.state);
   }

   public void startRound() {
      // A tween with no movement over 500 ms acts as a timer. State 50 waits for it to finish, and
      // drawBackground's shift reads its currentY, which stays 0.
      this.panel.start(0, 0, 0, 0, 500);
      switch(this.mode) {
      case 0:
         this.statusText = this.miscText[3];
         this.playSound(0, 0);
         this.returnState = 10;
         this.setState(50);
         break;
      case 1:
         // Mode 1 shows an intro page with the turn limit in place of %num%. State 20 moves on to
         // guessing once it is confirmed.
         this.statusText = replaceAllInt(this.miscText[7], "%num%", this.livesLeft);
         this.initText(4, this.statusText, this.textWidths, this.fontMain, null, 146, 10);
         this.setState(20);
         break;
      case 2:
         // autoFill is set through onAction while the opponent list is open. It gives player 0
         // enough wins to finish the current match.
         int opp = opponentOrder[this.matchIndex];
         this.players[1].label = this.opponentText[opp];
         if (this.autoFill) {
            this.players[0].score = matchLengths[this.matchIndex];
            this.autoFill = false;
         }

         // Counting rounds from the combined wins makes a resumed match pick the right story text.
         // Only the very first round of match 0 shows the opening story page, state 30.
         this.roundNo = this.players[0].score + this.players[1].score;
         if (this.matchIndex == 0 && this.roundNo == 0) {
            this.openResult(30);
         } else {
            this.openResult(31);
         }
         break;
      case 3:
         this.savedTime = this.timeLeft;
         this.playSound(0, 0);
         this.returnState = 21;
         this.setState(50);
      }

   }

   public void chooseOption(int selection) {
      // Starts the mode without resetting the board, so restore can overwrite the counters with
      // the saved values before startRound builds the screen.
      this.startMatch(selection, 0, false);
      // saveSlots holds -1 for modes with no per-mode save slot. restore(-1) matches no slot
      // case.
      this.restore(saveSlots[selection]);
      this.startRound();
   }

   /**
    * Saves and leaves a match. promptChoice true also runs a 500 ms transition back to the main
    * menu; shutdown passes false and only saves.
    */
   public void finishRound(boolean promptChoice) {
      if (this.roundNo == 0) {
         this.clearProgress();
      }

      // In time attack this rewinds the clock to savedTime before saving, so the record holds the
      // time from the start of the round being played.
      this.timeLeft = this.savedTime;
      int target = saveSlots[this.mode];
      if (target >= 0) {
         this.store(target);
      }

      this.inMatch = false;
      if (promptChoice) {
         this.returnState = 90;
         this.panel.start(0, 0, 0, 0, 500);
         this.setState(50);
      }

   }

   public void clearProgress() {
      this.resumable[this.mode] = false;
      this.inMatch = false;
   }

   /**
    * Modes 0 and 1 always return to the menu after a round. Time attack returns only from state
    * 15, which is reached when the clock runs out or the answer is revealed. Otherwise the next
    * round starts with the match score kept.
    */
   public void nextRound() {
      int promptExit = 0;
      switch(this.mode) {
      case 0:
      case 1:
         promptExit = 1;
         break;
      case 3:
         if (this.state == 15) {
            promptExit = 1;
         }
      }

      if (promptExit != 0) {
         this.returnState = 90;
         this.panel.start(0, 0, 0, 0, 500);
         this.setState(50);
      } else {
         // Per-round counters are cleared, but time attack keeps timeLeft and tickAcc so the clock
         // runs on across rounds.
         this.livesLeft = 0;
         this.turnCount = 0;
         ++this.roundNo;
         this.secondAcc = 0;
         this.seconds = 0;
         if (this.mode != 3) {
            this.tickAcc = this.timeLeft = 0;
         }

         int i = 2;

         // The empty loop body is intended: reset runs as the loop update, for player 1 and then
         // player 0.
         for(; --i >= 0; this.players[i].reset(null, true)) {
            ;
         }

         // The campaign shows the between-round story (state 31). Time attack gets a fresh secret
         // for player 1 and reveals the slots before its intro messages in states 21 and 22.
         switch(this.mode) {
         case 2:
            this.openResult(31);
            break;
         case 3:
            this.players[1].getGuess();
            this.refreshPlayer(11);
            this.returnState = 21;
            this.setState(51);
         }

         this.turnIndex = 0;
         this.currentPlayer = this.players[this.turnIndex];
      }

   }

   public void endTurn() {
      // A currentScore of 64 is 4 exact matches in the high nibble (4 << 4). It can be reached in
      // three ways: a time-attack solve goes to the bonus tally, a computer guesser solving
      // reveals the answer, and a human solve shows the winning row.
      if (this.currentPlayer.currentScore == 64) {
         if (this.mode == 3) {
            this.flashTimer.start(1000);
            this.scoreTimer.start(100);
            this.bonusTimer.start(50);
            this.playSound(3, 0);
            this.setState(23);
         } else if (this.currentPlayer.mode == 1) {
            // When the computer-controlled side cracked the code, currentPlayer switches to its
            // parent so the reveal shows the human's own secret.
            this.currentPlayer = this.currentPlayer.parent;
            this.refreshPlayer(15);
            this.playSound(4, 0);
            this.setState(15);
         } else {
            this.drawSlots(this.currentPlayer.guess, 1);
            this.statusText = this.miscText[5];
            this.playSound(3, 0);
            // Reaching the match length in the campaign starts the celebration in state 16 instead
            // of the plain round-won screen 14.
            if (this.mode == 2 && this.currentPlayer.score == matchLengths[this.matchIndex]) {
               this.moveTimer.start(0);
               this.popCount = 0;
               this.setState(16);
            } else {
               this.setState(14);
            }
         }

      } else {
         // In state 10 this ends secret entry and does nothing until the row is valid. In the
         // campaign the opponent seeds and searches with matchIndex as its argument, and play goes
         // straight to guessing.
         if (this.state == 10) {
            if (!this.currentPlayer.isGuessValid()) {
               return;
            }

            if (this.mode == 2) {
               PermutationSolver opp = this.currentPlayer.parent;
               // Test switches on PermutationSolver; these loops never end.
               if (PermutationSolver.loopSeeding) {
                  while(true) {
                     opp.seedGuess(randomInt(6));
                  }
               }

               opp.seedGuess(this.matchIndex);
               if (PermutationSolver.loopSearching) {
                  while(true) {
                     this.currentPlayer.getGuess();
                     opp.search(randomInt(6));
                  }
               }

               opp.search(this.matchIndex);
               this.refreshPlayer(11);
               this.returnState = 11;
               this.setState(51);
               return;
            }
         }

         // The turn passes to the next player. Each time it wraps back to player 0, one full round
         // of turns is complete: turnCount goes up and livesLeft goes down. With two players,
         // index 1 becomes 2, which equals playerCount, so it wraps to 0.
         ++this.turnIndex;
         if (this.turnIndex == this.playerCount) {
            this.turnIndex = 0;
            ++this.turnCount;
            --this.livesLeft;
         }

         this.currentPlayer = this.players[this.turnIndex];
         // Running out of turns in mode 1 reveals the answer (state 15) instead of offering
         // another guess.
         if (this.mode == 1 && this.livesLeft <= 0) {
            this.refreshPlayer(15);
            this.playSound(4, 0);
            this.setState(15);
         } else if (this.state == 10) {
            // During secret entry, turnIndex 1 means player 1 still has to enter a secret.
            // Returning to 0 means both secrets are set, so guessing (state 11) follows the slot
            // reveal.
            if (this.turnIndex == 0) {
               this.refreshPlayer(11);
               this.returnState = 11;
            } else {
               this.refreshPlayer(10);
               this.returnState = 10;
            }

            this.setState(51);
         } else {
            // A computer-controlled turn takes its next row from lastHistoryRow, and run then
            // walks the slots toward it one step every 400 ms.
            if (this.currentPlayer.mode == 1) {
               this.targetRow = this.currentPlayer.lastHistoryRow();
               this.cursorPos = -1;
               this.moveDelay = 400;
            }

            this.refreshPlayer(11);
            this.setState(11);
         }

      }
   }

   public void refreshPlayer(int panelMode) {
      // Scrolls so the newest three history rows show. Example: historyCount 5 gives scrollPos 2,
      // showing rows 2 to 4.
      this.scrollPos = this.currentPlayer.historyCount - 3;
      if (this.scrollPos < 0) {
         this.scrollPos = 0;
      }

      this.scoreBar.setText(this.currentPlayer.label, 20);
      // Mode 10 shows the player's own secret, 15 reveals the opponent's (parent's) secret, and
      // any other value shows the row being guessed.
      if (panelMode == 10) {
         this.drawSlots(this.currentPlayer.guess, 0);
      } else if (panelMode == 15) {
         this.drawSlots(this.currentPlayer.parent.guess, 2);
      } else {
         this.drawSlots(this.currentPlayer.current, 0);
      }

   }

   /**
    * Scores a complete guess and starts the peg animation. A guess repeating an earlier one is
    * rejected: repeatedGuess shows a notice and no turn is used.
    */
   private void playMove() {
      if (this.currentPlayer.isCurrentValid()) {
         if (this.currentPlayer.isDuplicate()) {
            this.repeatedGuess = true;
            this.setState(11);
         } else {
            this.lastSlot = -1;
            int result = countMatches(this.currentPlayer.current, this.currentPlayer.parent.guess);
            // The packed score splits into its two nibbles. Example: result 0x21 is 2 exact and 1
            // colour-only match.
            int exact = result >> 4;
            int partial = 15 & result;
            this.currentPlayer.currentScore = result;
            this.currentPlayer.pushHistory();
            // A solve marks this side done, adds a point to its score and position, and clears the
            // opponent's done flag and position for the next round.
            if (result == 64) {
               this.currentPlayer.done = true;
               ++this.currentPlayer.position;
               ++this.currentPlayer.score;
               this.currentPlayer.parent.done = false;
               this.currentPlayer.parent.position = 0;
               // The time bonus uses the guesses still unused out of 10. Example: solving on the
               // 4th guess in round 2 gives left 6, lastBonus 700, timeBonus 150 and bonusMult 64;
               // totalScore rises by 850 and timeLeft by 64 seconds.
               if (this.mode == 3) {
                  int left = 10 - this.currentPlayer.historyCount;
                  this.lastBonus = 500 + this.roundNo * 100;
                  this.timeBonus = left * 25;
                  this.bonusMult = 40 + left * 4;
                  this.totalScore += this.timeBonus + this.lastBonus;
                  this.timeLeft += this.bonusMult;
                  if (this.totalScore > this.bestScores[3]) {
                     this.bestScores[3] = this.totalScore;
                  }

                  this.savedTime = this.timeLeft;
               }

               // At the end of a campaign match, a win by the computer side clears resumable
               // progress, while a human win raises the cleared-match count when this match is a
               // new best.
               if (this.mode == 2 && this.currentPlayer.score == matchLengths[this.matchIndex]) {
                  if (this.currentPlayer.mode == 1) {
                     this.clearProgress();
                  } else if (this.matchIndex + 1 > this.bestScores[2]) {
                     this.bestScores[2] = this.matchIndex + 1;
                  }
               }
            }

            // Faces are filled from the highest index down, partials first. Example: 2 exact and 1
            // partial give popSlots[2]=1, [1]=0, [0]=0. A guess with no matches still shows one
            // peg, with face 2.
            this.popCount = exact + partial;
            int i;
            if (this.popCount == 0) {
               this.popSlots[0] = 2;
               this.popCount = 1;
            } else {
               for(i = this.popCount; --i >= 0; ) {
                  if (partial > 0) {
                     this.popSlots[i] = 1;
                     --partial;
                  } else if (exact > 0) {
                     this.popSlots[i] = 0;
                     --exact;
                  }
               }
            }

            i = this.popCount;
            while(--i >= 0) {
               int fromX;
               int fromY;
               int toX;
               int toY;
               // Two layouts are used. A human guessing outside time attack sends pegs from
               // (115,135) toward a 2x2 grid around (52,90). Time attack or a computer guesser
               // sends them from (147,114) to a grid around (52,52). A score of 0 aims at the grid
               // centre.
               if (this.mode != 3 && this.currentPlayer.mode != 1) {
                  fromX = 115;
                  fromY = 135;
                  if (result == 0) {
                     toX = 52;
                     toY = 90;
                  } else {
                     toX = dropX[i];
                     toY = dropY[i];
                  }
               } else {
                  fromX = 147;
                  fromY = 114;
                  if (result == 0) {
                     toX = 52;
                     toY = 52;
                  } else {
                     toX = landX[i];
                     toY = landY[i];
                  }
               }

               // Outside time attack each start point gets up to 2 px of random jitter, so the
               // pegs do not overlap exactly.
               if (this.mode != 3) {
                  fromX += randomInt(5) - 2;
                  fromY += randomInt(5) - 2;
               }

               this.pops[i].start(fromX, fromY, toX, toY, 600);
               this.pops[i].setCurve(15, -60);
            }

            // A human guess outside time attack (and outside the campaign's computer turn) uses
            // the timed reveal scene that paint draws on black. The other cases start both timers
            // with the two-argument form and show the normal board.
            if (this.mode != 3 && (this.mode != 2 || this.currentPlayer.mode != 1)) {
               this.flashTimer.start(800);
               this.moveTimer.start(100);
            } else {
               this.flashTimer.start(-1, 99);
               this.moveTimer.start(-1, 99);
            }

            this.setState(12);
         }
      }
   }

   // Exact matches go in the high nibble, colour-only matches in the low nibble.
   public static int countMatches(int[] guess, int[] target) {
      // Example: guess {1,2,3,4} against target {1,3,2,5} gives 1 exact (position 0). Then 2 and 3
      // each find an unused target position, so the result is 0x12 = 18.
      boolean[] exactMatched = new boolean[4];
      boolean[] usedTarget = new boolean[4];
      int exactCount = 0;
      int i = 4;

      while(--i >= 0) {
         if (guess[i] == target[i]) {
            usedTarget[i] = true;
            exactMatched[i] = true;
            ++exactCount;
         }
      }

      int partialCount = 0;
      i = 4;

      // usedTarget makes each target position count once. Guess {1,1,1,1} against {1,2,3,4} scores
      // 1 exact and 0 partial, because target[0] is already used by the exact match.
      while(--i >= 0) {
         if (exactMatched[i]) {
            continue;
         }

         int j = 4;

         while(--j >= 0) {
            if (!usedTarget[j] && guess[i] == target[j]) {
               usedTarget[j] = true;
               ++partialCount;
               break;
            }
         }
      }

      // Four positions fit in a nibble, so the two counts pack without overlapping. A perfect
      // guess is 4 << 4 = 64.
      return exactCount << 4 | partialCount;
   }

   /**
    * Sets up one slot's two sprites for a value in 0..5, or a negative value for an empty slot.
    * Mode 0 is editing, 1 is the flashing winner row, and 2 is a reveal with a stamp badge.
    */
   public void setupSlot(Sprite row, Sprite status, int value, int slot, int mode) {
      row.init(value, this.frameImage, 30, 21, 2);
      status.init(value, this.cursorImage, 30, 28, 2);
      // An empty slot shows frame slot+12 for the row sprite and slot+18 for the status sprite, so
      // each empty position has its own frame.
      if (value < 0) {
         row.setFrame(slot + 12);
      } else {
         // In winner mode the sprite flips between frame value and value+6 every 500 ms.
         switch(mode) {
         case 1:
            row.setFrames(new int[]{value, value + 6}, 500);
            break;
         default:
            row.setFrame(value);
         }
      }

      status.setSequence(null, null, 0);
      if (value < 0) {
         status.setFrame(slot + 18);
      }

      // The status sprite's frame block depends on the mode: value, value+6 or value+12. Only the
      // edited slot pulses in mode 0.
      switch(mode) {
      case 0:
         if (slot == this.selectedSlot) {
            status.setSequence(null, highlightPattern, 150);
         }

         if (value >= 0) {
            status.setFrame(value);
         }
         break;
      case 1:
         if (value >= 0) {
            status.setFrame(value + 6);
         }
         break;
      // Reveal mode starts each slot's pulse and badge at a random phase, so the four slots do not
      // animate in step.
      case 2:
         if (value >= 0) {
            status.setFrame(value + 12);
         }

         status.setSequence(null, highlightPattern, 150);
         status.setSequenceIndex(randomInt(highlightPattern.length));
         Sprite badge = this.slotBadges[slot];
         badge.init(0, this.stampImage, 54, 24, 1);
         badge.setFrames(indexOrder, 100);
         badge.setFrame(randomInt(indexOrder.length));
      }

   }

   /**
    * The index wraps, so moving left from slot 0 goes to slot 3 and moving right from slot 3 goes
    * to slot 0. The pulse moves from the old slot to the new one.
    */
   public void moveCursor(int index) {
      if (index < 0) {
         index = 3;
      }

      if (index >= 4) {
         index = 0;
      }

      this.slotCursors[this.selectedSlot].setSequence(null, null, 0);
      this.slotCursors[index].setSequence(null, highlightPattern, 150);
      this.selectedSlot = index;
   }

   /**
    * Cycles the selected slot's value around 0..5 and marks the slot so the messageBox animation
    * plays over it.
    */
   public void shiftSlot(int delta, int[] values) {
      int value = values[this.selectedSlot];
      // An empty slot (-1) stepped down is treated as 0 first, so it becomes 5. Stepped up it
      // becomes 0.
      if (value < 0 && delta < 0) {
         value = 0;
      }

      // One step of wraparound suffices because delta is ±1. Example: 5+1 gives 6, which wraps to
      // 0; 0-1 gives -1, which wraps to 5.
      int next = value + delta;
      if (next < 0) {
         next += 6;
      }

      if (next >= 6) {
         next -= 6;
      }

      values[this.selectedSlot] = next;
      this.setupSlot(this.slotSprites[this.selectedSlot], this.slotCursors[this.selectedSlot], next, this.selectedSlot, 0);
      // lastSlot hides this slot's sprites in drawSlotRow until messageBox reports done, which
      // updateSlotAnim then detects.
      this.lastSlot = this.selectedSlot;
      this.messageBox.restart(2);
   }

   public void drawSlots(int[] row, int mode) {
      int i = 4;

      while(true) {
         --i;
         if (i < 0) {
            return;
         }

         this.setupSlot(this.slotSprites[i], this.slotCursors[i], row[i], i, mode);
      }
   }

   /**
    * Frame loop. It measures the elapsed time, optionally sleeps, feeds the delta to input and
    * timers, advances the current state, and repaints. It runs until stopThread clears running,
    * then notifies the MIDlet that it is destroyed.
    */
   public void run() {
      int sleepFor = 0;

      this.running = true;

      while(this.running) {
         long now = System.currentTimeMillis();
         // The first frame has no previous timestamp, so it assumes a 100 ms frame.
         if (this.time == 0L) {
            this.frameDelta = 100;
         } else {
            this.frameDelta = (int)(now - this.time);
         }

         // Only the loading wipe sets sleepFor, which holds frames near 100 ms. Example: a 30 ms
         // frame sleeps 70 ms. Waits of 20 ms or less are skipped and the thread just yields.
         if (sleepFor != 0) {
            long wait = 100L - this.frameDelta;
            if (wait > 20L) {
               this.pause(wait);
            } else {
               sleepFor = 0;
            }
         }

         if (sleepFor == 0) {
            Thread.yield();
         }

         sleepFor = 0;
         now = System.currentTimeMillis();
         // The delta is measured again after any sleep, so stateTime and the timers include the
         // time spent sleeping.
         if (this.time > 0L) {
            this.frameDelta = (int)(now - this.time);
         }

         this.time = now;
         this.stateTime += this.frameDelta;
         this.processInput(this.frameDelta);
         this.handleKeys();
         this.dirty = true;
         this.updateTimers();
         switch(this.state) {
         // The confirm icon appears only once the secret row is valid. The case then falls through
         // into the board update shared with states 14, 15 and 24.
         case 10:
            if (this.currentPlayer.isGuessValid()) {
               this.topIcon = 2;
            }
         case 14:
         case 15:
         case 24:
            this.updateBoard();
            break;
         case 11:
            if (this.currentPlayer.mode != 1 && this.currentPlayer.isCurrentValid()) {
               this.topIcon = 2;
            }

            // The copied row also becomes targetRow, and the slot reveal (state 51) returns to
            // guessing.
            if (this.pendingHand) {
               int[] row = this.currentPlayer.parent.guess;
               this.currentPlayer.setCurrent(row);
               this.drawSlots(row, 0);
               this.targetRow = row;
               this.returnState = 11;
               this.setState(51);
               this.pendingHand = false;
            }

            // Only a human guesser's clock runs. secondAcc carries the remainder over each 1000
            // ms, and tickAcc counts down and wraps by 1000 for each second taken off timeLeft.
            if (this.currentPlayer.mode == 0) {
               this.secondAcc += this.frameDelta;
               if (this.secondAcc >= 1000) {
                  this.secondAcc -= 1000;
                  ++this.seconds;
               }

               if (this.seconds > 999) {
                  this.seconds = 999;
               }

               this.tickAcc -= this.frameDelta;
               if (this.tickAcc < 0) {
                  this.tickAcc += 1000;
                  --this.timeLeft;
               }

               // When time attack runs out, resumable progress is cleared and the thread blocks
               // for one second before the answer is revealed.
               if (this.mode == 3 && this.timeLeft < 0) {
                  this.clearProgress();
                  this.timeLeft = 0;
                  this.pause(1000L);
                  this.refreshPlayer(15);
                  this.setState(15);
               }
            }

            // The computer guesser takes one action every 400 ms: choose a slot, move the cursor
            // one slot, or shift the value one step.
            if (this.currentPlayer.mode == 1) {
               this.moveDelay -= this.frameDelta;
               if (this.moveDelay < 0) {
                  // It starts at a random slot and scans forward, wrapping, for a slot that
                  // differs from targetRow. If none differs after five checks, the row matches and
                  // playMove submits it.
                  if (this.cursorPos == -1) {
                     this.cursorPos = randomInt(4);
                     int tries = 4;

                     while(true) {
                        if (this.cursorPos >= 4) {
                           this.cursorPos = 0;
                        }

                        if (this.targetRow[this.cursorPos] != this.currentPlayer.current[this.cursorPos]) {
                           break;
                        }

                        if (--tries < 0) {
                           this.playMove();
                           break;
                        }

                        ++this.cursorPos;
                     }
                  } else if (this.selectedSlot < this.cursorPos) {
                     // Moves the cursor one slot per step toward cursorPos before any value
                     // changes.
                     this.moveCursor(this.selectedSlot + 1);
                  } else if (this.selectedSlot > this.cursorPos) {
                     this.moveCursor(this.selectedSlot - 1);
                  } else {
                     // Takes the shorter way around the ring of 6 values. A difference of 1 or 2
                     // steps up and 3 to 5 steps down. Example: current 0, target 4 gives diff 4,
                     // so it steps down 0, 5, 4. When the slot matches, cursorPos -1 picks the
                     // next slot.
                     int diff = this.targetRow[this.cursorPos] - this.currentPlayer.current[this.cursorPos];
                     if (diff == 0) {
                        this.cursorPos = -1;
                     } else if (diff > 0) {
                        if (diff < 3) {
                           this.shiftSlot(1, this.currentPlayer.current);
                        } else {
                           this.shiftSlot(-1, this.currentPlayer.current);
                        }
                     } else if (diff < 0) {
                        if (-diff < 3) {
                           this.shiftSlot(-1, this.currentPlayer.current);
                        } else {
                           this.shiftSlot(1, this.currentPlayer.current);
                        }
                     }
                  }

                  this.moveDelay = 400;
               }
            }

            this.updateBoard();
            break;
         // The pegs wait for flashTimer to fire, then for moveTimer to fire, and only then move.
         // paint uses moveTimer's fire count to stage the reveal scene.
         case 12: {
            this.updateBoard();
            this.flashTimer.tick(this.frameDelta);
            if (this.flashTimer.getFireCount() == 0) {
               break;
            }

            this.moveTimer.tick(this.frameDelta);
            if (this.moveTimer.getFireCount() == 0) {
               break;
            }

            // All four tweens must finish; playMove starts at most four. A time-attack solve then
            // shows the winning row flashing in state 13.
            boolean done = true;
            int i = 4;

            while(--i >= 0) {
               this.pops[i].update(this.frameDelta);
               done = this.pops[i].finished && done;
            }

            if (done) {
               if (this.mode == 3 && this.currentPlayer.currentScore == 64) {
                  this.drawSlots(this.currentPlayer.current, 1);
               }

               this.flashTimer.start(1000);
               this.setState(13);
            }
            break;
         }
         // In mode 0 the confirm icon appears only after flashTimer fires, which is when paint
         // shows the result text.
         case 13:
            this.flashTimer.tick(this.frameDelta);
            if (this.mode != 0 || this.flashTimer.getFireCount() > 0) {
               this.topIcon = 2;
            }

            this.updateBoard();
            break;
         // Finished pops are removed by swapping the last live pop into their place, so the live
         // ones stay at indexes 0..popCount-1.
         case 16: {
            int i = this.popCount;

            while(--i >= 0) {
               Tween pop = this.pops[i];
               pop.update(this.frameDelta);
               if (pop.finished && --this.popCount != i) {
                  this.pops[i] = this.pops[this.popCount];
                  this.popSlots[i] = this.popSlots[this.popCount];
                  this.pops[this.popCount] = pop;
               }
            }

            // Each timer fire launches one more pop, up to 20, from (147,114) to a random x just
            // below the bottom edge. The next launch comes 150 to 299 ms later.
            if (this.moveTimer.tick(this.frameDelta)) {
               if (this.popCount < 20) {
                  while((this.popSlots[this.popCount] = randomInt(7)) == 2) {
                  }

                  int toX = randomInt(176);
                  int toY = 220 + tileHeights[0];
                  this.pops[this.popCount].start(147, 114, toX, toY, 1200);
                  this.pops[this.popCount].setCurve(0, -120 + randomInt(45));
                  ++this.popCount;
               }

               int delay = 150 + randomInt(150);
               this.moveTimer.start(delay);
            }

            this.updateBoard();
            break;
         }
         // Each time-attack message stays for 1.5 s: 21 leads to 22, and 22 leads to guessing.
         case 21:
            if (this.stateTime >= 1500L) {
               this.setState(22);
            }

            this.updateSlotAnim();
            break;
         case 22:
            if (this.stateTime >= 1500L) {
               this.setState(11);
            }

            this.updateSlotAnim();
            break;
         // The tally waits one second (flashTimer) and then drains the bonuses that paint shows.
         case 23:
            if (this.flashTimer.getFireCount() == 0) {
               this.flashTimer.tick(this.frameDelta);
            } else {
               // Each 100 ms fire removes the largest power of ten from 100 down that one of the
               // bonuses can pay, trying lastBonus before timeBonus. Example: 500 and 150 take
               // five hundreds from lastBonus, one hundred from timeBonus, then tens.
               if (this.scoreTimer.tick(this.frameDelta)) {
                  for(int step = 100; step > 0; step /= 10) {
                     if (this.lastBonus >= step) {
                        this.lastBonus -= step;
                        break;
                     }

                     if (this.timeBonus >= step) {
                        this.timeBonus -= step;
                        break;
                     }
                  }
               }

               // bonusMult drops by one every 50 ms. drawTopBar shows timeLeft minus bonusMult, so
               // the added seconds appear to count in.
               if (this.bonusTimer.tick(this.frameDelta) && this.bonusMult > 0) {
                  --this.bonusMult;
               }
            }

            if (this.lastBonus == 0 && this.timeBonus == 0 && this.bonusMult == 0) {
               this.setState(24);
            }

            this.updateSlotAnim();
            break;
         // When the transition tween finishes, it leads to the credits, the main menu, or the slot
         // reveal (51) before returnState.
         case 50:
            this.panel.update(this.frameDelta);
            if (this.panel.finished) {
               if (this.returnState == 92) {
                  this.showCredits();
                  break;
               }

               if (this.returnState == 90) {
                  this.openMenu(0);
                  break;
               }

               this.setState(51);
            }
            break;
         // The reveal lasts as long as messageBox plays, after which the saved returnState takes
         // over.
         case 51:
            if (this.messageBox.done) {
               this.setState(this.returnState);
            }

            this.updateSlotAnim();
            break;
         // The wipe grows by 8 px per frame while sleepFor holds frames near 100 ms. When it
         // finishes, stateTime restarts so stepDelays is counted from there.
         case 60:
            if (this.introStep < this.introTarget) {
               this.introStep += 8;
               if (this.introStep >= this.introTarget) {
                  this.stateTime = 0L;
               }

               sleepFor = 1;
               break;
            }

            // Stages 0..3 wait their stepDelays. Example: stage 1 keeps its logo up for 2000 ms
            // after the wipe.
            if (this.stage < stepDelays.length && this.stateTime <= stepDelays[this.stage]) {
               break;
            }

            // After loading, a failed first save shows text page 2 (state 91), and otherwise a 1.5
            // s transition opens the main menu.
            if (this.assetsLoaded) {
               if (this.cannotSave) {
                  this.initText(2, this.miscText[23], this.textWidths, this.fontMain, null, 146, 10);
                  this.setState(91);
                  break;
               }

               this.panel.start(0, 0, 0, 0, 1500);
               this.returnState = 90;
               this.setState(50);
               break;
            }

            // Each frame loads one stage and re-enters state 60, which sets introTarget for the
            // new stage. If a stage throws, stage does not advance and the same stage is tried
            // again on the next frame.
            this.loadStep();
            this.setState(60);
            break;
         // Menu 7 shows the slot row, so its animation keeps running while that menu is open.
         case 90:
            if (this.menuId == 7) {
               this.updateSlotAnim();
            }
            break;
         // Every 2.5 s the next of the 7 credit entries is shown, wrapping to 0. Its slot value
         // comes from scrollOrder.
         case 92:
            if (this.stateTime >= 2500L) {
               ++this.creditIndex;
               if (this.creditIndex >= 7) {
                  this.creditIndex = 0;
               }

               this.setupSlot(this.creditsSprite, this.creditsFrame, scrollOrder[this.creditIndex], 0, 0);
               this.stateTime = 0L;
            }

            this.creditsSprite.update(this.frameDelta);
            this.creditsFrame.update(this.frameDelta);
            break;
         default:
            break;
         }

         if (this.dirty) {
            this.repaintNow();
            this.dirty = false;
         }
      }

      this.midlet.notifyDestroyed();
   }

   /**
    * Sleeps on the game thread. Any exception, such as an interruption, is ignored and the loop
    * continues.
    */
   private void pause(long ms) {
      try {
         Thread.sleep(ms);
      } catch (Exception e) {
      }

   }

   /**
    * Every change resets stateTime, the icons, the selected slot and buffered keys, and requests
    * two full redraws. The switch then sets the per-state texts and icons.
    */
   private void setState(int state) {
      this.state = state;
      this.stateTime = 0L;
      this.dirty = true;
      this.flashFrames += 2;
      this.clearKeys();
      this.topIcon = -1;
      this.bottomIcon = -1;
      this.selectedSlot = 0;
      switch(this.state) {
      // A repeated guess wraps its notice into the text area, then falls through into the state 10
      // icon setup.
      case 11:
         if (this.repeatedGuess) {
            this.statusText = this.miscText[20];
            wrapText(this.fontMain, this.statusText, null, 166, this.textWidths);
            this.setClip(5, 60, 166, 0, 0);
         }
      case 10:
         if (this.currentPlayer.mode == 0) {
            this.topIcon = 6;
         }

         this.bottomIcon = 0;
         break;
      case 13:
         this.statusText = this.miscText[21];
         wrapText(this.fontMain, this.statusText, null, 166, this.textWidths);
         this.setClip(5, 5, 166, 0, 0);
         this.bottomIcon = 0;
         break;
      case 14:
      case 16:
      case 20:
      case 24:
      case 30:
      case 31:
         this.topIcon = 2;
         break;
      case 15:
         this.statusText = this.miscText[6];
         this.topIcon = 2;
         break;
      case 21:
         this.statusText = this.miscText[17];
         break;
      case 22:
         this.statusText = this.miscText[18];
         break;
      case 51:
         this.messageBox.restart(2);
         break;
      // The wipe covers the screen width (176) for stage 1 and its height (220) for stage 2. Other
      // stages have no wipe.
      case 60:
         this.introStep = 0;
         if (this.stage == 1) {
            this.introTarget = 176;
         } else if (this.stage == 2) {
            this.introTarget = 220;
         } else {
            this.introTarget = 0;
         }
         break;
      case 90:
         this.topIcon = 2;
         if (this.menuId != 0 && this.menuId != 6 && this.menuId != 7) {
            this.bottomIcon = 4;
         }
         break;
      case 91:
      case 92:
         this.bottomIcon = 4;
         break;
      default:
         break;
      }

   }

   /**
    * Skipped until loading finishes, because the arrow sprite and both marquees are created during
    * loading. blinkPhase flips every 300 ms and shimmerPhase every 600 ms.
    */
   private void updateTimers() {
      if (this.assetsLoaded) {
         this.arrowSprite.update(this.frameDelta);
         if (this.blinkTimer.tick(this.frameDelta)) {
            this.blinkPhase = 1 - this.blinkPhase;
         }

         if (this.shimmerTimer.tick(this.frameDelta)) {
            this.shimmerPhase = 1 - this.shimmerPhase;
         }

         this.scoreBar.scroll(this.frameDelta);
         this.bigScoreBar.scroll(this.frameDelta);
      }
   }

   public void updateSlotAnim() {
      int i = 4;

      while(true) {
         --i;
         if (i < 0) {
            this.messageBox.update(this.frameDelta);
            if (this.lastSlot >= 0 && this.messageBox.done) {
               this.lastSlot = -1;
            }

            // Every 600 to 2599 ms one random slot shows its label. bubbleCooldown expires 100 ms
            // later and clears all the flags again.
            this.spawnTimer -= this.frameDelta;
            this.bubbleCooldown -= this.frameDelta;
            if (this.spawnTimer < 0) {
               i = randomInt(4);
               this.slotFlags[i] = true;
               this.spawnTimer += 600 + randomInt(2000);
               this.bubbleCooldown = 100;
            }

            if (this.bubbleCooldown < 0) {
               i = 4;

               while(true) {
                  --i;
                  if (i < 0) {
                     break;
                  }

                  this.slotFlags[i] = false;
               }
            }

            return;
         }

         this.slotSprites[i].update(this.frameDelta);
         this.slotCursors[i].update(this.frameDelta);
         if (this.state == 15 || this.state == 90) {
            this.slotBadges[i].update(this.frameDelta);
         }
      }
   }

   public void updateBoard() {
      this.updateSlotAnim();
      int i = 60;

      while(--i >= 0) {
         this.particleSprites[i].update(this.frameDelta);
      }

      // Restarts one particle that sits at or below bandY[0] (y ≥ 18), starting from a random
      // index and scanning forward with wraparound. The next restart follows in 1500 to 2299 ms.
      this.dropTimer -= this.frameDelta;
      if (this.dropTimer < 0) {
         int index = randomInt(60);
         Sprite particle;

         while(true) {
            particle = this.particleSprites[index];
            if (particle.posY >= bandY[0]) {
               break;
            }

            if (++index >= 60) {
               index = 0;
            }
         }

         particle.restart(1);
         this.dropTimer += 1500 + randomInt(800);
      }

      // Every 5 to 8 s the bubble sprite flies from (124,94) to (60,102) over 1.2 s.
      this.pegEffect.update(this.frameDelta);
      this.pegTimer -= this.frameDelta;
      this.bubbleSprite.update(this.frameDelta);
      if (this.pegTimer < 0) {
         this.bubbleSprite.restart(0);
         this.pegEffect.start(124, 94, 60, 102, 1200);
         this.pegTimer += 5000 + randomInt(3000);
      }

      this.cloud.update(this.frameDelta);
      this.cloudTimer -= this.frameDelta;
      this.coinSprite.update(this.frameDelta);
      // A coin falls from y 18 to y 150 while drifting 50 to 99 px sideways. It drifts left if
      // going right would pass x 176, and otherwise half the time when there is room. Example:
      // startX 150 with drift 60 would end at 210, so it drifts left and ends at 90.
      if (this.cloudTimer < 0) {
         this.coinSprite.restart(0);
         int startX = randomInt(176);
         int drift = 50 + randomInt(50);
         if (startX + drift > 176) {
            drift = -drift;
         } else if (startX - drift > 0 && randomInt(2) == 0) {
            drift = -drift;
         }

         this.cloud.start(startX, 18, startX + drift, 150, 800);
         this.cloudTimer += 6000 + randomInt(4000);
      }

      // Once the first pass from x 176 ends, the cloud loops from -12 to -188 every 15 s.
      // drawBackground draws a second copy 176 px to the right so the band looks continuous.
      if (this.cloudScroll.finished) {
         this.cloudScroll.start(-12, 0, -188, 0, 15000);
      }

      this.cloudScroll.update(this.frameDelta);
   }

   /**
    * Each call loads one stage, so the loading screen can repaint between stages. Logos are
    * released with a gc call before the next large image. The readImage calls must follow the
    * order of the images in each resource stream, which stays open across stages 4 to 6 and 7 to
    * 10.
    */
   private void loadStep() {
      try {
         switch(this.stage) {
         case 0:
            this.fontMain = new BitmapFont("/font_16x16_monster2.cf");
            this.fontMain.altChars = digitChars;
            this.fontRed = new BitmapFont("/font_16x16_red_monster2.cf");
            this.fontRed.altChars = digitChars;
            this.scoreBar = new Marquee(88, 16, -15400900, this.fontMain, 15);
            this.scoreBar.setScrollSpeed(4, 500);
            this.bigScoreBar = new Marquee(128, 16, -14414481, this.fontMain, 40);
            this.bigScoreBar.setScrollSpeed(4, 500);
            this.logoBig = Image.createImage("/logo_rsg_80x89.png");
            this.resourceStream = openResource("/s.bin");
            loadSounds(this.resourceStream, 5);
            this.resourceStream.close();
            this.resourceStream = null;
            this.playSound(1, 0);
            break;
         case 1:
            // Stage 1 drops the logo that paint drew during stage 1, and paint shows the newly
            // loaded image from stage 2 onward.
            this.logoBig = null;
            System.gc();
            this.logoSmall = Image.createImage("/logo_mwg_102x61.png");
            break;
         case 2:
            this.logoSmall = null;
            System.gc();
            this.titleImage = Image.createImage("/title_176x220.png");
            break;
         case 3:
            this.titleImage = null;
            System.gc();
            this.miscText = readStrings("/misc.bin");
            this.menuText = readStrings("/menu.bin");
            this.helpText = readStrings("/help.bin");
            this.creditsText = readStrings("/credits.bin");
            this.opponentText = readStrings("/opponents.bin");
            break;
         case 4:
            this.resourceStream = openResource("/res0.bin");
            this.menuIcon = readImage(this.resourceStream);

            for(int i = 0; i < 4; ++i) {
               this.wheelImages[i] = readImage(this.resourceStream);
            }
            break;
         case 5:
            for(int i = 0; i < 5; ++i) {
               this.gemImages[i] = readImage(this.resourceStream);
            }

            for(int i = 0; i < 2; ++i) {
               this.crystalImages[i] = readImage(this.resourceStream);
            }

            this.portraitSheet = readImage(this.resourceStream);
            break;
         case 6:
            this.frameImage = readImage(this.resourceStream);
            this.buttonImage = readImage(this.resourceStream);
            this.cursorImage = readImage(this.resourceStream);
            this.stampImage = readImage(this.resourceStream);
            this.tileImage = readImage(this.resourceStream);
            this.highlightImage = readImage(this.resourceStream);
            this.resourceStream.close();
            this.resourceStream = null;
            System.gc();
            break;
         case 7:
            this.resourceStream = openResource("/res.bin");
            this.faceSheet = readImage(this.resourceStream);

            for(int i = 0; i < 3; ++i) {
               this.dieImages[i] = readImage(this.resourceStream);
            }
            break;
         case 8:
            this.bgImage = readImage(this.resourceStream);
            this.cloudImage = readImage(this.resourceStream);
            this.flowerImage = readImage(this.resourceStream);
            this.dotImage = readImage(this.resourceStream);
            break;
         case 9:
            this.panelCorner = readImage(this.resourceStream);
            this.panelEdge = readImage(this.resourceStream);
            this.toggleBox = readImage(this.resourceStream);
            this.toggleMark = readImage(this.resourceStream);
            break;
         case 10:
            this.iconSheet = readImage(this.resourceStream);
            this.arrowIcon = readImage(this.resourceStream);
            this.frameIcon = readImage(this.resourceStream);
            this.resourceStream.close();
            this.resourceStream = null;
            System.gc();
            break;
         // The scene uses images from the earlier stages, so it is built last. Setting
         // assetsLoaded lets state 60 leave the loading screen.
         case 11:
            this.initScene();
            this.assetsLoaded = true;
         }

         // Reached only when the stage did not throw. Any exception skips this increment, so the
         // same stage is retried.
         ++this.stage;
      } catch (Exception e) {
      }

   }

   /**
    * Starts the timers and sprites shared by all screens and scatters 60 particles. loadStep calls
    * it only after every image it uses has been read.
    */
   private void initScene() {
      this.arrowSprite.init(0, this.frameIcon, 18, 20, 2);
      this.arrowSprite.setFrames(stepKinds, 500);
      this.blinkTimer.start(300);
      this.shimmerTimer.start(600);
      this.scoreLabel.init(0, this.tileImage, 16, 6, 3);
      this.messageBox.init(0, this.buttonImage, 40, 43, 1);
      this.messageBox.setFrames(flashPattern, 50);
      int i = 77;

      while(--i >= 0) {
         this.cellUsed[i] = 0;
      }

      // Scatter 60 particles over free cells of an 11x7 grid of 16px cells.
      int remaining = 60;

      // Starts at a random cell and scans forward row by row, wrapping, for a cell that is neither
      // used nor blocked. The particle goes at a random point inside that 16 px cell, and the loop
      // needs at least 60 unblocked cells to finish.
      while(remaining > 0) {
         int col = randomInt(11);
         int row = randomInt(7);

         while(true) {
            if (row >= 7) {
               row = 0;
            }

            // Setting col to -1 and moving to the next row makes the ++col below start that row at
            // column 0. Row 7 wraps back to row 0.
            if (col >= 11) {
               col = -1;
               ++row;
            } else {
               int cell = col + row * 11;
               if (this.cellUsed[cell] <= 0 && blockedCells[cell] <= 0) {
                  this.cellUsed[cell]++;
                  Sprite particle = this.particleSprites[--remaining];
                  int cellX = col * 16;
                  int cellY = row * 16;
                  int px = cellX + randomInt(16);
                  int py = cellY + randomInt(16);
                  particle.init(0, this.dotImage, 5, 5, 0);
                  particle.setFrames(fillPattern, 50);
                  particle.setPosition(px, py);
                  particle.done = true;
                  break;
               }
            }

            ++col;
         }
      }

      // The first cloud pass enters from the right edge. updateBoard then repeats the -12 to -188
      // loop.
      this.cloudScroll.start(176, 0, -12, 0, 15000);
      this.dropTimer = 1500 + randomInt(800);
      this.coinSprite.init(0, this.dotImage, 5, 5, 0);
      this.coinSprite.setFrames(fillPattern, 50);
      this.cloud.finished = true;
      this.cloudTimer = 6000 + randomInt(4000);
      this.bubbleSprite.init(0, this.flowerImage, 24, 15, 2);
      this.bubbleSprite.setFrames(wobblePattern, 100);
      this.pegEffect.finished = true;
      this.pegEffect.setCurve(8, 20);
      this.pegTimer = 5000 + randomInt(3000);
   }

   /**
    * Chooses what to draw from state. Afterwards it draws the two HUD icons and uses up one of the
    * flashFrames.
    */
   protected void paint(Graphics g) {
      g.setClip(0, 0, 176, 220);
      // drawBackground fills with the current colour, so this sets its base colour.
      g.setColor(-14414481);
      switch(this.state) {
      case 10:
      case 14:
      case 21:
      case 22:
         this.drawScreen(g, false);
         this.fontMain.drawString(g, this.statusText, 88, 60, 17);
         break;
      case 11: {
         this.drawScreen(g, true);
         if (this.currentPlayer.mode == 1) {
            // The computer-guesser view shows the opponent portrait and the answer it is working
            // toward, using 13 px cells of faceSheet. Example: a value of 3 draws the sheet 39 px
            // to the left.
            int opp = opponentOrder[this.matchIndex];
            // portraitSheet is a grid of 39 px cells, three per row. Example: opponent 5 is at
            // column 2, row 1, so the sheet is drawn shifted by (78, 39).
            int cellX = opp % 3 * 39;
            int cellY = opp / 3 * 39;
            g.setClip(7, 25, 39, 39);
            g.drawImage(this.portraitSheet, 7 - cellX, 25 - cellY, 20);
            int i = 0;

            for(int tx = 116; i < 4; tx += 14) {
               int frameX = this.currentPlayer.parent.guess[i] * 13;
               g.setClip(tx, 25, 13, 13);
               g.drawImage(this.faceSheet, tx - frameX, 25, 20);
               ++i;
            }
            break;
         }

         if (this.repeatedGuess) {
            renderText(g, this.fontMain, this.statusText, null, this.textWidths, 0);
            break;
         }

         if (this.currentPlayer.mode == 0 && this.currentPlayer.depth == 0) {
            this.fontMain.drawString(g, this.miscText[19], 88, 60, 17);
            break;
         }

         // Up to three history rows starting at scrollPos, at y 20, 34 and 48, each followed by
         // its pegs.
         int rows = 3;
         int row = this.scrollPos;
         int y = 20;

         while(--rows >= 0 && row < this.currentPlayer.historyCount) {
            int[] played = this.currentPlayer.history[row];
            int col = 0;

            for(int x = 16; col < 4; x += 14) {
               int frameX = played[col] * 13;
               g.setClip(x, y, 13, 13);
               g.drawImage(this.faceSheet, x - frameX, y, 20);
               ++col;
            }

            int score = this.currentPlayer.historyScores[row];
            int exact = score >> 4;
            int partial = score & 0xf;
            int total = exact + partial;
            int pegX = 74;

            // Exact pegs come first, then colour-only pegs, each rowStep (12 px) apart, using the
            // 13 px sheet. Positions with neither draw nothing.
            for(int i = 0; i < 4; ++i) {
               if (exact > 0) {
                  this.drawDie(g, 2, 0, pegX, y + rowOffset, 20);
                  --exact;
                  pegX += rowStep;
               } else if (partial > 0) {
                  this.drawDie(g, 2, 1, pegX, y + rowOffset, 20);
                  --partial;
                  pegX += rowStep;
               }
            }

            ++row;
            y += 14;
         }

         if (this.scrollPos > 0) {
            g.setClip(2, 26, 12, 13);
            g.drawImage(this.arrowIcon, 2, 26, 20);
         }

         // Both arrows use one image. The lower arrow draws it 13 px higher inside a clip starting
         // at y 42, showing the image's second half.
         if (this.scrollPos + 3 < this.currentPlayer.historyCount) {
            g.setClip(2, 42, 12, 13);
            g.drawImage(this.arrowIcon, 2, 29, 20);
         }
         break;
      }
      case 12:
      case 13: {
         boolean drawMask = true;
         // The timed reveal scene: moveTimer's fire count is the stage. At 0 the four squares are
         // grey with crystal 0; at 1 they take the guessed colours and crystal 1 shows; at 2 or
         // more the crystal goes and the pegs are drawn.
         if (this.mode != 3 && (this.mode != 2 || this.currentPlayer.mode != 1)) {
            g.setColor(-16777216);
            g.fillRect(0, 0, 176, 220);
            boolean flash = true;
            int stage = this.moveTimer.getFireCount();
            if (stage < 2) {
               drawMask = false;
            }

            if (stage == 0) {
               flash = false;
            }

            int i = 4;

            while(--i >= 0) {
               if (flash) {
                  g.setColor(slotColors[this.currentPlayer.current[i]]);
               } else {
                  g.setColor(-11908579);
               }

               g.fillRect(rectX[i], rectY[i], 17, 21);
            }

            i = 5;

            while(--i >= 0) {
               g.drawImage(this.gemImages[i], gemX[i], gemY[i], 20);
            }

            if (stage < 2) {
               g.drawImage(this.crystalImages[stage], 97, 110, 20);
            }
         } else {
            this.drawScreen(g, true);
         }

         // In mode 0 the result text appears after flashTimer's first fire, which also enables the
         // confirm icon.
         if (this.state == 13 && this.mode == 0 && this.flashTimer.getFireCount() > 0) {
            renderText(g, this.fontMain, this.statusText, null, this.textWidths, 0);
         }

         if (drawMask) {
            if (this.state == 12) {
               this.drawPops(g, 1);
               break;
            }

            this.drawPops(g, 0);
         }
         break;
      }
      case 15:
         // A time-attack loss shows the final total. Other modes show the round-over text on the
         // normal board.
         if (this.mode == 3) {
            this.drawScreen(g, true);
            this.fontMain.drawString(g, this.miscText[14], 88, 30, 17);
            this.fontMain.drawString(g, this.miscText[15], 5, 60, 20);
            this.fontMain.drawInt(g, this.totalScore, 171, 60, 24);
         } else {
            this.drawScreen(g, false);
            this.fontMain.drawString(g, this.miscText[6], 88, 60, 17);
         }
         break;
      case 16:
         this.drawScreen(g, false);
         this.drawPops(g, 0);
         this.fontMain.drawString(g, this.statusText, 88, 60, 17);
         break;
      case 20:
      case 30:
      case 91:
         // The panel frame and text are drawn only during flashFrames. Later frames redraw just
         // the scroll toggles, so the picture stays on screen.
         if (this.flashFrames > 0) {
            g.setColor(-14414481);
            g.fillRect(0, 0, 176, 220);
         }

         this.drawPanel(g, 3, 5, 170, 210);
         if (this.flashFrames > 0) {
            g.setClip(0, 0, 176, 220);
            this.drawText(g, 15, 28, 146, 164);
         }
         break;
      // Shows what is still being counted down and, on the last line, the part of totalScore
      // already banked. Example: total 850 with 150 and 700 still pending shows 0.
      case 23:
      case 24:
         this.drawScreen(g, true);
         g.setClip(0, 0, 176, 220);
         this.fontMain.drawString(g, this.miscText[9], 88, 30, 17);
         this.fontMain.drawString(g, this.miscText[10], 5, 55, 20);
         this.fontMain.drawString(g, this.miscText[11], 5, 70, 20);
         this.fontMain.drawString(g, this.miscText[12], 5, 90, 20);
         this.fontMain.drawInt(g, this.lastBonus, 171, 55, 24);
         this.fontMain.drawInt(g, this.timeBonus, 171, 70, 24);
         this.fontMain.drawInt(g, this.totalScore - (this.timeBonus + this.lastBonus), 171, 90, 24);
         break;
      case 31:
         if (this.flashFrames > 0) {
            g.setColor(-14414481);
            g.fillRect(0, 0, 176, 220);
         }

         // The story panel is shorter, leaving room at the top for the portrait and the score
         // marquee.
         this.drawPanel(g, 3, 33, 170, 182);
         if (this.flashFrames > 0) {
            g.setClip(0, 0, 176, 220);
            this.drawText(g, 15, 56, 146, 134);
            int opp = opponentOrder[this.matchIndex];
            int cellX = opp % 3 * 39;
            int cellY = opp / 3 * 39;
            g.setClip(2, 2, 39, 39);
            g.drawImage(this.portraitSheet, 2 - cellX, 2 - cellY, 20);
         }

         this.bigScoreBar.paint(g, 45, 9);
         break;
      case 50:
         this.drawBackground(g);
         break;
      case 51:
         this.drawBackground(g);
         if (this.returnState == 10) {
            this.fontMain.drawString(g, this.statusText, 88, 60, 17);
         }

         if (this.returnState == 10 || this.returnState == 11) {
            this.drawTopBar(g, false);
         }

         this.drawSlotRow(g);
         break;
      // stage is the next stage to load here, so stage 1 shows the logo loaded in stage 0. The
      // wipe lines in the fill colour thin out as introStep grows.
      case 60:
         if (this.stage < 3) {
            g.setColor(-1);
         } else if (this.stage == 4) {
            g.setColor(-16777216);
         }

         if (this.stage < 4) {
            g.fillRect(0, 0, 176, 220);
         }

         switch(this.stage) {
         case 0:
            break;
         case 1:
            g.drawImage(this.logoBig, 48, 52, 20);

            // Lines every 2 px come in from both edges, over a width that shrinks to zero as
            // introStep reaches introTarget.
            for(int x = 0; x < this.introTarget - this.introStep; x += 2) {
               g.fillRect(x, 0, 1, 220);
               g.fillRect(this.introTarget - x - 1, 0, 1, 220);
            }
            break;
         case 2:
            g.drawImage(this.logoSmall, 37, 68, 20);

            for(int y = 0; y < this.introTarget - this.introStep; y += 2) {
               g.fillRect(0, y, 176, 1);
               g.fillRect(0, this.introTarget - y - 1, 176, 1);
            }
            break;
         case 3:
            g.drawImage(this.titleImage, 0, 0, 20);
            break;
         // From stage 4 on, a progress bar scales the inherited bytesRead to 120 px. Example:
         // 14634 bytes read gives a 60 px bar.
         default:
            g.fillRect(0, 0, 176, 220);
            int barWidth = 120 * this.bytesRead / 29268;
            g.setColor(-1);
            g.fillRect(28, 180, barWidth, 12);
            g.setColor(-16777216);
            g.drawRect(27, 179, 122, 13);
            this.fontMain.drawString(g, this.miscText[8], 88, 70, 17);
         }
         break;
      case 90: {
         // Shift binds more loosely than minus, so this is (176 - width) / 2. Example: a 100 px
         // wide menu starts at x 38.
         int menuX = 176 - this.menuMaxWidth >> 1;
         int menuY = 220 - this.menuHeight >> 1;
         switch(this.menuId) {
         case 0:
            menuY = 65;
            break;
         case 2: {
            // The mode menu is moved up so the best-score line still fits 12 px below it.
            int statusPos = 220 - (19 + this.fontMain.height + this.menuHeight + 12);
            if (statusPos < menuY) {
               menuY = statusPos;
            }
            break;
         }
         case 6:
            // For modes with a save slot, the quit menu is moved above the wrapped notice text.
            if (saveSlots[this.mode] >= 0) {
               int resultPos = this.clipY - (this.menuHeight + 12);
               if (resultPos < menuY) {
                  menuY = resultPos;
               }
            }
            break;
         default:
            break;
         }

         // Static layers are redrawn only during flashFrames. Menu 7 needs a full redraw every
         // frame because its slot row animates.
         if (this.flashFrames > 0 || this.menuId == 7) {
            if (this.menuId == 7) {
               g.setColor(-16777216);
               g.fillRect(0, 0, 176, 220);
            } else {
               this.drawBackground(g);
            }

            switch(this.menuId) {
            case 0:
               g.drawImage(this.menuIcon, 88, 10, 17);
               break;
            case 2:
               if (this.statusText != null) {
                  int statusPos = menuY + this.menuHeight + 12;
                  this.fontMain.drawString(g, this.statusText, 88, statusPos, 17);
               }
               break;
            case 6:
               if (saveSlots[this.mode] >= 0 && this.roundNo > 0) {
                  renderText(g, this.fontMain, this.menuText[10], null, this.textWidths, 0);
               }
               break;
            case 7:
               this.drawSlotRow(g);
               break;
            default:
               break;
            }

            g.setClip(0, 0, 176, 220);
            if (this.hintText != null) {
               this.fontMain.drawString(g, this.hintText, 88, menuY - 25, 17);
            }

            this.drawMenu(g, menuX, menuY);
         }

         // Arrows go on both sides of the selected item, vertically centred between the font
         // height and the 20 px arrow height.
         int[] bounds = this.getMenuItemBounds(this.menuSelection);
         int leftX = menuX + bounds[0] - 24;
         int rightX = menuX + bounds[0] + bounds[2] + 6;
         int arrowY = menuY + bounds[1] + (this.fontMain.height - 20 >> 1);
         this.arrowSprite.drawAt(g, leftX, arrowY);
         this.arrowSprite.drawAt(g, rightX, arrowY);
         break;
      }
      case 92:
         this.drawBackground(g);
         renderText(g, this.fontMain, this.statusText, null, this.textWidths, 0);
         if (this.creditIndex >= 0) {
            this.fontMain.drawString(g, this.creditsText[1 + (this.creditIndex << 1)], 50, 150, 20);
            this.fontMain.drawString(g, this.creditsText[2 + (this.creditIndex << 1)], 50, 20);
            g.drawImage(this.highlightImage, this.creditsSprite.posX + 4, this.creditsSprite.posY + 16, 20);
            this.creditsSprite.draw(g);
            this.creditsFrame.draw(g);
         }
         break;
      default:
         break;
      }

      g.setClip(0, 0, 176, 220);
      // HUD icons stay hidden until the inherited keyBlockUntil time has passed.
      if (this.topIcon >= 0 && this.keyBlockUntil < this.time) {
         this.drawHudIcon(g, 3, 204, this.topIcon + this.blinkPhase);
      }

      if (this.bottomIcon >= 0 && this.keyBlockUntil < this.time) {
         this.drawHudIcon(g, 160, 204, this.bottomIcon + this.blinkPhase);
      }

      if (this.flashFrames > 0) {
         --this.flashFrames;
      }

   }

   /**
    * iconSheet has two 13 px columns. Example: index 7 is column 1, row 3, drawn shifted by (13,
    * 39).
    */
   private void drawHudIcon(Graphics g, int x, int y, int index) {
      int frameX = (index & 1) * 13;
      int frameY = (index >> 1) * 13;
      g.setClip(x, y, 13, 13);
      g.drawImage(this.iconSheet, x - frameX, y - frameY, 20);
   }

   /**
    * Draws one face of a die sheet through a clip window, using that sheet's frame size.
    */
   private void drawDie(Graphics g, int sheet, int faceIndex, int x, int y, int anchor) {
      Image die = this.dieImages[sheet];
      int tw = tileWidths[sheet];
      int th = tileHeights[sheet];
      int frameX = tw * faceIndex;
      // Anchor bit 1 centres the tile horizontally and bit 2 centres it vertically. Example: sheet
      // 0 with anchor 3 moves x back 12 and y back 10.
      if ((anchor & 1) > 0) {
         x -= tw >> 1;
      }

      if ((anchor & 2) > 0) {
         y -= th >> 1;
      }

      g.setClip(x, y, tw, th);
      g.drawImage(die, x - frameX, y, 20);
   }

   /**
    * Draws each live pop centred on its tween position with its face from popSlots.
    */
   private void drawPops(Graphics g, int sheet) {
      int i = this.popCount;

      while(true) {
         --i;
         if (i < 0) {
            g.setClip(0, 0, 176, 220);
            return;
         }

         int x = this.pops[i].currentX;
         int y = this.pops[i].currentY;
         this.drawDie(g, sheet, this.popSlots[i], x, y, 3);
      }
   }

   /**
    * The counters depend on the mode. Time attack turns red below 10 seconds and subtracts
    * bonusMult, so tallied seconds appear as they drain.
    */
   private void drawTopBar(Graphics g, boolean showTimer) {
      g.setClip(0, 0, 176, 220);
      g.setColor(-15400900);
      g.fillRect(0, 0, 176, 19);
      this.fontMain.spacing = 0;
      if (showTimer) {
         switch(this.mode) {
         case 0:
         case 2:
            this.fontMain.drawInt(g, this.turnCount, 110, 2, 20);
            this.fontMain.drawInt(g, this.seconds, 147, 2, 20);
            break;
         case 1:
            this.fontRed.drawInt(g, this.livesLeft, 110, 2, 20);
            this.fontMain.drawInt(g, this.seconds, 147, 2, 20);
            break;
         case 3:
            this.fontMain.drawInt(g, this.roundNo, 110, 2, 20);
            if (this.timeLeft >= 10) {
               this.fontMain.drawInt(g, this.timeLeft - this.bonusMult, 147, 2, 20);
            } else {
               this.fontRed.drawInt(g, this.timeLeft - this.bonusMult, 147, 2, 20);
            }
         }

         this.drawHudIcon(g, 133, 2, 8);
         this.drawHudIcon(g, 96, 2, 9);
      }

      this.scoreBar.paint(g, 2, 2);
   }

   /**
    * Draws the scenery: sky band, particles, falling coin, the ground image, the looping cloud,
    * the four wheel images and the bubble.
    */
   private void drawBackground(Graphics g) {
      g.fillRect(0, 0, 176, 220);
      int shift = 0;
      if (this.state == 90) {
         if (this.menuId != 5 && this.menuId != 6) {
            shift = 0;
         }
      } else if (this.state == 50) {
         // During the transition the scene shifts by panel.currentY. The coin and bubble are drawn
         // only when unshifted.
         shift = this.panel.currentY;
      }

      g.translate(0, shift);
      int band = 1;

      // The countdown runs the band code for band 0 only, then draws the rest and restores the
      // translation before returning.
      while(true) {
         --band;
         if (band < 0) {
            int i = 60;

            while(true) {
               --i;
               if (i < 0) {
                  if (shift == 0 && !this.cloud.finished) {
                     this.coinSprite.drawAt(g, this.cloud.currentX, this.cloud.currentY);
                  }

                  g.setClip(0, -shift, 176, 220);
                  g.drawImage(this.bgImage, 75, 87, 20);
                  // Two copies 176 px apart keep the cloud band filled as cloudX runs from -12
                  // toward -188.
                  int cloudX = this.cloudScroll.currentX;
                  g.drawImage(this.cloudImage, cloudX + 176, 90, 20);
                  g.drawImage(this.cloudImage, cloudX, 90, 20);
                  band = 4;

                  while(true) {
                     --band;
                     if (band < 0) {
                        if (shift == 0 && !this.pegEffect.finished) {
                           this.bubbleSprite.drawAt(g, this.pegEffect.currentX, this.pegEffect.currentY);
                        }

                        g.translate(0, -shift);
                        g.setClip(0, 0, 176, 220);
                        return;
                     }

                     g.drawImage(this.wheelImages[band], crystalX[band], crystalY[band], 20);
                  }
               }

               this.particleSprites[i].draw(g);
            }
         }

         g.setColor(bgColors[band]);
         g.fillRect(0, bandY[band], 176, bandHeight[band]);
      }
   }

   /**
    * Draws each slot over its glow strip, then its label bubble and badge. A slot in the middle of
    * a change, or every slot during state 51, shows the messageBox animation instead.
    */
   private void drawSlotRow(Graphics g) {
      int i = 4;

      while(true) {
         --i;
         if (i < 0) {
            break;
         }

         Sprite slot = this.slotSprites[i];
         Sprite cursor = this.slotCursors[i];
         int x = slot.posX;
         int y = slot.posY;
         int cx = cursor.posX + this.slotCursors[i].offsetX;
         int cy = cursor.posY + this.slotCursors[i].offsetY;
         int glowX = x + 4;
         int glowY = y + 16;
         g.setClip(glowX, glowY, 25, 9);
         g.drawImage(this.highlightImage, glowX, glowY, 20);
         // drawSlotRow is used both by state 51 and by menu 7 (in state 90), so the state check
         // keeps the reveal animation to state 51.
         if (this.lastSlot != i && this.state != 51) {
            slot.draw(g);
            cursor.draw(g);
            int value = slot.frame;
            // The label shows the same frame as the slot sprite and is drawn relative to the
            // cursor sprite's offset position.
            if (value >= 0 && this.slotFlags[i]) {
               int bubbleX = cx + 7;
               int bubbleY = cy + 10;
               this.scoreLabel.setFrame(value);
               this.scoreLabel.drawAt(g, bubbleX, bubbleY);
            }

            if (this.state == 15 || this.state == 90) {
               int badgeX = cursor.posX - 15;
               int badgeY = cursor.posY + 8;
               this.slotBadges[i].drawAt(g, badgeX, badgeY);
            }
         } else {
            this.messageBox.drawAt(g, x - 3, y - 20);
         }
      }
   }

   public void drawScreen(Graphics g, boolean showTimer) {
      this.drawBackground(g);
      this.drawTopBar(g, showTimer);
      this.drawSlotRow(g);
      g.setClip(0, 0, 176, 220);
   }

   /**
    * Draws a framed panel from one corner image split into four 19x17 quadrants, with edges 6 px
    * wide. Scroll toggles are shown for the page bits returned by pageFlags.
    */
   public void drawPanel(Graphics g, int x, int y, int w, int h) {
      int tiles = this.pageFlags();
      // Whatever the two corners do not cover. Example: w 170 leaves 132 px between them.
      int innerW = w - 38;
      int innerH = h - 34;
      if (this.flashFrames > 0) {
         g.setColor(-3355495);
         g.fillRect(x + 5, y + 1, w - 10, h - 2);
         // Each clip shows one quadrant of panelCorner. Drawing the image innerW px further left
         // or up puts its right or lower quadrant inside that clip.
         g.setClip(x, y, 19, 17);
         g.drawImage(this.panelCorner, x, y, 20);
         g.setClip(x + 19 + innerW, y, 19, 17);
         g.drawImage(this.panelCorner, x + innerW, y, 20);
         g.setClip(x + 19 + innerW, y + 17 + innerH, 19, 17);
         g.drawImage(this.panelCorner, x + innerW, y + innerH, 20);
         g.setClip(x, y + 17 + innerH, 19, 17);
         g.drawImage(this.panelCorner, x, y + innerH, 20);
         g.setClip(x + 3, y + 17, 6, innerH);
         g.drawImage(this.panelEdge, x + 3, y + 17, 20);
         // The image is drawn 6 px left of the clip, so the right edge shows its second 6 px
         // strip.
         g.setClip(x + w - 9, y + 17, 6, innerH);
         g.drawImage(this.panelEdge, x + w - 15, y + 17, 20);
         g.setClip(0, 0, 176, 220);
         g.setColor(-10066330);
         g.fillRect(x + 19, y + 1, innerW, 1);
         g.fillRect(x + 19, y + 1 + 12, innerW, 1);
         g.fillRect(x + 19, y + h - 3, innerW, 1);
         g.fillRect(x + 19, y + h - 15, innerW, 1);
      }

      int arrowX = x + (w - 15 >> 1);
      int upY = y + 6;
      // Bit 1 shows the up toggle. Its inner mark blinks with shimmerPhase.
      if ((tiles & 1) > 0) {
         g.setClip(arrowX, upY, 15, 15);
         g.drawImage(this.toggleBox, arrowX, upY, 20);
         if (this.shimmerPhase == 0) {
            g.setClip(arrowX + 4, upY + 4, 7, 10);
            g.drawImage(this.toggleMark, arrowX + 4, upY + 4, 20);
         }
      }

      int downY = y + h - 21;
      // The down toggle uses the second 15 px cell of toggleBox and the second 7 px cell of
      // toggleMark.
      if ((tiles & 2) > 0) {
         g.setClip(arrowX, downY, 15, 15);
         g.drawImage(this.toggleBox, arrowX - 15, downY, 20);
         if (this.shimmerPhase == 0) {
            g.setClip(arrowX + 4, downY + 1, 7, 10);
            g.drawImage(this.toggleMark, arrowX + 4 - 7, downY + 1, 20);
         }
      }

   }

   /**
    * Builds a menu's labels from menuText indexes and opens it in state 90. Seen from onAction: 0
    * is the main menu, 1 resume or restart, 2 mode choice, 4 options, 5 pause, 6 quit-match
    * confirm, 7 exit confirm, 8 difficulty and 9 opponent choice.
    */
   public void openMenu(int kind) {
      int[] tiles = null;
      this.hintText = null;
      int optionRow;
      // The sound item's label is menuText 4 when volume is nonzero and menuText 5 when it is 0.
      if (this.volume > 0) {
         optionRow = 4;
      } else {
         optionRow = 5;
      }

      switch(kind) {
      case 0:
         tiles = new int[]{20, 14, 19, 6};
         break;
      case 1:
         tiles = new int[]{17, 18};
         switch(this.mode) {
         case 2:
            this.hintText = this.menuText[12];
            break;
         case 3:
            this.hintText = this.menuText[13];
         }
         break;
      case 2:
         tiles = new int[]{11, 12, 13};
         this.hintText = this.menuText[20];
         this.statusText = null;
         break;
      case 4:
         tiles = new int[]{3, optionRow, 25, 24};
         this.hintText = this.menuText[19];
         break;
      case 5:
         tiles = new int[]{3, optionRow, 8};
         break;
      case 6: {
         tiles = new int[]{0, 1};
         this.hintText = this.menuText[9];
         wrapText(this.fontMain, this.menuText[10], null, 166, this.textWidths);
         int tw = this.textWidths[0];
         this.setClip(5, 220 - (this.textWidths[0] + 19), 166, tw, 0);
         break;
      }
      case 7:
         tiles = new int[]{0, 1};
         this.hintText = this.menuText[7];
         break;
      case 8:
         tiles = new int[]{21, 22, 23};
         this.hintText = this.menuText[11];
         break;
      default:
         break;
      }

      String[] labels;
      // The opponent list offers one more opponent than matches cleared, with at most 6. Example:
      // bestScores[2] of 2 lists the first 3 opponents in campaign order.
      if (kind == 9) {
         int numOpponents = this.bestScores[2] + 1;
         if (numOpponents > 6) {
            --numOpponents;
         }

         labels = new String[numOpponents];
         int i = numOpponents;

         while(--i >= 0) {
            int opp = opponentOrder[i];
            labels[i] = this.opponentText[opp + 6];
         }

         this.hintText = this.menuText[26];
      } else {
         int length = tiles.length;
         labels = new String[length];
         int i = length;

         while(--i >= 0) {
            labels[i] = this.menuText[tiles[i]];
         }
      }

      this.initMenu(kind, labels, this.fontMain, 2, true);
      this.clearKeys();
      this.setState(90);
   }

   /**
    * Fills the campaign story page. State 30 is the opening text. State 31 chooses one of five
    * texts per opponent and sets up the score line in the marquee.
    */
   public void openResult(int resultState) {
      int oppIndex = opponentOrder[this.matchIndex];
      int matchLen = matchLengths[this.matchIndex];
      // Each opponent owns 5 consecutive story records after the two shared ones. Example:
      // opponent 3 with kind 1 reads record 2 + 1 + 15 = 18.
      int storyIndex = 5 * oppIndex;
      PermutationSolver first = this.players[0];
      PermutationSolver second = this.players[1];
      switch(resultState) {
      case 30:
         this.initText(3, readStringAt("/story.bin", 0), this.textWidths, this.fontMain, null, 146, 10);
         break;
      case 31:
         int kind = 0;
         // Kind 0 is before any round. 1 and 2 are a match won by player 0 or by player 1. 3 and 4
         // are a round won by player 0 (done) or lost.
         if (this.roundNo > 0) {
            if (first.score == matchLen) {
               kind = 1;
            } else if (second.score == matchLen) {
               kind = 2;
            } else if (first.done) {
               kind = 3;
            } else {
               kind = 4;
            }
         }

         String story = readStringAt("/story.bin", 2 + kind + storyIndex);
         String score;
         // Before any win the line names the opponent. After that it reads "opponent (n)   player
         // (n)".
         if (first.score + second.score == 0) {
            score = replaceAll(readStringAt("/story.bin", 1), "%name%", second.label);
         } else {
            score = new StringBuffer().append(second.label).append(" (").append(second.score).append(")   ").append(first.label).append(" (").append(first.score).append(")").toString();
         }

         // Example: a match needing 3 wins puts 5 in place of %bestof%.
         score = new StringBuffer().append(score).append("  ").append(replaceAllInt(this.miscText[24], "%bestof%", matchLen * 2 - 1)).toString();
         this.initText(3, story, this.textWidths, this.fontMain, null, 146, 10);
         this.bigScoreBar.setText(score, 20);
      }

      // The sound plays only when coming from outside the story pages, so moving from 30 to 31
      // does not play it again.
      if (this.state != 30 && this.state != 31) {
         this.playSound(2, 0);
      }

      this.setState(resultState);
   }

   /**
    * Shows the first credit entry on a slot sprite at x 115 with the wrapped heading text. State
    * 92 then cycles the entries.
    */
   public void showCredits() {
      this.creditIndex = 0;
      this.setupSlot(this.creditsSprite, this.creditsFrame, scrollOrder[0], 0, 0);
      this.creditsSprite.setPosition(115, 192);
      this.creditsFrame.setPosition(115, 174);
      this.statusText = this.creditsText[0];
      wrapText(this.fontMain, this.statusText, null, 166, this.textWidths);
      this.setClip(5, 50, 166, 0, 0);
      this.setState(92);
   }

   /**
    * Handles every buffered action before the state update. While the slot cursor is active, two
    * codes move it one slot either way; the other codes are read per state.
    */
   protected void handleKeys() {
      while(true) {
         int key = this.pollAction();
         if (key == 0) {
            return;
         }

         if (this.state == 10 || this.state == 11) {
            if (key == 1052688) {
               this.moveCursor(this.selectedSlot - 1);
            } else if (key == 1056832) {
               this.moveCursor(this.selectedSlot + 1);
            }
         }

         switch(this.state) {
         case 10:
            if (key == 1081344) {
               this.returnState = this.state;
               this.openMenu(5);
            } else if (this.currentPlayer.mode != 1) {
               if (key == 1049604) {
                  this.shiftSlot(-1, this.currentPlayer.guess);
               } else if (key == 1050880) {
                  this.shiftSlot(1, this.currentPlayer.guess);
               } else if (key == 1064960) {
                  if (this.currentPlayer.isGuessValid()) {
                     this.endTurn();
                  } else {
                     // Confirming an incomplete secret shows the row that getGuess returns and
                     // reveals it through state 51 before returning to entry.
                     this.drawSlots(this.currentPlayer.getGuess(), 0);
                     this.returnState = 10;
                     this.setState(51);
                  }
               }
            }
            break;
         case 11:
            if (key == 1081344) {
               this.returnState = this.state;
               this.openMenu(5);
            } else if (this.currentPlayer.mode != 1) {
               if (key == 1049604) {
                  this.shiftSlot(-1, this.currentPlayer.current);
               } else if (key == 1050880) {
                  this.shiftSlot(1, this.currentPlayer.current);
               } else if (key == 1064960) {
                  // The first confirm after a repeated guess only dismisses the notice. The next
                  // confirm tries to submit again.
                  if (this.repeatedGuess) {
                     this.repeatedGuess = false;
                  } else if (this.currentPlayer.isCurrentValid()) {
                     this.playMove();
                  } else {
                     this.drawSlots(this.currentPlayer.getCurrent(), 0);
                     this.returnState = 11;
                     this.setState(51);
                  }
               } else if (key == 524290) {
                  if (this.scrollPos > 0) {
                     --this.scrollPos;
                  }
               } else if (key == 524416 && this.scrollPos + 3 < this.currentPlayer.historyCount) {
                  ++this.scrollPos;
               }
            }
            break;
         case 13:
            if (key == 1064960 || key == 1114144) {
               this.endTurn();
            } else if (key == 1081344) {
               this.returnState = this.state;
               this.openMenu(5);
            }
            break;
         case 14:
         case 15:
         case 16:
         case 24:
            if (key == 1064960 || key == 1114144) {
               this.nextRound();
            }
            break;
         case 20:
            if (key == 1064960 || key == 1114144) {
               this.playSound(0, 0);
               this.setState(11);
            }
            break;
         case 30:
            if (key == 1064960 || key == 1114144) {
               this.openResult(31);
            }
            break;
         case 31: {
            if (key != 1064960 && key != 1114144) {
               break;
            }

            // After a story page the match continues. An opponent win returns to the main menu, a
            // player win moves on to the next match (or to the credits after match 6), and
            // otherwise the next round starts with secret entry.
            int need = matchLengths[this.matchIndex];
            if (this.players[1].score == need) {
               this.openMenu(0);
            } else if (this.players[0].score == need) {
               ++this.matchIndex;
               if (this.matchIndex == 6) {
                  // The campaign is over, so it is no longer offered for resuming.
                  this.clearProgress();
                  this.showCredits();
               } else {
                  this.startMatch(2, this.matchIndex, true);
               }
            } else {
               this.statusText = this.miscText[3];
               this.refreshPlayer(10);
               this.playSound(0, 0);
               this.setState(10);
            }
            break;
         }
         case 60:
            this.clearKeys();
            break;
         case 92:
            if (key == 1081344) {
               this.panel.start(0, 0, 0, 0, 500);
               this.returnState = 90;
               this.setState(50);
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Reacts to key sequences and to the menu and text-page events reported by the inherited menu
    * and text code.
    */
   public void onAction(int type, int index, int value) {
      if (type == ACT_SEQUENCE) {
         switch(index) {
         // Index 0 starts the bubble effect and index 1 the coin drop on the next board update, by
         // zeroing their timers.
         case 0:
            this.pegTimer = 0;
            break;
         case 1:
            this.cloudTimer = 0;
            break;
         case 2:
            this.pendingHand = true;
            break;
         case 3:
            this.livesLeft = 1;
            this.timeLeft = 0;
            break;
         case 4:
            if (this.state == 90 && this.menuId == 0) {
               this.bestScores[2] = 6;
            }
            break;
         case 5:
            if (this.state == 90 && this.menuId == 9) {
               this.autoFill = true;
            }
         }
      } else if (type == ACT_MENU_CHANGED) {
         // On the mode menu, highlighting item 2 shows the best time-attack score, if any. Any
         // change adds two redraw frames so the menu repaints.
         if (this.menuId == 2) {
            if (value == 2) {
               int best = this.bestScores[3];
               if (best > 0) {
                  this.statusText = replaceAllInt(this.miscText[16], "%score%", best);
               }
            } else {
               this.statusText = null;
            }
         }

         this.flashFrames += 2;
      } else if (type == ACT_MENU_SELECTED) {
         this.closeMenu();
         switch(index) {
         case 0:
            switch(value) {
            case 0:
               this.openMenu(2);
               break;
            case 1:
               this.startMatch(0, 0, true);
               break;
            case 2:
               this.openMenu(4);
               break;
            case 3:
               // Before the exit confirmation, the slot row is set to a fixed reveal so menu 7 has
               // something to animate.
               this.drawSlots(new int[]{3, 4, 2, 5}, 2);
               this.openMenu(7);
               this.menuSelection = 1;
            }
            break;
         case 1:
            switch(value) {
            case 0:
               this.chooseOption(this.mode);
               break;
            case 1:
               if (this.mode == 2 && this.bestScores[2] > 0) {
                  this.openMenu(9);
               } else {
                  this.startMatch(this.mode, 0, true);
               }
            }
            break;
         case 2:
            switch(value) {
            case 0:
               this.openMenu(8);
               break;
            case 1:
               if (this.resumable[2]) {
                  this.mode = 2;
                  this.openMenu(1);
               } else if (this.bestScores[2] == 0) {
                  this.startMatch(2, 0, true);
               } else {
                  this.openMenu(9);
               }
               break;
            case 2:
               if (this.resumable[3]) {
                  this.mode = 3;
                  this.openMenu(1);
               } else {
                  this.startMatch(3, 0, true);
               }
            }
            break;
         case 4:
            switch(value) {
            case 0:
               this.initText(0, this.helpText[0], this.textWidths, this.fontMain, null, 146, 10);
               this.setState(91);
               break;
            case 1:
               // Flips between 0 and 255. The menu is then rebuilt so its label updates, and the
               // selection stays on the sound item.
               this.volume = 255 - this.volume;
               this.openMenu(4);
               this.menuSelection = 1;
               break;
            case 2:
               this.initText(5, this.miscText[22], this.textWidths, this.fontMain, null, 146, 10);
               this.setState(91);
               break;
            case 3:
               this.panel.start(0, 0, 0, 0, 500);
               this.returnState = 92;
               this.setState(50);
            }
            break;
         case 5:
            switch(value) {
            case 0:
               int helpPage = 0;
               // The help page follows the paused state: secret entry, guessing and the result
               // screen each have their own page.
               switch(this.returnState) {
               case 10:
                  helpPage = 1;
                  break;
               case 11:
                  helpPage = 2;
                  break;
               case 13:
                  helpPage = 3;
               }

               this.initText(1, this.helpText[helpPage], this.textWidths, this.fontMain, null, 146, 10);
               this.setState(91);
               break;
            case 1:
               this.volume = 255 - this.volume;
               this.openMenu(5);
               this.menuSelection = 1;
               break;
            case 2:
               this.openMenu(6);
               this.menuSelection = 1;
            }
            break;
         case 6:
            switch(value) {
            case 0:
               // Goes back to the paused game state without setState, before finishRound saves and
               // returns to the menu.
               this.state = this.returnState;
               this.finishRound(true);
               break;
            case 1:
               this.openMenu(5);
            }
            break;
         case 7:
            switch(value) {
            case 0:
               this.midlet.destroyApp(true);
               break;
            case 1:
               this.openMenu(0);
            }
            break;
         case 8:
            this.selectedOpt = value;
            this.startMatch(1, 0, true);
            break;
         case 9:
            this.startMatch(2, value, true);
         }
      } else if (type == ACT_MENU_CANCELLED) {
         switch(index) {
         case 1:
         case 8:
         case 9:
            this.closeMenu();
            this.openMenu(2);
            break;
         case 2:
         case 3:
         case 4:
            this.closeMenu();
            this.openMenu(0);
            break;
         case 5:
            this.closeMenu();
            this.playSound(0, 0);
            this.setState(this.returnState);
         }
      } else if (type != ACT_TEXT_LEFT && type != ACT_TEXT_RIGHT) {
         // The index is the id passed to initText. Pages 0 and 5 return to options, 1 to the pause
         // menu, and 2 (the save failure notice) to the main menu.
         if (type == ACT_TEXT_OK) {
            switch(index) {
            case 0:
            case 5:
               this.openMenu(4);
               break;
            case 1:
               this.openMenu(5);
               break;
            case 2:
               this.openMenu(0);
            }
         }
      } else {
         this.flashFrames += 2;
      }

   }

   /**
    * Writes slots 0, 1 and 2 in order and stops at the first failure.
    */
   public boolean storeAll() {
      boolean success = true;

      for(int i = 0; i < 3; ++i) {
         success = success && this.store(i);
         if (!success) {
            break;
         }
      }

      return success;
   }

   /**
    * Reads all three slots, stopping at the first one that is missing or fails. The constructor
    * then rewrites all three with the current values.
    */
   public boolean restoreAll() {
      boolean success = true;

      for(int i = 0; i < 3; ++i) {
         success = success && this.restore(i);
         if (!success) {
            break;
         }
      }

      return success;
   }

   /**
    * Reads one record into fields, in the same order store writes them. Slot 0 holds volume and
    * the five resumable and best-score pairs, slot 1 the campaign, and slot 2 the time attack. A
    * failure part-way leaves the fields read so far updated.
    */
   public boolean restore(int slot) {
      boolean success = false;
      byte[] data = this.loadRecord(slot);
      if (data != null) {
         ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteIn);

         try {
            switch(slot) {
            case 0:
               this.volume = in.readInt();

               for(int i = 0; i < 5; ++i) {
                  this.resumable[i] = in.readBoolean();
                  this.bestScores[i] = in.readInt();
               }
               break;
            case 1:
               this.matchIndex = in.readInt();

               for(int i = 0; i < 2; ++i) {
                  PermutationSolver player = this.players[i];
                  player.score = in.readInt();
                  player.position = in.readInt();
                  player.done = in.readBoolean();
               }
               break;
            case 2:
               this.timeLeft = in.readInt();
               this.totalScore = in.readInt();
               this.roundNo = in.readInt();
            }

            // Also reached for a slot number with no case, so any record that loads counts as
            // restored.
            success = true;
         } catch (Exception e) {
         }
      }

      return success;
   }

   /**
    * Field order here defines the record format that restore reads. If serialising throws, data
    * stays null and that is passed to saveRecord.
    */
   public boolean store(int slot) {
      byte[] data = null;
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteOut);

      try {
         switch(slot) {
         case 0:
            out.writeInt(this.volume);

            for(int i = 0; i < 5; ++i) {
               out.writeBoolean(this.resumable[i]);
               out.writeInt(this.bestScores[i]);
            }
            break;
         case 1:
            out.writeInt(this.matchIndex);

            for(int i = 0; i < 2; ++i) {
               PermutationSolver player = this.players[i];
               out.writeInt(player.score);
               out.writeInt(player.position);
               out.writeBoolean(player.done);
            }
            break;
         case 2:
            out.writeInt(this.timeLeft);
            out.writeInt(this.totalScore);
            out.writeInt(this.roundNo);
         }

         // The bytes are taken before the stream closes. Everything has already been written to
         // byteOut.
         data = byteOut.toByteArray();
         out.close();
      } catch (Exception e) {
      }

      return saveRecord(slot, data);
   }

   /**
    * Starts at most one loop thread. A second call does nothing while gameThread is set.
    */
   public void startThread() {
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

   }

   /**
    * Clearing running ends the loop after its current frame, and run then notifies the MIDlet that
    * it is destroyed.
    */
   public void stopThread() {
      if (this.gameThread != null) {
         this.running = false;
         this.gameThread = null;
      }

      Thread.yield();
   }

   /**
    * Saves any match in progress without the menu transition, then saves settings to slot 0 before
    * stopping the loop.
    */
   public void shutdown() {
      this.clearKeys();
      if (this.inMatch) {
         this.finishRound(false);
      }

      this.store(0);
      this.stopThread();
   }

   /**
    * Being hidden during secret entry or guessing opens the pause menu, so play does not continue
    * unseen.
    */
   public void hideNotify() {
      if (this.state == 11 || this.state == 10) {
         this.returnState = this.state;
         this.openMenu(5);
      }

      this.flashFrames += 2;
      this.clearKeys();
   }

   /**
    * Chooses which sound playSound starts again when the canvas is shown, based on the state.
    * Loading, menus and text pages pass -1.
    */
   public void showNotify() {
      int slot = 0;
      switch(this.state) {
      case 14:
      case 16:
         slot = 3;
         break;
      case 15:
         slot = 4;
         break;
      case 30:
      case 31:
         slot = 2;
         break;
      case 60:
      case 90:
      case 91:
         slot = -1;
      }

      this.playSound(slot, 0);
   }

   public void commandAction(Command cmd, Displayable disp) {
   }

   static {
      // tileWidths and tileHeights are initialised above this block, so their values are ready
      // here. Example: halfTileW 12, halfTileH 10.
      halfTileW = tileWidths[0] >> 1;
      halfTileH = tileHeights[0] >> 1;
      crystalX = new int[]{130, 118, 1, 0};
      crystalY = new int[]{54, 120, 118, 133};
      bandY = new int[]{18};
      bandHeight = new int[]{80};
      gemX = new int[]{78, 124, 66, 34, 30};
      gemY = new int[]{110, 97, 167, 167, 149};
      rectX = new int[]{78, 87, 106, 89};
      rectY = new int[]{158, 151, 139, 133};
      stepKinds = new byte[]{0, 1, 2};
      blockedCells = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1,
            1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0};
      // Sheet 2 is 13 px high, so the gap and rowOffset are 0 and rowStep is 12.
      int gap = 13 - tileHeights[2];
      rowOffset = gap >> 1;
      rowStep = tileWidths[2] - 1;
      // Target points form a 2x2 grid ordered top-left, top-right, bottom-left, bottom-right.
      // Offsets are half a sheet-0 tile plus 3 px: x 37 or 67, y 77 or 103.
      dropX = new int[]{52 - (3 + halfTileW), 52 + (3 + halfTileW), 52 - (3 + halfTileW), 52 + (3 + halfTileW)};
      dropY = new int[]{90 - (3 + halfTileH), 90 - (3 + halfTileH), 90 + (3 + halfTileH), 90 + (3 + halfTileH)};
      // The same grid around (52,52) with 2 px margins gives x 38 or 66 and y 40 or 64.
      landX = new int[]{52 - (2 + halfTileW), 52 + (2 + halfTileW), 52 - (2 + halfTileW), 52 + (2 + halfTileW)};
      landY = new int[]{52 - (2 + halfTileH), 52 - (2 + halfTileH), 52 + (2 + halfTileH), 52 + (2 + halfTileH)};
      // Seven entries, one per credit index 0..6, each giving the slot value shown for that entry.
      scrollOrder = new int[]{3, 4, 2, 5, 1, 0, 0};
      flashPattern = new byte[]{0, 1};
      highlightPattern = new byte[]{0, 0, 1, 2, 2, 1};
      indexOrder = new byte[]{0, 1, 2, 3};
      fillPattern = new byte[]{0, 1, 4, 1, 2, 3, 2, 1, 4, 1, 0};
      wobblePattern = new byte[]{0, 1, 2, 1};
   }
}
