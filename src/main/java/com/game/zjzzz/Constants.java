/*
 * Static WeChat settings shared by the whole process; every reader sees whatever registration last
 * assigned.
 */
package com.game.zjzzz;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * WeChat's app id and secret and the API object; MainActivity.RegisterWeiXin sets them.
 */
public class Constants {
    public static String APP_ID = "";
    public static String APP_SECRET = "";
    public static IWXAPI wx_api;
}
