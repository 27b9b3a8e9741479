package com.dalmerix.cleanlinesstts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import host.HostCamera;
import host.HostKeyStore;
import host.HostWebView;

/**
 * Plays the web page's part for the start and the tests: each input line is a page message, posted to the bridge's
 * MessageHandler as Capacitor's page script posts it, and every message the bridge sends back is kept in order.
 */
public class Page {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    public final ActivityController<MainActivity> activity;
    private final List<String> received = new ArrayList<>();
    private int callbacks;
    private ShadowActivity.PermissionsRequest answered;
    private ActivityController<EvidenceCameraActivity> screen;
    private ShadowActivity.IntentForResult request;

    public Page() {
        // The provider named AndroidKeyStore is dropped and HostKeyStore is added before
        // MainActivity is built.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new HostKeyStore());
        // HostCamera.photo is static, so it is cleared here; otherwise a photo from an earlier
        // Page would still be waiting.
        HostCamera.photo = null;
        HostCamera.install(RuntimeEnvironment.getApplication());
        HostWebView.page = script -> {
            // Keeps only the argument, for example "window.Capacitor.fromNative({...})" becomes
            // "{...}" by cutting the prefix and the closing parenthesis.
            if (script.startsWith(FROM_NATIVE)) received.add(script.substring(FROM_NATIVE.length(), script.length() - 1));
        };
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    /**
     * Runs one input line, lets the app's loopers run until idle, and returns what the page was shown meanwhile: the
     * messages the bridge sent and, after a tap, the status text of the screen on top.
     */
    public List<String> run(String line) throws Exception {
        // Marks where this line's messages begin, so only those are returned.
        int from = received.size();
        if (line.startsWith("{")) {
            JSObject message = new JSObject(line);
            if (!message.has("type")) message.put("type", "message");
            // Defaults let a bare {"pluginId":...,"methodName":...} line work; plain numbers share
            // the counter with call's "callN" ids, so no two ids repeat.
            if (!message.has("callbackId")) message.put("callbackId", String.valueOf(++callbacks));
            MessageHandler bridge = (MessageHandler) shadowOf(activity.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
            bridge.postMessage(message.toString());
        } else if (!line.isEmpty()) {
            device(line.split("\\s+"));
        }
        idle();
        // Runs after idle, because an activity start the app requested is only recorded once its
        // loopers have run.
        screens();
        return new ArrayList<>(received.subList(from, received.size()));
    }

    /** The commands of the person holding the phone. */
    private void device(String[] word) throws Exception {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        switch (word[0]) {
            case "allow": case "deny": answerPermissions(word[0].equals("allow")); break;
            case "gps": shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, word[1].equals("on")); break;
            case "fix":
                // The app asks for an update at most once a second, so the GPS reports a second after the last fix.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                shadowOf(location).simulateLocation(fix(word));
                break;
            // Advances the main looper's clock that many seconds, running any timeouts that fall
            // due.
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(word[1]))); break;
            case "photo": HostCamera.photo = Files.readAllBytes(Paths.get(word[1])); break;
            case "tap": tap(String.join(" ", Arrays.asList(word).subList(1, word.length))); break;
            case "back": screen.get().getOnBackPressedDispatcher().onBackPressed(); break;
            default: throw new IllegalArgumentException("Unknown command: " + String.join(" ", word));
        }
    }

    /** Presses the button with that label on the screen on top, lets the screen settle and shows its status text. */
    private void tap(String label) throws InterruptedException {
        // Taps go to the camera screen while one is open, and otherwise to MainActivity.
        Activity top = screen != null ? screen.get() : activity.get();
        // Depth-first search for the first visible Button whose text equals the label exactly.
        View button = views(top.getWindow().getDecorView()).stream().filter(view -> view instanceof Button && view.isShown() && label.contentEquals(((Button) view).getText()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No button " + label));
        button.performClick();
        settle(top);
        // The status text is added to received, so run's result shows it first after a tap.
        received.add(status(top));
    }

    /** The camera works on its own threads: the loopers run while the screen's status says it is busy ("…"). */
    private void settle(Activity top) throws InterruptedException {
        idle();
        // At most 2000 rounds, each adding 10 ms of looper time and a 5 ms real sleep, so at most
        // 20 seconds of looper time pass while the status ends with "…".
        for (int round = 0; status(top).endsWith("…") && round < 2000; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            idle();
            Thread.sleep(5);
        }
    }

    private static List<View> views(View view) {
        List<View> views = new ArrayList<>(Collections.singletonList(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(views(((ViewGroup) view).getChildAt(i)));
        return views;
    }

    private static String status(Activity top) {
        // The first TextView that isn't a Button, in depth-first order, is taken as the status;
        // when there is none the result is "".
        for (View view : views(top.getWindow().getDecorView())) if (view instanceof TextView && !(view instanceof Button)) return ((TextView) view).getText().toString();
        return "";
    }

    /** Starts an activity the app asked for, and hands a finished one's result back to MainActivity as Android does. */
    private void screens() throws InterruptedException {
        ShadowActivity.IntentForResult started = shadowOf(activity.get()).getNextStartedActivityForResult();
        if (started != null) {
            // The request is kept so that its intent can hand the result back to MainActivity
            // later.
            request = started;
            screen = Robolectric.buildActivity(EvidenceCameraActivity.class, started.intent).setup();
            settle(screen.get());
        }
        if (screen != null && screen.get().isFinishing()) {
            // Robolectric matches the request intent to its request code, so MainActivity gets the
            // result as if Android had delivered it.
            shadowOf(activity.get()).receiveResult(request.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
            screen.pause().stop().destroy();
            // Cleared so later taps and "back" go back to MainActivity and the next start is seen
            // as new.
            screen = null;
            idle();
        }
    }

    private void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        // The same request object can't be answered twice, so "allow" or "deny" without a new
        // dialog throws.
        if (request == null || request == answered) throw new IllegalStateException("No permission dialog is open");
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The grant or denial is also recorded on the application, so later permission checks
        // agree with the answer.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        // Delivered as Android delivers it, which also closes the dialog so the app may ask again.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // dispatchRequestPermissionsResult is not public, so it is reached by reflection with the
        // request code and the data intent.
        ReflectionHelpers.callInstanceMethod(activity.get(), "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
    }

    /** fix LAT LON ACCURACY [AGE_SECONDS] [mock]: a GPS fix that many seconds old on the elapsed-realtime clock. */
    private static Location fix(String[] word) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(word[1]));
        fix.setLongitude(Double.parseDouble(word[2]));
        fix.setAccuracy(Float.parseFloat(word[3]));
        // A fifth word is the age unless it is "mock": "fix 12.97 77.59 10 121" is 121 seconds
        // old, and "fix 12.97 77.59 5 0 mock" is new and mocked.
        long age = word.length > 4 && !word[4].equals("mock") ? Long.parseLong(word[4]) : 0;
        fix.setTime(System.currentTimeMillis() - age * 1000);
        // Both clocks go back by the age, for example 121 seconds becomes 121,000,000,000 ns on
        // elapsed realtime.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - age * 1_000_000_000L);
        fix.setMock(word[word.length - 1].equals("mock"));
        return fix;
    }

    /** Calls one plugin method and returns the bridge's last answer to it, or null when none came. */
    public JSObject call(String pluginId, String methodName, String options) throws Exception {
        String callbackId = "call" + ++callbacks;
        JSObject answer = null;
        for (String message : run("{\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName + "\",\"callbackId\":\""
                + callbackId + "\",\"options\":" + options + "}")) {
            JSObject reply = new JSObject(message);
            // The last reply with this id wins; the result is null when the bridge hasn't answered
            // yet, for example while a dialog is open.
            if (callbackId.equals(reply.getString("callbackId"))) answer = reply;
        }
        return answer;
    }

    /** The last answer to that method among what the page was shown, or null. */
    public static JSObject answer(List<String> shown, String methodName) throws Exception {
        JSObject found = null;
        for (String line : shown) {
            // Replies to calls still waiting are found by methodName, because their callbackId was
            // made inside call.
            if (line.startsWith("{") && methodName.equals(new JSObject(line).getString("methodName"))) found = new JSObject(line);
        }
        return found;
    }

    public void idle() {
        Looper main = Looper.getMainLooper();
        // Other loopers run first, then the main one, repeating until the main looper has nothing
        // left, since each can post work to the other.
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) if (looper != main) shadowOf(looper).idle();
            shadowOf(main).idle();
        } while (!shadowOf(main).isIdle());
    }

    public void close() {
        activity.pause().stop().destroy();
        idle();
    }
}
