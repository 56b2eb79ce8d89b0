package com.obvilio.screen;

import com.obvilio.engine.SpriteCache;

/**
 * A solid object a runner stands on or bumps into; the runner's contact loop handles it.
 */
public class Body extends Camera
{
    public Body(int type, SpriteCache def)
    {
        super(type, def);
    }
}
