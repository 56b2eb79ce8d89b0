/*
 * Runs one loaded map level. It loads the level's tile map, event records, actor records and
 * per-cell spawn lists in steps, keeps pooled actors in a static slot table, and drives each frame
 * through tick and paint. tick does whatever the static sceneState selects: running the event
 * records of the camera's cell, updating actors, following the camera, and spawning or releasing
 * actors as the camera crosses cells. paint draws the matching screen, and several paint cases
 * move sceneState on once an iris or fade finishes. Events entered by the focus actor start
 * scripts, level changes, key markers, chases and waves of units, and many hand a position to
 * setTouch for the next applySpawn. The tables are static and shared through the single instance
 * that load builds; resetScene fills slot 0, which getPlayer and collectSprites read, and dispose
 * frees the tables again.
 */
package com.obvilio.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.SpriteData;
import com.obvilio.engine.TileMap;
import com.obvilio.s2nparser.ScriptParser;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.GraphicsUtil;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * All actor, event and cell tables are static, so every GameScene shares them; load keeps the
 * single instance in the static instance field, and several methods below reach that same object
 * through it.
 */
public class GameScene {
    public boolean ready;
    protected boolean hidden;
    protected int mode;
    /**
     * One pool of reusable actors per sprite id, indexed by the id read from the pool table;
     * createPool fills each entry at most once.
     */
    private static Actor[][] actorPools;
    /**
     * One flag per actor record, set by releaseSprite; it stops getSpriteByDef from bringing that
     * record's actor back when its cell is entered again.
     */
    private static boolean[] consumed;
    /**
     * One flag per event record. While it is true, checkEvent does not run the event again on
     * entry, and leaving the trigger calls handleEvent once.
     */
    private static boolean[] eventActive;
    /**
     * Slot table of live actors. Slots below actorCount belong to the actor record of the same
     * index; the 20 slots above are for actors made at run time with no record. Slot 0 is read as
     * the player.
     */
    public static Actor[] actors;
    /**
     * Every actor collected this frame, reordered for drawing by drawSpriteLayers; only the first
     * drawCount entries are valid.
     */
    private static Actor[] drawList;
    /**
     * Scratch lists that collectSprites fills by each actor's getFlag value; flag 1 actors update
     * first, flag -1 actors last, all others in between.
     */
    private static Actor[] frontList;
    private static Actor[] backList;
    private static Actor[] middleList;
    /**
     * Buffer of record ids that updateCell queues while comparing old and new cell lists, then
     * spawns; it has room for 40 ids per cell change.
     */
    private static byte[] pendingSpawns;
    /**
     * Rows of sprite id and pool size read from the level entry, one per pool; only the first
     * poolCount rows are valid.
     */
    private static int[][] poolTable;
    /**
     * Raw event records. Each has a 22-byte head, with the type in byte 0 and the trigger
     * rectangle in bytes 14 to 21, followed by type-specific bytes from offset 22.
     */
    public static byte[][] events;
    /**
     * Raw actor records, each at least 7 bytes; byte 0 is the pool index that getSpriteByDef takes
     * the actor from.
     */
    public static byte[][] actorData;
    private int cellCount;
    /**
     * Size in pixels of one map cell. The map is split into a grid of these cells, and each cell
     * has its own event list and actor list.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Grid index of the cell the camera was in at the last update; updateCell compares the new
     * index against it.
     */
    private int currentCell;
    /**
     * Per grid cell, the ids of the event records checked each tick while the camera is in that
     * cell; null when the cell has none.
     */
    private static byte[][] cellEvents;
    /**
     * Per grid cell, the ids of the actor records that live while the camera is in that cell, kept
     * in ascending order for the merge in updateCell.
     */
    private static byte[][] cellActors;
    protected static int initialCount;
    public static int actorCount;
    private static int drawCount;
    private static int poolCount = 0;
    /**
     * Entry number given to the last load that finished; -1 until one does.
     */
    public static int loadParam = -1;
    /**
     * Selects what tick and paint do this frame. Some states hand over by themselves: 15, 16, 17
     * and 18 step the iris transition back to 0, 6 goes to 7, and 10 goes to 11.
     */
    public static int sceneState;
    /**
     * Actor record ids that every resetScene spawns, whatever cell the camera starts in.
     */
    private static byte[] initialActors;
    protected GameScreen screen;
    // The same screen as screen, under the name the script handler reads.
    GameScreen state;
    private TileMap tileMap;
    private Actor focus;
    /**
     * Step counter shared by load and advanceLoading; each call does the work of the current step
     * and then moves the counter on.
     */
    public static int loadStep;
    private int tickCount;
    /**
     * Dialogue text that paint state 5 wraps into textLines for paintDialog.
     */
    public StringBuffer textBuffer = new StringBuffer("");
    public String[] textLines;
    /**
     * Per-line tag values from gameLogic.tagValues, passed to drawLines together with the lines.
     */
    private int[] lineInfo;
    public int portraitFrame;
    public int textDuration = 2;
    int lastState;
    public int visibleLines;
    protected ScriptParser script;
    /**
     * Chase settings copied from bytes 22 to 25 of a type 13 event and handed to the chaser actor.
     */
    public int chaseType;
    int chaseSpeed;
    int chaseRange;
    int chaseDelay;
    int chaseSpawned;
    /**
     * Left and right x of the type 13 trigger rectangle; whether the player stands between them
     * decides which side the chaser appears on.
     */
    public int chaseLeft;
    public int chaseRight;
    public GameCanvas camera;
    public int chaseMode;
    /**
     * Key marker for type 11 and 12 events: an icon at markerX/markerY waiting for markerKey.
     * markerDelay is the number of ticks it stays after the key; a delay below 0 ends it at once.
     */
    private boolean markerShown;
    private boolean markerDone;
    private int markerKey;
    private int markerX;
    private int markerY;
    private int markerDelay;
    private int markerFrame;
    private int markerEvent;
    /**
     * Ids of events whose marker key was pressed or whose script startMove started. After
     * clearDone, unused entries hold -1, so event 0 is not matched by accident.
     */
    private int[] doneEvents = new int[8];
    private int doneCount;
    private StringBuffer messageBuffer = new StringBuffer("");
    /**
     * Jump request from a type 9 event. tick clears it at its start, so applyPosition acts only on
     * a request made since the current tick began.
     */
    private boolean jumpPending;
    private int jumpTarget;
    private int jumpX;
    private int jumpY;
    /**
     * Pending spawn point for the focus, in the actors' fixed point (pixels shifted left by 10),
     * plus a facing; setTouch sets it and applySpawn uses it once.
     */
    private static int spawnX;
    private static int spawnY;
    private static boolean spawnPending;
    private static int spawnFacing;
    private static GameScene instance;
    /**
     * Stream of the level entry, open from load step 3 until step 13 closes it.
     */
    private static InputStream input;
    private static int mapType;
    public ScriptCommandHandler scripts;
    protected int counter;
    protected int lastCount;
    /**
     * Combo count, shown by drawCountdown once it reaches 3; comboTimeout counts the idle ticks
     * left before the combo resets.
     */
    private int combo;
    public boolean comboEnabled;
    /**
     * While set, tickCountdown adds bonusStep to the combo for bonusTicks more ticks.
     */
    private boolean comboBonus;
    private int bonusStep;
    private int bonusTicks;
    public int maxCombo;
    public boolean comboRaised;
    private int comboTimeout;
    /**
     * Screen-space corner lists of the beam's inner and outer rectangles, filled as polygons; they
     * are null when no beam is running.
     */
    private int[] innerX;
    private int[] innerY;
    private int[] outerX;
    private int[] outerY;
    /**
     * beamGrow is the width added on each side this frame, beamPulses counts finished widenings,
     * and beamPhase is the current step of the sequence in drawBeamFrame.
     */
    private int beamGrow = 0;
    private int beamPulses = 0;
    private int beamPhase = 0;
    private int beamHalfWidth;
    private int beamGlow;
    private StringBuffer taskBuffer = new StringBuffer("");
    /**
     * Row of the next task line; drawStats restarts it at 0 on each call.
     */
    int taskRow = 0;
    /**
     * Bar timer. Phase 0 shows the bar steadily until tick 40, phase 1 blinks it until tick 50,
     * and then it hides.
     */
    private int barPhase;
    private boolean barShown;
    private int barMax;
    private int barValue;
    private int barTicks;
    public boolean darkScreen;
    /**
     * Corners of a 240 by 320 rectangle covering the whole screen, filled by fillWipe.
     */
    int[] fadeX = {0, 240, 240, 0};
    int[] fadeY = {0, 0, 320, 320};
    /**
     * Alpha of the next wipe frame; it rises by 13 each frame until it passes 255.
     */
    int fadeAlpha = 0;
    /**
     * 0 means no wipe and any other value makes drawWipe run. The value 2 also stops
     * drawBackground from painting the tile map once the screen is fully black.
     */
    int fadeMode;
    int viewBottom = 270;
    int marginTop = 30;
    int marginSide = 10;
    int boxHeight = 90;
    int panelOffset = 70;
    private static final int[] GRADIENT_COLORS;
    private static final int[] GRADIENT_STOPS;
    /**
     * Key prompt above the player's head, set by startFade. While it is shown, tick clears every
     * key but promptKey, and promptAnswered becomes true when promptKey is pressed.
     */
    public boolean keyPromptShown;
    private int promptKey;
    public boolean promptAnswered;
    /**
     * Names that getMonsterName picks from by monster id.
     */
    private static final String[] MONSTER_NAMES;
    /**
     * Wave of units started by a type 1 event: the units spawned so far, each one's countdown to
     * replacement, and how many must still end before the wave is over.
     */
    private BattleUnit[] spawnUnits;
    private int spawnType;
    private int spawnRemaining;
    private int unitY;
    private int unitKind;
    private int unitLevel;
    private boolean spawning;
    private int spawnedCount;
    /**
     * Ticks each wave unit waits, once its canCombo is true, before it is replaced; every entry
     * starts at 20.
     */
    private int[] respawnDelays;
    /**
     * Quest id that ends a chase once it becomes the first equipped id; checkGoal tests it while
     * goalWatch is set.
     */
    private int goalQuest;
    public boolean goalWatch;
    /**
     * Scroll state of the full-screen story text drawn in state 23.
     */
    private int scrollOffset;
    private int textStage;
    private int textHold;
    /**
     * Set to 1 by showText, and to 2 once the story text has scrolled and its hold has run out.
     */
    public int nextScene;
    String storyText;

    static {
        // Sized for 100 pool ids; loadPools never reads past entry 100 of poolTable.
        GameScene.actorPools = new Actor[100][];
        GameScene.poolTable = new int[100][2];
        GameScene.pendingSpawns = new byte[40];
        GameScene.instance = null;
        GameScene.input = null;
        GameScene.mapType = 1;
        GRADIENT_COLORS = new int[]{1943035, 3517945, 4962042, 6930678, 7719166, 9621751};
        GRADIENT_STOPS = new int[]{18, 32, 45, 60, 72, 110};
        MONSTER_NAMES = new String[]{"\u725b\u9b54\u738b", "\u6301\u67aa\u5929\u5175", "\u8759\u8760\u602a",
                "\u6301\u5251\u864e\u602a", "\u7389\u5154", "\u54ee\u5929\u72ac", "\u718a\u602a", "\u77f3\u5934\u602a",
                "\u516d\u8033\u7315\u7334", "\u4e8c\u90ce\u795e", "\u6301\u5200\u864e\u602a",
                "\u6301\u65a7\u864e\u602a", "\u6301\u6208\u5929\u5175", "\u6301\u621f\u5929\u5175",
                "\u72d0\u72f8\u7cbe", "\u767d\u9aa8\u7cbe", "\u8718\u86db\u7cbe", "\u795e\u79d8\u602a\u7269"};
    }

    /**
     * load calls this as its last step; it resets the tile map unless Gate.isClosed is true.
     */
    public void update() {
        if (Gate.isClosed()) return;
        this.tileMap.reset();
    }
    public void setFocus(final Actor actor) {
        this.focus = actor;
    }
    public final Actor getFocus() {
        return this.focus;
    }
    /**
     * Slot 0 is read as the player and cast to Fighter; null while Gate.isClosed is true.
     */
    public final Fighter getPlayer() {
        if (Gate.isClosed()) return null;
        return (Fighter) GameScene.actors[0];
    }
    public final Fighter getHero() {
        return this.getPlayer();
    }
    public final int getMapWidth() {
        return this.tileMap.getPixelWidth();
    }
    public final int getMapHeight() {
        return this.tileMap.getPixelHeight();
    }
    public final GameScreen getState() {
        return this.screen;
    }
    public final TileMap getEngine() {
        return this.tileMap;
    }
    /**
     * Returns the draw list and writes its valid length into i[0], because a Java method cannot
     * return a second value.
     */
    public final Actor[] getDrawList(final int[] i) {
        i[0] = GameScene.drawCount;
        return GameScene.drawList;
    }
    private final void runCellSprites() {
        // Runs the enter and leave check of every event listed for the current camera cell.
        if (GameScene.cellEvents[this.currentCell] != null) {
            for (int i = 0; i < GameScene.cellEvents[this.currentCell].length; ++i) this.checkEvent(GameScene.cellEvents[this.currentCell][i]);
        }
    }
    private final void collectSprites() {
        GameScene.drawCount = 0;
        int paintCount_front = 0;
        int paintCount_back = 0;
        int paintCount_middle = 0;
        final int person = 0;
        // Skips the whole frame: drawCount is already 0, so no actor is updated or drawn while the
        // player is a blocking target, holds its signal and the script lock is 1.
        if (GameScene.actors[person].isBlockingTarget(GameScene.actors[person]) && GameScene.actors[person].signalHeld && GameScreen.scriptLock == 1) return;
        // Each non-null slot goes into the draw list and into one of the three update lists by its
        // getFlag value.
        for (int i = 0; i < GameScene.actors.length; ++i) {
            if (GameScene.actors[i] != null) {
                GameScene.drawList[GameScene.drawCount++] = GameScene.actors[i];
                switch (GameScene.actors[i].getFlag()) {
                case -1:
                    GameScene.backList[paintCount_back++] = GameScene.actors[i];
                    break;
                case 1:
                    GameScene.frontList[paintCount_front++] = GameScene.actors[i];
                    break;
                default:
                    GameScene.middleList[paintCount_middle++] = GameScene.actors[i];
                    break;
                }
            }
        }
        // Updates run on the front list first, then middle, then back. Inactive actors, and those
        // that screen.isRecorded reports for this level, are skipped.
        for (int i = 0; i < paintCount_front; ++i)
            if (GameScene.frontList[i].active && !this.screen.isRecorded(-1, GameScreen.levelIndex, GameScene.frontList[i].spawnId)) {
                // An actor for which isBlockingTarget is true stays frozen while its hitFlash
                // timer is nonzero; other actors update on every pass.
                if (GameScene.frontList[i].isBlockingTarget(GameScene.frontList[i])) {
                    if (GameScene.frontList[i].hitFlash == 0) {
                        GameScene.frontList[i].update();
                        GameScene.frontList[i].advanceFrame();
                    }
                } else {
                    GameScene.frontList[i].update();
                    GameScene.frontList[i].advanceFrame();
                }
            }
        for (int i = 0; i < paintCount_middle; ++i)
            if (GameScene.middleList[i].active && !this.screen.isRecorded(-1, GameScreen.levelIndex, GameScene.middleList[i].spawnId)) {
                if (GameScene.middleList[i].isBlockingTarget(GameScene.middleList[i])) {
                    if (GameScene.middleList[i].hitFlash == 0) {
                        GameScene.middleList[i].update();
                        GameScene.middleList[i].advanceFrame();
                    }
                } else {
                    GameScene.middleList[i].update();
                    GameScene.middleList[i].advanceFrame();
                }
            }
        for (int i = 0; i < paintCount_back; ++i)
            if (GameScene.backList[i].active && !this.screen.isRecorded(-1, GameScreen.levelIndex, GameScene.backList[i].spawnId)) {
                if (GameScene.backList[i].isBlockingTarget(GameScene.backList[i])) {
                    if (GameScene.backList[i].hitFlash == 0) {
                        GameScene.backList[i].update();
                        GameScene.backList[i].advanceFrame();
                    }
                } else {
                    GameScene.backList[i].update();
                    GameScene.backList[i].advanceFrame();
                }
            }
    }
    private final void updateCamera() {
        final Actor focus = this.getFocus();
        // The host moves the camera toward the focus given the map size; updateCell then spawns or
        // releases the actors of any new cell.
        this.screen.getHost().updateCamera(focus, this.getMapWidth(), this.getMapHeight());
        this.updateCell();
    }
    private void prepareFocus() {
        // Moves the focus to the pending spawn point first, so the camera below snaps straight to
        // it instead of scrolling across the map.
        this.applySpawn();
        // The camera is set directly from the focus's draw position for the view size.
        this.getCamera().cameraX = this.focus.getDrawX(this.getCamera().viewWidth);
        this.getCamera().cameraY = this.focus.getDrawY(this.getCamera().viewHeight);
        this.getEngine().reset();
        this.updateCamera();
        // Events of the cell the focus landed in run at once, so a spawn point inside a trigger
        // fires in the same tick.
        this.runCellSprites();
    }
    public final void tick() {
        ++this.tickCount;
        // The marker key and delay are handled first. Then the jump request from the last tick is
        // dropped, and the running script advances one step before the scene state is handled.
        this.updateMarker();
        this.clearPosition();
        this.checkScript();
        // While the prompt waits, every key other than promptKey is cleared, so nothing else
        // reacts to it.
        if (this.keyPromptShown) {
            if (this.isKeyPressed(this.promptKey)) {
                this.keyPromptShown = false;
                this.promptAnswered = true;
            } else {
                this.screen.getHost().clearKey();
                this.screen.getHost().resetInput();
            }
        }
        // States 0, 21 and 22 run full play. The second group updates events, actors and camera
        // but skips waves, combo and goal checks. States 5 to 8 only run events and follow the
        // camera.
        switch (GameScene.sceneState) {
        case 0:
        case 21:
        case 22: {
            this.runCellSprites();
            this.collectSprites();
            this.updateCamera();
            this.updateProjectiles();
            this.updateCountdown();
            this.checkGoal();
            this.screen.gameLogic.tickCooldowns();
            this.screen.gameLogic.tickFlash();
            break;
        }
        case 4:
        case 9:
        case 15:
        case 17:
        case 19:
        case 20:
        case 24: {
            this.runCellSprites();
            this.collectSprites();
            this.updateCamera();
            break;
        }
        case 5:
        case 6:
        case 7:
        case 8: {
            this.runCellSprites();
            this.updateCamera();
            break;
        }
        // Middle of the iris transition. The screen is fully closed here, so the focus jumps to
        // its new spawn point, and the iris is centred on the player's new screen position for
        // paint state 17 to open.
        case 16: {
            this.prepareFocus();
            this.collectSprites();
            this.updateCamera();
            this.updateCountdown();
            GraphicsUtil.setIrisCenter(5, this.getPlayer().posX - this.getCamera().cameraX, this.getPlayer().posY - this.getCamera().cameraY);
            GameScene.sceneState = 17;
            break;
        }
        // The iris is fully open, so play resumes.
        case 18: {
            GameScene.sceneState = 0;
            break;
        }
        default:
            break;
        }
    }
    public final void paint(final Graphics g) {
        if (GameScene.sceneState != this.lastState) this.lastState = GameScene.sceneState;
        // Screen state 4 blanks the whole 240 by 320 screen to black instead of drawing the scene.
        if (this.screen.state == 4) {
            GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
            return;
        }
        switch (GameScene.sceneState) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 20:
        case 21:
        case 22: {
            // The call order gives the layering: tiles, actors, hit and status effects, flash,
            // combo number, HUD, and the bar on top.
            this.drawBackground(g);
            this.drawSpriteLayers(g);
            GameScene.instance.getState().gameLogic.drawHitEffect(g);
            GameScene.instance.getState().gameLogic.drawEffects(g);
            GameScene.instance.getState().gameLogic.drawStatusEffects(g, this.getPlayer().posX, this.getPlayer().posY);
            GameScene.instance.getState().gameLogic.drawFlash(g);
            this.drawCountdown(g);
            this.screen.drawHud(g);
            this.drawBar(g);
            break;
        }
        case 4: {
            this.paintDialog(g);
            break;
        }
        // Prepares a dialogue and draws nothing this frame. It wraps textBuffer to the text-area
        // width and sets how many lines fit in 48 pixels, for example 3 for a 16-pixel font.
        case 5: {
            final int width = this.screen.getTextAreaWidth();
            this.textLines = null;
            this.lineInfo = null;
            this.textLines = this.screen.gameLogic.wrapText(this.textBuffer.toString(), g.getFont(), width);
            this.visibleLines = 48/g.getFont().getHeight();
            this.lineInfo = this.screen.gameLogic.tagValues();
            GameScene.instance.lastCount = 0;
            this.screen.engineCanvas.resetInput();
            break;
        }
        case 6: {
            GameScene.sceneState = 7;
            break;
        }
        case 7: {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            break;
        }
        // With darkScreen set, the scene is replaced by a black screen.
        case 9: {
            if (!this.darkScreen) {
                this.drawBackground(g);
                this.drawSpriteLayers(g);
                this.screen.drawHud(g);
                break;
            }
            GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
            break;
        }
        case 10: {
            GameScene.sceneState = 11;
            break;
        }
        case 12: {
            this.drawBackground(g);
            this.drawSpriteLayers(g);
            this.screen.drawHud(g);
            this.screen.gameLogic.renderMenu(g);
            break;
        }
        case 13: {
            this.drawBackground(g);
            this.drawSpriteLayers(g);
            this.screen.drawHud(g);
            this.screen.gameLogic.paintState(g);
            break;
        }
        case 14: {
            this.drawBackground(g);
            this.drawSpriteLayers(g);
            this.screen.drawHud(g);
            this.screen.gameLogic.drawEquipScreen(g);
            break;
        }
        case 15: {
            this.drawBackground(g);
            this.drawSpriteLayers(g);
            this.drawCountdown(g);
            this.screen.drawHud(g);
            // Once drawIrisClose reports the iris shut, tick state 16 moves the focus.
            if (GraphicsUtil.drawIrisClose(g)) GameScene.sceneState = 16;
            break;
        }
        case 17: {
            this.drawBackground(g);
            this.drawSpriteLayers(g);
            this.drawCountdown(g);
            this.screen.drawHud(g);
            if (GraphicsUtil.drawIrisOpen(g)) GameScene.sceneState = 18;
            break;
        }
        case 19: {
            this.drawBackground(g);
            this.drawSpriteLayers(g);
            this.drawCountdown(g);
            this.screen.drawHud(g);
            if (GraphicsUtil.drawIrisClose(g)) {
                this.getState().state = 8;
                GameScreen.scriptLock = 0;
                this.screen.stopSound(false);
            }
            break;
        }
        case 23: {
            this.drawText(g);
            break;
        }
        default:
            break;
        }
    }
    private void paintDialog(final Graphics g) {
        if (!this.darkScreen) {
            this.drawBackground(g);
            this.drawSpriteLayers(g);
        } else GraphicsUtil.fillRect(g, 0, 0, 240, 270, 0);
        // Default text colour; on levels 14 and 17 it changes to white unless darkScreen is set.
        int c = 3348998;
        final int x = 15;
        // Three nested rectangles, each one pixel inside the last, frame the portrait. They are
        // sized from frame 0 of menuSprite plus 5, 3 and 1.
        if (GameScreen.levelIndex != 14 && GameScreen.levelIndex != 17 || this.darkScreen) {
            this.screen.drawBottomPanel(g);
            g.setClip(0, 0, 240, 320);
            g.setColor(549758);
            g.drawRect(x - 1, 320 - GameScreen.panelHeight + x - 1, this.screen.menuSprite.getFrameIndices(0) + 5, this.screen.menuSprite.getFrameDurations(0) + 5);
            g.setColor(9829886);
            g.drawRect(x, 320 - GameScreen.panelHeight + x, this.screen.menuSprite.getFrameIndices(0) + 3, this.screen.menuSprite.getFrameDurations(0) + 3);
            g.setColor(0);
            g.drawRect(x + 1, 320 - GameScreen.panelHeight + x + 1, this.screen.menuSprite.getFrameIndices(0) + 1, this.screen.menuSprite.getFrameDurations(0) + 1);
        } else {
            this.screen.clearHud(g);
            c = 16777215;
        }
        final Sprite portrait = this.screen.menuSprite;
        portrait.paintLayer(g, x + 2, 320 - GameScreen.panelHeight + x + 2, this.portraitFrame, 0, 0);
        // The clip keeps the dialogue text within the top 270 pixels.
        g.setClip(0, 0, 240, 270);
        final int xOffset = this.screen.getListHeight();
        final int yOffset = 53;
        this.screen.gameLogic.drawLines(g, this.textLines, xOffset, 320 - yOffset, this.screen.getTextAreaWidth(), this.screen.fontLine*2, this.lastCount, 320 - yOffset, false, 0, this.lineInfo, c);
    }
    public void loadScript(final int i) {
        // Any index but -1 fetches that script and switches to state 20, which checkScript keeps
        // only while a script runs; -1 just drops the current script.
        if (i != -1) {
            this.script = null;
            this.script = this.scripts.getScript(i);
            GameScene.sceneState = 20;
        } else this.script = null;
    }
    public final void reloadScripts() {
        if (Gate.isClosed()) return;
        this.script = null;
        // Builds a path such as /res/script3.bin for level 3 and loads each of its MAX_MAPS
        // scripts into the handler.
        final StringBuffer sb = new StringBuffer("/res/script").append(GameScreen.levelIndex).append(".bin");
        for (int i = 0; i < ScriptCommandHandler.MAX_MAPS; ++i)
            this.scripts.loadScript(sb.toString(), i);
    }
    private final void checkScript() {
        if (this.script != null) {
            // execute returns true when the script has finished; input is then released to the
            // player.
            if (this.script.execute()) {
                this.script = null;
                this.screen.releaseInput();
            }
        } else {
            // With no script running, the screen is forced to state 5. Any scene state outside
            // play and the iris sequence falls back to 0 on that tick, so menu and dialogue states
            // last only while their script runs.
            if (this.screen.state != 5) this.screen.state = 5;
            if (GameScene.sceneState != 0 && GameScene.sceneState != 16 && GameScene.sceneState != 15 && GameScene.sceneState != 17 && GameScene.sceneState != 18 && GameScene.sceneState != 19 && GameScene.sceneState != 21 && GameScene.sceneState != 22) GameScene.sceneState = 0;
        }
    }
    public final void drawBackground(final Graphics g) {
        if (this.fadeMode != 2) this.tileMap.paint(g);
    }
    public final void drawSpriteLayers(final Graphics g) {
        // Sorted by palette first, then by posY, so within a palette actors further down the
        // screen draw over those above them.
        this.sortSprites(GameScene.drawList, GameScene.drawCount);
        final GameCanvas host = this.screen.getHost();
        final int x = host.cameraX >> 10;
        final int y = host.cameraY >> 10;
        boolean b = false;
        for (int i = 0; i < GameScene.drawCount; ++i) {
            if (GameScene.drawList[i].active && !this.screen.isRecorded(-1, GameScreen.levelIndex, GameScene.drawList[i].spawnId)) {
                // The wipe is drawn once, just before the first active actor with a palette above
                // 1. It darkens the tiles and lower-palette actors but not those actors.
                if (GameScene.drawList[i].palette > 1 && !b) {
                    b = true;
                    this.drawWipe(g);
                }
                GameScene.drawList[i].paint(g, x, y);
            }
        }
        // A second pass draws the overlays after all bodies, so no body covers another actor's
        // overlay.
        for (int i = 0; i < GameScene.drawCount; ++i) {
            if (GameScene.drawList[i].active && !this.screen.isRecorded(-1, GameScreen.levelIndex, GameScene.drawList[i].spawnId)) GameScene.drawList[i].drawOverlay(g, x, y);
        }
        // The key marker and the key prompt share markerX, markerY and markerFrame; startFade
        // overwrites them.
        this.drawMarker(g, this.markerShown, this.markerX, this.markerY, this.markerKey);
        this.drawMarker(g, this.keyPromptShown, this.markerX, this.markerY, this.promptKey);
    }
    public int getSpriteCount() {
        return GameScene.drawList.length;
    }
    public final void resetScene() {
        GameScene.sceneState = 0;
        this.darkScreen = false;
        this.comboRaised = false;
        this.resetMode();
        this.screen.resetMessages();
        this.stopBar();
        this.clearDone();
        this.keyPromptShown = false;
        this.markerShown = false;
        // Pools, flags and slot tables are cleared before the initial actors spawn, so the focus
        // below is taken from slot 0 of a fresh table.
        for (int i = 0; i < GameScene.actorPools.length; ++i)
            for (int j = 0; GameScene.actorPools[i] != null && j < GameScene.actorPools[i].length; ++j)
                GameScene.actorPools[i][j].active = false;
        for (int i = 0; i < GameScene.consumed.length; ++i)
            GameScene.consumed[i] = false;
        for (int i = 0; i < GameScene.eventActive.length; ++i)
            GameScene.eventActive[i] = false;
        for (int i = 0; i < GameScene.actors.length; ++i)
            GameScene.actors[i] = null;
        for (int i = 0; i < GameScene.frontList.length; ++i) {
            GameScene.frontList[i] = null;
            GameScene.backList[i] = null;
            GameScene.middleList[i] = null;
        }
        for (int i = 0; i < GameScene.drawList.length; ++i)
            GameScene.drawList[i] = null;
        for (int i = 0; i < GameScene.initialActors.length; ++i)
            this.getSpriteByDef(-1, GameScene.initialActors[i]);
        this.setFocus(GameScene.actors[0]);
        // Save data is applied before the spawn point, and the spawn point before the camera
        // starts, so the camera begins at the final position.
        this.screen.applyLoadedGame();
        this.applySpawn();
        final GameCanvas host = this.screen.getHost();
        host.startCamera(GameScene.actors[0], this.getMapWidth(), this.getMapHeight());
        final int startCameraX = host.cameraX >> 10;
        final int startCameraY = host.cameraY >> 10;
        this.tileMap.setScroll(startCameraX, startCameraY);
        // index of the map cell under the camera
        final int cell = startCameraY/this.cellHeight*(this.tileMap.getPixelWidth()/this.cellWidth) + startCameraX/this.cellWidth;
        // Actors of the starting cell spawn here; after this, updateCell handles each cell change.
        for (int i = 0; GameScene.cellActors[cell] != null && i < GameScene.cellActors[cell].length; ++i)
            this.getSpriteByDef(-1, GameScene.cellActors[cell][i]);
        // Any running script restarts from its beginning.
        if (this.script != null) this.script.reset();
        this.currentCell = cell;
        this.resetCounter();
        this.ready = false;
        this.resetCountdown();
        // Done last, so the intro script of level 14 or 17 starts on top of a fully reset scene.
        this.checkIntro();
    }
    public final void updateCell() {
        final GameCanvas host = this.screen.getHost();
        final int cameraX = host.cameraX >> 10;
        final int cameraY = host.cameraY >> 10;
        this.tileMap.setScroll(cameraX, cameraY);
        // For example, with 240 by 270 cells on a 960-pixel-wide map, a camera at (500, 300) is in
        // row 1, column 2, so cell 1*4 + 2 = 6.
        final int cell = cameraY/this.cellHeight*(this.tileMap.getPixelWidth()/this.cellWidth) + cameraX/this.cellWidth;
        // Nothing changes while the camera stays in the same cell.
        if (cell == this.currentCell) return;
        int oldIndex = 0;
        int newIndex = 0;
        int count = 0;
        // both id lists are sorted: actors only in the old cell leave, actors only in the new cell spawn
        while (GameScene.cellActors[this.currentCell] != null && GameScene.cellActors[cell] != null && oldIndex < GameScene.cellActors[this.currentCell].length && newIndex < GameScene.cellActors[cell].length) {
            final byte b = GameScene.cellActors[this.currentCell][oldIndex];
            final byte b2 = GameScene.cellActors[cell][newIndex];
            // An id found only in the old list is told to leave through handleSceneSignal. For
            // example, old [2,5,9] and new [5,7]: 2 leaves, 5 stays, 7 is queued, and the tail
            // loop below makes 9 leave.
            if (b < b2) {
                if (GameScene.actors[b] != null) GameScene.actors[b].handleSceneSignal();
                ++oldIndex;
            } else if (b > b2) GameScene.pendingSpawns[count++] = GameScene.cellActors[cell][newIndex++];
            else {
                ++oldIndex;
                ++newIndex;
            }
        }
        // Whatever remains of the old list leaves; this also covers a new cell that has no list.
        while (GameScene.cellActors[this.currentCell] != null && oldIndex < GameScene.cellActors[this.currentCell].length) {
            if (GameScene.actors[GameScene.cellActors[this.currentCell][oldIndex]] != null) GameScene.actors[GameScene.cellActors[this.currentCell][oldIndex]].handleSceneSignal();
            ++oldIndex;
        }
        // The remaining new ids are queued, except id 0.
        while (GameScene.cellActors[cell] != null && newIndex < GameScene.cellActors[cell].length) {
            if (GameScene.cellActors[cell][newIndex] != 0) GameScene.pendingSpawns[count++] = GameScene.cellActors[cell][newIndex];
            ++newIndex;
        }
        // Spawns come after all leave signals, and getSpriteByDef skips records that are already
        // consumed.
        for (int n2 = 0; n2 < count; ++n2)
            this.getSpriteByDef(-1, GameScene.pendingSpawns[n2]);
        this.currentCell = cell;
    }
    private final void checkEvent(final byte b) {
        ResourceReader.bytesToInt(GameScene.events[b], 2, 2);
        ResourceReader.bytesToInt(GameScene.events[b], 4, 2);
        // Trigger rectangle from bytes 14 to 21, two bytes per coordinate; only this rectangle
        // decides whether the focus is inside.
        final int x1 = ResourceReader.bytesToInt(GameScene.events[b], 14, 2);
        final int y1 = ResourceReader.bytesToInt(GameScene.events[b], 16, 2);
        final int x2 = ResourceReader.bytesToInt(GameScene.events[b], 18, 2);
        final int y2 = ResourceReader.bytesToInt(GameScene.events[b], 20, 2);
        ResourceReader.bytesToInt(GameScene.events[b], 0, 1);
        // Entering runs the event if it is not active; leaving calls handleEvent if it is. Types
        // that never set eventActive therefore run again on each tick the focus stays inside,
        // which is how types 8 and 10 wait for their key.
        if (this.getFocus().overlaps(x1, y1, x2, y2)) {
            if (!GameScene.eventActive[b]) this.runEvent(b);
        } else if (GameScene.eventActive[b]) this.handleEvent(b);
    }
    public Actor getSpriteByDef(final int type, final int id) {
        // A non-negative type picks a pool directly; a negative type takes the pool from byte 0 of
        // actor record id. A negative id puts the actor in the first free run-time slot; otherwise
        // it goes into slot id.
        if (type < 0 && id < 0) return null;
        Actor actor = null;
        int n2;
        if (type < 0) n2 = GameScene.actorData[id][0];
        else n2 = type;
        if (GameScene.actorPools[n2] == null) return null;
        int n;
        // The first inactive actor of the pool is reused. If all of them are active, n reaches the
        // pool length and null is returned.
        for (n = 0; n < GameScene.actorPools[n2].length; ++n) {
            actor = GameScene.actorPools[n2][n];
            if (!actor.active) break;
        }
        if (n < GameScene.actorPools[n2].length) {
            if (id < 0) {
                // Run-time slots start at actorCount, so record slots are not taken here; null
                // when all slots above actorCount are in use.
                for (int i = GameScene.actorCount; i < GameScene.actors.length; ++i) {
                    if (GameScene.actors[i] == null) {
                        GameScene.actors[i] = actor.bindScene(this, i);
                        GameScene.actors[i].reset();
                        return actor;
                    }
                }
                return null;
            }
            // A record marked consumed by releaseSprite is not spawned again.
            if (!GameScene.consumed[id]) {
                GameScene.actors[id] = actor.bindScene(this, id);
                GameScene.actors[id].load(GameScene.actorData[id]);
                return actor;
            }
        }
        return null;
    }
    public final void addSprite(final Actor actor) {
        // Adds an actor to this frame's draw list only; collectSprites rebuilds the list from the
        // slot table on the next tick.
        GameScene.drawList[GameScene.drawCount++] = actor;
    }
    public final Actor getSprite(final int i) {
        if (GameScene.actors[i] != null && GameScene.actors[i].active) return GameScene.actors[i];
        return null;
    }
    public final void removeSprite(final int person) {
        if (GameScene.actors[person] == null) return;
        // Frees the slot without marking the record consumed, so the record can spawn again the
        // next time its cell is entered.
        GameScene.actors[person].active = false;
        GameScene.actors[person] = null;
    }
    public final void releaseSprite(final int person) {
        if (GameScene.actors[person] == null) return;
        GameScene.actors[person].active = false;
        // Unless isPastLimit is true, the record is marked consumed so its actor does not return.
        if (!GameScene.actors[person].isPastLimit()) GameScene.consumed[person] = true;
        GameScene.actors[person] = null;
    }
    public final void handleEvent(final int i) {
        // Called when the focus leaves an event that is still active.
        switch (ResourceReader.bytesToInt(GameScene.events[i], 0, 1)) {
        case 3: {
            this.scripts.logMissingActor(ResourceReader.bytesToInt(GameScene.events[i], 23, 1) + 100, 0);
            GameScene.eventActive[i] = false;
            break;
        }
        case 11: {
            // Leaving a type 11 area that screen.isEventUsed does not report makes it able to fire
            // again and hides its marker. Events in the done list stay active, so they do not run
            // again.
            if (!this.screen.isEventUsed(i)) {
                if (!this.isDone(i)) GameScene.eventActive[i] = false;
                if (this.markerEvent == i) this.clearMoving();
            }
            break;
        }
        default:
            break;
        }
    }
    public final void runEvent(final int i) {
        // Dispatches on the type in byte 0; runEvent does nothing while Gate.isLocked is true.
        if (Gate.isLocked()) return;
        switch (ResourceReader.bytesToInt(GameScene.events[i], 0, 1)) {
        // Type 1 starts a unit wave unless this event is already recorded for the level.
        case 1: {
            GameScreen.scriptLock = 0;
            if (!this.screen.isRecorded(i, GameScreen.levelIndex, -1)) this.enterZone(i);
            break;
        }
        case 5: {
            GameScene.eventActive[i] = true;
            break;
        }
        // Type 6 pins the camera target at its current position. It then triggers the unit in the
        // slot named by byte 22, if that slot holds a live actor; -1 means no unit.
        case 6: {
            GameScene.eventActive[i] = true;
            final GameCanvas host = this.screen.getHost();
            host.setTarget(host.cameraX, host.cameraY);
            final byte b5 = GameScene.events[i][22];
            if (b5 != -1) {
                final BattleUnit battleUnit = (BattleUnit) this.getSprite(b5);
                if (battleUnit != null) battleUnit.trigger();
            }
            break;
        }
        case 7: {
            this.enterStage(i);
            break;
        }
        // Type 8 acts when key code 4 is pressed while the player is idle. It checks the level and
        // quest limits in bytes 26 and 27, stores the destination, and starts the iris close of
        // state 15.
        case 8: {
            final int key = this.getCamera().getKeyCode();
            if (this.getPlayer().isIdleReady() && key == 4) {
                if (this.isEntryBlocked(i, 26, 27)) {
                    this.getCamera().clearKey();
                    this.getCamera().resetInput();
                    return;
                }
                // Each coordinate is the sum of two unsigned bytes, so it reaches up to 510 in
                // 16-pixel units; setTouch turns it into fixed point.
                GameScene.instance.setTouch((GameScene.events[i][22]&0xFF) + (GameScene.events[i][23]&0xFF), (GameScene.events[i][24]&0xFF) + (GameScene.events[i][25]&0xFF), 0);
                GameScene.sceneState = 15;
                this.getCamera().clearKey();
                this.getCamera().resetInput();
                GraphicsUtil.setIrisCenter(180, this.getPlayer().posX - this.getCamera().cameraX, this.getPlayer().posY - this.getCamera().cameraY);
            }
            break;
        }
        case 9: {
            // Type 9 queues a jump of the actor in slot byte 22 to the given position;
            // applyPosition carries the jump out.
            this.setPosition(GameScene.events[i][22], (GameScene.events[i][23]&0xFF) + (GameScene.events[i][24]&0xFF), (GameScene.events[i][25]&0xFF) + (GameScene.events[i][26]&0xFF));
            break;
        }
        // Type 10 changes level when key code 4 is pressed while the player is idle.
        case 10: {
            if (this.getCamera().getKeyCode() == 4 && this.getPlayer().isIdleReady()) {
                this.enterStage(i);
                this.getCamera().clearKey();
                this.getCamera().resetInput();
            }
            break;
        }
        case 11: {
            GameScene.eventActive[i] = true;
            if (!this.screen.isEventUsed(i)) this.startMove(i);
            break;
        }
        case 12: {
            if (!this.screen.isEventUsed(i)) this.startForcedMove(i);
            break;
        }
        case 13: {
            GameScene.eventActive[i] = true;
            // Skipped when byte 29 holds a quest id plus 1 that differs from the first equipped
            // id, or when the event is already recorded.
            if (GameScene.events[i][29] != 0 && this.screen.levelData.getEquippedId(0) != GameScene.events[i][29] - 1 || this.screen.isRecorded(i, GameScreen.levelIndex, -1)) break;
            this.camera = this.screen.getHost();
            this.chaseType = GameScene.events[i][22];
            this.chaseSpeed = GameScene.events[i][23];
            this.chaseDelay = GameScene.events[i][24];
            this.chaseRange = GameScene.events[i][25];
            final byte b2 = GameScene.events[i][26];
            // A byte 27 above 0 records the event in the first free bag slot, so resetFlags
            // commits it later.
            if (GameScene.events[i][27] > 0) {
                for (int j = 0; j < this.screen.bagSlots.length; ++j) {
                    if (this.screen.bagSlots[j] == 0) {
                        this.screen.bagSlots[j] = i;
                        break;
                    }
                }
            }
            final byte b3 = GameScene.events[i][28];
            this.chaseLeft = ResourceReader.bytesToInt(GameScene.events[i], 14, 2);
            this.chaseRight = ResourceReader.bytesToInt(GameScene.events[i], 18, 2);
            // A chaser is only created while chaseSpawned is 0, and chaseSpawned becomes 1 only
            // when the pool gives one.
            if (this.chaseSpawned == 0) {
                final ChaseActor chaser = (ChaseActor) GameScene.instance.getSpriteByDef(80, -1);
                if (chaser != null) {
                    GameScene.instance.addSprite(chaser);
                    // The player's left edge in pixels decides the side. Inside the trigger range
                    // the chaser starts 120 pixels (122880 in fixed point) to the left and faces
                    // left; otherwise it starts 120 pixels to the right.
                    final int n = (this.getPlayer().posX >> 10) + this.getPlayer().boxLeft;
                    if (n >= this.chaseLeft && n <= this.chaseRight) {
                        chaser.posX = this.getPlayer().posX - 122880;
                        chaser.facingLeft = true;
                    } else {
                        chaser.posX = this.getPlayer().posX + 122880;
                        chaser.facingLeft = false;
                    }
                    chaser.state = 0;
                    chaser.posY = this.getPlayer().posY;
                    chaser.setAction(28);
                    chaser.frameIndex = 0;
                    chaser.subStep = 0;
                    this.chaseSpawned = 1;
                }
                // Byte 29 also sets the quest that checkGoal waits for to end the chase.
                if (GameScene.events[i][29] > 0) {
                    this.goalQuest = GameScene.events[i][29];
                    this.goalWatch = true;
                }
                if (chaser != null) chaser.setSpawnParams(this.chaseType, this.chaseSpeed, this.chaseDelay, this.chaseRange, b2, this.chaseMode, b3);
            }
            break;
        }
        // Type 14 records the event, stores up to two reward values in bagFlags, locks scripts and
        // starts the script in byte 22.
        case 14: {
            GameScene.eventActive[i] = true;
            if (!this.screen.isRecorded(i, GameScreen.levelIndex, -1)) {
                final byte b4 = GameScene.events[i][22];
                for (int k = 0; k < this.screen.bagSlots.length; ++k) {
                    if (this.screen.bagSlots[k] == 0 && this.screen.bagSlots[k] != i) {
                        this.screen.bagSlots[k] = i;
                        break;
                    }
                }
                this.screen.selectedRow = GameScene.events[i][23];
                this.screen.secondReward = GameScene.events[i][24];
                boolean firstStored = this.screen.selectedRow <= 0;
                // For example, with bagFlags {5,0,0,0}, row 3 and second reward 7, slot 1 gets 3
                // and slot 2 gets 7, giving {5,3,7,0}. A row of 0 or below counts as already
                // stored, so only the second reward is placed.
                for (int k = 0; k < this.screen.bagFlags.length - 1; ++k) {
                    if (!firstStored && this.screen.bagFlags[k] == 0 && this.screen.selectedRow > 0 && this.screen.bagFlags[k] != this.screen.selectedRow) {
                        this.screen.bagFlags[k] = this.screen.selectedRow;
                        firstStored = true;
                        if (this.screen.secondReward == 0) break;
                    }
                    if (firstStored && this.screen.bagFlags[k + 1] == 0 && this.screen.secondReward > 0 && this.screen.bagFlags[k] != this.screen.secondReward) {
                        this.screen.bagFlags[k + 1] = this.screen.secondReward;
                        break;
                    }
                }
                GameScreen.scriptLock = 1;
                GameScene.instance.loadScript(b4);
            }
            break;
        }
        default:
            break;
        }
    }
    private void startForcedMove(final int n) {
        // Forced move: the player stops and the marker appears with delay -1, so pressing the key
        // ends the move at once. State 22 keeps full play running meanwhile.
        final byte b = GameScene.events[n][22];
        final byte b2 = GameScene.events[n][23];
        final byte b3 = GameScene.events[n][24];
        this.getPlayer().moving = false;
        GameScene.eventActive[n] = true;
        this.getPlayer().state = 0;
        GameScene.eventActive[n] = true;
        this.setMoveTarget(b, b2, b3, -1, n);
        GameScene.sceneState = 22;
    }
    private void startMove(final int n) {
        final byte b = GameScene.events[n][22];
        final byte b2 = GameScene.events[n][23];
        final byte b3 = GameScene.events[n][24];
        final byte b4 = GameScene.events[n][25];
        final byte b5 = GameScene.events[n][26];
        // If byte 25 is -1, a marker is shown for key byte 26 with delay byte 24. Any other value
        // marks the event done and runs that script instead.
        if (b4 == -1)
            this.setMoveTarget(b, b2, b5, b3, n);
        else {
            this.addDone(n);
            this.loadScript(b4);
        }
    }
    private void clearDone() {
        for (int i = 0; i < this.doneEvents.length; ++i)
            this.doneEvents[i] = -1;
        this.doneCount = 0;
    }
    private void setMoveTarget(final int x, final int y, final int key, final int delay, final int event) {
        // A marker already waiting for the same key is left alone, so entering again does not
        // restart its animation.
        if (this.markerShown && this.markerKey == key) return;
        this.markerShown = true;
        this.markerDone = false;
        // x is read unsigned and y signed, both in 16-pixel units; for example an x byte of 200
        // gives 3200 pixels.
        this.markerX = (x&0xFF) << 4;
        this.markerY = y << 4;
        this.markerKey = key;
        this.markerDelay = delay;
        this.markerFrame = 0;
        this.markerEvent = event;
    }
    private void clearMoving() {
        this.markerShown = false;
    }
    private void drawMarker(final Graphics g, final boolean b, final int n, final int n2, final int n3) {
        if (!b) return;
        final GameCanvas host = this.screen.getHost();
        final int j = host.cameraX >> 10;
        final int n4 = host.cameraY >> 10;
        // Sprite 16 holds the key icons. Cell n3 is drawn at the map position minus the camera,
        // and its frame advances once per draw.
        SpriteData.getSprite(16).drawCell(g, n - j, n2 - n4, n3, this.markerFrame, 0);
        this.markerFrame = (this.markerFrame + 1) % SpriteData.getSprite(16).getCellPartCount(n3);
    }
    private void updateMarker() {
        if (this.markerShown) {
            if (!this.markerDone) {
                // After the key, a delay of 3 keeps the marker for five more ticks, because the
                // post-decrement checks 3, 2, 1, 0 and -1. A delay below 0 hides it in the same
                // tick and returns the scene to state 0.
                if (this.isKeyPressed(this.markerKey)) this.completeMarker();
                if (this.markerDone && this.markerDelay < 0) {
                    this.clearMoving();
                    GameScene.sceneState = 0;
                }
            } else if (this.markerDelay-- < 0) this.clearMoving();
        }
    }
    private boolean isKeyPressed(final int n) {
        final int b = this.screen.getHost().getKeyCode();
        boolean b2 = false;
        // Each marker key number maps to one key-code bit. The code must match exactly, so keys
        // held together do not match, and numbers outside 0 to 11 give false.
        switch (n) {
        case 0: {
            b2 = (b == 128);
            break;
        }
        case 1: {
            b2 = (b == 256);
            break;
        }
        case 2: {
            b2 = (b == 4);
            break;
        }
        case 3: {
            b2 = (b == 1024);
            break;
        }
        case 4: {
            b2 = (b == 1);
            break;
        }
        case 5: {
            b2 = (b == 16);
            break;
        }
        case 6: {
            b2 = (b == 2);
            break;
        }
        case 7: {
            b2 = (b == 8192);
            break;
        }
        case 8: {
            b2 = (b == 8);
            break;
        }
        case 9: {
            b2 = (b == 32768);
            break;
        }
        case 10: {
            b2 = (b == 32);
            break;
        }
        case 11: {
            b2 = (b == 64);
            break;
        }
        default:
            break;
        }
        return b2;
    }
    public void resetFlags() {
        // Bag contents are committed for both mode 0 and mode 1 before being cleared, so the next
        // level starts with empty bags.
        this.screen.addUnlocks(this.screen.bagSlots, GameScreen.levelIndex, this.screen.bagFlags, 0);
        this.screen.addUnlocks(this.screen.bagSlots, GameScreen.levelIndex, this.screen.bagFlags, 1);
        this.screen.currentEvent = -1;
        for (int i = 0; i < this.screen.bagSlots.length; ++i)
            this.screen.bagSlots[i] = 0;
        for (int j = 0; j < this.screen.bagFlags.length; ++j)
            this.screen.bagFlags[j] = 0;
    }
    private void completeMarker() {
        this.markerDone = true;
        this.screen.markVisited(this.markerEvent);
        this.addDone(this.markerEvent);
    }
    private void addDone(final int n) {
        // When the list is full it doubles, for example from 8 to 16. The new entries are set to
        // -1 because isDone scans the whole array.
        if (this.doneCount == this.doneEvents.length) {
            final int[] grown = new int[this.doneEvents.length*2];
            System.arraycopy(this.doneEvents, 0, grown, 0, this.doneEvents.length);
            for (int i = this.doneEvents.length; i < grown.length; ++i)
                grown[i] = -1;
            this.doneEvents = grown;
        }
        this.doneEvents[this.doneCount++] = n;
    }
    private boolean isDone(final int n) {
        for (int i = 0; i < this.doneEvents.length; ++i)
            if (this.doneEvents[i] == n) return true;
        return false;
    }
    public void enterStage(final int n) {
        if (this.isEntryBlocked(n, 27, 28)) return;
        this.resetFlags();
        this.getState();
        // The level index changes before startLevel, so startLevel sees the new level. The spawn
        // point set afterwards, with its facing from byte 29, waits for the next applySpawn.
        GameScreen.levelIndex = GameScene.events[n][22];
        this.getState().startLevel();
        GameScene.instance.setTouch((GameScene.events[n][23]&0xFF) + (GameScene.events[n][24]&0xFF), (GameScene.events[n][25]&0xFF) + (GameScene.events[n][26]&0xFF), GameScene.events[n][29]);
    }
    public boolean isEntryBlocked(final int n, final int n2, final int n3) {
        final byte b = GameScene.events[n][n2];
        final byte b2 = GameScene.events[n][n3];
        this.messageBuffer.delete(0, this.messageBuffer.length());
        // Blocked when the first equipped quest id is below byte n3, or when the player's level
        // plus 1 is below byte n2. With a limit of 10, a level 8 player is stopped and a level 9
        // player passes. Messages show only while no message timer runs.
        if (this.screen.levelData.getEquippedId(0) < b2) {
            if (GameScreen.messageTimer <= 0) this.screen.showMessage(this.messageBuffer.append("\u597d\u50cf\u8fd8\u6709\u4e9b\u4e8b\u6ca1\u505a\u5b8c\u5462\uff01").toString(), 0);
            return true;
        }
        this.getPlayer();
        if (Fighter.getLevel() + 1 < b) {
            if (GameScreen.messageTimer <= 0) {
                this.messageBuffer.append(b).append("\u7ea7\u4ee5\u4e0b\u4e0d\u5f97\u653e\u884c\u3002");
                this.screen.showMessage(this.messageBuffer.toString(), 0);
            }
            return true;
        }
        return false;
    }
    public void startPlayerAttack() {
        if (Gate.isLocked()) return;
        if (GameScene.sceneState == 19) return;
        // State 19 makes paint close the iris on the player, after which the screen moves to state
        // 8; a second call during the close returns at once.
        GameScene.sceneState = 19;
        GraphicsUtil.setIrisCenter(180, this.getPlayer().posX - this.getCamera().cameraX, this.getPlayer().posY - this.getCamera().cameraY);
    }
    private void setPosition(final int target, final int n, final int n2) {
        this.jumpPending = true;
        this.jumpTarget = target;
        // Stored in pixels, 16 per unit.
        this.jumpX = n << 4;
        this.jumpY = n2 << 4;
    }
    public void applyPosition() {
        if (!this.jumpPending) return;
        this.getCamera().moveTo(this.jumpTarget, this.jumpX, this.jumpY);
    }
    private void clearPosition() {
        this.jumpPending = false;
    }
    public void applySpawn() {
        if (GameScene.spawnPending) {
            this.focus.posX = GameScene.spawnX;
            this.focus.posY = GameScene.spawnY;
            // Facing 0 sets the plain frame code and 1 sets it with the top bit set; other values
            // keep the current frame.
            if (GameScene.spawnFacing == 0) this.focus.setFrame(this.focus.frameCode);
            else if (GameScene.spawnFacing == 1) this.focus.setFrame(this.focus.frameCode | 0x80000000);
            GameScene.spawnPending = false;
        }
    }
    public void setTouch(final int n, final int n2, final int facing) {
        if (Gate.isClosed()) return;
        // A shift of 14 is 16 pixels per unit times 1024 for the fixed point; for example 10
        // becomes 163840, which is 160 pixels.
        GameScene.spawnX = n << 14;
        GameScene.spawnY = n2 << 14;
        GameScene.spawnFacing = facing;
        GameScene.spawnPending = true;
    }
    private final void sortSprites(final Actor[] array, final int n) {
        if (Gate.isLocked()) return;
        // Selection sort: each pass moves the smallest remaining actor, by compareSprites, to
        // position i, using up to n*(n-1)/2 comparisons.
        for (int i = 0; i < n - 1; ++i) {
            int j = i;
            for (int k = i + 1; k < n; ++k)
                if (this.compareSprites(array[k], array[j])) j = k;
            if (i != j) {
                final Actor actor = array[i];
                array[i] = array[j];
                array[j] = actor;
            }
        }
    }
    private boolean compareSprites(final Actor actor, final Actor actor2) {
        if (actor == null || actor2 == null) return false;
        if (actor.palette < actor2.palette) return true;
        if (actor.palette > actor2.palette) return false;
        return actor.posY < actor2.posY;
    }
    public void dispose() {
        this.tileMap.release();
        this.tileMap = null;
        this.endProjectiles();
        this.scripts.clearScripts();
        this.scripts = null;
        for (int i = 0; i < GameScene.actors.length; ++i)
            GameScene.actors[i] = null;
        GameScene.actors = null;
        for (int j = 0; j < GameScene.drawList.length; ++j)
            GameScene.drawList[j] = null;
        GameScene.drawList = null;
        for (int k = 0; k < GameScene.frontList.length; ++k)
            GameScene.frontList[k] = null;
        GameScene.frontList = null;
        for (int n = 0; n < GameScene.backList.length; ++n)
            GameScene.backList[n] = null;
        GameScene.backList = null;
        for (int n = 0; n < GameScene.middleList.length; ++n)
            GameScene.middleList[n] = null;
        GameScene.middleList = null;
        for (int n2 = 0; n2 < GameScene.actorPools.length; ++n2) {
            // Pool 0 is kept across disposals; every other pool is dropped.
            if (n2 != 0 && GameScene.actorPools[n2] != null) {
                for (int n3 = 0; n3 < GameScene.actorPools[n2].length; ++n3)
                    GameScene.actorPools[n2][n3] = null;
                GameScene.actorPools[n2] = null;
            }
        }
        for (int n4 = 0; n4 < GameScene.cellEvents.length; ++n4)
            GameScene.cellEvents[n4] = null;
        GameScene.cellEvents = null;
        for (int n5 = 0; n5 < GameScene.cellActors.length; ++n5)
            GameScene.cellActors[n5] = null;
        GameScene.cellActors = null;
        for (int n6 = 0; n6 < GameScene.actorData.length; ++n6)
            GameScene.actorData[n6] = null;
        GameScene.actorData = null;
        for (int n7 = 0; n7 < GameScene.events.length; ++n7)
            GameScene.events[n7] = null;
        GameScene.events = null;
        this.focus = null;
        GameScene.eventActive = null;
        GameScene.consumed = null;
        GameScene.initialActors = null;
        // Shared sprite data is released only when the level being disposed differs from the one
        // disposed before it.
        if (GameScreen.lastLevelIndex != GameScreen.levelIndex) {
            SpriteData.releaseUnused();
            SpriteData.resetStates();
        }
        GameScreen.lastLevelIndex = GameScreen.levelIndex;
        System.gc();
    }
    private static void createPool(final int n, final int n2) {
        // A pool that already exists is kept, so a second pool-table row for the same id adds no
        // actors.
        if (GameScene.actorPools[n] != null) return;
        GameScene.actorPools[n] = new Actor[n2];
        for (int i = 0; i < n2; ++i)
            GameScene.actorPools[n][i] = Actor.create(n, SpriteData.getSprite(n));
    }
    public static void advanceLoading() {
        // Loads shared sprite sets in steps 2 to 11, with nothing in step 10, and advances
        // loadStep on every call, including calls with no work.
        switch (GameScene.loadStep) {
        case 2: {
            SpriteData.load(0, 1);
            SpriteData.load(79, 1);
            break;
        }
        case 3: {
            SpriteData.load(1, 1);
            SpriteData.load(28, 1);
            SpriteData.load(33, 1);
            SpriteData.load(40, 1);
            SpriteData.load(41, 1);
            break;
        }
        case 4: {
            Sprite.loadSprite(45, 1);
            SpriteData.load(32, 1);
            SpriteData.load(2, 1);
            break;
        }
        case 5: {
            SpriteData.load(3, 1);
            SpriteData.load(84, 1);
            SpriteData.load(76, 1);
            SpriteData.load(77, 1);
            break;
        }
        case 6: {
            SpriteData.load(82, 1);
            SpriteData.load(80, 1);
            SpriteData.load(4, 1);
            SpriteData.load(5, 1);
            break;
        }
        case 7: {
            SpriteData.load(10, 1);
            SpriteData.load(13, 1);
            SpriteData.load(9, 1);
            break;
        }
        case 8: {
            SpriteData.load(12, 1);
            SpriteData.load(11, 1);
            SpriteData.load(7, 1);
            break;
        }
        case 9: {
            SpriteData.load(14, 1);
            SpriteData.load(8, 1);
            SpriteData.load(6, 1);
            SpriteData.load(23, 1);
            break;
        }
        case 11: {
            SpriteData.load(91, 1);
            SpriteData.load(16, 1);
            break;
        }
        default:
            break;
        }
        ++GameScene.loadStep;
    }
    private void resetCounter() {
        this.counter = 0;
    }
    private static void createInstance(final GameScreen gameScreen, final int param) throws Exception {
        GameScene.instance = null;
        GameScene.input = null;
        // Builds a fresh scene with a 240 by 270 tile map for entry param and binds it to the
        // screen and the script handler.
        GameScene.instance = new GameScene();
        GameScene.instance.tileMap = new TileMap(240, 270, param);
        GameScene.instance.screen = gameScreen;
        GameScene.instance.state = gameScreen;
        GameScene.instance.scripts = ScriptCommandHandler.getInstance(GameScene.instance);
    }
    private static void loadTileSet() throws Exception {
        byte byte1 = 0;
        // Map type 2 carries two extra bytes, the second of which is passed to loadLevel; byte2,
        // after one more skipped byte, is passed as loadLevel's first argument.
        GameScene.mapType = GameScene.input.read();
        if (GameScene.mapType == 2) {
            ResourceReader.readByte(GameScene.input);
            byte1 = ResourceReader.readByte(GameScene.input);
        }
        ResourceReader.readByte(GameScene.input);
        final byte byte2 = ResourceReader.readByte(GameScene.input);
        GameScene.instance.tileMap.loadLevel(byte2, byte1, GameScene.mapType, GameScene.instance.screen.backgroundImage);
    }
    private static void readScriptTable() throws Exception {
        // Pool table: one sprite id and one size per pool. The size is made unsigned, so a byte
        // read as -56 becomes 200.
        GameScene.poolCount = GameScene.input.read();
        for (int i = 0; i < GameScene.poolCount; ++i) {
            GameScene.poolTable[i][0] = ResourceReader.readByte(GameScene.input);
            GameScene.poolTable[i][1] = ResourceReader.readByte(GameScene.input);
            if (GameScene.poolTable[i][1] < 0) GameScene.poolTable[i][1] += 256;
        }
        final byte byte1 = ResourceReader.readByte(GameScene.input);
        GameScene.events = new byte[byte1][];
        GameScene.eventActive = new boolean[byte1];
        for (int j = 0; j < byte1; ++j) {
            int length = ResourceReader.readByte(GameScene.input);
            // Each stored length leaves out the 22-byte head that every event record has.
            length += 22;
            GameScene.events[j] = new byte[length];
            new DataInputStream(GameScene.input).readFully(GameScene.events[j]);
        }
        GameScene.actorCount = GameScene.input.read();
        // The 20 extra slots match getExtraSlots and hold actors spawned at run time.
        GameScene.actors = new Actor[GameScene.actorCount + 20];
        GameScene.drawList = new Actor[GameScene.actorCount + 20];
        GameScene.frontList = new Actor[GameScene.actorCount + 20];
        GameScene.backList = new Actor[GameScene.actorCount + 20];
        GameScene.middleList = new Actor[GameScene.actorCount + 20];
        GameScene.actorData = new byte[GameScene.actorCount][];
        GameScene.consumed = new boolean[GameScene.actorCount];
        for (int k = 0; k < GameScene.actorCount; ++k) {
            int length2 = ResourceReader.readByte(GameScene.input);
            // The stored length leaves out the 7 bytes every actor record has.
            length2 += 7;
            GameScene.actorData[k] = new byte[length2];
            new DataInputStream(GameScene.input).readFully(GameScene.actorData[k]);
        }
    }
    private static void readCellData() throws Exception {
        // Grid size is rows times columns; for example a 960 by 540 map with 240 by 270 cells has
        // 2 rows of 4, which makes 8 cells.
        GameScene.instance.cellCount = GameScene.instance.tileMap.getPixelHeight()/GameScene.instance.cellHeight*(GameScene.instance.tileMap.getPixelWidth()/GameScene.instance.cellWidth);
        GameScene.cellEvents = new byte[GameScene.instance.cellCount][];
        for (int i = 0; i < GameScene.instance.cellCount; ++i) {
            final byte byte1 = ResourceReader.readByte(GameScene.input);
            // A count of 0 leaves the cell's list null, which runCellSprites and updateCell test
            // for.
            if (byte1 > 0) {
                GameScene.cellEvents[i] = new byte[byte1];
                new DataInputStream(GameScene.input).readFully(GameScene.cellEvents[i]);
            }
        }
        GameScene.initialCount = ResourceReader.readByte(GameScene.input);
        GameScene.initialActors = new byte[GameScene.initialCount];
        new DataInputStream(GameScene.input).readFully(GameScene.initialActors);
        GameScene.cellActors = new byte[GameScene.instance.cellCount][];
        for (int j = 0; j < GameScene.instance.cellCount; ++j) {
            final int read = GameScene.input.read();
            if (read > 0) {
                GameScene.cellActors[j] = new byte[read];
                new DataInputStream(GameScene.input).readFully(GameScene.cellActors[j]);
            }
        }
    }
    // loads one step per call; returns the scene once the last step is done
    public static GameScene load(final GameScreen gameScreen, final int n) {
        // A failed step prints its error and returns null without advancing loadStep, so the next
        // call tries the same step again.
        try {
            switch (GameScene.loadStep) {
            case 2: {
                createInstance(gameScreen, n);
                break;
            }
            case 3: {
                GameScene.input = ResourceReader.openEntry("/res/s.bin", n);
                GameScene.instance.cellWidth = ResourceReader.readShort(GameScene.input);
                GameScene.instance.cellHeight = ResourceReader.readShort(GameScene.input);
                break;
            }
            case 4: {
                loadTileSet();
                break;
            }
            case 5: {
                readScriptTable();
                break;
            }
            case 6: {
                readCellData();
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                loadPools(0);
                break;
            }
            case 13: {
                GameScene.instance.reloadScripts();
                GameScene.instance.spawning = false;
                GameScene.input.close();
                GameScene.input = null;
                GameScene.loadParam = n;
                // Step 13 moves loadStep past itself and returns the finished scene; every earlier
                // step returns null.
                ++GameScene.loadStep;
                GameScene.instance.update();
                return GameScene.instance;
            }
            default:
                break;
            }
            ++GameScene.loadStep;
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    private static void loadPools(final int i) {
        // Step 7 covers pool rows 0 to 19, step 8 rows 20 to 39, and so on up to step 11 with rows
        // 80 to 99; step 12 covers nothing. Rows at or beyond poolCount are skipped.
        final int min = Math.min((GameScene.loadStep - 7)*20, 100);
        final int min2 = Math.min((GameScene.loadStep - 6)*20, 100);
        for (int k = min; k < min2; ++k) {
            if (k < GameScene.poolCount) {
                // Sprite data is loaded before createPool builds actors from it.
                SpriteData.load(GameScene.poolTable[k][0], 2);
                createPool(GameScene.poolTable[k][0], GameScene.poolTable[k][1]);
            }
        }
    }
    public static int getExtraSlots() {
        return 20;
    }
    /**
     * Number of startup loading steps shown by the progress bar; GameScreen.runLoading ends at 30.
     */
    public static int getLoadTotal() {
        return 30;
    }
    public GameCanvas getCamera() {
        return this.screen.getHost();
    }
    public int getCountdown() {
        return this.combo;
    }
    public void addCountdown() {
        // A hit adds 1 and sets the combo timeout back to 8 idle ticks.
        ++this.combo;
        this.comboTimeout = 8;
    }
    private void setTicks(final int step, final int ticks) {
        this.bonusTicks = ticks;
        this.bonusStep = step;
    }
    public void tickCountdown() {
        if (this.comboBonus) {
            // Bonus ticks add bonusStep each tick until the count runs out.
            if (this.bonusTicks-- > 0) this.combo += this.bonusStep;
            else this.comboBonus = false;
        }
        // On each tick the player is in an action and not recovering, the item stat v is added to
        // the combo. Action types 0, 2, 4 and 6 set a bonus of v for 1, 2, 3 or 4 more ticks;
        // other types keep the earlier step and count.
        if (this.comboEnabled && this.getPlayer().actionId != -1 && !this.getPlayer().isRecovering()) {
            final int v = this.screen.levelData.getItemStat(this.getPlayer().currentInput());
            final int l = this.getPlayer().getActionType();
            this.comboBonus = false;
            if (l != -1) this.comboBonus = true;
            switch (l) {
            case 0: {
                this.setTicks(v, 1);
                break;
            }
            case 2: {
                this.setTicks(v, 2);
                break;
            }
            case 4: {
                this.setTicks(v, 3);
                break;
            }
            case 6: {
                this.setTicks(v, 4);
                break;
            }
            default:
                break;
            }
            // A combo starting from 0 gets comboDelay plus 1 extra idle ticks before it lapses.
            if (this.combo == 0) this.comboTimeout = 8 + this.getPlayer().comboDelay + 1;
            else this.comboTimeout = 8;
            this.combo += v;
        }
    }
    public void resetCountdown() {
        if (Gate.isLocked()) return;
        this.combo = 0;
        this.maxCombo = 0;
        this.comboTimeout = 8;
        this.comboEnabled = false;
    }
    public void updateCountdown() {
        this.tickCountdown();
        if (this.maxCombo < this.combo) this.maxCombo = this.combo;
        // The timeout only runs down while the player is idle. Below 0, the combo, the max and the
        // enable flag all reset; from 8 that happens after 9 idle ticks.
        if (this.getPlayer().actionId == -1) --this.comboTimeout;
        if (this.comboTimeout < 0) this.resetCountdown();
    }
    public void reduceTimeout(final int n) {
        this.comboTimeout -= n;
    }
    public void drawCountdown(final Graphics graphics) {
        // Shown only from 3 hits; comboRaised draws the number 5 pixels higher and passes style
        // value 24 instead of 0.
        if (this.combo >= 3) {
            this.getState().digitSprite.paint(graphics, 187, 10, 34);
            if (!this.comboRaised) {
                GraphicsUtil.drawNumber(graphics, this.getState().digitSprite, 187, 10, this.combo, false, 0);
            } else GraphicsUtil.drawNumber(graphics, this.getState().digitSprite, 187, 5, this.combo, false, 24);
        }
    }
    public boolean drawBeam(final Graphics graphics, final int n, final int n2, final boolean b, final int n3, final int n4, final int n5) {
        graphics.setClip(0, 0, 240, 320);
        // Only beam kind 76 is drawn; the result is true only when drawBeamFrame reports the
        // sequence over.
        if (n5 == 76) return this.drawBeamFrame(graphics, n, n2, b, n3, n4);
        return false;
    }
    private boolean drawBeamFrame(final Graphics graphics, final int n, final int n2, final boolean b, final int n3, final int n4) {
        if (this.innerX != null) {
            if (this.beamPhase == 5) {
                this.beamPhase = 0;
                return true;
            }
            final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            // The polygons are reset to the base width by resetBeam on the previous frame. Here
            // they are widened or narrowed by beamGrow before being filled.
            this.growBeam(n, b, n3);
            directGraphics.fillPolygon(this.innerX, 0, this.innerY, 0, this.innerY.length, 1348597485);
            directGraphics.fillPolygon(this.outerX, 0, this.outerY, 0, this.outerY.length, 1348597485);
            // Phases 0 and 1 pulse the width up by 4 to 12 and back. After two pulses resetBeam
            // moves to phase 2, which shrinks to 0 and then enters phase 3. Phase 3 keeps
            // shrinking until growBeam sees the outer edge cross the centre and starts phase 4,
            // which drops the top edge 80 pixels a frame until it passes the bottom.
            switch (this.beamPhase) {
            case 0: {
                this.beamGrow += 4;
                this.resetBeam(n, n2, b, n3, n4);
                if (this.beamGrow >= 12) {
                    ++this.beamPhase;
                    ++this.beamPulses;
                }
                break;
            }
            case 1: {
                this.beamGrow -= 4;
                this.resetBeam(n, n2, b, n3, n4);
                if (this.beamGrow <= 0) this.beamPhase = 0;
                break;
            }
            case 2: {
                this.beamGrow -= 4;
                this.resetBeam(n, n2, b, n3, n4);
                if (this.beamGrow <= 0) this.beamPhase = 3;
                break;
            }
            case 3: {
                this.beamGrow -= 4;
                this.resetBeam(n, n2, b, n3, n4);
                break;
            }
            case 4: {
                this.innerY[0] += 80;
                this.innerY[1] += 80;
                this.outerY[0] += 80;
                this.outerY[1] += 80;
                if (this.innerY[0] > this.innerY[2]) {
                    this.beamPhase = 5;
                    this.innerX = null;
                    this.outerX = null;
                    this.innerY = null;
                    this.outerY = null;
                    this.beamPulses = 0;
                    this.beamGrow = 0;
                }
                break;
            }
            default:
                break;
            }
        }
        return false;
    }
    private void resetBeam(final int n, final int n2, final boolean b, final int n3, final int n4) {
        int n5;
        // The centre is shifted 3 pixels toward the facing side, the same as in startBeam, so the
        // beam does not jump when the shape is rebuilt.
        if (!b) n5 = (n >> 10) - n3 + 3;
        else n5 = (n >> 10) - n3 - 3;
        // Here n3 and n4 are the camera position in pixels. The beam runs from the top of the
        // screen down to the target's screen y.
        final int n6 = (n2 >> 10) - n4;
        this.innerX[0] = n5 - this.beamHalfWidth;
        this.innerX[1] = n5 + this.beamHalfWidth;
        this.innerX[2] = this.innerX[1];
        this.innerX[3] = this.innerX[0];
        this.innerY[0] = 0;
        this.innerY[1] = 0;
        this.innerY[2] = n6;
        this.innerY[3] = n6;
        this.outerX[0] = n5 - this.beamHalfWidth - this.beamGlow;
        this.outerX[1] = n5 + this.beamHalfWidth + this.beamGlow;
        this.outerX[2] = this.outerX[1];
        this.outerX[3] = this.outerX[0];
        this.outerY[0] = 0;
        this.outerY[1] = 0;
        this.outerY[2] = n6;
        this.outerY[3] = n6;
        if (this.beamPulses >= 2 && this.beamPhase != 3) this.beamPhase = 2;
    }
    public void startBeam(final int n, final int n2, final boolean b, final int halfWidth, final int glow) {
        int n3;
        // n and n2 are fixed-point map positions. For example, x at 100 pixels with the camera at
        // 40 and b false gives a centre of 63; halfWidth 5 and glow 3 then make the inner band 58
        // to 68 and the outer band 55 to 71.
        if (!b) n3 = (n >> 10) - (this.getCamera().cameraX >> 10) + 3;
        else n3 = (n >> 10) - (this.getCamera().cameraX >> 10) - 3;
        final int n4 = (n2 >> 10) - (this.getCamera().cameraY >> 10);
        this.innerX = new int[4];
        this.outerX = new int[4];
        this.innerY = new int[4];
        this.outerY = new int[4];
        this.beamHalfWidth = halfWidth;
        this.beamGlow = glow;
        this.innerX[0] = n3 - halfWidth;
        this.innerX[1] = n3 + halfWidth;
        this.innerX[2] = this.innerX[1];
        this.innerX[3] = this.innerX[0];
        this.innerY[0] = 0;
        this.innerY[1] = 0;
        this.innerY[2] = n4;
        this.innerY[3] = n4;
        this.outerX[0] = n3 - halfWidth - glow;
        this.outerX[1] = n3 + halfWidth + glow;
        this.outerX[2] = this.outerX[1];
        this.outerX[3] = this.outerX[0];
        this.outerY[0] = 0;
        this.outerY[1] = 0;
        this.outerY[2] = n4;
        this.outerY[3] = n4;
        this.beamPhase = 0;
        this.beamPulses = 0;
        this.beamGrow = 0;
    }
    private void growBeam(final int n, final boolean b, final int n2) {
        int n3;
        if (!b) n3 = (n >> 10) - n2 + 3;
        else n3 = (n >> 10) - n2 - 3;
        // Each side moves outward by beamGrow, or inward when beamGrow is negative. Every edge is
        // clamped at the centre, and the outer left edge crossing it starts phase 4. With the 5
        // and 3 example, that first happens when beamGrow reaches -12.
        this.innerX[0] -= this.beamGrow;
        this.innerX[1] += this.beamGrow;
        this.innerX[2] += this.beamGrow;
        this.innerX[3] -= this.beamGrow;
        this.outerX[0] -= this.beamGrow;
        this.outerX[1] += this.beamGrow;
        this.outerX[2] += this.beamGrow;
        this.outerX[3] -= this.beamGrow;
        if (this.innerX[0] > n3) this.innerX[0] = n3;
        if (this.innerX[3] > n3) this.innerX[3] = n3;
        if (this.innerX[1] < n3) this.innerX[1] = n3;
        if (this.innerX[2] < n3) this.innerX[2] = n3;
        if (this.outerX[0] > n3) {
            this.outerX[0] = n3;
            this.beamPhase = 4;
        }
        if (this.outerX[3] > n3) this.outerX[3] = n3;
        if (this.outerX[1] < n3) this.outerX[1] = n3;
        if (this.outerX[2] < n3) this.outerX[2] = n3;
    }
    public void addExperienceAndRefresh(final int n) {
        this.getPlayer();
        // Experience stops accruing from level 49. Unlike addExperience, this also refreshes the
        // status display.
        if (Fighter.level < 49) {
            this.getPlayer();
            Fighter.experience += n;
            this.screen.gameLogic.tickGameTime();
        }
    }
    public void addExperience(final int n) {
        this.getPlayer();
        if (Fighter.level < 49) {
            this.getPlayer();
            Fighter.experience += n;
        }
    }
    public void drawStats(final Graphics graphics) {
        this.taskRow = 0;
        // One group of up to three lines per equipped slot; each line is skipped when its task
        // field is below 1.
        for (int i = 0; i < this.screen.levelData.getEquippedSlots().length; ++i)
            if (this.screen.levelData.getEquippedId(i) != -1) {
                this.drawTaskLine(graphics, i, GameData.TASK_LEVEL_ROW, 1);
                this.drawTaskLine(graphics, i, GameData.TASK_SLOT_TWO, 2);
                this.drawTaskLine(graphics, i, GameData.TASK_SLOT_FOUR, 3);
            }
    }
    private void drawTaskLine(final Graphics graphics, final int n, final int n2, final int n3) {
        if (this.screen.levelData.getTaskField(this.screen.levelData.getEquippedId(n), n2) < 1) return;
        this.taskBuffer.delete(0, this.taskBuffer.length());
        graphics.setClip(0, 0, 240, 320);
        final int l = this.screen.levelData.getTaskField(this.screen.levelData.getEquippedId(n), n2);
        // target code: thousands give the kind, the rest the id
        final int n4 = l/1000;
        final int n5 = l - n4*1000;
        // For example, 2035 is kind 2 and id 35, so a monster name is shown. Kinds 1, 3 and 5 show
        // item names; other kinds leave the name empty.
        if (n4 == 2 || n4 == 4) this.taskBuffer.append(this.getMonsterName(n5));
        else if (n4 == 1 || n4 == 3 || n4 == 5) this.taskBuffer.append(this.screen.levelData.getItemName(n5));
        int n6;
        // Kinds up to 2 show progress against the limit; higher kinds show the limit on both sides
        // of the slash.
        if (n4 <= 2) n6 = this.screen.levelData.getSlotProgress(n, n3);
        else n6 = this.screen.levelData.getSlotLimit(n, n2);
        graphics.setColor(16711935);
        graphics.drawString(this.taskBuffer.append(" (").append(n6).append("/").append(this.screen.levelData.getSlotLimit(n, n2)).append(")").toString(), 10, 10 + this.taskRow*this.getCamera().fontHeight, 0);
        ++this.taskRow;
    }
    public void startBar(final int max, final int value) {
        this.barShown = true;
        this.barMax = max;
        this.barValue = value;
        this.barPhase = 0;
        this.barTicks = 0;
    }
    private void stopBar() {
        this.barShown = false;
        this.barPhase = 0;
        this.barTicks = 0;
    }
    public void drawBar(final Graphics graphics) {
        if (this.barShown) {
            // An empty bar skips the steady phase and blinks at once for ticks 41 to 50.
            if (this.barValue <= 0 && this.barPhase == 0) {
                this.barValue = 0;
                this.barPhase = 1;
                this.barTicks = 40;
            }
            // The fill width scales value to 78 pixels through 10-bit fixed point. For example, 50
            // of 200 gives 51200/200 = 256; times 78 is 19968, and shifted down by 10 that is 19
            // pixels.
            final int n = (this.barValue << 10)/this.barMax*78 >> 10;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            if (this.barPhase == 0) {
                graphics.fillRect(80, 5, 80, 3);
                graphics.setColor(16711680);
                graphics.fillRect(81, 6, n, 1);
                ++this.barTicks;
                if (this.barTicks >= 40) ++this.barPhase;
            } else if (this.barPhase == 1) {
                ++this.barTicks;
                // Drawn only on even ticks, so the bar blinks.
                if (this.barTicks%2 == 0) {
                    graphics.fillRect(80, 5, 80, 3);
                    graphics.setColor(16711680);
                    graphics.fillRect(81, 6, n, 1);
                }
                if (this.barTicks >= 50) this.stopBar();
            }
        }
    }
    private void checkIntro() {
        // Level 17 plays script 0 only on the first run, while level 14 plays it on every reset.
        if (GameScreen.firstRun && GameScreen.levelIndex == 17) {
            GameScreen.firstRun = false;
            this.loadScript(0);
            GameScene.sceneState = 20;
        }
        if (GameScreen.levelIndex == 14) {
            this.loadScript(0);
            GameScene.sceneState = 20;
        }
    }
    public void resetMode() {
        this.fadeMode = 0;
    }
    private void drawWipe(final Graphics graphics) {
        if (this.fadeMode == 0) return;
        graphics.setClip(0, 0, 240, 320);
        // Alpha steps through 0, 13, ... 247 over 20 frames; the next frame is fully black and
        // sets fadeMode to 2.
        if (this.fadeAlpha <= 255) {
            this.fillWipe(graphics, this.fadeAlpha);
            this.fadeAlpha += 13;
        } else {
            GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0);
            this.fadeMode = 2;
        }
    }
    public void fillWipe(final Graphics graphics, final int n) {
        // The colour is black, with alpha n in the top byte.
        DirectUtils.getDirectGraphics(graphics).fillPolygon(this.fadeX, 0, this.fadeY, 0, this.fadeY.length, 0 | n << 24);
    }
    public void startFade(final int n) {
        if (!this.keyPromptShown) {
            this.keyPromptShown = true;
            this.promptKey = n;
            // The prompt sits at the player's x in pixels, 20 pixels above the player's box top.
            this.markerX = this.getPlayer().posX >> 10;
            this.markerY = (this.getPlayer().posY >> 10) + this.getPlayer().boxTop - 20;
            this.markerFrame = 0;
            this.promptAnswered = false;
            GameScene.sceneState = 0;
        }
    }
    private String getMonsterName(final int n) {
        // Monster ids 30 to 49 map to fixed entries; ids not listed, such as 42, 43 and 46, get
        // the last entry.
        switch (n) {
        case 30: {
            return GameScene.MONSTER_NAMES[0];
        }
        case 31: {
            return GameScene.MONSTER_NAMES[1];
        }
        case 32: {
            return GameScene.MONSTER_NAMES[6];
        }
        case 33: {
            return GameScene.MONSTER_NAMES[3];
        }
        case 34: {
            return GameScene.MONSTER_NAMES[4];
        }
        case 35: {
            return GameScene.MONSTER_NAMES[5];
        }
        case 36: {
            return GameScene.MONSTER_NAMES[2];
        }
        case 37: {
            return GameScene.MONSTER_NAMES[7];
        }
        case 38: {
            return GameScene.MONSTER_NAMES[8];
        }
        case 39: {
            return GameScene.MONSTER_NAMES[9];
        }
        case 40: {
            return GameScene.MONSTER_NAMES[10];
        }
        case 41: {
            return GameScene.MONSTER_NAMES[11];
        }
        case 44: {
            return GameScene.MONSTER_NAMES[12];
        }
        case 45: {
            return GameScene.MONSTER_NAMES[13];
        }
        case 47: {
            return GameScene.MONSTER_NAMES[14];
        }
        case 48: {
            return GameScene.MONSTER_NAMES[15];
        }
        case 49: {
            return GameScene.MONSTER_NAMES[16];
        }
        default: {
            return GameScene.MONSTER_NAMES[17];
        }
        }
    }
    private void enterZone(final int i) {
        // A byte 22 of 0 keeps the event active and stores it in the bag. A byte 23 of 1 pins the
        // camera target; other values set target mode 0.
        if (GameScene.events[i][22] == 0) {
            GameScene.eventActive[i] = true;
            for (int j = 0; j < this.screen.bagSlots.length; ++j) {
                if (this.screen.bagSlots[j] == 0) {
                    this.screen.bagSlots[j] = i;
                    break;
                }
            }
        }
        final byte b = GameScene.events[i][23];
        final GameCanvas host = this.screen.getHost();
        if (b == 1) host.setTarget(host.cameraX, host.cameraY);
        else host.setTargetMode(0, host.cameraX);
        // Wave settings: unit pool in byte 24, count in byte 25, y as the sum of bytes 26 and 27,
        // kind in byte 28, level in byte 29.
        this.setupProjectiles(GameScene.events[i][24], GameScene.events[i][25], (GameScene.events[i][26]&0xFF) + (GameScene.events[i][27]&0xFF), GameScene.events[i][28], GameScene.events[i][29]);
    }
    private void setupProjectiles(final int type, final int count, final int n, final int kind, final int level) {
        this.spawnUnits = null;
        this.respawnDelays = null;
        this.spawnUnits = new BattleUnit[count];
        this.respawnDelays = new int[count];
        // Each unit waits 20 ticks, once its canCombo is true, before it is replaced.
        for (int i = 0; i < this.respawnDelays.length; ++i)
            this.respawnDelays[i] = 20;
        this.spawnedCount = 0;
        this.spawnType = type;
        this.spawnRemaining = count;
        this.unitY = n << 14;
        this.unitKind = kind;
        this.unitLevel = level;
        this.spawning = true;
        // Two units start at once, one beyond each screen edge, so count must be at least 2.
        this.spawnUnits[this.spawnedCount++] = this.spawnUnit(-1);
        this.spawnUnits[this.spawnedCount++] = this.spawnUnit(1);
    }
    private void updateProjectiles() {
        if (this.spawning) {
            // Once all slots are filled, each remaining unit is dropped when its canCombo is true,
            // and the wave ends when spawnRemaining reaches 0.
            if (this.spawnedCount >= this.spawnUnits.length) {
                for (int i = 0; i < this.spawnUnits.length; ++i)
                    if (this.spawnUnits[i] != null && this.spawnUnits[i].canCombo()) {
                        this.spawnUnits[i] = null;
                        --this.spawnRemaining;
                    }
                if (this.spawnRemaining == 0) this.endProjectiles();
                return;
            }
            // Units spawned during this loop are not counted down until the next tick.
            final int spawned = this.spawnedCount;
            for (int j = 0; j < spawned; ++j) {
                if (this.spawnUnits[j] != null && this.spawnUnits[j].canCombo()) {
                    --this.respawnDelays[j];
                    if (this.respawnDelays[j] == 0) {
                        if (this.spawnedCount < this.spawnUnits.length) {
                            // Half the time the replacement comes from the same side only.
                            // Otherwise a second unit also comes from the opposite side, while
                            // slots remain.
                            if (ResourceReader.randomBelow(2) == 0) {
                                this.spawnUnits[this.spawnedCount++] = this.spawnUnit(this.spawnUnits[j].spawnFacing);
                            } else {
                                this.spawnUnits[this.spawnedCount++] = this.spawnUnit(this.spawnUnits[j].spawnFacing);
                                if (this.spawnedCount < this.spawnUnits.length) this.spawnUnits[this.spawnedCount++] = this.spawnUnit(-this.spawnUnits[j].spawnFacing);
                            }
                        }
                        this.spawnUnits[j] = null;
                        --this.spawnRemaining;
                    }
                }
            }
        }
    }
    private BattleUnit spawnUnit(final int spawnFacing) {
        final BattleUnit unit = (BattleUnit) this.getSpriteByDef(this.spawnType, -1);
        // A failed spawn counts as a unit already finished, so the wave can still end.
        if (unit == null) {
            --this.spawnRemaining;
            return null;
        }
        unit.setSpawn(this.unitKind, this.unitLevel, spawnFacing);
        unit.posY = this.unitY;
        unit.setSignals(true, true);
        // place the unit just outside the left or right screen edge
        if (spawnFacing == -1) unit.posX = this.getCamera().cameraX - ((-unit.boxLeft + unit.boxRight) << 10);
        else if (spawnFacing == 1) unit.posX = this.getCamera().cameraX + ((240 + (-unit.boxLeft + unit.boxRight)) << 10);
        unit.setAnimation(unit.frameIndex, true);
        return unit;
    }
    private void endProjectiles() {
        this.getCamera().markClean();
        this.spawning = false;
        System.out.println("\u6211\u89e3\u5c4f\u5e55\u4e86");
    }
    private void checkGoal() {
        if (!this.goalWatch) return;
        // Once the awaited quest is the first equipped one, the chase ends: scripts unlock, the
        // current event clears, battle mode 1 starts with its timer at 0, and the player's signal
        // drops.
        if (this.goalQuest != 0 && this.screen.levelData.getEquippedId(0) == this.goalQuest) {
            this.goalWatch = false;
            GameScreen.scriptLock = 0;
            this.screen.currentEvent = -1;
            this.screen.battleMode = 1;
            this.getCamera().markClean();
            this.getPlayer().setSignal(false);
            this.screen.battleTimer = 0;
        }
    }
    public void drawText(final Graphics graphics) {
        switch (this.textStage) {
        case 0: {
            graphics.setClip(0, 0, 240, 320);
            // The story text is wrapped to 220 pixels once, in stage 0.
            this.textLines = this.screen.gameLogic.wrapText(this.storyText.toString(), graphics.getFont(), 220);
            this.lineInfo = this.screen.gameLogic.tagValues();
            this.textHold = 20;
            this.scrollOffset = 0;
            ++this.textStage;
            break;
        }
        case 1: {
            GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0);
            // The text starts at y 267 and rises 2 pixels per frame; after 80 frames the offset
            // reaches 160 and the scroll stops.
            this.screen.gameLogic.drawLines(graphics, this.textLines, 10, 267 - this.scrollOffset, 230, 320, 0, 0, false, 0, this.lineInfo, 16777215);
            this.scrollOffset += 2;
            if (this.scrollOffset >= 160) ++this.textStage;
            break;
        }
        case 2: {
            // After 20 more frames, nextScene becomes 2.
            --this.textHold;
            if (this.textHold == 0) this.nextScene = 2;
            break;
        }
        default:
            break;
        }
    }
    public void showText(final String text) {
        if (Gate.isClosed()) return;
        this.storyText = null;
        // nextScene stays 1 while the story runs, until drawText sets it to 2.
        this.nextScene = 1;
        this.storyText = text;
        this.textStage = 0;
        GameScene.sceneState = 23;
    }
    public void syncBackground() {
        this.screen.backgroundImage = TileMap.tileImage;
    }
    /**
     * Holds back the end of an event unit's arena in Actor.handleSceneSignal while true.
     */
    public boolean rewardPending;
    /**
     * Set by a type 37 enemy when a hit from behind breaks its guard.
     */
    public boolean guardBroken;
    /**
     * Ticks run since the scene was created; actors stamp their death tick with it.
     */
    public int getTickCount() {
        return this.tickCount;
    }

    public boolean unlimitedEnergy;

    /**
     * Ends the hit pause: every actor's freeze timer goes back to 0, so frozen actors update again.
     */
    public void cancelHitPause() {
        for (int i = 0; i < GameScene.actors.length; ++i) {
            if (GameScene.actors[i] != null) GameScene.actors[i].hitFlash = 0;
        }
    }

    /**
     * Called before each attack step. The scene keeps no list of actors hit, so nothing is cleared.
     */
    public void clearHitList() {
    }
}
