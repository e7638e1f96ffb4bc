/*
 * Wraps a native controller handle held as a long, passing it to native volume-up and volume-down
 * methods on each call.
 */
package com.teldatra.spark;

public class VolumeController
{
    private long controller;

    public VolumeController(long controller)
    {
        this.controller = controller;
    }

    public void volumeUp()
    {
        volumeUp(controller);
    }

    public void volumeDown()
    {
        volumeDown(controller);
    }

    private native void volumeUp(long controller);

    private native void volumeDown(long controller);
}
