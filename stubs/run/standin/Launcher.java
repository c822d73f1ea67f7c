package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.unionpay.minipay.nfc.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testutil.Phone;

/**
 * The start (the phone's part): Robolectric is the phone, with NFC present and on; the payment host, portal and
 * QR server stand-ins run on this machine; MainActivity starts as the launcher would start it, and the screen it
 * opens is printed. Not a surefire test: run with `mvn -q test-compile exec:exec@launcher`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardShadow.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Cards.reset();
        PaymentHost.start();
        PortalServer.start();
        QrServer.start();
        Phone.nfc(true);
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(main).getNextStartedActivity();
            System.out.println("MainActivity finished: " + main.isFinishing() + ", opened "
                    + next.getComponent().getShortClassName());
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            System.out.println("Screen " + screen.getClass().getSimpleName() + " shows:");
            print(screen.getWindow().getDecorView());
        } finally {
            QrServer.stop();
            PortalServer.stop();
            PaymentHost.stop();
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
