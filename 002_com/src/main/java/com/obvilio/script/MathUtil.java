package com.obvilio.script;

import com.obvilio.game.ScriptRunner;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Script action type 14: a group of actions run together. Every action runs on each call,
 * finished ones included, and the group is done once all report done in the same call.
 */
public final class MathUtil extends ScriptAction {
    public Vector subActions = new Vector();

    public MathUtil() {
        super(14, new int[0], null);
    }

    public final boolean run(ScriptRunner runner) {
        int done = 0;
        for (int i = 0; i < this.subActions.size(); i++) {
            if (((ScriptAction) this.subActions.elementAt(i)).run(runner)) {
                done++;
            }
        }
        return done >= this.subActions.size();
    }

    /** ScriptRunner draws its screen band through this class's name; it is util.MathUtil's. */
    public static void drawBand(Graphics g, int x, int y, int w, int h, int alpha) {
        com.obvilio.util.MathUtil.drawBand(g, x, y, w, h, alpha);
    }
}
