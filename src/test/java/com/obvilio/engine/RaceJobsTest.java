package com.obvilio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.obvilio.Emulator;
import com.obvilio.screen.Camera;
import com.obvilio.screen.GameScreen;
import com.obvilio.util.SaveData;
import com.sun.net.httpserver.HttpServer;

/**
 * The race game (MIDlet-3) on its shipped resources, as RaceMIDlet starts it behind the licence
 * gate: initGame() and showGame(), as the launcher does. The logo splash runs on the launcher's
 * clock, which stands still behind the gate, so its end (the root's resume) is called as the
 * splash's last stage does. Keys go in through the canvas's flag-form input (setKey, the touch
 * regions' path): keyPressed maps keys through the launcher's check, which fails behind the gate.
 */
public class RaceJobsTest
{
	/** Runs check with the order gateway at the billing stand-in, or at a paid one (tests only). */
	private static void run(Class<?> check, boolean paid) throws Exception
	{
		HttpServer server = paid ? Emulator.reply("hRet=0&status=1300") : billing.OrderServer.start(0);
		try
		{
			Emulator.runJad(check, Emulator.RACE, new File("003_obvilio/src/main/resources/META-INF/MANIFEST.MF"),
					"Order-Gateway", "127.0.0.1:" + server.getAddress().getPort());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void startRunsSplashLoadingAndSoundPage() throws Exception
	{
		run(Start.class, false);
	}

	@Test
	public void touchOnTheLeftSoftKeyRegionLeavesTheSoundPageAsTheKeyDoes() throws Exception
	{
		run(Touch.class, false);
	}

	@Test
	public void unpaidOrderShowsFailureAndUnlocksNothing() throws Exception
	{
		run(Unpaid.class, false);
	}

	@Test
	public void paidOrderUnlocksAndMenuLeadsToLevelSelect() throws Exception
	{
		run(Menu.class, true);
	}

	/** A started game and the steps the checks share. */
	public abstract static class Game implements Callable<Object>
	{
		RaceMIDlet midlet;
		GameCanvas canvas;
		GameScreen screen;
		Graphics g = Image.createImage(240, 320).getGraphics();

		void start() throws Exception
		{
			for (String name : new String[] {"SuperRunFee", "SUPERRUN_V1.0"})
				try
				{
					RecordStore.deleteRecordStore(name);
				}
				catch (Exception e)
				{
				}
			midlet = new RaceMIDlet();
			midlet.initGame();
			midlet.showGame();
			canvas = midlet.canvas;
			screen = (GameScreen) canvas.state;
			frames(1);
			screen.resume();
			frames(21);
		}

		void frames(int n)
		{
			for (int i = 0; i < n; i++)
				canvas.paint(g);
		}

		void key(int key)
		{
			canvas.setKey(key);
			frames(1);
		}

		/** The pay screen reads a key on the frame after the one that passes it on. */
		void payKey(int key)
		{
			key(key);
			frames(1);
		}

		/** From the sound page through the title to the pay screen, where OK sends the order. */
		void order() throws Exception
		{
			key(65536);
			key(16);
			frames(2);
			payKey(65536);
			for (int i = 0; i < 100 && pager("state").equals(2); i++)
				Thread.sleep(50);
		}

		Object pager(String field) throws Exception
		{
			return get(get(screen.adView, "textPager"), field);
		}

		static Object get(Object o, String name) throws Exception
		{
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}

		/** Paid (tests only): continue into the main menu, then new game into level select. */
		void toLevelSelect() throws Exception
		{
			order();
			payKey(65536);
			key(16);
			key(65536);
		}

		public Object call() throws Exception
		{
			start();
			try
			{
				check();
			}
			finally
			{
				midlet.stop();
			}
			return null;
		}

		abstract void check() throws Exception;
	}

	public static class Start extends Game
	{
		void check() throws Exception
		{
			assertEquals(14, screen.state);
			key(65536);
			assertEquals(26, screen.state);
		}
	}

	/** The sound page's left soft key region (0..60 x 290..320), pressed for one frame. */
	public static class Touch extends Game
	{
		void check() throws Exception
		{
			canvas.pointerPressed(10, 300);
			frames(1);
			canvas.pointerReleased(10, 300);
			assertEquals(26, screen.state);
		}
	}

	public static class Unpaid extends Game
	{
		void check() throws Exception
		{
			order();
			assertEquals(4, pager("state"));
			assertEquals("[游戏激活失败 状态:单机业务没有付费]", pager("lines").toString());
			assertTrue(SaveData.open("SuperRunFee", 1).isNew());
			payKey(65536);
			assertEquals(1, pager("state"));
			assertEquals(35, screen.state);
		}
	}

	public static class Menu extends Game
	{
		void check() throws Exception
		{
			order();
			assertEquals(3, pager("state"));
			assertEquals(1, SaveData.open("SuperRunFee", 1).readMain(0, 1));
			payKey(65536);
			assertEquals(2, screen.state);
			key(16);
			assertEquals(17, screen.state);
			key(65536);
			assertEquals(16, screen.state);
		}
	}
}
