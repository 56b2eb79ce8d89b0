/*
 * Hosts the game as a MIDlet. The first startApp builds the game's canvas and calls start2 on it,
 * and later starts only put the canvas back on the display. setupGame detects the platform,
 * creates the engine canvas, fetches the Display and starts a thread on run. That thread repaints
 * whenever the canvas is not painting until stop sets the stopped flag, then destroys the app.
 * display and canvas are set only in setupGame, so showCanvas, pauseApp and destroyApp need it to
 * have run first.
 */
package com.obvilio.engine;


import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet  extends MIDlet implements Runnable
{
	protected boolean isS60Device;

	protected Display display;

	protected GameCanvas canvas;
	boolean stopped;

	static long startTime = 0;
	public static int counter = 0;

	protected void detectPlatform()
	{
		String s = System.getProperty("microedition.platform");
		if(s != null)
		{
			// Only N70 and N72 models count as S60 here; a missing property leaves the flag false.
			isS60Device = s.indexOf("N70") >= 0 || s.indexOf("N72") >= 0;

		}
	}


	protected void pauseApp() {
		canvas.hideNotify();
	}
	
	
	public static int startCount =0; 

	protected void startApp() throws MIDletStateChangeException
	{
        // startCount is static, so this first-start branch runs once per class load, not once per
        // instance.
        if(startCount==0){
  	   (new com.obvilio.game.GameCanvas(this, 0)).start2();
  	   startCount++;
        }
        else
		showCanvas();
	}

	protected void destroyApp( boolean bb ) throws MIDletStateChangeException
{
		display.setCurrent(null);
		notifyDestroyed();
	}
	
	public void run()
	{
		try
		{
			long mm = System.currentTimeMillis();
			while(!stopped)
			{
				if(canvas != null && canvas.isNotPainting())
				{
					long start = System.currentTimeMillis();
                    canvas.repaint();
                    long end = System.currentTimeMillis()-start;
                    // keep at least 90 ms between repaints
                    if(end<90)
                    	Thread.sleep(90-end);
			  }
		  }
		  
			destroyApp(true);
			return;
		}
		catch(Exception exception)
		{
			exception.printStackTrace( );
		}
	}

	public final void stop()
	{
		stopped = true;
	}

	public void setupGame()
	{
		stopped = false;
		detectPlatform();
		canvas = new GameCanvas(this);
		display = Display.getDisplay(this);

		Thread thread = new Thread(this);
  		thread.start();
	}

	/**
	 * The logic root the canvas drives; each game's MIDlet chooses its own.
	 */
	protected Drawable createRoot(GameCanvas canvas)
	{
		return new com.obvilio.game.GameScreen(canvas);
	}

	public void showCanvas() throws MIDletStateChangeException{
		display.setCurrent( canvas );
	}
	
	public void initGame()
	{	
	setupGame();
	}

	public void showGame()
	{
	try
	{
	showCanvas();
	}
	catch(MIDletStateChangeException exception)
	{
		// showCanvas only sets the current displayable and never throws this
	}
	}

	/**
	 * Game time in ms that one frame stands for: run() keeps at least 90 ms between repaints.
	 */
	public static long getFrameTime()
	{
		return 90L;
	}
}
