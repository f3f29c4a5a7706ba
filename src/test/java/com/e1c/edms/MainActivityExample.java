package com.e1c.edms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start of the test screen: launches MainActivity as a user would, presses its button, waits for
 * the worker and prints what the text view shows. Run: mvn -q test -Dtest=MainActivityExample
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_test).performClick();
        TextView text = activity.findViewById(R.id.text_test);
        for (int i = 0; i < 1000 && text.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("text_test: " + text.getText());
    }
}
