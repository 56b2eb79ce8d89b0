package com.obvilio.script;

import com.obvilio.game.ScriptRunner;

/**
 * One step of a Script (the types are listed there). run hands the step to the ScriptRunner and
 * reports whether it has finished; an unfinished step is run again on the next frame.
 */
public class ScriptAction {
    private int type;
    private int[] numbers;
    private String[] texts;

    public ScriptAction(int type, int[] numbers, String[] texts) {
        this.type = type;
        this.numbers = numbers;
        this.texts = texts;
    }

    /** How many number arguments an action of this type carries. */
    static int numberCount(int type) {
        switch (type) {
            case 0:
            case 3:
                return 3;
            case 1:
            case 2:
            case 5:
                return 2;
            case 7:
            case 8:
                return 5;
            case 9:
            case 12:
            case 13:
                return 1;
            default:
                return 0;
        }
    }

    public final int getType() {
        return this.type;
    }

    public boolean run(ScriptRunner runner) {
        int[] n = this.numbers;
        switch (this.type) {
            case 0:
                return runner.setActorState(n[0], n[1], n[2]);
            case 1:
                return runner.killActor(n[0], n[1]);
            case 2:
                return runner.updateMatching(n[0], n[1]);
            case 3:
                return runner.focusCamera(n[0], n[1], n[2]);
            case 4:
                return runner.flushScene();
            case 5:
                return runner.refreshAll(n[0], n[1]);
            case 6:
                return runner.showMessage(n[0], this.texts[0], this.texts[1]);
            case 7:
                return runner.setLightLevel(n[0], n[1], n[2], n[3], n[4]);
            case 8:
                return runner.handleCommand(n[0], n[1], n[2], n[3], n[4]);
            case 9:
                return runner.stopSound(n[0]);
            case 10:
                return runner.restartSound();
            case 11:
                return runner.showTitle(n[0], n[1], this.texts[0]);
            case 12:
                return runner.enableFlag(n[0]);
            case 13:
                return runner.enterActor(n[0]);
            default:
                return true;
        }
    }
}
