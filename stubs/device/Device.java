/*
 * The device stand-in that stubs/run starts: Robolectric plays Android, and this class plays the
 * phone and its user. It starts the loopback replacements, gives the phone a location fix, opens
 * the launcher activity, then reads one command a line from standard input and after each prints
 * the screen. Activities and services the app starts are opened as Android would open them
 * (results go back to the activity that asked, finished activities close), and every permission
 * request is answered Allow. It is compiled by stubs/run, with Robolectric on the class path.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.fitness.HistoryApi;
import com.google.android.gms.fitness.data.DataType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Device {

    static final String HELP = "commands: tap ID | type ID TEXT | row LIST N | button TEXT | link TEXT | back | wait [SECONDS]"
            + " | screen | location LAT LON | network on|off | launch | quit";

    /** One activity on the back stack, and who asked for its result. */
    static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Screen requester;
        int requestCode = -1;
        boolean noHistory;
        boolean stopped;
    }

    final List<Screen> stack = new ArrayList<Screen>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    final List<String> notes = new ArrayList<String>();
    final Map<WebView, String> pages = new IdentityHashMap<WebView, String>();
    /** What each loaded address answered when its page loaded; printing reads it from here. */
    final Map<String, String> fetched = new HashMap<String, String>();
    Application app;
    Toast lastToast;
    int startId;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.start();
        location(41.5868, -93.6391);
        // The phone's fitness store holds a walk of today.
        long walk = System.currentTimeMillis() - 60000;
        HistoryApi.insert(DataType.TYPE_STEP_COUNT_DELTA, walk, 5400);
        HistoryApi.insert(DataType.TYPE_CALORIES_EXPENDED, walk, 230);
        launch();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println(HELP);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line.split("\\s+", 3));
            } catch (RuntimeException e) {
                notes.add("error: " + e);
            }
            settle();
            for (int i = 0; i < 5; i++) {
                pass(100);
            }
            print();
        }
    }

    void command(String[] words) throws Exception {
        switch (words[0]) {
            case "tap":
                find(words[1]).performClick();
                break;
            case "type": {
                // A person taps into the field first, so it has the focus.
                EditText field = (EditText) find(words[1]);
                field.requestFocus();
                shadowOf(top().activity).setCurrentFocus(field);
                field.setText(words.length > 2 ? words[2] : "");
                break;
            }
            case "row": {
                AdapterView<?> list = (AdapterView<?>) find(words[1]);
                if (list.getAdapter() == null) {
                    throw new IllegalArgumentException(words[1] + " has no rows");
                }
                int position = Integer.parseInt(words[2]);
                View row = list.getAdapter().getView(position, null, list);
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, position, list.getAdapter().getItemId(position));
                }
                break;
            }
            case "button": {
                String text = words.length > 2 ? words[1] + " " + words[2] : words[1];
                Button button = dialog() == null ? null : findButton(dialog().getWindow().getDecorView(), text);
                if (button == null) {
                    throw new IllegalArgumentException("no button \"" + text + "\" in the dialog");
                }
                button.performClick();
                break;
            }
            case "link": {
                String text = words.length > 2 ? words[1] + " " + words[2] : words[1];
                WebView web = webView(top().activity.getWindow().getDecorView());
                String url = web == null ? null : links(shadowOf(web).getLastLoadedUrl()).get(text.toLowerCase());
                if (url == null) {
                    throw new IllegalArgumentException("no link \"" + text + "\" on the page");
                }
                WebViewClient client = shadowOf(web).getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(web, url)) {
                    web.loadUrl(url);
                }
                break;
            }
            case "back":
                if (dialog() != null) {
                    dialog().onBackPressed();
                } else if (top() != null) {
                    top().activity.onBackPressed();
                }
                break;
            case "wait": {
                double seconds = words.length > 1 ? Double.parseDouble(words[1]) : 2;
                for (long waited = 0; waited < seconds * 1000; waited += 100) {
                    pass(100);
                }
                break;
            }
            case "screen":
                break;
            case "help":
                System.out.println(HELP);
                break;
            case "location":
                location(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                break;
            case "network": {
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(cm).setActiveNetworkInfo(words[1].equals("off") ? null
                        : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                break;
            }
            case "launch":
                launch();
                break;
            default:
                throw new IllegalArgumentException(HELP);
        }
    }

    /** Real time passes, and the app's clock with it. */
    void pass(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    void launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        }
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
    }

    void location(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(fix);
        }
        settle();
    }

    // ---- Android's part: run what the app asked for until nothing is left to do ----

    void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // One step at a time, in Android's order: a started activity opens before the one that
            // started it closes.
            if (!answerPermissions() && !startServices() && !startActivity() && !closeFinished() && !loadPage()) {
                return;
            }
        }
    }

    boolean answerPermissions() {
        boolean changed = false;
        for (Screen screen : new ArrayList<Screen>(stack)) {
            ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
            if (request == null || !answered.add(request)) {
                continue;
            }
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            notes.add("permission allowed: " + String.join(", ", request.requestedPermissions));
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    boolean startServices() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                notes.add("no service for " + intent);
                return true;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        try {
            // A controller stays in this map after its first creation and nothing here removes it,
            // so a later start reuses the same instance without a new onCreate even if the service
            // stopped itself. In this stub that differs from Android, which destroys a stopped
            // service and creates a new instance on its next start.
            ServiceController<? extends Service> service = services.get(component.getClassName());
            if (service == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                service = Robolectric.buildService(type, intent).create();
                services.put(component.getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        } catch (Throwable e) {
            notes.add("service " + component.getShortClassName() + " failed: " + e);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    boolean startActivity() {
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        if (started == null) {
            return false;
        }
        Intent intent = started.intent;
        // Android shows its permission dialog as an activity started with this intent; in this
        // stub it is dropped, and answerPermissions grants the request instead.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return true;
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // Android would open the other app's activity or a chooser for the person to pick
            // from; in this stub the intent is only noted. The stack stays unchanged and no result
            // ever comes back to a requester.
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction())
                        ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
                notes.add("handed to another app: " + shown.getAction() + " " + shown.getDataString());
                return true;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            notes.add("no activity " + component.getClassName());
            return true;
        }
        Screen top = top();
        // This stub handles only CLEAR_TASK, REORDER_TO_FRONT and singleTask. Any other flag, such
        // as FLAG_ACTIVITY_CLEAR_TOP, and any other launch mode pushes a new instance on top,
        // whereas Android would reuse an existing instance for them. CLEAR_TASK also takes effect
        // here on its own, while Android honours it only together with FLAG_ACTIVITY_NEW_TASK.
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.remove(stack.size() - 1));
            }
            top = null;
        } else if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            for (Screen screen : stack) {
                if (screen.activity.getClass() == type) {
                    if (screen != top) {
                        top.controller.pause().stop();
                        top.stopped = true;
                        stack.remove(screen);
                        stack.add(screen);
                        screen.controller.newIntent(intent).restart().resume();
                        screen.stopped = false;
                    } else {
                        screen.controller.newIntent(intent);
                    }
                    return true;
                }
            }
        } else if (launchMode(component) == ActivityInfo.LAUNCH_SINGLE_TASK) {
            // The task's instance comes back: the screens above it close, and it gets the new intent.
            for (int i = 0; i < stack.size(); i++) {
                Screen screen = stack.get(i);
                if (screen.activity.getClass() == type) {
                    while (stack.size() > i + 1) {
                        close(stack.remove(stack.size() - 1));
                    }
                    screen.controller.newIntent(intent);
                    if (screen.stopped) {
                        screen.controller.restart().resume();
                        screen.stopped = false;
                    }
                    return true;
                }
            }
        }
        if (top != null) {
            top.controller.pause();
        }
        Screen screen = new Screen();
        screen.requester = started.requestCode >= 0 ? top : null;
        screen.requestCode = started.requestCode;
        screen.noHistory = (flags & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0;
        try {
            screen.controller = Robolectric.buildActivity(type, intent);
            screen.activity = screen.controller.get();
            stack.add(screen);
            screen.controller.setup();
        } catch (Throwable e) {
            notes.add(type.getName() + " failed: " + e);
            stack.remove(screen);
            if (top != null) {
                top.controller.resume();
            }
            return true;
        }
        if (top != null) {
            top.controller.stop();
            top.stopped = true;
            if (top.noHistory) {
                top.activity.finish();
            }
        }
        return true;
    }

    int launchMode(ComponentName component) {
        try {
            return app.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /** The web view's part: a page that was asked for is requested from its server, and its client hears it has loaded. */
    boolean loadPage() {
        WebView web = top() == null ? null : webView(top().activity.getWindow().getDecorView());
        String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
        if (url == null || url.equals(pages.get(web))) {
            return false;
        }
        pages.put(web, url);
        fetched.put(url, fetch(url));
        // The client hears only onPageFinished, unlike an Android WebView, which also calls
        // onPageStarted before it. The page is fetched as raw text and is neither rendered nor
        // run.
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (client != null) {
            client.onPageFinished(web, url);
        }
        return true;
    }

    WebView webView(View view) {
        if (view instanceof WebView) {
            return view.getVisibility() == View.VISIBLE ? (WebView) view : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = webView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    boolean closeFinished() {
        boolean changed = false;
        for (Screen screen : new ArrayList<Screen>(stack)) {
            if (!screen.activity.isFinishing() && !screen.activity.isDestroyed()) {
                continue;
            }
            boolean wasTop = screen == top();
            stack.remove(screen);
            close(screen);
            changed = true;
            Screen next = top();
            if (next == null) {
                notes.add("the app is closed (launch opens it again)");
            } else if (wasTop && next.stopped) {
                next.controller.restart();
                if (screen.requester == next) {
                    ShadowActivity finished = shadowOf(screen.activity);
                    shadowOf(next.activity).callOnActivityResult(screen.requestCode,
                            finished.getResultCode(), finished.getResultIntent());
                }
                next.controller.resume();
                next.stopped = false;
            }
        }
        return changed;
    }

    void close(Screen screen) {
        // Android removes the windows of a destroyed activity, its dialogs among them.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && owner(dialog) == screen.activity) {
                dialog.dismiss();
            }
        }
        try {
            if (!screen.stopped) {
                screen.controller.pause().stop();
            }
            if (!screen.activity.isDestroyed()) {
                screen.controller.destroy();
            }
        } catch (Throwable e) {
            notes.add(screen.activity.getClass().getName() + " failed to close: " + e);
        }
    }

    Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The latest dialog showing over the top activity. */
    Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && top() != null && owner(dialog) == top().activity) {
                return dialog;
            }
        }
        return null;
    }

    static Activity owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    // ---- the user's part: find views and read the screen ----

    View find(String name) {
        View view = null;
        if (dialog() != null) {
            view = find(dialog().getWindow().getDecorView(), name);
        }
        if (view == null && top() != null) {
            view = find(top().activity.getWindow().getDecorView(), name);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on the screen");
        }
        return view;
    }

    View find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (name.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    Button findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text)
                && view.getVisibility() == View.VISIBLE) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            String name = view.getResources().getResourceEntryName(view.getId());
            return "android".equals(view.getResources().getResourcePackageName(view.getId())) ? "android:" + name : name;
        } catch (RuntimeException e) {
            return null;
        }
    }

    void print() {
        StringBuilder out = new StringBuilder();
        Screen top = top();
        if (top == null) {
            out.append("== (no activity)\n");
        } else {
            out.append("== ").append(top.activity.getClass().getName())
                    .append(" \"").append(top.activity.getTitle()).append("\"\n");
            describe(top.activity.findViewById(android.R.id.content), "  ", out);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("  [dialog]\n");
            describe(dialog.getWindow().getDecorView(), "    ", out);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            out.append("  [toast] \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
            lastToast = toast;
        }
        for (String note : notes) {
            out.append("  [android] ").append(note).append('\n');
        }
        notes.clear();
        System.out.print(out);
        System.out.flush();
    }

    void describe(View view, String indent, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String line = null;
        if (view instanceof CompoundButton) {
            line = "\"" + ((TextView) view).getText() + "\" " + (((CompoundButton) view).isChecked() ? "on" : "off");
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            line = "\"" + field.getText() + "\"" + (field.getText().length() == 0 && field.getHint() != null ? " hint \"" + field.getHint() + "\"" : "");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            line = text.length() > 0 ? "\"" + text.toString().replace("\n", " ") + "\"" : (id != null ? "\"\"" : null);
        } else if (view instanceof ImageView) {
            line = id == null ? null : ((ImageView) view).getDrawable() != null ? "image" : "no image";
        } else if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            line = "page " + url + "\n" + indent + "  " + page(url);
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            line = count + " rows";
            for (int i = 0; i < count; i++) {
                StringBuilder row = new StringBuilder();
                describe(adapter.getView(i, null, (ViewGroup) view), "", row);
                line += "\n" + indent + "  [" + i + "] " + row.toString().trim().replaceAll("\\s*\n\\s*", " | ");
            }
        } else if (id != null && !id.startsWith("android:")) {
            line = "";
        }
        if (line != null) {
            out.append(indent).append(id != null ? id + " " : "").append(view.getClass().getSimpleName())
                    .append(line.isEmpty() ? "" : " " + line).append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            String inner = line != null && id != null ? indent + "  " : indent;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), inner, out);
            }
        }
    }

    /** What the page shows: its text without markup and its links, when the address answers. */
    String page(String url) {
        String html = html(url);
        if (html == null) {
            return "(page not loaded)";
        }
        String text = html.replaceAll("(?is)<(head|script|style).*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                .replace("&amp;", "&").replaceAll("\\s+", " ").trim();
        text = text.length() > 400 ? text.substring(0, 400) + "…" : text;
        for (String link : links(url).keySet()) {
            text += " [link " + link + "]";
        }
        return text;
    }

    String html(String url) {
        return fetched.containsKey(url) ? fetched.get(url) : fetch(url);
    }

    String fetch(String url) {
        String asset = "file:///android_asset/";
        try (InputStream in = url == null ? null
                : url.startsWith(asset) ? app.getAssets().open(url.substring(asset.length())) : new URL(url).openStream()) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The page's links by their text, in lower case. */
    Map<String, String> links(String url) {
        Map<String, String> links = new java.util.LinkedHashMap<String, String>();
        String html = html(url);
        java.util.regex.Matcher a = java.util.regex.Pattern.compile("(?is)<a[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>")
                .matcher(html == null ? "" : html);
        while (a.find()) {
            try {
                links.put(a.group(2).replaceAll("<[^>]*>", "").trim().toLowerCase(),
                        new URL(new URL(url), a.group(1).replace("&amp;", "&")).toString());
            } catch (Exception e) {
                // not a link the device can follow
            }
        }
        return links;
    }
}
