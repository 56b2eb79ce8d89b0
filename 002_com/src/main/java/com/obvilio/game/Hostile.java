package com.obvilio.game;

/**
 * Actors that scripts can switch on and off and the hero can hit: types 1, 2, 3 and 16.
 */
public interface Hostile {
    boolean isVulnerable();

    void setActive(boolean active);

    void setHitPoints(int state, int x, int y);
}
