/*
 * Draws a boxed, scrollable text dialog and runs a small state machine from its paint calls. State
 * 0 wraps the question and moves to 1. State 1 shows it with two buttons and, on the action taken
 * from the canvas, starts payment and moves to state 2 (message only), exits and moves to state 4,
 * or scrolls. showPrompt and showConfirm replace the text and switch to states 3 and 4, whose
 * buttons release the canvas or exit. Wrapping uses the bounds and label texts, so setBounds and
 * setLabels come first.
 */
package com.obvilio.ui.dialog;

import com.obvilio.engine.GameCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextDialog
{
    private GameCanvas game;

    private Font font;

    /**
     * Current dialog state, 0 to 4 as handled in paint; any other value paints only the cleared
     * box.
     */
    private int state;

    private int left;

    private int top;

    private int width;

    private int height;

    private Vector lines = new Vector(30);

    private String question;

    private String message;

    private String yesLabel;

    private String noLabel;

    /**
     * Index in lines of the first line drawn, held between 0 and lines.size() - visibleLines by
     * the scroll methods.
     */
    private int scrollOffset;

    private int visibleLines;

    private int paddingX;

    /**
     * Offset from top to the first text line, recomputed by each wrapText call.
     */
    private int textTop;

    private int lineHeight;

    private int labelColor;

    private int textColor;

    private int backgroundColor;

    private int scrollBarColor;

    public TextDialog(GameCanvas canvas, Font font)
    {
        this.game = canvas;
        this.font = font;
        this.state = 0;
        // Provisional value; wrapText replaces it with the dialog font's height plus one.
        this.lineHeight = Font.getDefaultFont().getHeight();
        this.labelColor = 0xFFFFFF;
        this.textColor = 0xFFFF00;
        this.backgroundColor = 0;
        this.scrollBarColor = 0xFFFFFF;
    }

    /**
     * Rewraps the question and returns the dialog to state 1, whatever state it was in.
     */
    public final void update()
    {
        this.showQuestion();
    }

    /**
     * The text starts with yesLabel when result is 1 and with a single space otherwise; a null or
     * empty prompt leaves just that prefix.
     */
    public final void showPrompt(String prompt, int result)
    {
        this.state = 3;
        this.game.setBackAction();

        StringBuffer sb;
        if (result == 1)
            sb = new StringBuffer(this.yesLabel);
        else
            sb = new StringBuffer(" ");

        if (prompt != null && prompt.length() > 0)
            sb.append(prompt);

        this.wrapText(sb.toString());
    }

    public final void showConfirm(String confirm)
    {
        this.state = 4;
        this.game.setBackAction();

        // The confirm text always follows noLabel, so a null or empty confirm shows noLabel alone.
        StringBuffer sb = new StringBuffer(this.noLabel);

        if (confirm != null && confirm.length() > 0)
            sb.append(confirm);

        this.wrapText(sb.toString());
    }

    public final void setBounds(int x, int y, int width,
            int height)
    {
        this.left = x;
        this.top = y;
        this.width = width;
        this.height = height;
    }

    public final void setLabels(String question, String message,
            String yesLabel, String noLabel)
    {
        this.question = question;
        this.message = message;
        this.yesLabel = yesLabel;
        this.noLabel = noLabel;
    }

    public final void paint(Graphics g)
    {
        // Clips to the dialog and clears it in black before any state draws.
        g.setColor(0);
        g.setClip(this.left, this.top, this.width, this.height);
        g.fillRect(this.left, this.top, this.width, this.height);

        switch (this.state)
        {
        // The first paint in state 0 only wraps the question and switches to state 1, so the box
        // stays empty until the next paint.
        case 0:
            this.showQuestion();
            break;

        case 1:
            this.paintLines(g);
            this.paintButtons(g, "确定", "返回");

            // Input is taken from the canvas during paint, one action per frame; 2 and 3 scroll,
            // and values not listed do nothing.
            switch (this.game.takeBackAction())
            {
            case 0:
                this.game.startPayment();
                this.state = 2;
                break;

            case 1:
                this.game.exitApp();
                this.state = 4;
                this.game.setBackAction();
                break;

            case 2:
                this.scrollUp();
                break;

            case 3:
                this.scrollDown();
                break;

            default:
                break;
            }
            break;

        case 2:
            g.setColor(this.textColor);
            // State 2 draws only the message set through setLabels, with no buttons and no input
            // handling.
            g.drawString(this.message, this.left + this.width / 3, this.top
                    + this.height / 2, Graphics.HCENTER | Graphics.TOP);
            break;

        case 3:
            this.paintLines(g);
            this.paintButtons(g, "继续", null);

            switch (this.game.takeBackAction())
            {
            case 0:
                this.game.release(true);
                break;

            case 2:
                this.scrollUp();
                break;

            case 3:
                this.scrollDown();
                break;

            default:
                break;
            }
            break;

        case 4:
            this.paintLines(g);
            this.paintButtons(g, "继续", "退出游戏");

            switch (this.game.takeBackAction())
            {
            case 0:
                this.game.release(false);
                break;

            case 1:
                this.game.exitApp();
                break;

            case 2:
                this.scrollUp();
                break;

            case 3:
                this.scrollDown();
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    private void showQuestion()
    {
        this.wrapText(this.question);
        this.game.setBackAction();
        this.state = 1;
    }

    public final void reset()
    {
        this.lines = null;
    }

    /**
     * Splits the text into lines that fit the dialog width and computes how
     * many of them are visible at once.
     */
    private void wrapText(String message)
    {
        // Each call starts from an empty list with the scroll position back at the top.
        this.lines.removeAllElements();
        this.scrollOffset = 0;
        this.visibleLines = 0;
        this.paddingX = 5;
        this.textTop = this.font.getHeight() + 1;
        this.lineHeight = this.font.getHeight() + 1;

        // Line width leaves paddingX on both sides plus 15 pixels; with width 176 that is 176 - 10
        // - 15 = 151.
        int maxWidth = this.width - (this.paddingX << 1) - 15;
        // The text area excludes textTop above and below, one line for the buttons and 3 pixels.
        // With font height 15 and height 208, textTop and lineHeight are 16, so 208 - 32 - 16 - 3
        // = 157, giving 9 visible lines and 13 spare pixels, half of which (6) is added to textTop
        // to center them.
        int height = this.height - (this.textTop << 1) - this.lineHeight - 3;
        this.visibleLines = height / this.lineHeight;
        this.textTop += height % this.lineHeight / 2;

        int pos = 0;
        int len = message.length();
        int start = pos;
        // Breaks fall between characters, not words: the run from start to pos is measured at each
        // step and cut once it is wider than maxWidth. Since pos begins at 1, an empty message
        // still adds one empty line.
        for (pos++; pos < len; ++pos)
        {
            int w = this.font.substringWidth(message, start, pos - start);
            if (w > maxWidth)
            {
                this.lines.addElement(message.substring(start, pos));
                start = pos;
            }
        }

        if (pos > start)
        {
            this.lines.addElement(message.substring(start));
        }

        // When fewer lines exist than fit, visibleLines shrinks to the line count, which keeps
        // scrollDown still and hides the scroll bar.
        if (this.visibleLines > this.lines.size())
            this.visibleLines = this.lines.size();
    }

    private void scrollUp()
    {
        if (this.scrollOffset > 0)
            this.scrollOffset--;

        this.game.setBackAction();
    }

    private void scrollDown()
    {
        // The bound size - visibleLines stops scrolling once the last line reaches the bottom
        // slot.
        if (this.scrollOffset < this.lines.size() - this.visibleLines)
            this.scrollOffset++;

        this.game.setBackAction();
    }

    private void paintLines(Graphics g)
    {
        g.setColor(this.textColor);

        // The index check guards the end of the list; after wrapText's clamp, visibleLines does
        // not exceed the line count.
        for (int i = 0; i < this.visibleLines; i++)
            if (this.scrollOffset + i < this.lines.size())
            {
                g.drawString(
                        (String) this.lines.elementAt(this.scrollOffset + i),
                        this.left + this.paddingX, this.top + this.textTop + i
                                * this.lineHeight, Graphics.LEFT
                                | Graphics.TOP);
            }

        // The bar appears only when text overflows, which also keeps the divisor below positive.
        if (this.visibleLines < this.lines.size())
        {
            g.setColor(this.scrollBarColor);
            g.drawLine(this.left + this.width - 3, this.top + 3, this.left
                    + this.width - 3, this.top + this.height - this.lineHeight
                    - 5);
            // The 4x2 thumb moves over height - lineHeight - 8 pixels; with height 208, line
            // height 16, 12 lines and 9 visible, offset 3 puts it at top + 3 + 184 = top + 187,
            // the lower end of the track.
            g.fillRect(this.left
                    + this.width
                    - 5,
                    this.top + 3 + this.scrollOffset
                            * (this.height - this.lineHeight - 8)
                            / (this.lines.size() - this.visibleLines), 4, 2);
        }
    }

    /**
     * label1 is anchored bottom-left and label2, when not null, bottom-right, both one pixel
     * inside the box.
     */
    private void paintButtons(Graphics g, String label1, String label2)
    {
        g.setColor(this.labelColor);
        g.drawString(label1, this.left + 1, this.top + this.height - 1,
                Graphics.LEFT | Graphics.BOTTOM);
        if (label2 != null)
            g.drawString(label2, this.left + this.width - 1, this.top
                    + this.height - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
