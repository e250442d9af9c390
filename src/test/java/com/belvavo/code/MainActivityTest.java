/*
 * Robolectric tests of MainActivity. Most tests start it through startAndAnswer, which answers the
 * consent dialog before anything is checked. The tests then cover the asset page load, remembered
 * consent, the back key, sent links, link routing, downloads and the JavaScript bridge.
 * ShadowWebView records loads, history and the listeners set on the WebView. The activity's shadow
 * records each intent it starts.
 */
package com.belvavo.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PAGE = "file:///android_asset/html.html";

    /**
     * LocalDb.instance is static and can outlive a test, so each test begins with it cleared.
     */
    @Before
    public void resetLocalDb() {
        LocalDb.instance = null;
    }

    /**
     * setup() runs create, start and resume, which must leave a consent dialog showing, or
     * getLatestAlertDialog returns null and the click throws. idle() runs the main-looper work
     * posted by the click, so the page load or finish has happened before the caller asserts.
     */
    private static ActivityController<MainActivity> startAndAnswer(int button) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks a different
     * started activity.
     */
    private static void assertViewStarted(MainActivity activity, String url) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void allowingShowsThePageAndIsRemembered() {
        MainActivity activity = startAndAnswer(AlertDialog.BUTTON_POSITIVE).get();
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        assertTrue(activity.getSharedPreferences("APP", 0).getBoolean("isNetwork_switch", false));

        // A second launch leaves the latest dialog unchanged, so no new dialog was shown once the
        // isNetwork_switch flag was stored.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(PAGE, web(again).getLastLoadedUrl());
    }

    @Test
    public void refusingFinishes() {
        MainActivity activity = startAndAnswer(AlertDialog.BUTTON_NEGATIVE).get();
        assertTrue(activity.isFinishing());
        assertNull(web(activity).getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackThenHome() {
        MainActivity activity = startAndAnswer(AlertDialog.BUTTON_POSITIVE).get();
        // Two history entries make canGoBack true for the first press only.
        web(activity).pushEntryToHistory(PAGE);
        web(activity).pushEntryToHistory("https://example.com/next");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web(activity).getGoBackInvocations());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After one goBack there is no earlier entry, so this press starts the home screen and
        // leaves the activity running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sentLinkOpensOnlyHttp() {
        ActivityController<MainActivity> controller = startAndAnswer(AlertDialog.BUTTON_POSITIVE);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/sent")));
        assertEquals("https://example.com/sent", web(controller.get()).getLastLoadedUrl());
        // A tel: link sent by intent is ignored, and the last loaded URL stays the https one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086")));
        assertEquals("https://example.com/sent", web(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void pageLinksOfOtherSchemesGoToTheirApp() {
        MainActivity activity = startAndAnswer(AlertDialog.BUTTON_POSITIVE).get();
        WebViewClient client = web(activity).getWebViewClient();
        // Every method called on this proxy returns the tel: Uri, so getUrl yields it without
        // building a real request.
        WebResourceRequest tel = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("tel:10086"));

        // True means the app handled the link: it started a VIEW intent and left the WebView on
        // PAGE.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, tel));
        assertViewStarted(activity, "tel:10086");
        assertEquals(PAGE, web(activity).getLastLoadedUrl());

        // http(s) links load in the same WebView, and no intent is started.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://example.com/a"));
        assertEquals("https://example.com/a", web(activity).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // no app for the scheme: the page stays
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that no app handles throws
        // ActivityNotFoundException. The test requires that this is caught and the page stays
        // loaded.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "weixin://dl/chat"));
        assertEquals("https://example.com/a", web(activity).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadGoesToTheBrowser() {
        MainActivity activity = startAndAnswer(AlertDialog.BUTTON_POSITIVE).get();
        // Only the URL matters here; the other arguments are arbitrary.
        web(activity).getDownloadListener().onDownloadStart("https://example.com/f.zip", "", "", "application/zip", 10);
        assertViewStarted(activity, "https://example.com/f.zip");
    }

    @Test
    public void pageLogsThroughTheBridge() {
        // No answer is given, so the bridge named android is already registered before consent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity bridge = (MainActivity) web(activity).getJavascriptInterface("android");
        assertSame(activity, bridge);
        bridge.log("from the page");
        assertEquals("from the page", ShadowLog.getLogsForTag("webview").get(0).msg);
    }
}
