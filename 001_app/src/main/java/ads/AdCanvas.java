/*
 * Shows a full-screen paid-activation prompt and passes the payment outcome back to the game.
 * Successive paints move state from 0 to 1 to 2: the second paint builds a TextPager with the
 * prompt and reply texts, and later paints hand drawing to it. startPayment sends the order, and
 * the results arrive through onSendResult, showResult and showStatus.
 */
package ads;

import app.network.OrderSender;
import app.text.TextPager;

import com.obvilio.screen.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class AdCanvas extends Canvas {
	private MIDlet midlet;
	private int width;
	private int height;
	private int offsetX;
	private int offsetY;
	private int state;
	private TextPager textPager;
	private int lastKey;
	private Font font;
	private GameScreen gameListener;

	public AdCanvas() {
	}
	public AdCanvas(MIDlet midlet) {
		super();
		setFullScreenMode(true);
		width = 240;
		height = 320;
		// System face, plain style, small size.
		font = Font.getFont(0, 0, 8);
		this.midlet = midlet;

	}

	public final void setListener(GameScreen listener) {
		this.gameListener = listener;
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, width, height);

		// White fills the whole 240x320 area before each state draws.
		g.setColor(16777215);
		g.fillRect(0, 0, width, height);
		g.setFont(font);

		// The pager exists only after the second paint, so showResult, showStatus and a failed
		// onSendResult need two paints first.
		switch (state) {
		case 0:
			state = 1;
			break;
		case 1:
			textPager = new TextPager(this, font);
			textPager.setBounds(0, 0, width, height);
			textPager.setTexts("风驰电掣般的雷霆速度期待您的体验。一次付费，终身使用，激活付费10元。", "发送中...",
					"游戏激活成功，本次消费10元.", "游戏激活失败");
			state = 2;
			break;
		case 2:
			textPager.paint(g);
			break;
		}
	}
	public final void keyPressed(int keyCode) {
		lastKey = keyCode;
		// Keys -5, 8 and 53 are accepted but do nothing; 2, 5, 4 and 6 shift the offsets by 4 px.
		switch (keyCode) {
		case -5:
		case 8:
		case 53:
			break;

		case 131072:
			midlet.notifyDestroyed();
			break;

		case 2:
			offsetX -= 4;
			break;

		case 5:
			offsetX += 4;
			break;

		case 4:
			offsetY -= 4;
			break;

		case 6:
			offsetY += 4;
			break;
		}
	}

	public final void keyReleased(int keyCode) {
		lastKey = 0;
	}

	public final void start() {
		state = 1;
	}

	/**
	 * Sends the order for the full game; the reply comes back through showResult or showStatus.
	 * The service id is the operator's, a placeholder like OrderSender's cpId.
	 */
	public final void startPayment() {
		OrderSender.send(midlet, "YOUR_SERVICE_ID", null, this);
	}




	public final void onSendResult(boolean success) {
		if (success) {
			gameListener.exitPromo();
		} else {
			state = 2;
			textPager.start();
		}
	}

	/**
	 * Reads the key held now, which keyReleased and clearKey zero: 65536, 131072, 4 and 8 give 0
	 * to 3, and anything else gives -10.
	 */
	public final int mapKey() {
		switch (lastKey) {
		case 65536:
			return 0;

		case 131072:
			return 1;

		case 4:
			return 2;

		case 8:
			return 3;
		}
		return -10;
	}

	public final void clearKey() {
		lastKey = 0;
	}



	/**
	 * Status 1 also saves a record through the listener before the text is shown.
	 */
	public final void showResult(int status, String resultText) {
		if (status == 1) {
			gameListener.saveRecord();
		}
		textPager.showResult(resultText);
	}

	public final void showStatus(String statusText) {
		textPager.showStatus(statusText);
	}
}
