/*
 * A bottom tab bar that builds one equal-width button per tab from the footer section of the
 * navigation JSON. getJsonParams fills parallel lists of labels, URLs and icon URLs, and setupView
 * then turns each entry into a vertical button holding an icon loaded through LBUtil.getHttpBitmap
 * and a text label. Buttons and their children are found again by tags: each button carries its
 * index as an Integer, and its children carry "image_" or "text_" plus that index. A click
 * recolors the tabs through setSelect and then hands the label, URL and index to the registered
 * OnItemMenuClickListener.
 */
package com.garverio.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LTabBar extends RelativeLayout {

    /**
     * Parallel lists: entry i of titleMenu, hrefList and iconNormalURL describe the same tab,
     * because addTabBar adds to all three or to none.
     */
    private ArrayList<String> titleMenu = new ArrayList();
    private ArrayList<String> hrefList = new ArrayList();
    private ArrayList<String> iconNormalURL = new ArrayList();
    private ArrayList<String> iconSelectURL = new ArrayList();
    /**
     * defaultColor colors unselected labels, selectColor colors the selected one, and bgColor
     * fills each button.
     */
    private int defaultColor = Color.GRAY;
    private int selectColor = Color.LTGRAY;
    private int bgColor = Color.WHITE;
    private OnItemMenuClickListener onItemMenuClickListener;

    private LinearLayout selectLineLayout;
    /**
     * Index of the selected tab, starting at the first; selectLineLayout is the button that holds
     * it.
     */
    private int selectTag = 0;

    public LTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs during inflation, before getJsonParams, so the lists are still empty and only a
        // blank white body is added; a later setupView adds the tab buttons in a second body.
        setupView(context);
    }

    public void setOnItemMenuClick(OnItemMenuClickListener listener) {
        this.onItemMenuClickListener = listener;
    }

    /**
     * Reads the footer object and returns the first entry of its url array, or null when the
     * footer or the url array is missing or empty. label and icon_url are read at the same indices
     * as url, so if either is shorter, the JSONException stops the loop after the tabs already
     * added, and the first URL is still returned.
     */
    public String getJsonParams(JSONObject json) {
        String firstPage = null;
        try {
            JSONObject footer = json.getJSONObject("footer");
            if (footer != null && footer.length() > 0) {
                String bgColor = footer.optString("background_color");
                if (bgColor != null && !bgColor.isEmpty()) {
                    // Calls the String overload defined below, which stores the color for the
                    // buttons rather than painting this view.
                    this.setBackgroundColor(bgColor);
                }
                String fontColor = footer.optString("font_color");
                if (fontColor != null && !fontColor.isEmpty()) {
                    this.setFontColor(fontColor);
                }

                JSONArray urls = footer.getJSONArray("url");
                JSONArray labels = footer.getJSONArray("label");
                JSONArray icons = footer.getJSONArray("icon_url");
                if (urls != null && urls.length() > 0) {
                    firstPage = urls.getString(0);
                    for (int i = 0; i < urls.length(); i++) {
                        String url = urls.getString(i);
                        this.addTabBar(labels.getString(i), icons.getString(i), url);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return firstPage;
    }

    /*
       * add tabbar attributes
       */
    public void addTabBar(String title, String iconUrl, String href) {
        // A tab without a label is skipped entirely, which keeps the three lists the same length.
        if (null == title || title.isEmpty()) {
            return;
        }
        titleMenu.add(title);
        hrefList.add(href);
        // An empty icon URL falls back to the built-in default icon address.
        if (null == iconUrl || iconUrl.isEmpty()) {
            iconNormalURL.add("http://www.assets.example/index/assets/images/plg_system.png");
        } else {
            iconNormalURL.add(iconUrl);
        }
    }

    public void setFontColor(String color) {
        if (color == null || color.isEmpty()) {
            return;
        }
        // An unknown color keeps the current one.
        try {
            defaultColor = Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void setBackgroundColor(String color) {
        if (color == null || color.isEmpty()) {
            return;
        }
        // Same rule as setFontColor: a color that cannot be parsed leaves bgColor unchanged.
        try {
            bgColor = Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void setupView(Context context) {

        // Each call adds a new full-size white body to this view, and the buttons go into it.
        LinearLayout linearBody = new LinearLayout(context);
        linearBody.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        linearBody.setBackgroundColor(Color.WHITE);
        this.addView(linearBody);

        if (this.titleMenu.size() >= 1) {
            for (int i = 0; i < this.titleMenu.size(); i++) {
                LinearLayout llBtn = new LinearLayout(context);
                // Width WRAP_CONTENT with weight 1 makes every button take an equal share of the
                // width, for example a quarter each for four tabs.
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.FILL_PARENT, 1.0f);
                llBtn.setLayoutParams(btnParams);
                llBtn.setGravity(Gravity.CENTER);
                llBtn.setOrientation(LinearLayout.VERTICAL);
                llBtn.setWeightSum(1.0f);
                llBtn.setBackgroundColor(bgColor);
                // The Integer index tag is what click handling and findViewWithTag(selectTag) use
                // to map a button back to its list entries.
                llBtn.setTag(i);


                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LBUtil.dip2px(context, 26f), LBUtil.dip2px(context, 26f));
                iconParams.setMargins(0, 2, 0, 0);
                ImageView ivIcon = new ImageView(context);
                ivIcon.setLayoutParams(iconParams);
                Bitmap icBitmap = null;
                // The icon is fetched on the calling thread; an exception and a null bitmap both
                // fall back to the default icon.
                try {
                    icBitmap = LBUtil.getHttpBitmap(this.iconNormalURL.get(i));
                } catch (Exception e) {
                    icBitmap = LBUtil.getHttpBitmap("http://www.assets.example/index/assets/images/plg_system.png");
                }
                if (null == icBitmap) {
                    icBitmap = LBUtil.getHttpBitmap("http://www.assets.example/index/assets/images/plg_system.png");
                }
                ivIcon.setImageBitmap(icBitmap);
                ivIcon.setTag("image_" + i);
                llBtn.addView(ivIcon);

                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                tvParams.setMargins(0, 0, 0, 0);
                TextView mTab = new TextView(context);
                mTab.setText(this.titleMenu.get(i));
                mTab.setTextSize(14);
                mTab.setTextColor(defaultColor);
                mTab.setGravity(Gravity.CENTER);
                mTab.setLayoutParams(tvParams);
                mTab.setTag("text_" + i);
                llBtn.addView(mTab);

                llBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The highlight moves before the listener runs.
                        setSelect(v);
                        if (onItemMenuClickListener != null) {
                            int index = LBUtil.ObjectToInt(v.getTag());
                            String menuText = LTabBar.this.titleMenu.get(index);
                            String menuUrl = LTabBar.this.hrefList.get(index);
                            onItemMenuClickListener.onThisClick(menuText, menuUrl, index);
                        }
                    }
                });
                linearBody.addView(llBtn);
            }

            // Highlights the button whose tag matches selectTag, which is the first one unless
            // setSelect has changed it; the int is boxed to an Integer so that it equals the
            // button's tag.
            selectLineLayout = linearBody.findViewWithTag(selectTag);
            TextView tab0 = selectLineLayout.findViewWithTag("text_" + selectLineLayout.getTag());
            tab0.setTextColor(selectColor);
        }
    }

    private void setSelect(View view) {
        // Clicking the selected tab changes nothing. Otherwise, for example with tab 0 selected
        // and tab 2 clicked, tab 0's label returns to defaultColor and its icon is reloaded,
        // selectTag becomes 2, and tab 2's label takes selectColor with its icon reloaded. Both
        // icons come from iconNormalURL.
        if (selectTag != LBUtil.ObjectToInt(view.getTag())) {
            ImageView imgv1 = selectLineLayout.findViewWithTag("image_" + selectTag);
            Bitmap tmbitmap = LBUtil.getHttpBitmap(iconNormalURL.get(selectTag));
            tmbitmap = (null == tmbitmap) ? LBUtil.getHttpBitmap("http://www.assets.example/index/assets/images/plg_system.png") : tmbitmap;
            imgv1.setImageBitmap(tmbitmap);
            TextView tv1 = selectLineLayout.findViewWithTag("text_" + selectTag);
            tv1.setTextColor(defaultColor);

            selectTag = LBUtil.ObjectToInt(view.getTag());
            ImageView imgv = view.findViewWithTag("image_" + view.getTag());
            Bitmap tmbitmap2 = LBUtil.getHttpBitmap(iconNormalURL.get(LBUtil.ObjectToInt(view.getTag())));
            tmbitmap2 = (null == tmbitmap2) ? LBUtil.getHttpBitmap("http://www.assets.example/index/assets/images/plg_system.png") : tmbitmap2;
            imgv.setImageBitmap(tmbitmap2);
            TextView tv = view.findViewWithTag("text_" + view.getTag());
            tv.setTextColor(selectColor);
            // Kept so that the next switch can find the old tab's children inside it.
            selectLineLayout = (LinearLayout) view;
        }
    }


    /**
     * Receives the clicked tab's label, URL and index; LBuilderNavigation uses it to load the URL.
     */
    public interface OnItemMenuClickListener {
        void onThisClick(String menuText, String menuUrl, int index);
    }

}
