/*
 * Exercises FrameAnimation under Robolectric, where ShadowScreen supplies a surface whose pixels
 * and posted frames can be checked. Each view comes from view(), which fixes a 100x100 layout and
 * a 20x20 frame size, and adds a listener that appends to log. Frame drawables append their index
 * too, so log records the order of events. play() runs one short session and returns the screen.
 * tearDown stops every view so no drawing thread outlives its test.
 */
package com.unity3d.player;

import static com.unity3d.player.UnityPlayerNativeActivityPicoTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameAnimationTest {

    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, BLACK = 0xFF000000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The listener's calls as "start" and "stop", and each drawable frame's index as it is drawn. */
    final List<Object> log = Collections.synchronizedList(new ArrayList<>());
    final List<FrameAnimation> views = new ArrayList<>();

    @Before
    public void setUp() {
        // mIsDestroy is static, so without this reset its value would carry from one test into the
        // next.
        FrameAnimation.mIsDestroy = false;
    }

    @After
    public void tearDown() {
        views.forEach(FrameAnimation::stop);
    }

    /** A 100x100 view, its frames drawn at 20x20 in the centre, with no frame source. */
    FrameAnimation view(FrameAnimation view) {
        // A non-zero width is what makes ShadowScreen hand out a canvas, and the screen bitmap
        // takes this 100x100 size.
        view.layout(0, 0, 100, 100);
        view.setImage(20, 20);
        view.setOnFrameFinisedListener(new OnFrameFinishedListener() {
            public void onStart() { log.add("start"); }
            public void onStop() { log.add("stop"); }
        });
        views.add(view);
        return view;
    }

    FrameAnimation view() {
        // Two-argument constructor: these views draw only when a test calls start().
        return view(new FrameAnimation(RuntimeEnvironment.getApplication(), null));
    }

    FrameAnimation redFrame() {
        FrameAnimation view = view();
        view.setmBitmapAssetsResourcePath(new ArrayList<>(List.of(solid(RED))));
        return view;
    }

    Drawable drawable(int colour, int index) {
        // The 10x10 intrinsic size differs from the 20x20 image size, so assertCentred can tell
        // which size was drawn.
        return new ColorDrawable(colour) {
            public int getIntrinsicWidth() { return 10; }
            public int getIntrinsicHeight() { return 10; }
            public void draw(Canvas canvas) { log.add(index); super.draw(canvas); }
        };
    }

    static Bitmap solid(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /**
     * Writes a 10x10 PNG to a temporary file for the setters that take a file path.
     */
    String png(int colour) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(colour).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Starts the view, stops it after two posted frames, and gives the screen once the loop has ended. */
    Bitmap play(FrameAnimation view) throws Exception {
        // Cleared first so that a stop left over from an earlier run can't satisfy the wait below.
        log.clear();
        view.start();
        await("two frames", () -> ShadowScreen.of(view).posted.get() >= 2);
        view.stop();
        await("onStop", () -> log.contains("stop"));
        // Taken only after onStop, so no later frame can change the pixels being checked.
        return ShadowScreen.of(view).snapshot();
    }

    static void assertCentred(int colour, Bitmap shot) {
        // A 20x20 frame centred in 100 pixels spans 40 to 59, since (100-20)/2 = 40. A 10x10 frame
        // would span 45 to 54 and fail here. Pixels 39 and 60 must stay the black left when no
        // background is set.
        assertEquals(colour, shot.getPixel(40, 40));
        assertEquals(colour, shot.getPixel(59, 59));
        assertEquals(BLACK, shot.getPixel(39, 39));
        assertEquals(BLACK, shot.getPixel(60, 60));
    }

    static void assertBackground(int colour, Bitmap shot) {
        assertEquals(colour, shot.getPixel(0, 0));
        assertEquals(colour, shot.getPixel(99, 99));
    }

    @Test
    public void framesFromEachSourceAreDrawnCentredAtTheImageSize() throws Exception {
        FrameAnimation drawables = view();
        drawables.setBitmapResoursID(List.of(drawable(RED, 0)));
        assertCentred(RED, play(drawables));

        FrameAnimation files = view();
        files.setmBitmapResourcePath(new ArrayList<>(List.of(png(GREEN))));
        assertCentred(GREEN, play(files));
        // A bitmap the view decoded from a path has been recycled by the time its loop has ended.
        assertTrue(((Bitmap) ReflectionHelpers.getField(files, "currentBitmap")).isRecycled());

        FrameAnimation bitmaps = view();
        Bitmap blue = solid(BLUE);
        bitmaps.setmBitmapAssetsResourcePath(new ArrayList<>(List.of(blue)));
        assertCentred(BLUE, play(bitmaps));
        // A bitmap handed in by the caller is left for the caller to recycle.
        assertFalse(blue.isRecycled());
    }

    @Test
    public void framesLoopInOrder() throws Exception {
        FrameAnimation view = view();
        view.setBitmapResoursID(List.of(drawable(RED, 0), drawable(GREEN, 1), drawable(BLUE, 2)));
        view.start();
        // Eight entries are the start call plus seven draws, enough to see the index wrap from 2
        // back to 0.
        await("two loops", () -> log.size() >= 8);
        assertEquals(List.of("start", 0, 1, 2, 0, 1, 2, 0), new ArrayList<>(log).subList(0, 8));
    }

    @Test
    public void backgroundIsThePathOverTheBitmapOverBlackStretchedToTheView() throws Exception {
        FrameAnimation path = redFrame();
        path.setBgSrc(png(GREEN));
        assertBackground(GREEN, play(path));

        FrameAnimation bitmap = redFrame();
        bitmap.setAssetsSrc(solid(BLUE));
        assertBackground(BLUE, play(bitmap));

        // With both set, the path's image is drawn, so it outranks the bitmap.
        FrameAnimation both = redFrame();
        both.setBgSrc(png(GREEN));
        both.setAssetsSrc(solid(BLUE));
        assertBackground(GREEN, play(both));

        // With neither set, the corners stay black.
        assertBackground(BLACK, play(redFrame()));
    }

    @Test
    public void drawblackShowsOnlyTheBackground() throws Exception {
        FrameAnimation view = redFrame();
        view.setAssetsSrc(solid(BLUE));
        view.drawblack();
        // The centre, where the red frame would be, shows the blue background instead.
        assertEquals(BLUE, play(view).getPixel(50, 50));
    }

    @Test
    public void listenerHearsTheLoopStartAndItsEndByStopBackKeyOrNoFrameSource() throws Exception {
        FrameAnimation view = view();
        view.setBitmapResoursID(List.of(drawable(RED, 0)));
        play(view);
        // Only the head of the log is checked, since the number of frames drawn before stop
        // varies.
        assertEquals(List.of("start", 0), new ArrayList<>(log).subList(0, 2));

        log.clear();
        view.start();
        await("a frame", () -> log.contains(0));
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await("onStop after back", () -> log.contains("stop"));

        log.clear();
        FrameAnimation empty = view();
        // With no frame source the loop still reports onStop, but it posts no frame.
        empty.start();
        await("onStop with no frames", () -> log.contains("stop"));
        assertEquals(0, ShadowScreen.of(empty).posted.get());
    }

    @Test
    public void startIsRefusedAfterSurfaceDestroyedUntilSurfaceCreated() throws Exception {
        FrameAnimation destroyed = redFrame();
        destroyed.surfaceDestroyed(destroyed.getHolder());
        destroyed.start();
        // There is no event to wait for here, so a fixed pause gives a wrongly accepted start time
        // to show up in the log.
        Thread.sleep(300);
        assertTrue(log.isEmpty());

        UnityPlayerNativeActivityPico activity =
                Robolectric.buildActivity(UnityPlayerNativeActivityPico.class).create().get();
        // Built through the activity with the one-argument constructor, the kind that answers
        // surfaceCreated by starting.
        FrameAnimation created = view(new FrameAnimation(activity));
        created.setmBitmapAssetsResourcePath(new ArrayList<>(List.of(solid(RED))));
        created.surfaceCreated(created.getHolder());
        await("onStart", () -> log.contains("start"));
    }

    @Test
    public void drawableToBitmapKeepsAlphaOnlyWhereTheDrawableHasIt() {
        // ColorDrawable reports OPAQUE only at full alpha, so the opaque red gets RGB_565 and the
        // red with 0x80 alpha gets ARGB_8888.
        assertEquals(Bitmap.Config.RGB_565, FrameAnimation.drawableToBitmap(drawable(RED, 0)).getConfig());
        assertEquals(Bitmap.Config.ARGB_8888, FrameAnimation.drawableToBitmap(drawable(0x80FF0000, 0)).getConfig());
    }

    @Test
    public void bgrecyleRecyclesTheBackgrounds() throws Exception {
        FrameAnimation view = redFrame();
        Bitmap stream = solid(BLUE);
        view.setAssetsSrc(stream);
        view.setBgSrc(png(GREEN));
        play(view);
        view.bgrecyle();
        // Unlike frame bitmaps, a background handed in as a bitmap is recycled by bgrecyle, along
        // with the one decoded from the path.
        assertTrue(stream.isRecycled());
        assertTrue(((Bitmap) ReflectionHelpers.getField(view, "background")).isRecycled());
    }
}
