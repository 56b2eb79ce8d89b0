package com.obvilio.engine;

/**
 * Start of the runner/swimmer race: the same MIDlet, with its licence gate in startApp, whose
 * canvas drives a com.obvilio.screen.GameScreen as its root.
 */
public class RaceMIDlet extends GameMIDlet
{
	protected Drawable createRoot(GameCanvas canvas)
	{
		return new com.obvilio.screen.GameScreen(canvas);
	}
}
