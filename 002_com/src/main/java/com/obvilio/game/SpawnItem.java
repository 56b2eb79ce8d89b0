/*
 * A Sprite built with kind 41 that spawns other actors. spawnEffectHere places a non-looping type
 * 35 actor at this item's position, and the update and render hooks choose spawn values from the
 * player's side while counting fadeTimer down.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorAnimation;

public final class SpawnItem extends Sprite
{
    private int fadeTimer;
    
    public SpawnItem(final int frameCode, final ActorAnimation locale) {
        super(41, locale);
    }
    
    protected final void spawnEffectHere(final int n) {
        final Sprite spawn;
        if ((spawn = this.stage.spawnActor(35, -1)) == null) {
            return;
        }
        spawn.setFrame(n);
        spawn.frameTick = -1;
        spawn.posX = this.posX;
        spawn.posY = this.posY;
        spawn.looping = false;
    }
    
    /**
     * Picks the spawnPair value by which side of the player this item is on; an equal x takes the
     * second value.
     */
    protected final void onUpdateRequested() {
        if (this.posX > this.stage.getPlayer().posX) {
            this.spawnPair(9);
        }
        else {
            this.spawnPair(-2147483639);
        }
        this.fadeTimer -= 2;
    }
    
    protected final void onRenderRequested() {
        if (this.posX > this.stage.getPlayer().posX) {
            this.spawnEffectAbove(1);
        }
        else {
            this.spawnEffectAbove(-2147483647);
        }
        this.fadeTimer -= 4;
    }
}
