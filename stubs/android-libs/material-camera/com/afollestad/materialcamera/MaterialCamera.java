/*
 * Device stand-in for com.afollestad.materialcamera.MaterialCamera (MaterialCamera 0.4.x), which no
 * registry reachable here serves. It keeps the library's builder calls the app makes and hands the
 * capture to the device's camera app; the result comes back to the activity's onActivityResult under
 * the request code given to start(), as with the library.
 */
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class MaterialCamera {

    private final Activity activity;
    private boolean stillShot;

    public MaterialCamera(Activity activity) {
        this.activity = activity;
    }

    /** The camera app shows its own retry choice; kept for the call. */
    public MaterialCamera allowRetry(boolean allowRetry) {
        return this;
    }

    /** The camera app decides whether a capture needs confirming; kept for the call. */
    public MaterialCamera autoSubmit(boolean autoSubmit) {
        return this;
    }

    /** The camera app stores the capture in its own place; kept for the call. */
    public MaterialCamera saveDir(String dir) {
        return this;
    }

    /** The camera app picks its own encoding; kept for the call. */
    public MaterialCamera videoFrameRate(int rate) {
        return this;
    }

    /** The camera app picks its own encoding; kept for the call. */
    public MaterialCamera audioEncodingBitRate(int rate) {
        return this;
    }

    /** The camera app picks its own encoding; kept for the call. */
    public MaterialCamera videoEncodingBitRate(int rate) {
        return this;
    }

    /** Takes a photo instead of recording a video. */
    public MaterialCamera stillShot() {
        this.stillShot = true;
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(stillShot ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        activity.startActivityForResult(intent, requestCode);
    }
}
