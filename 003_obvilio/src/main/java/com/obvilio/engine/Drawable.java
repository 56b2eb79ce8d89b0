/*
 * Lifecycle contract: a per-frame update and render onto a Graphics, plus reset, pause, resume and
 * dispose hooks.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Graphics;

public abstract interface Drawable
{
	public abstract void update();
	public abstract void reset();
	public abstract void pause();
	public abstract void resume();
    public abstract void dispose();
	public abstract void render(Graphics g);
}
