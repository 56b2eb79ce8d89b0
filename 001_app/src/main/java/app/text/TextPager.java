/*
 * Draws a boxed text panel on an AdCanvas and runs a small key-driven state machine from paint.
 * State 0 wraps the intro text and moves to state 1. In state 1, key 0 starts payment and moves to
 * state 2, which shows progress text, while keys 2 and 3 scroll. showResult and showStatus replace
 * the text and move to state 3 or 4; there key 0 calls onSendResult with true or false. setBounds
 * and setTexts must be called before the first wrap, because layoutLines reads the width, the
 * height and the text.
 */
package app.text;

import java.util.Vector;

import ads.AdCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {

	private int state;
	private Vector lines;
	private int linesPerPage;
	private int scrollOffset;
	private int lineHeight;
	private int left;
	private int top;
	private int width;
	private int height;

	private int paddingX;
	private int paddingY;
	private int buttonColor;

	private int textColor;
	private int backgroundColor;
	private int scrollbarColor;
	private String text;
	private String progressText;
	private String statusText;
	private Font font;
	private AdCanvas canvas;


	public TextPager(AdCanvas canvas, Font font) {
		this.lines = new Vector(30);

		this.canvas=canvas;
		this.font=font;
		this.state=0;
		// Provisional value; layoutLines replaces it with the given font's height plus one.
		this.lineHeight = Font.getDefaultFont().getHeight();
		// Colors are 0xRRGGBB: white for the buttons and scrollbar, yellow for the text, black for
		// the background.
		this.buttonColor = 16777215;
		this.textColor = 16776960;
		this.backgroundColor = 0;
		this.scrollbarColor = 16777215;
	}


	public final void start() {
		showText();
	}



	public final void showResult(String result) {
		state = 3;
		canvas.clearKey();
		StringBuffer buffer = new StringBuffer();
		if (result != null && result.length() > 0) {
			buffer.append(result);
		}
		layoutLines(buffer.toString());
	}

	public final void showStatus(String status) {
		state = 4;
		canvas.clearKey();
		// The statusText from setTexts comes first, and the given status is appended after it.
		StringBuffer buffer = new StringBuffer(statusText);
		if (status != null && status.length() > 0) {
			buffer.append(status);
		}
		layoutLines(buffer.toString());
	}

	public final void setBounds(int x,int y,int w, int h) {
		this.left = x;
		this.top = y;
		this.width = w;
		this.height = h;
	}

	public final void setTexts(String text, String progressText,
			String resultText, String statusText) {
		this.text = text;
		this.progressText = progressText;
		this.statusText = statusText;
	}

	public final void paint(Graphics g) {
		g.setColor(backgroundColor);
		g.setClip(left, top, width, height);
		g.fillRect(left, top, width, height);

		switch (state) {
		case 0:
			showText();
			break;
		case 1:
			drawLines(g);
			drawButtons(g, "确定", "返回");
			// OK sends the order; the back key has already left through AdCanvas.keyPressed.
			switch (canvas.mapKey()) {
			// Key code 0 sends the order and switches to the progress state so the panel shows
			// progress text; codes 2 and 3 scroll by one line.
			case 0:
				canvas.startPayment();
				state = 2;
				break;
			case 2:
				scrollUp();
				break;
			case 3:
				scrollDown();
				break;
			}
			break;
		case 2:
			g.setColor(textColor);
			// Centered horizontally in the box, with its top edge at the vertical midpoint.
			g.drawString(progressText, left + width / 2, top + height / 2, Graphics.HCENTER | Graphics.TOP);
			break;
		case 3:
			drawLines(g);
			drawButtons(g, "继续", null);
			if (canvas.mapKey() == 0)
				canvas.onSendResult(true);
			break;
		case 4:
			drawLines(g);
			drawButtons(g, "继续", "退出游戏");
			if (canvas.mapKey() == 0)
				canvas.onSendResult(false);
			break;
		}
	}





	private void showText() {
		layoutLines(text);
		canvas.clearKey();
		state = 1;
	}

	private void layoutLines(String text) {
		lines.removeAllElements();
		scrollOffset = 0;
		linesPerPage = 0;

		paddingX = 5;
		paddingY = 5;
		lineHeight = font.getHeight() + 1;

		// Removes 5 px of padding on each side plus 6 px more; for example, a 176-px-wide box
		// leaves 160 px per line.
		int linewidth = width - (paddingX << 1) - 2 - 4;
		int linewrh = height - (paddingY << 1) - lineHeight - 3;

		linesPerPage = linewrh / lineHeight;
		// Half of the height left under the last full line is added to the top padding. For
		// example, with height 200 and lineHeight 15, 172/15 gives 11 lines with 7 px left over,
		// so paddingY becomes 8.
		paddingY += linewrh % lineHeight / 2;

		int startindex = 0;
		int endindex = 0;

		int currentwidth = 0;
		int textlen = text.length();

		// Greedy wrap: index advances until the substring from startindex is wider than linewidth,
		// then steps back one so the line ends at the last character that fits.
		for (int index = 0; startindex < textlen; startindex = index) {
			for (index = startindex + 1; index < textlen; index++) {
				if ((currentwidth = font.substringWidth(text, startindex,
						index - startindex)) > linewidth) {
					index--;
					break;
				}
			}
			lines.addElement(text.substring(startindex, index));
		}

		// Short text shrinks the page to the number of lines, so drawLines never reads past the
		// end of the vector.
		if (linesPerPage > lines.size()) {
			linesPerPage = lines.size();
		}
	}

	private void scrollUp() {
		if (scrollOffset > 0)
			scrollOffset--;
		canvas.clearKey();
	}


	private void scrollDown() {
		// Keeps the offset within 0 to lines.size()-linesPerPage, so the page never runs past the
		// last line.
		if (scrollOffset < lines.size() - linesPerPage)
			scrollOffset++;
		canvas.clearKey();
	}




	private void drawLines(Graphics g) {
		g.setColor(textColor);
		int i = 0;
		for (i = 0; i < linesPerPage; i++) {
			// Anchor 20 is TOP|LEFT.
			g.drawString((String) lines.elementAt(scrollOffset + i), left
					+ paddingX, top + paddingY + i * lineHeight, 20);
		}
		if (linesPerPage < lines.size()) {
			g.setColor(scrollbarColor);
			g.drawLine(left + width - 3, top + 3, left + width - 3, top
					+ height - lineHeight - 5);
			// The thumb position scales scrollOffset across the track. For example, with height
			// 200, lineHeight 15, 20 lines and 11 per page, offset 9 places the 2-px thumb at
			// top+3+9*177/9 = top+180.
			g.fillRect(left + width - 5, top + 3 + scrollOffset
					* (height - lineHeight - 8) / (lines.size() - linesPerPage), 4, 2);
		}
	}

	private void drawButtons(Graphics g, String leftbutton, String rightbutton) {
		g.setColor(buttonColor);
		// Anchor 36 is BOTTOM|LEFT, and anchor 40 below is BOTTOM|RIGHT, so the buttons sit in the
		// bottom corners.
		g.drawString(leftbutton, left + 1, top + height - 1, 36);
		if(rightbutton!=null){
			g.drawString(rightbutton, left + width - 1, top + height - 1, 40);
		}
	}
}
