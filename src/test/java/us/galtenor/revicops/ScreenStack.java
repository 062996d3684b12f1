/*
 * Keeps the app's activities as a stack of Robolectric controllers and moves their lifecycles the
 * way Android would as the user taps, backs out and answers system prompts. Every user action (a
 * tap, Back, a dialog button, an answer to another app or to the permission dialog) ends in
 * settle(). settle() alternates between opening newly started screens, closing finished ones and
 * running one main-looper task, until the looper is idle and no screen changes. Each screen keeps
 * its request code so that closeFinished can hand a result to the screen below. Intents for other
 * apps wait in outside for answerOutside, and started intents are read from the top screen only.
 */
package us.galtenor.revicops;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's task as the user sees it, played in Robolectric: the app's screens on a stack, each
 * started by the one below it. settle() does what Android does between the user's touches: it runs
 * the main looper, opens the app's screens that were started (pausing the one below), and closes
 * those that finished, handing their result to the one that started them for it and resuming it.
 * Intents for other apps (the Bluetooth enable request, the settings) are kept in outside, for the
 * test to answer as the user would.
 */
class ScreenStack {
    private static class Screen {
        /**
         * Owns the activity; closeFinished pauses, stops and destroys it.
         */
        final ActivityController<? extends Activity> controller;
        /**
         * -1 for launched screens, which answer no one; a result goes below only when the code is
         * 0 or more.
         */
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Bottom first; the last entry is the top screen.
     */
    private final List<Screen> screens = new ArrayList<>();
    /** Intents the app started for other apps, oldest first, with their request codes. */
    final List<ShadowActivity.IntentForResult> outside = new ArrayList<>();

    /** The user starts the app's screen cls as the launcher would (nothing below it). */
    <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls), cls);
    }

    <T extends Activity> T launch(Intent intent, Class<T> cls) {
        // setup() takes the activity through create, start and resume before it is stacked.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(new Screen(controller, -1));
        // Settles so that anything the new screen starts at once, such as a scan opened by the
        // connect screen, is already on top when this returns.
        settle();
        return controller.get();
    }

    Activity top() {
        // Null on an empty stack.
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
    }

    <T extends Activity> T top(Class<T> cls) {
        Activity top = top();
        // Fails with both class names, so the test shows which screen it found instead.
        if (!cls.isInstance(top)) {
            throw new AssertionError("expected " + cls.getSimpleName() + " on top, found "
                    + (top == null ? "nothing" : top.getClass().getSimpleName()));
        }
        return cls.cast(top);
    }

    int size() {
        return screens.size();
    }

    /**
     * Runs what is due on the main looper, one task at a time, and follows the screens until
     * nothing changes. Screens open and close before the next task runs, as they do on a phone,
     * where a screen change is quick beside a Bluetooth exchange.
     */
    void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            // Screen changes come first and loop again, so a chain of closes (a cancelled scan
            // closing the screen that opened it) finishes before any task runs.
            if (openStarted() || closeFinished()) continue;
            // Returns only when no screen changed and nothing is due; delayed tasks are left for
            // pass.
            if (looper.isIdle()) return;
            looper.runOneTask();
        }
    }

    /**
     * Time passes on the main looper's clock, drawing the top screen every 50 ms as the display
     * does, so that animations driven by drawing (a drawer sliding in) run. Timeouts that fall in
     * it fire.
     */
    void pass(long millis) {
        // Needs a screen on top; with an empty stack this throws.
        View root = top().getWindow().getDecorView();
        // 50 ms steps, so pass(1000) makes 20 steps and 20 draws; a remainder is rounded up to one
        // more step.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // Bitmap.createBitmap rejects a zero size, so a view not yet laid out still gets a 1
            // by 1 bitmap.
            root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()),
                    Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        }
        // Settles so that screens started by whatever fired are open before this returns.
        settle();
    }

    /** Settles, waiting in real time for work done off the main thread (HTTP), until done. */
    void settleUntil(BooleanSupplier done) throws InterruptedException {
        // A 10-second limit in wall-clock time, checked every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            settle();
        }
    }

    private boolean openStarted() {
        Activity top = top();
        if (top == null) return false;
        // The shadow hands out each started intent once, so each is handled only once.
        ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
        if (started == null) return false;
        String component = started.intent.getComponent() == null
                ? null : started.intent.getComponent().getClassName();
        Class<? extends Activity> cls = null;
        // Only classes in the app's package are built as screens; anything else, or an implicit
        // intent, counts as another app.
        if (component != null && component.startsWith(RuntimeEnvironment.getApplication().getPackageName() + ".")) {
            try {
                cls = Class.forName(component).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // The permission request is consumed here and left for answerPermission: it is neither
        // stacked nor put in outside.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            return true;  // the system's permission dialog: answerPermission answers it
        }
        if (cls == null) {
            outside.add(started);
            return true;
        }
        // The screen below is paused before the new one is set up and stopped after it, which is
        // the order Android uses.
        ActivityController<? extends Activity> below = screens.get(screens.size() - 1).controller;
        below.pause();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, started.intent).setup();
        screens.add(new Screen(controller, started.requestCode));
        below.stop();
        return true;
    }

    private boolean closeFinished() {
        if (screens.isEmpty()) return false;
        Screen top = screens.get(screens.size() - 1);
        // Only the top is checked; a finishing screen lower down stays until it reaches the top.
        if (!top.controller.get().isFinishing()) return false;
        screens.remove(screens.size() - 1);
        // Paused before the screen below restarts, then stopped and destroyed last, as Android
        // orders a close.
        top.controller.pause();
        if (!screens.isEmpty()) {
            ActivityController<? extends Activity> below = screens.get(screens.size() - 1).controller;
            below.restart();
            // The result is delivered before resume, so the screen below sees onActivityResult
            // before onResume.
            if (top.requestCode >= 0) {
                ShadowActivity shadow = shadowOf(top.controller.get());
                shadowOf(below.get()).callOnActivityResult(top.requestCode, shadow.getResultCode(),
                        shadow.getResultIntent());
            }
            // A screen that finishes on the result, such as one whose scan was cancelled, is not
            // resumed, and the next round of settle closes it too.
            if (!below.get().isFinishing()) {
                below.resume();
            }
        }
        top.controller.stop().destroy();
        return true;
    }

    /** The user presses Back on the top screen. */
    void back() {
        // The top screen decides what Back does; settle then closes it if it finished.
        top().onBackPressed();
        settle();
    }

    /** Another app's screen, started for a result by the top screen, answers it and closes. */
    void answerOutside(int resultCode) {
        // Answers the oldest request and takes the top screen as the one that made it.
        ShadowActivity.IntentForResult request = outside.remove(0);
        Screen top = screens.get(screens.size() - 1);
        top.controller.pause();
        // No data comes back with the result.
        shadowOf(top.controller.get()).callOnActivityResult(request.requestCode, resultCode, null);
        if (!top.controller.get().isFinishing()) {
            top.controller.resume();
        }
        settle();
    }

    /**
     * The system's permission dialog, shown over the top screen for its last request, is answered:
     * the screen is paused, gets the answer, and resumes.
     */
    void answerPermission(boolean grant) {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Fails when the top screen asked for nothing.
        if (request == null) throw new AssertionError("no permission was requested");
        Screen top = screens.get(screens.size() - 1);
        top.controller.pause();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Every permission in the request gets the same answer.
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (grant) {
                // Granting also grants on the application, so the app's later permission checks
                // pass.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
        }
        // As the system answers: an activity result for the permission request, which the
        // activity hands to onRequestPermissionsResult (and so takes a new request afterwards).
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        // A screen that finished on the answer is left paused for settle to close.
        if (!activity.isFinishing()) {
            top.controller.resume();
        }
        settle();
    }

    /** The user taps a view. */
    void tap(View view) {
        // A hidden view fails the test, since the user could not touch it.
        if (!view.isShown()) throw new AssertionError("tapped a view that is not shown");
        view.performClick();
        settle();
    }

    void tap(int id) {
        tap(top().findViewById(id));
    }

    /** The dialog shown last, if it is still showing. */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only an AlertDialog still showing counts; a dismissed dialog or another kind gives null.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String dialogMessage() {
        AlertDialog dialog = dialog();
        if (dialog == null) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        // Null when the dialog has no message view.
        return message == null ? null : message.getText().toString();
    }

    /** The user taps one of the showing dialog's buttons (DialogInterface.BUTTON_*). */
    void tapDialogButton(int which) {
        AlertDialog dialog = dialog();
        if (dialog == null) throw new AssertionError("no dialog is showing");
        // getButton returns null for a button the dialog lacks, so performClick then throws.
        dialog.getButton(which).performClick();
        settle();
    }

    static String buttonText(int which) {
        // Assumes a dialog is showing; with none, dialog() is null and this throws.
        return dialog().getButton(which).getText().toString();
    }

    /** The first shown TextView under view whose text contains text. */
    static TextView findText(View view, String text) {
        // A hidden view and everything under it are skipped.
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        // Searches depth-first in child order, so the first match in layout order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
