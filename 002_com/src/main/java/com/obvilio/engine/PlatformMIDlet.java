package com.obvilio.engine;

import com.obvilio.game.GameWorld;

/**
 * Start of the platformer (part 002): the same MIDlet, with its licence gate in startApp, whose
 * canvas drives a com.obvilio.game.GameWorld as its root in a 176x208 view.
 */
public class PlatformMIDlet extends GameMIDlet
{
	protected Drawable createRoot(GameCanvas canvas)
	{
		canvas.viewWidth = 176 << 10;
		canvas.viewHeight = 208 << 10;
		return new GameWorld(canvas);
	}
}
