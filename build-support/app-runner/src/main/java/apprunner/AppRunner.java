package apprunner;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting an app under Robolectric, for a person at a terminal: starts the stand-in
 * server (unless -Dbackend.url points elsewhere), launches the launcher activity, lets the app run, and
 * launches each activity the app starts. Then it carries out the commands of -Dcommands, separated by ';':
 * {@code tap:ID-or-text}, {@code type:ID=text}, {@code back}, {@code wait:SECONDS}, and {@code allow} or {@code deny}
 * to answer the system's permission request as a person would. After the start and after
 * each command it prints what the screen shows and writes a PNG of it to target/screens/.
 */
public final class AppRunner {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int shot;
    private Intent permissionRequest;
    private Activity permissionAsker;

    public static void run(Class<? extends Activity> launcher) throws Exception {
        stubs.server.BackendServer server = null;
        if (System.getProperty("backend.url") == null) {
            server = stubs.server.BackendServer.start(0);
            System.setProperty("backend.url", server.url());
        }
        // the OSS endpoint of the server's upload tokens is reached through the server as an HTTP proxy
        java.net.URI backend = java.net.URI.create(System.getProperty("backend.url"));
        System.setProperty("http.proxyHost", backend.getHost());
        System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
        try {
            new AppRunner().start(launcher, System.getProperty("commands", ""));
        } finally {
            if (server != null) server.stop();
        }
    }

    private void start(Class<? extends Activity> launcher, String commands) {
        stack.push(Robolectric.buildActivity(launcher).setup().visible());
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
                case "tap":
                    View target = find(arg);
                    if (target == null) System.out.println("no view: " + arg);
                    else clickable(target).performClick();
                    break;
                case "type":
                    View field = find(arg.substring(0, arg.indexOf('=')));
                    if (field instanceof EditText) ((EditText) field).setText(arg.substring(arg.indexOf('=') + 1));
                    else System.out.println("no text field: " + arg);
                    break;
                case "back":
                    Dialog dialog = dialog();
                    if (dialog != null) dialog.onBackPressed();
                    else if (!stack.isEmpty()) stack.peek().get().onBackPressed();
                    break;
                case "allow":
                case "deny":
                    answerPermissions(verb.equals("allow"));
                    break;
                case "wait":
                    wait = (long) (Double.parseDouble(arg) * 1000);
                    break;
                default:
                    System.out.println("unknown command: " + command);
            }
            settle(wait);
            show(command);
        }
    }

    /** Runs the main looper for about ms milliseconds, launching started activities and dropping finished ones. */
    private void settle(long ms) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // the app's clock runs with ours
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && REQUEST_PERMISSIONS.equals(next.getAction())) {
                permissionRequest = next;
                permissionAsker = stack.peek().get();
                System.out.println("(permissions asked: " + String.join(", ", next.getStringArrayExtra(PERMISSION_NAMES)) + "; answer with allow or deny)");
            } else if (next != null && next.getComponent() != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    stack.push(Robolectric.buildActivity(cls, delivered(next)).setup().visible());
                } catch (ClassNotFoundException e) {
                    System.out.println("not in the app: " + next);
                }
            }
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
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

    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** The system's permission dialog, answered: the asking activity receives the result as the platform delivers it. */
    private void answerPermissions(boolean allow) {
        if (permissionRequest == null) {
            System.out.println("no permission request to answer");
            return;
        }
        String[] names = permissionRequest.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, allow ? 0 : -1);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        Intent data = new Intent().putExtra(PERMISSION_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(permissionAsker).receiveResult(permissionRequest, Activity.RESULT_OK, data);
        permissionRequest = null;
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View root() {
        Dialog d = dialog();
        if (d != null) return d.getWindow().getDecorView();
        return stack.isEmpty() ? null : stack.peek().get().getWindow().getDecorView();
    }

    /** A view by id name, else the first shown view whose text is (or holds) the given text. */
    private View find(String what) {
        View root = root();
        if (root == null) return null;
        Activity top = stack.peek().get();
        int id = top.getResources().getIdentifier(what, "id", top.getPackageName());
        View byId = id == 0 ? null : root.findViewById(id);
        return byId != null ? byId : byText(root, what);
    }

    private static View byText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View clickable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable()) return p;
        }
        return v;
    }

    private void show(String after) {
        View root = root();
        System.out.println("==== after " + after + ": " + (stack.isEmpty() ? "the app has closed" : stack.peek().get().getClass().getName()));
        if (root == null) return;
        print(root, 0);
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0 || root.isLayoutRequested()) { // a pending layout pass first, as the next frame would
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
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
        if (!v.isShown()) return;
        String id = v.getId() > 0 ? name(v) : "";
        String line = null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) line = "\"" + ((TextView) v).getText() + "\"";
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
