package com.obvilio.s2nparser;

/**
 * Queries made by CommandNode and SequenceNode. Each boolean answer decides whether the calling
 * node counts as passed on this call.
 */
public interface ScriptContext {
    boolean checkFlag(final int flag);
    boolean compareVariable(final String name, final int value);
    /**
     * Called after a true type 0 or 2 check; the caller ignores its result.
     */
    boolean markDone();
    boolean hasEvent();
    boolean isSet(final int first, final int second, final int third);
    boolean checkVariable(final String name, final int value);
    boolean checkIndex(final int index);
    boolean checkString(final String text);
    boolean isClear();
    boolean checkRect(final int first, final int second, final int third, final int fourth, final int fifth);
    boolean checkTriple(final int first, final int second, final int third);
    boolean isWithin(final int first, final int second, final int third);
    boolean matchesThree(final int first, final int second, final int third);
    boolean checkCoords(final int first, final int second, final int third);
    boolean hasItem(final int item);
    boolean checkBox(final int first, final int second, final int third, final int fourth, final int fifth);
    boolean hasFlag(final int flag);
    boolean checkAny();
    boolean checkArray(final int id, final int[] values);
    boolean isEnabled(final int id);
    boolean checkArea(final int first, final int second, final int third, final int fourth, final int fifth);
    boolean checkPair(final int first, final int second);
    boolean isFinished();
    boolean checkCount(final int count);
    boolean checkId(final int id);
    boolean checkTag(final String tag);
    boolean isAlive();
    boolean isReady();
    boolean checkLabel(final String label);
    /**
     * Returns the named value that SequenceNode compares with the threshold.
     */
    int getValue(final String name, final int threshold);
}
