/*
 * Drives the app end to end under Robolectric. Each test starts MainActivity through Device, which
 * resets the plugin's static state. It then plays page loads, tab taps and plugin calls, and
 * checks the views, the web view's URL and history, and the plugin's answers. run sends an action
 * through execute as cordova.js would, then settles the UI thread so posted work is done before
 * the answers are read. The activity field must be set, by startApp or Device.start, before any
 * helper that reads views or calls the plugin.
 */
package com.fx.cainiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garverio.navigation.LBUtil;
import com.garverio.navigation.LBuilderNavigation;
import com.garverio.navigation.LTabBar;
import com.garverio.navigation.LTitleView;
import com.sun.net.httpserver.HttpServer;

import dalvik.system.CloseGuard;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Each job of the app, run from MainActivity as Cordova and the plugin join it. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * The launch page as the web view reports it; tabs load it with fragments such as #home, #news
     * and #me.
     */
    private static final String PAGE = "file:///android_asset/www/index.html";

    /** The app started with no navigation data in its assets. */
    public static class NoDataActivity extends MainActivity {
        /**
         * Hands out the system resources' assets, which lack the app's navigation.json. Opening it
         * fails, so LBUtil.getNavDataJson returns null, as when the app ships no navigation data.
         */
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    /**
     * Set by startApp or by a test calling Device.start; every helper below reads it.
     */
    private MainActivity activity;

    /**
     * Finishing the first page load pushes the current URL into the history and fires the page
     * events the plugin reacts to.
     */
    private MainActivity startApp() throws Exception {
        activity = Device.start(MainActivity.class).get();
        Device.pageLoaded(activity);
        return activity;
    }

    /**
     * Requires execute to accept the action, then settles so work the plugin posted to the UI
     * thread has run before the recorded answers are read.
     */
    private Device.Answers run(String action, Object... args) throws Exception {
        Device.Answers answers = new Device.Answers(activity);
        assertTrue(Device.plugin(activity).execute(action, new JSONArray(args), answers));
        Device.settle();
        return answers;
    }

    /**
     * Any first message other than the string true counts as hidden.
     */
    private boolean headerShowed() throws Exception {
        return "true".equals(run("isShowedHeader").results.get(0).getMessage());
    }

    private View header() {
        return activity.findViewById(R.id.layout_title);
    }

    private RelativeLayout.LayoutParams webViewParams() {
        return (RelativeLayout.LayoutParams) Device.webView(activity).getLayoutParams();
    }

    /**
     * Tabs are found by their Integer index tag, while their labels carry the String tag text_
     * plus the index.
     */
    private void tapTab(int index) throws Exception {
        activity.findViewById(R.id.tabBar).findViewWithTag(index).performClick();
        Device.settle();
    }

    private int tabTextColor(int index) {
        return ((TextView) activity.findViewById(R.id.tabBar).findViewWithTag("text_" + index)).getCurrentTextColor();
    }

    @Test
    public void startBuildsHeaderAndTabBarAndLoadsFirstTab() throws Exception {
        startApp();
        assertEquals("Cainiao", Device.text(activity, R.id.tv_title));
        assertEquals(Color.parseColor("#0e90d2"), ((ColorDrawable) header().getBackground()).getColor());
        assertEquals("News", ((TextView) activity.findViewById(R.id.tabBar).findViewWithTag("text_1")).getText());
        // At start the first tab's URL is loaded, not the bare launch page.
        assertEquals(PAGE + "#home", Device.loadedUrl(activity));
        // The web view sits below the header: its top margin equals 45 dp in pixels.
        assertEquals(LBUtil.dip2px(activity, 45f), webViewParams().topMargin);
        assertTrue(headerShowed());

        // A closable leaked anywhere in the app is logged, and the app goes on.
        CloseGuard leak = CloseGuard.get();
        // Marks the guard open with close as its releasing method; since close is never called,
        // warnIfOpen reports it.
        leak.open("close");
        leak.warnIfOpen();
        assertEquals("Cainiao", Device.text(activity, R.id.tv_title));
    }

    @Test
    public void startWithoutDataLeavesCordovasWebView() throws Exception {
        activity = Device.start(NoDataActivity.class).get();
        assertNull(header());
        // Without data nothing is built: the web view stays the content view's first child and the
        // bare launch page loads.
        assertSame(Device.webView(activity), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(PAGE, Device.loadedUrl(activity));
        assertFalse(headerShowed());
    }

    @Test
    public void tappingTabsHighlightsThemAndLoadsTheirUrls() throws Exception {
        startApp();
        tapTab(1);
        assertEquals(PAGE + "#news", Device.loadedUrl(activity));
        // The tapped tab's label turns light gray, while the tab selected before goes back to
        // #888888.
        assertEquals(Color.LTGRAY, tabTextColor(1));
        assertEquals(Color.parseColor("#888888"), tabTextColor(0));
        tapTab(2);
        assertEquals(PAGE + "#me", Device.loadedUrl(activity));
        assertEquals(Color.LTGRAY, tabTextColor(2));
        assertEquals(Color.parseColor("#888888"), tabTextColor(1));
    }

    @Test
    public void tabBarDropsUntitledTabsAndKeepsColorsItCannotRead() throws Exception {
        startApp();
        // A tab bar made in code with no attributes, fed its data directly instead of from the
        // assets.
        LTabBar tabBar = new LTabBar(activity, null);
        // Empty strings as a parser on the device makes them: a new object each.
        String empty = new String();
        // getJsonParams returns the first tab's URL even though the background is empty, orange is
        // no name Color.parseColor accepts, and both icon URLs are empty.
        assertEquals(PAGE + "#home", tabBar.getJsonParams(new JSONObject().put("footer", new JSONObject()
                .put("background_color", empty).put("font_color", "orange")
                .put("url", new JSONArray().put(PAGE + "#home").put(PAGE + "#news"))
                .put("label", new JSONArray().put("Home").put(empty))
                .put("icon_url", new JSONArray().put(empty).put(empty)))));
        tabBar.setupView(activity);
        assertNotNull(tabBar.findViewWithTag(0));
        // Only the first tab gets a view; the second, whose label is empty, is dropped, so tag 1
        // finds nothing.
        assertNull(tabBar.findViewWithTag(1));
    }

    @Test
    public void headerKeepsColorsItCannotReadAndWorksWhenMadeInCode() throws Exception {
        startApp();
        ((LTitleView) header()).getJsonParams(new JSONObject().put("header", new JSONObject()
                .put("title", "Plain").put("font_color", "orange").put("background_color", "#ff0000")));
        // The title and the readable red background apply although the font color orange can't be
        // parsed.
        assertEquals("Plain", Device.text(activity, R.id.tv_title));
        assertEquals(Color.RED, ((ColorDrawable) header().getBackground()).getColor());

        // Made with only a context, the header still inflates its layout, so setTitle reaches
        // tv_title.
        LTitleView made = new LTitleView(activity);
        made.setTitle("Made");
        assertEquals("Made", ((TextView) made.findViewById(R.id.tv_title)).getText());
    }

    @Test
    public void backButtonGoesBackOnlyWithHistory() throws Exception {
        startApp();
        Button back = activity.findViewById(R.id.btnBack);
        back.performClick();
        // With only the launch page in the history, a tap must not call goBack.
        assertEquals(0, shadowOf(Device.webView(activity)).getGoBackInvocations());
        tapTab(1);
        Device.pageLoaded(activity);
        back.performClick();
        assertEquals(1, shadowOf(Device.webView(activity)).getGoBackInvocations());
        // The second page load added a history entry, so the tap goes back once and the web view
        // returns to the first tab's URL.
        assertEquals(PAGE + "#home", Device.webView(activity).getOriginalUrl());
    }

    @Test
    public void messagesRefreshTheBackButton() throws Exception {
        startApp();
        View back = activity.findViewById(R.id.btnBack);
        // At start the back button is invisible.
        assertEquals(View.INVISIBLE, back.getVisibility());
        tapTab(1);
        Device.pageLoaded(activity);
        // It turns visible after the second page's events, once the history holds two entries.
        assertEquals(View.VISIBLE, back.getVisibility());
    }

    @Test
    public void setHeaderRestylesAndShowsTheHeader() throws Exception {
        startApp();
        // The arguments are title, font color and background color; the call answers with status
        // OK.
        assertEquals(PluginResult.Status.OK.ordinal(), run("setHeader", "Hello", "#000000", "#ff0000").results.get(0).getStatus());
        assertEquals("Hello", Device.text(activity, R.id.tv_title));
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.tv_title)).getCurrentTextColor());
        assertEquals(Color.RED, ((ColorDrawable) header().getBackground()).getColor());

        run("hideHeader");
        run("setHeader", "Again", "#ffffff", "#00ff00");
        // A hidden header is shown again by setHeader, and the web view's top margin returns to
        // the header height.
        assertEquals(View.VISIBLE, header().getVisibility());
        assertEquals(LBUtil.dip2px(activity, 45f), webViewParams().topMargin);
        assertEquals("Again", Device.text(activity, R.id.tv_title));
        assertTrue(headerShowed());
    }

    @Test
    public void setHeaderBuildsHeaderOnlyLayoutWhenNoneWasBuilt() throws Exception {
        activity = Device.start(NoDataActivity.class).get();
        // Started without data, so no header exists until setHeader builds one.
        run("setHeader", "Built", "#ffffff", "#0000ff");
        assertEquals("Built", Device.text(activity, R.id.tv_title));
        assertEquals(LBUtil.dip2px(activity, 45f), webViewParams().topMargin);
        assertTrue(headerShowed());

        run("hideHeader");
        assertEquals(View.GONE, header().getVisibility());
        // Hiding sets the header GONE, not INVISIBLE, and drops the web view's top margin to 0.
        assertEquals(0, webViewParams().topMargin);
        assertFalse(headerShowed());

        run("setHeader", "Shown", "#ffffff", "#0000ff");
        assertEquals(View.VISIBLE, header().getVisibility());
        assertEquals("Shown", Device.text(activity, R.id.tv_title));
        assertTrue(headerShowed());
    }

    @Test
    public void hideHeaderKeepsTheTabBar() throws Exception {
        startApp();
        run("hideHeader");
        assertEquals(View.GONE, header().getVisibility());
        assertEquals(0, webViewParams().topMargin);
        assertFalse(headerShowed());
        tapTab(1);
        // With the header hidden, the tab bar still works and a tap loads its tab's URL.
        assertEquals(PAGE + "#news", Device.loadedUrl(activity));
    }

    @Test
    public void setBackIconColorSwapsTheIcon() throws Exception {
        startApp();
        Device.Answers answers = run("setBackIconColor", "black");
        // The answer is the string true when the icon was swapped.
        assertEquals("true", answers.results.get(0).getMessage());
        Button back = activity.findViewById(R.id.btnBack);
        // Robolectric records the resource each drawable was created from, which tells the black
        // and gray icons apart.
        assertEquals(R.drawable.back_black, shadowOf(back.getCompoundDrawables()[0]).getCreatedFromResId());
        run("setBackIconColor", "gray");
        assertEquals(R.drawable.back_gray, shadowOf(back.getCompoundDrawables()[0]).getCreatedFromResId());

        run("hideHeader");
        // While the header is hidden, the call answers false.
        assertEquals("false", run("setBackIconColor", "white").results.get(0).getMessage());
    }

    @Test
    public void unknownActionIsReportedUnknown() throws Exception {
        startApp();
        Device.Answers answers = new Device.Answers(activity);
        // An unknown action makes execute return false and sends no answer of its own.
        assertFalse(Device.plugin(activity).execute("noSuchAction", new JSONArray(), answers));
        assertTrue(answers.results.isEmpty());
    }

    @Test
    public void pluginMadeAfterStopBuildsTheNavigationAgain() throws Exception {
        ActivityController<MainActivity> controller = Device.start(MainActivity.class);
        activity = controller.get();
        View tabBar = activity.findViewById(R.id.tabBar);
        tapTab(1);
        // Before any stop, a tap reuses the tab bar built at start.
        assertSame(tabBar, activity.findViewById(R.id.tabBar));

        controller.pause().stop().restart().start().resume();
        tapTab(1);
        // After stop and restart the navigation is built again: a new tab bar, and the first tab's
        // URL loaded though tab 1 was tapped before.
        assertNotSame(tabBar, activity.findViewById(R.id.tabBar));
        assertEquals(PAGE + "#home", Device.loadedUrl(activity));
    }

    /** A web server on 127.0.0.1 that answers each path with its body. */
    private static HttpServer serve(String[] paths, byte[][] bodies) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int i = 0; i < paths.length; i++) {
            byte[] body = bodies[i];
            server.createContext(paths[i], exchange -> {
                // Each context answers 200 with a fixed Content-Length equal to its body's length.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    @Test
    public void tabIconsComeFromTheirUrls() throws Exception {
        startApp();
        // The served icon is one of the app's own PNG resources.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/back_gray.png"));
        HttpServer server = serve(new String[] {"/home.png"}, new byte[][] {png});
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        LTabBar tabBar = new LTabBar(activity, null);
        try {
            tabBar.getJsonParams(new JSONObject().put("footer", new JSONObject()
                    .put("background_color", "#ffffff").put("font_color", "#888888")
                    .put("url", new JSONArray().put(PAGE))
                    .put("label", new JSONArray().put("Home"))
                    .put("icon_url", new JSONArray().put(base + "/home.png"))));
            tabBar.setupView(activity);
        } finally {
            // The server stops right after setupView and the icon is read without settling, so
            // setupView must fetch and set the icon before it returns.
            server.stop(0);
        }
        ImageView icon = tabBar.findViewWithTag("image_0");
        // The icon's drawable is expected to hold a bitmap 48 pixels wide, decoded from the served
        // bytes.
        assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void sendRequestReturnsTheBodyOrNull() throws Exception {
        startApp();
        HttpServer server = serve(new String[] {"/nav", "/text"}, new byte[][] {
                "{\"title\":\"Cainiao\"}".getBytes(StandardCharsets.UTF_8), "plain".getBytes(StandardCharsets.UTF_8)});
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        LBuilderNavigation plugin = Device.plugin(activity);
        try {
            // A JSON object body comes back parsed; the plain body instead makes sendRequest throw
            // JSONException rather than return null.
            assertEquals("Cainiao", plugin.sendRequest(base + "/nav").getString("title"));
            try {
                plugin.sendRequest(base + "/text");
                throw new AssertionError("a body that is no JSON object throws");
            } catch (JSONException expected) {
            }
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails, and sendRequest answers null.
        assertNull(plugin.sendRequest(base + "/nav"));
    }
}
