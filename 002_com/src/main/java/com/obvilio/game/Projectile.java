package com.obvilio.game;

import com.obvilio.engine.ActorAnimation;

/**
 * Type 2. The hero treats it as a Hostile: it harms on contact only while isVulnerable, which
 * scripts switch with setActive. Like the other actors, it keeps its state in lastTile.
 */
public final class Projectile extends Sprite implements Hostile {
    private boolean active = true;

    public Projectile(int type, ActorAnimation locale) {
        super(type, locale);
    }

    public final boolean isVulnerable() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setHitPoints(int state, int x, int y) {
        this.lastTile = state;
    }
}
