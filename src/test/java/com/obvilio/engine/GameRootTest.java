package com.obvilio.engine;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.obvilio.Emulator;
import com.obvilio.game.GameScreen;
import com.obvilio.util.SaveData;

/** Jobs of the game's root and of its in-game logic object, built as the program builds them. */
public class GameRootTest
{
	static GameScreen root(GameMIDlet midlet)
	{
		midlet.initGame();
		return (GameScreen) midlet.canvas.state;
	}

	@Test
	public void theLogicObjectWrapsItemTextAndKeepsItsColourTags() throws Exception
	{
		Emulator.run(WrapText.class, Emulator.RPG);
	}

	public static class WrapText implements Callable<Object>
	{
		public Object call() throws Exception
		{
			GameMIDlet midlet = new GameMIDlet();
			GameScreen root = root(midlet);
			// As loading step 16 creates it.
			com.obvilio.game.GameCanvas logic = new com.obvilio.game.GameCanvas(root);
			Font font = Font.getFont(0, 0, 8);
			// "@3" opens colour 3, "|" closes it, "&" breaks the line; none of them is shown.
			assertArrayEquals(new String[] {"abcdef", "gh"}, logic.wrapText("ab@3cd|ef&gh", font, 240));
			// colour, line and column where the span opens, line and column where it closes
			assertArrayEquals(new int[] {3, 0, 2, 0, 4}, logic.tagValues());

			String text = "the quick brown fox jumps over the lazy dog";
			String[] lines = logic.wrapText(text, font, 80);
			assertTrue(lines.length > 1);
			StringBuffer joined = new StringBuffer();
			for (int i = 0; i < lines.length; i++)
			{
				assertTrue(lines[i], font.stringWidth(lines[i]) <= 80);
				joined.append(lines[i]);
			}
			assertEquals(text, joined.toString());

			assertNull(logic.wrapText(null, font, 80));

			// The stats page wraps its own text before it reads the tags, so a tag of the text before
			// is not applied to it.
			root.uiSprites = Sprite.loadSprite(43, 1);
			logic.wrapText("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa@3bbb|c", font, 240);
			logic.paintStatDescription(Image.createImage(240, 320).getGraphics());
			// With no combo equipped a bonus grants nothing.
			root.setCursorMode(8192);
			logic.applyPendingStatus(50);
			midlet.stop();
			return null;
		}
	}

	@Test
	public void unlocksAndVisitedEventsAreSavedAndLoadedInTheGamesRecordStore() throws Exception
	{
		Emulator.run(SaveAndLoad.class, Emulator.RPG);
	}

	public static class SaveAndLoad implements Callable<Object>
	{
		public Object call() throws Exception
		{
			GameMIDlet midlet = new GameMIDlet();
			GameScreen root = root(midlet);
			// As loading step 10 opens it.
			root.saveStore = SaveData.open("TANGSENG_0.6", 23);
			root.saveStore.reset();
			root.loadUnlocks();
			GameScreen.levelIndex = 0;
			root.addUnlocks(new int[] {3}, 14, null, 0);
			root.addUnlocks(null, 14, new int[] {0, 42}, 1);
			// Pairs are matched whole: the pairs (0, 5) and (7, 9) hold 5, 7 side by side, which is no pair.
			root.addUnlocks(null, 0, new int[] {5}, 1);
			root.addUnlocks(null, 7, new int[] {9}, 1);
			root.addUnlocks(null, 5, new int[] {7}, 1);
			root.markVisited(7);
			root.saveUnlocks();
			root.saveStore.save();

			root.saveStore = SaveData.open("TANGSENG_0.6", 23);
			root.loadUnlocks();
			assertTrue(root.isRecorded(3, 14, 5));
			assertTrue(root.isRecorded(-1, 14, 42));
			assertTrue(root.isRecorded(-1, 5, 7));
			assertFalse(root.isRecorded(-1, 15, 42));
			assertTrue(root.isEventUsed(7));
			assertFalse(root.isEventUsed(8));

			// Visits count on level 0 only.
			GameScreen.levelIndex = 2;
			root.markVisited(8);
			assertFalse(root.isEventUsed(7));
			GameScreen.levelIndex = 0;
			assertFalse(root.isEventUsed(8));

			root.saveStore.reset();
			root.saveStore = SaveData.open("TANGSENG_0.6", 23);
			root.loadUnlocks();
			assertFalse(root.isRecorded(3, 14, 5));
			assertFalse(root.isEventUsed(7));
			midlet.stop();
			return null;
		}
	}
}
