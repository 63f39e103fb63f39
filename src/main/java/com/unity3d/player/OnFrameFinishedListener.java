/*
 * Two callbacks that bracket a drawing loop: one as it begins, one after it ends.
 */
package com.unity3d.player;

/**
 * Told by FrameAnimation's drawing thread when its loop starts and when it has ended.
 */
public interface OnFrameFinishedListener {

    void onStart();

    void onStop();
}
