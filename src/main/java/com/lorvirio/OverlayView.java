/*
 * Builds a white vertical panel with two lines of text and two buttons, and adds or removes it as
 * a window of its own through the window manager. The attached flag keeps show and hide from
 * adding or removing the window twice, so calling show while the window is up only makes it
 * visible again. Both buttons report to one listener: stop calls onStopAlarm and leaves the window
 * up, while close calls hide, which removes the window and then calls onHidden.
 */
package com.lorvirio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellevio.R;

/**
 * The study alarm's window over other apps: the stop button silences the alarm, the close button
 * hides the window.
 */
public class OverlayView extends LinearLayout {

    /**
     * Callbacks from the panel's buttons; onHidden follows every call to hide, even one made while
     * the window was not attached.
     */
    public interface AfterHideListener {
        void onHidden();

        void onStopAlarm();
    }

    private final WindowManager windowManager;
    private AfterHideListener afterHideListener;
    /**
     * Set after addView succeeds and cleared after removeView, so each runs only once per showing.
     */
    private boolean attached = false;

    public OverlayView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setPadding(32, 32, 32, 32);

        // Callers find the buttons by index, so the order of children matters: the two texts are
        // children 0 and 1, stop is 2 and close is 3.
        for (int text : new int[]{R.string.bookplan_page, R.string.learningProgress}) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextColor(Color.BLACK);
            addView(view);
        }

        Button stop = new Button(context);
        stop.setText(R.string.stop_alarm);
        stop.setOnClickListener(v -> {
            if (afterHideListener != null) {
                afterHideListener.onStopAlarm();
            }
        });
        addView(stop);

        Button close = new Button(context);
        close.setText(R.string.close_overlay);
        close.setOnClickListener(v -> hide());
        addView(close);
    }

    public void setAfterHideListener(AfterHideListener afterHideListener) {
        this.afterHideListener = afterHideListener;
    }

    /**
     * Adds the view to the window manager once, as an overlay window, and makes it visible.
     */
    public void show() {
        if (!attached) {
            // Sized to its content and centred; TYPE_APPLICATION_OVERLAY from API 26 on,
            // TYPE_PHONE before it, and FLAG_NOT_FOCUSABLE so key input keeps going to the app
            // underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER;
            windowManager.addView(this, params);
            attached = true;
        }
        setVisibility(VISIBLE);
    }

    /**
     * Removes the view from its window, where it is attached, then tells the listener.
     */
    public void hide() {
        if (attached) {
            windowManager.removeView(this);
            attached = false;
        }
        if (afterHideListener != null) {
            afterHideListener.onHidden();
        }
    }
}
