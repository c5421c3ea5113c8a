package app.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.IOException;
import java.util.Random;

import ralrarex.android.ui.Bitmap2;
import ralrarex.android.ui.Canvas2;

public class CardBattleView extends BaseScreen
{

public static int TOTAL_CELLS;
public static final int[] moveCodes = {-1, 1, 2, 65537, 131073, 196609, 262145};
public static final int[] multipliers = {0, 2, 2, 3, 4, 8, 30};
private static Random random = new Random();
private static final int[] digitOffsets = {179, 155};
public static final int[] mainLayout = {0, 0, 416, 2, 0, 0, 5, 15, 16};
public static final int[] primaryOrder = {3, 4, 1, 2, 5};
public static final int[] sideLayout = {0, 0, 48, 3, 0, 0, 5, 17, 18};
public static final int[] secondaryOrder = {1, 3, 4, 5, 2};
public static final int[] upperLayout = {192, 0, 48, 4, 0, 0, 2, 3, 4};
public static final int[] lowerLayout = {416, -240, 192, 5, 0, 0, 1, 12, 13};
/**
 * This is read during class initialization, before TOTAL_CELLS can be assigned, so it holds 0 and
 * does not follow later changes to TOTAL_CELLS.
 */
public static final int defaultCount = CardBattleView.TOTAL_CELLS;
public static final int[] positions = {48, 1168, 1904, 416, 1728};
public static final int[][] extraLayouts = {{832, 160, 576, 6, 0, 1, 11, -1, 10}, {960, 160, 240, 7, 0, 1, 13, -1, 12},
        {1184, 160, 560, 8, 0, 1, 11, -1, 10}};
public static boolean enabled = false;
protected int status;
public int credit;
public int level;
private int comboCount;
private int bonus;
private int comboCard;
private int cardStyle;
private int bet;
private int pendingPrimary;
private int pendingSecondary;
private int hintFlagA;
private int doorOpen;
private int autoPlay;
private int hintFlagD;
private int dealFlag;
private int canUseA;
private int canUseB;
private int deckIndex;
private int animTick4;
private int animTick22;
private int hintStyleC;
private int bonusIndex2;
private int cardCount;
private int betMin;
private int mode;
protected int frame;
protected int subState;
protected int timer;
protected boolean running;
private int[] cardCounts = new int[13];
// cards are encoded as (suit << 16) + rank
private int[] deck = new int[208];
private int[] slots = new int[5];
private int[] handFlags = new int[5];
private int[] handHints = new int[5];
private int[][] grid;
private int[] badges;
private int cursorPhase;
private int missCount;
private long elapsed;
private int[] digits;
private int[] columnHeights;
private int[] columnLimits;

private final void finishGame() throws IOException {
   this.finalizeScore();
   this.printState();
   // The order matters because pending primary or secondary items win over the time check, and an
   // expired timer wins over the normal end.
   if(this.pendingPrimary > 0 || this.pendingSecondary > 0) {
      this.mode = 4;
      this.saveState(2);
      gameState.refresh();
      this.applyAction(589826);
      frame = 655370;
   } else if(this.getTimeSeconds() <= 0L) {
      this.mode = 1;
      this.saveState(this.mode);
      gameState.refresh();
      this.applyAction(589825);
      frame = 655372;
   } else {
      this.mode = 2;
      this.saveState(this.mode);
      gameState.refresh();
      this.applyAction(589825);
      frame = 655371;
   }

}

private final void finalizeScore() {
   int extraRounds = 0;
   if(gameState.counters.values[2] > 1) {
      extraRounds = gameState.counters.values[2] - 1;
      gameState.totals.longValues[2] = gameState.totals.longValues[2] + (long)(extraRounds * 52);
   }

   gameState.totals.longValues[2] = gameState.totals.longValues[2] + (long)gameState.counters.values[3];
   // Each round after the first counts as 52. For example, counters[2] = 3 and counters[3] = 10
   // add 114. The division throws when totals.values[10] is 0.
   gameState.counters.values[11] = (int)(gameState.totals.longValues[2] * 10L / (long)gameState.totals.values[10]);
   // The best total is raised only when counters[28] is 0 and cash is used up, and it never goes
   // down.
   if(gameState.counters.values[28] == 0 && gameState.wallet.cash <= 0) {
      int total = extraRounds * 52 + gameState.counters.values[3];
      if(gameState.totals.values[11] < total) {
         gameState.totals.values[11] = total;
      }
   }

}

private final void printState() {
   setMessages("", "");
}

private final void showLevel() {
   this.setDrawMode(this.level);
}

private final void loadDeck() {
   // The & 15 keeps this within 0..15 even when Math.abs returns a negative value, so one of 16
   // blocks of 52 is chosen. deckCards needs at least 832 entries. Each entry keeps its suit in
   // bits 4-7 and its rank in bits 0-3.
   int offset = (Math.abs(random.nextInt()) & 15) * 52;

   for(int i = 0; i < 52; ++i) {
      int suit = gameState.deckCards[offset + i] >> 4 & 15;
      int rank = gameState.deckCards[offset + i] & 15;
      deck[i] = (suit << 16) + rank;
   }

}

private final void fillRandomCards() {
   int suit = Math.abs(random.nextInt());

   int i;
   // Ranks 0..12 appear once each while the suit cycles from a random start.
   for(i = 0; i < 13; ++i) {
      ++suit;
      suit %= 4;
      deck[i] = (suit << 16) + i;
   }

   int pick = Math.abs(random.nextInt()) % 13;
   this.deck[13] = this.deck[pick];
   int pickedSuit = this.deck[13] >> 16 & 15;
   int rank = this.deck[13] & 15;
   // Adding 1..3 modulo 4 always gives a suit different from the copied card, so deck[13] repeats
   // a rank but never the exact card.
   int newSuit = (pickedSuit + (Math.abs(random.nextInt()) % 3 + 1)) % 4;
   this.deck[13] = (newSuit << 16) + rank;
}

private final void resetCounters() {
   for(int i = 0; i < 5; ++i) {
      // 327680 is 5 << 16, a suit 5 rank 0 placeholder. dealNext treats this as an empty slot, and
      // drawCardFace draws it with sprite 4.
      this.slots[i] = 327680;
      this.handFlags[i] = 0;
      this.badges[i] = 0;
   }

   this.deckIndex = 0;
   this.comboCount = 0;
   this.bonus = -1;
   this.comboCard = -1;
   this.cardCount = -1;
   this.cardStyle = 0;
}

/**
 * Unlike resetCounters, this marks slots -1 and leaves bonus unchanged.
 */
private final void resetAll() {
   for(int i = 0; i < 5; ++i) {
      this.slots[i] = -1;
      this.badges[i] = 0;
   }

   for(int row = 0; row < 2; ++row) {
      this.grid[row][0] = 0;
      this.grid[row][1] = 0;
      this.grid[row][2] = -1;
   }

   this.deckIndex = 0;
   this.comboCount = 0;
   this.comboCard = -1;
   this.cardCount = -1;
   this.cardStyle = 0;
}

private final void toggleCursor() {
   // The phase alternates 0 and 1, so the frame alternates between 1 and 2.
   this.cursorPhase = this.cursorPhase + 1 & 1;
   gameState.setFrame(this.cursorPhase + 1);
}

private final void tickAnimation() {
   if(System.currentTimeMillis() - this.elapsed >= 0L) {
      // Since no delay is added, the frame alternates between 3 and 4 on every call.
      this.elapsed = System.currentTimeMillis() + 0L;
      gameState.setFrame(this.missCount + 3);
      this.missCount = this.missCount + 1 & 1;
   }

}

private final void shuffleDeck() {
   for(int i = 0; i < 52; ++i) {
      int first = Math.abs(random.nextInt()) % 52;
      int second = Math.abs(random.nextInt()) % 52;
      // Equal indexes are moved half a deck apart, so every swap exchanges two different cards.
      if(first == second) {
         second += 26;
         second %= 52;
      }

      int swap = this.deck[first];
      this.deck[first] = this.deck[second];
      this.deck[second] = swap;
   }

}

private final void shuffleColumns() {
   for(int pass = 4; pass > 0; --pass) {
      for(int i = 0; i < 14; ++i) {
         int other = Math.abs(random.nextInt()) % 14;
         // This applies the same rule as shuffleDeck over the first 14 entries: an index never
         // swaps with itself.
         if(i == other) {
            other += 7;
            other %= 14;
         }

         int swap = this.deck[i];
         this.deck[i] = this.deck[other];
         this.deck[other] = swap;
      }
   }

}

private final void clearCardCounts() {
   for(int i = 0; i < 13; ++i) {
      this.cardCounts[i] = 0;
   }

}

private final void dealNext() {
   this.toggleCursor();
   int slot;
   int value;
   // Once the deck is used up, deckIndex stays at 52. Each call instead gives a badge of 1..5 to
   // the first free slot that has none, where 0 means no badge. Only one slot changes per call.
   if(this.deckIndex >= 52) {
      this.deckIndex = 52;

      for(slot = 0; slot < 5; ++slot) {
         value = this.slots[slot] >> 16;
         // A slot is free when it holds the suit 5 placeholder or -1 (the value resetAll sets).
         if((value & 15) == 5 || this.slots[slot] == -1) {
            if(this.badges[slot] == 0) {
               value = Math.abs(random.nextInt()) % 5;
               this.badges[slot] = value + 1;
               break;
            }
         }
      }
   } else {
      for(slot = 0; slot < 5; ++slot) {
         value = this.slots[slot] >> 16;
         if((value & 15) == 5 || this.slots[slot] == -1) {
            this.slots[slot] = this.deck[this.deckIndex];
            ++this.deckIndex;
            break;
         }
      }
   }

}

/**
 * This is the distance from (99, 105), the point where drawHud draws the bonus card, divided using
 * integer division. divisor must not be 0.
 */
private static int centerDistance(int x, int y, int divisor) {
    long dx = 99 - x;
    long dy = 105 - y;
    long dist = dx * dx + dy * dy;
    return (int) ralrarex.android.util.MathUtil.sqrt(dist) / divisor;
}

/**
 * Each row is read as {?, y, velocity, state}, with positions in quarter units (22 << 2 = 88 and
 * 748 << 2 = 2992). State 1 rises until velocity turns negative, state 2 falls to the floor and
 * bounces at half speed, state 3 stops on the next floor contact, and state 4 is finished. At most
 * (halfCount >> 1) + 1 rows and only the range from..to are stepped. It returns 1 only when the
 * row at index to has just left state 1.
 */
private static int advanceFrames(int[][] frames, int from, int to, int halfCount) {
    int fillCount = 0;
    int index = 0;
    int hType = halfCount >> 1;
    while (from <= to && index <= hType) {
        if (frames[index][3] == 4) {
            index++;
            from++;
        } else {
            boolean moving;
            if (frames[index][3] == 1) {
                moving = frames[index][2] >= 0;
            } else if (frames[index][3] == 5) {
                // A state 5 row skips velocity handling and only moves 88 units per call.
                frames[index][1] += 22 << 2;
                index++;
                from++;
                continue;
            } else {
                moving = false;
            }
            // Velocity keeps shrinking only above y 3856, and y -= velocity means a negative
            // velocity moves y upward in value. For example, v = 40 gives v = -48 and y + 48.
            if (frames[index][1] < 964 << 2) {
                frames[index][2] -= 22 << 2;
            }
            frames[index][1] -= frames[index][2];
            if (frames[index][3] == 1) {
                if (moving && frames[index][2] < 0) {
                    frames[index][3]++;
                    if (fillCount == 0 && from == to) {
                        fillCount = 1;
                    }
                }
            } else if (frames[index][3] == 2) {
                if (frames[index][1] >= 748 << 2) {
                    frames[index][3]++;
                    // This bounce reverses and halves the speed. For example, v = -400 becomes
                    // 200.
                    frames[index][2] = -(frames[index][2] >> 1);
                    frames[index][1] = 748 << 2;
                }
            } else if (frames[index][3] == 3 && frames[index][1] >= 748 << 2) {
                frames[index][3]++;
                frames[index][2] = 0;
                frames[index][1] = 748 << 2;
            }
            index++;
            from++;
        }
    }
    return fillCount;
}

private void drawSpinner(Canvas2 canvas, int x, int y) {
    canvas.resetTranslate();
    canvas.resetClip();
    int alpha = canvas.getBlendMode();
    // The step runs 5 down to 0, changing every 3 ticks. The two blend weights always add up to
    // 255.
    int step = 5 - (animTick22 / 3) % 6;
    int bright;
    if (step == 0) {
        bright = 255;
    } else if (step == 1) {
        bright = 247;
    } else if (step == 2) {
        bright = 231;
    } else if (step == 3) {
        bright = 223;
    } else if (step == 4) {
        bright = 215;
    } else {
        bright = 207;
    }
    canvas.setBlend(1, bright, 255 - bright);
    Bitmap2 sprite = buildFrame(slots[cardStyle]);
    float scale = 1.0F + step / 70.0F;
    int origW = sprite.getWidth();
    int origH = sprite.getHeight();
    // The width and height grow by the factor scale, and the position moves back by half the
    // growth so the sprite stays centered. For example, step 5 with a 100px sprite gives 107px
    // shifted 3.5px left.
    canvas.drawRegion(sprite, x - (scale * origW - origW) / 2.0F, y - (scale * origH - origH) / 2.0F, (int) (sprite.getWidth() * scale), (int) (sprite.getHeight() * scale), 0, 0,
            origW, origH);
    canvas.setBlend(0, 255, 0);
    if (animTick4 % 2 == 0) {
        // The modulo wraps to 0 at Integer.MAX_VALUE, so the counter never goes negative.
        animTick22 = (animTick22 + 1) % Integer.MAX_VALUE;
    }
    canvas.setBlendMode(alpha);
}

private final void drawCardFace(Canvas2 canvas, int x, int y, int card) {
   int type = card >> 16 & 15;
   int rank = card & 15;
   // Suits 0..3 are real cards, with ranks 10..12 using picture sprites. Suit 4 picks its back by
   // counters[32], and suit 5 is the empty placeholder.
   switch(type) {
   default:
      gameState.sprites.draw(canvas, x, y, 17, type);
      if(type == 0 && rank == 0) {
         gameState.sprites.draw(canvas, x + 12, y + 23, 1, 37);
      } else if(rank >= 10) {
         gameState.sprites.draw(canvas, x + 12, y + 23, 1, 38 + (rank - 10) * 4 + type);
      } else {
         gameState.sprites.draw(canvas, x + 14, y + 27, 16, 4 + type);
      }

      gameState.sprites.draw(canvas, x + 3, y + 2, 15, type * 13 + rank);
      gameState.sprites.draw(canvas, x + 3, y + 19, 16, type);
      break;
   case 4:
      if(gameState.counters.values[32] != 0) {
         gameState.sprites.draw(canvas, x, y, 17, 6);
      } else {
         gameState.sprites.draw(canvas, x, y, 17, 5);
      }
      break;
   case 5:
      gameState.sprites.draw(canvas, x, y, 17, 4);
   }

}

private static void drawBitmap2(Canvas2 canvas, Bitmap bitmap, Matrix matrix) {
    ((Canvas) canvas.getNativeCanvas()).drawBitmap(bitmap, matrix, null);
}

private static void computeStep(int[] step, int x1, int y1, int x2, int y2, int snapshotLen) {
    // The result has 4 fractional bits. For example, a distance of 30 over 8 snapshots gives 480 /
    // 8 = 60, which is 3.75px per step. snapshotLen must not be 0.
    step[0] = (x2 - x1 << 4) / snapshotLen;
    step[1] = (y2 - y1 << 4) / snapshotLen;
}

private final void extendSequence(int[][] seq, int idx) {
   int base = seq[idx - 1][0];
   // The column grows by 24 each call, capped by the limit of the column before it. idx must be at
   // least 1.
   this.columnHeights[idx] += 24;
   if(this.columnHeights[idx] > this.columnLimits[idx - 1]) {
      this.columnHeights[idx] = this.columnLimits[idx - 1];
   }

   seq[idx][0] = base + this.columnHeights[idx];
}

private final boolean hasOpenSlot(int[] states) {
   boolean found = false;

   // states must hold at least 13 entries, one per rank.
   for(int i = 0; i < 13; ++i) {
      if(states[i] == 4 && this.cardCounts[i] == 0) {
         found = true;
         break;
      }
   }

   return found;
}

private final void addCard() {
   this.toggleCursor();

   for(int i = 0; i < 5; ++i) {
      if(this.slots[i] == -1) {
         this.slots[i] = 327680;
         break;
      }
   }

}

private void resetStats() {
   this.hintFlagA = 0;
   this.dealFlag = 0;
   this.hintFlagD = 0;
   this.doorOpen = 0;
   this.autoPlay = 1;
   this.canUseA = 1;
   this.canUseB = 1;
   this.hintStyleC = 1;
}

private final void incrementMoves() {
   ++gameState.counters.values[24];
   // The counter saturates at nine digits instead of overflowing.
   if(gameState.counters.values[24] > 999999999) {
      gameState.counters.values[24] = 999999999;
   }

}

private final void incrementUndos() {
   ++gameState.counters.values[25];
   if(gameState.counters.values[25] > 999999999) {
      gameState.counters.values[25] = 999999999;
   }

}

private final void drawBoard() {
   this.drawScoreboard();
   this.drawStock();
   this.drawPiles();
   this.drawHud();
   this.drawTableau();
   this.drawHints();
}

private final void drawPiles() {
   int i;
   for(i = 0; i < 5; ++i) {
      this.drawLabel(i);
   }

   for(i = 0; i < 5; ++i) {
      if(this.handFlags[i] == 1) {
         int hint = this.handHints[i];
         if(this.bonus != -1) {
            int bonusSuit = this.bonus >> 16 & 15;
            int bonusRank = this.bonus & 15;
            int slotSuit = this.slots[i] >> 16 & 15;
            int slotRank = this.slots[i] & 15;
            // A matching suit takes priority over a matching rank. Only one of +13 or +10 applies.
            if(bonusSuit == slotSuit) {
               hint += 13;
            } else if(bonusRank == slotRank) {
               hint += 10;
            }
         }

         gameState.sprites.draw(gameState.canvas, i * 48 + 3, 172.0F, 2, hint);
      }
   }

}

private final void drawHud() {
   int digitCount = 0;
   gameState.canvas.setViewport(99.0F, 105.0F, 42.0F, 60.0F);
   gameState.sprites.draw(gameState.canvas, 0.0F, 0.0F, 0, 0);
   gameState.canvas.setViewport(150.0F, 102.0F, 59.0F, 41.0F);
   gameState.sprites.draw(gameState.canvas, 0.0F, 0.0F, 0, 0);
   gameState.canvas.resetViewport();
   if(this.bonus != -1) {
      this.drawCardFace(gameState.canvas, 99, 105, this.bonus);
   }

   this.digits[0] = this.comboCount % 10;
   this.digits[1] = this.comboCount / 10;
   if(this.digits[1] == 0) {
      gameState.sprites.draw(gameState.canvas, 168.0F, 106.0F, 7, this.digits[0]);
   } else {
      for(int k = 0; k < 2; ++k) {
         gameState.sprites.draw(gameState.canvas, (float)(digitOffsets[k]), 106.0F, 7, this.digits[k]);
      }
   }

   if(this.bonusIndex2 > 1) {
      int value = this.bonusIndex2;

      while(value != 0) {
         this.digits[digitCount] = value % 10;
         value /= 10;
         ++digitCount;
      }

      Canvas2 canvas = gameState.canvas;
      int rank = this.bonusIndex2;
      // Each extra digit moves the suffix 8px right. For example, 12 has two digits, so x = 166.
      int x = 158 + 8 * (digitCount - 1);
      gameState.drawValue(canvas, 6, "", rank, "", x, 102, 4);
      // ordinal suffix: 11th, 12th and 13th always take the last one
      if(rank / 10 % 10 != 1) {
         switch(rank % 10) {
         case 1:
            gameState.sprites.draw(canvas, (float)(x - 1), 102.0F, 6, 11);
            break;
         case 2:
            gameState.sprites.draw(canvas, (float)(x - 1), 102.0F, 6, 12);
            break;
         case 3:
            gameState.sprites.draw(canvas, (float)(x - 1), 102.0F, 6, 13);
            break;
         default:
            gameState.sprites.draw(canvas, (float)(x - 1), 102.0F, 6, 14);
         }
      } else {
         gameState.sprites.draw(canvas, (float)(x - 1), 102.0F, 6, 14);
      }
   }

   if(gameState.totals.values[10] > 1 && gameState.counters.values[12] == 1) {
      gameState.sprites.draw(gameState.canvas, 175.0F, 136.0F, 7, 10);
   }

}

private final void drawStock() {
   gameState.canvas.setViewport(120.0F, 0.0F, 120.0F, 54.0F);
   gameState.sprites.draw(gameState.canvas, 0.0F, 0.0F, 0, 0);
   gameState.canvas.resetViewport();
}

private final void drawScoreboard() {
   gameState.canvas.setViewport(0.0F, 0.0F, 120.0F, 64.0F);
   gameState.sprites.draw(gameState.canvas, 0.0F, 0.0F, 0, 0);
   gameState.canvas.resetViewport();
   // Payouts run from multipliers[6] (30x) at the top to multipliers[1] (2x) at the bottom, 10px
   // apart. For example, a bet of 5 shows 150 first.
   gameState.drawValue(gameState.canvas, 5, "", this.bet * multipliers[6], "", 116, 3, 4);
   gameState.drawValue(gameState.canvas, 5, "", this.bet * multipliers[5], "", 116, 13, 4);
   gameState.drawValue(gameState.canvas, 5, "", this.bet * multipliers[4], "", 116, 23, 4);
   gameState.drawValue(gameState.canvas, 5, "", this.bet * multipliers[3], "", 116, 33, 4);
   gameState.drawValue(gameState.canvas, 5, "", this.bet * multipliers[2], "", 116, 43, 4);
   gameState.drawValue(gameState.canvas, 5, "", this.bet * multipliers[1], "", 116, 53, 4);
}

private final void drawTableau() {
   int slot = 0;
   gameState.canvas.setViewport(121.0F, 56.0F, 118.0F, 45.0F);
   gameState.sprites.draw(gameState.canvas, 0.0F, 0.0F, 0, 0);
   gameState.canvas.resetViewport();
   // Both fields are taken before the -1 check but are used only after it.
   int suit = this.bonus >> 16 & 15;
   int rank = this.bonus & 15;
   if(this.bonus != -1 && suit != 4 && suit != 5) {
      gameState.sprites.draw(gameState.canvas, 134.0F, 57 + suit * 11, 8, 52);
      gameState.sprites.draw(gameState.canvas, 134 + rank * 8, 57.0F, 8, 53);
      this.drawIcon(this.bonus, 39);
   }

   int index;
   for(index = this.deckIndex; index < 52; ++index) {
      this.drawIcon(this.deck[index], 0);
   }

   while(slot < 5) {
      if(this.slots[slot] != -1) {
         int suitBits = this.slots[slot] >> 16;
         index = suitBits & 15;
         // Even suits use icon offset 13 and odd suits use offset 26.
         if((index & 1) == 0) {
            this.drawIcon(this.slots[slot], 13);
         } else {
            this.drawIcon(this.slots[slot], 26);
         }
      }

      ++slot;
   }

}

private void drawHints() {
      gameState.sprites.draw(gameState.canvas, 1.0F, 64.0F, 13, this.betMin + 0);
      // Each wallet item is greyed out when its flag is set or its count is 0 or less. The marker
      // below is drawn only for a count of 0 or less.
      if(this.hintFlagA != 0 || gameState.wallet.getCount(0) <= 0) {
         gameState.sprites.draw(gameState.canvas, 28.0F, 73.0F, 13, this.betMin + 16);
      } else if(this.canUseA == 1) {
         gameState.sprites.draw(gameState.canvas, 5.0F, 65.0F, 13, this.betMin + 2);
         gameState.sprites.draw(gameState.canvas, 28.0F, 73.0F, 13, this.betMin + 14);
      } else {
         gameState.sprites.draw(gameState.canvas, 5.0F, 65.0F, 13, this.betMin + 4);
         gameState.sprites.draw(gameState.canvas, 28.0F, 73.0F, 13, this.betMin + 14);
      }

      if(this.hintFlagD != 0 || gameState.wallet.getCount(1) <= 0) {
         gameState.sprites.draw(gameState.canvas, 64.0F, 73.0F, 13, this.betMin + 20);
      } else if(this.canUseB == 1) {
         gameState.sprites.draw(gameState.canvas, 39.0F, 65.0F, 13, this.betMin + 6);
         gameState.sprites.draw(gameState.canvas, 64.0F, 73.0F, 13, this.betMin + 18);
      } else {
         gameState.sprites.draw(gameState.canvas, 39.0F, 65.0F, 13, this.betMin + 8);
         gameState.sprites.draw(gameState.canvas, 64.0F, 73.0F, 13, this.betMin + 18);
      }

      if(this.dealFlag != 0 || gameState.wallet.getCount(2) <= 0) {
         gameState.sprites.draw(gameState.canvas, 101.0F, 73.0F, 13, this.betMin + 24);
      } else if(this.hintStyleC == 1) {
         gameState.sprites.draw(gameState.canvas, 77.0F, 65.0F, 13, this.betMin + 10);
         gameState.sprites.draw(gameState.canvas, 101.0F, 73.0F, 13, this.betMin + 22);
      } else {
         gameState.sprites.draw(gameState.canvas, 77.0F, 65.0F, 13, this.betMin + 12);
         gameState.sprites.draw(gameState.canvas, 101.0F, 73.0F, 13, this.betMin + 22);
      }

      for(int i = 0; i < 3; ++i) {
         int x = i * 40 + 1;
         int count = gameState.wallet.getCount(i);
         gameState.numerals.draw(gameState.canvas, x + 10 - i * 3, 82.0F, 17);
         gameState.drawCount(gameState.canvas, 5, count, x + 13 - i * 3 + 3, 84, 2);
         if(count <= 0) {
            // betMin % 2 shifts the marker down by 0 or 1px.
            gameState.numerals.drawAt(gameState.canvas, x + 7 - i * 3, this.betMin % 2 + 89, 18, 32);
         }
      }
}

private int centerOffset() {
   // This is the margin that centers the 240px layout. For example, a 480px width gives 120, and
   // narrower screens give a negative value.
   return (ScreenInfo.getWidth() - 240) / 2;
}
}
