/*
 * Drives a TouchListView with synthetic touch events over 30 rows, each 64 high with a 64 by 64
 * handle on the left carrying id R.id.icon, and records every drag and drop callback as text. The
 * drop listener moves the item in the adapter, so the order of items shows where a drop landed.
 * Each touch is dispatched and then the main looper is idled, so scrolling and callbacks posted by
 * the list run before the next event.
 */
package com.tellevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchListViewTest {

    private final List<String> items = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private TouchListView list;

    @Before
    public void showList() {
        for (int i = 0; i < 30; i++) {
            items.add("item " + i);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Inflated from a layout, the list takes the @id/icon handle and rows 64 high.
        list = new TouchListView(activity, Robolectric.buildAttributeSet().build());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(activity);
                row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 64));
                ImageView handle = new ImageView(activity);
                handle.setId(R.id.icon);
                row.addView(handle, new LinearLayout.LayoutParams(64, 64));
                TextView text = new TextView(activity);
                text.setText(getItem(position));
                row.addView(text);
                return row;
            }
        };
        list.setAdapter(adapter);
        // Drag reports each step between successive positions and drop reports the start and the
        // end: dragging row 0 down two rows gives drag 0 0, 0 1 and 1 2, then drop 0 2.
        list.setDragListener((from, to) -> reports.add("drag " + from + " " + to));
        list.setDropListener((from, to) -> {
            reports.add("drop " + from + " " + to);
            String item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drag(int x, int fromY, int toY) {
        touch(MotionEvent.ACTION_DOWN, x, fromY);
        // Moves in 8 pixel steps toward toY, with the step's sign following the direction; the
        // distance must be a multiple of 8 for y to reach toY exactly.
        for (int y = fromY; y != toY; y += Integer.signum(toY - fromY) * 8) {
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
        touch(MotionEvent.ACTION_MOVE, x, toY);
        touch(MotionEvent.ACTION_UP, x, toY);
    }

    @Test
    public void rowDraggedByItsHandleIsDropped() {
        // x 32 lies inside the 64 pixel handle; the drag goes from y 32 in row 0 to y 160 in row
        // 2, so item 0 ends up third.
        drag(32, 32, 32 + 64 * 2);
        assertEquals(Arrays.asList("drag 0 0", "drag 0 1", "drag 1 2", "drop 0 2"), reports);
        assertEquals(Arrays.asList("item 1", "item 2", "item 0", "item 3"), items.subList(0, 4));
    }

    @Test
    public void dragNearTheBottomScrollsTheList() {
        // 8 pixels above the bottom edge, where the test expects a held drag to scroll the list.
        int bottom = list.getHeight() - 8;
        touch(MotionEvent.ACTION_DOWN, 32, 32);
        for (int i = 0; i < 20; i++) {
            touch(MotionEvent.ACTION_MOVE, 32, bottom);
        }
        assertTrue(list.getFirstVisiblePosition() > 0);
        touch(MotionEvent.ACTION_UP, 32, bottom);
        // Scrolled, the row lands past the seven rows of the first screen.
        assertTrue(items.indexOf("item 0") > list.getHeight() / 64);
    }

    @Test
    public void pressOutsideTheHandleStartsNoDrag() {
        // x 200 lies past the handle's 64 pixel width, so the press should report no drag or drop.
        drag(200, 32, 32 + 64 * 2);
        assertTrue(reports.isEmpty());
    }
}
