/*
 * Lists the game operations that script nodes call. Each boolean result is read as done: true lets
 * ScriptParser.execute or a SequenceNode move past the node, false keeps it to be evaluated again
 * on the next pass. CommandNode maps each command type to one method here, and getValue serves
 * SequenceNode conditions, which compare its result against the same threshold passed in.
 */
package com.obvilio.s2nparser;

public interface ScriptContext {
    boolean focusActor(final int actor);
    boolean compareVariable(final String name, final int value);
    /**
     * CommandNode calls this after compareVariable or showMessage returns true.
     */
    boolean markDone();
    boolean hasEvent();
    boolean setPlayerPose(final int first, final int second, final int third);
    boolean showMessage(final String text, final int duration);
    boolean pageText(final int index);
    boolean showText(final String text);
    boolean toggleHidden();
    boolean placeActorAtViewEdge(final int first, final int second, final int third, final int fourth, final int fifth);
    boolean setActorVelocity(final int actor, final int x, final int y);
    boolean isOffView(final int actor, final int right, final int below);
    boolean moveActorTo(final int actor, final int x, final int y);
    boolean setActorFrame(final int first, final int second, final int third);
    boolean waitCalls(final int calls);
    boolean spawnPendingActor(final int first, final int second, final int third, final int fourth, final int fifth);
    boolean startUnit(final int actor);
    boolean startPendingActor();
    boolean openMenu(final int kind, final int[] values);
    boolean startLevel(final int level);
    boolean runCommand(final int first, final int second, final int third, final int fourth, final int fifth);
    boolean acceptTask(final int first, final int second);
    boolean completeQuest();
    boolean checkCount(final int count);
    boolean updateQuests(final int itemId);
    boolean showNotice(final String text);
    boolean stopCamera();
    boolean markViewClean();
    boolean checkLabel(final String label);
    int getValue(final String name, final int threshold);
}
