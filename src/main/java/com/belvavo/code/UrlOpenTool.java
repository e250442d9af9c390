package com.belvavo.code;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UrlOpenTool {
    // hands the link to the app that handles it (tel:, mailto:, an app's own scheme, a file to fetch)
    public static void openUrl(Activity activity, String url){
        // If no installed app handles the scheme, startActivity throws. The error is only printed,
        // so callers carry on.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
