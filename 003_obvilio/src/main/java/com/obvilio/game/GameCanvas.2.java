package com.obvilio.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Item and equipment screen. Bag rows live in the static itemTable and are shared by every
 * instance. Equipped items live in equipSlots, where column 0 marks a slot as occupied and columns
 * 1 to 9 are copied from the bag row.
 */
public class GameCanvas extends Canvas implements Runnable {

   private GameData itemData;
   private GameContext game;
   private int textWidth;
   StringBuffer textBuffer;
   StringBuffer infoBuilder;
   private static final int[] colors;
   public int state;
   private boolean isOpen;
   private int cursorX;
   private int scrollOffset;
   private int textX;
   public static int[][] itemTable;
   private static int countIndex;
   private static int idIndex;
   private static int comboColumn;
   public int[][] equipSlots;
   private String detailText;
   private String[] wrappedLines;
   private int[] cachedLines;
   private String buyText;
   private String[] dialogLines;
   private int[] cachedLinesAlt;
   StringBuffer detailBuf;
   StringBuffer levelBuf;
   StringBuffer infoBuffer;
   public com.obvilio.engine.Sprite cardSprites;
   public com.obvilio.engine.Sprite spriteSheet;
   public com.obvilio.engine.Sprite engine;
   private int cellWidth;
   private int cellHeight;
   private int animFrame;
   private int columns;
   private int rows;
   private int cursorIndex;
   private int cursorPos;
   private int lastSelectedItem;
   private int colCount;
   private int isLastPage;
   private static final String[] labels;
   private int boxWidth;
   private int visibleLines;
   public int attackStat;
   public int agiPoints;
   public int hitCount2;
   public int boxWidth2;
   private int[][] itemSkills;
   private int[][] skillLevels;
   private int listTop;
   private int bagScroll;
   private StringBuffer promptBuffer;
   private StringBuffer errorBuffer;
   public int[][] monsterSpawns;
   private int[][] cooldowns;
   private int activeIndex;
   int mode2;
   int offsetX;
   int actionTicks;
   private int cachedValue;
   public int[][] attackTable;
   public int dialogWidth;
   public int dialogHeight;
   private int shopRows;
   private int eventFlag;
   int mapOffsetX;
   int mapOffsetY;
   int mapRoom;
   int mapRoomCount;
   public int frameSkip;
   private static int lineHeight;
   private static int menuMaxRows;
   public int hudVisible;
   public int hudAlpha;
   int eventCount;
   int actionPending;
   String dialogText;
   String confirmText;
   int maxCount;
   int buttonFlags;
   private StringBuffer chatBuffer;
   int count;
   int bossDefense;
   int bossLevel;
   int bossGold;
   int infoReady;
   int rewardItemIndex;
   int dropChance;
   int dropRoll;
   int fleeChance;
   private byte alignment;
   private int[] nameScrollX;
   int cellIndex;
   int initDone;
   public int contentWidth;
   public int questTotal;
   int listReady;
   int giveUpFlag;
   public int fontSize;
   public int fontScale;
   public int fontHeight;
   public int fontWidth;
   public int[] cellStates;
   public int[] cellColors;
   public int eventResult;
   public int slotCount;
   private int eventFlag2;
   public int[] dirtyFlags;
   public int[] specialSlot;
   private int cursorIndex3;
   private int animTick;
   private int anchorX;
   public int bonusCount;
   private int maxLevel;
   private int lineCursor;
   public int flashTimer;
   public int[][] cellMatrix;
   private int[] currentStats;
   private int[] otherStats;
   private boolean animating;
   private int animFrame2;
   private int animSkill;
   private int animY;
   private int anim;
   public int pendingFire;
   public int markedSlot;
   public int amount;
   public com.obvilio.engine.SpriteData effects;
   public int fireTimer;
   public int iceTimer;
   public int hitCount;
   private boolean initialized;
   private int fieldOffset;
   private int cancelFlag;
   private boolean isLoadingDone;
   private int glowFrame;
   private boolean isNetworkBusy;
   private int burstFrame;
   private boolean isConnected;
   private int connectTimer;
   private int cooldown;
   private int[] optionIds;
   public int[] extraIds;
   private int contextHeight;
   private int[] contextStates;
   private int affinity;
   private int contextTimer;
   private int[] savedSlotOrder;
   private int[] dirtySlots;
   public int[][] soundMatrix;
   private int tempIndex;
   private int[][] layoutCells;
   private int[][] layoutSlots;

   public GameCanvas(GameContext mag) {
      this.textBuffer = new StringBuffer("");
      this.infoBuilder = new StringBuffer("");
      this.state = 0;
      this.equipSlots = new int[8][10];
      this.detailBuf = new StringBuffer();
      this.levelBuf = new StringBuffer();
      this.infoBuffer = new StringBuffer();
      this.lastSelectedItem = -1;
      this.colCount = -1;
      this.isLastPage = 0;
      this.attackStat = 25;
      this.agiPoints = 6;
      this.hitCount2 = 1;
      this.boxWidth2 = 10;
      this.itemSkills = new int[][]{{5, 13, 21, 29}, {6, 14, 22, 30}, {7, 15, 23, 31}};
      this.skillLevels = new int[][]{{0, 0}, {1, 0}, {2, 0}};
      this.listTop = 0;
      this.bagScroll = 1;
      this.promptBuffer = new StringBuffer(" ");
      this.errorBuffer = new StringBuffer(" ");
      this.monsterSpawns = new int[2][10];
      this.cooldowns = new int[][]{{0, 0, 0}, {0, 0, 0}};
      this.mode2 = 0;
      this.offsetX = 150;
      this.actionTicks = 150;
      this.cachedValue = -1;
      this.attackTable = new int[15][10];
      this.dialogWidth = 150;
      this.dialogHeight = 235;
      this.shopRows = 22;
      this.eventFlag = 22;
      // Subtraction binds tighter than >>, so this is (240 - 150) >> 1 = 45, which centres the
      // dialog horizontally. The next line gives (320 - 235) >> 1 = 42.
      this.mapOffsetX = 240 - this.dialogWidth >> 1;
      this.mapOffsetY = 320 - this.dialogHeight >> 1;
      // The static lineHeight and menuMaxRows are read only here, so mapRoom and mapRoomCount keep
      // their values from construction and do not follow later changes.
      this.mapRoom = (240 - (this.shopRows + lineHeight) * 4) / 2;
      this.mapRoomCount = this.mapOffsetY + menuMaxRows + 15;
      this.frameSkip = 100;
      this.hudVisible = 12861696;
      this.hudAlpha = 13133060;
      this.eventCount = 0;
      this.actionPending = 0;
      this.dialogText = null;
      this.confirmText = null;
      this.maxCount = 0;
      this.chatBuffer = new StringBuffer();
      this.count = 0;
      this.bossDefense = 0;
      this.bossLevel = 0;
      this.bossGold = 9;
      this.infoReady = 0;
      this.rewardItemIndex = 0;
      this.dropChance = 0;
      this.dropRoll = 0;
      this.fleeChance = 0;
      this.nameScrollX = new int[4];
      this.initDone = 0;
      this.questTotal = 0;
      this.listReady = 0;
      this.giveUpFlag = 0;
      this.fontSize = 33;
      this.fontScale = 20;
      this.fontHeight = 125;
      this.fontWidth = 0;
      // Copies the eight GameContext values as they are now; later changes there are not seen
      // here.
      this.cellStates = new int[]{GameContext.firstCellState, GameContext.secondCellState, GameContext.thirdCellState, GameContext.fourthCellState, GameContext.fifthCellState, GameContext.sixthCellState, GameContext.seventhCellState, GameContext.eighthCellState};
      this.cellColors = new int[8];
      this.eventResult = 275;
      this.slotCount = 2;
      this.eventFlag2 = 2;
      this.dirtyFlags = new int[]{-1, -1};
      this.specialSlot = new int[]{0};
      this.cursorIndex3 = -1;
      this.animTick = 0;
      this.cellMatrix = new int[11][10];
      this.currentStats = new int[8];
      this.otherStats = new int[8];
      this.animating = false;
      this.animFrame2 = 0;
      this.animSkill = 0;
      this.animY = 0;
      this.pendingFire = 0;
      this.markedSlot = 0;
      this.amount = 0;
      this.fireTimer = 0;
      this.iceTimer = 0;
      this.hitCount = 0;
      this.initialized = false;
      this.fieldOffset = 0;
      this.isLoadingDone = false;
      this.glowFrame = 0;
      this.isNetworkBusy = false;
      this.burstFrame = 0;
      this.isConnected = false;
      this.connectTimer = 0;
      this.cooldown = 40;
      this.optionIds = new int[5];
      this.extraIds = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.contextStates = new int[8];
      this.contextTimer = 0;
      this.savedSlotOrder = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      this.dirtySlots = new int[]{-1, -1};
      this.soundMatrix = new int[11][10];
      this.layoutCells = new int[][]{{6, 10}, {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2}, {2, 5}, {3, 2, 2}, {4, 0}, {2, 5}, {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 4}, {5, 12}, {2, 5}, {6, 5}, {2, -11, 5}, {2, -12, 6}, {3, 2, 7}, {1, 0}, {2, 5}, {6, 11}, {6, 12}, {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2}, {2, 5}, {3, 2, 13}, {4, 1}, {2, 5}, {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 17}, {5, 0}, {2, 5}, {6, 5}, {2, -11, 5}, {7, 0}, {6, 14}, {3, 2, 15}, {1, 1}, {2, 5}, {2, -11, 16}};
      this.layoutSlots = new int[][]{{6, 10}, {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2}, {2, 5}, {3, 2, 2}, {4, 0}, {2, 5}, {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 20}, {5, 0}, {2, 5}, {3, 2, 18}, {4, 1}, {2, 5}, {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 21}, {5, 12}, {2, 5}, {3, 2, 19}, {4, 2}, {2, 5}, {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 22}, {5, 10}, {2, 5}, {6, 5}, {2, -11, 5}, {7, 0}, {6, 23}, {3, 2, 15}, {1, 1}, {2, 5}, {2, -11, 16}};
      this.game = mag;
      // Must come after game is assigned, because GameData receives this.game.
      this.itemData = new GameData(this.game);
   }

   // Wraps text to the given width. "@" plus a colour index opens a coloured span,
   // "|" or "$" closes it (positions are recorded in infoBuilder), "&" forces a line break.
   public String[] wrapText(String str, Font font, int i) {
      if (str == null) {
         return null;
      } else {
         this.textBuffer.delete(0, this.textBuffer.length());
         this.infoBuilder.delete(0, this.infoBuilder.length());
         this.textWidth = 0;
         // Keeps back the width of one full-width glyph. For example, i = 150 with a 12-pixel
         // glyph gives lines of at most 138.
         int width = i - font.stringWidth("好");
         int length = str.length();
         // Estimates the array size from total width plus one line per "&" (counted below). Unused
         // entries are trimmed off before returning.
         int numberOfLines = font.substringWidth(str, 0, length) / width + 1;

         int z;
         for (z = 0; z < str.length(); ++z) {
            if (str.charAt(z) == 38) {
               ++numberOfLines;
            }
         }

         String[] arrstr = new String[numberOfLines];
         int j = 0;
         int lineStart = 0;
         int j3 = lineStart;
         z = 0;

         this.textBuffer.append(str);
         while (j3 <= length) {
            while (true) {
               if (j3 < length) {
                  if (this.textBuffer.toString().charAt(j3) == 64) {
                     // Records "@-colour-line-column-". The colour is the single character after
                     // "@", and tagValues parses it as a number, so it must be one digit. The
                     // column counts from lineStart after earlier tags were deleted, so it indexes
                     // the stripped line text.
                     this.infoBuilder.append("@").append("-").append(this.textBuffer.toString().charAt(j3 + 1)).append("-").append(j).append("-").append(j3 - lineStart).append("-");
                     this.textBuffer.delete(j3, j3 + 2);
                     length = this.textBuffer.length();
                  }

                  // A closer appends "line-column-". Every "@" needs a closer, or tagValues will
                  // not find five numbers per tag.
                  if (j3 < length && (this.textBuffer.toString().charAt(j3) == 124 || this.textBuffer.toString().charAt(j3) == 124 || this.textBuffer.toString().charAt(j3) == 36)) {
                     this.infoBuilder.append(j).append("-").append(j3 - lineStart).append("-");
                     this.textBuffer.delete(j3, j3 + 1);
                     length = this.textBuffer.length();
                     // Steps back so that the ++j3 below leaves j3 on the character that moved
                     // into the deleted position.
                     if (j3 >= 0) {
                        --j3;
                     }
                  }

                  if (j3 < length && this.textBuffer.toString().charAt(j3) == 38) {
                     // The "&" is removed, and j3 moves past it so that the substring below ends
                     // where the "&" stood. The next line then starts there.
                     this.textBuffer.delete(j3, j3 + 1);
                     this.textBuffer.length();
                     ++j3;
                     break;
                  }
               }

               int substringWidth = font.substringWidth(this.textBuffer.toString(), lineStart, j3 - lineStart);
               ++j3;
               if (substringWidth > width || j3 > length) {
                  break;
               }
            }

            // Every line is cut from the stripped buffer, so tag characters never reach the
            // output. textWidth ends up holding the widest line.
            arrstr[j] = this.textBuffer.toString().substring(lineStart, j3 - 1);
            if (this.textWidth < font.stringWidth(arrstr[j])) {
               this.textWidth = font.stringWidth(arrstr[j]);
            }

            length = this.textBuffer.length();
            if (j3 > length) {
               ++j;
               break;
            }

            lineStart = j3 - 1;
            j3 = lineStart;
            ++j;
         }

         str = null;
         // Trims the estimate to the number of lines actually produced.
         if (j < arrstr.length) {
            String[] arrstr1 = new String[j];

            for (int k = 0; k < j; ++k) {
               arrstr1[k] = arrstr[k];
            }

            return arrstr1;
         } else {
            return arrstr;
         }
      }
   }

   // Wraps text to the given width, honouring only "&" as a forced line break.
   public String[] wrapTextSimple(String str, Font font, int i) {
      if (str == null) {
         return null;
      } else {
         this.textBuffer.delete(0, this.textBuffer.length());
         // This is cleared even though no tags are read, so tagValues called afterwards returns an
         // empty array.
         this.infoBuilder.delete(0, this.infoBuilder.length());
         this.textWidth = 0;
         int j1 = i - font.stringWidth("好");
         int length = str.length();
         int numberOfLines = font.substringWidth(str, 0, length) / j1 + 1;

         int z;
         for (z = 0; z < str.length(); ++z) {
            if (str.charAt(z) == 38) {
               ++numberOfLines;
            }
         }

         String[] arrstr1 = new String[numberOfLines];
         int j = 0;
         int lineStart = 0;
         int j3 = lineStart;
         z = 0;

         this.textBuffer.append(str);
         while (j3 <= length) {
            int substringWidth;
            do {
               if (j3 < length && this.textBuffer.toString().charAt(j3) == 38) {
                  this.textBuffer.delete(j3, j3 + 1);
                  this.textBuffer.length();
                  ++j3;
                  break;
               }

               substringWidth = font.substringWidth(this.textBuffer.toString(), lineStart, j3 - lineStart);
               ++j3;
            } while (substringWidth <= j1 && j3 <= length);

            arrstr1[j] = this.textBuffer.toString().substring(lineStart, j3 - 1);
            if (this.textWidth < font.stringWidth(arrstr1[j])) {
               this.textWidth = font.stringWidth(arrstr1[j]);
            }

            length = this.textBuffer.length();
            if (j3 > length) {
               ++j;
               break;
            }

            lineStart = j3 - 1;
            j3 = lineStart;
            ++j;
         }

         str = null;
         if (j < arrstr1.length) {
            String[] arrstr = new String[j];

            for (int k = 0; k < j; ++k) {
               arrstr[k] = arrstr1[k];
            }

            return arrstr;
         } else {
            return arrstr1;
         }
      }
   }

   public int[] tagValues() {
      String str = this.infoBuilder.toString();
      int anInt1 = 0;

      for (int i = 0; i < str.length(); ++i) {
         if (str.charAt(i) == 64) {
            ++anInt1;
         }
      }

      // The "@" count fixes the result size, so each tag must contribute exactly five numbers.
      int[] anInt = new int[anInt1 * 5];

      for (int i = 0; i < anInt1; ++i) {
         for (int j = 0; j < 5; ++j) {
            String substring = str.substring(str.indexOf("-") + 1, str.length());
            int v = substring.indexOf("-");
            anInt[i * 5 + j] = Integer.parseInt(substring.substring(0, v));
            str = substring.substring(v, substring.length());
         }

         // Drops the "-" left before the next "@" so that the next pass starts on a tag.
         str = str.substring(1, str.length());
      }

      return anInt;
   }

   /**
    * Draws wrapped lines starting at line i2, at x = i and top y = i1, inside the clip (i, i3, j,
    * j1), with i5 as the default colour. Tags come from ai; if ai is null, they come from
    * cachedLines when i4 is 0 and from cachedLinesAlt otherwise.
    */
   public boolean drawLines(Graphics g, String[] str, int i, int i1, int j, int j1, int i2, int i3, boolean flag, int i4, int[] ai, int i5) {
      if (str == null) {
         return false;
      } else {
         // Scrolling is applied only when there are more lines than visibleLines.
         boolean flag2 = str.length > this.visibleLines ? flag : false;
         int width = 240;
         int j2 = 320;
         g.setClip(0, 0, width, j2);
         g.setColor(16777215);
         g.setClip(i, i3, j, j1);

         for (int line = i2; line < str.length; ++line) {
            // Without scrolling, or when the text top equals the clip top, drawing stops at the
            // first line that would pass the clip bottom.
            if (!flag2 || i3 == i1) {
               if ((line - i2 + 1) * g.getFont().getHeight() > j1) {
                  return false;
               }
            } else if (i1 + (line - i2 + 1) * g.getFont().getHeight() < i3 || i1 + (line - i2) * g.getFont().getHeight() > i3 + j1) {
               // Returns true only once the last line lies wholly above the clip, which tells the
               // caller the text has scrolled past its end. Every other path returns false.
               if (line == str.length - 1 && i1 + (line - i2 + 1) * g.getFont().getHeight() < i3) {
                  return true;
               }
               continue;
            }
            int[] lineSegments = null;
            if (ai != null) {
               lineSegments = this.segmentsFor(line, ai);
            } else if (i4 == 0) {
               lineSegments = this.segmentsFor(line, this.cachedLines);
            } else {
               lineSegments = this.segmentsFor(line, this.cachedLinesAlt);
            }

            if (lineSegments != null) {
               int i6 = 0;
               int width2 = 0;
               int i7 = lineSegments.length / 3;

               for (int v = 0; v < i7; ++v) {
                  int i9 = lineSegments[v * 3];
                  int i10 = lineSegments[v * 3 + 1];
                  int i11 = lineSegments[v * 3 + 2];
                  // A span starting after column 0 first gets the plain text from the previous
                  // span's end up to its start.
                  if (i10 != 0) {
                     g.setColor(i5);
                     g.drawString(str[line].substring(i6, i10), i + width2, i1 + (line - i2) * g.getFont().getHeight(), 0);
                     width2 += g.getFont().stringWidth(str[line].substring(i6, i10));
                  }

                  if (i11 != -1) {
                     this.setColorIndex(g, i9);
                     g.drawString(str[line].substring(i10, lineSegments[v * 3 + 2]), i + width2, i1 + (line - i2) * g.getFont().getHeight(), 0);
                     width2 += g.getFont().stringWidth(str[line].substring(i10, lineSegments[v * 3 + 2]));
                     i6 = i11;
                     if (v == i7 - 1) {
                        // After the last closed span, the rest of the line is drawn in the default
                        // colour.
                        g.setColor(i5);
                        g.drawString(str[line].substring(i11, str[line].length()), i + g.getFont().stringWidth(str[line].substring(0, i11)), i1 + (line - i2) * g.getFont().getHeight(), 0);
                     }
                  } else {
                     // the span runs past this line: colour the rest of it
                     this.setColorIndex(g, i9);
                     g.drawString(str[line].substring(i10, str[line].length()), i + width2, i1 + (line - i2) * g.getFont().getHeight(), 0);
                     break;
                  }
               }
            } else {
               g.setColor(i5);
               g.drawString(str[line], i, i1 + (line - i2) * g.getFont().getHeight(), 0);
            }
         }

         return false;
      }
   }

   // Tags hold colour, start line, start column, end line, end column. Returns
   // colour/start/end triples for the given line; an end of -1 means the span runs past it.
   public int[] segmentsFor(int i, int[] ai) {
      if (ai == null) {
         return null;
      } else {
         int length = ai.length / 5;
         if (length == 0) {
            return null;
         } else {
            int[] anInt = null;
            int j = 0;

            for (int k = 0; k < length; ++k) {
               // The three cases are: the span starts on this line; it ends here after starting
               // earlier (start 0); or it covers the whole line (0 and -1). The result grows by
               // one triple per match and stays null when nothing matches.
               if (ai[k * 5 + 1] == i) {
                  if (anInt == null) {
                     anInt = new int[3];
                  } else {
                     int[] anInt1 = anInt;
                     anInt = new int[anInt1.length + 3];
                     System.arraycopy(anInt1, 0, anInt, 0, anInt1.length);
                  }

                  anInt[j * 3] = ai[k * 5];
                  anInt[j * 3 + 1] = ai[k * 5 + 2];
                  if (ai[k * 5 + 3] == i) {
                     anInt[j * 3 + 2] = ai[k * 5 + 4];
                  } else {
                     anInt[j * 3 + 2] = -1;
                  }

                  ++j;
               } else if (ai[k * 5 + 3] == i) {
                  if (anInt == null) {
                     anInt = new int[3];
                  } else {
                     int[] anInt1 = anInt;
                     anInt = new int[anInt1.length + 3];
                     System.arraycopy(anInt1, 0, anInt, 0, anInt1.length);
                  }

                  anInt[j * 3 + 0] = ai[k * 5];
                  anInt[j * 3 + 1] = 0;
                  anInt[j * 3 + 2] = ai[k * 5 + 4];
                  ++j;
               } else if (ai[k * 5 + 1] < i && ai[k * 5 + 3] > i) {
                  if (anInt == null) {
                     anInt = new int[3];
                  } else {
                     int[] anInt1 = anInt;
                     anInt = new int[anInt1.length + 3];
                     System.arraycopy(anInt1, 0, anInt, 0, anInt1.length);
                  }

                  anInt[j * 3 + 0] = ai[k * 5];
                  anInt[j * 3 + 1] = 0;
                  anInt[j * 3 + 2] = -1;
                  ++j;
               }
            }

            return anInt;
         }
      }
   }

   private void drawIcon(Graphics g, int x, int kind, int y) {
      if (kind == 0) {
         this.game.uiSprites.paint(g, x, y, 34);
      }

      if (kind == 1) {
         g.setClip(x, y, 15, 15);
         g.drawImage(this.game.cursorImage, x + 1, y + 1, 0);
      }
   }

   private void setColorIndex(Graphics g, int i) {
      int color = 11974326;
      // Colour indices past the table fall back to one fixed colour.
      if (i < colors.length) {
         color = colors[i];
      }

      g.setColor(color);
   }

   private void resetState() {
      this.detailText = null;
      this.wrappedLines = null;
      this.cachedLines = null;
      this.buyText = null;
      this.dialogLines = null;
      this.cachedLinesAlt = null;
      // Derives the maxima again, then clamps hp and mp, so a lower maximum never leaves the
      // current value above it.
      this.game.currentScene.getStats().maxHp = this.getSpeedScore();
      this.game.currentScene.getStats().maxMp = this.getComboScore();
      if (this.game.currentScene.getStats().hp > this.game.currentScene.getStats().maxHp) {
         this.game.currentScene.getStats().hp = this.game.currentScene.getStats().maxHp;
      }

      if (this.game.currentScene.getStats().mp > this.game.currentScene.getStats().maxMp) {
         this.game.currentScene.getStats().mp = this.game.currentScene.getStats().maxMp;
      }
   }

   public void paintStage(Graphics g) {
      switch(this.state) {
      // Setup runs once and then falls through into case 1, so the same frame is already drawn.
      case 0:
         this.isLastPage = 0;
         this.clearSelection();
         this.setLayoutSize(73, 200);
         this.cursorPos = -1;
         if (this.game.pendingMode == 1) {
            // Puts the cursor on the bag row holding the selected item. If no row matches,
            // cursorIndex keeps its old value.
            for(int i = 0; i < itemTable.length; ++i) {
               if (this.game.selectedIndex == this.itemIndex(i)) {
                  this.cursorIndex = i;
                  break;
               }
            }
         } else {
            this.cursorIndex = 0;
         }

         this.animFrame = 0;
         ++this.state;
      case 1:
         this.game.drawBox(g, 0, 0, 240, 295);
         this.game.uiSprites.paint(g, 57 - this.spriteSheet.getFrameIndices(35) / 2 - this.game.uiSprites.getFrameIndices(16), 165, 16);
         this.drawItemPreview(g, 57, 169);
         this.drawScoreBoard(g, 19, 12, 67, 144);
         this.drawGrid(g, 98, 140, this.columns, this.rows, 18, 18, this.cursorIndex);
         this.drawEquipSlots(g, 156, 34, this.cursorPos);
         this.drawItemSlot(g, 105, 113, 0);
         this.drawItemSlot(g, 190, 113, 1);
         this.drawItemInfo(g);
         this.drawPanel(g);
         if (!this.isOpen) {
            // Opens dialog 19 once and then clears pendingMode so it is not opened again on the
            // next frame.
            if (this.game.pendingMode == 1) {
               this.openDialog(19, false, 0);
               this.game.pendingMode = 0;
            } else if (this.cursorPos == -1) {
               this.moveCursorList();
            } else {
               this.moveCursorGrid();
            }
         } else {
            this.updateScreen();
         }
      default:
      }
   }

   /**
    * Loads data or sprites chosen by the event id. initEmptySlots(0, 0) runs after every id,
    * including unlisted ones.
    */
   public void onKeyAction(int eventType) {
      switch(eventType) {
      case 17:
         this.itemData.loadEquipParams();
         break;
      case 18:
         this.itemData.loadEquipList();
         break;
      case 19:
         this.itemData.loadSkillParams();
         break;
      case 20:
         this.itemData.loadSkillList();
         break;
      case 21:
         this.itemData.loadTaskParams();
         break;
      case 22:
         this.itemData.loadTaskList();
         break;
      case 23:
         this.itemData.loadCharmParams();
         break;
      case 24:
         this.itemData.loadCharmList();
         break;
      case 27:
         this.cardSprites = com.obvilio.engine.Sprite.loadSprite(60, 1);
         this.effects = com.obvilio.engine.SpriteData.load(27, 1);
         break;
      case 28:
         this.spriteSheet = com.obvilio.engine.Sprite.loadSprite(44, 1);
         this.engine = com.obvilio.engine.Sprite.loadSprite(45, 1);
         // Reads cardSprites, so event 27 must have run first.
         this.cellWidth = this.cardSprites.getFrameIndices(17);
         this.cellHeight = this.cardSprites.getFrameDurations(17);
         this.columns = 5;
         this.rows = 3;
         this.clearSlotTable();
      }

      this.initEmptySlots(0, 0);
   }

   public GameData getDeck() {
      return this.itemData;
   }

   /**
    * Returns false, changing nothing, when the item's kind has no equipment slot. The slot is
    * marked occupied on both paths.
    */
   public boolean equipItem(int i) {
      int itemIndex = this.itemIndex(i);
      int slotFor = this.slotFor(this.itemData.getEquipKind(itemIndex));
      if (slotFor != -1) {
         if (this.equipSlots[slotFor][0] != 1) {
            System.arraycopy(itemTable[i], 1, this.equipSlots[slotFor], 1, 9);
            this.game.setEquipState(itemIndex, true);
            this.addUse(itemIndex);
            // The bag row goes down by one, or is cleared when this was its last unit.
            this.consumeItem2(i);
         } else {
            // swap the equipped item back into the bag slot
            int[] anInt = new int[10];
            // Keeps the bag row so that both copies below can use it. Column 0 of the bag row is
            // never overwritten.
            System.arraycopy(itemTable[i], 0, anInt, 0, 10);
            this.game.setEquipState(this.equippedId(slotFor), false);
            this.removeUse(this.equippedId(slotFor));
            this.game.setEquipState(itemIndex, true);
            this.addUse(itemIndex);
            System.arraycopy(this.equipSlots[slotFor], 1, itemTable[i], 1, 9);
            System.arraycopy(anInt, 1, this.equipSlots[slotFor], 1, 9);
            anInt = null;
         }

         this.equipSlots[slotFor][0] = 1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Kinds 0 to 3 use the slot of the same number, and kinds 4, 5 and any others have none. Kind 6
    * takes the first free slot from 4 to 7. When all of those are full it returns 4, so slot 4
    * gets replaced.
    */
   private int slotFor(int kind) {
      switch(kind) {
      case 0:
      case 1:
      case 2:
      case 3:
         return kind;
      case 4:
      case 5:
      default:
         return -1;
      case 6:
         for(int j = 4; j < this.equipSlots.length; ++j) {
            if (this.equipSlots[j][0] == 0) {
               return j;
            }
         }

         return 4;
      }
   }

   /**
    * Rows with a count of zero still qualify here, whereas itemIndex and totalCount need a
    * positive count.
    */
   public int indexOfItem(int v) {
      for(int j = 0; j < itemTable.length; ++j) {
         if (itemTable[j][countIndex] >= 0 && itemTable[j][idIndex] == v) {
            return j;
         }
      }

      return -1;
   }

   public int itemIndex(int i) {
      // Returns column 1 as the id for a row with a positive count, and -1 for an empty row.
      return itemTable[i][countIndex] > 0 ? itemTable[i][1] : -1;
   }

   public int equippedId(int i) {
      // Returns -1 for an unoccupied slot. The id is in column 1.
      return this.equipSlots[i][0] != 0 ? this.equipSlots[i][1] : -1;
   }

   private int equippedCount(int i) {
      int equippedId = this.equippedId(i);
      // Returns -1 for an empty slot; otherwise returns the item's effect value from GameData.
      return equippedId == -1 ? -1 : this.itemData.getEquipEffect(equippedId);
   }

   private int itemCount(int i) {
      int itemIndex = this.itemIndex(i);
      return itemIndex == -1 ? -1 : this.itemData.getEquipEffect(itemIndex);
   }

   private int itemQty(int i) {
      return this.itemIndex(i) == -1 ? -1 : itemTable[i][countIndex];
   }

   private int equippedQty(int i) {
      return this.getItemId(i) == -1 ? -1 : this.attackTable[i][countIndex];
   }

   /**
    * Adds up every stack with this id. For example, stacks of 3 and 2 give 5.
    */
   public int totalCount(int v) {
      int n = 0;

      for(int j = 0; j < itemTable.length; ++j) {
         if (itemTable[j][idIndex] == v && itemTable[j][countIndex] > 0) {
            n += itemTable[j][countIndex];
         }
      }

      return n;
   }

   public void consumeItem2(int j) {
      // The use count in GameData is lowered before the bag row changes.
      this.itemData.reduceUseCount(itemTable[j][idIndex], 1);
      if (itemTable[j][countIndex] > 1) {
         itemTable[j][countIndex]--;
      } else {
         // The last unit zeroes the whole row, so itemIndex then returns -1 for it.
         for(int i = 0; i < itemTable[j].length; ++i) {
            itemTable[j][i] = 0;
         }
      }

   }

}
