/*
 * Acts as the command side of the script interpreter. One shared instance is rebound to the
 * current GameScene on each getInstance call. It keeps ScriptParser objects in MAX_MAPS slots,
 * rebuilt when the level index changes, and maps each command to scene, camera, actor or
 * game-state calls. Many commands run in two phases: the first call starts something and returns
 * false, and a later call returns true once a flag (dialogActive, promptAnswered, nextScene,
 * messagePending) shows it is done. messagePending and waitCounter are shared by every script
 * using the instance.
 */
package com.obvilio.game;

import com.obvilio.s2nparser.ScriptContext;
import com.obvilio.s2nparser.ScriptParser;

public class ScriptCommandHandler implements ScriptContext {

	/**
	 * lastSceneId starts at -1 so that the first getInstance sees a change for any other level
	 * index and allocates the script table.
	 */
	private ScriptCommandHandler() {
		lastSceneId = -1;
		currentSceneId = 0;
		waitCounter = 0;
		messagePending = false;
	}

	/**
	 * Rebinds host and gameContext on every call, even for an existing instance; the script table
	 * is dropped and reallocated only when the level index differs from the previous call's.
	 */
	public static ScriptCommandHandler getInstance(GameScene host) {
		if (instance == null)
			instance = new ScriptCommandHandler();
		instance.host = host;
		instance.gameContext = host.state;
		instance.currentSceneId = instance.gameContext.getLevelIndex();
		if (instance.currentSceneId != instance.lastSceneId)
			instance.resetResources();
		instance.lastSceneId = instance.gameContext.getLevelIndex();
		return instance;
	}

	/**
	 * Releases the old parsers, hints the collector, then allocates MAX_MAPS empty slots.
	 */
	private void resetResources() {
		scripts = null;
		System.gc();
		scripts = new ScriptParser[MAX_MAPS];
	}

	/**
	 * Empties each slot but keeps the table itself, unlike resetResources.
	 */
	public void clearScripts() {
		if (scripts != null) {
			for (int i = 0; i < scripts.length; i++)
				scripts[i] = null;

		}
	}

	/**
	 * i must be below MAX_MAPS (15); the parser gets this handler as its context and is loaded at
	 * once.
	 */
	public void loadScript(String s, int i) {
		scripts[i] = new ScriptParser(s, i, this);
		scripts[i].load();
	}
	/**
	 * Resets the stored parser before returning it; the slot must already have been filled by
	 * loadScript.
	 */
	public ScriptParser getScript(int i) {
		scripts[i].reset();
		return scripts[i];
	}

	/**
	 * Returns the camera's idle flag, so a script can repeat the call until the pan reaches the
	 * actor.
	 */
	public boolean focusActor(int i) {
		Actor s1 = host.getSprite(i);
		host.setFocus(s1);
		return host.getCamera().idle;
	}

	/**
	 * Runs numbered command i with j, x, y and k as arguments; an unknown code returns false.
	 * Commands 7, 9 and 13 are two-phase and return false until their flag is set. Commands 5, 6
	 * and 8 pass on the actor's own result, and the rest return true at once.
	 */
	public boolean runCommand(int i, int j, int x, int y, int k) {
		switch (i) {
		case 1: // '\001'
			host.getPlayer().setPaused(true);
			return true;
		case 2: // '\002'
			host.state.gameLogic.open(1);
			return true;
		case 3: // '\003'
			host.state.gameLogic.addSkillFromTemplate(j);
			return true;
		case 4: // '\004'
			// Aims the camera at its current position, the same as stopCamera.
			host.getCamera().setTarget(host.getCamera().cameraX, host.getCamera().cameraY);
			return true;
		case 5: // '\005'
			return ((ChaseActor) host.getSprite(j)).checkExtraKey(x);
		case 6: // '\006'
			return host.getPlayer().startComboSequence(j);
		case 7: // '\007'
			// The first call performs the action and returns false. After dialogActive is set, the
			// next call clears it and finishes.
			if (!host.state.dialogActive) {
				switch (j) {
				case 0: // '\0'
					host.state.setFlag(false, 1);
					break;
				case 1: // '\001'
					host.state.setFlag(true, 1);
					break;
				case 2: // '\002'
					host.state.setFlag(false, 2);
					break;
				}
				return false;
			} else {
				host.state.dialogActive = false;
				return true;
			}
		case 8: // '\b'
			return host.getPlayer().startDefaultSequence();
		case 9: // '\t'
			// Starts the fade and waits. Once promptAnswered is set, it clears the flag and moves to
			// scene state 9.
			if (!host.promptAnswered) {
				host.startFade(j);
				return false;
			} else {
				host.promptAnswered = false;
				GameScene.sceneState = 9;
				return true;
			}
		case 10: // '\n'
			updateQuests(x);
			// A negative index means item x was not found, so no equipment is loaded.
			int l = host.state.gameLogic.indexOfItem(x);
			if (l >= 0)
				host.state.gameLogic.loadEquipment(l);
			return true;
		case 11: // '\013'
			host.state.gameLogic.addSkillFromTemplate(x);
			host.state.gameLogic.setEquipped(0, 1);
			return true;
		case 12: // '\f'
			// Actors j, x and y are each reset to row 0 and given the same x, y, k point, so x and
			// y serve both as actor indexes and as coordinates.
			host.getSprite(j).rowIndex = 0;
			host.getSprite(j).setPoint(x, y, k);
			host.getSprite(x).rowIndex = 0;
			host.getSprite(x).setPoint(x, y, k);
			host.getSprite(y).rowIndex = 0;
			host.getSprite(y).setPoint(x, y, k);
			return true;
		case 13: // '\r'
			if (!host.state.dialogActive) {
				gameContext.openDialog(j, x);
				return false;
			} else {
				host.state.dialogActive = false;
				return true;
			}
		case 14: // '\016'
			((BattleUnit) GameScene.actors[j]).start();
			return true;
		case 0: // '\0'
			host.getSprite(j).setPoint(x, y, k);
			return true;
		case 15: // '\017'
			gameContext.gameLogic.addItemAt(j, x);
			return true;
		}
		return false;
	}

	/**
	 * A k of 1 sets the top bit of j before passing it on; any other k passes j unchanged.
	 */
	public boolean setPlayerPose(int i, int j, int k) {
		if (k == 1)
			host.getPlayer().setPose(i, j | 0x80000000);
		else
			host.getPlayer().setPose(i, j);
		return true;
	}

	/**
	 * Only an i of -1 records the task; every call returns true.
	 */
	public boolean acceptTask(int i, int j) {
		if (i == -1)
			host.state.levelData.acceptTask(j);
		return true;
	}

	/**
	 * Script velocities are whole units; shifting by 10 converts them to the actor's fixed-point
	 * scale, so 3 becomes 3072.
	 */
	public boolean setActorVelocity(int i, int x, int y) {
		Actor s1 = GameScene.actors[i];
		s1.velX = x << 10;
		s1.velY = y << 10;
		return true;
	}

	public boolean checkCount(int step) {
		// steps 4, 1 and 13 are kept in their own slots; any other step is passed on
		if(step == 4) {
			host.state.quickSlots[0] = 4;
		} else if(step == 1) {
			host.state.quickSlots[1] = 1;
		} else if(step == 13) {
			host.state.quickSlots[2] = 13;
		}else{
			host.state.openDialog(GameScreen.currentEvent, step);
		}

		return true;
	}

	public boolean showMessage(String s, int i) {
		// Two-phase message. The first call stores the text and shows it as state 5. The next
		// call, until markDone resets messagePending, moves to 4 and finishes.
		if (!messagePending) {
			GameScene.sceneState = 5;
			host.textBuffer.delete(0, host.textBuffer.length());
			host.textBuffer.append(s);
			host.textDuration = i;
			messagePending = true;
			return false;
		} else {
			GameScene.sceneState = 4;
			return true;
		}
	}

	public boolean updateQuests(int itemId) {
		host.getState().updateQuests(itemId);
		return true;
	}

	/**
	 * Same two-phase text display as showMessage, but with scene states 6 then 7, and it returns
	 * false while suspended. It shares messagePending, so markDone re-arms both.
	 */
	public boolean compareVariable(String s, int i) {
		Object o = null;
		if (GameCanvas.isSuspended())
			return false;
		if (!messagePending) {
			GameScene.sceneState = 6;
			host.textBuffer.delete(0, host.textBuffer.length());
			host.textBuffer.append(s);
			host.textDuration = i;
			messagePending = true;
			return false;
		} else {
			GameScene.sceneState = 7;
			return true;
		}
	}

	/**
	 * nextScene 0 shows the text and returns false; 2 resets it to 0, moves to scene state 20 and
	 * finishes; any other value just returns false.
	 */
	public boolean showText(String s) {
		if(host.nextScene == 0){
			host.showText(s);
		}else if (host.nextScene == 2) {
			host.nextScene = 0;
			GameScene.sceneState = 20;
			return true;
		}
		return false;
	}

	public boolean spawnPendingActor(int i, int x, int y, int k, int l) {
		// Kept in pendingActor so startPendingActor can activate it later. It is placed y units ahead of
		// the player's facing side and l units above.
		pendingActor = host.getSpriteByDef(80, -1);
		host.addSprite(pendingActor);
		Actor s2 = host.getPlayer();
		pendingActor.setFrame(x | pendingActor.frameGroup);
		if (s2.facingLeft)
			pendingActor.posX = s2.posX - (y << 10);
		else
			pendingActor.posX = s2.posX + (y << 10);
		pendingActor.posY = s2.posY - (l << 10);
		return true;
	}

	/**
	 * Skipped while suspended. A y of 0 also sets action x; posY becomes k << 10; an l of 1 puts
	 * the actor at the left view edge using boxLeft, otherwise at the right edge using boxRight.
	 */
	public boolean placeActorAtViewEdge(int i, int x, int y, int k, int l) {
		Object o = null;
		if (GameCanvas.isSuspended())
			return false;
		Actor s1 = GameScene.actors[i];
		if (y == 0)
			s1.setActionCode(x);
		s1.posY = k << 10;
		if (l == 1)
			s1.posX = gameContext.engineCanvas.cameraX - s1.boxLeft;
		else
			s1.posX = (gameContext.engineCanvas.cameraX
					+ gameContext.engineCanvas.viewWidth) - s1.boxRight;
		return true;
	}

	/**
	 * Starts the actor stored by spawnPendingActor, if any; pendingActor keeps its value
	 * afterward.
	 */
	public boolean startPendingActor() {
		if (pendingActor != null)
			((BattleUnit) pendingActor).start();
		return true;
	}

	/**
	 * Picks one of four menus by i and enters its scene state only if not already there, so
	 * repeated calls don't reload the items. is supplies the item or option ids; for an i of 1
	 * only is[0] is read. Always returns false.
	 */
	public boolean openMenu(int i, int[] is) {
		host.ready = true;
		if (i == 0) {
			if (GameScene.sceneState != 12) {
				GameScene.sceneState = 12;
				gameContext.gameLogic.setItems(is, 0);
			}
		} else if (i == 1) {
			if (GameScene.sceneState != 14) {
				gameContext.gameLogic.open(3);
				GameScene.sceneState = 14;
				gameContext.levelData.setSlotBase(is[0]);
			}
		} else if (i == 2) {
			if (GameScene.sceneState != 12) {
				GameScene.sceneState = 12;
				gameContext.gameLogic.setItems(is, 1);
			}
		} else if (i == 3 && GameScene.sceneState != 13) {
			gameContext.gameLogic.open(4);
			GameScene.sceneState = 13;
			gameContext.gameLogic.setOptions(is);
		}
		return false;
	}

	public boolean startUnit(int i) {
		Actor s1 = GameScene.actors[i];
		((BattleUnit) s1).start();
		return true;
	}

	public boolean markDone() {
		// Re-arms showMessage and compareVariable for their next message.
		messagePending = false;
		// Resets the paging count and clears the pending key along with the flag.
		host.lastCount = 0;
		host.getCamera().clearKey();
		return false;
	}

	public boolean markViewClean() {
		host.getCamera().markClean();
		return true;
	}

	public boolean stopCamera() {
		host.getCamera().setTarget(host.getCamera().cameraX, host.getCamera().cameraY);
		return true;
	}

	/**
	 * Skipped while halted. Toggles the equip flag for questProgress; when its EQUIPPED_SLOTS
	 * entry is then not 1, it shows two messages, adds pendingExp through addExperience and zeroes
	 * it.
	 */
	public boolean completeQuest() {
		Object o = null;
		if(GameCanvas.isHalted())
			return false;
		gameContext.levelData.toggleEquip(GameScreen.questProgress);
		if(GameData.EQUIPPED_SLOTS[GameScreen.questProgress] != 1){
			host.state.showMessage("任务完成",0);
			host.state.showMessage("获得经验 "+GameScreen.pendingExp,0);
			host.addExperience(GameScreen.pendingExp);
			GameScreen.pendingExp = 0;
			return true;
		}
		return true;
	}

	/**
	 * Sets the shared levelIndex before starting the level.
	 */
	public boolean startLevel(int level) {
		GameScreen.levelIndex = level;
		host.state.startLevel();
		return true;
	}

	/**
	 * x picks the right edge (1) or the left edge, and y picks the bottom (1) or the top; true
	 * when the actor's position is past either chosen edge.
	 */
	public boolean isOffView(int i, int x, int y) {
		Actor s1 = GameScene.actors[i];
		if (x == 1) {
			if (s1.posX > gameContext.engineCanvas.cameraX
					+ gameContext.engineCanvas.viewWidth)
				return true;
		} else if (s1.posX < gameContext.engineCanvas.cameraX)
			return true;
		if (y == 1) {
			if (s1.posY > gameContext.engineCanvas.cameraY
					+ gameContext.engineCanvas.viewHeight)
				return true;
		} else if (s1.posY < gameContext.engineCanvas.cameraY)
			return true;
		return false;
	}

	/**
	 * Acts only in scene state 4 and while not halted.
	 */
	public boolean pageText(int i) {
		Object o = null;
		if(GameCanvas.isHalted())
			return false;
		if(GameScene.sceneState != 4)
			return false;
		if(i==0){
			int key = gameContext.engineCanvas.getKeyCode();
			if(key==16)
				host.lastCount += host.visibleLines;
			gameContext.engineCanvas.clearKey();
			// visibleLines must be nonzero. With visibleLines 3 and 7 lines, key presses give 3, 6,
			// 9, and it finishes at 9.
			if(host.lastCount % host.visibleLines == 0 && host.lastCount >= host.textLines.length){
				GameScene.sceneState = 9;
				return true;
			}
			return false;
		}else{
			// Without a key, this branch advances two lines per call: with visibleLines 3 and 7
			// lines it counts 2, 4, 6, 8, 10, 12 and finishes at 12.
			host.lastCount += 1;
			host.lastCount += 1;
			if(host.lastCount % host.visibleLines == 0 && host.lastCount >= host.textLines.length){
				GameScene.sceneState = 9;
				return true;
			}
			return false;
		}
	}

	/**
	 * A null actor gives false; otherwise moveTo's result is passed on.
	 */
	public boolean moveActorTo(int i, int x, int y) {
		Actor s1 = GameScene.actors[i];
		if (s1 != null)
			if (s1.moveTo(x, y))
				return true;
			else
				return false;
		return false;
	}

	/**
	 * Returns true on call i + 1 and resets: with an i of 3, three calls count up to 3 and the
	 * fourth returns true. All waits share one counter.
	 */
	public boolean waitCalls(int i) {
		if (waitCounter >= i) {
			waitCounter = 0;
			return true;
		} else {
			waitCounter++;
			return false;
		}
	}

	public boolean hasEvent() {
		return false;
	}

	/**
	 * Maps variable names to values, and a halted game yields 0. "支线任务" returns i when any of
	 * slots 1 to 3 holds task i, else -1; names with no match return 0.
	 */
	public int getValue(String s, int i) {
		Object o = null;
		if (GameCanvas.isHalted())
			return 0;
		if (s.equals("key"))
			return Actor.directionIndex(host.getCamera().getKeyCode());
		if (s.equals("按键"))
			return Actor.directionIndex(host.getCamera().getKeyCode());
		if (s.equals("s"))
			return host.mode;
		if (s.equals("scene"))
			return host.mode;
		if (s.equals("金钱") || s.equals("pig"))
			return 0;
		if (s.equals("hp"))
			return host.getPlayer().hp;
		if (s.equals("等级"))
			return host.getPlayer().getLevel();
		if (s.equals("选择"))
			return host.lastState;
		if (s.equals("当前任务"))
			return host.state.levelData.getEquippedId(0);
		if (s.equals("支线任务")) {
			for (int j = 1; j < 4; j++)
				if (host.state.levelData.getEquippedId(j) == i)
					return i;

			return -1;
		}
		if (s.equals("背包")) {
			if (!GameCanvas.allItemsEmpty())
				return 0;
			return 0;
		} else {
			return 0;
		}
	}

	public boolean setActorFrame(int i, int x, int y) {
		Actor s1 = GameScene.actors[i];
		return s1.setFrameWithFlip(x, y);
	}

	public boolean checkLabel(String s) {
		return true;
	}

	public boolean logMissingActor(int i, int j) {
		System.out.println("RemoveActor ERROR !!! 你的没有这个acotr :　" + i);
		System.out.println("RemoveActor ERROR !!! 你的没有这个acotr :　" + i);
		return true;
	}

	public boolean toggleHidden() {
		host.hidden = !host.hidden;
		return true;
	}

	public boolean showNotice(String s) {
		host.state.showMessage(s, 0);
		return true;
	}

	/**
	 * Shared by getInstance; the private constructor means no other instance is made from outside.
	 */
	public static ScriptCommandHandler instance;
	private GameScene host;
	private GameScreen gameContext;
	private ScriptParser scripts[];
	/**
	 * Read by resetResources when allocating, so a change takes effect at the next level change.
	 */
	public static int MAX_MAPS = 15;
	private int lastSceneId;
	private int currentSceneId;
	private int waitCounter;
	/**
	 * Set by spawnPendingActor and read by startPendingActor.
	 */
	Actor pendingActor;
	/**
	 * Set by the first phase of showMessage or compareVariable and cleared only by markDone.
	 */
	public boolean messagePending;

}
