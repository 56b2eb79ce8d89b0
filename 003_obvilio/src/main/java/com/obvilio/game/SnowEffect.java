/*
 * Keeps one shared set of 100 particles in world coordinates that rise 3 pixels per update, drift
 * sideways and fade, then respawn below the view. update moves them against the scroll offset it
 * is given, and render draws each one as a 2 by 2 square shifted back to screen coordinates.
 */
package com.obvilio.game;

import com.obvilio.util.ResourceReader;

import javax.microedition.lcdui.Graphics;

public class SnowEffect
{
    int width;
    int height;
    int[] particleX;
    int[] particleY;
    int[] depths;
    int[] swings;
    int[] sizes;
    int[] alphas;
    private static SnowEffect instance;
    private int offsetX;
    private int offsetY;

    private SnowEffect(int w, int h) {
        width = w;
        height = h;
        particleX = new int[100];
        particleY = new int[100];
        depths = new int[100];
        swings = new int[100];
        sizes = new int[100];
        alphas = new int[100];
        for (int i = 0; i < 100; i++) {
            resetParticle(i);
        }
    }

    private void resetParticle(int idx) {
        particleX[idx] = (ResourceReader.randomInt() % width + offsetX);
        // New particles start two to three view heights below the offset, so they enter from under
        // the view.
        particleY[idx] = (height + height + ResourceReader.randomInt() % height + offsetY);
        alphas[idx] = 255;
    }

    /**
     * w and h take effect only on the first call.
     */
    public static final SnowEffect getInstance(int w, int h) {
        if (instance == null) {
            instance = new SnowEffect(w, h);
            instance.width = w;
            instance.height = h;
        }
        return instance;
    }

    public final void update(int sx, int sy) {
        offsetX = sx;
        offsetY = sy;
        for (int i = 0; i < 100; i++) {
            particleX[i] += drift(3, i);
            particleY[i] -= 3;
            // Fading starts once a particle is above the view's bottom edge, 5 per update; from
            // 255 it reaches 5 after 50 updates and respawns on the next.
            if (alphas[i] > 5) {
                if (particleY[i] < offsetY + height) {
                    alphas[i] -= 5;
                }
            } else {
                resetParticle(i);
            }
            // swings counts toward zero, then takes a new random value; its sign sets the drift
            // direction, and zero stops drift.
            if (swings[i] > 0) swings[i]--;
            else if (swings[i] < 0) swings[i]++;
            else {
                swings[i] = ResourceReader.randomInt() % 22;
            }
            // Particles wrap within a 240-wide band starting at offsetX.
            if (particleX[i] < offsetX) particleX[i] = (offsetX + 240);
            else if (particleX[i] > offsetX + 240) particleX[i] = offsetX;
        }
    }

    private final int drift(int range, int index) {
        int value = ResourceReader.randomBelow(range);
        if (swings[index] < 0) value = -value;
        else if (swings[index] == 0) value = 0;
        return value;
    }

    public final void render(Graphics g) {
        g.setClip(0, 0, width, height);
        for (int i = 0; i < 100; i++) {
            // The fading value drives the green channel, so particles shift from yellow toward
            // red.
            g.setColor(255, alphas[i], 0);
            g.fillRect(particleX[i] - 1 - offsetX, particleY[i] - 1 - offsetY, 2, 2);
        }
    }
}
