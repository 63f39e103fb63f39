/*
 * Runs the real activity lifecycle over its real assets and checks the screen and the static flags
 * after start and after destroy. The await here is the polling helper that both test classes
 * share.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityPicoTest {

    /** The colours of the assets: frames/frame0..2.png and background.png. */
    static final List<Integer> FRAMES = Arrays.asList(0xFFE53935, 0xFF43A047, 0xFF1E88E5);
    static final int BACKGROUND = 0xFFFFEB82;

    /**
     * Polls every 10 ms and fails after 20 seconds, naming what it waited for.
     */
    static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    @Test
    public void startDrawsTheLogoAnimationUntilDestroyed() throws Exception {
        ActivityController<UnityPlayerNativeActivityPico> controller =
                Robolectric.buildActivity(UnityPlayerNativeActivityPico.class).create();
        assertTrue(UnityPlayerNativeActivityPico.shouldFinish);
        // visible() attaches the view to a window, which is what makes ShadowScreen call
        // surfaceCreated.
        controller.start().postCreate(null).resume().visible();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        ShadowScreen.Screen screen = ShadowScreen.of(content.getChildAt(0));

        // The flag is cleared by other code once drawing is under way, so the test waits rather
        // than reading it at once.
        await("shouldFinish cleared", () -> !UnityPlayerNativeActivityPico.shouldFinish);
        assertTrue(UnityPlayerNativeActivityPico.isunitylogo);
        Bitmap shot = screen.snapshot();
        assertTrue(FRAMES.contains(shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2)));
        assertEquals(BACKGROUND, shot.getPixel(0, 0));

        // destroy detaches the view, so ShadowScreen calls surfaceDestroyed.
        controller.pause().stop().destroy();
        assertFalse(UnityPlayerNativeActivityPico.isunitylogo);
        int posted = screen.posted.get();
        Thread.sleep(300);
        // One more frame is allowed, as the loop may be partway through drawing when the surface
        // goes.
        assertTrue(screen.posted.get() <= posted + 1);
    }
}
