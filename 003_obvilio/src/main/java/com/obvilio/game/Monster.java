/*
 * Gives a map actor its per-type behaviour, loaded from a byte record. load reads type-specific
 * bytes and picks the starting mode, update runs one tick of the routine for the type, and paint
 * draws the actor with a marker cell from sprite 23 chosen by actionType. For the attack types,
 * updateMove drives a small mode machine: mode 0 has no contact with the player, 3 touches the
 * player, 2 waits for a loaded script to end, and 6 only turns to face the player. After the
 * switch, updateTarget runs unless the mode is 6 or a branch returned early. Every marker change
 * goes through setMarker, which restarts the marker animation.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteData;
import javax.microedition.lcdui.Graphics;

/**
 * Behaviour depends on type. TYPE_ITEM_DROP waits for a pick-up key; the attack kinds open quest
 * dialogs and show a marker; TYPE_ENDING_TRIGGER draws an effect; TYPE_DECOR waits on the ground
 * to be collected. Positions use 10 fraction bits, so posX >> 10 is in pixels.
 */
public class Monster extends Actor {

    /**
     * Set to 1 while the player overlaps a TYPE_ITEM_DROP actor; paint then cycles animFrame
     * through cell 2 of sprite 16.
     */
    public int pickState = 0;
    public int animFrame = 0;

    /**
     * setMode resets subState only when the mode changes, but updateMove and updateTarget also
     * assign mode directly, which keeps the current subState.
     */
    protected int mode;
    protected int subState;

    /**
     * Script id passed to scene.loadScript when no quest match applies. A value of -2 from data[7]
     * puts the actor in mode 6 at load.
     */
    private int fallbackItem; //Normal
    private int rareItem; //Rare
    /**
     * A value of -1 turns off both the first check in tryDropNearby and the rareItem choice in
     * mode 3.
     */
    private int dropThreshold; //Player level needed
    private int effectId;
    /**
     * Fixed-point x at which paint draws the effect for the effect-drawing attack types.
     */
    private int effectX;
    private int effectFrame;
    private int actionType;
    /**
     * Part index of the marker animation; setMarker zeroes it whenever actionType changes.
     */
    private int animTick;

    private int currentState, initialState, stateTimer;

    /**
     * updateMovement compares posX with this value to choose which side to test.
     */
    private int triggerX;
    private boolean flipped;
    /**
     * Last script id loaded by the mode-3 pick-up; reset to -1 by load.
     */
    private int targetItem;

    public Monster(int typeId, SpriteData spriteData) {
            super(typeId, spriteData);
    }

    /**
     * The attack types take data[7], data[8] and data[10], and every attack type except
     * TYPE_ATTACK also takes data[9] as effectId. TYPE_ENDING_TRIGGER takes data[7] as effectId.
     * The bytes are signed, so -1 and -2 work as sentinels.
     */
    public final boolean load(byte[] data) {
        super.load(data);
        setMarker(ACTION_NONE);

        switch (this.type) {
            case TYPE_ITEM_DROP:
                this.pickState = 0;
                this.effectCode = 20;
                this.setMode(0);
                this.clearPhase();
                break;
            case TYPE_ATTACK:
            case TYPE_ATTACK2:
            case TYPE_ATTACK3:
            case TYPE_ATTACK4:
            case TYPE_ATTACK5:
            case TYPE_ATTACK6:
            case TYPE_ATTACK7:
            case TYPE_ATTACK8:

            case TYPE_ATTACK10:
            case TYPE_ATTACK11:
            case TYPE_ATTACK15:
            case TYPE_ATTACK17:
            case TYPE_ATTACK35:
            case TYPE_ATTACK36:

                this.targetItem = -1;
                this.fallbackItem = data[7];
                this.rareItem = data[8];
                this.dropThreshold = data[10];

                if (this.type != TYPE_ATTACK) {
                    this.effectId = data[9];
                    this.effectFrame = 0;
                    // 32768 is 32 px at 10 fraction bits, so the effect sits 32 px to the right
                    // unless facingLeft is set, in which case it sits 32 px to the left.
                    if (!this.facingLeft) {
                        this.effectX = this.posX + 32768;
                    } else {
                        this.effectX = this.posX - 32768;
                    }
                }

                this.effectCode = 2;
                this.clearPhase();
                // With fallbackItem -2 the actor starts in mode 6, where updateMove only turns it
                // toward the player and skips every quest check and updateTarget.
                if (this.fallbackItem == -2) {
                    setMode(6);
                } else {
                    setMode(0);
                }
                break;
            case TYPE_ENDING_TRIGGER:
                setMode(0);
                this.effectId = data[7];
                break;
            case TYPE_DECOR:
                setMode(0);
                this.currentState = this.initialState;
                this.stateTimer = 1;
                break;
        }

        return true;
    }

    /**
     * Does nothing for TYPE_ENDING_TRIGGER or for any type not listed.
     */
    public void update() {
        switch (this.type) {
            case TYPE_ITEM_DROP:
                updateCollect();
                break;
            case TYPE_ATTACK:
            case TYPE_ATTACK2:
            case TYPE_ATTACK3:
            case TYPE_ATTACK4:
            case TYPE_ATTACK5:
            case TYPE_ATTACK6:
            case TYPE_ATTACK7:
            case TYPE_ATTACK8:

            case TYPE_ATTACK10:
            case TYPE_ATTACK11:
            case TYPE_ATTACK15:
            case TYPE_ATTACK17:
            case TYPE_ATTACK35:
            case TYPE_ATTACK36:
                updateMove();
                break;
            case TYPE_DECOR:
                updateDrop();
                break;
        }
    }

    /**
     * subState 0 waits for overlap with the player. subState 1 holds while the overlap lasts, and
     * there key code 4 with the player idle-ready calls askSave. The key and input are then
     * cleared so the same press is not read again on the next tick.
     */
    private void updateCollect() {
        switch (this.subState) {
            case 0:
                if (this.checkHitBox(scene.getPlayer(), 0)) {
                    this.setFrame(1);
                    this.pickState = 1;
                    ++this.subState;
                }
                break;
            case 1:
                if (!this.checkHitBox(scene.getPlayer(), 0)) {
                    this.setFrame(0);
                    this.subState = 0;
                    this.pickState = 0;
                } else {
                    int itemStatus = this.screen.getCanvas().getKeyCode();
                    if (itemStatus == 4 && scene.getPlayer().isIdleReady()) {
                        this.screen.askSave();
                        this.screen.getCanvas().clearKey();
                        this.screen.getCanvas().resetInput();
                    }
                }
                break;
        }
    }

    /**
     * Changing the mode restarts subState at 0; setting the same mode again leaves it untouched.
     */
    protected void setMode(int newMode) {
        if (this.mode != newMode) {
            this.mode = newMode;
            this.subState = 0;
        }
    }

    private static final int TYPE_ATTACK = 51;
    private static final int TYPE_ITEM_DROP = 15;
    private static final int TYPE_DECOR = 84;
    private static final int TYPE_ENDING_TRIGGER = 82;
    private static final int TYPE_ATTACK2 = 52;
    private static final int TYPE_ATTACK3 = 53;
    private static final int TYPE_ATTACK4 = 54;
    private static final int TYPE_ATTACK5 = 55;
    private static final int TYPE_ATTACK6 = 56;
    private static final int TYPE_ATTACK7 = 57;
    private static final int TYPE_ATTACK8 = 58;
    private static final int TYPE_ATTACK10 = 60;
    private static final int TYPE_ATTACK11 = 61;
    private static final int TYPE_ATTACK15 = 65;
    private static final int TYPE_ATTACK17 = 67;
    private static final int TYPE_ATTACK35 = 85;
    private static final int TYPE_ATTACK36 = 86;

    /**
     * Only mode 0 acts. Once on the ground, the actor stops moving sideways. If canAct holds and
     * pickUpItem accepts frameIndex, the position goes to gameLogic.setOrigin and the sprite is
     * removed, returning before the bounds check.
     */
    private void updateDrop() {
        switch (this.mode) {
            case 0:
                if (this.onGround) {
                    this.velX = 0;
                    if (this.canAct() && this.screen.pickUpItem(this.frameIndex)) {
                        this.screen.gameLogic.setOrigin(this.posX, this.posY);
                        this.scene.removeSprite(this.spawnId);
                        return;
                    }
                }
                this.checkOutOfBounds();
                break;
        }
    }

    private void checkOutOfBounds() {
        // Screen-relative pixel x: posX 204800 (200 px) with viewX 102400 (100 px) gives 100. The
        // actor is removed once its box passes x -120 or 360, unless the quest status of frameIndex
        // is 6.
        int relX = (this.posX >> 10) - (scene.getCamera().cameraX >> 10);
        if ((relX + this.boxLeft < -120 || relX + this.boxRight > 360) && this.screen.levelData.getItemTypeCode(this.frameIndex) != 6) {
            this.scene.removeSprite(this.spawnId);
        }
    }

    private void updateMove() {
        Fighter player = scene.getPlayer();
        // In modes 0 and 3 the later setMarker wins. tryEnterChase only sets ACTION_ATTACK_W_MOVE
        // when no other marker is set.
        switch (this.mode) {
            case 0:
                this.findDropTarget();
                this.tryDropNearby();
                this.tryEnterChase();
                break;
            // Waits until scene.script is null, meaning the loaded script has ended. It then
            // restores the base frame, clears any marker other than ACTION_INTERACT and goes back
            // to mode 0.
            case 2:
                if (scene.script == null) {
                    if (this.frameCode != (0 | this.frameGroup)) {
                        this.setFrame(0 | this.frameGroup);
                    }

                    if (this.actionType != ACTION_INTERACT) {
                        setMarker(ACTION_NONE);
                    }

                    mode = 0;
                }
                break;
            case 3:
                this.findDropTarget();
                this.tryDropNearby();
                if (this.tryEnterChase()) {
                    // Key code 16 with the player idle-ready starts a talk. Mode 2 then holds
                    // until the script ends, and the key is cleared so it is seen once.
                    int itemStatus = this.screen.getCanvas().getKeyCode();
                    if (itemStatus == 16 && player.isIdleReady()) {
                        this.mode = 2;
                        // Integer.MIN_VALUE is the same top bit mode 6 ORs into the frameCode; it
                        // is set when this actor is right of the player.
                        this.setFrame(this.posX - player.posX > 0 ? Integer.MIN_VALUE : 0);
                        this.setMarker(ACTION_ATTACK_W_MOVE);
                        this.screen.getCanvas().clearKey();
                        // Scripts are tried in this order. First the item in slot 0, if it matches
                        // a task for spawnId (questProgress 0). Next task 0, if slot 0 is empty.
                        // Then the first matching slot from 1 up (questProgress j). Last, the
                        // rareItem/fallbackItem rule.
                        int player_item = this.screen.levelData.getEquippedSlots()[0];
                        if (this.screen.levelData.isTaskMatch(this.screen.getLevelIndex(), this.spawnId, player_item)) {
                            GameScreen.questProgress = 0;
                            targetItem = this.screen.levelData.getTalkId(player_item);
                            scene.loadScript(targetItem);
                            return;
                        }
                        if (player_item == -1 && this.screen.levelData.matchesTaskAt(this.screen.getLevelIndex(), this.spawnId, 0)) {
                            targetItem = this.screen.levelData.getTalkId(0);
                            scene.loadScript(targetItem);
                        } else {
                            for (int j = 1; j < this.screen.levelData.getEquippedSlots().length; ++j) {
                                if (this.screen.levelData.getEquippedSlots()[j] != -1 && this.screen.levelData.isTaskMatch(this.screen.getLevelIndex(), this.spawnId, this.screen.levelData.getEquippedSlots()[j])) {
                                    scene.loadScript(this.screen.levelData.getTalkId(this.screen.levelData.getEquippedSlots()[j]));
                                    GameScreen.questProgress = j;
                                    targetItem = this.screen.levelData.getTalkId(this.screen.levelData.getEquippedSlots()[j]);
                                    return;
                                }
                            }
                            // rareItem is chosen only if some slot from 1 up is finished and no
                            // unfinished slot involves spawnId. Such an unfinished slot gives
                            // fallbackItem at once, even after a finished one.
                            if (this.rareItem != -1 && this.dropThreshold != -1 && Fighter.getLevel() >= this.dropThreshold) {
                                boolean rareItemExists = false;
                                for (int m = 1; m < this.screen.levelData.getEquippedSlots().length; ++m) {
                                    if (this.screen.levelData.isSlotDone(m)) {
                                        if (!rareItemExists) {
                                            rareItemExists = true;
                                        }
                                    } else if (this.screen.levelData.containsTaskChain(this.screen.getLevelIndex(), this.spawnId, this.screen.levelData.getEquippedSlots()[m])) {
                                        scene.loadScript(this.fallbackItem);
                                        targetItem = this.fallbackItem;
                                        return;
                                    }
                                }
                                if (rareItemExists) {
                                    scene.loadScript(this.rareItem);
                                    targetItem = this.rareItem;
                                } else {
                                    scene.loadScript(this.fallbackItem);
                                    targetItem = this.fallbackItem;
                                }
                            } else {
                                // Without a rare item, a threshold or a high enough level,
                                // fallbackItem is loaded and targetItem keeps its old value.
                                scene.loadScript(this.fallbackItem);
                                return;
                            }
                        }
                    }
                } else if (this.actionType == ACTION_NONE || this.actionType == ACTION_ATTACK_W_MOVE) {
                    this.setMarker(ACTION_NONE);
                    if (this.frameCode != (0 | this.frameGroup)) {
                        this.setFrame(0 | this.frameGroup);
                    }
                    this.mode = 0;
                }
                break;
            case 6:
                // Faces the player by setting the top bit of frameIndex when the actor is right of
                // the player. setFrame runs only when the side changes.
                if (this.posX > scene.getPlayer().posX) {
                    if (this.frameCode != (this.frameIndex | 0x80000000)) {
                        this.setFrame(this.frameIndex | 0x80000000);
                    }
                } else if (this.frameCode != this.frameIndex) {
                    this.setFrame(this.frameIndex);
                }
                break;
        }

        // Skipped in mode 6; the mode-3 branches that return also skip it.
        if (this.mode != 6) {
            this.updateTarget();
        }
    }

    /**
     * Sets ACTION_ATTACK3 when Fighter.getLevel() reaches dropThreshold and at least one finished
     * slot comes before the first unfinished slot involving spawnId. A startable quest 0 with slot 0
     * empty then overrides it with ACTION_ATTACK.
     */
    private void tryDropNearby() {
        if (this.dropThreshold != -1 && (this.actionType == ACTION_NONE || this.actionType == ACTION_ATTACK_W_MOVE) && Fighter.getLevel() >= this.dropThreshold) {
            int count = 0;
            for (int i = 1; i < this.screen.levelData.getEquippedSlots().length; ++i) {
                if (this.screen.levelData.isSlotDone(i)) {
                    count++;
                } else if (this.screen.levelData.containsTaskChain(this.screen.getLevelIndex(), this.spawnId, this.screen.levelData.getEquippedSlots()[i])) {
                    break;
                }
            }

            if (count > 0) {
                if (this.frameCode != (0 | this.frameGroup)) {
                    this.setFrame(0 | this.frameGroup);
                }

                this.setMarker(ACTION_ATTACK3);
            }
        }

        if (this.screen.levelData.getEquippedSlots()[0] == -1 && this.screen.levelData.matchesTaskAt(this.screen.getLevelIndex(), this.spawnId, 0)) {
            if (this.frameCode != (0 | this.frameGroup)) {
                this.setFrame((0 | this.frameGroup));
            }
            this.setMarker(ACTION_ATTACK);
        }
    }

    /**
     * Checks the ids of the first four equipped entries in order. The first id that matches a task
     * for spawnId sets ACTION_ATTACK2 for index 0 or ACTION_ATTACK4 otherwise, and ends the loop.
     * Each miss before that clears an ACTION_ATTACK2 or ACTION_ATTACK4 marker, so a stale marker
     * goes away when nothing matches. Example: a miss at 0 clears ATTACK2, then a match at 1 sets
     * ATTACK4.
     */
    private void findDropTarget() {
        for (int i = 0; i < 4; i++) {
            if (!this.screen.levelData.isTaskMatch(this.screen.getLevelIndex(), this.spawnId, this.screen.levelData.getEquippedId(i))) {
                if (this.actionType == ACTION_ATTACK2 || this.actionType == ACTION_ATTACK4) {
                    this.setMarker(ACTION_NONE);
                }
            } else {
                if (this.frameCode != (0 | this.frameGroup)) {
                    this.setFrame(0 | this.frameGroup);
                }
                if (i == 0) {
                    this.setMarker(ACTION_ATTACK2);
                } else {
                    this.setMarker(ACTION_ATTACK4);
                }
                break;
            }
        }
    }

    /**
     * Acts only with no marker or ACTION_INTERACT. With a task for spawnId the marker becomes
     * ACTION_INTERACT; otherwise it clears and mode returns to 0.
     */
    private void updateTarget() {
        if (this.actionType == -1 || this.actionType == ACTION_INTERACT) {
            if (!this.screen.levelData.hasEquippedMatch(this.screen.getLevelIndex(), this.spawnId)) {
                this.setMarker(ACTION_NONE);
                this.mode = 0;
            } else {
                if (this.frameCode != (0 | this.frameGroup)) {
                    this.setFrame(0 | this.frameGroup);
                }
                this.setMarker(ACTION_INTERACT);
            }
        }
    }

    /**
     * On overlap with the player it sets mode 3 directly, keeping subState, and adds
     * ACTION_ATTACK_W_MOVE only when no marker is shown. Without overlap it removes only that
     * marker and returns false.
     */
    private boolean tryEnterChase() {
        if (this.checkHitBox(scene.getPlayer(), 0)) {
            if (this.actionType == ACTION_NONE) {
                this.setMarker(ACTION_ATTACK_W_MOVE);
            }
            this.mode = 3;
            return true;
        }
        if (this.actionType == ACTION_ATTACK_W_MOVE) {
            this.setMarker(ACTION_NONE);
        }
        return false;
    }

    /**
     * False whenever GameCanvas.verifyChecksum12() returns true; otherwise true only while the
     * actor overlaps the player.
     */
    public boolean canAct() {
        if (GameCanvas.verifyChecksum12()) {
            return false;
        }
        if (this.checkHitBox(scene.getPlayer(), 0)) {
            return true;
        }
        return false;
    }

    /**
     * Only TYPE_DECOR is set up here. speed is used as the frameCode, moveAmount becomes triggerX,
     * and facingRight goes to flipped.
     */
    public void spawn(int x, int y, int speed, boolean facingRight, int moveAmount) {
        super.reset();
        this.setMarker(ACTION_NONE);

        switch (this.type) {
            case TYPE_DECOR:
                this.velX = 0;
                this.velY = 0;
                this.effectCode = 19;
                this.triggerX = moveAmount;
                this.posX = x;
                this.posY = y;
                this.flipped = facingRight;
                this.setFrame(speed);
                this.currentState = this.initialState;
                this.stateTimer = 1;
                this.gravity = 5;
                this.setMode(0);
                break;
        }
    }

    /**
     * Scans every tile row the box covers at the next y, stopping 2 px inside boxTop and
     * boxBottom. Each row runs from the tile holding the box's left edge now to the tile it would
     * hold after deltaX, in steps of tileWidth. Edges snap to the grid: posX 102400 (100 px),
     * boxLeft -8 and 16 px tiles give startX = 92 / 16 * 16 = 80.
     */
    public boolean tryMoveRight() {
        final int tileWidth = this.tileMap.cellWidth;
        final int tileHeight = this.tileMap.cellHeight;
        final int nol = 0;
        final int startX = ((this.posX >> 10) + this.boxLeft) / tileWidth * tileWidth;
        final int endX = ((this.posX + this.deltaX >> 10) + this.boxLeft) / tileWidth * tileWidth;
        final int startY = ((this.posY + this.deltaY >> 10) + this.boxTop + 2) / tileHeight * tileHeight;
        final int endY = ((this.posY + this.deltaY >> 10) + this.boxBottom - 2) / tileHeight * tileHeight;

        // One-element out array for scanLine; after a hit, array[0] is read as the blocking x in
        // pixels.
        int[] array = new int[]{nol};
        this.setSolidTiles((byte[]) null);

        for (int i = startY; i <= endY; i += tileHeight) {
            if (this.scanLine(startX, i, endX, i, tileWidth, nol, array)) {
                // Puts the left edge one pixel past the x found. Example: posX 102400 (100 px),
                // boxLeft -8 and a hit at 87 give 88*1024 - 94208 = -4096, which is -4 px and
                // ends at 88.
                this.deltaX = (array[nol] + 1 << 10) - (this.posX + (this.boxLeft << 10));
                // A correction that is not below velX becomes 0, so the actor stays put this tick.
                if (this.deltaX >= this.velX) {
                    this.deltaX = 0;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as tryMoveRight, but on the box's right edge and with a step of -tileWidth.
     */
    public boolean tryMoveLeft() {
        final int tileWidth = this.tileMap.cellWidth;
        final int tileHeight = this.tileMap.cellHeight;
        final int nol = 0;
        final int startX = ((this.posX >> 10) + this.boxRight) / tileWidth * tileWidth;
        final int endX = ((this.posX + this.deltaX >> 10) + this.boxRight) / tileWidth * tileWidth;
        final int startY = ((this.posY + this.deltaY >> 10) + this.boxTop + 2) / tileHeight * tileHeight;
        final int endY = ((this.posY + this.deltaY >> 10) + this.boxBottom - 2) / tileHeight * tileHeight;


        int[] array = new int[]{nol};
        this.setSolidTiles((byte[]) null);

        for (int i = startY; i <= endY; i += tileHeight) {
            if (this.scanLine(startX, i, endX, i, -tileWidth, nol, array)) {
                // Mirrors tryMoveRight on boxRight: the right edge ends one pixel before the x
                // found.
                this.deltaX = (array[nol] - 1 << 10) - (this.posX + (this.boxRight << 10));
                // Mirrors the velX test in tryMoveRight: a correction that is not above velX
                // becomes 0.
                if (this.deltaX <= this.velX) {
                    this.deltaX = 0;
                }
                return true;
            }
        }
        this.setSolidTiles((byte[]) null);
        return false;
    }

    /**
     * Only one side is tested per tick. With posX equal to triggerX and velX at 0, neither side is
     * tested. A hit on the tested side zeroes velX.
     */
    public void updateMovement() {
        // Left of the trigger X or moving left: check the left side
        if (this.posX < this.triggerX || this.velX < 0) {
            if (this.tryMoveLeft()) {
                this.velX = 0;
            }
        } else {
            // Right movement
            if (this.posX > this.triggerX || this.velX > 0) {
                if (this.tryMoveRight()) {
                    this.velX = 0;
                }
            }
        }
    }

    protected void resetVelocityX() {
        this.velX = 0;
    }

    protected void resetVelocityY() {
        this.velY = 0;
    }

    /**
     * Every type ends grounded with no vertical speed; type 76 also stops horizontally.
     */
    public void onAnimationEnd() {
        this.velY = 0;
        switch (this.type) {
            case 76:
                this.velX = 0;
                break;
        }
        this.onGround = true;
    }

    private static final int ACTION_NONE = -1;
    private static final int ACTION_ATTACK = 0;
    private static final int ACTION_INTERACT = 4;
    private static final int ACTION_ATTACK_W_MOVE = 5;

    private static final int ACTION_ATTACK2 = 1;
    private static final int ACTION_ATTACK3 = 2;
    private static final int ACTION_ATTACK4 = 3;

    /**
     * Setting the same action again leaves animTick alone, so calling this every tick does not
     * restart the marker animation.
     */
    private void setMarker(int action) {
        if (this.actionType != action) {
            this.animTick = 0;
            this.actionType = action;
        }
    }

    public void paint(final Graphics g, final int camX, final int camY) {
        // Nothing is drawn while GameCanvas.verifyChecksum12() returns true.
        if (GameCanvas.verifyChecksum12()) {
            return;
        }
        super.paint(g, camX, camY);

        if (this.type != TYPE_DECOR && this.type != TYPE_ENDING_TRIGGER && this.type != TYPE_ITEM_DROP) {
            // ACTION_NONE is -1, so only a set marker is drawn: the cell actionType of sprite 23,
            // 8 px above boxTop. animTick advances one part per paint and wraps at that cell's
            // part count.
            if (this.actionType >= 0) {
                SpriteData.getSprite(23).drawCell(g, (this.posX >> 10) - camX, (this.posY >> 10) + this.boxTop - 8 - camY, this.actionType, this.animTick, 0);
                this.animTick = (this.animTick + 1) % SpriteData.getSprite(23).getCellPartCount(this.actionType);
            }
        }

        if (this.type == TYPE_ITEM_DROP) {
            if (this.pickState == 1) {
                // Drawn 120 px above the actor; animFrame wraps at the part count of cell 2.
                SpriteData.getSprite(16).drawCell(g, (this.posX >> 10) - camX, (this.posY >> 10) - camY - 120, 2, this.animFrame, 0);
                this.animFrame = (this.animFrame + 1) % SpriteData.getSprite(16).getCellPartCount(2);
            }
        }

        switch (this.type) {
            case 52:
                // In mode 6, type 52 draws only sprite 78 and returns before any effect.
                if (this.mode == 6) {
                    SpriteData.getSprite(78).drawCell(g, (this.posX >> 10) - camX, (this.posY >> 10) - camY + 3, 0 | this.frameGroup, 0, 0);
                    return;
                }
                // Outside mode 6, type 52 draws no effect.
                break;
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 60:
            case 61:

            case 65:
            case 67:
            case 85:
            case 86:
                // Draws cell effectId at effectX and the actor's y, advancing effectFrame by one
                // part each paint. An effectId of -1 turns the effect off.
                if (this.effectId != -1) {
                    final int drawX = (this.effectX >> 10) - camX;
                    final int drawY = (this.posY >> 10) - camY;
                    this.sprite.drawCell(g, drawX, drawY, this.effectId, this.effectFrame, 0);
                    this.effectFrame = (this.effectFrame + 1) % this.sprite.getCellPartCount(this.effectId);
                }
                break;
            case 82:
                // Type 82 draws its effect at posX rather than effectX.
                if (this.effectId != -1) {
                    this.sprite.drawCell(g, (this.posX >> 10) - camX, (this.posY >> 10) - camY, this.effectId, this.effectFrame, 0);
                    return;
                }
                break;
        }
    }
}
