/*
 * Builds the launch screen at startup. It decodes every frame asset in sorted name order and hands
 * the list to a FrameAnimation along with the decoded background. The view is sized by the first
 * frame and becomes the content. This class sets shouldFinish in onCreate and sets isunitylogo
 * when the view reports its surface ready through changeSurface; other code reads and clears both.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the logo frame animation while the game engine behind it starts. The frames are the
 * assets under frames/, in file-name order, drawn over the asset background.png.
 */
public class UnityPlayerNativeActivityPico extends Activity {

    /**
     * Static, so it outlives any one activity instance; onCreate sets it to true and other code
     * clears it later.
     */
    public static boolean shouldFinish = false;
    public static boolean isunitylogo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldFinish = true;
        // Only the one-argument constructor reacts to surfaceCreated, which calls start().
        FrameAnimation frameAnimation = new FrameAnimation(this);
        ArrayList<Bitmap> frames = new ArrayList<>();
        try {
            String[] names = getAssets().list("frames");
            // The asset listing order is not fixed, so names are sorted as plain strings;
            // frame10.png would come before frame2.png.
            Arrays.sort(names);
            for (String name : names) {
                Bitmap frame = decodeAsset("frames/" + name);
                // A frame that fails to decode is skipped, so the list can be shorter than the
                // listing.
                if (frame != null) {
                    frames.add(frame);
                }
            }
        } catch (IOException e) {
            Log.e("UnityPlayerNativeActivityPico", "the frames can't be listed", e);
        }
        frameAnimation.setmBitmapAssetsResourcePath(frames);
        frameAnimation.setAssetsSrc(decodeAsset("background.png"));
        // Needs at least one decoded frame: with an empty list, as after a listing failure, get(0)
        // throws.
        frameAnimation.setImage(frames.get(0).getWidth(), frames.get(0).getHeight());
        setContentView(frameAnimation);
    }

    /**
     * Gives null when the asset can't be opened; BitmapFactory also gives null for data it can't
     * decode, and callers must allow for both.
     */
    private Bitmap decodeAsset(String name) {
        try (InputStream in = getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("UnityPlayerNativeActivityPico", "the asset " + name + " can't be read", e);
            return null;
        }
    }

    /**
     * Called once the animation's surface exists, just before drawing starts: the logo animation
     * now holds the screen until surfaceDestroyed.
     */
    public void changeSurface() {
        isunitylogo = true;
    }
}
