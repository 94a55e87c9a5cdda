/*
 * Runs one Alipay app payment per launch: the extras carry the order fields and a signing key,
 * which become a signed order string, and the outcome reaches Unity as one PayCallBack message
 * before the activity finishes. Signing happens on the main thread in onCreate, and a signing
 * failure answers at once without ever reaching the SDK. payV2 runs on its own thread, and its
 * status is handed back to the UI thread before the answer goes out. Each step is also logged to
 * GameManager.Log.
 */
package com.game.zjzzz.alipay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs the app-pay order that MainActivity.AliPay hands over, pays it through the Alipay SDK on a
 * worker thread, and sends "out_trade_no|ERR_..." to GameManager.PayCallBack.
 */
public class AliPayActivity extends Activity {

	/**
	 * The launch extras; payCallBack reads them again, so they must stay set for the life of the
	 * activity.
	 */
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.UnitySendMessage("GameManager","Log","AliPayActivity onCreate");
		bundle = getIntent().getExtras();
		UnityPlayer.UnitySendMessage("GameManager","Log",bundle.getString("out_trade_no"));

		final String orderInfo;
		try {
			orderInfo = buildOrderInfo();
		} catch (Exception e) {
			UnityPlayer.UnitySendMessage("GameManager","Log","AliPay sign failed: " + e);
			// Any exception while building or signing, such as a key that does not decode, answers
			// ERR_SENT_FAILED without starting the SDK.
			payCallBack("ERR_SENT_FAILED");
			return;
		}
		UnityPlayer.UnitySendMessage("GameManager","Log",orderInfo);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// payV2 blocks until the pay flow ends, which is why it runs on this worker thread
				// rather than the main thread.
				Map<String, String> result = new PayTask(AliPayActivity.this).payV2(orderInfo, true);
				final String status = result.get("resultStatus");
				// UnitySendMessage and finish run back on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnityPlayer.UnitySendMessage("GameManager","Log","AliPay resultStatus " + status);
						// Status 9000 maps to ERR_OK and 6001 to ERR_USER_CANCEL; any other
						// status, including a missing one, maps to ERR_SENT_FAILED.
						if ("9000".equals(status)) {
							payCallBack("ERR_OK");
						} else if ("6001".equals(status)) {
							payCallBack("ERR_USER_CANCEL");
						} else {
							payCallBack("ERR_SENT_FAILED");
						}
					}
				});
			}
		}).start();
	}

	private void payCallBack(String result) {
		// Each path calls this once, so Unity gets one answer per launch, and the activity then
		// finishes.
		UnityPlayer.UnitySendMessage("GameManager","PayCallBack",bundle.getString("out_trade_no") + "|" + result);
		finish();
	}

	/**
	 * The app-pay parameters, sorted by key, with sign: the base64 SHA256withRSA signature of the
	 * pairs joined with '&', made with privateKey (base64 PKCS#8). Values are URL-encoded.
	 */
	private String buildOrderInfo() throws Exception {
		JSONObject biz = new JSONObject();
		biz.put("out_trade_no", bundle.getString("out_trade_no"));
		biz.put("subject", bundle.getString("subject"));
		biz.put("body", bundle.getString("body"));
		biz.put("total_amount", bundle.getString("total_amount"));
		biz.put("seller_id", bundle.getString("sellerId"));
		biz.put("product_code", "QUICK_MSECURITY_PAY");

		// TreeMap keeps the keys in ascending order, which both strings below rely on: app_id,
		// biz_content, charset, method, notify_url, sign_type, timestamp, version.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("app_id", bundle.getString("appID"));
		params.put("method", "alipay.trade.app.pay");
		params.put("charset", "utf-8");
		params.put("sign_type", "RSA2");
		// Formatted in the device's default time zone.
		params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		params.put("version", "1.0");
		params.put("notify_url", bundle.getString("notify_url"));
		params.put("biz_content", biz.toString());

		StringBuilder content = new StringBuilder();
		StringBuilder order = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// content holds the raw text that gets signed; order holds the same pairs with
			// URL-encoded values for the SDK. A null value, such as an absent notify_url extra,
			// makes encode throw, and onCreate then takes the sign-failure path.
			content.append(e.getKey()).append('=').append(e.getValue()).append('&');
			order.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
		}
		// Only content loses its trailing '&'; order keeps it so sign can be appended directly.
		// For example, a=1&b=2& is signed as a=1&b=2, while the order ends a=1&b=2&sign=...
		content.setLength(content.length() - 1);

		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decode(bundle.getString("privateKey"), Base64.DEFAULT))));
		signer.update(content.toString().getBytes("UTF-8"));
		// NO_WRAP keeps line breaks out of the signature. It is then URL-encoded like the other
		// values, because base64 may hold '+', '/' and '='.
		String sign = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		return order.append("sign=").append(URLEncoder.encode(sign, "UTF-8")).toString();
	}
}
