package app.game;

import java.io.IOException;
import ralrarex.android.common.Resource;
import ralrarex.android.ui.Bitmap2;

/**
 * This screen runs a double-up card game as nested state codes. codeC is the top level, and codeD,
 * codeE and bigState track the three modes. Bets and banked scores are held at or below 999999999.
 */
public class CardBattleView extends BaseScreen {

   public static int baseScore;
   protected int cardX;
   protected int cardY;
   protected int homeY;
   private int[] deck = new int[208];
   private int[] slots = new int[5];
   private int[] backupSlots = new int[5];
   private int bonusScore;
   protected int mode;
   private int betAmount;
   private int savedBet;
   private int betIndex;
   private int blockedB;
   protected int activeDialog;
   private long bestChain;
   private int cursor;
   private int baseScore2;
   public static boolean finished;
   protected boolean dirty3;
   protected boolean dirty2;
   private int[][] grid;
   public int credit;
   private int[] counts;
   private int[] doubleCounts;
   private int cardIndex;
   private float animTime;
   private int actionFlag;
   private int bonusCount2;
   private int codeC;
   private int codeD;
   private int codeE;
   private int bigState;
   private int bonusState;
   private int bonusStep;
   private int cardStyle;
   private int active;
   private int phase;
   private int waitFrames;
   private int actionId;
   public int bonusIndex;
   private int bonusBase;
   public static final int[] hintLevels = { 2, 1, 3, 2, 1 };
   public static final int[] cardMode = { 0, 0, 0, 2, 1 };
   public static final int[] moveCodes = { -1, 1, 2, 65537, 131073, 196609, 262145 };
   public static final int[][] layouts = { { 800, 160, 656, 0, 0, 0, 1, 9, 10 }, { 832, 160, 1088, 1, 0, 0, 1, 6, 7 } };
   public static final int[] dealOffsets = { 416, -240, 192, 5, 0, 0, 1, 12, 13 };
   public static final int defaultCount = CardBattleView.baseScore;
   public static final int[] cardOffsets = { 48, 1168, 1904, 416, 1728 };
   private AGSubForm activeSubForm;
   private AGSubForm choiceSubForm;
   public static boolean hintShown = false;
   protected Bitmap2 image;
   protected Resource resource;
   public int mode03_selectCard;

   /**
    * Advances the game by one state step. It returns openForm's result when a form is opened and
    * true otherwise.
    */
   private boolean updateRound() throws IOException {
      boolean result = true;
      int index = 0;
      if(this.codeC == 131073) {
         this.actionFlag = 0;
         // These reset the streak (values[15]), the hits still needed (values[26]) and the option
         // chosen (values[13]). values[14] goes back to -1, meaning no mode chosen yet.
         gameState.state.values[15] = 0;
         gameState.state.values[26] = 0;
         this.bonusCount2 = 0;
         gameState.state.values[13] = 0;
         gameState.state.values[14] = -1;
         if(this.active == 0) {
            // The two amounts are merged into the opening bet and then zeroed below, so they are
            // counted only once. The sum is capped at 999999999.
            this.betAmount = this.baseScore2 + this.blockedB;
            if(this.baseScore2 + this.blockedB > 999999999) {
               this.betAmount = 999999999;
            }

            this.blockedB = 0;
            this.baseScore2 = 0;
            this.bonusScore = 0;
            gameState.state.values[16] = 0;
         }

         // This is the bet at round start. If the mode screen is cancelled, it is restored and
         // anything banked by option 2 is cleared.
         this.savedBet = this.betAmount;
         this.codeC = 131075;
         this.activeSubForm = AGSubForm.forScreen(this.betAmount);
         result = this.openForm(this.activeSubForm);
      } else if(this.codeC == 131074) {
         this.actionFlag = 0;
         this.codeC = 131075;
         this.activeSubForm = AGSubForm.forScreen(this.betAmount);
         result = this.openForm(this.activeSubForm);
      } else if(this.codeC == 131075) {
         if(this.activeSubForm != null) {
            // Option 0 ends the round and banks the whole bet, while option 2 banks half and plays
            // on.
            gameState.state.values[13] = this.activeSubForm.selectedOption;
            this.activeSubForm = null;
            if(gameState.state.values[13] == 0) {
               this.bonusScore += this.betAmount;
               if(this.bonusScore > 999999999) {
                  this.bonusScore = 999999999;
               }

               this.betAmount = 0;
               // The payout runs in steps of about one fifteenth, with at least 1. A banked 100
               // gives steps of 6, which take 17 ticks: 16 steps of 6, then the last 4.
               this.cursor = this.bonusScore / 15;
               if(this.cursor <= 0) {
                  this.cursor = 1;
               }

               this.awardScore(0);
               gameState.save();
               this.waitFrames = 10;
               this.codeC = 393217;
            } else {
               if(gameState.state.values[13] == 2) {
                  // bank half of the bet, keep playing with the rest
                  int half = this.betAmount >> 1;
                  this.bonusScore += half;
                  if(this.bonusScore > 999999999) {
                     this.bonusScore = 999999999;
                  }

                  gameState.state.values[16] = this.bonusScore;
                  // An odd bet keeps the extra unit. A bet of 7 banks 3 and plays on with 4, while
                  // a bet of 8 banks 4 and plays on with 4.
                  if(this.betAmount % 2 == 0) {
                     this.betAmount = half;
                  } else {
                     this.betAmount = half + 1;
                  }
               }

               // values[14] stays -1 until a mode is picked in this round, so the mode screen
               // opens only once. Later choices go straight back to the chosen mode.
               if(gameState.state.values[14] == -1) {
                  this.codeC = 131076;
                  this.choiceSubForm = AGSubForm.createStatsScreen();
                  result = this.openForm(this.choiceSubForm);
               } else {
                  this.drawBoard();
                  this.advanceAfterChoice();
               }
            }
         }
      } else if(this.codeC == 131076) {
         if(this.choiceSubForm != null) {
            if(this.choiceSubForm.selectedOption != -1) {
               this.drawBoard();
            }

            gameState.state.values[14] = this.choiceSubForm.selectedOption;
            this.choiceSubForm = null;
            this.resetAll();
            if(gameState.state.values[14] == 0) {
               this.codeC = 262145;
               this.codeD = 131073;
            } else if(gameState.state.values[14] == 1) {
               this.bonusCount2 = gameState.state.values[26] = hintLevels[gameState.state.values[15]];

               for(; index < 5; ++index) {
                  this.backupSlots[index] = -1;
               }

               this.codeC = 262146;
               this.codeE = 131073;
               // Bit 1 of values[27] records that this info screen was shown, so it opens only
               // while that bit is clear. Bit 2 does the same for the other mode.
               if((gameState.state.values[27] & 1) == 0) {
                  gameState.state.values[27] |= 1;
                  result = this.openForm(AGSubForm.createInfoScreen("\u30cf\u30a4\u30a2\u30f3\u30c9\u30ed\u30fc\u306f\u3001\u307e\u305a 2\u9023\u7d9a\u3067\u5f53\u3066\u308c\u3070\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7\u6210\u529f\u3067\u3059\u3002\n\n\t\u305d\u306e\u6b21\u306e\u30b2\u30fc\u30e0\u3067\u306f 3\u9023\u7d9a\u3067\u5f53\u3066\u308b\u3068\u6210\u529f\u306b\u306a\u308a\u307e\u3059\u3088\u3002<br>\u30c9\u30ad\u30c9\u30ad\u3057\u307e\u3059\u306d\u2026"));
               }
            } else if(gameState.state.values[14] == 2) {
               this.bonusCount2 = gameState.state.values[26] = cardMode[gameState.state.values[15]];
               this.codeC = 262147;
               this.bigState = 131073;
               if((gameState.state.values[27] & 2) == 0) {
                  gameState.state.values[27] |= 2;
                  result = this.openForm(AGSubForm.createInfoScreen("\u30d3\u30c3\u30b0\u30aa\u30a2\u30b9\u30e2\u30fc\u30eb\u306f\u30013\u679a\u76ee\u307e\u3067\u306f 1\u56de\u5f53\u3066\u308b\u305f\u3073\u306b\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7\u6210\u529f\u3067\u3059\u3002\n\n\t4\u679a\u76ee\u30685\u679a\u76ee\u306f\u9023\u7d9a\u3067\u5f53\u3066\u308b\u3068\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7\u304c\u6210\u529f\u3057\u307e\u3059\u3002<br>\u7dca\u5f35\u3057\u307e\u3059\u306d\u2026"));
               }
            } else if(gameState.state.values[14] == -1) {
               gameState.state.values[13] = 0;
               gameState.state.values[14] = -1;
               // Cancelling the mode screen returns to the bet form with the starting bet.
               this.betAmount = this.savedBet;
               this.bonusScore = 0;
               gameState.state.values[16] = 0;
               this.codeC = 131075;
               this.activeSubForm = AGSubForm.forScreen(this.betAmount);
               result = this.openForm(this.activeSubForm);
            }
         }
      } else if(this.codeC == 262145) {
         if(this.codeD == 131073) {
            this.actionFlag = 0;
            this.resetLayout();
            this.prepareDeal();
            this.waitFrames = 8;
            this.codeD = 131074;
         } else if(this.codeD == 131074) {
            this.addCard();
            this.waitFrames = 4;
            if(this.slots[4] != -1) {
               this.grid[0][0] = 48;
               this.grid[0][1] = 2752;
               this.grid[0][2] = this.slots[0];
               this.slots[0] = -1;
               this.cardIndex = 20;
               computeStep(this.counts, 3, 172, 74, 91, this.cardIndex);
               this.codeD = 262147;
            }
         } else if(this.codeD == 262147) {
            this.grid[0][0] += this.counts[0];
            this.grid[0][1] += this.counts[1];
            --this.cardIndex;
            if(this.cardIndex <= 0) {
               // The position snaps to the end point after the 20 stepped frames, so any rounding
               // from computeStep does not build up.
               this.grid[0][0] = 1184;
               this.grid[0][1] = 1456;
               this.waitFrames = 4;
               this.codeD = 262148;
            }
         } else if(this.codeD == 262148) {
            this.toggleCursor();
            this.grid[0][2] = this.deck[0];
            this.actionFlag = 1;
            this.cardStyle = 1;
            this.waitFrames = 4;
            this.codeD = 262149;
            this.phase = 6;
            this.saveState(2);
         } else if(this.codeD == 262149) {
            if(uiManager.isPressed(1048576)) {
               // Slot x times 48, plus 3, gives the start column. The grid stores it shifted left
               // by 4, matching 48 = 3 << 4 for slot 0. For example, slot 1 gives 51, stored as
               // 816.
               int startX = this.cardStyle * 48 + 3;
               gameState.playSound(5);
               this.actionFlag = 0;
               this.grid[1][0] = startX << 4;
               this.grid[1][1] = 2752;
               this.grid[1][2] = this.slots[this.cardStyle];
               this.slots[this.cardStyle] = -1;
               this.cardIndex = 20;
               computeStep(this.counts, startX, 172, 124, 91, this.cardIndex);
               this.waitFrames = 4;
               this.codeD = 262150;
            } else if(uiManager.isPressed(65536)) {
               // The selection wraps within 1 to 4, so slot 0, the dealer's card, can never be
               // picked.
               --this.cardStyle;
               if(this.cardStyle <= 0) {
                  this.cardStyle = 4;
               }
            } else if(uiManager.isPressed(262144)) {
               ++this.cardStyle;
               if(this.cardStyle > 4) {
                  this.cardStyle = 1;
               }
            }
         } else if(this.codeD == 262150) {
            this.grid[1][0] += this.counts[0];
            this.grid[1][1] += this.counts[1];
            --this.cardIndex;
            if(this.cardIndex <= 0) {
               this.grid[1][0] = 1984;
               this.grid[1][1] = 1456;
               this.waitFrames = 4;
               this.codeD = 262151;
            }
         } else if(this.codeD == 262151) {
            int[] suits = new int[]{0, 0};
            this.toggleCursor();

            // reveal the first slot still marked with suit 5
            for(int slot = 0; slot < 5; ++slot) {
               // Suit 5 never comes out of shuffleCards, which only makes suits 0 to 3, so a card
               // with suit 5 is a face-down placeholder; 327680 is 5 << 16 with rank 0. Each pass
               // turns over just one such slot, left to right.
               if((this.slots[slot] >> 16 & 15) == 5) {
                  this.slots[slot] = this.deck[slot];
                  break;
               }
            }

            this.waitFrames = 6;
            if(this.slots[3] != -1) {
               suits[0] = this.slots[3] >> 16 & 15;
            }

            if(this.slots[4] != -1) {
               suits[1] = this.slots[4] >> 16 & 15;
            }

            // An empty slot (-1) leaves its entry at 0, so the compare starts only once neither
            // slot 3 nor slot 4 still holds a placeholder.
            if(suits[0] != 5 && suits[1] != 5) {
               this.waitFrames = 30;
               this.codeD = 262152;
               this.setPending(this.grid[1][2]);
            }
         } else if(this.codeD == 262152) {
            this.toggleCursor();
            this.grid[1][2] = this.deck[this.cardStyle];
            this.waitFrames = 4;
            this.codeD = 393217;
            int outcome = this.compareSide();
            if(outcome == -1) {
               // A loss goes to phase 1 only when elapsedTime() is not positive and nothing is
               // banked. Otherwise awardScore(0) runs.
               if(this.elapsedTime() <= 0L && this.bonusScore <= 0) {
                  this.phase = 1;
                  this.saveState(1);
               } else {
                  this.awardScore(0);
               }
            } else if(outcome == 1) {
               ++gameState.state.values[15];
               this.incrementUndos();
               // The fifth hit ends the streak and doubles without a clamp before awardScore(1).
               if(gameState.state.values[15] == 5) {
                  this.betAmount <<= 1;
                  this.awardScore(1);
               } else {
                  // Doubling cannot wrap before the clamp, because 999999999 * 2 = 1999999998
                  // still fits in an int.
                  this.betAmount <<= 1;
                  if(this.betAmount > 999999999) {
                     this.betAmount = 999999999;
                  }

                  this.phase = 5;
                  this.saveState(2);
               }
            }

            gameState.save();
         } else if(this.codeD == 393217) {
            int outcome = this.compareSide();
            if(outcome == 1) {
               this.applyAction(458753);
               this.codeD = 393218;
            } else if(outcome == -1) {
               this.applyAction(524289);
               this.codeD = 393219;
            } else {
               this.applyAction(524290);
               this.codeD = 393220;
            }
         } else if(this.codeD == 393218) {
            this.finishBetStep();
         } else if(this.codeD == 393219) {
            this.finishSkipStep();
         } else if(this.codeD == 393220) {
            this.advance();
            // A tie (compareSide returned 0) waits for a press, then deals again in the same mode
            // without touching the bet or streak.
            if(this.betIndex <= 0) {
               this.betIndex = 0;
               if(uiManager.isPressed(1048576)) {
                  this.actionId = 0;
                  this.betIndex = 0;
                  this.resetAll();
                  this.codeD = 131073;
               }
            }
         }
      } else if(this.codeC == 262146) {
         if(this.codeE == 131073) {
            this.actionFlag = 0;
            this.resetLayout();
            this.prepareDeal();
            this.waitFrames = 8;
            this.codeE = 131074;
            this.doubleCounts[0] = 0;
            this.doubleCounts[1] = 0;
         } else if(this.codeE == 131074) {
            this.toggleCursor();
            if(this.backupSlots[0] != -1) {
               for(int slot = 4; slot >= 0; --slot) {
                  if(this.slots[slot] == -1) {
                     this.slots[slot] = 327680;
                     break;
                  }
               }
            } else {
               this.backupSlots[0] = 327680;
            }

            this.waitFrames = 4;
            if(this.slots[0] != -1) {
               this.cardStyle = 0;
               this.waitFrames = 4;
               this.codeE = 262145;
            }
         } else if(this.codeE == 262145) {
            this.backupSlots[0] = this.deck[13];
            this.waitFrames = 8;
            this.codeE = 262147;
            this.phase = 6;
            this.saveState(2);
         } else if(this.codeE == 262146) {
            this.toggleCursor();
            // The current card moves to the next backup index, so after ++cardStyle compareCurrent
            // tests the new card against the one before it. For example, with cardStyle 0,
            // backupSlots[1] takes slots[0], then slots[1] is checked against backupSlots[1].
            this.backupSlots[this.cardStyle + 1] = this.slots[this.cardStyle];
            this.slots[this.cardStyle] = -1;
            ++this.cardStyle;
            this.waitFrames = 8;
            this.codeE = 262147;
            this.phase = 6;
            this.saveState(2);
         } else if(this.codeE == 262147) {
            this.actionFlag = 1;
            this.bonusState = 1;
            this.bonusStep = 0;
            this.codeE = 262148;
         } else if(this.codeE == 262148) {
            if(uiManager.isPressed(1048576)) {
               gameState.playSound(5);
               this.waitFrames = 30;
               this.codeE = 262149;
               this.setPending(this.slots[this.cardStyle]);
            } else if(uiManager.isPressed(131072) || uiManager.isPressed(524288)) {
               // Addition binds before &, so this flips bonusStep between 0 and 1.
               this.bonusStep = this.bonusStep + 1 & 1;
            }
         } else if(this.codeE == 262149) {
            this.animTime += 0.1F;
            this.doubleCounts[0] = 0;
            this.doubleCounts[1] = 0;
            this.toggleCursor();
            this.slots[this.cardStyle] = this.deck[this.cardStyle];
            this.waitFrames = 4;
            this.codeE = 262150;
            int outcome = this.compareCurrent();
            if(outcome == -1) {
               if(this.elapsedTime() <= 0L && this.bonusScore <= 0) {
                  this.phase = 1;
                  this.saveState(1);
               } else {
                  this.awardScore(0);
               }
            } else if(outcome == 1) {
               ++gameState.state.values[15];
               // values[26] counts the hits still needed at this level. At zero the next level's
               // target is loaded, but only while the streak is below 5, since hintLevels has just
               // five entries and index 5 would throw.
               --gameState.state.values[26];
               if(gameState.state.values[26] <= 0) {
                  this.incrementUndos();
                  if(gameState.state.values[15] < 5) {
                     gameState.state.values[26] = hintLevels[gameState.state.values[15]];
                  }
               }

               if(gameState.state.values[15] == 5) {
                  this.betAmount <<= 1;
                  this.awardScore(1);
               } else if(this.bonusCount2 <= 1) {
                  this.betAmount <<= 1;
                  if(this.betAmount > 999999999) {
                     this.betAmount = 999999999;
                  }

                  this.phase = 5;
                  this.saveState(2);
               } else {
                  this.phase = 6;
                  this.saveState(2);
               }
            }

            gameState.save();
         } else if(this.codeE == 262150) {
            if(this.compareCurrent() == 1) {
               this.applyAction(458753);
               this.codeE = 393217;
            } else {
               this.applyAction(524289);
               this.codeE = 393218;
            }
         } else if(this.codeE == 393217) {
            this.finishBetStep();
         } else if(this.codeE == 393218) {
            this.finishSkipStep();
         }
      } else if(this.codeC == 262147) {
         if(this.bigState == 131073) {
            this.actionFlag = 0;
            this.resetLayout();
            this.prepareDeal();
            this.waitFrames = 8;
            this.bigState = 131074;
            this.doubleCounts[0] = 0;
            this.doubleCounts[1] = 0;
         } else if(this.bigState == 131074) {
            this.addCard();
            this.waitFrames = 4;
            if(this.slots[4] != -1) {
               this.cardStyle = 0;
               this.waitFrames = 8;
               this.bigState = 131075;
            }
         } else if(this.bigState == 131075) {
            this.actionFlag = 1;
            this.bonusState = 1;
            this.bonusStep = 0;
            this.bigState = 262145;
            this.phase = 6;
            this.saveState(2);
         } else if(this.bigState == 262145) {
            if(uiManager.isPressed(1048576)) {
               gameState.playSound(5);
               this.waitFrames = 30;
               this.bigState = 262146;
               this.setPending(this.slots[this.cardStyle]);
               // This leaves 1 at the chosen direction and 0 at the other. The next state clears
               // both again.
               this.doubleCounts[this.bonusStep] = 0;
               ++this.doubleCounts[this.bonusStep];
               this.doubleCounts[this.bonusStep == 0 ? 1 : 0] = 0;
            } else if(uiManager.isPressed(131072) || uiManager.isPressed(524288)) {
               this.bonusStep = this.bonusStep + 1 & 1;
            }
         } else if(this.bigState == 262146) {
            this.doubleCounts[0] = 0;
            this.doubleCounts[1] = 0;
            this.toggleCursor();
            this.slots[this.cardStyle] = this.deck[this.cardStyle];
            this.waitFrames = 4;
            this.bigState = 262147;
            int outcome = this.checkRange();
            if(outcome == -1) {
               if(this.elapsedTime() <= 0L && this.bonusScore <= 0) {
                  this.phase = 1;
                  this.saveState(1);
               } else {
                  this.awardScore(0);
               }
            } else if(outcome == 1) {
               ++gameState.state.values[15];
               --gameState.state.values[26];
               if(gameState.state.values[26] <= 0) {
                  this.incrementUndos();
                  if(gameState.state.values[15] < 5) {
                     // cardMode is 0 at the first three levels, so the decrement drops straight to
                     // -1, and each hit both counts and doubles the bet.
                     gameState.state.values[26] = cardMode[gameState.state.values[15]];
                  }
               }

               if(gameState.state.values[15] == 5) {
                  this.betAmount <<= 1;
                  this.awardScore(1);
               } else if(this.bonusCount2 <= 1) {
                  this.betAmount <<= 1;
                  if(this.betAmount > 999999999) {
                     this.betAmount = 999999999;
                  }

                  this.phase = 5;
                  this.saveState(2);
               } else {
                  this.phase = 6;
                  this.saveState(2);
               }
            }

            gameState.save();
         } else if(this.bigState == 262147) {
            if(this.checkRange() == 1) {
               this.applyAction(458753);
               this.bigState = 393217;
            } else {
               this.applyAction(524289);
               this.bigState = 393218;
            }
         } else if(this.bigState == 393217) {
            this.finishBetStep();
         } else if(this.bigState == 393218) {
            this.finishSkipStep();
         }
      } else if(this.codeC == 393217) {
         // move the winnings into the total step by step
         this.tickAnimation();
         // When the remainder equals the step, the else branch takes it all, so the transfer
         // finishes on that tick.
         if(this.bonusScore > this.cursor) {
            this.bonusScore -= this.cursor;
            // bestChain is a long and the step is at most 999999999, so the sum cannot overflow
            // before the clamp.
            this.bestChain += (long)this.cursor;
            if(this.bestChain > 999999999L) {
               this.bestChain = 999999999L;
            }
         } else {
            this.bestChain += (long)this.bonusScore;
            if(this.bestChain > 999999999L) {
               this.bestChain = 999999999L;
            }

            this.bonusScore = 0;
            this.codeC = 393218;
         }
      } else if(this.codeC == 393218) {
         if(this.elapsedTime() <= 0L) {
            this.waitFrames = 10;
            this.codeC = 393219;
         } else if(uiManager.isPressed(1048576)) {
            this.shuffleCards();
            this.bonusIndex = 3;
            this.bonusBase = 131073;
         }
      } else if(this.codeC == 393219) {
         gameState.playMusic(15);
         this.applyAction(720897);
         this.bonusIndex = 4;
      }

      return result;
   }

   /**
    * Resumes the mode stored in values[14] without reopening the mode screen. The remaining hit
    * count carries over from values[26].
    */
   private void advanceAfterChoice() {
      if(gameState.state.values[14] == 0) {
         this.resetAll();
         this.codeC = 262145;
         this.codeD = 131073;
      } else if(gameState.state.values[14] == 1) {
         this.bonusCount2 = gameState.state.values[26];
         this.actionFlag = 0;
         this.bonusState = 0;
         this.codeC = 262146;
         this.waitFrames = 8;
         this.codeE = 262146;
      } else {
         this.bonusCount2 = gameState.state.values[26];
         this.actionFlag = 0;
         this.bonusState = 0;
         ++this.cardStyle;
         this.codeC = 262147;
         this.waitFrames = 8;
         this.bigState = 131075;
      }

   }

   // rank 0 counts as 13
   private final int compareSide() {
      // Only the low 4 bits are compared, so the suit is ignored. A tie returns 0, which leads to
      // a redeal.
      int playerRank = this.grid[1][2] & 15;
      int dealerRank = this.grid[0][2] & 15;
      if(playerRank == 0) {
         playerRank = 13;
      }

      if(dealerRank == 0) {
         dealerRank = 13;
      }

      if(playerRank > dealerRank) {
         return 1;
      } else {
         return playerRank >= dealerRank?0:-1;
      }
   }

   /**
    * With bonusStep 0 the new card must be higher, and with 1 it must be lower. Equal ranks lose
    * in both cases.
    */
   private final int compareCurrent() {
      int currentRank = this.slots[this.cardStyle] & 15;
      int previousRank = this.backupSlots[this.cardStyle] & 15;
      if(currentRank == 0) {
         currentRank = 13;
      }

      if(previousRank == 0) {
         previousRank = 13;
      }

      return this.bonusStep == 0?(currentRank > previousRank?1:-1):(currentRank < previousRank?1:-1);
   }

   /**
    * With bonusStep 0, ranks 7 to 12 win, and with 1, ranks 0 to 5 win, so rank 6 always loses.
    * Unlike the compare methods, rank 0 is not raised to 13 here, so it counts as low.
    */
   private final int checkRange() {
      int[][] ranges = new int[][]{{7, 12}, {0, 5}};
      int rank = this.slots[this.cardStyle] & 15;
      return rank >= ranges[this.bonusStep][0] && rank <= ranges[this.bonusStep][1]?1:-1;
   }

   private final void finishBetStep() throws IOException {
      // Music starts only on the frame where betIndex is exactly 30. The track depends on whether
      // the bet is under 10000.
      if(this.betIndex == 30) {
         if(this.betAmount < 10000) {
            gameState.playMusic(10);
         } else {
            gameState.playMusic(11);
         }
      }

      this.advance();
      if(this.betIndex <= 0) {
         this.betIndex = 0;
         if(uiManager.isPressed(1048576)) {
            this.actionId = 0;
            this.betIndex = 0;
            // If this hit finished the level but the streak is below 5, the bet form reopens with
            // the doubled bet. At streak 5 the bet is banked and paid out.
            if(this.bonusCount2 <= 1) {
               if(gameState.state.values[15] < 5) {
                  this.bonusIndex = 2;
                  this.codeC = 131074;
                  return;
               }

               this.bonusScore += this.betAmount;
               if(this.bonusScore > 999999999) {
                  this.bonusScore = 999999999;
               }

               this.betAmount = 0;
               this.cursor = this.bonusScore / 15;
               if(this.cursor <= 0) {
                  this.cursor = 1;
               }

               this.waitFrames = 10;
               this.codeC = 393217;
               return;
            }

            this.advanceAfterChoice();
         }
      }

   }

   private final void finishSkipStep() throws IOException {
      if(this.betIndex == 30) {
         gameState.playMusic(12);
      }

      this.advance();
      if(this.betIndex <= 0) {
         this.betIndex = 0;
         if(uiManager.isPressed(1048576)) {
            this.actionId = 0;
            this.betIndex = 0;
            // The order is: pay out anything banked, then end when elapsedTime() is not positive,
            // otherwise start a new game.
            if(this.bonusScore > 0) {
               this.cursor = this.bonusScore / 15;
               if(this.cursor <= 0) {
                  this.cursor = 1;
               }

               this.waitFrames = 10;
               this.bonusIndex = 2;
               this.codeC = 393217;
            } else if(this.elapsedTime() <= 0L) {
               this.bonusIndex = 2;
               this.codeC = 393219;
            } else {
               this.shuffleCards();
               this.bonusIndex = 3;
               this.bonusBase = 131073;
            }

         }
      }
   }

   private final void shuffleCards() {
      // This fills only deck[0..51], in order, at index rank * 4 + suit. For example, rank 2 with
      // suit 3 sits at index 11 with value 196610.
      this.resetCounters();

      // suit in the upper 16 bits, rank in the lower
      for(int i = 0; i < 13; ++i) {
         for(int s = 0; s < 4; ++s) {
            this.deck[i * 4 + s] = (s << 16) + i;
         }
      }

      this.resetStats();
      this.resetStage();
      gameState.state.values[12] = 0;
      this.clearTable();
      this.drawHints();
   }
}
