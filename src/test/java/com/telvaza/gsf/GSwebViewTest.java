/*
 * Exercises GSwebView, a singleton that shows a WebView for the launched TartNativeActivity,
 * either as a popup in the activity's content view or, in full-screen mode, inside a separately
 * started GSwebViewActivity. Each test fills an ActivationParameter with a page delegate, a back
 * action and a URL or HTML request, and activates it. It then drives the WebViewClient, the back
 * event and reloadPage. The delegate's calls show up as tart.* system properties that the test
 * reads. After deactivation the view must be gone from the content view and the webView field
 * null, also when deactivation is called from a thread other than the main one.
 */
package com.telvaza.gsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.telvaza.app.TartNativeActivity;

import host.AndroidHost;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The delegate's native methods are answered by the engine's stand-in, which records each call. */
@RunWith(RobolectricTestRunner.class)
public class GSwebViewTest {
    private TartNativeActivity tart;
    /**
     * GSwebView hands out this instance; the tests reach into its webView field to inspect the
     * view it built.
     */
    private final GSwebView web = GSwebView.getInstance();

    @Before
    public void launch() throws Exception {
        // A new activity per test gives each one an empty content view.
        tart = AndroidHost.<TartNativeActivity>launch().get();
    }

    /**
     * In these tests back action 2 closes the popup on back, 1 first steps back through page
     * history, and 0 goes with full-screen mode.
     */
    private GSwebView.ActivationParameter parameter(int backAction) {
        GSwebView.ActivationParameter parameter = new GSwebView.ActivationParameter();
        parameter.pageDelegate = new GSwebView.PageDelegate();
        parameter.backAction = backAction;
        return parameter;
    }

    private void back() {
        GSwebView.emitBackActionEvent(tart);
        // Idling the main looper runs anything the back event queued there before the test checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void popupLoadsUrlReportsToDelegateAndClosesOnBack() {
        GSwebView.ActivationParameter parameter = parameter(2);
        parameter.requestWithURL("https://news.example/");
        parameter.cookieDomain = "https://news.example";
        parameter.addCookie("session", "abc");
        web.activateOnUiThread(tart, parameter);
        // cookieDomain and addCookie put "session=abc" into CookieManager under that domain during
        // activation.
        assertEquals("session=abc", CookieManager.getInstance().getCookie("https://news.example/"));
        WebView view = web.webView;
        assertEquals("https://news.example/", shadowOf(view).getLastLoadedUrl());
        ViewGroup content = tart.findViewById(android.R.id.content);
        // The popup is a single view added to the activity's content root.
        assertEquals(1, content.getChildCount());

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "https://news.example/", null);
        // Only the presence of onBeginLoading is checked; onEndLoading, allowURLLoading and
        // onLoadError must carry the page's URL.
        assertNotNull(System.getProperty("tart.onBeginLoading"));
        client.onPageFinished(view, "https://news.example/");
        assertEquals("https://news.example/", System.getProperty("tart.onEndLoading"));
        // A file: URL is overridden (true), so the WebView does not load it; an https URL is
        // passed to the delegate's allowURLLoading and then loads (false).
        assertTrue(client.shouldOverrideUrlLoading(view, "file:///data/secret"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://news.example/2"));
        assertEquals("https://news.example/2", System.getProperty("tart.allowURLLoading"));
        client.onReceivedError(view, -2, "down", "https://news.example/3");
        assertEquals("https://news.example/3", System.getProperty("tart.onLoadError"));

        // Mode 0 reloads by URL; the new load only shows after the main looper is idled.
        GSwebView.reloadPage(0, "https://news.example/4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://news.example/4", shadowOf(view).getLastLoadedUrl());

        // Cleared first so a value left by an earlier test cannot satisfy the check below.
        System.clearProperty("tart.onClose");
        // With back action 2 the delegate is asked to close (onRequestClose), then closed
        // (onClose), and the popup leaves the content view.
        back();
        assertNotNull(System.getProperty("tart.onRequestClose"));
        assertNotNull(System.getProperty("tart.onClose"));
        assertEquals(0, content.getChildCount());
        // Deactivating after the close still clears the webView field.
        web.deactivateOnUiThread(tart);
        assertNull(web.webView);
    }

    /** The page that loadData shows. */
    private static String page(ShadowWebView.LoadData data) {
        // The HTML holds % and #, which loadData misreads unless the data is base64-encoded, so
        // the encoding is checked before decoding.
        assertEquals("base64", data.encoding);
        return new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void deactivationFromEngineThreadLetsQueuedBackPressRun() throws Exception {
        GSwebView.ActivationParameter parameter = parameter(2);
        parameter.requestWithURL("https://news.example/");
        web.activateOnUiThread(tart, parameter);
        // Emitting the back event on another thread leaves its work queued on the main looper,
        // which the test has not idled yet.
        Thread engine = new Thread(() -> GSwebView.emitBackActionEvent(tart));
        engine.start();
        engine.join();
        Thread deactivation = new Thread(() -> web.deactivateOnUiThread(tart));
        deactivation.start();
        // Waits until the deactivating thread blocks, with the back press still queued ahead of
        // it.
        while (deactivation.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        AtomicBoolean stuck = new AtomicBoolean();
        // If deactivation has not ended within 3 seconds it counts as stuck and is interrupted, so
        // a deadlock fails the assertion instead of hanging the run.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(3000);
                stuck.set(true);
                deactivation.interrupt();
            } catch (InterruptedException e) {
            }
        });
        watchdog.start();
        // Keeps running queued main-looper work, the back press included, until the deactivating
        // thread finishes.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            deactivation.join(10);
        } while (deactivation.isAlive());
        watchdog.interrupt();
        assertFalse(stuck.get());
        assertEquals(0, ((ViewGroup) tart.findViewById(android.R.id.content)).getChildCount());
        assertNull(web.webView);
    }

    @Test
    public void backActionOneStepsBackThroughHistoryFirst() {
        GSwebView.ActivationParameter parameter = parameter(1);
        parameter.requestWithHTMLContent("<p>100% news #1</p>");
        web.activateOnUiThread(tart, parameter);
        assertEquals("<p>100% news #1</p>", page(shadowOf(web.webView).getLastLoadData()));
        // Mode 1 reloads with HTML content instead of a URL.
        GSwebView.reloadPage(1, "<p>50% off #2</p>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<p>50% off #2</p>", page(shadowOf(web.webView).getLastLoadData()));
        // With history available, back action 1 calls goBack() once and does not close.
        shadowOf(web.webView).setCanGoBack(true);
        System.clearProperty("tart.onClose");
        back();
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        assertNull(System.getProperty("tart.onClose"));
        shadowOf(web.webView).setCanGoBack(false);
        // With no history left, checkBackAction() returns true.
        assertTrue(web.checkBackAction());

        ViewGroup content = tart.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        web.deactivateOnUiThread(tart);
        assertEquals(0, content.getChildCount());
        assertNull(web.webView);
    }

    @Test
    public void fullScreenModeOpensActivityWithCloseButton() {
        GSwebView.ActivationParameter parameter = parameter(0);
        parameter.fullScreenMode = true;
        parameter.useCloseButton = true;
        parameter.requestWithURL("https://news.example/full");
        web.activateOnUiThread(tart, parameter);
        // Full-screen mode starts GSwebViewActivity; the test builds that activity from the
        // recorded Intent.
        Intent started = shadowOf(tart).getNextStartedActivity();
        assertEquals(GSwebViewActivity.class.getName(), started.getComponent().getClassName());

        GSwebViewActivity activity = Robolectric.buildActivity(GSwebViewActivity.class, started).setup().get();
        // The page loads once the activity is set up, into the same webView field.
        assertEquals("https://news.example/full", shadowOf(web.webView).getLastLoadedUrl());
        // The close button is the second child of this root FrameLayout.
        FrameLayout root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.clearProperty("tart.onClose");
        ((Button) root.getChildAt(1)).performClick();
        // Clicking close reports onClose and finishes the activity.
        assertNotNull(System.getProperty("tart.onClose"));
        assertTrue(activity.isFinishing());
    }
}
