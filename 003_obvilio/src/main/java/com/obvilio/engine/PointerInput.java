/*
 * A single shared pointer listener, created on the first getInstance call; GameCanvas passes it
 * presses and drags.
 */
package com.obvilio.engine;

public class PointerInput {
    private static PointerInput instance;

    private PointerInput() {
    }

    public static final PointerInput getInstance() {
        if (instance == null) {
            instance = new PointerInput();
            return instance;
        }
        return instance;
    }

    public void onGesture(int deltaX, int deltaY, int x, int y, int overload) {
    }

    public final void onRelease() {
    }

    public final void onPress(int x, int y) {
    }

    public final void onDrag(int x, int y) {
    }
}
