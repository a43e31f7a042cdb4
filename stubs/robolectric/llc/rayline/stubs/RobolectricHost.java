// Stand-in for the Android device that hosts the app, on Robolectric: starts MainActivity as the
// launcher does, runs the main thread's queue, starts the services that the app starts and destroys
// those that stop themselves, and keeps the JavaScript that the app evaluates in its WebView, in
// order. main() is the README's start: each line of standard input, `method json`, is a call of the
// front end through Bridge; the user allows the VPN when asked, and cancels any other dialog or
// activity that waits for an answer.
package llc.rayline.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import llc.rayline.app.Bridge;
import llc.rayline.app.MainActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

public final class RobolectricHost {
    public final MainActivity activity;
    public final WebView web;
    public final Bridge bridge;
    /** The JavaScript that the app evaluated, in order. */
    public final List<String> evaluated = new ArrayList<>();
    /** The services that run, by class name. */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private String lastScript;

    public RobolectricHost(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (Bridge) shadowOf(web).getJavascriptInterface("Bridge");
    }

    /** Runs what is due on the main thread and starts and stops services, until nothing is left. */
    @SuppressWarnings("unchecked")
    public void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (boolean busy = true; busy; ) {
            busy = false;
            while (!looper.isIdle()) {
                looper.runOneTask();
                String script = shadowOf(web).getLastEvaluatedJavascript();
                if (script != null && script != lastScript) evaluated.add(lastScript = script);
                busy = true;
            }
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.computeIfAbsent(name, n -> Robolectric
                    .buildService((Class<? extends Service>) classFor(n), null).create());
                service.withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            busy |= services.values().removeIf(s -> {
                if (!shadowOf(s.get()).isStoppedBySelf()) return false;
                s.destroy();
                return true;
            });
        }
    }

    private static Class<?> classFor(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            RobolectricHost host = new RobolectricHost(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            System.out.println("MainActivity started: " + shadowOf(host.web).getLastLoadedUrl()
                + " loaded, Bridge attached: " + (host.bridge != null));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            int id = 0;
            for (String line; (line = in.readLine()) != null; ) {
                String[] call = line.trim().split("\\s+", 2);
                if (call[0].isEmpty()) continue;
                String answer = "window.__vpnNative.resolve(" + ++id + ",";
                host.bridge.call(call[0], call.length > 1 ? call[1] : "null", id);
                for (int shown = host.evaluated.size(); ; Thread.sleep(20)) {
                    host.pump();
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    if (dialog != null && dialog.isShowing()) dialog.cancel();
                    ShadowActivity.IntentForResult waiting = shadowOf(host.activity).getNextStartedActivityForResult();
                    if (waiting != null && waiting.intent == VpnService.prepare(host.activity)) {
                        ShadowVpnService.setPrepareResult(null); // the user allows the VPN
                        shadowOf(host.activity).receiveResult(waiting.intent, Activity.RESULT_OK, null);
                    } else if (waiting != null) {
                        shadowOf(host.activity).receiveResult(waiting.intent, Activity.RESULT_CANCELED, null);
                    }
                    List<String> done = host.evaluated.subList(shown, host.evaluated.size());
                    done.forEach(System.out::println);
                    shown = host.evaluated.size();
                    if (done.stream().anyMatch(s -> s.contains(answer))) break;
                }
            }
        }
    }
}
