/*
 * Checks through Launch.open that the package's launcher entry is learningProgress, that its
 * content view's first child shows the learningProgress string, and that creating it starts
 * ClipboardMonitor.
 */
package com.tellevio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.service.ClipboardMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LearningProgressTest {

    @Test
    public void launcherOpensLearningProgressAndStartsTheDictionary() throws ClassNotFoundException {
        Activity activity = Launch.open();

        assertEquals(learningProgress.class, activity.getClass());
        TextView content = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.learningProgress), content.getText().toString());
        // getNextStartedService returns the earliest service started, here the one that onCreate
        // started.
        assertEquals(ClipboardMonitor.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }
}
