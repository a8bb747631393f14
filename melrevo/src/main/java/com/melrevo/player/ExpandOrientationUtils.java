package com.melrevo.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Turns the detail page between portrait and landscape for its player: by the fullscreen button
 * ({@link #resolveByClick}) and, while enabled and the player plays, by the device's rotation.
 */
public class ExpandOrientationUtils {
    private final Activity activity;
    private final CommonVideoPlayer player;
    private final OrientationEventListener orientationEventListener;
    private boolean enable = true;
    /** 0 portrait, 1 landscape. */
    private int isLand;
    /** Set on a switch; rotation is not followed until the device matches the requested orientation. */
    private boolean clickHold;

    public ExpandOrientationUtils(Activity activity, CommonVideoPlayer player) {
        this.activity = activity;
        this.player = player;
        orientationEventListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int rotation) {
                if (rotation == ORIENTATION_UNKNOWN || !enable || !ExpandOrientationUtils.this.player.isInPlayingState()) return;
                boolean land = (rotation > 60 && rotation < 120) || (rotation > 240 && rotation < 300);
                boolean port = rotation < 30 || rotation > 330;
                if (land && isLand == 1 || port && isLand == 0) clickHold = false;
                else if (!clickHold && (land && isLand == 0 || port && isLand == 1)) resolveByClick();
            }
        };
        orientationEventListener.enable();
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getIsLand() {
        return isLand;
    }

    /** Landscape when portrait, else portrait. */
    public void resolveByClick() {
        isLand = isLand == 0 ? 1 : 0;
        clickHold = true;
        activity.setRequestedOrientation(isLand == 1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Back to portrait. */
    public int backToProtVideo() {
        if (isLand > 0) resolveByClick();
        return 0;
    }

    public void releaseListener() {
        orientationEventListener.disable();
    }
}
