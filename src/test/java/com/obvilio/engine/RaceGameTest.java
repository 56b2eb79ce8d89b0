package com.obvilio.engine;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.Emulator;
import com.obvilio.screen.Camera;
import com.obvilio.screen.GameScreen;
import com.obvilio.screen.SwimRunner;
import com.obvilio.screen.World;
import com.obvilio.util.SaveData;

/**
 * The race game (part 001) as RaceMIDlet joins it: com.obvilio.screen.GameScreen driven by the
 * engine canvas, on data the test builds, which stands over the shipped data. Every round is one
 * track of 30 x 8 tiles of 16 px with the floor on rows 6-7; the player's runner (box -8..8 x
 * -24..0) stands at (16, 96) and a rival at (24, 96), both on the start node; the finish node is at
 * (400, 80).
 */
public class RaceGameTest
{
	static final File RES = new File("target/test-res/race");

	static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8, FIVE = 16, SOFT_LEFT = 65536, SOFT_RIGHT = 131072;

	@BeforeClass
	public static void buildData() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
		// Sheet: 30 pieces of 8 x 8 at (0, 0) of one image
		Bytes sheet = new Bytes().b(0).s(30);
		for (int i = 0; i < 30; i++)
			sheet.s(0).s(0).b(8).b(8);
		sheet.b(1);
		// Sprite definition on sheet 0: one group of piece 0, 35 actions of one pose, the box
		Bytes def = new Bytes().b(0).b(0).s(1).s(1).s(0).b(0).b(0).s(35);
		for (int i = 0; i < 35; i++)
			def.b(0).b(0).b(0).b(0).s(1).b(0);
		def.s(-8).s(-24).s(8).s(0);
		// Text: 1 line, 5 visible, paddings 20, spacing 4, "text"
		Bytes text = new Bytes().s(1).b(5).b(20).b(20).b(4).s(8).s('t').s('e').s('x').s('t');
		Bytes track = new Bytes().s(16).s(16).s(30).s(8).b(0);
		for (int i = 0; i < 240; i++)
			track.b(255);
		for (int i = 0; i < 240; i++)
			track.b(i >= 180 ? 1 : 0);
		// The player's runner and a rival; nodes: start (no action), a key node (action 5: keypad
		// number 10 for 3 ticks), then the finish (action 6, progress 100)
		track.b(2).b(0).b(0).s(16).s(96).b(0).b(0).b(0).b(0).s(24).s(96).b(0).b(0);
		track.b(3).b(1).s(16).s(80).b(0).b(0).b(0).b(1).b(1);
		track.b(5).s(200).s(80).b(50).b(10).b(3).b(1).b(2);
		track.b(6).s(400).s(80).b(100).b(0).b(0).b(0);
		archive("logo.bin", png.toByteArray(), 4);
		archive("opng.bin", png.toByteArray(), 1);
		archive("apng.bin", png.toByteArray(), 53);
		archive("t.bin", sheet.bytes(), 53);
		archive("a.bin", def.bytes(), 63);
		archive("h.bin", text.bytes(), 21);
		archive("track.bin", track.bytes(), 8);
	}

	@Test
	public void levelSelectAdmitsOnlyRoundsTheSavedPointsPayFor() throws Exception
	{
		Emulator.run(LevelCosts.class, RES, Emulator.RACE);
	}

	public static class LevelCosts extends Race
	{
		public Object call() throws Exception
		{
			start(80);
			press(DOWN);
			press(SOFT_LEFT);
			assertEquals("load opens the level select", 16, screen.state);
			for (int i = 0; i < 4; i++)
				press(RIGHT);
			press(FIVE);
			assertEquals("round 5 costs 140 points: refused", 33, screen.state);
			press(SOFT_LEFT);
			press(LEFT);
			press(FIVE);
			assertEquals("round 4 costs 80 points: loading", 4, screen.state);
			return null;
		}
	}

	@Test
	public void newGameClearsTheSaveAndLoadThenFindsNone() throws Exception
	{
		Emulator.run(ClearSave.class, RES, Emulator.RACE);
	}

	public static class ClearSave extends Race
	{
		public Object call() throws Exception
		{
			start(50);
			press(FIVE);
			assertEquals("a save asks before a new game", 15, screen.state);
			press(SOFT_LEFT);
			assertEquals(17, screen.state);
			assertEquals(0, SaveData.open("SUPERRUN_V1.0", 32).readMain(10, 4));
			press(SOFT_RIGHT);
			press(DOWN);
			press(SOFT_LEFT);
			assertEquals("no save", 30, screen.state);
			return null;
		}
	}

	@Test
	public void runnersRunJumpAndFinishAndTheRatingIsSaved() throws Exception
	{
		Emulator.run(Finish.class, RES, Emulator.RACE);
	}

	public static class Finish extends Race
	{
		public Object call() throws Exception
		{
			Camera runner = race(-1, 0);
			frames(3);
			int x = runner.posX;
			frames(1);
			assertEquals("runs right at 4 px a tick", 4 << 10, runner.posX - x);
			frames(10);
			x = runner.posX;
			frames(1);
			assertEquals("then at 7 px a tick", 7 << 10, runner.posX - x);
			press(UP);
			frames(3);
			assertTrue("jumps", runner.posY < 96 << 10);
			frames(12);
			assertEquals("lands on the floor", 96 << 10, runner.posY);
			assertTrue("still running right", runner.posX > x + (100 << 10));
			for (int i = 0; i < 100 && screen.state != 13; i++)
				frames(1);
			assertEquals("the finish leads to the rating", 13, screen.state);
			Camera rival = World.getObject(1);
			assertTrue("the rival has stopped at its finish node", rival.velX == 0 && rival.posX >= 392 << 10);
			java.lang.reflect.Field power = SwimRunner.class.getDeclaredField("power");
			power.setAccessible(true);
			assertTrue("its key node's # started a charge, which spends power", power.getInt(rival) < 0xf000);
			int score = screen.score;
			assertTrue(score > 190 && score < 200);
			press(FIVE);
			assertEquals("then the next round's level select", 16, screen.state);
			SaveData save = SaveData.open("SUPERRUN_V1.0", 32);
			assertEquals("points", score, save.readMain(10, 4));
			assertEquals("round 1's score", score, save.readMain(14, 1) & 0xFF);
			return null;
		}
	}

	@Test
	public void runnerHeldAtTheMapEdgeRunsOutOfTimeAndRestarts() throws Exception
	{
		Emulator.run(TimeUp.class, RES, Emulator.RACE);
	}

	public static class TimeUp extends Race
	{
		public Object call() throws Exception
		{
			Camera runner = race(-1, 0);
			frames(5);
			press(LEFT);
			frames(20);
			assertFalse(runner.facingRight);
			assertEquals("held at the map's left edge", 8 << 10, runner.posX);
			// 200 s at 90 ms a tick
			for (int i = 0; i < 2300 && screen.state != 8; i++)
				frames(1);
			assertEquals("time up: the failure panel", 8, screen.state);
			assertEquals(8 << 10, runner.posX);
			press(SOFT_LEFT);
			frames(2);
			assertEquals("retry: the round again, waiting for 5", 24, screen.state);
			assertEquals(16 << 10, runner.posX);
			assertEquals("with the full time", 200, ((SwimRunner) runner).getCount());
			assertEquals(0, SaveData.open("SUPERRUN_V1.0", 32).readMain(10, 4));
			return null;
		}
	}

	@Test
	public void pauseHoldsTheRaceAndItsHelpReturnsToThePauseMenu() throws Exception
	{
		Emulator.run(Pause.class, RES, Emulator.RACE);
	}

	public static class Pause extends Race
	{
		public Object call() throws Exception
		{
			Camera runner = race(-1, 0);
			frames(5);
			press(SOFT_RIGHT);
			assertEquals("paused", 3, screen.state);
			int x = runner.posX;
			frames(3);
			assertEquals(x, runner.posX);
			press(DOWN);
			press(DOWN);
			press(FIVE);
			assertEquals("help", 10, screen.state);
			press(SOFT_RIGHT);
			assertEquals("back to the pause menu", 3, screen.state);
			press(SOFT_RIGHT);
			assertEquals("resumed", 5, screen.state);
			frames(1);
			assertTrue(runner.posX > x);
			return null;
		}
	}

	@Test
	public void finishingTheLastRoundAddsToTheSavedPointsAndPlaysTheChampionScene() throws Exception
	{
		Emulator.run(Champion.class, RES, Emulator.RACE);
	}

	public static class Champion extends Race
	{
		public Object call() throws Exception
		{
			race(360, 7);
			for (int i = 0; i < 100 && screen.state != 13; i++)
				frames(1);
			press(FIVE);
			assertEquals("round 8 is the last: the champion scene", 34, screen.state);
			SaveData save = SaveData.open("SUPERRUN_V1.0", 32);
			assertEquals(360 + screen.score, save.readMain(10, 4));
			assertEquals("round 8's score", screen.score, save.readMain(21, 1) & 0xFF);
			press(SOFT_LEFT);
			assertEquals(16, screen.state);
			return null;
		}
	}

	/**
	 * A race MIDlet started behind the licence gate as the launcher starts it, with the given points
	 * saved (none when negative), brought to the main menu.
	 */
	public abstract static class Race implements Callable<Object>
	{
		GameCanvas canvas;
		GameScreen screen;
		Graphics g = Image.createImage(240, 320).getGraphics();

		void start(int points) throws Exception
		{
			for (String name : new String[] {"SUPERRUN_V1.0", "SuperRunFee"})
				try
				{
					RecordStore.deleteRecordStore(name);
				}
				catch (RecordStoreNotFoundException e)
				{
				}
			if (points >= 0)
			{
				SaveData save = SaveData.open("SUPERRUN_V1.0", 32);
				save.writeMain(10, 4, points);
				save.save();
			}
			// Bought: the fee record as GameScreen.saveRecord writes it, so no pay screen shows.
			SaveData fee = SaveData.open("SuperRunFee", 1);
			fee.writeMain(0, 1, 1);
			fee.save();
			RaceMIDlet midlet = new RaceMIDlet();
			midlet.initGame();
			midlet.showGame();
			canvas = midlet.canvas;
			screen = (GameScreen) canvas.state;
			// The logo splash opens the save; its timer stands still while the licence is locked,
			// so the check goes on from where the splash ends.
			frames(1);
			screen.resume();
			frames(21);
			assertEquals("the sound page after loading", 14, screen.state);
			press(SOFT_LEFT);
			press(FIVE);
			assertEquals("the main menu", 2, screen.state);
		}

		/**
		 * With no points (negative) a new game on round 1, otherwise a load of the save and the
		 * given number of rounds on; returns the player's runner once the race has started.
		 */
		Camera race(int points, int rounds) throws Exception
		{
			start(points);
			if (points < 0)
				press(SOFT_LEFT);
			else
				press(DOWN);
			press(SOFT_LEFT);
			for (int i = 0; i < rounds; i++)
				press(RIGHT);
			assertEquals(16, screen.state);
			press(FIVE);
			for (int i = 0; i < 30 && screen.state != 24; i++)
				frames(1);
			assertEquals("loaded, waiting for 5", 24, screen.state);
			Camera runner = screen.getScene().getRunner();
			assertEquals(16 << 10, runner.posX);
			press(FIVE);
			for (int i = 0; i < 50 && screen.state != 5; i++)
				frames(1);
			assertEquals("the countdown has started the race", 5, screen.state);
			return runner;
		}

		void frames(int n)
		{
			for (int i = 0; i < n; i++)
				canvas.paint(g);
		}

		/** One frame with the key (in the canvas's flag form) held. */
		void press(int key)
		{
			canvas.setKey(key);
			frames(1);
			canvas.keyReleased(0);
		}
	}

	static void archive(String name, byte[] entry, int count) throws Exception
	{
		byte[][] entries = new byte[count][];
		Arrays.fill(entries, entry);
		Emulator.archive(new File(RES, "res/" + name), entries);
	}

	/** Little-endian data: b one byte, s a short. */
	static class Bytes
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		Bytes b(int v)
		{
			out.write(v);
			return this;
		}

		Bytes s(int v)
		{
			return b(v).b(v >> 8);
		}

		byte[] bytes()
		{
			return out.toByteArray();
		}
	}
}
