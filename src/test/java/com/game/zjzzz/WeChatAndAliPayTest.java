/*
 * Checks the WeChat and Alipay paths: registration, login, sharing, pay and the signed Alipay
 * order. A WeChat package is installed before registering so the SDK treats WeChat as present and
 * hands each request to it as an activity start, whose extras the tests read back. WeChat's
 * answers are given by calling onResp on the entry activities directly; each must end in a Unity
 * message and, for the kinds they handle, a finishing activity. The Alipay tests wait on the real
 * pay thread by idling the main looper until the activity finishes.
 */
package com.game.zjzzz;

import static com.game.zjzzz.MainActivityTest.pngBytes;
import static com.game.zjzzz.MainActivityTest.unityMessages;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.game.zjzzz.alipay.AliPayActivity;
import com.game.zjzzz.wxapi.WXEntryActivity;
import com.game.zjzzz.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatAndAliPayTest {
    private MainActivity activity;

    @Before
    public void startWithWeChatInstalled() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        // Installing this package before RegisterWeiXin makes WeChat present for registration and
        // for every later send in the test.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        activity.RegisterWeiXin("wx0123456789", "secret");
    }

    /** The request that the WeChat SDK handed to the WeChat app. */
    private static Bundle sentToWeChat(Activity from) {
        // Each SDK send shows up as an activity start into the WeChat package, with the request's
        // fields in its extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    private static String lastMessage() {
        List<String> sent = unityMessages();
        return sent.get(sent.size() - 1);
    }

    private static int thumbWidth(Bundle request) {
        // The thumbnail must decode 150 high; callers check the width too, and both expect 150x150
        // whatever the source's aspect, so 400x300 also becomes 150x150.
        byte[] thumb = request.getByteArray("_wxobject_thumbdata");
        Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(150, bitmap.getHeight());
        return bitmap.getWidth();
    }

    @Test
    public void weChatRegistration() throws Exception {
        assertEquals("wx0123456789", Constants.APP_ID);
        assertEquals("secret", Constants.APP_SECRET);
        assertNotNull(Constants.wx_api);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Registration's first broadcast is the register action; unregistering later adds the
        // unregister action at the end of the list.
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", broadcasts.get(0).getAction());
        assertTrue(activity.isWXAppInstalled());
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // OpenWeiXin needs a launcher activity in the WeChat package, added here by component
        // together with a MAIN/LAUNCHER filter.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, main);
        activity.OpenWeiXin();
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        activity.unregisterWXApp();
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_UNREGISTER",
                broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void weChatLogin() {
        activity.StartWeiXin();
        // Login sends an auth request with scope snsapi_userinfo.
        assertEquals("snsapi_userinfo", sentToWeChat(activity).getString("_wxapi_sendauth_req_scope"));

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "081AbCdE";
        // A successful answer forwards the code to ReceiveWechatLoginCode and finishes the entry
        // activity.
        entry.onResp(resp);
        assertEquals("GameManager.ReceiveWechatLoginCode 081AbCdE", lastMessage());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void loginAnswersOtherThanOkSendNoCode() {
        int sent = unityMessages().size();
        // Denied, cancelled and common errors each finish the activity without any Unity message,
        // which the unchanged count confirms.
        for (int errCode : new int[] {BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM}) {
            WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = errCode;
            entry.onResp(resp);
            assertTrue(entry.isFinishing());
        }
        assertEquals(sent, unityMessages().size());
    }

    @Test
    public void weChatShareText() {
        activity.ShareTextWithWeChat("come and play");
        Bundle request = sentToWeChat(activity);
        assertEquals("come and play", request.getString("_wxtextobject_text"));
        // ShareTextWithWeChat goes to scene 0, while WXShareText takes the scene as given.
        assertEquals(0, request.getInt("_wxapi_sendmessagetowx_req_scene"));

        activity.WXShareText("to the timeline", 1);
        assertEquals(1, sentToWeChat(activity).getInt("_wxapi_sendmessagetowx_req_scene"));

        // An empty text and a null text send nothing.
        activity.ShareTextWithWeChat("");
        activity.WXShareText(null, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void weChatShareImage() {
        activity.ShareImgWithWeChat(pngBytes(400, 300));
        Bundle request = sentToWeChat(activity);
        assertEquals(150, thumbWidth(request));
        assertNotNull(request.getByteArray("_wximageobject_imageData"));
        assertEquals(0, request.getInt("_wxapi_sendmessagetowx_req_scene"));

        // The circle variant uses scene 1, and WXShareImage passes its scene argument straight
        // through, here 2.
        activity.ShareImgWithWeChatCircle(pngBytes(400, 300));
        assertEquals(1, sentToWeChat(activity).getInt("_wxapi_sendmessagetowx_req_scene"));
        activity.WXShareImage(pngBytes(400, 300), 2);
        assertEquals(2, sentToWeChat(activity).getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    @Test
    public void weChatSharePage() {
        // The page URL and title go into the request, and the 300x300 image becomes a 150x150
        // thumbnail.
        activity.ShareAPPWithWeChat("Mahjong", "join my room", "https://game.example/r/12", pngBytes(300, 300));
        Bundle request = sentToWeChat(activity);
        assertEquals("https://game.example/r/12", request.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("Mahjong", request.getString("_wxobject_title"));
        assertEquals(150, thumbWidth(request));
        assertEquals(0, request.getInt("_wxapi_sendmessagetowx_req_scene"));

        activity.ShareAPPWithWeChatCircle("Mahjong", "join", "https://game.example/", pngBytes(300, 300));
        assertEquals(1, sentToWeChat(activity).getInt("_wxapi_sendmessagetowx_req_scene"));
        activity.WXShareWebPage("Mahjong", "join", "https://game.example/", pngBytes(300, 300), 1);
        assertEquals(1, sentToWeChat(activity).getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    private WXPayEntryActivity startWeChatPay(String orderId) {
        // WeChatPay starts WXPayEntryActivity in this package with the order id as the last
        // argument; that activity then sends the request to WeChat.
        activity.WeChatPay("wx0123456789", "1900000109", "wx2017033010242291fcfe0db70013231072", "Sign=WXPay",
                "5K8264ILTKCH16CQ2502SI8ZNMTM67VS", "1490840662", "C380BEC2BFD727A4B6845133519F3AD6", orderId);
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
        // The entry activity is built with the very intent WeChatPay started.
        return Robolectric.buildActivity(WXPayEntryActivity.class, pay).setup().get();
    }

    private static PayResp payResp(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void weChatPay() {
        WXPayEntryActivity payActivity = startWeChatPay("ORDER77");
        // prepayid is the third WeChatPay argument.
        assertEquals("wx2017033010242291fcfe0db70013231072", sentToWeChat(payActivity).getString("_wxapi_payreq_prepayid"));
        // ERR_OK sends PayCallBack with the order id and the result joined by '|', then finishes.
        payActivity.onResp(payResp(BaseResp.ErrCode.ERR_OK));
        assertEquals("GameManager.PayCallBack ORDER77|ERR_OK", lastMessage());
        assertTrue(payActivity.isFinishing());
    }

    @Test
    public void payAnswersOfWeChat() {
        WXPayEntryActivity cancelled = startWeChatPay("O1");
        cancelled.onResp(payResp(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("GameManager.PayCallBack O1|ERR_USER_CANCEL", lastMessage());
        WXPayEntryActivity failed = startWeChatPay("O2");
        failed.onResp(payResp(BaseResp.ErrCode.ERR_SENT_FAILED));
        assertEquals("GameManager.PayCallBack O2|ERR_SENT_FAILED", lastMessage());

        // A response that is not a PayResp sends only one PayObject.log message and leaves the
        // activity open.
        WXPayEntryActivity other = startWeChatPay("O3");
        int sent = unityMessages().size();
        SendAuth.Resp notPay = new SendAuth.Resp();
        other.onResp(notPay);
        assertEquals("PayObject.log 0", lastMessage());
        assertEquals(sent + 1, unityMessages().size());
        assertFalse(other.isFinishing());
    }

    private AliPayActivity startAliPay(String privateKey) throws InterruptedException {
        // The third argument is expected back as seller_id, and ALI42 as out_trade_no.
        activity.AliPay("2021000000000001", "2088000000000001", "2088000000000002", privateKey, "ALI42",
                "Gold", "100 gold", "6.00", "https://game.example/alipay/notify");
        AliPayActivity pay = Robolectric.buildActivity(AliPayActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Polls up to 600 times with 50 ms sleeps, about 30 seconds, idling the main looper so the
        // answer the worker thread posts can run, and stops as soon as the activity finishes.
        for (int i = 0; i < 600 && !pay.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return pay;
    }

    @Test
    public void aliPaySignsTheOrderAndAnswersUnity() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        List<String> before = unityMessages();
        // The private key is passed as base64 PKCS#8 with no line breaks.
        AliPayActivity pay = startAliPay(Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP));

        String order = null;
        for (String message : unityMessages().subList(before.size(), unityMessages().size())) {
            // The activity logs the finished order string to GameManager.Log; the last log
            // starting with app_id= is taken, since app_id sorts first.
            if (message.startsWith("GameManager.Log app_id=")) order = message.substring("GameManager.Log ".length());
        }
        Map<String, String> pairs = new TreeMap<>();
        for (String pair : order.split("&")) {
            String[] kv = pair.split("=", 2);
            // Split at the first '=' only, because values such as biz_content and the signature
            // may hold '='; decoding turns each value back into the text that was signed.
            pairs.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        String sign = pairs.remove("sign");
        assertEquals("alipay.trade.app.pay", pairs.get("method"));
        assertEquals("RSA2", pairs.get("sign_type"));
        assertTrue(pairs.get("biz_content").contains("\"out_trade_no\":\"ALI42\""));
        assertTrue(pairs.get("biz_content").contains("\"seller_id\":\"2088000000000002\""));
        // Rebuilding the signed text needs the pairs in key order without sign, joined by '&',
        // which the TreeMap and the removal provide.
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            content.append(content.length() == 0 ? "" : "&").append(pair.getKey()).append('=').append(pair.getValue());
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(content.toString().getBytes("UTF-8"));
        // Verifying with the public half proves the signature covers exactly those decoded pairs.
        assertTrue(verifier.verify(Base64.decode(sign, Base64.DEFAULT)));

        // Neither the Alipay app nor its servers are here, so the SDK answers a failure status.
        assertTrue(pay.isFinishing());
        assertEquals("GameManager.PayCallBack ALI42|ERR_SENT_FAILED", lastMessage());
    }

    @Test
    public void aliPayWithAKeyThatCannotSignFails() throws Exception {
        // A key that cannot sign fails before any pay thread starts, and the same failure answer
        // arrives.
        AliPayActivity pay = startAliPay("");
        assertTrue(pay.isFinishing());
        assertEquals("GameManager.PayCallBack ALI42|ERR_SENT_FAILED", lastMessage());
    }
}
