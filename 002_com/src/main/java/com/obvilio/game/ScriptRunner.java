/*
 * Runs a parsed Script by polling its actions: runScript walks the action list, and each action
 * calls back into the public methods here, which return false until their work is done, so the
 * same action is tried again on the next call. Several of them finish only when drawAction, called
 * while painting, sets a flag (actorArrived, cameraPending or messageDone) that the waiting method
 * then reads and clears. Before actions run, moveActorTo opens a screen band and drawScroll
 * animates it, and the busy and ready flags let actions run only while the band is fully open.
 * Message boxes are laid out by setupMessage and then wrapped, paged and drawn by drawMessage.
 */
package com.obvilio.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.obvilio.script.MathUtil;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.script.Script;
import com.obvilio.script.ScriptAction;
import com.obvilio.engine.GameCanvas;

public final class ScriptRunner
{
    private Level level;
    private Script script;
    ScriptAction currentAction;
    /**
     * Child actions of the last type 14 action, loaded once and kept until a type 15 action is
     * drawn; drawAction draws each of them.
     */
    private Vector subActions;
    private int actionIndex;
    /**
     * Shared by all instances; the constructor overwrites these static defaults from the font
     * height, so the last runner constructed sets the layout for every runner.
     */
    private static int rowHeight;
    private static int listHeight;
    private static int scale;
    private boolean listLoaded;
    /**
     * jumpPending marks that setActorState has already issued its chain for the current action;
     * actorArrived is set by drawAction, and setActorState clears both when it returns true.
     */
    private boolean jumpPending;
    private boolean actorArrived;
    private int targetIndex;
    /**
     * cameraBusy marks that focusCamera has acted for the current action; cameraPending is set
     * either by focusCamera itself (mode 1) or by drawAction (mode 0).
     */
    private boolean cameraBusy;
    private boolean cameraPending;
    private int cameraX;
    private int cameraY;
    private int textWidth;
    private int textX;
    private int textTop;
    private int linesPerPage;
    private String[] lines;
    private String messageText;
    private String titleText;
    /**
     * Index of the first wrapped line on the current page; it moves in steps of linesPerPage.
     */
    private int lineOffset;
    private boolean messageActive;
    private boolean messageDone;
    /**
     * 0 until the first draw wraps the text, then 1 while pages are shown and keys are read.
     */
    private int messagePhase;
    public static int textColor;
    private int scrollTop;
    private int scrollBottom;
    private int scrollTarget;
    private int scrollStep;
    private int scrollKind;
    private int scrollColor;
    private int scrollAlpha;
    private int scrollMode;
    /**
     * Current opening of the band: counted up to scrollTarget while busy and back down to 0
     * otherwise, with each step moving each edge by scrollStep pixels.
     */
    private int scrollPos;
    /**
     * busy means the band is opening or open; ready means drawScroll has finished moving in its
     * current direction. Actions run only when both are true.
     */
    protected boolean busy;
    protected boolean ready;
    protected boolean overflow;
    
    public ScriptRunner(final Level level) {
        this.linesPerPage = 2;
        this.level = level;
        // (fontHeight + 2) << 1 is two text rows with their spacing. For example, fontHeight 12
        // gives rowHeight (24 + 28) / 2 = 26 and listHeight 52 / 2 / 2 = 13, with scale 2 from the
        // static block.
        rowHeight = (24 + (level.game.engine.fontHeight + 2 << 1)) / ScriptRunner.scale;
        ScriptRunner.listHeight = (24 + (level.game.engine.fontHeight + 2 << 1)) / 2 / ScriptRunner.scale;
    }
    
    /**
     * Parses the whole script up front and rewinds to the first action. scrollMode 0 matches no
     * band mode, so the next runScript always starts a band, and ready true with busy false lets
     * moveActorTo accept it.
     */
    public final void startScript(final String s, final int n) {
        this.script = new Script(s, n, this);
        this.script.parse();
        this.actionIndex = 0;
        this.scrollMode = 0;
        this.scrollPos = 0;
        this.busy = false;
        this.ready = true;
    }
    
    /**
     * Runs actions from actionIndex onward until one reports it is unfinished; that action is
     * tried again on the next call. After startScript, the first call opens band mode 1 and stops
     * because ready is false; drawScroll then raises scrollPos to scrollTarget and sets ready, and
     * the next call finds the mode unchanged and runs actions.
     */
    public final void runScript() {
        try {
            while (this.actionIndex < this.script.actions.size()) {
                this.currentAction = (ScriptAction)this.script.actions.elementAt(this.actionIndex);
                switch (this.currentAction.getType()) {
                    case 14: {
                        // listLoaded stops the same child list from being reloaded on each pass;
                        // it is cleared when a type 15 action is drawn.
                        if (!this.listLoaded) {
                            this.subActions = ((MathUtil)this.currentAction).subActions;
                            this.listLoaded = true;
                        }
                        break;
                    }
                }
                switch (this.currentAction.getType()) {
                    case 11: {
                        // Type 11 uses the centred band (mode 3) with a negative step, so its
                        // edges move outward from the middle; every other type uses mode 1.
                        // Switching between them retracts the open band first, as moveActorTo
                        // shows.
                        this.moveActorTo(3, ScriptRunner.scale, -ScriptRunner.listHeight, 0);
                        if (this.level.getActor(0) != null) {
                        }
                        break;
                    }
                    default: {
                        this.moveActorTo(1, ScriptRunner.scale, ScriptRunner.rowHeight, 0);
                        break;
                    }
                }
                // Stops here if the band is still moving or the action is not done, so actionIndex
                // stays on that action.
                if (!this.busy || !this.ready || !this.currentAction.run(this)) {
                    break;
                }
                ++this.actionIndex;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Finishing takes more than one call. The first call starts retracting the band through
        // resetFlags. Once drawScroll has brought scrollPos back to 0 and set ready, a later call
        // sees busy false and ready true and resets the level state.
        if (this.actionIndex >= this.script.actions.size()) {
            if (!this.busy && this.ready) {
                this.level.resetState(0);
            }
            this.resetFlags();
        }
    }
    
    /**
     * Paints or polls the on-screen part of the given action and sets the completion flags that
     * the waiting action methods read. The key is cleared at the end whenever game.state is 5,
     * after drawMessage has had its chance to read it.
     */
    public final void drawAction(final Graphics graphics, final ScriptAction scriptAction, final boolean b) {
        if (scriptAction == null) {
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        switch (scriptAction.getType()) {
            case 0: {
                // Completes setActorState: the actor at targetIndex is awaited until it reports
                // isDead.
                if (this.level.getActor(this.targetIndex).isDead()) {
                    this.actorArrived = true;
                    break;
                }
                break;
            }
            // This completes focusCamera mode 0 once the main actor is grounded.
            case 3: {
                if (this.level.getMainActor().grounded) {
                    this.cameraPending = true;
                    break;
                }
                break;
            }
            case 11: {
                this.drawMessage(graphics);
                break;
            }
            case 6: {
                this.drawMessage(graphics);
                break;
            }
            case 14: {
                // Child actions are drawn recursively under the same rules; runScript must already
                // have loaded subActions before a type 14 action reaches this point.
                for (int i = 0; i < this.subActions.size(); ++i) {
                    this.drawAction(graphics, (ScriptAction)this.subActions.elementAt(i), false);
                }
                break;
            }
            case 15: {
                this.listLoaded = false;
                break;
            }
        }
        if (this.level.game.state != 5) {
            return;
        }
        this.level.getScreen().engine.clearKey();
    }
    
    /**
     * Issues the chain once per action, with both arguments shifted left 14, then polls
     * actorArrived, which drawAction sets for a type 0 action. It returns true only on the call
     * that sees the flag, and clears both flags for the next action.
     */
    public final boolean setActorState(final int n, final int n2, final int n3) {
        if (!this.jumpPending) {
            this.jumpPending = true;
            this.targetIndex = n;
            this.level.getActor(n).setChain(n2 << 14, n3 << 14);
        }
        if (this.actorArrived) {
            this.jumpPending = false;
            this.actorArrived = false;
            return true;
        }
        return false;
    }
    
    /**
     * Applies the frame code to actor n. A failure is only printed, and the action always counts
     * as done.
     */
    public final boolean killActor(final int n, final int n2) {
        final Sprite actor = this.level.getActor(n);
        try {
            actor.applyFrameCode(n2);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
    
    /**
     * Visits every non-null active actor whose type equals n2. Only types 1 and 3 are cast to
     * Hostile: n == 1 activates them and any other n deactivates them. This always finishes in one
     * call.
     */
    public final boolean updateMatching(final int n, final int n2) {
        for (int i = 0; i < this.level.getActiveActorArray().length; ++i) {
            if (this.level.getActiveActorArray()[i] != null && this.level.getActiveActorArray()[i].type == n2) {
                switch (this.level.getActiveActorArray()[i].type) {
                    case 1:
                    case 3: {
                        if (n == 1) {
                            ((Hostile)this.level.getActiveActorArray()[i]).setActive(true);
                            break;
                        }
                        ((Hostile)this.level.getActiveActorArray()[i]).setActive(false);
                        break;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Mode 0 moves the main actor and then waits for drawAction to see it grounded. Mode 1 scrolls
     * the tile map horizontally and finishes in the same call.
     */
    public final boolean focusCamera(final int n, final int cameraX, final int cameraY) {
        if (!this.cameraBusy) {
            this.cameraBusy = true;
            switch (n) {
                case 0: {
                    // Tile coordinates are multiplied by 16, reduced by half the 176 by 208 clip,
                    // then shifted left 10. For example, cameraX 10 gives (160 - 88) << 10 =
                    // 73728.
                    this.cameraX = (cameraX << 4) - 88 << 10;
                    this.cameraY = (cameraY << 4) - 104 << 10;
                    this.level.getMainActor().setPosition(this.cameraX, this.cameraY);
                    break;
                }
                case 1: {
                    // Zero keeps the main actor's current x, read with >> 10; any other value is a
                    // tile column multiplied by 16.
                    if (cameraX == 0) {
                        this.cameraX = this.level.getMainActor().posX >> 10;
                    }
                    else {
                        this.cameraX = cameraX << 4;
                    }
                    this.level.getMainActor().isSolidTile(this.cameraX << 10);
                    this.level.getTileMap().setScroll(this.cameraX, this.level.getTileMap().scrollY);
                    // Set here rather than in drawAction, so mode 1 returns true on this same
                    // call.
                    this.cameraPending = true;
                    break;
                }
            }
        }
        if (this.cameraPending) {
            this.cameraBusy = false;
            this.cameraPending = false;
            return true;
        }
        return false;
    }
    
    /**
     * Stops the player's leftward movement and resets the tile map; this finishes at once.
     */
    public final boolean flushScene() {
        this.level.getPlayer().stopLeft();
        this.level.getTileMap().reset();
        return true;
    }
    
    /**
     * Sets up a box of layout 0 on the first call, then returns false on each call until
     * drawMessage reports the last page dismissed. Clearing messageActive lets the next message be
     * set up again.
     */
    public final boolean showMessage(final int n, final String s, final String s2) {
        if (!this.messageActive) {
            this.setupMessage(0, n, s, s2);
        }
        if (this.messageDone) {
            this.messageDone = false;
            this.messageActive = false;
            return true;
        }
        return false;
    }
    
    /**
     * Layout 0 sits near the bottom edge: with rowHeight 26 and scale 2, textTop is 208 - 52 + 12
     * = 168 and textX is 16, leaving textWidth 144. Layout 1 is measured from the middle row with
     * listHeight and indents a further 32 when n2 is positive, which drops textWidth to 112.
     * Resetting messagePhase makes the next draw wrap the text again.
     */
    private void setupMessage(final int n, final int n2, final String titleText, final String messageText) {
        switch (n) {
            case 0: {
                this.textTop = 208 - ScriptRunner.rowHeight * ScriptRunner.scale + (2 + 10);
                this.textX = 2 + 14;
                break;
            }
            case 1: {
                this.textTop = 104 - ScriptRunner.listHeight * ScriptRunner.scale + (2 + 10);
                if (n2 > 0) {
                    this.textX = 2 + 14 + 32;
                    break;
                }
                this.textX = 2 + 14;
                break;
            }
        }
        this.titleText = titleText;
        this.messageText = messageText;
        this.messagePhase = 0;
        this.messageActive = true;
        this.textWidth = 160 - this.textX;
    }
    
    // Splits the text greedily into lines that fit the given pixel width.
    public final String[] wrapText(final String s, final Font font, final int n) {
        if (s == null) {
            return null;
        }
        // A line can end on the character that reaches the limit, so one character width is kept
        // in reserve. n must exceed GameWorld.charWidth, or the array size below fails.
        final int n2 = n - GameWorld.charWidth;
        final int length = s.length();
        // The slot count is the total width over the usable width, plus one. An empty string gets
        // one slot and comes back as a single empty line.
        final String[] array = new String[font.substringWidth(s, 0, length) / n2 + 1];
        int lineCount = 0;
        int start = 0;
        int end = 0;
        // Each inner pass grows end until the measured span reaches n2 or the text runs out. The
        // line then takes the characters up to and including the one that reached the limit.
        // Example: ten characters each 6 wide with n2 24 give 60 / 24 + 1 = 3 slots, filled with
        // characters 0-3, 4-7 and 8-9.
        while (end <= length) {
            int width;
            do {
                width = font.substringWidth(s, start, end - start);
                ++end;
            } while (width < n2 && end <= length);
            array[lineCount] = s.substring(start, end - 1);
            start = end - 1;
            ++lineCount;
        }
        // The estimate can be larger than the number of lines used, so the result is trimmed to
        // lineCount entries.
        if (lineCount < array.length) {
            final String[] array2 = new String[lineCount];
            for (int j = 0; j < lineCount; ++j) {
                array2[j] = array[j];
            }
            return array2;
        }
        return array;
    }
    
    private void drawMessage(final Graphics graphics) {
        if (!this.messageActive) {
            return;
        }
        // The first draw only wraps the text and shows the title, so body text appears from the
        // second draw.
        switch (this.messagePhase) {
            case 0: {
                this.lines = this.wrapText(this.messageText, graphics.getFont(), this.textWidth);
                this.lineOffset = 0;
                this.drawTitle(graphics);
                ++this.messagePhase;
                return;
            }
            case 1: {
                this.drawTitle(graphics);
                graphics.setClip(0, 0, 176, 208);
                // Lines are spaced by the font height plus 2. At most linesPerPage lines
                // are drawn per page.
                for (int i = this.lineOffset; i < this.lineOffset + this.linesPerPage && i < this.lines.length; ++i) {
                    GraphicsUtil.drawOutlinedString(graphics, this.lines[i], this.textX, this.textTop + (i - this.lineOffset) * (2 + this.level.game.engine.fontHeight), 0, ScriptRunner.textColor, 0x14);
                }
                // Keys are read only while game.state is 5; in any other state the text is drawn
                // but cannot be paged.
                if (this.level.game.state != 5) {
                    break;
                }
                final GameCanvas engine = this.level.getScreen().engine;
                // Key code 16 turns the page. With 3 lines and 2 per page, one press moves the
                // offset from 0 to 2 and shows the last line alone. The next press overshoots to
                // 4, is pulled back to 2 and marks the message done, so the last page stays on
                // screen until the caller clears messageActive.
                switch (engine.getKeyCode()) {
                    case 16: {
                        engine.clearKey();
                        this.lineOffset += this.linesPerPage;
                        if (this.lineOffset >= this.lines.length) {
                            this.lineOffset -= this.linesPerPage;
                            this.messageDone = true;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Draws the title centred at x 88 just above the bottom box, then the side arrows. Nothing is
     * drawn when no title is set, as with showTitle.
     */
    private void drawTitle(final Graphics graphics) {
        if (this.titleText == null) {
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        GraphicsUtil.drawOutlinedString(graphics, this.titleText, 88, 208 - ScriptRunner.rowHeight * ScriptRunner.scale - this.level.game.engine.fontHeight - 2, 0, ScriptRunner.textColor, 0x11);
        this.level.game.drawSideArrows(graphics, 208 - ScriptRunner.rowHeight * ScriptRunner.scale - this.level.game.engine.fontHeight / 2 - 9 - 1, GameWorld.charWidth * 3);
    }
    
    public final boolean refreshAll(final int n, final int n2) {
        // Calls die on actor n and finishes at once.
        this.level.getActor(n).die();
        return true;
    }
    
    /**
     * Polls like showMessage but uses layout 1 with no title; a positive n selects the indented
     * layout.
     */
    public final boolean showTitle(final int n, final int n2, final String s) {
        if (!this.messageActive) {
            this.setupMessage(1, n, null, s);
        }
        if (this.messageDone) {
            this.messageDone = false;
            this.messageActive = false;
            return true;
        }
        return false;
    }
    
    public final boolean setLightLevel(final int n, final int lightLevel, final int n2, final int n3, final int n4) {
        // Stores the value in the shared GameWorld.lightLevel and finishes at once.
        GameWorld.lightLevel = lightLevel;
        return true;
    }
    
    /**
     * Dispatches numbered commands to the level, each finishing in one call. Codes without a case,
     * such as 6, 11 and 12, return false, so runScript stays on that action.
     */
    public final boolean handleCommand(final int n, final int n2, final int n3, final int n4, final int n5) {
        switch (n) {
            case 0: {
                this.level.background.addItem(n2);
                return true;
            }
            case 1: {
                Player2.finished = true;
                return true;
            }
            case 2: {
                // Arguments below 30 start scrolling with 9; 30 and above stop it.
                if (n2 < 30) {
                    this.level.startScroll(9);
                }
                else {
                    this.level.stopScroll();
                }
                return true;
            }
            case 3: {
                this.level.getPlayer().startBounce();
                return true;
            }
            case 4: {
                this.level.getPlayer().startCapture();
                return true;
            }
            case 5: {
                this.level.background.removeAllOf(n2);
                return true;
            }
            case 7: {
                this.level.effectActive = false;
                this.level.endEffects();
                return true;
            }
            case 8: {
                this.level.setBusy(n2);
                return true;
            }
            case 9: {
                this.level.clearBusy();
                return true;
            }
            case 10: {
                ((Hostile)this.level.getActor(n2)).setHitPoints(n3, n4, n5);
                return true;
            }
            case 13: {
                // The focus position is converted with >> 14 before it is stored as the pending
                // position.
                this.level.setPendingPosition(this.level.getFocus().posX >> 14, this.level.getFocus().posY >> 14);
                return true;
            }
            case 14: {
                this.level.getScreen().state = 35;
                return true;
            }
            case 15: {
                final Sprite playerCharacter = (Companion)this.level.getActor(n2);
                // The comparison is strict, so an equal x takes the Integer.MIN_VALUE frame.
                if (this.level.getPlayer().posX > playerCharacter.posX) {
                    playerCharacter.setFrame(0);
                }
                else {
                    playerCharacter.setFrame(Integer.MIN_VALUE);
                }
                return true;
            }
            case 16: {
                // Both calls multiply n2 and n3 by 16; the engine target also subtracts 176 from y
                // and shifts both left 10.
                this.level.game.engine.setTarget(n2 << 4 << 10, (n3 << 4) - 176 << 10);
                this.level.getTileMap().setScroll(n2 << 4, n3 << 4);
                return true;
            }
            case 17: {
                this.level.game.engine.markClean();
                this.level.getTileMap().reset();
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    public final int findStateIndex(final String s) {
        // Only an exact match of the literal is recognised. It yields (88 + the main actor's x
        // after >> 10) >> 4; for example, an x of 100 gives 188 >> 4 = 11. Any other string gives
        // -1.
        if ("ingle".compareTo(s) == 0) {
            return 88 + (this.level.getMainActor().posX >> 10) >> 4;
        }
        return -1;
    }
    
    public final boolean stopSound(final int n) {
        this.level.game.sound.stop();
        return true;
    }
    
    public final boolean restartSound() {
        // Stops whatever is playing before starting sound 1 again.
        this.level.game.sound.stop();
        this.level.game.sound.play(1, -1);
        return true;
    }
    
    public final boolean enableFlag(final int n) {
        // Only flag 0 is handled, and it turns on level.blackout. Any other value returns false,
        // which keeps runScript on the action.
        switch (n) {
            case 0: {
                this.level.blackout = true;
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    public final boolean enterActor(final int n) {
        // Returns false while actor n is absent, so runScript tries again on each call until the
        // actor exists.
        if (this.level.getActor(n) == null) {
            return false;
        }
        this.level.setControlledActor(this.level.getActor(n));
        return true;
    }
    
    private void moveActorTo(final int scrollMode, final int scrollTarget, final int scrollStep, final int n) {
        // Requesting the current mode does nothing, which lets runScript call this on every pass.
        // A different mode while busy first calls resetFlags, which also clears ready, so nothing
        // else happens on that call. drawScroll then retracts the band to 0 and sets ready, and a
        // later call applies the new mode.
        if (this.scrollMode == scrollMode) {
            return;
        }
        if (this.busy) {
            this.resetFlags();
        }
        if (this.ready) {
            this.scrollMode = scrollMode;
            this.scrollKind = 41;
            this.scrollTarget = scrollTarget;
            this.scrollStep = scrollStep;
            this.busy = true;
            this.ready = false;
            this.scrollAlpha = 0;
            switch (this.scrollMode) {
                case 1: {
                    this.scrollColor = 1073741824;
                    this.scrollTop = 0;
                    this.scrollBottom = 208;
                    break;
                }
                case 2: {
                    this.scrollColor = 1073741824;
                    this.scrollTop = 0;
                    this.scrollBottom = 208;
                    break;
                }
                // Mode 3 starts both edges at the middle row 104; modes 1 and 2 start at the top
                // and bottom of the 208-pixel clip.
                case 3: {
                    this.scrollColor = 0;
                    this.scrollTop = 104;
                    this.scrollBottom = 104;
                    break;
                }
            }
        }
    }
    
    /**
     * Starts retracting the band: with busy false, drawScroll counts scrollPos down and sets ready
     * when it reaches 0.
     */
    private void resetFlags() {
        this.busy = false;
        this.ready = false;
    }
    
    protected final void drawScroll(final Graphics graphics) {
        // Nothing is drawn until moveActorTo has set scrollKind. Each call then moves scrollPos
        // one step, opening while busy and closing otherwise, and draws the bands and edge sprites
        // for the current opening.
        if (this.scrollKind != 41) {
            return;
        }
        if (this.busy) {
            if (++this.scrollPos >= this.scrollTarget) {
                // overflow records whether scrollPos went past scrollTarget before being clamped.
                if (this.scrollPos > this.scrollTarget) {
                    this.overflow = true;
                }
                else {
                    this.overflow = false;
                }
                this.scrollPos = this.scrollTarget;
                this.ready = true;
            }
        }
        else {
            switch (this.scrollMode) {
                default: {
                    // Closing returns without drawing on the call that finishes. Mode 3 stops as
                    // soon as scrollPos hits 0; the other modes stop one call later, after going
                    // below 0.
                    if (--this.scrollPos < 0) {
                        this.scrollPos = 0;
                        this.ready = true;
                        return;
                    }
                    break;
                }
                case 3: {
                    if (--this.scrollPos <= 0) {
                        this.scrollPos = 0;
                        this.ready = true;
                        return;
                    }
                    break;
                }
            }
        }
        switch (this.scrollMode) {
            case 1: {
                // Mode 1 bands grow from both screen edges. With scrollStep 26 and scrollPos 2,
                // the top band is 47 high from y 0 and the bottom band is 52 high from y 161.
                MathUtil.drawBand(graphics, 0, this.scrollTop, 176, this.scrollPos * this.scrollStep - (2 + 3), this.scrollAlpha);
                MathUtil.drawBand(graphics, 0, this.scrollBottom + this.scrollPos * -this.scrollStep + (2 + 3), 176, this.scrollPos * this.scrollStep, this.scrollAlpha);
                break;
            }
            case 2: {
                MathUtil.drawBand(graphics, 0, this.scrollBottom + this.scrollPos * -this.scrollStep + (2 + 3), 176, this.scrollPos * this.scrollStep, this.scrollAlpha);
                break;
            }
            case 3: {
                // runScript gives mode 3 a negative step, so this band opens outward from y 104.
                // With listHeight 13 and scrollPos 2, it starts at 104 - 26 + 5 = 83 and is 52 -
                // 10 = 42 high.
                MathUtil.drawBand(graphics, 0, this.scrollTop + this.scrollPos * this.scrollStep + (2 + 3), 176, (this.scrollPos * -this.scrollStep << 1) - (2 + 3) - (2 + 3), this.scrollAlpha);
                break;
            }
        }
        // Mode 2 draws only the lower edge sprites.
        if (this.scrollMode != 2) {
            this.level.game.animator.paint(graphics, 88, this.scrollTop + this.scrollPos * this.scrollStep, 0x80000000 | this.scrollKind | this.scrollColor);
            this.level.game.animator.paint(graphics, 88, this.scrollTop + this.scrollPos * this.scrollStep, this.scrollKind | this.scrollColor);
        }
        // The lower edge is drawn vertically mirrored
        this.level.game.animator.paint(graphics, 88, this.scrollBottom + this.scrollPos * -this.scrollStep, (0x80000000 | this.scrollKind | this.scrollColor) ^ 0x40000000);
        this.level.game.animator.paint(graphics, 88, this.scrollBottom + this.scrollPos * -this.scrollStep, (this.scrollKind | this.scrollColor) ^ 0x40000000);
    }
    
    static {
        // These are defaults until a runner is constructed. scale is assigned only here, so the
        // constructor's divisions always use 2.
        ScriptRunner.rowHeight = 15;
        ScriptRunner.listHeight = 20;
        ScriptRunner.scale = 2;
        ScriptRunner.textColor = 7923455;
    }
}
