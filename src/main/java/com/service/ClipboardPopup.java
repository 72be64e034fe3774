/*
 * Keeps a full-width pale yellow strip of text at the top of the screen as an overlay window, and
 * shows or hides it by visibility rather than by adding and removing the window. init adds the
 * window hidden and must come before release, which removes it. The text is stored by
 * setClipString and copied into the view only when show runs; a tap sets the view to GONE but
 * leaves the window in place.
 */
package com.service;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows the copied text over other apps; a tap hides it again.
 */
public class ClipboardPopup extends TextView {

    private final WindowManager windowManager;
    /**
     * Starts empty, so calling show before any setClipString displays an empty strip.
     */
    private String clipString = "";

    public ClipboardPopup(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        setBackgroundColor(Color.rgb(255, 243, 176));
        setTextColor(Color.BLACK);
        setPadding(24, 16, 24, 16);
        setOnClickListener(v -> setVisibility(GONE));
    }

    /**
     * Adds the popup to the window manager as an overlay window, hidden.
     */
    public void init() {
        setVisibility(GONE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(this, params);
    }

    public void setClipString(String clipString) {
        this.clipString = clipString;
    }

    public String getClipString() {
        return clipString;
    }

    public void show() {
        setText(clipString);
        setVisibility(VISIBLE);
    }

    public void release() {
        windowManager.removeView(this);
    }
}
