package eu.dorvafen.blutagcontrol.sim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import eu.dorvafen.blulib.nfc.NfcTagSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part in a run: starts activities by their intents as the system does, lets the main
 * looper and the background tasks finish, reads a screen's visible text and saves it as a PNG.
 */
public final class Screens {
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private static final AtomicInteger tasks = new AtomicInteger();

    private Screens() {
    }

    /** The app's singletons that a fresh process would not have. */
    private static final String[] SINGLETONS = {"eu.dorvafen.blulib.config.AppPreferences",
            "eu.dorvafen.blulib.datalogger.TdlLogger",
            "eu.dorvafen.blulib.datalogger.ProfileStore", "eu.dorvafen.blulib.nfc.NfcTagSession",
            "eu.dorvafen.blutagcontrol.format.TemperatureFormatter", "eu.dorvafen.blutagcontrol.format.DateFormatter"};

    /** The phone this runs on has NFC, switched on, and the app starts as a new process. */
    public static void nfcPhone() {
        for (String name : SINGLETONS) {
            try {
                java.lang.reflect.Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // the bus too: activities of an earlier run never unregistered; the snackbar queue, which
        // may still hold an earlier run's message; and FileProvider's paths, which name an earlier
        // run's data folder
        try {
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            java.lang.reflect.Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
            java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        // AsyncTask's own serial executor, counting its tasks from submission to their end: a task
        // handed to an idle pool thread is not yet active there, and a tap must wait for it too.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    /** Starts the activity that the manifest marks MAIN/LAUNCHER, through that intent, on an NFC phone. */
    public static Activity launch() {
        nfcPhone();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        return start(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** On an NFC phone whose app starts afresh, starts the activity of the given class by its intent. */
    public static <T extends Activity> T open(Class<T> type) {
        nfcPhone();
        return start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that the given one started last, or returns null when it started none. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : Screens.<T>start(intent);
    }

    /** Delivers an intent to a running activity, as the system does for a SINGLE_TOP activity. */
    public static void newIntent(Activity activity, Intent intent) {
        controllers.get(activity).newIntent(intent);
        idle();
    }

    /**
     * Presents the logger to the activity as a tap does, and presents it again whenever the running
     * task waits for the tag after a command, until the task is done.
     */
    public static void tap(Activity activity, SimLogger logger) {
        Tag tag = SimTags.tag(logger);
        controllers.get(activity).newIntent(SimTags.intent(tag));
        long end = System.currentTimeMillis() + 60000;
        while (busy() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (waitingForTag()) {
                controllers.get(activity).newIntent(SimTags.intent(tag));
                // until the task has taken it (it may wait again for the next round at once)
                while (!offeredTagsTaken() && System.currentTimeMillis() < end) {
                    pause(5);
                }
            }
            pause(5);
        }
        idle();
    }

    private static boolean busy() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.get() > 0 || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** True when the shared session's queue, where the app offers a tag presented again, is empty. */
    private static boolean offeredTagsTaken() {
        try {
            java.lang.reflect.Field queue = NfcTagSession.class.getDeclaredField("tagQueue");
            queue.setAccessible(true);
            return ((java.util.Collection<?>) queue.get(NfcTagSession.getInstance())).isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True while a task blocks in NfcTagSession.getTagWrapper, waiting for the tag to come back. */
    private static boolean waitingForTag() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getState() != Thread.State.TIMED_WAITING) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getMethodName().equals("getTagWrapper")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Pauses the activity, as the system does when one it started covers it. */
    public static void pause(Activity activity) {
        controllers.get(activity).pause();
        idle();
    }

    /** Resumes a paused activity, as the system does when the one that covered it is gone. */
    public static void resume(Activity activity) {
        controllers.get(activity).resume();
        idle();
    }

    /** Pauses, stops and destroys the activity. */
    public static void finish(Activity activity) {
        controllers.remove(activity).pause().stop().destroy();
        idle();
    }

    public static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    /** Clicks the visible view that shows the given text, as a user taps a labelled button. */
    public static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows " + text + " in\n" + text(activity));
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until it and the AsyncTask threads have nothing left to do now. */
    public static void idle() {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            pause(10);
        } while (busy() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, so that delayed work (message timeouts, cool-downs) runs. */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The visible text of the activity's window and of the dialogs shown over it, one item a line. */
    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                collect(dialog.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append(text.toString().trim()).append('\n');
            }
        } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null) {
            out.append(Html.fromHtml(shadowOf((WebView) view).getLastLoadData().data).toString().trim()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File png(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }
}
