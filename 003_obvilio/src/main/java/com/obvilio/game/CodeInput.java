/*
 * Collects digit presses into a six-slot buffer during a 12-second window opened by start().
 * matchCode reads the buffer as a six-digit number and returns its index in codes, or -1. A pause
 * of over 2 seconds between digits clears the buffer first.
 */
package com.obvilio.game;

public class CodeInput {
    private static int[] digits = new int[6];
    private static long lastInputTime;
    private static long sessionStart;
    private static int digitCount;

    private static final int[] codes = {111111, 222222, 333333, 444444, 555555, 666666, 777777, 888888};

    public static void start() {
        reset();
        sessionStart = System.currentTimeMillis();
    }

    /**
     * The slot index wraps, so a seventh digit overwrites the first.
     */
    public static boolean pushDigit(int digit) {
        if (!isActive()) return false;
        if (System.currentTimeMillis() - lastInputTime > 2000L) reset();
        digits[digitCount] = digit;
        digitCount++;
        digitCount %= digits.length;
        lastInputTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Digits 3,3,3,3,3,3 give 333333 and return 2; a match clears the buffer.
     */
    public static int matchCode() {
        if (!isActive()) return -1;
        int value = 0;
        for (int i = 0; i < digits.length; i++) {
            value = value * 10 + digits[i];
        }
        for (int i = 0; i < codes.length; i++) {
            if (value == codes[i]) {
                reset();
                return i;
            }
        }
        return -1;
    }

    public static boolean isActive() {
        return System.currentTimeMillis() - sessionStart < 12000L;
    }

    private static void reset() {
        digitCount = 0;
        for (int i = 0; i < digits.length; i++) digits[i] = 0;
    }
}
