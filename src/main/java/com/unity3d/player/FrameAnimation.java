/*
 * A SurfaceView that plays a looping frame animation on its own thread over a background image or
 * black. start launches run on a new thread. Each pass locks the canvas, paints the background,
 * takes the current frame from one of three sources (drawables, image file paths or preloaded
 * bitmaps), draws it centred at the size given to setImage, posts it and moves to the next index.
 * Surface callbacks drive the life cycle: creation calls start, and destruction stops the loop and
 * sets the static mIsDestroy, which start checks. Sources and size should be set before start.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class FrameAnimation extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private int width = 0;
    private int height = 0;
    /**
     * Read by the render loop on every pass; stop, the back key and surface destruction set it
     * false.
     */
    private boolean running = true;
    private SurfaceHolder holder;
    private Canvas canvas;
    private List drawables;
    private ArrayList bitmapPaths;
    private ArrayList assetBitmaps;
    /**
     * Index into whichever source list run picks; it wraps at frameCount, which the last
     * frame-source setter called assigns.
     */
    private int currentFrame;
    private int frameCount;
    private OnFrameFinishedListener frameFinishedListener;
    private Bitmap currentBitmap;
    private Context context;

    public String bgpath = null;
    public Bitmap bgstream= null;

    private Bitmap background = null;
    /**
     * Milliseconds slept after each frame, and also the wait in surfaceDestroyed.
     */
    private int gapTime = 30;
    private Paint paint= new Paint();
    private boolean blackScreen = false;
    private boolean pendingFinish = true;
    /**
     * Static, so it is shared by every instance of this view.
     */
    public static boolean mIsDestroy = false;
    private int frameTick = 0;
    /**
     * After this many loop passes run clears pendingFinish and
     * UnityPlayerNativeActivityPico.shouldFinish once; at the default 30 ms gap that is roughly
     * 600 ms plus drawing time.
     */
    private int startDelay = 20;

    /**
     * Only this constructor stores the context, and surfaceCreated does nothing when context is
     * null.
     */
    public FrameAnimation(Context context) {
        this(context, null);
        this.context = context;
        init();
    }

    public FrameAnimation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public FrameAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        holder = getHolder();
        holder.setFormat(PixelFormat.RGBA_8888);
        holder.addCallback(this);
        // Places the surface above the window, so the animation covers other content.
        setZOrderOnTop(true);
        setZOrderMediaOverlay(true);
    }

    /**
     * Renders the drawable at its intrinsic size; opaque drawables get RGB_565 (2 bytes per
     * pixel), all others ARGB_8888.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Recycles the cached background, each preloaded frame and bgstream; run draws from these, so
     * call this only once the loop has ended.
     */
    public void bgrecyle(){
        if (background != null){
            background.recycle();
        }
        if (assetBitmaps != null){
            for (Object bitmap:assetBitmaps){
                ((Bitmap)bitmap).recycle();
            }
        }
        if (bgstream != null){
            bgstream.recycle();
        }

    }

    public void drawblack(){
         blackScreen = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            running = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only sets the flag; it starts no thread, so a loop that has already exited stays stopped.
     */
    public void reStart() {
        running = true;

    }

    public void run() {
        if (frameFinishedListener != null) {
            frameFinishedListener.onStart();
        }
        while (running) {
            frameTick++;
            if (pendingFinish && frameTick >= startDelay) {
                pendingFinish = false;
                UnityPlayerNativeActivityPico.shouldFinish = false;
            }
            // With no source set, the loop ends after one pass and onStop still fires.
            if (drawables == null && bitmapPaths == null && assetBitmaps == null) {
                Log.e("frameview", "the bitmapsrcIDs is null");
                running = false;
            } else {
                if (holder != null) {
                    // lockCanvas can return null; nothing is drawn, but the finally block still
                    // advances the frame.
                    canvas = holder.lockCanvas();

                }

                try {
                    if (holder != null && canvas != null) {

                        // Background priority is the file path, then bgstream, then black; the
                        // result is cached in background, so the file is decoded at most once.
                        if (bgpath != null) {
                            if (background == null) {
                                background = BitmapFactory.decodeFile(bgpath);
                            }
                            // A path that fails to decode leaves black, as with no background.
                            if (background == null) {
                                canvas.drawColor(Color.parseColor("black"));
                            } else {
                                Paint par = new Paint();
                                par.setAntiAlias(true);
                                par.setStyle(Paint.Style.STROKE);
                                Rect src = new Rect(0, 0, background.getWidth(), background.getHeight());
                                Rect dst = new Rect(0, 0, getWidth(), getHeight());
                                canvas.drawBitmap(background, src, dst, par);
                            }
                        } else if (bgstream != null) {
                            if (background == null) {
                                background = bgstream;
                            }
                            Paint par = new Paint();
                            par.setAntiAlias(true);
                            par.setStyle(Paint.Style.STROKE);
                            Rect src = new Rect(0, 0, background.getWidth(), background.getHeight());
                            Rect dst = new Rect(0, 0, getWidth(), getHeight());
                            canvas.drawBitmap(background, src, dst, par);
                        } else {
                            canvas.drawColor(Color.parseColor("black"));
                        }
                        // Source priority is drawables, then file paths, then preloaded bitmaps;
                        // drawables and paths produce a new bitmap on every frame.
                        if (drawables != null && drawables.size() > 0) {
                            currentBitmap = drawableToBitmap((Drawable) drawables.get(currentFrame));
                        } else if (bitmapPaths != null && bitmapPaths.size() > 0) {
                            currentBitmap = BitmapFactory.decodeFile((String) bitmapPaths.get(currentFrame));
                        } else if (assetBitmaps != null && assetBitmaps.size() > 0) {
                            Log.i("FrameAnimation","assets animation  +"+currentFrame);
                            currentBitmap = (Bitmap)assetBitmaps.get(currentFrame);
                        }

                        if (!blackScreen){
                            paint.setAntiAlias(true);
                            paint.setStyle(Paint.Style.STROKE);

                            Rect src = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
                            // Centres the frame. For a 1080x1920 view with setImage(400, 300),
                            // left = (1080-400)/2 = 340 and top = (1920-300)/2 = 810, giving
                            // 340,810 to 740,1110. With no size set, the rectangle is empty.
                            Rect dst = new Rect((getWidth() - width) / 2, (getHeight() - height) / 2, width + (getWidth() - width) / 2, height + (getHeight() - height) / 2);
                            canvas.drawBitmap(currentBitmap, src, dst, paint);
                        }else {
                            if (background == null && bgpath != null){
                                background = BitmapFactory.decodeFile(bgpath);
                            }else if (background == null && bgstream != null){
                                background = bgstream;
                            }
                            paint.setAntiAlias(true);
                            paint.setStyle(Paint.Style.STROKE);

                            Rect src = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
                            Rect dst = new Rect((getWidth() - width) / 2, (getHeight() - height) / 2, width + (getWidth() - width) / 2, height + (getHeight() - height) / 2);

                        }

                    }

                } catch (Exception e) {
                    // Any drawing exception is printed and the loop keeps going; the finally block
                    // still runs.
                    e.printStackTrace();
                } finally {
                    // Wraps the index: with frameCount 3 the frames go 0, 1, 2, 0.
                    currentFrame++;
                    if (currentFrame >= frameCount) {
                        currentFrame = 0;
                    }
                    if (canvas != null && holder != null) {
                        // Posts the painted frame; it must follow every successful lockCanvas, or
                        // the surface stays locked.
                        holder.unlockCanvasAndPost(canvas);
                    }
                    // Recycles the frame whenever a path list is set; preloaded bitmaps are kept
                    // because the next cycle draws them again.
                    if (currentBitmap != null && bitmapPaths != null){
                        Log.i("FrameAnimation","mBitmap.recycle");
                        currentBitmap.recycle();
                    }
                }
            }
            try {
                // Paces the loop at about one frame per gapTime milliseconds, plus drawing time.
                Thread.sleep(gapTime);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs on the render thread once running is false or no source was found.
        if (frameFinishedListener != null) {
            frameFinishedListener.onStop();
        }
    }

    public void setAssetsSrc(Bitmap bm){
        bgstream = bm;
    }

    public void setBgSrc(String path){
        bgpath = path;
    }


    /**
     * frameCount follows the list passed to whichever of the three setters ran last.
     */
    public void setBitmapResoursID(List drawablelist) {
        this.drawables = drawablelist;
        this.frameCount = drawablelist.size();
    }

    public void setGapTime(int gapTime) {
        this.gapTime = gapTime;
    }

    public void setImage(int width,int height) {
        this.height = height;
        this.width = width;
    }

    public void setOnFrameFinisedListener(OnFrameFinishedListener frameFinisedListener) {
        this.frameFinishedListener = frameFinisedListener;
    }

    public void setmBitmapAssetsResourcePath(ArrayList bitmaplist) {
        this.assetBitmaps = bitmaplist;
        this.frameCount = bitmaplist.size();
    }

    public void setmBitmapResourcePath(ArrayList imagepathlist) {
        this.bitmapPaths = imagepathlist;
        this.frameCount = imagepathlist.size();
    }

    /**
     * Resets to frame 0 and starts a new render thread; once the surface is destroyed it prints a
     * stack trace and starts nothing.
     */
    public void start() {
        if (! mIsDestroy){
            currentFrame = 0;
            running = true;
            new Thread(this).start();
        }else {
            try {
                throw new Exception("IllegalArgumentException:Are you sure the SurfaceHolder is not destroyed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The loop ends after its current pass and sleep.
     */
    public void stop() {
        running = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("FrameAnimation","surfacecreate success");
        // Requires the context to be a UnityPlayerNativeActivityPico; changeSurface is called on
        // it before the animation restarts.
        if (context != null) {
            ((UnityPlayerNativeActivityPico)context).changeSurface();
            mIsDestroy = false;
            start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("FrameAnimation","Surface is destroy");
        // Stops the loop, then sleeps one gapTime so the render thread can finish its pass before
        // mIsDestroy blocks further starts.
        running = false;

        UnityPlayerNativeActivityPico.isunitylogo = false;
        try {

            Thread.sleep(gapTime);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mIsDestroy = true;
    }
}
