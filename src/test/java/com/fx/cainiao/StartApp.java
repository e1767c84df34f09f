package com.fx.cainiao;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity on Robolectric, the Android device here, and prints what its
 * screen shows. Run with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Device.start(MainActivity.class).get();
        View header = activity.findViewById(R.id.layout_title);
        View tabBar = activity.findViewById(R.id.tabBar);
        StringBuilder screen = new StringBuilder("\n== screen of com.fx.cainiao.MainActivity\n");
        if (header != null && header.isShown()) {
            screen.append("header: ").append(Device.text(activity, R.id.tv_title)).append('\n');
        }
        if (tabBar != null && tabBar.isShown()) {
            screen.append("tabs:");
            for (int i = 0; tabBar.findViewWithTag("text_" + i) != null; i++) {
                screen.append(" [").append(((TextView) tabBar.findViewWithTag("text_" + i)).getText()).append(']');
            }
            screen.append('\n');
        }
        screen.append("web view: ").append(Device.loadedUrl(activity)).append('\n');
        System.out.println(screen);
    }
}
