/*
 * Runs the logo activity under Robolectric to look at its output, not to assert anything: it only
 * prints the flags and saves a snapshot.
 */
package com.unity3d.player;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

/**
 * Plays the device: launches UnityPlayerNativeActivityPico on the ShadowScreen stand-in, lets it
 * run for two seconds, writes the screen to target/screen.png, then finishes the activity.
 * Run by `mvn -B test -Dtest=Launcher`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        ActivityController<UnityPlayerNativeActivityPico> controller =
                Robolectric.buildActivity(UnityPlayerNativeActivityPico.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        ShadowScreen.Screen screen = ShadowScreen.of(content.getChildAt(0));
        Thread.sleep(2000);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.snapshot().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("frames posted: " + screen.posted.get() + ", isunitylogo: "
                + UnityPlayerNativeActivityPico.isunitylogo + ", shouldFinish: "
                + UnityPlayerNativeActivityPico.shouldFinish + "; screen written to target/screen.png");
        controller.pause().stop().destroy();
        System.out.println("finished, isunitylogo: " + UnityPlayerNativeActivityPico.isunitylogo);
    }
}
