/*
 * A worker thread decodes the GIF and publishes each frame into a volatile field, which the GL
 * thread reads through currentBitmap on every draw. The first decoded frame marks the drawer ready
 * and tells the drawer listener. Release stops the worker with a flag and an interrupt.
 */
package com.cytelix.piaoquanvideoplus.videocreate.opengl.drawer;

import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.gifdecoder.GifDecoder;

import java.io.File;
import java.nio.file.Files;

/**
 * Draws a GIF. A thread of its own decodes the frames: in play mode it shows each for its delay (once, or
 * looped); in segment mode (the muxer's) it hands each decoded frame to the frame listener, which blocks
 * until the frame has been drawn, and ends with a segment index of -1.
 */
public class GifBitmapDrawer extends BaseDrawer {
    private static final String TAG = "GifBitmapDrawer";

    /** A decoded frame: it spans segmentStartTime..segmentEndTime (ms from the GIF's start); segmentEndIndex is its delay in 1/100 s, -1 when no frame follows. */
    public interface GifFrameListener {
        void onFrame(long segmentStartTime, long segmentEndTime, int segmentEndIndex);
    }

    private final String mPath;
    private final boolean mLoop;
    private final boolean mSegmentMode;
    /**
     * Read by the decode thread on each loop pass.
     */
    private volatile boolean mReleased;
    /**
     * Written by the decode thread and read by the GL thread. It holds a copy of each frame, so
     * the bitmap the GL thread sees is not the decoder's own.
     */
    private volatile Bitmap mFrame;
    /**
     * Guarded by this together with mOnDrawerListener, so onReady is called exactly once for a
     * given listener, whether that listener was set before or after the first frame. The listener
     * itself is called outside the lock.
     */
    private boolean mReady;
    private IDrawer.OnDrawerListener mOnDrawerListener;
    private GifFrameListener mGifFrameListener;
    private Thread mDecodeThread;

    public GifBitmapDrawer(String path) {
        this(path, false, false);
    }

    public GifBitmapDrawer(String path, boolean loop) {
        this(path, loop, false);
    }

    public GifBitmapDrawer(String path, boolean loop, boolean segmentMode) {
        super(BITMAP_COORDINATE);
        mPath = path;
        mLoop = loop;
        mSegmentMode = segmentMode;
        // Play mode starts decoding as soon as the drawer is built.
        if (!segmentMode) startDecode();
    }

    public void setOnDrawerListener(IDrawer.OnDrawerListener listener) {
        boolean ready;
        synchronized (this) {
            mOnDrawerListener = listener;
            ready = mReady;
        }
        if (ready && listener != null) listener.onReady();
    }

    /** Segment mode starts decoding once the listener is there. */
    public void setGifFrameListener(GifFrameListener listener) {
        mGifFrameListener = listener;
        // The null check means that setting the listener again does not start a second thread.
        if (mSegmentMode && mDecodeThread == null) startDecode();
    }

    private void startDecode() {
        mDecodeThread = new Thread(this::decode, TAG);
        mDecodeThread.start();
    }

    private void decode() {
        GifDecoder decoder = new GifDecoder(new GifDecoder.BitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                // Each frame the decoder asks for is a new bitmap. The release method below does
                // nothing, so unused bitmaps are left to the garbage collector.
                return Bitmap.createBitmap(width, height, config);
            }

            @Override
            public void release(Bitmap bitmap) {
            }
        });
        // Milliseconds from the start of the GIF, the running sum of the delays of the frames
        // passed so far.
        long elapsed = 0;
        try {
            decoder.read(Files.readAllBytes(new File(mPath).toPath()));
            int count = decoder.getFrameCount();
            if (count == 0) {
                Log.e(TAG, "no frames in " + mPath);
                // Even an empty GIF ends with -1, so a segment listener waiting for the end still
                // gets it.
                if (mSegmentMode && !mReleased) mGifFrameListener.onFrame(elapsed, elapsed, -1);
                return;
            }
            while (!mReleased) {
                decoder.advance();
                Bitmap frame = decoder.getNextFrame();
                // Frame delays are raised to at least 10 ms, so a delay of 0 plays as 10 ms and
                // reports an index of 1.
                int delay = Math.max(decoder.getDelay(decoder.getCurrentFrameIndex()), 10);
                if (frame != null) {
                    mFrame = frame.copy(Bitmap.Config.ARGB_8888, false);
                    notifyReady(frame.getWidth(), frame.getHeight());
                }
                if (mSegmentMode) {
                    // Example: an 80 ms frame starting at 240 reports (240, 320, 8). This call
                    // blocks, so in segment mode drawing sets the pace instead of a sleep.
                    mGifFrameListener.onFrame(elapsed, elapsed + delay, delay / 10);
                } else {
                    Thread.sleep(delay);
                }
                elapsed += delay;
                // Without looping, the loop stops after the frame at index count - 1. With
                // looping, it runs until release.
                if (!mLoop && decoder.getCurrentFrameIndex() == count - 1) break;
            }
            if (mSegmentMode && !mReleased) mGifFrameListener.onFrame(elapsed, elapsed, -1);
        } catch (InterruptedException e) {
            Log.d(TAG, "decoding stopped");
        } catch (Exception e) {
            Log.e(TAG, "decode " + mPath + ": " + e);
            if (mSegmentMode && !mReleased) mGifFrameListener.onFrame(elapsed, elapsed, -1);
        }
    }

    private void notifyReady(int width, int height) {
        IDrawer.OnDrawerListener listener;
        synchronized (this) {
            if (mReady) return;
            mReady = true;
            listener = mOnDrawerListener;
        }
        // Runs on the decode thread. The size of the first frame becomes the picture size when
        // none was set, so computeMatrix knows the GIF's aspect.
        if (mViewWidth <= 0 || mViewHeight <= 0) setViewSize(width, height);
        if (listener != null) listener.onReady();
    }

    @Override
    protected Bitmap currentBitmap() {
        return mFrame;
    }

    @Override
    public void release() {
        // The flag is set before the interrupt, so the loop also stops when the interrupt arrives
        // outside the sleep.
        mReleased = true;
        if (mDecodeThread != null) mDecodeThread.interrupt();
        super.release();
    }
}
