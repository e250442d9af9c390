/*
 * Receives WebView download requests and hands each file URL to UrlOpenTool, so another app, such
 * as the browser, fetches the file.
 */
package com.belvavo.code;

import android.app.Activity;
import android.webkit.DownloadListener;

public class WebDownloadHandler implements DownloadListener {
    private final Activity activity;

    public WebDownloadHandler(Activity activity){
        this.activity = activity;
    }

    // the browser fetches the file
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Only the URL is passed on; the user agent, disposition, MIME type and length go unused.
        UrlOpenTool.openUrl(activity, url);
    }
}
