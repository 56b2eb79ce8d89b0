/*
 * Extends Sprite with a character that can be frozen: the paused flag, set by setActive(false) or
 * by loading in chapter 17, makes update skip the superclass update. isDead walks the sprite to
 * chainId in steps held in chainStep and returns true once it stands there. onMove fixes the order
 * of floor, ceiling and wall checks. Frame codes carry a frame number in the low bits and a
 * separate flag in bit 31, which isDead sets to match mirrored.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorAnimation;

public final class Companion extends Sprite implements Hostile {
	private boolean  paused;
	public boolean  wasHit;
	public Companion(int staticId,  ActorAnimation gameWorld) {
		super(staticId,gameWorld);
	}
	public final void updateAI() {
		switch (type) {
		case 1:
			if (paused) return;
			break;
		}
	}

	/**
	 * For type 1 in chapter 1, byte 7 of the data is compared with GameWorld.levelId, and a lower
	 * value kills the character at load. In chapter 17 it starts paused. Always returns true.
	 */
	public final boolean loadFromBytes(byte[] data) {
		wasHit = false;
		super.loadFromBytes(data);
		switch (type) {
		case 1:
			switch (Level.getInstance().game.chapter) {
			case 1:
				int level =  data[7];
				if (level < GameWorld.levelId) {
					die();
				}
				return true;
			case 17:
				if (Level.getInstance().game.chapter == 17) {
					paused = true;
				}
				return true;
			}
			return true;

		}
		return true;
	}

	/**
	 * Tiles 9 and 11, as last stored by setHitPoints, make the character invulnerable; every other
	 * value, 0 included, leaves it vulnerable.
	 */
	public final boolean isVulnerable() {
		if (this.lastTile != 9 && this.lastTile != 11) {
			return true;
		}		
		return false;
	}

	/**
	 * Only type 1 uses the superclass tile test; any other type treats no tile as solid.
	 */
	protected final boolean isSolidTile(int tile) {
		switch (type) {
		case 1:
			return super.isSolidTile(tile);		
		}
		return false;
	}

	protected final boolean resolveCeiling() {
		return super.resolveCeiling();
	}

	protected final boolean resolveLanding() {
		return super.resolveLanding();
	}

	/**
	 * The low 12 bits pick the frame and bit 31 is kept apart. Only frame 0 has a case: a value of
	 * -2147483648 gives setFrame(-2147483648), and 0 gives setFrame(0).
	 */
	protected final void applyFrameCode(int value) {
		int frame = (value & 4095);		
		int flipH = (value & -2147483648);
		switch (frame) {
		case 0:
			if (flipH == 0) {
				setFrame(0);
				break;
			}
			setFrame(-2147483648);
			break;	
		}
	}

	/**
	 * Returns true only on the call that finishes step 2. Example: with lastTile 0, chainId 50000
	 * and posX 60000, step 0 sets frame 1 with bit 31 and pendingVelX -8192. Once grounded within
	 * 8192 of chainId, step 2 snaps posX to 50000 and stops. Leaving the ground in step 1 halts
	 * motion and sets step 3, which no case handles, so later calls return false.
	 */
	protected final boolean isDead() {
		switch (chainStep) {
		case 0:	
			if (this.lastTile == 0) {
				if (this.chainId < this.posX) {
					setFrame(-2147483647);
					this.pendingVelX = -8192;
				} else {					
					setFrame(1);
					this.pendingVelX = 8192;
				}
				this.chainStep += 1;		
			}
			break;
		case 1:									
			if (grounded) {
				if (Math.abs(this.chainId - this.posX) <= 8192) {
					this.chainStep += 1;
					return false;
				}				
			} else {
				this.pendingVelX = 0;
				this.chainStep = 3;
				return false;
			}
			break;
		case 2:
			this.posX = this.chainId;
			this.velX = 0;
			this.pendingVelX = 0;
			if (this.mirrored) {
				setFrame(-2147483648);
			} else {
				setFrame(0);
			}
			return true;			
		}
		return false;
	}

	/**
	 * On the floor, landing and ceiling are resolved before the walls; in the air the walls go
	 * first. The ceiling is tried only when landing returns false.
	 */
	protected final void onMove() {
		if (resolveFloor()) {
			if (!super.resolveLanding()) {
				super.resolveCeiling();
			}
			resolveWallLeft();
			resolveWallRight();			
		} else {
			resolveWallLeft();
			resolveWallRight();
			if (!super.resolveLanding()) {
				super.resolveCeiling();
			}
		}
	}
	public final void update() {
		if (paused) return;
		super.update();
	}
	/**
	 * The value goes into lastTile, which isVulnerable and isDead read; looping is set whether or
	 * not it changed.
	 */
	public final void setHitPoints(int newState, int arg1, int arg2) {
		if (this.lastTile != newState) {
			this.lastTile = newState;
		}
		this.looping = true;
	}
	public final void setActive(boolean active) {
		this.paused =!active;
	}
}
