package com.e1c.edms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Entry name to text of each entry of a zip. */
    static Map<String, String> entries(byte[] zip) throws Exception {
        Map<String, String> result = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                result.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
            }
        }
        return result;
    }

    @Test
    public void testButtonShowsSelfTestZip() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_test).performClick();

        TextView text = activity.findViewById(R.id.text_test);
        for (int i = 0; i < 500 && text.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Map.of("error/file1.txt", "123", "success/file2.txt", "123", "file3.txt", "123"),
                entries(Base64.decode(text.getText().toString(), Base64.NO_WRAP)));
    }
}
