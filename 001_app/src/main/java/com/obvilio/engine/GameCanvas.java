/*
 * Runs the full-screen canvas: it plays a timed splash sequence, hands painting to a GameScreen,
 * and turns key and touch events into the single key values the game reads. It also scrolls the
 * view toward a Camera target. The view position is kept in 10-bit fixed point (1024 per pixel)
 * and is clamped to whole pixels inside the map extent after each setViewport or followTarget. Key
 * presses go through keyPressed or handleKey, and both check for the cancel key and append to a
 * small static history. Touch presses are resolved by TouchInput into region ids, which are then
 * mapped to the same key values.
 */
package com.obvilio.engine;

import com.obvilio.screen.Camera;
import com.obvilio.screen.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
	private static final int HISTORY_SIZE = 3;
    private static final int FIXED_POINT = 1024;
    
    /**
     * True only while paint runs; isIdle reports its inverse.
     */
    private boolean painting;
    /**
     * Holds one key value at a time. Each press replaces it and any release clears it, so keys
     * held together are not combined.
     */
    private int keyState;
    public  GameMIDlet midlet;
    
    private int stage;
    private long currentTime, stageStart;
    private static Image[] logos = new Image[4];

	/**
	 * This history is static, so it is shared by every canvas instance and survives until
	 * resetInput.
	 */
	private static int[] keyHistory = new int[HISTORY_SIZE];
	private static int historyHead = 0, historyTail = 0;
	
    private GameScreen logic;
    
    // View position and screen size in 10-bit fixed point
    public  int viewX, viewY;
    private int fixedWidth, fixedHeight;
    private int velocityX, velocityY;
    private boolean ready;
    
    protected GameCanvas(GameMIDlet var_midlet)
    {
        super();
        
        this.setFullScreenMode(true);
        
        // The screen size in fixed point is handed to the Camera, which uses it to compute the
        // target view position.
        fixedWidth = 240 * FIXED_POINT;
        fixedHeight = 320 * FIXED_POINT;
        
        midlet = var_midlet;
        logic = new com.obvilio.screen.GameScreen(this);
        
        painting = false;
    }

    public final void paint(Graphics g)
    {
        painting = true;
        
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(f);
		int fontHeight = g.getFont().getHeight();
        
        logic.render(g);
         
        painting = false;
    }
	
	public final void setViewport(Camera var_camera, int var_tileWidth, int var_tileLength)
	{
		this.ready = false;
		
		// Jumps straight to the target with no scrolling, then clamps.
		this.viewX = var_camera.targetViewX(fixedWidth);
        this.viewY = var_camera.targetViewY(fixedHeight);
        
        this.velocityY = 0;
        this.velocityX = 0;
        
        this.clampView(var_tileWidth, var_tileLength);
	}
    
    public final void followTarget(Camera var_camera, int var_tileWidth, int var_tileLength)
    {
        int targetX = var_camera.targetViewX(fixedWidth);
        int targetY = var_camera.targetViewY(fixedHeight);
        
        
        this.velocityY = 0;
        this.velocityX = 0;
        
        // Scroll at least 8 pixels per step, faster if the camera moves faster
        int limit = FIXED_POINT * 8;
        
        Camera cam = null;
        
        if(logic != null)
            cam = ((GameScreen)logic).getScene().getCamera();
        
        if(cam != null && Math.abs(cam.speedX) > limit)
            limit = Math.abs(cam.speedX);

        // The view moves by at most limit per call and snaps to the target once the gap is within
        // limit. For example, with viewX 0, target 20480 (20 px) and limit 8192, successive calls
        // give 8192, then 16384, then snap to 20480.
        if(viewX < targetX)
        {
            if(targetX - viewX > limit)
                velocityX = limit;
            else viewX = targetX;
        }
        else if(viewX > targetX)
        {
            if(viewX - targetX > limit)
                velocityX = -limit;
            else viewX = targetX;
        }
        
        // The limit is reset here so the camera's X speed does not affect vertical scrolling.
        limit = FIXED_POINT * 8;
        
        if(cam != null && Math.abs(cam.speedY) > limit)
            limit = Math.abs(cam.speedY);

        if(viewY < targetY)
        {
            if(targetY - viewY > limit)
                velocityY = limit;
            else viewY = targetY;
        }
        else if(viewY > targetY)
        {
            if(viewY - targetY > limit)
                velocityY = -limit;
            else viewY = targetY;
        }

        viewX += velocityX;
        viewY += velocityY;
        
        this.clampView(var_tileWidth, var_tileLength);
    }
    
    private final void clampView(int var_tileWidth, int var_tileLength)
    {
        int viewWidth = 240;
        int viewHeight = 320;
        
        // Shifting right by 10 drops the fraction, so after clamping the view sits on a whole
        // pixel.
        int left = (viewX >> 10);
        int top = (viewY >> 10);
        
        // The left edge is kept between 0 and var_tileWidth - 241; with 500 the largest allowed
        // value is 259. If the extent is narrower than the screen, the max() with 0 pins the view
        // to 0.
        left = Math.max(Math.min(left, var_tileWidth - viewWidth - 1), 0);
        top = Math.max(Math.min(top, var_tileLength - viewHeight - 1), 0);
        
        viewX = left << 10;
        viewY = top << 10;
    }
    

    /**
     * Each call advances at most one stage, and only once that stage's time has passed, so this
     * must be called repeatedly. Once stage 4 is reached, startGame runs on every further call.
     */
    public final void drawSplash(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        
        if(stage == 0)
        {
            // Stage 0 draws only the white fill, and it loads all the logos before the timed
            // stages start.
            logic.openSaveStore();
            
            for(int i = 0; i < logos.length; i++)
                logos[i] = com.obvilio.ads.Renderer.loadImage("/res/logo.bin", i);
            
            stage++;
            
            stageStart = System.currentTimeMillis();
        }
        else if(stage == 1)
        {
            g.drawImage(logos[0], 120, (320 - logos[0].getHeight()) / 2, Graphics.HCENTER|Graphics.TOP);
            
            currentTime = System.currentTimeMillis();
            
            // Each logo stays up for just over 1.7 s, measured from stageStart.
            if(currentTime - stageStart > 1700L)
            {
                stage++;
                stageStart = System.currentTimeMillis();
                
                // Logos that have already been shown are released so their memory can be reclaimed
                // before the game starts.
                logos[0] = null;
                
            }
        }
        else if(stage == 2)
        {
			g.drawImage(logos[2], 120, (320 - logos[2].getHeight()) / 2, Graphics.HCENTER|Graphics.TOP);
            
            g.setColor(155, 166, 173);
            g.drawString("示例游戏代理发行", 120, (320 - logos[2].getHeight()) / 2 + logos[2].getHeight() + 2, Graphics.HCENTER|Graphics.TOP);
            
            currentTime = System.currentTimeMillis();
            
            if(currentTime - stageStart > 1700L)
            {
                stage++;
                stageStart = System.currentTimeMillis();
                
                logos[1] = null;
                logos[2] = null;
            }
        }
        else if(stage == 3)
        {
            g.drawImage(logos[3], (240 - logos[3].getWidth()) / 2, (320 - logos[3].getHeight()) / 2, Graphics.TOP|Graphics.LEFT);
            
            currentTime = System.currentTimeMillis();
            
            if(currentTime - stageStart > 1700L)
            {
                stage++;

                logos[3] = null;
            }
        }
        else if(stage == 4)
        {
            logic.startGame();
        }
    }
    
    public final void keyPressed(int var_keyCode)
    {
        // Each recognised code maps to one value, and any unlisted code gives 0. Number keys 2, 8,
        // 4 and 6 (codes 50, 56, 52, 54) share their values with the four directions.
        switch(var_keyCode)
        {
            case Canvas.UP:
            case -1:
            case 50:
                keyState = 4;
                break;
            case Canvas.DOWN:
            case -2:
            case 56:
                keyState = 8;
                break;
            case Canvas.LEFT:
            case -3:
            case 52:
                keyState = 1;
                break;
            case Canvas.RIGHT:
            case -4:
            case 54:
                keyState = 2;
                break;
			case 35:
				keyState = 64;
				break;
			case 42:
				keyState = 32;
				break;
            case 53:
            case -5:
                keyState = 16;
                break;
            case 48:
                keyState = 128;
                break;
            case 49:
                keyState = 256;
                break;
            case 51:
                keyState = 1024;
                break;
            case 55:
                keyState = 8192;
                break;
            case 57:
                keyState = 32768;
                break;
            case -6:
                keyState = 65536;
                break;
            case -7:
            case -11:
                keyState = 131072;
                break;
			default: keyState = 0;
        }

		// The pause happens before the key is recorded, and the key is still recorded afterwards.
		if(keyState == GameScreen.getCancelKey())
		logic.pauseIfPlaying();

		recordKey(keyState);
    }

	public final void handleKey(int var_keyCode)
	{
		// The argument is already a mapped key value, not a raw key code, so no translation is
		// done.
		keyState = var_keyCode;

		if(keyState == GameScreen.getCancelKey())
		logic.pauseIfPlaying();
		
		recordKey(keyState);
	}
    
    public final void keyReleased(int var_keyCode)
    {
        keyState = 0;
        GameScreen gs = (GameScreen)logic;
        
        // The raw key code, not the mapped value, is forwarded to the ad view.
        if(gs.adView != null)
            gs.adView.keyReleased(var_keyCode);
    }
	
	public final void resetInput()
	{
		historyTail = 0;
		historyHead = 0;
		keyState = 0;
	}
	
	// Ring buffer of the last pressed keys
	private static void recordKey(int var_keyCode)
	{
		// There are three slots and head equal to tail means empty, so the history keeps the last
		// two keys. When the head catches the tail, the tail advances and the oldest key is
		// dropped.
		keyHistory[historyHead] = var_keyCode;
		historyHead++;
		
		if(historyHead >= HISTORY_SIZE)
			historyHead = 0;
		
		if(historyHead == historyTail)
		{
			historyTail++;
			
			if(historyTail >= HISTORY_SIZE)
				historyTail = 0;
		}
	}
    
    public final int getKeyState()
    {
        return keyState;
    }
    
    public final void releaseAll()
    {
        this.keyState = 0;
		
		// Also clears the touch selection, so a held touch button no longer reports an id.
		TouchInput input = TouchInput.getInstance();
		input.clearSelection();
    }
    
    protected final void hideNotify()
    {
        // Pauses the game whenever the canvas is hidden.
        logic.pauseGame();
    }
	
	public final boolean isIdle()
	{
		if(painting == false)
			return true;
		return false;
	}


	
	
	public final void pointerPressed(int x, int y)
    {
		TouchInput input = TouchInput.getInstance();
		
		input.press(x, y);
		
		input = TouchInput.getInstance();
		
		// Regions 11 to 14 map to the two soft-key values and to left and right. Regions 0 to 9
		// become key codes 48 to 57 and go through keyPressed like the number keys. When nothing
		// is hit the id is 255, which matches no case.
		switch(input.getSelectedId())
        {
            case 11:
                handleKey(65536);
                break;
            case 12:
                handleKey(131072);
                break;
            case 13:
                handleKey(1);
                break;
            case 14:
                handleKey(2);
                break;
            default:
                if(input.getSelectedId() >= 0 && input.getSelectedId() <= 9)
                    keyPressed(input.getSelectedId() + 48);
        }
    }

    
    public final void pointerReleased(int x, int y)
    {
        TouchInput input = TouchInput.getInstance();
        input.release();
    }

    public final void pointerDragged(int x, int y)
    {
        TouchInput input = TouchInput.getInstance();
        input.drag(x, y);
    }
}
