/*
 * Runs a set of script nodes side by side: each evaluate call evaluates every child, including
 * ones that returned true before, and reports true only when all of them returned true on that
 * same call.
 */
package com.obvilio.s2nparser;

import java.util.Vector;

public class GroupNode extends ScriptNode {
    public Vector children;

    @Override
    public boolean evaluate(ScriptContext ctx) {
        int completedCount = 0;
        int index = 0;
        while (index < this.children.size()) {
            final ScriptNode child = (ScriptNode) this.children.elementAt(index);
            if (child.evaluate(ctx)) {
                ++completedCount;
            }
            ++index;
        }
        // An empty group gives 0 >= 0, so it returns true.
        return completedCount >= this.children.size();
    }

    public GroupNode(int type, String data) {
        this.type = type;
        this.data = data;
        this.children = new Vector(10);
    }

    public void addChild(ScriptNode child) {
        this.children.addElement(child);
    }
}
