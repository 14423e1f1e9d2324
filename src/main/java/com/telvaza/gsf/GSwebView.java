/*
 * Shows web content in an Android WebView on behalf of native code and reports page events back to
 * it through native PageDelegate callbacks. A caller fills an ActivationParameter, then
 * activateOnUiThread stores it and, on the UI thread, either starts a full-screen activity or
 * opens a popup whose WebView is built by makeView from that parameter. The one shared instance
 * holds the parameter, the live WebView and a deactivation callback. Back presses, reloads and
 * deactivation all go through that instance, and deactivateOnUiThread runs the callback and drops
 * the WebView reference.
 */
package com.telvaza.gsf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class GSwebView implements Serializable {

    /**
     * Implemented in native code. makeView forwards load start, finish and error events here and
     * asks allowURLLoading before each navigation. proceedBackKey asks onRequestClose before
     * calling onClose.
     */
    public static class PageDelegate implements Serializable {
        public long webViewPtr;

        public native void onLoadError(String url);
        public native void onBeginLoading();
        public native void onEndLoading(String url);
        public native boolean allowURLLoading(String url);
        public native boolean onRequestClose();
        public native void onClose();
    }

    public static class ActivationParameter implements Serializable {
        /**
         * locationX and locationY place the popup's top-left corner in pixels; on API 24 the
         * visible frame's top is added to Y.
         */
        public int locationX, locationY, locationHeight, locationWidth;
        public boolean fullScreenMode;
        public PageDelegate pageDelegate;
        public boolean useCloseButton;

        /**
         * Each entry in cookies is set for this domain as "name=value" before the first load, e.g.
         * name "sid" and value "42" give "sid=42".
         */
        public String cookieDomain;
        public static class CookieValue {
            public String name;
            public String value;

            CookieValue(String name, String value){
                this.name = name;
                this.value = value;
            }
        };
        public ArrayList<CookieValue> cookies;

        /**
         * 0 ignores back presses, 1 steps back in page history and closes only when there is none
         * left, and 2 always asks to close; see checkBackAction.
         */
        public int backAction;

        boolean loadsUrl;
        public String request;

        public ActivationParameter(){
            fullScreenMode = false;
            pageDelegate = null;
            useCloseButton = false;
            cookieDomain = null;
            cookies = new ArrayList<CookieValue>();
            backAction = 0;
        }

        public void addCookie(String name, String value){
            cookies.add(new CookieValue(name, value));
        }

        public void requestWithHTMLContent(String content){
            loadsUrl = false;
            request = content;
        }

        public void requestWithURL(String url){
            loadsUrl = true;
            request = url;
        }
    }
    ActivationParameter activationParameter;

    static GSwebView instance = new GSwebView();
    /**
     * Undo action for the popup. It runs at most once, either after a back press that proceeds or
     * in deactivateOnUiThread, and is cleared afterwards.
     */
    Runnable deactivationCallback;
    WebView webView;

    /**
     * Back presses not yet handled on the UI thread; guarded by the instance monitor and reset on
     * each activation.
     */
    int pendingBackEvents;

    GSwebView(){
        deactivationCallback = null;
        pendingBackEvents = 0;
    }
    /**
     * The press is counted under the lock, so presses that arrive before the UI runnable runs are
     * not lost; the UI runnable then drains the count. Each pass runs checkBackAction, and the
     * first pass that proceeds runs and clears the deactivation callback. Example: two quick
     * presses with backAction 2 both proceed, but the popup is dismissed only once, because the
     * second pass finds the callback null.
     */
    static public void emitBackActionEvent(Activity activity){
        synchronized(instance){
        instance.pendingBackEvents++;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               synchronized(instance){
               while(instance.pendingBackEvents > 0){
                   instance.pendingBackEvents--;
                   boolean proceed = instance.checkBackAction();

                   if(proceed && instance.deactivationCallback != null){
                       instance.deactivationCallback.run();
                       instance.deactivationCallback = null;
                   }
               }
               }
            }
        });
    }


    static public GSwebView getInstance(){
        return instance;
    }

    /**
     * Posts to the main looper, so it can be called from any thread. requestType 0 loads content
     * as a URL; any other value treats content as HTML and loads it base64-encoded as UTF-8.
     * Nothing happens while no WebView is live, e.g. before makeView or after
     * deactivateOnUiThread.
     */
    static public void reloadPage(final int requestType, final String content){
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                WebView view = instance.webView;
                if(view != null){
                    if(requestType == 0){
                        view.loadUrl(content);
                    } else {
                        view.loadData(Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
                    }
                }
            }
        });
    }

    synchronized public void activateOnUiThread(final Activity activity, final ActivationParameter parameter) {
        activationParameter = parameter;
        pendingBackEvents = 0;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivationParameter param;
                // The field is read again under the lock, so if a second activation arrives before
                // this runs, both runnables use the newer parameter.
                synchronized(GSwebView.this){
                    param = activationParameter;
                }

                // Full-screen mode hands off to GSwebViewActivity and skips the popup, so no
                // deactivation callback is set on this path.
                if(param.fullScreenMode){
                    Intent intent = new Intent(activity, GSwebViewActivity.class);
                    intent.putExtra("useCloseButton", param.useCloseButton);
                    activity.startActivity(intent);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0,0);
                    } else {
                        activity.overridePendingTransition(0,0);
                    }
                    return;
                }

                // The empty container replaces the activity's content and is the anchor the popup
                // is shown over; the deactivation callback removes it later.
                final LinearLayout container = new LinearLayout(activity);
                activity.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                final PopupWindow window = new PopupWindow(activity, null, android.R.style.Theme_Black);
                window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                window.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                window.setClippingEnabled(true);

                LinearLayout popupLayout = new LinearLayout(activity);
                popupLayout.setOrientation(LinearLayout.VERTICAL);
                popupLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                window.setContentView(popupLayout);

                WebView view = makeView(activity);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view.clearCache(true);
                popupLayout.addView(view);

                int topOffset = 0;
                // The Y offset is applied only on API 24, e.g. a visible frame top of 63 with
                // locationY 100 shows the popup at Y 163.
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N){
                    Rect r = new Rect();
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                    topOffset = r.top;
                }
                window.showAtLocation(container, Gravity.NO_GRAVITY, param.locationX, param.locationY + topOffset);
                window.update();

                setDeactivation(new Runnable() {
                    @Override
                    public void run() {
                        window.dismiss();
                        ViewGroup parent = (ViewGroup)container.getParent();

                        parent.removeView(container);
                    }
                });
            }
        });

    }

    /**
     * Decides whether a back press should close the view. With backAction 1 it navigates back in
     * page history while any remains; with 2 it always proceeds, and with any other value it never
     * does. A proceed then goes to proceedBackKey, where the delegate can still refuse. Returns
     * false when no WebView is live.
     */
    public boolean checkBackAction(){
        boolean proceed = false;
        if(instance.webView != null){
            switch(activationParameter.backAction){
                case 1:
                    if(webView.canGoBack()){
                        webView.goBack();
                    } else {
                        proceed = true;
                    }
                    break;
                case 2:
                    proceed = true;
                    break;
            }

            if(proceed){
                proceed = proceedBackKey();
            }
        }

        return  proceed;
    }


    /**
     * Runs the deactivation callback on the main thread and blocks the caller until it finishes,
     * then forgets the WebView so that reloadPage does nothing and checkBackAction returns false.
     * On the main thread the callback runs directly, since posting to that thread and then waiting
     * on it would never finish.
     */
    synchronized public void deactivateOnUiThread(final Activity activity) {
        if (deactivationCallback != null) {
            Looper looper = Looper.getMainLooper();
            if (Thread.currentThread().equals(looper.getThread())) {
                deactivationCallback.run();
            } else {
                final Runnable callback = deactivationCallback;
                // Cleared now, so a back press run during the wait cannot run it a second time.
                deactivationCallback = null;
                Handler handler = new Handler(looper);
                // The wait on this instance releases its monitor, so UI runnables that need it run.
                final Object lock = this;
                final boolean[] done = {false};
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run();
                        synchronized (lock) {
                            done[0] = true;
                            lock.notify();
                        }
                    }
                });
                try {
                    // wait until the callback has run on the main thread
                    synchronized (lock) {
                        while (!done[0]) {
                            lock.wait();
                        }
                    }
                } catch (InterruptedException e){
                    // If interrupted, the wait ends early and the method can return before the
                    // posted callback has run.
                    e.printStackTrace();
                }
            }

            deactivationCallback = null;
        }
        webView = null;
    }

    synchronized public void setDeactivation(Runnable deactivation) {
        deactivationCallback = deactivation;
    }

    /**
     * Builds the WebView from activationParameter and records it in webView. Cookies are set
     * before the first load so that the initial request can carry them. The method is synchronized
     * because activateOnUiThread replaces the parameter under the same lock.
     */
    synchronized public WebView makeView(Context context) {
        final WebView view = new WebView(context);
        final WebView webView = view;

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        for(ActivationParameter.CookieValue cookie : activationParameter.cookies){
            CookieManager.getInstance().setCookie(activationParameter.cookieDomain, cookie.name + "=" + cookie.value);
        }
        if(activationParameter.loadsUrl){
            view.loadUrl(activationParameter.request);
        } else {
            view.loadData(Base64.encodeToString(activationParameter.request.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
        }
        view.requestFocus(View.FOCUS_DOWN);

        final PageDelegate pageDelegate = activationParameter.pageDelegate;
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().toString();

                if (scheme.startsWith("file:")) {
                    return true;
                }

                webView.getHitTestResult();
                if (pageDelegate != null) {
                    return !pageDelegate.allowURLLoading(scheme);
                } else {
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                view.getHitTestResult();
                if (pageDelegate != null) {
                    pageDelegate.onBeginLoading();
                }
            };

            @Override
            public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError error) {
                if (pageDelegate != null) {
                    pageDelegate.onLoadError(webResourceRequest.getUrl().toString());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (pageDelegate != null) {
                    pageDelegate.onLoadError(failingUrl);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageDelegate != null) {
                    pageDelegate.onEndLoading(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("file:")){
                    return true;
                }

                if(pageDelegate != null){
                    return !pageDelegate.allowURLLoading(url);
                } else {
                    return false;
                }
            }

        });

        view.setWebChromeClient(new WebChromeClient());
        // Consuming long clicks stops the WebView's default long-press handling.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        this.webView = view;
        return view;
    }

    public void notifyClose() {
        final PageDelegate pageDelegate = activationParameter.pageDelegate;
        if (pageDelegate != null) {
            pageDelegate.onClose();
        }
    }

    public boolean proceedBackKey(){
        final PageDelegate pageDelegate = activationParameter.pageDelegate;

        boolean hide = true;
        if (pageDelegate != null) {
            hide = pageDelegate.onRequestClose();
            if(hide){
                activationParameter.pageDelegate.onClose();
            }
        }

        return hide;
    }
}
