package com.obvilio.game;

import com.obvilio.engine.ActorAnimation;

/**
 * Type 22: the socket a key item goes into (Player2.enemyNear, Inventory.useItem) and the drop
 * that breaking blocks and a beaten type 16 leave behind. Like the other actors, it keeps its
 * state in lastTile.
 */
public final class Platform extends Sprite {
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;
    private boolean areaSet;

    public Platform(int type, ActorAnimation locale) {
        super(type, locale);
    }

    public final void setMode(int mode) {
        this.lastTile = mode;
    }

    /** The area (tile units, as the type 16 spawn data gives it) the drop belongs to. */
    public final void setArea(int x, int y, int width, int height, boolean set) {
        this.areaX = x;
        this.areaY = y;
        this.areaWidth = width;
        this.areaHeight = height;
        this.areaSet = set;
    }
}
