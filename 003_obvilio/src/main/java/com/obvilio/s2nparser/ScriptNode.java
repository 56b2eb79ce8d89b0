/*
 * Base type of every parsed script node, holding the node's type code and its "%#%"-joined data
 * string.
 */
package com.obvilio.s2nparser;

public abstract class ScriptNode {
    protected String data;

    public int counter;
    protected int type;
    public int position;

    // Returns the field at the given index; fields in data are separated by "%#%".
    public String getField(final int index) {
        int startIndex = 0;
        int endIndex;
        int fieldIndex = index;
        // The && stops decrementing once no separator is left, so an index past the last field
        // returns the last field: for "a%#%b" index 5 gives "b", and for "a%#%" index 1 gives the
        // empty string.
        while ((endIndex = this.data.indexOf("%#%", startIndex)) >= 0 && --fieldIndex >= 0) {
            startIndex = endIndex + "%#%".length();
        }
        if (endIndex < 0) {
            return this.data.substring(startIndex, this.data.length());
        }
        return this.data.substring(startIndex, endIndex);
    }

    /**
     * Only SequenceNode overrides this; ScriptParser.execute uses it to jump to the last node.
     */
    public boolean isComplete(final ScriptContext ctx) {
        return false;
    }

    public void reset() {
        this.position = 0;
        this.counter = 0;
    }

    public abstract boolean evaluate(final ScriptContext ctx);
}
