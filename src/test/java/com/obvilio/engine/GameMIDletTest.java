package com.obvilio.engine;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.obvilio.Emulator;
import com.obvilio.game.GameScreen;

public class GameMIDletTest
{
	@Test
	public void withoutTheLicenceBlobTheLauncherEndsTheMidlet() throws Exception
	{
		MIDlet midlet = (MIDlet) Emulator.run(StartWithoutLicence.class, Emulator.RPG);
		// notifyDestroyed takes the MIDlet out of the emulator.
		assertNull(org.microemu.MIDletBridge.getMIDletContext(midlet));
	}

	public static class StartWithoutLicence implements Callable<Object>
	{
		public Object call() throws Exception
		{
			GameMIDlet midlet = new GameMIDlet();
			assertNotNull(Display.getDisplay(midlet));
			try
			{
				midlet.startApp();
			}
			catch (RuntimeException e)
			{
				// The launcher asks for the display after notifyDestroyed; the emulator has none then.
			}
			// initGame was never reached.
			assertNull(midlet.canvas);
			return midlet;
		}
	}

	@Test
	public void behindTheGateTheCanvasShowsTheFirstLogoUntilTheLauncherClockRuns() throws Exception
	{
		Emulator.run(ShowGame.class, Emulator.RPG);
	}

	public static class ShowGame implements Callable<Object>
	{
		public Object call() throws Exception
		{
			GameMIDlet midlet = new GameMIDlet();
			midlet.initGame();
			midlet.showGame();
			// The display switches on the emulator's event thread.
			for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() != midlet.canvas; i++)
				Thread.sleep(10);
			assertSame(midlet.canvas, Display.getDisplay(midlet).getCurrent());
			GameScreen root = (GameScreen) midlet.canvas.state;
			Image frame = Image.createImage(240, 320);
			for (int i = 0; i < 3; i++)
				midlet.canvas.paint(frame.getGraphics());
			// Logo 0 of /res/logo.bin on white; a failing frame paints its error band at y 20..50.
			int[] pixel = new int[1];
			frame.getRGB(pixel, 0, 1, 120, 35, 1, 1);
			assertEquals(0xFFFFFFFF, pixel[0]);
			// The intro waits for the launcher's clock, which stays at 0 while the launcher has not run;
			// its resources stay closed too.
			assertEquals(0, root.state);
			assertEquals(0L, com.obvilio.game.GameCanvas.currentTime());
			assertNull(com.obvilio.game.GameCanvas.getResourceStream(null, "/res/logo.bin"));
			midlet.stop();
			return null;
		}
	}
}
