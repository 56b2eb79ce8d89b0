package com.obvilio.engine;

import com.obvilio.scene.SceneManager;

/**
 * Start of the splash and purchase game: the same MIDlet, with its licence gate in startApp, whose
 * canvas drives a com.obvilio.scene.SceneManager as its root.
 */
public class SceneMIDlet extends GameMIDlet
{
	protected Drawable createRoot(GameCanvas canvas)
	{
		return new SceneManager(canvas);
	}
}
