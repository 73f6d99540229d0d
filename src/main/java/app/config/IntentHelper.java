/*
 * Launches activities outside the app: its store page, an email chooser with an optional copy
 * recipient, and a plain-text share of the app.
 */
package app.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class IntentHelper {

    public static void openPlayStore(Activity activity) {
        try {
            // open app in play store
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no app can handle the market link, the failure is only logged and nothing opens.
            e.printStackTrace();
        }
    }

    public static void sendEmail(Activity activity, String recipient, String cc, String subject, String title) {
        // Using a mailto uri with ACTION_SENDTO limits the chooser to email apps; the recipient is
        // also added as an extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipient, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        // A null or empty copy address adds no CC extra.
        if (cc != null && !cc.isEmpty()) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static void shareApp(Activity activity) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, "Jetzt schau dir das mal an: https://play.google.com/store/apps/details?id=com.example.cityguide");
        share.setType("text/plain");
        activity.startActivity(share);
    }
}
