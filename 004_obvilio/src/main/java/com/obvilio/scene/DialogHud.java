package com.obvilio.scene;

/**
 * An object the camera follows (GameCanvas.centerView and moveView). Positions are fixed point,
 * pixel << 10; the view is centred on the object.
 */
public class DialogHud
{
    public int posX;
    public int posY;

    public int getViewX(int viewWidth)
    {
        return posX - viewWidth / 2;
    }

    public int getViewY(int viewHeight)
    {
        return posY - viewHeight / 2;
    }
}
