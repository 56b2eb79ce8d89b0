package com.obvilio.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.SpriteData;
import com.obvilio.util.ResourceReader;

public class GameCanvas extends Canvas
  implements Runnable
{
  private static final String[] labels;

  private GameData itemData;
  private GameScreen game;
  StringBuffer textBuffer;
  public int state;
  private boolean active;
  private int cursorX;
  private int headerCount;

  public static int textColor;
  private static int kindSixth;

  private String[] wrappedLines;
  private int[] cachedLines;
  public Sprite engine;
  private static final String[] actionLabels;

  private int boxY3;
  public int agilityPower;
  public int attackStat;
  public int agiPoints;
  public int hitCount2;
  public int boxWidth2;
  private int cursorCol;
  private int cursorRow;
  private int equipSlotCount;
  private int activeSlot;
  private int boxX2;
  private int boxY2;
  private int panelWidth;
  private int boxHeight2;
  private int focusIndex;

  private int actionIndex;
  private int cachedValue;
  public int frameSkip;
  int buttonFlags;
  public static int difficulty;
  private byte alignment;
  private int blinkRow;
  public static int fontHeight2;
  public int contentWidth;
  public int slotCount;
  public int[] dirtyFlags;
  public int[] specialSlot;

  private int pageIndex;
  private int cursorIndex3;
  private int animTick;
  private int anchorX;
  private int anchorY;
  private int animStep;
  private int tempW;
  private int dirty;
  private int tempFlag;
  private int tempCount;
  private int tempDelay;
  private int scrollStep;
  public int bonusCount;
  private int minScrollX;
  private int maxLevel;
  private int minScrollY;
  private int lineCursor;
  private static String[] dialogTexts;

  public int flashTimer;
  public int[][] cellMatrix;
  public int activeSlotIndex;
  private static final int[] emptySlots;
  private int[] currentStats;
  private int[] otherStats;

  private int animFrame;
  private boolean animating;
  private int alignMode;
  private int animY;
  private int anim;
  private int animWait;
  public int amount;
  public SpriteData effects;
  public int hitCount;
  private boolean initialized;
  private int fieldOffset;
  private int hitX;
  private int cancelFlag;
  private boolean isConnected;
  private int connectTimer;
  private int cooldown;

  public int[] extraIds;
  private static final int[] contextValues;
  private int contextScroll;
  private int[] dirtySlots;
  private int tempIndex;

  private static final String[] dialogLines;

  public void processKeys()
  {
    switch (game.engineCanvas.getKeyCode()) {
    case 4:
      this.blinkRow -= 1;
      // The cursor wraps over the four rows 0..3. paintStatDescription indexes actionLabels with
      // this value.
      if (this.blinkRow < 0) this.blinkRow = 3;
      break;
    case 8:
      this.blinkRow += 1;
      if (this.blinkRow == 4) this.blinkRow = 0;
      break;
    case 16:
      // Each row spends one stat point only when one is available, so statPoints never goes below
      // zero here. The rows are attackStat, agiPoints, hitCount2 and boxWidth2.
      switch (this.blinkRow) {
      case 0:
        if (GameScreen.statPoints <= 0) break;
        this.attackStat += 1; GameScreen.statPoints -= 1; break;
      case 1:
        if (GameScreen.statPoints <= 0) break;
        this.agiPoints += 1; GameScreen.statPoints -= 1; break;
      case 2:
        if (GameScreen.statPoints <= 0) break;
        this.hitCount2 += 1; GameScreen.statPoints -= 1; break;
      case 3:
        if (GameScreen.statPoints <= 0) break;
        this.boxWidth2 += 1; GameScreen.statPoints--;
      }

      break;
    case 131072:
      exitMenu();

      this.blinkRow = 0;
      this.game.showStatPanel = false;
    }

    // Key state is cleared after every call, including for codes not handled above.
    this.game.engineCanvas.clearKeys();
  }

  public void paintStatDescription(Graphics paramGraphics)
  {
    int boxY = 162;
    int boxHeight = 121;

    drawStatusPanel(paramGraphics, 17, boxY, 206, boxHeight, true);
    rebuildLines();
    paramGraphics.setClip(0, 0, 240, 320);

    // The wrap width 186 is the 206-pixel panel less 10 pixels each side, which matches x=27
    // (17+10).
    this.wrappedLines = wrapText(actionLabels[this.blinkRow], paramGraphics.getFont(), 186);
    drawLines(paramGraphics, this.wrappedLines, 27, boxY + 5, 186, boxHeight - 10, 0, boxY + 5, true, 0, null, textColor);
  }

  public void addActionPoints(int amount)
  {
    // Points are capped at 8, so 6+5 gives 8. A negative amount is not floored.
    this.slotCount = (this.slotCount + amount > 8 ? 8 : this.slotCount + amount);
  }

  public void setEquipped(int slot, int value)
  {
    this.dirtyFlags[slot] = value;
  }

  // Slot 0 holds the player's own move, marked with -2.
  private void initEmptySlots(int offset, int count)
  {
    // Marking slot 0 as special makes slotIconId and slotLabel treat row 0 apart from the others.
    this.specialSlot[0] = 0;
    this.cellMatrix[0][8] = -2;
    this.cellMatrix[0][9] = 0;
  }

  private void clearSlotTable()
  {
    // -1 marks every column empty, including column 8, which findFreeSlot tests.
    for (int i = 0; i < this.cellMatrix.length; i++)
      for (int j = 0; j < this.cellMatrix[i].length; j++)
        this.cellMatrix[i][j] = -1;
  }

  private void moveCursorTo(int targetIndex)
  {
    // This scrolls forward only, so the target ends up on the last of the six visible rows. Target
    // 9 with page 0 gives page 4, which shows rows 4 to 9.
    if (targetIndex >= this.pageIndex + 6) {
      this.pageIndex = (targetIndex - 5);
    }
    this.cursorIndex3 = targetIndex;
    this.cursorCol = 0;
    this.cursorRow = -1;
    resetScroll();
  }

  public boolean addSkillFromTemplate(int skillIndex)
  {
    int targetSlot = findFreeSlot(skillIndex);
    if (targetSlot == -1) return false;

    // Only the template's length is copied. Move columns past it keep their previous contents, and
    // columns 8 and 9 are set just below.
    System.arraycopy(Fighter.comboTable[skillIndex], 0, this.cellMatrix[targetSlot], 0, Fighter.comboTable[skillIndex].length);

    this.cellMatrix[targetSlot][8] = skillIndex;
    this.cellMatrix[targetSlot][9] = 0;

    moveCursorTo(targetSlot);
    return true;
  }

  public boolean addSkillFromSlot(int skillIndex)
  {
    int targetSlot = findFreeSlot(skillIndex);
    if (targetSlot == -1) return false;

    // This copies the eight move columns currently composed in slot 0.
    System.arraycopy(this.cellMatrix[0], 0, this.cellMatrix[targetSlot], 0, 8);

    this.cellMatrix[targetSlot][8] = skillIndex;
    this.cellMatrix[targetSlot][9] = 0;

    moveCursorTo(targetSlot);
    return true;
  }

  // Returns -1 if the skill is already stored or no slot is free.
  private int findFreeSlot(int skillIndex)
  {
    for (int i = 0; i < this.cellMatrix.length; i++) {
      if (this.cellMatrix[i][8] == skillIndex) {
        return -1;
      }
    }

    int result = -1;
    // The search starts at 1, so slot 0 is never given out. The duplicate check above still
    // includes slot 0.
    for (int i = 1; i < this.cellMatrix.length; i++) {
      if (this.cellMatrix[i][8] == -1) {
        result = i;
        break;
      }
    }
    return result;
  }

  private String skillName(int index)
  {
    if (index != -1) return Fighter.skillNames[index];
    return null;
  }

  private int slotIconId(int slot)
  {
    if (slot == this.specialSlot[0]) {
      return 11;
    }
    if (this.cellMatrix[slot][8] == -1) {
      return -1;
    }
    return this.cellMatrix[slot][8];
  }

  public String slotLabel(int index, int slot)
  {
    if (slot == this.specialSlot[0]) {
      return "\u6211\u7684\u5927\u62db";
    }
    if (this.cellMatrix[slot][8] == -1) {
      return "\u6b64\u4f4d\u4e3a\u7a7a\uff01";
    }
    return skillName(this.cellMatrix[slot][8]);
  }

  private void paintSkillList(Graphics paramGraphics)
  {
    int rowHeight = 23;
    int panelHeight = 145;

    drawStatusPanel(paramGraphics, 17, 47, 96, panelHeight, false);

    this.game.uiSprites.paint(paramGraphics, 65 - this.game.uiSprites.getWidth(9) / 2, 50, 1073741833);

    this.game.uiSprites.paint(paramGraphics, 65 - this.game.uiSprites.getWidth(9) / 2, 47 + panelHeight - 3, 9);

    int x = 65 - this.game.uiSprites.getWidth(6) / 2;
    int y = 72;

    for (int j = 0; j < 5; j++) {
      this.game.uiSprites.paint(paramGraphics, x, y + j * rowHeight, 6);
    }

    int p = -1;
    int q = 1;

    // Six rows are read from pageIndex, so pageIndex+5 must stay below cellMatrix.length.
    for (int i = 0; i < 6; i++) {
      if (this.cellMatrix[(i + this.pageIndex)][8] != -1)
      {
        p = slotIconId(i + this.pageIndex);

        if (p == -1) {
          break;
        }

        this.engine.drawFrame(paramGraphics, 65 - this.engine.getWidth(p) / 2, 54 + i * rowHeight, p, 1, 0);
      }
    }

    if (this.anchorX > -1) {
      this.animTick += 1;
      // animTick cycles from 0 to 11. The markers sit at 22 and 37+w for six ticks, then at 20 and
      // 40+w, which makes them pulse outward.
      if (this.animTick < 6)
      {
        this.game.uiSprites.paint(paramGraphics, 22, 59 + this.anchorX * rowHeight, 4142);

        this.game.uiSprites.paint(paramGraphics, 37 + this.engine.getWidth(p), 59 + this.anchorX * rowHeight, 12334);
      }
      else
      {
        if (this.animTick >= 12) this.animTick = 0;

        this.game.uiSprites.paint(paramGraphics, 20, 59 + this.anchorX * rowHeight, 4142);
        this.game.uiSprites.paint(paramGraphics, 40 + this.engine.getWidth(p), 59 + this.anchorX * rowHeight, 12334);
      }
    }
  }

  private void paintEquipped(Graphics paramGraphics)
  {
    drawStatusPanel(paramGraphics, this.boxX2, this.boxY2 + this.boxHeight2 + 3, this.panelWidth, 44, false);

    this.game.uiSprites.paint(paramGraphics, this.boxX2 + this.panelWidth / 2 - this.game.uiSprites.getWidth(6) / 2, this.boxY2 + this.boxHeight2 + 3 + 22 - this.game.uiSprites.getHeight(6) / 2, 6);

    this.game.uiSprites.paint(paramGraphics, this.boxX2 + this.panelWidth / 2 - this.game.uiSprites.getWidth(6) / 2, this.boxY2 + this.boxHeight2 + 3 + 22 - this.game.uiSprites.getHeight(6) / 2 - 16, 17);

    this.game.uiSprites.paint(paramGraphics, this.boxX2 + this.panelWidth / 2 - this.game.uiSprites.getWidth(6) / 2, this.boxY2 + this.boxHeight2 + 3 + 22 + this.game.uiSprites.getHeight(6) / 2 + 3, 18);

    int k = -1;
    for (int i = 0; i < 2; i++) {
      if ((this.dirtyFlags[i] != -1) && (this.cellMatrix[this.dirtyFlags[i]][8] != -1))
      {
        k = slotIconId(this.dirtyFlags[i]);

        if (k == -1) break;
        this.engine.drawFrame(paramGraphics, this.boxX2 + this.panelWidth / 2 - this.game.uiSprites.getWidth(6) / 2 + 19, this.boxY2 + this.boxHeight2 + 5 + i * 23, k, 1, 0);
      }
    }
  }

  private void handleSelectInput()
  {
    switch (this.game.engineCanvas.getKeyCode()) {
    case 4:
      if ((runScript()) || (isIdle())) {
        this.cursorIndex3 -= 1;
        if (this.cursorIndex3 < this.pageIndex) this.pageIndex = this.cursorIndex3;
        // A cursor of -1 leaves the list and switches to selecting mode.
        if (this.cursorIndex3 == -1) {
          setSelecting(true);
          this.pageIndex = 0;
        } else {
          resetScroll();
        }if (this.anchorX > -1) {
          if (this.anchorX == 0) {
            if (this.cursorIndex3 == -1) {
              this.anchorX -= 1;
            }
          } else {
            this.anchorX -= 1;
          }
        }
      }
      else {
        showMessage(0, dialogLines[currentScriptParam()], 200);
      } break;
    case 8:
      if ((runScript()) || (isIdle())) {
        this.cursorIndex3 += 1;
        // The cursor stops at the last slot and moves back off an empty slot, so it never rests on
        // -1.
        if (this.cursorIndex3 >= this.cellMatrix.length)
        {
          this.cursorIndex3 = (this.cellMatrix.length - 1);
        } else {
          if (this.cellMatrix[this.cursorIndex3][8] != -1) {
            resetScroll();
          }
          else
            this.cursorIndex3 -= 1;
        }
        if (this.cursorIndex3 >= this.pageIndex + 6)
          this.pageIndex = (this.cursorIndex3 - 5);
        if (this.anchorX < 5) this.anchorX += 1;
        if (this.cellMatrix[this.cursorIndex3][8] == -1) this.anchorX -= 1;
      }
      else {
        showMessage(0, dialogLines[currentScriptParam()], 200);
      } break;
    case 16:
      if (runScript()) {
        if (this.cellMatrix[this.cursorIndex3][8] != -1) {
          // The player's own slot (-2) opens menu 1 and other skills open menu 0. Empty slots do
          // nothing.
          if (this.cellMatrix[this.cursorIndex3][8] == -2)
          {
            showMenu(1, 
              127, 
              38);
          }
          else
          {
            showMenu(0, 
              127, 
              38);
          }
        }
      }
      else showMessage(0, dialogLines[currentScriptParam()], 200); break;
    case 131072:
      if (runScript()) exitMenu(); else
        showMessage(0, dialogLines[currentScriptParam()], 200);
    }

    this.game.engineCanvas.clearKeys();
  }

  public void paintPage( Graphics graphics)
  {
    switch (this.bonusCount) {
    case 0:
      drawMapPreview(graphics, 0, 0);
      break;
    case 1:
      paintMapPhase(graphics);
    }

    switch (this.game.engineCanvas.getKeyCode()) {
    case 1:
      // Scroll keys only act while the map phase is showing.
      if (this.bonusCount == 1) this.anchorY += this.scrollStep;
      break;
    case 2:
      if (this.bonusCount == 1) this.anchorY -= this.scrollStep;
      break;
    case 4:
      if (this.bonusCount == 1) this.animStep += this.scrollStep;
      break;
    case 8:
      if (this.bonusCount == 1) this.animStep -= this.scrollStep;
      break;
    case 128:
      // Key 128 toggles between the preview (0) and the map (1). It resets state so the map
      // viewport is recomputed on the next entry.
      this.bonusCount = ((this.bonusCount + 1) % 2);
      this.state = 0;

      this.game.getHost().clearKeys();
      this.game.getHost().resetKeys();

      break;
    case 65536:
      this.game.engineCanvas.clearKeys();

      this.game.engineCanvas.resetKeys();
      break;
    case 131072:
      exitMenu();

      this.game.engineCanvas.clearKeys();

      this.game.engineCanvas.resetKeys();
    }
  }

  public void paintMapPhase( Graphics graphics)
  {
    switch (this.state) {
    case 0:
      this.game.drawBackground(graphics, 0, 0, 240, 295);

      graphics.setClip(0, 0, 240, 320);

      this.tempW = 2;
      this.dirty = 200;
      this.tempFlag = 150;
      this.tempCount = 20;
      this.tempDelay = 53;

      // Positions are fixed point with 10 fractional bits, so >>10 gives world pixels. anchorY
      // holds the horizontal origin and animStep the vertical one. The view is 200x150 screen
      // pixels at 1/4 scale, which covers 800x600 world pixels, so a player at x=1000 gives an
      // origin of 1000-400=600.
      this.anchorY = (this.game.currentScene.getPlayer().posX >> 10) - (this.dirty >> 1 << this.tempW);
      this.animStep = (this.game.currentScene.getPlayer().posY >> 10) - (this.tempFlag >> 1 << this.tempW);

      this.scrollStep = 16;
      // contextValues splits the level at a tile column, with tiles 16 pixels wide. A player left
      // of the split sees only [0,(i-1)*16]. A player at or right of it sees from i*16 to the
      // map's width. Levels past the table use the whole map.
      if (GameScreen.levelIndex < contextValues.length) {
        int i = contextValues[GameScreen.levelIndex];
        if (this.game.currentScene.getPlayer().posX >> 10 < i << 4) {
          this.minScrollX = 0;
          this.maxLevel = ((i - 1 << 4));
        } else {
          this.maxLevel = this.game.currentScene.getEngine().getWidth();
          this.minScrollX = ((i << 4));
        }
      } else {
        this.minScrollX = 0;
        this.maxLevel = this.game.currentScene.getEngine().getWidth();
      }
      this.minScrollY = 0;
      this.lineCursor = this.game.currentScene.getEngine().getHeight();

      this.state += 1;
    // State 0 falls through with no break, so the first frame both sets up and draws the map.
    case 1:
      this.anchorY = Math.max(-16 + this.minScrollX, this.anchorY);
      this.anchorY = Math.min(this.maxLevel + 16 - (this.dirty << this.tempW), this.anchorY);

      // If the scaled view is taller than the map plus its 16-pixel margin, the map is centred
      // vertically instead of clamped.
      if (this.tempFlag << this.tempW > this.lineCursor + 16)
        this.animStep = (-(this.tempFlag >> 1 << this.tempW) + (this.lineCursor >> 1));
      else {
        this.animStep = Math.min(this.lineCursor + 16 - (this.tempFlag << this.tempW), this.animStep);

        this.animStep = Math.max(-16 + this.minScrollY, this.animStep);
      }
      this.game.currentScene.getEngine().drawScaled(graphics, this.anchorY, this.animStep, this.dirty << this.tempW, this.tempFlag << this.tempW, this.tempCount, this.tempDelay, this.tempW);
      paintMapMarkers(graphics);
      drawBorder(graphics, this.tempCount, this.tempDelay, this.dirty + 1, this.tempFlag + 1);
      paintTabs(graphics, 20, 236, 230, 100);
    case 2:
    }
  }

  private void paintTabs(Graphics paramGraphics, int x, int y, int width, int height)
  {
    paramGraphics.setClip(0, 0, 240, 320);
    paramGraphics.setColor(2569529);
    paramGraphics.setClip(0, 0, 240, 320);

    this.game.titleSprites.paint(paramGraphics, 120 - this.game.titleSprites.getWidth(47), 22, 47);

    this.game.titleSprites.paint(paramGraphics, 120, 22, 46);

    paramGraphics.setColor(textColor);
    this.game.uiSprites.paint(paramGraphics, x, y, 41);

    // Each label is clipped to the legend box.
    paramGraphics.setClip(x, y - 5, width, height);
    paramGraphics.drawString("\u6e38\u620f\u4eba\u7269", x + 10, y + this.game.uiSprites.getHeight(41) + 3, 4 | 0x20);

    this.game.uiSprites.paint(paramGraphics, x + 80, y, 43);

    paramGraphics.setClip(x, y - 5, width, height);
    paramGraphics.drawString("\u4e3b\u89d2", x + 90, y + this.game.uiSprites.getHeight(43) + 3, 4 | 0x20);

    this.game.uiSprites.paint(paramGraphics, x + 130, y, 42);

    paramGraphics.setClip(x, y - 5, width, height);
    paramGraphics.drawString("\u4efb\u52a1\u4eba\u7269", x + 140, y + this.game.uiSprites.getHeight(42) + 3, 4 | 0x20);

    paramGraphics.setColor(96941);
    paramGraphics.drawString("0\u952e\u5207\u6362\u5730\u56fe", 120, 285, 0x20 | 1);

    this.game.uiSprites.paint(paramGraphics, 120 - this.game.uiSprites.getWidth(5) / 2, y + 15, 5);
  }

  /**
   * paramInt1 is the marker's right edge and paramInt2 its left edge. The marker must lie wholly
   * inside the view's 200-pixel width.
   */
  private boolean overlapsViewX(int paramInt1, int paramInt2)
  {
    return (paramInt2 >= this.tempCount) && (paramInt1 <= this.tempCount + this.dirty);
  }

  /**
   * paramInt1 is the marker's bottom edge and paramInt2 its top edge. Any vertical overlap with
   * the view passes, and the bands painted at the end hide what sticks out.
   */
  private boolean overlapsViewY(int paramInt1, int paramInt2)
  {
    return (paramInt1 >= this.tempDelay) && (paramInt2 <= this.tempDelay + this.tempFlag);
  }

  private void paintMapMarkers(Graphics paramGraphics)
  {
    int k = (this.game.currentScene.getPlayer().posX >> 10) - this.anchorY >> this.tempW;
    int n = (this.game.currentScene.getPlayer().posY >> 10) - this.animStep >> this.tempW;
    int u = -this.game.currentScene.getPlayer().boxLeft + this.game.currentScene.getPlayer().boxRight >> this.tempW;
    int v = -this.game.currentScene.getPlayer().boxTop + this.game.currentScene.getPlayer().boxBottom >> this.tempW;

    if ((overlapsViewX(this.tempCount + k - (u >> 1) + this.game.uiSprites.getWidth(43), 
      this.tempCount + k - (u >> 1))) && 
      (overlapsViewY(this.tempDelay + n - v - 2 + this.game.uiSprites.getHeight(43), 
      this.tempDelay + n - v - 2)))
    {
      this.game.uiSprites.paint(paramGraphics, this.tempCount + k - (u >> 1), this.tempDelay + n - v - 2, 43);
    }

    for (int i = 0; i < GameScene.spriteDefs.length; i++) {
      if (isMapEnemyType(GameScene.spriteDefs[i][0])) {
        // Bytes 1-2 and 3-4 of each sprite definition are its world x and y. Byte 0 is its type.
        k = ResourceReader.bytesToInt(GameScene.spriteDefs[i], 1, 2) - this.anchorY >> this.tempW;
        n = ResourceReader.bytesToInt(GameScene.spriteDefs[i], 3, 2) - this.animStep >> this.tempW;
        if (this.itemData.matchesTaskAt(this.game.getLevelIndex(), i, this.itemData.getEquippedId(0)))
        {
          if (overlapsViewX(this.tempCount + k - (u >> 1) + this.game.uiSprites.getWidth(43) + 2, this.tempCount + k - (u >> 1) + 2))
          {
            if (overlapsViewY(this.tempDelay + n - v - 4, this.tempDelay + n - v - 4 - this.game.uiSprites.getHeight(44))) {
              this.game.uiSprites.paint(paramGraphics, this.tempCount + k - (u >> 1) + 2, this.tempDelay + n - v - this.game.uiSprites.getHeight(44) - 4, 44);
            }

            if (overlapsViewY(this.tempDelay + n - v - 2 + this.game.uiSprites.getHeight(42), this.tempDelay + n - v - 2)) {
              this.game.uiSprites.paint(paramGraphics, this.tempCount + k - (u >> 1), this.tempDelay + n - v - 2, 42);
            }
          }
        }
        else if (this.itemData.isTaskMatch(this.game.getLevelIndex(), i, 0))
        {
          if (overlapsViewX(this.tempCount + k - (u >> 1) + this.game.uiSprites.getWidth(43) + 4, this.tempCount + k - (u >> 1) + 4))
          {
            if (overlapsViewY(this.tempDelay + n - v - 4, this.tempDelay + n - v - 4 - this.game.uiSprites.getHeight(45))) {
              this.game.uiSprites.paint(paramGraphics, this.tempCount + k - (u >> 1) + 4, this.tempDelay + n - v - this.game.uiSprites.getHeight(45) - 4, 45);
            }

            if (overlapsViewY(this.tempDelay + n - v - 2 + this.game.uiSprites.getHeight(42), this.tempDelay + n - v - 2)) {
              this.game.uiSprites.paint(paramGraphics, this.tempCount + k - (u >> 1), this.tempDelay + n - v - 2, 42);
            }
          }
        }
        else if ((overlapsViewX(this.tempCount + k - (u >> 1) + this.game.uiSprites.getWidth(43), 
          this.tempCount + k - (u >> 1))) && 
          (overlapsViewY(this.tempDelay + n - v - 2 + this.game.uiSprites.getHeight(41), 
          this.tempDelay + n - v - 2)))
        {
          this.game.uiSprites.paint(paramGraphics, this.tempCount + k - (u >> 1), this.tempDelay + n - v - 2, 41);
        }
      }
    }

    paramGraphics.setColor(2569529);
    paramGraphics.fillRect(this.tempCount - this.game.uiSprites.getWidth(43), this.tempDelay + n - v - 20, this.game.uiSprites.getWidth(43), this.game.uiSprites.getHeight(43) + 20);

    paramGraphics.fillRect(this.tempCount + this.dirty, this.tempDelay + n - v - 20, this.game.uiSprites.getWidth(43), this.game.uiSprites.getHeight(43) + 20);

    // These bands cover the strips above and below the view, which masks markers that cross its
    // top or bottom edge.
    paramGraphics.fillRect(this.tempCount, this.tempDelay - this.game.uiSprites.getHeight(43), this.dirty, this.game.uiSprites.getHeight(43));

    paramGraphics.fillRect(this.tempCount, this.tempDelay + this.tempFlag, this.dirty, this.game.uiSprites.getHeight(43));
  }

  private boolean isMapEnemyType(int paramInt)
  {
    return (paramInt == 51) || (paramInt == 51) || (paramInt == 53) || (paramInt == 61) || (paramInt == 85) || (paramInt == 65) || (paramInt == 57) || (paramInt == 52) || (paramInt == 54) || (paramInt == 55) || (paramInt == 56) || (paramInt == 58) || (paramInt == 67) || (paramInt == 86) || (paramInt == 60);
  }

  // Looks for a combo whose sequence matches the moves in slot 0 and learns it.
  private boolean tryCombineSkills()
  {
    int k = -1;
    boolean z = false;

    for (int i = 0; i < Fighter.comboTable.length; i++) {
      for (int j = 0; j < Fighter.comboTable[i].length; j++) {
        if (skillIdOf(this.cellMatrix[0][j]) != Fighter.comboTable[i][j])
          break;
        // A pattern matches only when it covers slot 0 exactly: either it fills all eight move
        // columns or the column after its last entry is -1. For example, a three-move pattern
        // matches [a,b,c,-1,...] but not [a,b,c,d,...].
        if (j == Fighter.comboTable[i].length - 1) {
          if (j == 7) {
            z = true;
            k = i;
            break;
          }

          if (this.cellMatrix[0][(j + 1)] == -1) {
            z = true;
            k = i;
            break;
          }
        }

      }

      if (z) break;
    }

    if (!z) return z;
    // This fails when the combo is already stored or no slot is free; the search then reports no
    // match and nothing is announced.
    if (!addSkillFromSlot(k)) {
      k = -1;
      return false;
    }

    setStatus("\u9886\u609f " + skillName(k));
    openDialog(9, false, 6);

    return z;
  }

  private int tierOf(int paramInt)
  {
    if (paramInt == -1)
      return -1;
    if ((paramInt >= 0) && (paramInt <= 13))
      return 1;
    if ((paramInt >= 14) && (paramInt <= 26))
      return 2;
    if ((paramInt >= 27) && (paramInt <= 39))
      return 3;
    // Everything outside 0..39 except -1 counts as tier 4, including -2.
    return 4;
  }

  public int skillIdOf(int paramInt)
  {
    if (paramInt == -1) return -1;
    // getSkillGroup is treated as 1-based. -1 maps to -1 without a lookup.
    return this.game.levelData.getSkillGroup(paramInt) - 1;
  }

  private void upgradeSkillTier(int paramInt)
  {
    int j = skillIdOf(paramInt);

    // Only the first learned entry of the same group that has a lower tier is replaced.
    for (int i = 0; i < GameScreen.learnedSkills.length; i++) {
      if ((skillIdOf(GameScreen.learnedSkills[i]) == j) && 
        (tierOf(GameScreen.learnedSkills[i]) < tierOf(paramInt)))
      {
        GameScreen.learnedSkills[i] = paramInt; break;
      }

    }

    // Every move column in every slot whose group matches is rewritten. Columns 8 and 9 are left
    // untouched.
    for (int i = 0; i < this.cellMatrix.length; i++)
      for (int k = 0; k < 8; k++)
        if (skillIdOf(this.cellMatrix[i][k]) == j)
          this.cellMatrix[i][k] = paramInt;
  }

  /**
   * The first learned skill in the same group decides the result: 1 means the learned one is
   * exactly one tier below and the upgrade is allowed, -5 means the player level is too low, -4
   * means no upgrade points are left, -3 means the same or a higher tier is learned, -1 means it
   * is more than one tier below, and -2 means the group is not learned.
   */
  private int upgradeRequirement(int skillIndex)
  {
    int baseSkill = skillIdOf(skillIndex);
    int targetTier = tierOf(skillIndex);

    for (int i = 0; i < GameScreen.learnedSkills.length; i++) {
      if (skillIdOf(GameScreen.learnedSkills[i]) == baseSkill)
      {
        if (tierOf(GameScreen.learnedSkills[i]) == targetTier - 1)
        {
          if (this.game.playerLevel < itemData.getItemGroup(skillIndex)) {
            return -5;
          }

          if (GameScreen.upgradePoints <= 0) {
            return -4;
          }
          return 1;
        }if (tierOf(GameScreen.learnedSkills[i]) >= targetTier)
        {
          if (this.game.playerLevel < itemData.getItemGroup(skillIndex)) {
            return -5;
          }

          if (GameScreen.upgradePoints <= 0) {
            return -4;
          }
          return -3;
        }return -1;
      }
    }

    return -2;
  }

  private void setStatus(String paramString)
  {
    dialogTexts[6] = paramString;
  }

  public void startFlash()
  {
    this.flashTimer = 30;
  }

  public void tickFlash()
  {
    if (this.flashTimer > 0) this.flashTimer -= 1;
  }

  public int[] currentSlotStats()
  {
    if (this.dirtyFlags[this.activeSlotIndex] != -1) {
      // The same array is reused and overwritten on every call. When the active slot is empty, the
      // shared emptySlots array is returned instead.
      for (int i = 0; i < this.currentStats.length; i++) {
        this.currentStats[i] = this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][i];
      }
      return this.currentStats;
    }
    return emptySlots;
  }

  public int[] otherSlotStats()
  {
    if (this.dirtyFlags[this.activeSlotIndex] != -1) {
      if (this.activeSlotIndex == 0)
      {
        // This assumes two equipped slots. If the other slot is -1, the array keeps the values
        // from the previous call.
        for (int i = 0; i < this.otherStats.length; i++) {
          if (this.dirtyFlags[1] >= 0) {
            this.otherStats[i] = this.cellMatrix[this.dirtyFlags[1]][i];
          }
        }
      }
      else
      {
        for (int i = 0; i < this.otherStats.length; i++) {
          if (this.dirtyFlags[0] >= 0) {
            this.otherStats[i] = this.cellMatrix[this.dirtyFlags[0]][i];
          }
        }
      }

      return this.otherStats;
    }

    return emptySlots;
  }

  public void selectNextSlot()
  {
    int originalSlotIndex = this.activeSlotIndex;
    int nextSlotIndex = (this.activeSlotIndex + 1) % this.dirtyFlags.length;

    // Slots marked -1 are skipped, with wraparound. If every other slot is empty, the loop stops
    // back on the current index.
    while (this.dirtyFlags[nextSlotIndex] == -1) {
      nextSlotIndex = (nextSlotIndex + 1) % this.dirtyFlags.length;
      if (nextSlotIndex == this.activeSlotIndex) {
        break;
      }
    }

    this.isConnected = true;
    this.connectTimer = 0;
    this.cooldown = 100;

    this.activeSlotIndex = nextSlotIndex;
  }

  public void drawActiveIcon(Graphics g, int x, int y)
  {
    if (this.dirtyFlags[this.activeSlotIndex] == -1) {
      return;
    }

    int icon = this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][8];
    // The player's own slot (-2) uses icon 11, the same one slotIconId uses for the special slot.
    if (icon == -2) icon = 11;

    if (icon != -1)
      this.engine.paint(g, x, y, icon);
  }

  private void startAnimation(int skillId)
  {
    this.animating = true;
    this.animFrame = 0;
    this.alignMode = skillId;
    this.animY = 135;
    this.anim = 0;
    this.animWait = 0;
  }

  public void drawAnimation(Graphics g)
  {
    if (this.animating)
    {
      this.effects.drawFrame(g, 120, this.animY, this.alignMode, this.animFrame, 0);

      // There are three phases: play the effect once and hold its last frame, wait 10 ticks, then
      // rise 60 pixels a tick. From y=135 it goes 75, 15, -45, so it ends after three ticks.
      switch (this.anim) {
      case 0:
        this.animFrame += 1;
        if (this.animFrame >= this.effects.getFrameCount(this.alignMode)) {
          this.anim += 1;
          this.animFrame = (this.effects.getFrameCount(this.alignMode) - 1);
        }
        break;
      case 1:
        this.animWait += 1;
        if (this.animWait >= 10) {
          this.anim += 1;
        }
        break;
      case 2:
        this.animY -= 60;
        if (this.animY < 0)
          this.animating = false;
        break;
      }
    }
  }

  public void accumulateExp()
  {
    if ((this.game.gameMode == 1) || 
      (this.activeSlotIndex == -1)) {
      return;
    }
    // Integer division: a gain below 1000 adds nothing.
    this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][9] += GameScreen.expGain / 1000;

    // These are equality tests, so only a total that lands exactly on 10, 100 or 1000 starts
    // effect 6, 7 or 8.
    if (this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][9] == 10) {
      startAnimation(6);
    }
    else if (this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][9] == 100) {
      startAnimation(7);
    }
    else if (this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][9] == 1000)
      startAnimation(8);
  }

  public int activeSkillId()
  {
    if ((this.game.gameMode == 1) || 
      (this.activeSlotIndex == -1)) {
      return -1;
    }

    if (this.dirtyFlags[this.activeSlotIndex] == -1) {
      return -1;
    }

    if (this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][8] == -2)
    {
      return -2;
    }
    return this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][8];
  }

  public int activeExp()
  {
    if ((this.game.gameMode == 1) || 
      (this.activeSlotIndex == -1)) {
      return 0;
    }
    return this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][9];
  }

  public boolean canLevelUp()
  {
    if ((this.game.gameMode == 1) || 
      (this.activeSlotIndex == -1)) {
      return false;
    }
    if (this.dirtyFlags[this.activeSlotIndex] == -1) { return false;
    }

    int kind = this.cellMatrix[this.dirtyFlags[this.activeSlotIndex]][8];
    int exp = activeExp();
    // Only slot kinds 0 to 3 can level up, all at 10 exp. The -2 slot and every other kind always
    // return false.
    switch (kind) {
    case 0:
      return exp >= 10;
    case 1:
      return exp >= 10;
    case 2:
    case 3:
      return exp >= 10;
    }

    return false;
  }

  public void setOrigin(int paramInt1, int paramInt2)
  {
    if (!this.initialized) {
      this.initialized = true;
      this.fieldOffset = 0;
      // This runs only once. The >>10 converts fixed point to pixels, so 5120 gives 5.
      this.hitX = (paramInt1 >> 10);
      this.cancelFlag = (paramInt2 >> 10);
    }
  }
}
