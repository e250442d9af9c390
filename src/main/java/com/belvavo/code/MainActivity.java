/*
 * Hosts one WebView that shows either the bundled html.html asset or a URL taken from the url
 * string resource, written plainly or as base64. onCreate first checks that some page source
 * exists, then reads a stored network consent flag. Only once consent is stored or granted in a
 * dialog does setupWebView configure the view and load the page. Navigation to http or https stays
 * inside the WebView while other schemes go to UrlOpenTool, the back key walks WebView history
 * before sending the user to the home screen, and onNewIntent loads incoming web links into the
 * same view.
 */
package com.belvavo.code;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvavo.app.R;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Null until onCreate finds it in the layout; onKeyDown and onNewIntent check for null before
     * using it.
     */
    public WebView webView;

    /**
     * Reachable from page script as android.log because onCreate registers this activity under
     * that name; concatenating with an empty string turns a null message into the text "null"
     * instead of failing.
     */
    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    public void log(String message){
        Log.e("webview",""+message);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        // On current platform versions only methods carrying the JavascriptInterface annotation,
        // here just log, can be called from page script.
        webView.addJavascriptInterface(this, "android");
        {
            try {
                Class packageClass = Class.forName("android.content.pm.PackageParser$Package");
                Constructor constructor = packageClass.getDeclaredConstructor(String.class);
                constructor.setAccessible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // suppress the hidden API warning dialog
            try {
                // Fetches the process's ActivityThread through its static accessor and sets its
                // warning-shown field to true; any reflection failure is ignored and startup goes
                // on.
                Class activityThreadClass = Class.forName("android.app.ActivityThread");
                Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
                currentActivityThreadMethod.setAccessible(true);
                Object currentActivityThread = currentActivityThreadMethod.invoke(null);
                Field mHiddenApiWarningShown = activityThreadClass.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(currentActivityThread, true);
            } catch (Exception e) {

            }
        }

        // no assets html.html: R.string.url must hold a URL (plain or base64), else finish

        boolean isAssetsHtml = true;
        // Opening and closing the stream only probes whether the asset exists; any exception marks
        // it absent.
        try {
            InputStream htmlStream = this.getAssets().open("html.html");
            htmlStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            isAssetsHtml = false;
        }
        try {
            if(isAssetsHtml == false){
                {

                    String urlstr = getString(R.string.url);// plain or base64
                    if(urlstr == null || urlstr.isEmpty()){
                        finish();
                        return;
                    }else{
                        if(!urlstr.toLowerCase(Locale.ROOT).startsWith("http")){
                            byte[] bytes = Base64.decode(urlstr, Base64.DEFAULT);
                            String decodedUrl = new String(bytes, "utf-8");
                            if(!decodedUrl.toLowerCase(Locale.ROOT).startsWith("http")){
                                finish();
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A decoding failure, such as text that is not valid base64, is only logged here and
            // startup continues to the consent check.
            e.printStackTrace();
        }

        // The shared LocalDb.instance is created lazily and given the application context, which
        // outlives this activity, so the preference read below has a context.
        if(LocalDb.instance == null){
            LocalDb.instance = new LocalDb();
            LocalDb.instance.context = getApplicationContext();
        }

        //
        // webview network allow
        //
        LocalDb localDb = LocalDb.instance;
        boolean isAllowNetwork;
        try {
            // Reads the consent flag from the private "APP" preferences; a missing key or a read
            // error counts as not allowed, which leads to the dialog.
            isAllowNetwork = localDb.context.getSharedPreferences("APP", Context.MODE_PRIVATE).getBoolean("isNetwork_switch", false);
        } catch (Exception e) {
            e.printStackTrace();
            isAllowNetwork = false;
        }
        if(isAllowNetwork){
            setupWebView();
        }else{
            // ask
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("\u5141\u8bb8APP\u4f7f\u7528\u6570\u636e\u8fde\u63a5?")
                    .setMessage("\u5173\u95ed\u6570\u636e\u8fde\u63a5\u65f6\uff0c\u90e8\u5206\u529f\u80fd\u53ef\u80fd\u65e0\u6cd5\u4f7f\u7528\u3002")
                    .setPositiveButton("\u5141\u8bb8", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same lazy creation as in onCreate, so the click handler still has a
                            // context if the shared instance is null at click time.
                            if(LocalDb.instance == null){
                                LocalDb.instance = new LocalDb();
                                LocalDb.instance.context = MainActivity.this.getApplicationContext();
                            }
                            LocalDb localDb = LocalDb.instance;
                            try {
                                // commit writes the true flag synchronously, so later launches
                                // read it and call setupWebView without asking; a failed write is
                                // only logged and the page still loads this time.
                                localDb.context.getSharedPreferences("APP", Context.MODE_PRIVATE).edit().putBoolean("isNetwork_switch", true).commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            setupWebView();
                        }
                    })
                    .setNegativeButton("\u4e0d\u5141\u8bb8", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining ends the activity without storing anything, so the
                            // question is asked again on the next launch.
                            finish();
                            return;
                        }
                    }).show();
        }
    }

    public void setupWebView()
    {
        // Pages loaded over https may not pull in http subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.getSettings().setJavaScriptEnabled(true);

        // LocalDB LocalStorage
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Points the WebView's application cache at this app's cache directory.
        webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only whether a cookie exists for the finished URL is logged, never its value.
                String cookie = CookieManager.getInstance().getCookie(url);
                Log.e("Cookie", "Fetch Cookie: " + (cookie == null ? "none" : "present"));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Returning true below means the WebView never navigates on its own: http and
                // https links are loaded into this view explicitly and every other scheme, for
                // example mailto, is passed to UrlOpenTool.
                String url = request.getUrl().toString().trim();
                if((url.toLowerCase().startsWith("http://"))||(url.toLowerCase().startsWith("https://"))){
                    webView.loadUrl(url);
                }else{
                    UrlOpenTool.openUrl(MainActivity.this, url);
                }

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if((url.trim().toLowerCase().startsWith("http://"))||(url.trim().toLowerCase().startsWith("https://"))){
                    webView.loadUrl(url);
                }else{
                    UrlOpenTool.openUrl(MainActivity.this, url);
                }
                return true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Delegates HTTP authentication to WebViewClient's default handling; the
                // client-certificate and login callbacks below do the same.
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {

                super.onReceivedClientCertRequest(view, request);
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                super.onReceivedLoginRequest(view, realm, account, args);
            }
        });

        // 下载 download
        webView.setDownloadListener(new WebDownloadHandler(this));

        // empty R.string.url: assets html.html; otherwise R.string.url (plain or base64)
        try {
            String urlstr = getString(R.string.url);// plain or base64
            if(urlstr == null || urlstr.isEmpty()){
                // local assets html.html
                webView.loadUrl("file:///android_asset/html.html");
            }
            else{
                if(urlstr.toLowerCase().matches("https?[:].*") == false){
                    byte[] bytes = Base64.decode(urlstr, Base64.DEFAULT);
                    String decodedUrl = new String(bytes, "utf-8");
                    webView.loadUrl(decodedUrl);
                }else{
                    webView.loadUrl(urlstr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key is handled; returning true consumes it so the
        // back key never finishes this activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if(webView == null){
                // go to home screen
                Intent home = new Intent();
                try
                {
                    home.setAction(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    startActivity(home);
                }catch (Exception e){

                }
                return true;
            }
            // The WebView's own history is walked first, so back undoes in-page navigation before
            // leaving the app.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                // go to home screen
                Intent home = new Intent();
                try
                {
                    home.setAction(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    startActivity(home);
                }catch (Exception e){

                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Web links delivered to this running activity load in the existing view; the scheme check
        // ignores case, and other schemes, intents without data, or a view not yet set up are
        // ignored.
        if(webView != null){
            if(intent.getData() != null){
                String scheme = intent.getData().getScheme();
                if(scheme != null
                        && (scheme.toLowerCase(Locale.ROOT).equals("http") || scheme.toLowerCase(Locale.ROOT).equals("https"))){
                    webView.loadUrl(intent.getData().toString());
                }
            }
        }
    }

    public final static int DEFAULT_FLAG = 0;

}
