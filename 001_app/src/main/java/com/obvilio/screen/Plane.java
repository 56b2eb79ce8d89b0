package com.obvilio.screen;

import com.obvilio.engine.SpriteCache;

/**
 * A carrier a runner rides or is held by: the flying carpet, the eagle, the trap.
 */
public class Plane extends Camera
{
    public Plane(int type, SpriteCache def)
    {
        super(type, def);
    }

    /**
     * The rider has got off: the empty carrier flies off upward.
     */
    public final void dismount()
    {
        velY = -4096;
    }

    /**
     * Lets go of the runner it holds and flies off the same way.
     */
    public final void release()
    {
        dismount();
    }
}
