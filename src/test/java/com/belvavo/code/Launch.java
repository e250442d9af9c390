package com.belvavo.code;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.belvavo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// The start, with Robolectric as the app's host: launches what the manifest names as the launcher,
// prints the consent dialog, answers it (-Danswer=allow|deny, allow when not given) and prints what the app shows.
// Run only when named: mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is resolved by name from the launch intent, so this runs whatever the manifest
        // declares, not a fixed activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Null when no dialog was shown at start; the answer step is then skipped.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
            System.out.println("        " + shadowOf(dialog).getMessage());
            // Any value other than deny, including none, answers allow.
            boolean deny = "deny".equals(System.getProperty("answer"));
            System.out.println("answer: " + (deny ? "deny" : "allow"));
            dialog.getButton(deny ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted to the main looper before the state below is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A finished activity has no page worth reporting.
        if (activity.isFinishing()) {
            System.out.println("the activity finished");
        } else {
            WebView webView = activity.findViewById(R.id.webView);
            System.out.println("shows: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
