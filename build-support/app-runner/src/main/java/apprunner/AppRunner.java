package apprunner;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting an app under Robolectric, for a person at a terminal: the system (starting and
 * stacking the activities the app starts as their launch modes and flags say, handing results back, starting
 * services, delivering links and pushes) and a person's hands (touches and keys through the view tree of the top
 * window: an activity, a dialog or a popup). It starts the stand-in server (unless -Dbackend.url points elsewhere),
 * launches the launcher activity and carries out the commands of -Dcommands, separated by ';' (README, "Start an
 * app"). After the start and after each command it prints what the screen shows and writes a PNG of it to
 * target/screens/.
 */
public final class AppRunner {
    /** A screen on the back stack, and who started it for which result. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Activity caller;
        Intent request;
        int requestCode = -1;
        boolean stopped;

        Activity activity() { return controller.get(); }
    }

    /** A point on a view (px from its top left) that a finger touches. */
    private static final class Target {
        final View view;
        final float x, y;

        Target(View view, float x, float y) { this.view = view; this.x = x; this.y = y; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Screen> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int shot, startId;
    private Intent permissionRequest;
    private Activity permissionAsker;
    private int toastsShown;

    public static void run(Class<? extends Activity> launcher) throws Exception {
        stubs.server.BackendServer server = null;
        if (System.getProperty("backend.url") == null) {
            server = stubs.server.BackendServer.start(0);
            System.setProperty("backend.url", server.url());
        }
        // the OSS host of the server's upload tokens is reached through the server's OSS proxy (a given port's next)
        java.net.URI backend = java.net.URI.create(System.getProperty("backend.url"));
        System.setProperty("http.proxyHost", backend.getHost());
        System.setProperty("http.proxyPort", String.valueOf(server != null ? server.ossProxyPort() : backend.getPort() + 1));
        // the device's media player: what it is given plays for its real length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ProbedRetriever.duration(ReflectionHelpers.getField(source, "dataSource")), 0));
        try {
            new AppRunner().start(launcher, System.getProperty("commands", ""));
        } finally {
            if (server != null) server.stop();
        }
    }

    private void start(Class<? extends Activity> launcher, String commands) {
        ShadowChoreographer.setPaused(true); // frames come as the app's clock runs (unpaused, each frame asked for ran the clock on 15 ms at once)
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)); // the phone on Wi-Fi
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(launch);
        settle(3000);
        show("start");
        for (String command : commands.split(";")) {
            command = command.trim();
            if (command.isEmpty()) continue;
            int colon = command.indexOf(':');
            String verb = colon < 0 ? command : command.substring(0, colon);
            String arg = colon < 0 ? "" : command.substring(colon + 1);
            long wait = 1000;
            switch (verb) {
                case "tap": // tap:TARGET, or tap:TARGET*N for N quick taps
                    int star = arg.lastIndexOf('*');
                    int taps = star > 0 && arg.substring(star + 1).matches("\\d+") ? Integer.parseInt(arg.substring(star + 1)) : 1;
                    Target tapped = find(star > 0 && arg.substring(star + 1).matches("\\d+") ? arg.substring(0, star) : arg);
                    for (int i = 0; tapped != null && i < taps; i++) {
                        gesture(tapped, tapped, 0, 1);
                        idle(80);
                    }
                    break;
                case "press": // a long press
                    Target pressed = find(arg);
                    if (pressed != null) gesture(pressed, pressed, ViewConfiguration.getLongPressTimeout() + 200, 1);
                    break;
                case "swipe": // swipe:TARGET=up|down|left|right, across the view
                    Target over = find(arg.substring(0, Math.max(0, arg.lastIndexOf('='))));
                    if (over != null) swipe(over, arg.substring(arg.lastIndexOf('=') + 1));
                    break;
                case "drag": // drag:FROM>TO: pressed, held, moved to TO and let go
                    Target from = find(arg.substring(0, Math.max(0, arg.lastIndexOf('>'))));
                    Target to = from == null ? null : find(arg.substring(arg.lastIndexOf('>') + 1));
                    if (to != null) gesture(from, to, ViewConfiguration.getLongPressTimeout() + 200, 12);
                    break;
                case "type":
                    Target field = find(arg.substring(0, Math.max(0, arg.indexOf('='))));
                    if (field != null && field.view instanceof EditText) {
                        field.view.requestFocus();
                        ((EditText) field.view).setText(arg.substring(arg.indexOf('=') + 1));
                    } else System.out.println("no text field: " + arg);
                    break;
                case "enter": // the keyboard's action key in the focused field (or in enter:FIELD)
                    enter(arg);
                    break;
                case "back":
                    View top = topWindow();
                    if (top != null) key(top, KeyEvent.KEYCODE_BACK);
                    break;
                case "allow":
                case "deny":
                    answerPermissions(verb.equals("allow"));
                    break;
                case "wait":
                    wait = (long) (Double.parseDouble(arg) * 1000);
                    break;
                case "relaunch": // all screens closed, the launcher started again; the app's stored data stays
                    while (!stack.isEmpty()) close(stack.pop(), false);
                    app.startActivity(launch); // printed after a second, while a splash screen shows
                    break;
                case "open": // a link opened as a browser opens it
                    app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    wait = 3000;
                    break;
                case "push":
                    push(arg);
                    wait = 3000;
                    break;
                case "notifications": // the device's notification switch for the app: on or off
                    shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(arg.equals("on"));
                    break;
                default:
                    System.out.println("unknown command: " + command);
            }
            settle(wait);
            show(command);
        }
    }

    /** Runs the main looper for ms milliseconds of the app's clock, which runs with ours, as the system: started activities and services, finished screens. */
    private void settle(long ms) {
        long start = System.currentTimeMillis(), ran = 0;
        do {
            frame(); // each turn, the first right after the command
            long now = Math.min(ms, Math.max(ran + 1, System.currentTimeMillis() - start));
            idle(now - ran); // the app's clock runs with ours, to ms
            ran = now;
            startActivities();
            startServices();
            for (Screen s : new ArrayList<>(stack)) {
                if (s.activity().isFinishing() && stack.remove(s)) close(s, true);
            }
            if (!stack.isEmpty() && stack.peek().stopped) reveal(stack.peek(), null);
            if (!stack.isEmpty()) turn(stack.peek());
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (ran < ms && (!stack.isEmpty() || shadowOf(app).peekNextStartedActivity() != null)); // a closed app's push router starts its screens
    }

    /** The intent as the started screen gets it from the system: a copy made through a parcel, its extras objects of their own. */
    public static Intent delivered(Intent sent) {
        Parcel parcel = Parcel.obtain();
        try {
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** Each activity the app started, in order: a new screen, or one already there brought forward as its launch mode and the intent's flags say. */
    private void startActivities() {
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, next);
        if (started.isEmpty()) return;
        Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
        ShadowActivity top = stack.isEmpty() ? null : shadowOf(stack.peek().activity());
        for (ShadowActivity.IntentForResult r; top != null && (r = top.getNextStartedActivityForResult()) != null; ) requestCodes.put(r.intent, r.requestCode);
        for (Intent next : started) {
            Activity caller = stack.isEmpty() ? null : stack.peek().activity();
            if (REQUEST_PERMISSIONS.equals(next.getAction())) {
                permissionRequest = next;
                permissionAsker = caller;
                System.out.println("(permissions asked: " + String.join(", ", next.getStringArrayExtra(PERMISSION_NAMES)) + "; answer with allow or deny)");
                continue;
            }
            ResolveInfo resolved = app.getPackageManager().resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY);
            ActivityInfo info = resolved != null ? resolved.activityInfo : null;
            if (info == null && next.getComponent() != null) {
                try {
                    info = app.getPackageManager().getActivityInfo(next.getComponent(), 0);
                } catch (PackageManager.NameNotFoundException e) { // not declared: started as a standard one
                    info = new ActivityInfo();
                    info.name = next.getComponent().getClassName();
                    info.packageName = app.getPackageName();
                }
            }
            if (info == null || !info.packageName.equals(app.getPackageName())) {
                System.out.println("(nothing on this device opens: " + next + ")");
                continue;
            }
            int flags = next.getFlags();
            boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
            boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            boolean clearTop = singleTask || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) close(stack.pop(), true);
            }
            Screen existing = null;
            for (Screen s : stack) if (s.activity().getClass().getName().equals(info.name)) { existing = s; break; }
            if (existing != null && (clearTop || (singleTop && existing == stack.peek()))) {
                while (stack.peek() != existing) close(stack.pop(), true);
                if (singleTask || singleTop) { // the same instance, with the new intent
                    reveal(existing, next);
                    continue;
                }
                close(stack.pop(), true); // a standard one under CLEAR_TOP is started anew
            }
            Screen screen = new Screen();
            screen.request = next;
            screen.caller = caller;
            Integer code = requestCodes.get(next);
            if (code != null && caller != null) screen.requestCode = code;
            Screen below = stack.peek();
            if (below != null && !below.stopped) below.controller.pause();
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
                screen.controller = Robolectric.buildActivity(cls, delivered(next)).setup().visible();
                stack.push(screen);
            } catch (ClassNotFoundException e) {
                System.out.println("not in the app: " + next);
            }
            if (below != null && !below.stopped) {
                below.controller.stop();
                below.stopped = true;
            }
        }
    }

    /**
     * The screen on top again: restarted if it was stopped, handed the new intent if there is one, resumed; the phone
     * turned as it asks, and its window laid out anew at the screen's size (it kept the size of a turn made over it).
     */
    private void reveal(Screen s, Intent newIntent) {
        if (s.stopped) s.controller.restart();
        else s.controller.pause();
        s.stopped = false;
        if (newIntent != null) s.controller.newIntent(newIntent);
        s.controller.resume();
        turn(s);
        View decor = s.activity().getWindow().getDecorView();
        if (decor.getViewRootImpl() != null) Shadow.<ShadowViewRootImpl>extract(decor.getViewRootImpl()).callDispatchResized();
    }

    /**
     * The phone, held upright, turned as the top activity asks (setRequestedOrientation): landscape or else portrait; the
     * phone's configuration handed to the activity when it has another one (it may have been under a screen that turned).
     */
    private void turn(Screen s) {
        int asked = s.activity().getRequestedOrientation();
        boolean land = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || asked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        int phone = land ? android.content.res.Configuration.ORIENTATION_LANDSCAPE : android.content.res.Configuration.ORIENTATION_PORTRAIT;
        if (app.getResources().getConfiguration().orientation != phone) RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        if (ReflectionHelpers.<android.content.res.Configuration>getField(s.activity(), "mCurrentConfig").orientation == phone) return;
        Activity turned = s.activity();
        s.controller.configurationChange();
        if (s.activity() != turned) { // recreated: the new one shown, asking what the screen asked (the system keeps that)
            s.activity().setRequestedOrientation(asked);
            s.controller.visible();
        }
    }

    /** A screen closed: finished, destroyed, and (if result) its result handed to the screen that started it for one. */
    private void close(Screen s, boolean result) {
        Activity a = s.activity();
        if (!a.isFinishing()) a.finish();
        if (!s.stopped) s.controller.pause().stop();
        s.controller.destroy();
        if (result && s.requestCode >= 0 && !s.caller.isDestroyed()) {
            shadowOf(s.caller).receiveResult(s.request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
    }

    /** The services the app started, created once and started as the system does; stopped ones destroyed. */
    private void startServices() {
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) started.add(0, next);
        for (Intent next : started) {
            ResolveInfo resolved = app.getPackageManager().resolveService(next, 0);
            String name = next.getComponent() != null ? next.getComponent().getClassName() : resolved != null ? resolved.serviceInfo.name : null;
            try {
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(String.valueOf(name));
                    service = Robolectric.buildService(cls, next).create();
                    services.put(name, service);
                }
                service.withIntent(next).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                System.out.println("(no such service: " + next + ")");
            }
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = stopped.getComponent() == null ? null : services.remove(stopped.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (java.util.Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> service = i.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                i.remove();
            }
        }
    }

    /** The system's permission dialog, answered: the asking activity receives the result as the platform delivers it. */
    private void answerPermissions(boolean allow) {
        if (permissionRequest == null) {
            System.out.println("no permission request to answer");
            return;
        }
        String[] names = permissionRequest.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, allow ? 0 : -1);
        if (allow) shadowOf(app).grantPermissions(names);
        Intent data = new Intent().putExtra(PERMISSION_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(permissionAsker).receiveResult(permissionRequest, Activity.RESULT_OK, data);
        permissionRequest = null;
    }

    /**
     * A tap on a push notification: push:ACTION?key=value&amp;... is the broadcast the push service sends the app's
     * receiver (string extras); push:scheme://... is the notification's link, opened as the push service opens it.
     */
    private void push(String arg) {
        if (arg.contains("://")) {
            app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        int q = arg.indexOf('?');
        Intent broadcast = new Intent(q < 0 ? arg : arg.substring(0, q)).setPackage(app.getPackageName());
        if (q >= 0) {
            for (String pair : arg.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) broadcast.putExtra(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
            }
        }
        app.sendBroadcast(broadcast);
    }

    /** The shown windows of the top screen, bottom to top: the activity's, then its dialogs and popups as they were shown. */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        if (stack.isEmpty()) return out;
        Activity top = stack.peek().activity();
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : views) {
            Activity owner = owner(root);
            if (!root.isShown() || (owner != null && owner != top)) continue;
            if (root == top.getWindow().getDecorView()) out.add(0, root);
            else out.add(root);
        }
        return out;
    }

    private View topWindow() {
        List<View> windows = windows();
        return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }

    /** The activity a window belongs to: its own, its dialog's or its popup's. */
    private static Activity owner(View root) {
        Object shown = shown(root);
        if (shown instanceof Activity) return (Activity) shown;
        return owner(shown instanceof android.app.Dialog ? ((android.app.Dialog) shown).getContext() : root.getContext());
    }

    private static Activity owner(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** What a window shows: its activity, dialog or popup window. */
    private static Object shown(View root) {
        if (root.getClass().getName().endsWith("PopupDecorView")) return ReflectionHelpers.getField(root, "this$0");
        if (!root.getClass().getName().endsWith("DecorView")) return root;
        android.view.Window w = ReflectionHelpers.getField(root, "mWindow");
        Object callback = w.getCallback();
        while (callback != null && !(callback instanceof Activity) && !(callback instanceof android.app.Dialog)) {
            try { callback = ReflectionHelpers.getField(callback, "mWrapped"); } catch (RuntimeException e) { break; } // a library's wrapper
        }
        return callback != null ? callback : root;
    }

    /**
     * The view a command names, searched from the top window down; in each window a view on the screen by id (the app's or
     * android's), by exact text, by a link's text inside a text, then by part of a text; then a hidden one by id.
     * TARGET@F is the point at fraction F along the view (along its longer side).
     */
    private Target find(String what) {
        float along = -1;
        int at = what.lastIndexOf('@');
        if (at > 0 && what.substring(at + 1).matches("[0-9.]+")) {
            along = Float.parseFloat(what.substring(at + 1));
            what = what.substring(0, at);
        }
        List<View> windows = windows();
        int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
        int androidId = app.getResources().getIdentifier(what, "id", "android");
        for (int w = windows.size() - 1; w >= 0; w--) {
            List<View> views = new ArrayList<>();
            collect(windows.get(w), views);
            for (int pass = 0; pass < 5; pass++) {
                for (View v : views) {
                    boolean byId = v.getId() != View.NO_ID && (v.getId() == id || v.getId() == androidId);
                    CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
                    if (pass < 4 && !onScreen(v)) continue;
                    if (pass == 2 && text instanceof Spanned) {
                        Target link = link((TextView) v, (Spanned) text, what);
                        if (link != null) return link;
                    }
                    if ((pass == 0 || pass == 4) && byId
                            || pass == 1 && text != null && text.toString().equals(what)
                            || pass == 3 && text != null && text.toString().contains(what)) {
                        if (pass == 4) System.out.println("(" + what + " is not on the screen)");
                        Rect seen = new Rect();
                        if (along < 0 && v.getGlobalVisibleRect(seen)) { // the middle of its part on the screen
                            int[] topLeft = new int[2];
                            v.getLocationInWindow(topLeft);
                            return new Target(v, seen.exactCenterX() - topLeft[0], seen.exactCenterY() - topLeft[1]);
                        }
                        if (along < 0) return new Target(v, v.getWidth() / 2f, v.getHeight() / 2f);
                        boolean wide = v.getWidth() >= v.getHeight();
                        return new Target(v, wide ? v.getWidth() * along : v.getWidth() / 2f, wide ? v.getHeight() / 2f : v.getHeight() * along);
                    }
                }
            }
        }
        System.out.println("no view: " + what);
        return null;
    }

    /** Shown and at least partly within its window (not on a pager's other page, not scrolled out). */
    private static boolean onScreen(View v) {
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The middle of a link (a ClickableSpan) whose text holds the given text. */
    private static Target link(TextView v, Spanned text, String what) {
        Layout layout = v.getLayout();
        if (layout == null) return null;
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            if (!text.subSequence(start, end).toString().contains(what)) continue;
            int line = layout.getLineForOffset(start);
            int last = Math.min(end, layout.getLineEnd(line));
            float x = (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(Math.max(start, last - 1))) / 2;
            float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
            return new Target(v, x + v.getTotalPaddingLeft() - v.getScrollX(), y + v.getTotalPaddingTop() - v.getScrollY());
        }
        return null;
    }

    /**
     * A finger on the screen: down on from, held for hold ms, moved to to in the given number of moves, up.
     * The events go to the window's root at the points' window coordinates; the looper clock runs between them.
     */
    private void gesture(Target from, Target to, long hold, int moves) {
        View root = from.view.getRootView();
        float[] a = inWindow(from), b = inWindow(to);
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, a[0], a[1]);
        for (long held = 0; held < Math.max(hold, 50); held += 10) idle(10); // in steps: the frames that come as the clock runs lift a traversal's barrier, which holds back the view's press and long press checks
        for (int i = 1; i <= moves && moves > 1; i++) {
            touch(root, down, MotionEvent.ACTION_MOVE, a[0] + (b[0] - a[0]) * i / moves, a[1] + (b[1] - a[1]) * i / moves);
            idle(25);
        }
        touch(root, down, MotionEvent.ACTION_UP, b[0], b[1]);
    }

    /** A quick swipe across the view's part on the screen, from 4/5 of it to 1/5 (for up or left) or the other way. */
    private void swipe(Target over, String direction) {
        View v = over.view;
        Rect seen = new Rect();
        int[] topLeft = new int[2];
        if (v.getGlobalVisibleRect(seen)) { // in the window, then in the view
            v.getLocationInWindow(topLeft);
            seen.offset(-topLeft[0], -topLeft[1]);
        } else seen.set(0, 0, v.getWidth(), v.getHeight()); // not on the screen: across the whole view
        float l = seen.left, t = seen.top, w = seen.width(), h = seen.height();
        float[][] ends = {{l + w / 2, t + h * 0.8f, l + w / 2, t + h * 0.2f}, {l + w / 2, t + h * 0.2f, l + w / 2, t + h * 0.8f},
                {l + w * 0.8f, t + h / 2, l + w * 0.2f, t + h / 2}, {l + w * 0.2f, t + h / 2, l + w * 0.8f, t + h / 2}};
        int i = List.of("up", "down", "left", "right").indexOf(direction);
        if (i < 0) {
            System.out.println("swipe up, down, left or right");
            return;
        }
        gesture(new Target(v, ends[i][0], ends[i][1]), new Target(v, ends[i][2], ends[i][3]), 0, 10);
    }

    /**
     * A frame: the shown windows drawn as the device's frame draws them (Robolectric's have nothing to draw on), at the
     * app's clock: a view animation starts, runs and ends (View.onAnimationStart, onAnimationEnd) and a drawable fades in
     * as frames draw them (a pull to refresh's spinner refreshes only at its animation's end, Glide fades a picture in).
     */
    private void frame() {
        for (View root : windows()) {
            if (!root.isAttachedToWindow()) continue; // before its first layout pass
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(new Picture().beginRecording(Math.max(1, root.getWidth()), Math.max(1, root.getHeight())));
        }
    }

    private static float[] inWindow(Target t) {
        int[] at = new int[2];
        t.view.getLocationInWindow(at);
        return new float[] {at[0] + t.x, at[1] + t.y};
    }

    private static void touch(View root, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void key(View root, int code) {
        long now = SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        root.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** The keyboard's action key (search, go, done...) as the keyboard sends it through the field's input connection. */
    private void enter(String fieldName) {
        View top = topWindow();
        View field = fieldName.isEmpty() ? (top == null ? null : top.findFocus()) : null;
        if (!fieldName.isEmpty()) {
            Target t = find(fieldName);
            field = t == null ? null : t.view;
        }
        if (!(field instanceof TextView)) {
            System.out.println("no focused text field");
            return;
        }
        EditorInfo info = new EditorInfo();
        InputConnection input = field.onCreateInputConnection(info);
        if (input == null) return;
        if ((info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) key(field.getRootView(), KeyEvent.KEYCODE_ENTER);
        else input.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
    }

    private void show(String after) {
        List<View> windows = windows();
        StringBuilder names = new StringBuilder();
        for (View w : windows) names.append(names.length() == 0 ? "" : " + ").append(shown(w).getClass().getName());
        System.out.println("==== after " + after + ": " + (stack.isEmpty() ? "the app has closed" : names));
        Toast toast = ShadowToast.getLatestToast();
        if (ShadowToast.shownToastCount() > toastsShown) { // each show, also of one toast shown again with a new text
            String text = ShadowToast.getTextOfLatestToast();
            if (text == null && toast.getView() != null) {
                StringBuilder texts = new StringBuilder();
                List<View> views = new ArrayList<>();
                collect(toast.getView(), views);
                for (View v : views) if (v instanceof TextView) texts.append(((TextView) v).getText()).append(' ');
                text = texts.toString().trim();
            }
            System.out.println("(toast: \"" + text + "\")");
            toastsShown = ShadowToast.shownToastCount();
        }
        if (windows.isEmpty()) return;
        View base = windows.get(0);
        int w = base.getWidth() > 0 ? base.getWidth() : 480, h = base.getHeight() > 0 ? base.getHeight() : 800;
        for (View root : windows) {
            if (root.getWidth() == 0 || root.isLayoutRequested()) { // a pending layout pass first, as the next frame would, for the print and the picture
                boolean full = root == base;
                root.measure(View.MeasureSpec.makeMeasureSpec(w, full ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(h, full ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
        }
        print(windows.get(windows.size() - 1), 0);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows) { // each window where the window manager puts it, a dialog's dim behind it
            Rect frame = new Rect();
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams && root != base) {
                WindowManager.LayoutParams p = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((p.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Math.round(p.dimAmount * 255) << 24);
                Gravity.apply(p.gravity == 0 ? Gravity.TOP | Gravity.START : p.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, w, h), p.x, p.y, frame, root.getLayoutDirection());
            }
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restore();
        }
        File out = new File("target/screens/" + String.format("%02d", shot++) + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            System.out.println("(picture: " + out.getAbsolutePath() + ")");
        } catch (Exception e) {
            System.out.println("no picture: " + e);
        }
    }

    private static void print(View v, int depth) {
        if (!onScreen(v) && !(v instanceof WebView && v.isShown())) return; // a WebView has no size here (its frame is set by its provider, which here does nothing)
        String id = v.getId() > 0 ? name(v) : "";
        String line = null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) line = "\"" + ((TextView) v).getText() + "\"";
        else if (v instanceof WebView) line = "<web page: " + shadowOf((WebView) v).getLastLoadedUrl() + ">";
        else if (v instanceof ImageView && !id.isEmpty()) line = "<image>";
        else if (v.getClass().getName().endsWith("RecyclerView")) line = "<list>";
        if (line != null) System.out.println("  ".repeat(depth) + line + (id.isEmpty() ? "" : "  #" + id));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + (line != null ? 1 : 0));
        }
    }

    private static String name(View v) {
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return ""; }
    }
}
