package com.obvilio.engine;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.obvilio.Emulator;
import com.obvilio.order.http.StatusMessages;
import com.obvilio.scene.SceneManager;
import com.obvilio.splash.SplashCanvas;
import com.sun.net.httpserver.HttpServer;

/**
 * MIDlet-2 behind its licence gate (new SceneMIDlet(), initGame(), showGame(), as the launcher
 * does), frames painted by hand. The launcher has not run, so the licence guard in the canvas's key
 * mapping stays shut and no key press reaches the game, only touches: after the splash 确定 is
 * touched, otherwise the order is sent as the dialog's 确定 sends it, by startPayment, and 继续 is
 * release(true). The MIDlet reads the suite manifest as its JAD, with Order-Gateway pointed at a
 * local server.
 */
public class SceneMIDletTest
{
	private static final File MANIFEST = new File("003_obvilio/src/main/resources/META-INF/MANIFEST.MF");

	@Test
	public void splashSoundChoiceOfferAndOrderToTheBillingStandInEndUnpaid() throws Exception
	{
		HttpServer server = billing.OrderServer.start(0);
		try
		{
			String text = order(SplashThenOrder.class, server.getAddress().getPort());
			assertTrue(text, text.contains("游戏激活失败 状态:" + StatusMessages.getMessage(1, 1324)));
			assertTrue(text, text.endsWith("继续退出游戏"));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void paidReplyShowsTheSuccessAndContinueLeavesTheDialog() throws Exception
	{
		// Paid, as only test code may answer.
		HttpServer server = Emulator.reply("hRet=0&status=1300");
		try
		{
			String text = order(PaidOrder.class, server.getAddress().getPort());
			assertTrue(text, text.startsWith("游戏激活成功，本次消费12元 " + StatusMessages.getMessage(0, 1300)));
			assertTrue(text, text.endsWith("继续|"));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void badReplyAndNetworkFailureGiveTheirMessages() throws Exception
	{
		HttpServer server = Emulator.reply("<html>busy</html>");
		try
		{
			String text = order(Order.class, server.getAddress().getPort());
			assertTrue(text, text.startsWith("游戏激活失败 状态:联网返回参数不正确"));
		}
		finally
		{
			server.stop(0);
		}
		ServerSocket free = new ServerSocket(0);
		free.close();
		String text = order(Order.class, free.getLocalPort());
		assertTrue(text, text.startsWith("游戏激活失败 状态:联网失败，网络出现异常!"));
	}

	private static String order(Class<?> check, int port) throws Exception
	{
		return (String) Emulator.runJad(check, Emulator.SCENE, MANIFEST, "Order-Gateway", "127.0.0.1:" + port);
	}

	/** Keeps the text drawn on it, and draws nothing. */
	public static class Screen extends Graphics
	{
		StringBuffer text = new StringBuffer();
		private Font font = Font.getDefaultFont();

		public void setFont(Font font) { this.font = font; }
		public Font getFont() { return font; }
		public void drawString(String s, int x, int y, int anchor) { text.append(s); }
		public void setColor(int color) { }
		public void setClip(int x, int y, int width, int height) { }
		public void fillRect(int x, int y, int width, int height) { }
		public void drawLine(int x1, int y1, int x2, int y2) { }

		/** Paints one frame of the canvas and returns its text. */
		String paint(GameCanvas canvas)
		{
			text.setLength(0);
			canvas.paint(this);
			return text.toString();
		}
	}

	/** The purchase dialog up, the order sent, the dialog's text once the reply is shown. */
	public static class Order implements Callable<Object>
	{
		SceneMIDlet midlet = new SceneMIDlet();
		Screen screen = new Screen();

		public Object call() throws Exception
		{
			midlet.initGame();
			midlet.showGame();
			try
			{
				// What the canvas's startup step calls, without the 5 s splash.
				SceneManager root = (SceneManager) midlet.canvas.state;
				root.init();
				root.onSplashFinished();
				return send();
			}
			finally
			{
				midlet.stop();
			}
		}

		/** Checks the offer, sends the order as 确定 does, and waits at most 10 s for the result. */
		String send() throws Exception
		{
			for (int i = 0; i < 3; i++)
				screen.paint(midlet.canvas);
			String text = screen.paint(midlet.canvas);
			assertTrue(text, text.startsWith("一次付费,终身使用，激活付费12元。"));
			assertTrue(text, text.endsWith("确定返回"));
			confirm();
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
			{
				if (screen.paint(midlet.canvas).contains("继续"))
				{
					// The buttons show as soon as the worker sets the state; let it finish the text.
					Thread.sleep(100);
					return screen.paint(midlet.canvas);
				}
			}
			fail("no reply shown: " + text);
			return null;
		}

		/** 确定 without the splash's touch buttons: what the dialog calls on it. */
		void confirm() throws Exception
		{
			midlet.canvas.startPayment();
		}
	}

	/** Splash, the sound choice by the left touch button, then the offer and the order by a touch. */
	public static class SplashThenOrder extends Order
	{
		public Object call() throws Exception
		{
			midlet.initGame();
			midlet.showGame();
			try
			{
				screen.paint(midlet.canvas);
				assertTrue(midlet.display.getCurrent() instanceof SplashCanvas);
				// Touches reach the splash directly; its key presses go through the guarded mapping.
				java.lang.reflect.Method touch = SplashCanvas.class.getDeclaredMethod("pointerPressed", int.class, int.class);
				touch.setAccessible(true);
				touch.invoke(midlet.display.getCurrent(), 10, 315);
				for (long end = System.currentTimeMillis() + 15000; !SplashCanvas.finishedLoading; Thread.sleep(20))
					assertTrue("splash still up", System.currentTimeMillis() < end);
				screen.paint(midlet.canvas);
				assertTrue(SceneManager.soundEnabled);
				return send();
			}
			finally
			{
				midlet.stop();
			}
		}

		/** A touch on 确定, the left soft button, read by the next frame, then released. */
		void confirm() throws Exception
		{
			midlet.canvas.pointerPressed(10, 315);
			screen.paint(midlet.canvas);
			midlet.canvas.pointerReleased(10, 315);
		}
	}

	/** As Order, then 继续 (release(true), as the key would) and one frame of the unlocked game. */
	public static class PaidOrder extends Order
	{
		public Object call() throws Exception
		{
			String text = (String) super.call();
			midlet.canvas.release(true);
			return text + "|" + screen.paint(midlet.canvas);
		}
	}
}
