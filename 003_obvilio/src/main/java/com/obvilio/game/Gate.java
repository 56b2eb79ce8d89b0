package com.obvilio.game;

/**
 * Licence guard used by GameScene. Each check is the launcher's own check in GameCanvas and is
 * true when that check fails, so the guarded step is skipped.
 */
public final class Gate {

    public static boolean isClosed() {
        return GameCanvas.verifyChecksum12();
    }

    public static boolean isLocked() {
        return GameCanvas.verifyChecksum15();
    }
}
