package com.obvilio.engine;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.obvilio.Emulator;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameScreen;

/**
 * Part 003, the action RPG, on the resources it ships, started behind the licence gate as the
 * launcher leaves things after its check: keyStatus raised (its clock and resource stream open),
 * then initGame() and showGame(). The checksums stay unmatched, so every guard still fails: the
 * intro animation after the sound prompt is one of them, so the title is entered as the intro's
 * last stage does. Keys go in through the canvas's flag-form path (setKey), as keyPressed maps
 * keys through the check.
 */
public class RpgJobsTest
{
	static final int LEFT = 1, RIGHT = 2, FIVE = 16, SOFT_LEFT = 65536, SOFT_RIGHT = 131072;

	static GameMIDlet midlet;

	static GameScreen root;

	static Image screen;

	/** Starts behind the gate, runs the logos, loading and the sound prompt, and enters the title. */
	static void title() throws Exception
	{
		java.lang.reflect.Field keyStatus = GameCanvas.class.getDeclaredField("keyStatus");
		keyStatus.setAccessible(true);
		keyStatus.setInt(null, 1);
		screen = Image.createImage(240, 320);
		midlet = new GameMIDlet();
		midlet.initGame();
		midlet.showGame();
		root = (GameScreen) midlet.canvas.state;
		// Three logos of more than 1.7 s each on the launcher's clock, then a loading step a frame.
		for (int i = 0; i < 400 && root.state != 14; i++)
		{
			frame();
			if (root.state == 0)
				Thread.sleep(20);
		}
		assertEquals("loading hands over to the sound prompt", 14, root.state);
		key(SOFT_LEFT);
		assertEquals("sound on leads to the intro", 26, root.state);
		// Its guard throws on the unmatched check, each frame.
		midlet.canvas.paint(screen.getGraphics());
		midlet.canvas.paint(screen.getGraphics());
		assertEquals("the intro waits behind the licence check", 26, root.state);
		root.state = 2;
		root.titleOffsetY = 55;
		root.titleState = 0;
		// The menu bar slides in and settles before it takes keys.
		for (int i = 0; i < 4; i++)
			frame();
		assertEquals(2, root.titleState);
	}

	/** One frame; a frame that throws paints its exception band over y 20..50. */
	static void frame()
	{
		Graphics g = screen.getGraphics();
		g.setColor(0x123456);
		g.fillRect(0, 20, 240, 30);
		midlet.canvas.paint(g);
		assertNotEquals("a frame failed", GameScreen.colorShadowA | 0xFF000000, pixel(120, 35) | 0xFF000000);
	}

	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	static void key(int key)
	{
		midlet.canvas.setKey(key);
		frame();
	}

	@Test
	public void startLoadsToTheSoundPromptAndTheTitleMenuOpensItsHelpAndSoundPages() throws Exception
	{
		Emulator.run(HelpPage.class, Emulator.RPG);
	}

	public static class HelpPage implements Callable<Object>
	{
		public Object call() throws Exception
		{
			title();
			// Entries: new game, load, sound, help, about, exit; the bar wraps at both ends.
			key(LEFT);
			key(LEFT);
			key(LEFT);
			key(FIVE);
			assertEquals("help", 10, root.state);
			frame();
			// The first line of txt.bin entry 1, in black at (20, 80) on the page's band.
			boolean text = false;
			for (int x = 20; x < 120 && !text; x++)
				for (int y = 80; y < 96 && !text; y++)
					text = pixel(x, y) == 0xFF000000;
			assertTrue("the help text is drawn", text);
			key(SOFT_RIGHT);
			assertEquals("back to the title", 2, root.state);
			key(LEFT);
			key(FIVE);
			assertEquals("sound settings", 23, root.state);
			key(SOFT_LEFT);
			assertEquals(2, root.state);
			midlet.stop();
			return null;
		}
	}

	@Test
	public void loadShowsTheNoSaveNoticeThenLoadsWhatTheGameSaved() throws Exception
	{
		Emulator.run(Load.class, Emulator.RPG);
	}

	public static class Load implements Callable<Object>
	{
		public Object call() throws Exception
		{
			title();
			root.saveStore.reset();
			key(RIGHT);
			key(FIVE);
			assertEquals("no save: the notice", 30, root.state);
			key(FIVE);
			assertEquals(2, root.state);

			// A save as saveGame leaves it: savePosition's level and saveMain's marker (saveGame
			// needs the hero in play, which stands behind the licence check).
			root.saveStore.writeIndex(0, 1, 7);
			root.saveStore.writeMain(21, 1, 1);
			root.saveStore.save();
			// The load reads the level and starts its loading; the saved tables after it wait
			// behind the check (loadTiles' guard throws), and so does the level's map.
			midlet.canvas.setKey(FIVE);
			midlet.canvas.paint(screen.getGraphics());
			assertEquals("the saved level loads", 4, root.state);
			assertEquals(7, GameScreen.levelIndex);
			root.saveStore.reset();
			midlet.stop();
			return null;
		}
	}
}
