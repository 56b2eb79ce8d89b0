package com.obvilio.game;

/**
 * Licence guard used by Fighter. Each check is the launcher's own check in GameCanvas and is
 * true when that check fails, so the guarded step is skipped or aborted.
 */
public final class StateGuard {

    public static boolean shouldSkip() {
        return GameCanvas.verifyChecksum12();
    }

    public static boolean shouldAbort() {
        return GameCanvas.verifyChecksum15();
    }
}
