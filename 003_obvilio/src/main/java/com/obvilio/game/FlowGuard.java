package com.obvilio.game;

/**
 * Licence guard used by EnemyPlane. Each check is the launcher's own check in GameCanvas and is
 * true when that check fails, so the guarded step is skipped.
 */
public final class FlowGuard {

    public static boolean blocksUpdate() {
        return GameCanvas.verifyChecksum12();
    }

    public static boolean blocksDeath() {
        return GameCanvas.verifyChecksum15();
    }
}
