package com.garverio.navigation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of the navigation plugin: the navigation data the app ships, screen sizes and flags,
 * and plain HTTP GETs.
 */
public class LBUtil {

    /** The navigation data, in the app's assets. */
    private static final String NAV_DATA = "navigation.json";
    private static final int TIMEOUT = 10000;

    private static LBUtil instance;

    /** True while the navigation is still to be built. */
    private boolean navPending = true;

    public static synchronized LBUtil getInstance() {
        if (instance == null) {
            instance = new LBUtil();
        }
        return instance;
    }

    public boolean isNavPending() {
        return navPending;
    }

    public void setNavPending(boolean navPending) {
        this.navPending = navPending;
    }

    /**
     * Returns the navigation data, or null when the app ships none.
     */
    public static JSONObject getNavDataJson(Activity activity) throws JSONException {
        try (InputStream in = activity.getAssets().open(NAV_DATA)) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 0 with a header and a footer, 1 with a header only, 2 with a footer only, 3 with neither.
     */
    public static int getNavType(JSONObject json) {
        boolean header = json.has("header");
        boolean footer = json.has("footer");
        if (header) {
            return footer ? 0 : 1;
        }
        return footer ? 2 : 3;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static void hideBottomUIMenu(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * True when the window reports a display cutout; false before the window is attached.
     */
    public static boolean hasNotchScreen(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    public static void setFullScreen(boolean fullScreen, Activity activity) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * GETs url and returns its body, or null when there is no response.
     */
    public static String getSyncBusiness(String url) {
        byte[] body = get(url);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Returns the image at url, or null when it can't be had.
     */
    public static Bitmap getHttpBitmap(String url) {
        byte[] body = get(url);
        return body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
    }

    public static int ObjectToInt(Object obj) {
        return Integer.parseInt(String.valueOf(obj));
    }

    private static byte[] get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } catch (IOException | ClassCastException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
