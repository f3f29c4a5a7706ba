package com.e1c.edms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.e1c.player.PException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

import ru.ralvitor.rttransport.TokenDevice;

/**
 * Start of the host platform's part: creates the add-in object named by -Dobject (a class of
 * com.e1c.edms or com.e1c.edmsrutoken, or a backend by its BACKEND_NAME) on an activity with a
 * call object of 0, as the host does, makes the calls listed in the file named by -Dcalls and
 * prints each return value, each event and each receipt that Utility.SendReceipt is given. It
 * starts any activity the code asks for and lets the main looper run after each line. A line of
 * the calls file: the method's name, then its arguments, each after a '|'; a byte[] argument is
 * its text, or Base64 after "base64:"; "static " before the name picks the static method; an
 * Activity parameter takes the activity and no argument; "static Utility.name" calls a static
 * method of another class; a Class argument is its full name; '#' starts a comment line. The device
 * (with NFC) acts on lines: "@plug" (the token into the USB reader), "@pull" (the token out),
 * "@nfc" (a tag tapped), "@cancel" (the waiting dialog's cancel button, or the operation screen's
 * cancel control), "@back" (Back on the operation screen), "@wait SECONDS", and "@pause",
 * "@resume", "@destroy" (the activity); the last five print the log that they write, and -Dlog=true
 * prints all of it. A waiting dialog that shows and each change of an operation screen are printed
 * too.
 * Run: mvn -q test -Dtest=HostExample -Dobject=MainApp -Dcalls=examples/mainapp.calls
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static final String[] BACKENDS = {"com.e1c.edmsrutoken.Ralvitor", "com.e1c.edmsrutoken.RalvitorMock",
            "com.e1c.edmsrutoken.RalvitorMockAsync"};

    private int receiptsShown;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<Activity, String> screenShown = new HashMap<>();

    @Test
    public void run() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        shadowOf(controller.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Activity activity = controller.setup().get();
        String name = System.getProperty("object", "MainApp");
        Class<?> type = type(name);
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
            if (line.startsWith("@")) {
                System.out.println("> " + line);
                device(line.substring(1).trim(), controller);
                showReceipts(line.matches("@(pause|resume|destroy|cancel|back)"));
                showScreens();
                continue;
            }
            String[] parts = line.split("\\|", -1);
            boolean isStatic = parts[0].startsWith("static ");
            String method = parts[0].replaceFirst("^static ", "").trim();
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            System.out.println("> " + line);
            try {
                Class<?> owner = method.contains(".") ? type(method.substring(0, method.lastIndexOf('.'))) : type;
                method = method.substring(method.lastIndexOf('.') + 1);
                System.out.println("returned: " + show(call(addIn, owner, method, isStatic, args, activity)));
            } catch (ReflectiveOperationException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("failed: " + cause);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                screens.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup());
            }
            showReceipts(false);
            showScreens();
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("waitForTokenDialog");
            if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                System.out.println("dialog: " + dialog.getArguments().getString("title") + ": "
                        + dialog.getArguments().getString("message"));
            }
        }
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        for (String candidate : new String[] {"com.e1c.edms." + name, "com.e1c.edmsrutoken." + name}) {
            try {
                return Class.forName(candidate);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        for (String backend : BACKENDS) {
            try {
                Class<?> type = Class.forName(backend);
                java.lang.reflect.Field field = type.getDeclaredField("BACKEND_NAME");
                field.setAccessible(true);
                if (name.equals(field.get(null))) return type;
            } catch (ReflectiveOperationException e) {
                // not this backend
            }
        }
        throw new ClassNotFoundException(name);
    }

    /** The operation screens that changed: the device's label, the text, the state image, closed or not. */
    private void showScreens() {
        for (ActivityController<? extends Activity> controller : screens) {
            Activity screen = controller.get();
            if (screen.findViewById(R.id.label) == null) continue;
            String shown = "[" + ((TextView) screen.findViewById(R.id.label)).getText() + "] "
                    + ((TextView) screen.findViewById(R.id.conentoperation)).getText() + " ("
                    + screen.getResources().getResourceEntryName(((GifView) screen.findViewById(R.id.imageview))
                    .getGIFResource()) + ")" + (screen.isFinishing() ? ", closed" : "");
            if (!shown.equals(screenShown.put(screen, shown))) System.out.println("screen: " + shown);
        }
    }

    /** What the device or the user does: the token, an NFC tag, the dialog, time, the activity. */
    private void device(String action, ActivityController<MainActivity> controller) throws Exception {
        String[] words = action.split("\\s+");
        switch (words[0]) {
            case "plug": TokenDevice.plugIn(TokenDevice.USB_READER); break;
            case "pull": TokenDevice.pullOut(); break;
            case "nfc":
                // To the receivers of the activity, and to the operation screen in front
                controller.get().sendBroadcast(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
                if (!screens.isEmpty() && !lastScreen().isFinishing()) {
                    screens.get(screens.size() - 1).newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
                }
                break;
            case "cancel":
                DialogFragment dialog = (DialogFragment) controller.get().getFragmentManager()
                        .findFragmentByTag("waitForTokenDialog");
                if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                    ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                } else {
                    lastScreen().findViewById(R.id.imageButton3).performClick();
                }
                break;
            case "back": lastScreen().onBackPressed(); break;
            case "wait":
                for (long ms = 0; ms < Double.parseDouble(words[1]) * 1000; ms += 50) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    showReceipts(false);
                    showScreens();
                }
                break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "destroy": controller.pause().stop().destroy(); break;
            default: throw new IllegalArgumentException("unknown device action " + action);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity lastScreen() {
        return screens.get(screens.size() - 1).get();
    }

    /** The receipts that Utility.SendReceipt has written to PLogger since the last line, and the log if asked. */
    private void showReceipts(boolean log) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PLogger");
        for (; receiptsShown < logs.size(); receiptsShown++) {
            String message = logs.get(receiptsShown).msg;
            if (message.startsWith("{\"backend\"")) {
                System.out.println("receipt: " + message);
            } else if (log || Boolean.getBoolean("log")) {
                System.out.println("log: " + message);
            }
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
        if (type == Class.class) {
            try {
                return Class.forName(text.trim());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (type == long.class || type == Long.class) return Long.parseLong(text.trim());
        if (type == int.class || type == Integer.class) return Integer.parseInt(text.trim());
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text.trim());
        return text;
    }

    private static String show(Object value) {
        if (value instanceof Receipt) return ((Receipt) value).body;
        if (value instanceof PException) {
            return "code " + ((PException) value).getCode() + " " + ((PException) value).getMessage();
        }
        return value instanceof byte[] ? Base64.encodeToString((byte[]) value, Base64.NO_WRAP) : String.valueOf(value);
    }
}
