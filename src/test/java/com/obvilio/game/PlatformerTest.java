package com.obvilio.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obvilio.Emulator;
import com.obvilio.engine.Drawable;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.PlatformMIDlet;

/**
 * Part 002, the platformer: its root GameWorld on the engine canvas and its menus, a level file read by Level,
 * a level script played by ScriptRunner, and the Inventory. The launcher's licence check stays in
 * force, so the checks start behind it (initGame, showGame) and stop where its guards stop the
 * game: keys (GameCanvas.mapKey) and the tile map's size (TileMap.getPixelWidth), which Level's
 * cell lists and per-frame update need.
 */
public class PlatformerTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static File res;

	/**
	 * Test data: scene 123, entry 3 of /res/sc12.bin, a file the build does not ship. A group gives
	 * item 18 and sets light level 3; then darkness goes on, the finish flag is set, the ending
	 * screen (35) is chosen, and item 18 is given again. The level file, actor tables, menus and
	 * the UI sheet are the ones 002 ships (Emulator.PLATFORMER, given after this folder).
	 */
	@BeforeClass
	public static void writeData() throws Exception
	{
		res = folder.getRoot();
		Emulator.archive(new File(res, "res/sc12.bin"), entries(4, 3, new Bytes().s(5)
				.b(14).b(2).b(8).s(0).s(18).s(0).s(0).s(0).b(7).s(0).s(3).s(0).s(0).s(0)
				.b(12).s(0)
				.b(8).s(1).s(0).s(0).s(0).s(0)
				.b(8).s(14).s(0).s(0).s(0).s(0)
				.b(8).s(0).s(18).s(0).s(0).s(0).get()));
	}

	static byte[][] entries(int count, int index, byte[] entry)
	{
		byte[][] all = new byte[count][0];
		all[index] = entry;
		return all;
	}

	/** Little-endian bytes, as ResourceReader reads them. */
	static class Bytes
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bytes b(int v) { out.write(v); return this; }
		Bytes s(int v) { out.write(v); out.write(v >> 8); return this; }
		byte[] get() { return out.toByteArray(); }
	}

	/** PlatformMIDlet, keeping the root its canvas drives. */
	public static class Midlet extends PlatformMIDlet
	{
		GameWorld root;

		protected Drawable createRoot(GameCanvas canvas)
		{
			return root = (GameWorld) super.createRoot(canvas);
		}
	}

	static Graphics g;

	static Midlet midlet;

	/**
	 * Starts behind the licence gate as the launcher does, then gives the root what the canvas's
	 * intro gives it at its start and end (the intro's timer runs on the launcher's clock), and
	 * draws the first loading screen: the resident actor types and the UI sheet. Then chapter 0's
	 * level is loaded for [steps] steps, as GameWorld's loading screen does.
	 */
	static Level start(int steps)
	{
		launch();
		GameWorld world = midlet.root;
		world.dispose();
		world.resume();
		loading(world);
		for (int step = 0; step < steps; step++)
			Level.loadStep(world, world.chapter, step);
		return Level.getInstance();
	}

	static void launch()
	{
		g = Image.createImage(176, 208).getGraphics();
		midlet = new Midlet();
		midlet.initGame();
		midlet.showGame();
	}

	static void loading(GameWorld world)
	{
		for (int i = 0; i < 5 && world.state == 1; i++)
			world.render(g);
		assertEquals("the loading screen hands over to the sound question", 14, world.state);
	}

	/** Stops the MIDlet and drops the game's record stores (they outlive a run in this JVM). */
	static void end() throws Exception
	{
		midlet.stop();
		for (int i = 0; i < 4; i++)
			javax.microedition.rms.RecordStore.deleteRecordStore("Rm00" + i + "p");
	}

	/** A key as the canvas's touch path gives it, then the frame that reads it. */
	static void key(int key)
	{
		midlet.root.engine.setKey(key);
		midlet.root.render(g);
	}

	static void frames(int n)
	{
		for (int i = 0; i < n; i++)
			midlet.root.render(g);
	}

	/** A private field of o, or of a field of it: state the screens keep to themselves. */
	static Object get(Object o, String... path) throws Exception
	{
		for (String name : path)
		{
			java.lang.reflect.Field f = null;
			for (Class<?> c = o.getClass(); f == null; c = c.getSuperclass())
				try
				{
					f = c.getDeclaredField(name);
				}
				catch (NoSuchFieldException e)
				{
				}
			f.setAccessible(true);
			o = f.get(o);
		}
		return o;
	}

	@Test
	public void mainMenuFromConfigLeadsToSlotsSettingsAndTheStory() throws Exception
	{
		Emulator.run(Menus.class, Emulator.PLATFORMER);
	}

	public static class Menus implements Callable<Object>
	{
		public Object call() throws Exception
		{
			// From the start on the launcher's clock, as its run() leaves keyStatus after the check:
			// the engine intro's three logos of more than 1.7 s each, then the loading screen.
			java.lang.reflect.Field keyStatus = com.obvilio.game.GameCanvas.class.getDeclaredField("keyStatus");
			keyStatus.setAccessible(true);
			keyStatus.setInt(null, 1);
			launch();
			GameWorld world = midlet.root;
			for (int i = 0; i < 400 && world.state == 0; i++, Thread.sleep(20))
				world.render(g);
			loading(world);
			// The sound question (yes: music at volume 70), then the title, then the main menu.
			frames(1);
			key(65536);
			assertEquals(70, get(world, "sound", "volume"));
			frames(2);
			assertEquals("title, press 5", 17, world.state);
			key(16);
			frames(2);
			assertEquals(2, world.state);
			assertArrayEquals(new String[] {"Новая игра", "Загрузить", "Настройки", "Управление", "Об игре",
					"Выход"}, (Object[]) get(world, "mainMenuItems"));

			// Load: with no save, every slot is empty and cannot be loaded; back returns to the menu.
			key(2);
			key(16);
			assertEquals((String) get(world, "errorText"), 22, world.state);
			assertArrayEquals(new String[3], (Object[]) get(world, "slotLabels"));
			key(16);
			assertEquals(22, world.state);
			key(131072);
			assertEquals(2, world.state);

			// Settings: one bar down from level 3, and leaving sets the music to 10 * level + 30.
			key(2);
			key(16);
			frames(1);
			key(1);
			key(131072);
			assertEquals(2, world.state);
			assertEquals(50, get(world, "sound", "volume"));

			// Controls: page 0 of /res/string.bin, until back.
			key(2);
			key(16);
			frames(1);
			assertEquals(10, world.state);
			assertNotNull(get(world, "pageText"));
			key(131072);
			assertEquals(2, world.state);

			// New game: the story scrolls until skipped, then chapter 0 loads.
			key(1);
			key(1);
			key(1);
			key(16);
			frames(10);
			assertEquals(34, world.state);
			key(131072);
			assertEquals(4, world.state);
			assertEquals(0, world.chapter);
			end();
			return null;
		}
	}

	@Test
	public void levelFileIsReadAndItsActorsSpawnFromTheirRecords() throws Exception
	{
		Emulator.run(LevelFile.class, res, Emulator.PLATFORMER);
	}

	public static class LevelFile implements Callable<Object>
	{
		public Object call() throws Exception
		{
			// Level 0 as 002 ships it: groups (0, 1) and (3, 1), two trigger records, the hero and
			// a type 3 enemy at (140, 192). Steps 0-3 read the file, 4 the cell lists (stopped by
			// the tile map's guard), 5 and 6 the templates of groups 0 and 1.
			Level level = start(7);
			assertEquals(0, Level.currentLevelId);
			assertEquals("trigger records", 2, level.processedSlots.length);
			assertEquals("spawn records", 2, level.spawnCount);
			assertFalse("link sections only in chapter 13", level.isReady());

			Sprite enemy = level.spawnActor(-1, 1);
			assertTrue(enemy instanceof EnemySprite);
			assertEquals(140, enemy.posX >> 10);
			assertEquals(192, enemy.posY >> 10);
			assertSame(enemy, level.getActor(1));
			assertNull("the type's one pooled instance is in use", level.spawnActor(-1, 1));

			// An actor that leaves with its cell comes back; a retired (dead) one stays gone.
			enemy.remove();
			assertSame(enemy, level.spawnActor(-1, 1));
			level.retireActor(1);
			assertNull(level.getActor(1));
			assertNull(level.spawnActor(-1, 1));
			end();
			return null;
		}
	}

	@Test
	public void sceneTriggerPlaysItsParsedScript() throws Exception
	{
		Emulator.run(SceneScript.class, res, Emulator.PLATFORMER);
	}

	public static class SceneScript implements Callable<Object>
	{
		public Object call() throws Exception
		{
			Level level = start(1);
			// What a tag 1 trigger with scene 123 does: entry 3 of /res/sc12.bin. Level.update would
			// then pass from 5 to 4 once the hero lands; its view follow is behind the tile map's
			// guard, so the check plays the script as update and render do in state 4.
			level.loadScene(123);
			assertEquals(5, level.state);
			level.state = 4;
			level.overlay.runScript();
			level.overlay.drawScroll(g);
			assertEquals("actions wait for the band to open", 0, GameWorld.lightLevel);
			for (int i = 0; i < 20 && level.state == 4; i++)
			{
				level.overlay.runScript();
				level.overlay.drawScroll(g);
			}
			assertEquals("back to play", 0, level.state);
			assertEquals(3, GameWorld.lightLevel);
			assertEquals(18, level.background.slots[0][0]);
			assertEquals(2, level.background.slots[0][1]);
			assertTrue(level.blackout);
			assertTrue(Player2.finished);
			assertEquals(35, level.game.state);

			// A scene whose script file is absent plays nothing and gives play back at once.
			level.loadScene(115);
			level.state = 4;
			level.overlay.runScript();
			assertEquals(0, level.state);
			assertEquals(2, level.background.slots[0][1]);
			end();
			return null;
		}
	}

	@Test
	public void boughtItemsStackPerKindUpToNineAndUsedUpKindsLeaveNoGap() throws Exception
	{
		Emulator.run(Items.class, res, Emulator.PLATFORMER);
	}

	public static class Items implements Callable<Object>
	{
		public Object call() throws Exception
		{
			Inventory items = start(1).getBackground();
			// The shop adds its rows 1 and 2 (items 18 and 19) as GameWorld does on a purchase.
			items.addItems(items.mapItemId(1), 5);
			items.addItems(items.mapItemId(2), 1);
			items.addItems(items.mapItemId(1), 7);
			assertEquals(9, items.getCount(1));
			assertEquals(1, items.getCount(2));
			assertEquals(1, Inventory.lastSlot);
			assertEquals("shop row 3: item 21", "Для чего то", items.getDescription(3));

			items.removeAllOf(18);
			assertEquals(0, items.getCount(1));
			assertEquals(19, items.slots[0][0]);
			assertEquals(-1, items.slots[1][0]);
			assertEquals(0, Inventory.lastSlot);
			end();
			return null;
		}
	}
}
