package com.fx.cainiao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.garverio.navigation.LBUtil;
import com.garverio.navigation.LBuilderNavigation;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the device's part for the tests and the start: a fresh app process, the page events of the
 * web view, and the UI thread running what the plugin posts to it.
 */
final class Device {

    /** Cordova's id of its web view. */
    static final int WEB_VIEW_ID = 100;

    private Device() {
    }

    /** Starts the app in a fresh process: the plugin's static state as a new process has it. */
    static <T extends Activity> ActivityController<T> start(Class<T> type) throws Exception {
        setStatic("NAV_TYPE", 3);
        setStatic("usedNav", false);
        setStatic("isFullScreen", false);
        setStatic("isNotchScreen", false);
        LBUtil.getInstance().setNavPending(true);
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        settle();
        return controller;
    }

    /** Runs the UI thread until the work that the plugin's threads post to it is done. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(WEB_VIEW_ID);
    }

    static CordovaWebView cordovaWebView(Activity activity) {
        return ((CordovaWebViewEngine.EngineView) webView(activity)).getCordovaWebView();
    }

    static LBuilderNavigation plugin(Activity activity) {
        return (LBuilderNavigation) cordovaWebView(activity).getPluginManager().getPlugin("LBuilderNavigation");
    }

    static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The device finishes loading the last URL: it enters the history, and the page events go out. */
    static void pageLoaded(Activity activity) throws InterruptedException {
        WebView view = webView(activity);
        ShadowWebView shadow = shadowOf(view);
        String url = shadow.getLastLoadedUrl();
        shadow.pushEntryToHistory(url);
        shadow.getWebViewClient().onPageStarted(view, url, null);
        shadow.getWebViewClient().onPageFinished(view, url);
        settle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Records the plugin's answers, as cordova.js would receive them. */
    static final class Answers extends CallbackContext {
        final List<PluginResult> results = new ArrayList<>();

        Answers(Activity activity) {
            super("test", cordovaWebView(activity));
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = LBuilderNavigation.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
