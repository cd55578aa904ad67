/*
 * Starts MainActivity under Robolectric and optionally opens a second activity over it, named by
 * the activity property, with extras from extra.* properties. It then keeps running the main
 * looper for the given number of seconds, so answers from other threads can arrive. At the end it
 * prints the top screen as text: visible web views with their last URL, check buttons, non-empty
 * texts and determinate progress bars. After these come the latest toast, each alert dialog still
 * showing with its two buttons, and the next activity the app asked to start.
 */
package cn.com.selrebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.selrebex.ui.MainActivity;

/**
 * The start command, not a test (surefire runs it only when named): starts the app under
 * Robolectric, its host here, lets the main looper run while the stub server answers, and prints
 * what the screen shows. The app's launcher starts first; -Dactivity names another screen to open
 * on top of it, with string extras from -Dextra.NAME=VALUE.
 *
 * mvn test -Dtest=AppRun [-Dactivity=cn.com.selrebex.ui.WebActivity] [-Dextra.opennewwindow=URL] [-Dseconds=3]
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher always starts first, so a second screen runs over the state it sets up.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default is MainActivity's own name, and in that case no second activity is built.
        String name = System.getProperty("activity", MainActivity.class.getName());
        if (!name.equals(MainActivity.class.getName())) {
            Intent intent = new Intent().setClassName(app, name);
            // Each system property named extra.X becomes a string extra X. For example,
            // -Dextra.opennewwindow=URL gives the extra opennewwindow with the value URL.
            for (String key : System.getProperties().stringPropertyNames()) {
                if (key.startsWith("extra.")) {
                    intent.putExtra(key.substring("extra.".length()), System.getProperty(key));
                }
            }
            // Class.forName throws for an unknown name and asSubclass for a class that is not an
            // activity, and either exception ends the run.
            activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        }
        // A wall-clock loop: seconds defaults to 3, so for about 3000 ms the looper is drained,
        // then sleeps 50 ms to let other threads post their answers.
        for (long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 3); System.currentTimeMillis() < end; ) {
            AppTesting.idle();
            Thread.sleep(50);
        }
        // The header notes whether the screen finished during the wait.
        StringBuilder out = new StringBuilder("== " + name + (activity.isFinishing() ? " (closed)" : "") + "\n");
        describe(activity.getWindow().getDecorView(), out);
        // getLatestToast is null only when no toast was shown at all.
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast())
                    .append(" (").append(ShadowToast.shownToastCount()).append(" shown)\n");
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that were shown earlier but are closed now, or that are not alert dialogs,
            // are skipped.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                AlertDialog alert = (AlertDialog) dialog;
                out.append("dialog: ").append(shadowOf(alert).getTitle()).append(" / ").append(shadowOf(alert).getMessage());
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    out.append(" [").append(alert.getButton(which).getText()).append("]");
                }
                out.append("\n");
            }
        }
        // getNextStartedActivity removes the intent it returns, so only the oldest unread start is
        // printed.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            out.append("started next: ").append(next).append(" ").append(next.getExtras()).append("\n");
        }
        System.out.print(out);
    }

    private static void describe(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // The branches exclude each other, so a check button prints once as a check button and not
        // again as text.
        if (view instanceof WebView) {
            out.append("web view ").append(view.getResources().getResourceEntryName(view.getId()))
                    .append(": ").append(shadowOf((WebView) view).getLastLoadedUrl()).append("\n");
        } else if (view instanceof CompoundButton) {
            out.append(((CompoundButton) view).isChecked() ? "(x) " : "( ) ").append(((TextView) view).getText()).append("\n");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append("text: ").append(((TextView) view).getText()).append("\n");
        } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            out.append("progress: ").append(((ProgressBar) view).getProgress()).append("%\n");
        }
        // Children are visited depth-first, in child order, after the parent's own line.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
