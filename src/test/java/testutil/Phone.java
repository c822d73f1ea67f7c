package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import com.pelledex.minipaynfc.paytask.NfcPayTask;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import standin.Cards;

/** What a user's hand and eyes do on the Robolectric phone: NFC on, waiting, reading toasts and dialogs, the PIN pad. */
public final class Phone {
    private Phone() {}

    /** NFC present (before the first activity is built) and, if asked, switched on. */
    public static void nfc(boolean enabled) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled);
    }

    /** Runs the main looper until the condition holds; false when the deadline passes first. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The message of the progress dialog showing now, or null. */
    @SuppressWarnings("deprecation")
    public static String progress() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ProgressDialog && d.isShowing() ? String.valueOf(shadowOf((ProgressDialog) d).getMessage()) : null;
    }

    /** Waits for the prompt and for the pay task's trade thread to wait for the card. */
    public static void awaitCard(ActivityController<? extends Activity> c, String prompt) {
        if (!idleUntil(() -> prompt.equals(progress()) && waitingForCard(c.get()), 20000)) {
            throw new AssertionError("no prompt " + prompt + ", showing " + progress());
        }
    }

    /** Waits as awaitCard does, then taps the card. */
    public static void tapWhenAsked(ActivityController<? extends Activity> c, String prompt, String card) {
        awaitCard(c, prompt);
        c.newIntent(Cards.tap(card));
    }

    private static boolean waitingForCard(Activity activity) {
        Thread trade = ReflectionHelpers.getField(NfcPayTask.getInstance(activity), "mUploadInfoThread");
        if (trade == null || trade.getState() != Thread.State.WAITING) {
            return false;
        }
        for (StackTraceElement frame : trade.getStackTrace()) {
            if (frame.getMethodName().equals("waitCard")) {
                return true;
            }
        }
        return false;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the newest alert dialog still showing, or null. */
    public static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        CharSequence m = shadowOf(d).getMessage();
        return m == null ? null : m.toString();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the newest alert dialog. */
    public static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The PIN pad the pay task added to the window, or null while none is shown. */
    public static View pinPad(Activity activity) {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        int id = activity.getResources().getIdentifier("digitkeypad_ok", "id", activity.getPackageName());
        for (View v : views) {
            if (v.findViewById(id) != null) {
                return v;
            }
        }
        return null;
    }

    /** Types the PIN on the shuffled pad by the digit each key shows, then presses OK. */
    public static void enterPin(Activity activity, String pin) {
        View pad = pinPad(activity);
        String pkg = activity.getPackageName();
        for (char digit : pin.toCharArray()) {
            for (int k = 0; k <= 9; k++) {
                Button key = pad.findViewById(activity.getResources().getIdentifier("digitkeypad_" + k, "id", pkg));
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    ShadowView.clickOn(key);
                    break;
                }
            }
        }
        ShadowView.clickOn(pad.findViewById(activity.getResources().getIdentifier("digitkeypad_ok", "id", pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
