/*
 * Checks that LBUtil.getNavType maps which of header and footer are present to the codes 0 through
 * 3.
 */
package com.garverio.navigation;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class LBUtilTest {

    @Test
    public void navTypeFollowsHeaderAndFooter() throws Exception {
        // Only the keys' presence counts, so one placeholder object serves as both parts.
        JSONObject part = new JSONObject().put("title", "x");
        assertEquals(0, LBUtil.getNavType(new JSONObject().put("header", part).put("footer", part)));
        assertEquals(1, LBUtil.getNavType(new JSONObject().put("header", part)));
        assertEquals(2, LBUtil.getNavType(new JSONObject().put("footer", part)));
        assertEquals(3, LBUtil.getNavType(new JSONObject()));
    }
}
