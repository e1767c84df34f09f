/*
 * Builds a native header and tab bar around the Cordova web view and switches between layouts.
 * pluginInitialize runs initNavigation when LBUtil reports navigation as pending or after onStop
 * has run. initNavigation inflates activity_main, reads the nav JSON and calls initUI, which picks
 * a layout by the static NAV_TYPE: 0 is header and footer, 1 is header only, 2 is footer only and
 * 3 is the bare web view. Calls from JavaScript through execute then move between those states on
 * the UI thread: exeSetHeader adds the header (2 to 0, 3 to 1) and exeHideHeader removes it (0 to
 * 2, 1 to 3). Each move resizes the web view from the same 45 and 50 sizes passed to
 * LBUtil.dip2px.
 */
package com.garverio.navigation;

import android.app.Activity;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;

import com.fx.cainiao.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBuilderNavigation extends CordovaPlugin{

    /**
     * Layout state shared by all instances: 0 header and tab bar, 1 header only, 2 tab bar only, 3
     * web view alone. execute, onMessage and the exe methods read it, and the exe methods change
     * it.
     */
    private static int NAV_TYPE = 3;
    /**
     * Together with isNotchScreen this picks the web view height: the status bar height is
     * subtracted unless the screen is full screen and has no notch.
     */
    private static boolean isFullScreen = false;
    /**
     * Set by onStop so that the next pluginInitialize rebuilds the navigation; initNavigation
     * clears it again.
     */
    private static boolean usedNav = false;
    private static boolean isNotchScreen = false;

    private LTabBar tabBar;
    private LTitleView titleView;
    /**
     * URL of the first tab, or the page that was showing when exeSetHeader rebuilds the layout;
     * initNavigation loads it once the layout is built.
     */
    private String startPage;

    private CallbackContext callback = null;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // usedNav is static, so a flag set by onStop on one instance makes the next instance
        // rebuild as well.
        if (LBUtil.getInstance().isNavPending() || usedNav) {
            initNavigation();
        }
    }

    /**
     * Returns true for the four known actions and false otherwise, which Cordova treats as an
     * unknown action. The actions that change the UI post their work to the UI thread from a
     * short-lived thread and return at once; the exe methods send the callback result later.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean isok = true;
        if (action.equals("setHeader")) {
            String title = args.optString(0);
            String fontColor = args.optString(1);
            String bgColor = args.optString(2);
            // Missing arguments become empty strings through optString and are stored that way in
            // the header object.
            final JSONObject json = buildHeaderJson(title, fontColor, bgColor);
            new Thread() {
                public void run() {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            exeSetHeader(json, callbackContext);
                        }
                    });
                }
            }.start();
        } else if (action.equals("hideHeader")) {
            new Thread() {
                public void run() {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            exeHideHeader(callbackContext);
                        }
                    });
                }
            }.start();
        } else if (action.equals("isShowedHeader")) {
            // Reports true for types 0 and 1, the layouts that show the header, when a title view
            // exists.
            if (NAV_TYPE >= 0 && NAV_TYPE < 2 && titleView != null) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            } else {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
            }
        } else if (action.equals("setBackIconColor")) {
            final String color = args.optString(0);
            // Uses the same condition as isShowedHeader, so the color is applied only while a
            // header layout is active.
            if (NAV_TYPE >= 0 && NAV_TYPE < 2 && titleView != null) {
                new Thread() {
                    public void run() {
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                exeSetBackIconColor(color, callbackContext);
                            }
                        });
                    }
                }.start();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            } else {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
            }
        } else {
            isok = false;
        }
        return isok;
    }


    private void initNavigation() {
        final Activity activity = this.cordova.getActivity();
        LBUtil.hideBottomUIMenu(activity);

        // Navigation is built only when the lbuilderID preference is non-empty; when the
        // preference is absent, the default keeps this check passing.
        String lbUID = webView.getPreferences().getString("lbuilderID","130");
        if (null != lbUID && !lbUID.isEmpty()) {
            String fullScreen = webView.getPreferences().getString("Fullscreen","false");
            // Only the exact string "true" turns full screen on. The static flag is never reset to
            // false here, so it stays set for later calls.
            if (fullScreen.equals("true")) {
                isFullScreen = true;
            }
            isNotchScreen = LBUtil.hasNotchScreen(activity);
            LOG.e("", "------------------------isNotchScreen:"+isNotchScreen +" isFullScreen="+isFullScreen);
            try {
                // Installs the StrictMode policies before any layout work. The VM policy logs a
                // leaked closable or SQLite object.
                enableStrictMode();
                JSONObject json = LBUtil.getNavDataJson(activity);
                // Without nav data the method returns before the pending flag and usedNav are
                // cleared, so the next pluginInitialize tries again.
                if (json == null) {
                    return;
                }
                // The layout has to be inflated before the tab bar and title view can be found by
                // id; the setup methods then attach the web view to it through setupWebView.
                activity.setContentView(R.layout.activity_main);
                tabBar = activity.findViewById(R.id.tabBar);
                titleView = activity.findViewById(R.id.layout_title);
                NAV_TYPE = LBUtil.getNavType(json);
                initUI(activity, NAV_TYPE, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LBUtil.getInstance().setNavPending(false);
            usedNav = false;
            // Within this call only the tab-bar setups assign startPage, so layouts 1 and 3 load
            // no start page.
            if (null != startPage) {
                new Thread(new Runnable(){
                    public void run(){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The 100 ms sleep runs on the UI thread and pauses it briefly
                                // before the first tab's URL is loaded into the newly placed web
                                // view.
                                SystemClock.sleep(100);
                                LBuilderNavigation.this.webView.loadUrl(startPage);
                            }
                        });
                    }
                }).start();
            }
        }
    }


    /**
     * exeSetHeader passes 1 here before it sets NAV_TYPE.
     */
    public void initUI(Activity mainActivity,int navType,JSONObject json) throws JSONException {
        switch (navType) {
            case 0:
                setupNavNormal(mainActivity,json);
                break;
            case 1:
                setupNavHeaderOnly(mainActivity,json);
                break;
            case 2:
                setupNavFooterOnly(mainActivity,json);
                break;
            case 3:
                // Type 3 replaces the inflated layout with the bare web view, so neither header
                // nor tab bar is shown.
                mainActivity.setContentView(this.webView.getView());
                break;
            default:
                break;
        }
    }

    public void setupNavNormal(Activity mainActivity,JSONObject json) {
        this.titleView.getJsonParams(json);
        this.startPage = tabBar.getJsonParams(json);
        this.tabBar.setupView(mainActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // The header is 45 tall at the top and the tab bar is below it, so the web view starts 45
        // down and is 95 (45 + 50) shorter than the screen. For example, if dip2px gives 135 for
        // 45 and 285 for 95 on a 1920-pixel screen with a 72-pixel status bar, the height is 1635
        // in full screen without a notch and 1563 otherwise.
        if (isFullScreen && !isNotchScreen) {
            params.topMargin = LBUtil.dip2px(mainActivity, 45f);
            params.height = LBUtil.getScreenHeight(mainActivity) - LBUtil.dip2px(mainActivity, 95f);
        } else {
            params.topMargin = LBUtil.dip2px(mainActivity, 45f);
            params.height = LBUtil.getScreenHeight(mainActivity) - LBUtil.dip2px(mainActivity, 95f) - LBUtil.getStatusBarHeight(mainActivity);
        }
        this.setupWebView(mainActivity, params);
        // LBUtil.setFullScreen receives the flag read in initNavigation after the web view has
        // been placed.
        LBUtil.setFullScreen(isFullScreen,mainActivity);
        this.initTabBarEvents();
        this.initTitleEvents();
    }

    public void setupNavHeaderOnly(Activity mainActivity,JSONObject json) {
        this.titleView.getJsonParams(json);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // Header only: the web view height is the screen height minus 45, with no status bar
        // subtraction in either screen mode.
        params.topMargin = LBUtil.dip2px(mainActivity, 45f);
        params.height = LBUtil.getScreenHeight(mainActivity) - LBUtil.dip2px(mainActivity, 45f);
        this.setupWebView(mainActivity, params);
        this.initTitleEvents();
    }

    public void setupNavFooterOnly(Activity mainActivity,JSONObject json) {
        // getJsonParams must run before setupView, because setupView builds one button for each
        // tab that getJsonParams stored.
        this.startPage = tabBar.getJsonParams(json);
        this.tabBar.setupView(mainActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // Tab bar only: there is no top margin, and the height leaves room for the 50-tall tab
        // bar, minus the status bar unless the screen is full screen without a notch.
        params.topMargin = LBUtil.dip2px(mainActivity, 0f);
        if (isFullScreen && !isNotchScreen) {
            params.height = LBUtil.getScreenHeight(mainActivity) - LBUtil.dip2px(mainActivity, 50f);
        } else {
            params.height = LBUtil.getScreenHeight(mainActivity) - LBUtil.dip2px(mainActivity, 50f) - LBUtil.getStatusBarHeight(mainActivity);
        }

        this.setupWebView(mainActivity, params);
        this.initTabBarEvents();
    }

    /**
     * Wraps the web view in a new RelativeLayout sized by params and adds it over the current
     * content with addContentView. An Android view can have only one parent, so the web view is
     * first removed from its current parent; the cast assumes that parent is a RelativeLayout.
     */
    private void setupWebView(Activity mainActivity, RelativeLayout.LayoutParams params) {
        RelativeLayout webLayout = new RelativeLayout(mainActivity);
        if (this.webView.getView().getParent() != null) {
            ((RelativeLayout) this.webView.getView().getParent()).removeView(this.webView.getView());
        }
        webLayout.addView(this.webView.getView(), params);
        RelativeLayout.LayoutParams contentParam = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        mainActivity.addContentView(webLayout, contentParam);
    }

    private void initTabBarEvents() {
        tabBar.setOnItemMenuClick(new LTabBar.OnItemMenuClickListener() {
            @Override
            public void onThisClick(String menuText, String menuUrl, int index) {
                // Each tab click navigates the same web view to that tab's URL.
                LBuilderNavigation.this.webView.loadUrl(menuUrl);
            }
        });
    }

    private void initTitleEvents() {
        titleView.setBackBtnClick(new LTitleView.OnbackBtnClickListener() {
            @Override
            public void onThisClick() {
                // At the first page of the history the back button does nothing.
                if (LBuilderNavigation.this.webView.canGoBack())
                    LBuilderNavigation.this.webView.backHistory();
            }
        });
    }

    public void enableStrictMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Logs disk reads, disk writes and network access made on the calling thread, which is
            // the UI thread when initNavigation calls this.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
        }
    }

    /**
     * Fetches url synchronously through LBUtil, blocking the caller, and parses the body. A null
     * body gives null, and a body that is not a JSON object throws JSONException.
     */
    public JSONObject sendRequest(String url) throws JSONException {
        String result = LBUtil.getSyncBusiness(url);
        if (result == null) return null;
        return new JSONObject(result);
    }

    /**
     * Cordova passes plugin messages here. Whatever the message, this refreshes the header's back
     * button from canGoBack while layout 0 or 1 is active, looking the title view up by id if it
     * is still null. Returning null lets the message go on to other plugins.
     */
    @Override
    public Object onMessage(String id, Object data) {
        boolean canback = webView.canGoBack();
        if (NAV_TYPE == 0 || NAV_TYPE == 1) {
            if (titleView != null) {
                titleView.showBackwardView(1, canback);
            } else {
                titleView = this.cordova.getActivity().findViewById(R.id.layout_title);
                if (null != titleView)
                    titleView.showBackwardView(1, canback);
            }
        }
        return null;
    }

    @Override
    public void onStop() {
        usedNav = true;
    }

    public void exeSetHeader(JSONObject json, CallbackContext callbackContext) {
        Activity mainActivity = cordova.getActivity();
        try {
            // Cases 0 and 1 only reapply the header JSON. Case 2 shows the header over the tab-bar
            // layout and becomes 0, and case 3 becomes 1. Any exception, such as one from a null
            // title view, is reported as an ERROR result.
            switch (NAV_TYPE) {
                case 0:
                case 1:
                    titleView.getJsonParams(json);
                    break;
                case 2:
                    titleView.setVisibility(View.VISIBLE);
                    titleView.getJsonParams(json);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    // Uses the same sizes as setupNavNormal, so the web view ends up placed as in
                    // layout 0.
                    if (isFullScreen && !isNotchScreen) {
                        params.topMargin = LBUtil.dip2px(mainActivity, 45f);
                        params.height = LBUtil.getScreenHeight(mainActivity) - LBUtil.dip2px(mainActivity, 95f);
                    } else {
                        params.topMargin = LBUtil.dip2px(mainActivity, 45f);
                        params.height = LBUtil.getScreenHeight(mainActivity) - LBUtil.dip2px(mainActivity, 95f) - LBUtil.getStatusBarHeight(mainActivity);
                    }
                    webView.getView().setLayoutParams(params);
                    // The back-button listener is attached here because setupNavFooterOnly never
                    // ran initTitleEvents.
                    initTitleEvents();
                    NAV_TYPE = 0;
                    break;
                case 3:
                    if (titleView != null) {
                        // A title view hidden by exeHideHeader from layout 1 is shown again in
                        // place; the break inside this branch leaves the switch and skips the
                        // rebuild below.
                        if (titleView.getVisibility() == View.GONE) {
                            titleView.setVisibility(View.VISIBLE);
                            titleView.getJsonParams(json);
                            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                            params1.topMargin = LBUtil.dip2px(mainActivity, 45f);
                            params1.height = LBUtil.getScreenHeight(mainActivity) - LBUtil.dip2px(mainActivity, 45f);
                            webView.getView().setLayoutParams(params1);
                            NAV_TYPE = 1;
                            break;
                        }
                    }
                    // Otherwise, when there is no title view or it is not hidden, the layout is
                    // rebuilt. The current URL is kept in startPage, activity_main is inflated
                    // again, and initUI sets up layout 1, which moves the web view into the new
                    // content.
                    startPage = webView.getUrl();
                    mainActivity.setContentView(R.layout.activity_main);
                    titleView = mainActivity.findViewById(R.id.layout_title);
                    try {
                        initUI(mainActivity,1,json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Clearing the pending flag means this flag alone no longer triggers another
                    // initNavigation.
                    LBUtil.getInstance().setNavPending(false);
                    NAV_TYPE = 1;
                    break;
                default:
                    break;
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    public void exeSetBackIconColor(String color, CallbackContext callbackContext) {
        try {
            // Only layouts with a header change the icon; types 2 and 3 still report OK.
            switch (NAV_TYPE) {
                case 0:
                case 1:
                    titleView.setBackIcon(color);
                    break;
                default:
                    break;
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }

    public void exeHideHeader(CallbackContext callbackContext) {
        Activity mainActivity = cordova.getActivity();
        try {
            // Case 0 becomes 2, with the web view moved to the top and sized as in
            // setupNavFooterOnly. Case 1 becomes 3, with the web view taking the full screen
            // height. Types 2 and 3 are left as they are but still report OK. The title view is
            // set to GONE rather than removed, which lets exeSetHeader show it again in place.
            switch (NAV_TYPE) {
                case 0:
                    titleView.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    params.topMargin = LBUtil.dip2px(mainActivity, 0f);
                    if (isFullScreen && !isNotchScreen) {
                        params.height = LBUtil.getScreenHeight(mainActivity) - LBUtil.dip2px(mainActivity, 50f);
                    } else {
                        params.height = LBUtil.getScreenHeight(mainActivity) - LBUtil.dip2px(mainActivity, 50f) - LBUtil.getStatusBarHeight(mainActivity);
                    }
                    webView.getView().setLayoutParams(params);
                    NAV_TYPE = 2;
                    break;
                case 1:
                    titleView.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    params1.topMargin = LBUtil.dip2px(mainActivity, 0f);
                    // Full screen height with no status bar subtraction, as in setupNavHeaderOnly.
                    params1.height = LBUtil.getScreenHeight(mainActivity);
                    webView.getView().setLayoutParams(params1);
                    NAV_TYPE = 3;
                    break;
                default:
                    break;
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
    }


    /**
     * Produces an object whose "header" entry holds title, font_color and background_color;
     * exeSetHeader passes it to the title view's getJsonParams. If a put fails, the partly filled
     * object is still returned.
     */
    public JSONObject buildHeaderJson(String title, String fontColor, String bgColor) {
        JSONObject json = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("title", title);
            header.put("font_color", fontColor);
            header.put("background_color", bgColor);
            json.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
