/*
 * Runs a conditional block of script nodes one after another. Its data holds a name, an operator
 * and a threshold for checkCondition, and the children advance a cursor that survives between
 * evaluate calls until reset.
 */
package com.obvilio.s2nparser;

import com.obvilio.game.GameData;

import java.util.Vector;

public class SequenceNode extends ScriptNode {
    private boolean done;
    public Vector children;
    private int cursor;

    @Override
    public boolean evaluate(ScriptContext ctx) {
        // While done is false the condition is checked on every call; a false condition sets done
        // and returns true without running any child, and later calls skip the check and run the
        // children.
        if (!this.done && !this.checkCondition(ctx)) {
            this.done = true;
            return true;
        }
        int index = this.cursor;
        int limit = this.children.size();
        // Stops at the first child that returns false and leaves cursor on it, so the next call
        // resumes there.
        while (index < limit) {
            ScriptNode node = (ScriptNode) this.children.elementAt(index);
            if (!node.evaluate(ctx)) {
                break;
            }
            ++index;
            ++this.cursor;
        }
        return this.cursor >= limit;
    }

    private boolean checkCondition(ScriptContext ctx) {
        String name = this.getField(0);
        int operator = Integer.parseInt(this.getField(1));
        int threshold = Integer.parseInt(this.getField(2));
        // Thresholds above 99 bypass getValue: 100 is true when GameData.isLicensed() is false,
        // and any larger value when it is true.
        if (threshold > 99) {
            if (threshold == 100) {
                return !GameData.isLicensed();
            }
            return GameData.isLicensed();
        }
        int value = ctx.getValue(name, threshold);

        // Operators 0 to 5 are >, <, >=, <=, == and !=, so value 5 with operator 2 and threshold 3
        // gives true; any other operator gives false.
        switch (operator) {
            case 0: {
                return value > threshold;
            }
            case 1: {
                return value < threshold;
            }
            case 2: {
                return value >= threshold;
            }
            case 3: {
                return value <= threshold;
            }
            case 4: {
                return value == threshold;
            }
            case 5: {
                return value != threshold;
            }
        }

        return false;
    }

    public SequenceNode(int type, String data) {
        this.type = type;
        this.data = data;
        this.children = new Vector(10);
    }

    public void addChild(final ScriptNode child) {
        this.children.addElement(child);
    }

    @Override
    public void reset() {
        this.cursor = 0;
        this.done = false;

        for (int i = 0, limit = this.children.size(); i < limit; ++i) {
            final ScriptNode child = (ScriptNode) this.children.elementAt(i);
            child.reset();
        }
    }

    @Override
    public boolean isComplete(ScriptContext ctx) {
        // ScriptParser.execute reads this to jump to its last node once every child has finished.
        int limit = this.children.size();
        return this.cursor == limit;
    }
}
