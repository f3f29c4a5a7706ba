package com.e1c.edms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import androidx.lifecycle.MutableLiveData;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start of the host platform's part: creates the add-in object named by -Dobject (a class of
 * com.e1c.edms or com.e1c.edmsrutoken) on an activity with a call object of 0, as the host does,
 * makes the calls listed in the file named by -Dcalls and prints each return value and each event.
 * A line of the calls file: the method's name, then its arguments, each after a '|'; a byte[]
 * argument is its text, or Base64 after "base64:"; "static " before the name picks the static
 * method; an Activity parameter takes the activity and no argument; '#' starts a comment line.
 * Run: mvn -q test -Dtest=HostExample -Dobject=MainApp -Dcalls=examples/mainapp.calls
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String name = System.getProperty("object", "MainApp");
        Class<?> type;
        try {
            type = Class.forName("com.e1c.edms." + name);
        } catch (ClassNotFoundException e) {
            type = Class.forName("com.e1c.edmsrutoken." + name);
        }
        Object addIn = type.getConstructor(Activity.class, long.class).newInstance(activity, 0L);
        MutableLiveData<String> events = new MutableLiveData<>();
        events.observeForever(event -> System.out.println("event: " + event));
        try {
            type.getField("liveData").set(addIn, events);
        } catch (NoSuchFieldException e) {
            // this object sends no events to LiveData
        }

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\|", -1);
            boolean isStatic = parts[0].startsWith("static ");
            String method = parts[0].replaceFirst("^static ", "").trim();
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            System.out.println("> " + line);
            try {
                System.out.println("returned: " + show(call(addIn, type, method, isStatic, args, activity)));
            } catch (ReflectiveOperationException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("failed: " + cause);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object call(Object addIn, Class<?> type, String name, boolean isStatic,
                               String[] args, Activity activity) throws ReflectiveOperationException {
        for (Method method : type.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            long taken = Arrays.stream(params).filter(p -> !Activity.class.isAssignableFrom(p)).count();
            if (!method.getName().equals(name) || taken != args.length
                    || Modifier.isStatic(method.getModifiers()) != isStatic) {
                continue;
            }
            Object[] values = new Object[params.length];
            for (int i = 0, a = 0; i < params.length; i++) {
                values[i] = Activity.class.isAssignableFrom(params[i]) ? activity : convert(params[i], args[a++]);
            }
            method.setAccessible(true);
            return method.invoke(isStatic ? null : addIn, values);
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }

    private static Object convert(Class<?> type, String text) {
        if (type == byte[].class) {
            return text.startsWith("base64:") ? Base64.decode(text.substring(7), Base64.DEFAULT)
                    : text.getBytes(StandardCharsets.UTF_8);
        }
        if (type == long.class || type == Long.class) return Long.parseLong(text.trim());
        if (type == int.class || type == Integer.class) return Integer.parseInt(text.trim());
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text.trim());
        return text;
    }

    private static String show(Object value) {
        return value instanceof byte[] ? Base64.encodeToString((byte[]) value, Base64.NO_WRAP) : String.valueOf(value);
    }
}
