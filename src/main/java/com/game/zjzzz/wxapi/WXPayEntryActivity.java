/*
 * Starts a WeChat Pay request from payment fields passed as intent extras, and reports the result
 * to Unity's GameManager as "OrderID|status". onCreate reads the extras, creates and registers an
 * IWXAPI for the given appId, copies the fields into a PayReq and sends it. The SDK returns the
 * result through handleIntent, in onCreate or onNewIntent, and that call reaches onResp. The
 * extras bundle is kept as a field because onResp needs its OrderID.
 */
package com.game.zjzzz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Set in onCreate; onNewIntent relies on it already being created.
	 */
	private IWXAPI wxApi;
	private Bundle bundle;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.UnitySendMessage("GameManager","Log","WXPayEntryActivity onCreate");
		// Every PayReq field, plus the OrderID used in callbacks, comes from this bundle.
		bundle = getIntent().getExtras();
		wxApi = WXAPIFactory.createWXAPI(this, bundle.getString("appId"), false); 
		wxApi.registerApp(bundle.getString("appId"));
		// The log is sent only when the SDK recognises the intent as one of its messages.
		if(wxApi.handleIntent(getIntent(), this)){
			UnityPlayer.UnitySendMessage("GameManager","Log","onCreate handleIntent true");
		}
		UnityPlayer.UnitySendMessage("GameManager","Log",bundle.getString("appId"));
		UnityPlayer.UnitySendMessage("GameManager","Log",bundle.getString("partnerId"));
		UnityPlayer.UnitySendMessage("GameManager","Log",bundle.getString("prepayId"));
		UnityPlayer.UnitySendMessage("GameManager","Log",bundle.getString("packageValue"));
		UnityPlayer.UnitySendMessage("GameManager","Log",bundle.getString("nonceStr"));
		UnityPlayer.UnitySendMessage("GameManager","Log",bundle.getString("timeStamp"));
		UnityPlayer.UnitySendMessage("GameManager","Log",bundle.getString("sign"));
		UnityPlayer.UnitySendMessage("GameManager","Log",bundle.getString("OrderID"));
		
		// OrderID is not copied into the request; it stays in the bundle only for the Unity
		// callback.
		PayReq request = new PayReq();
		request.appId = bundle.getString("appId");
		request.partnerId = bundle.getString("partnerId");
		request.prepayId = bundle.getString("prepayId");
		request.packageValue = bundle.getString("packageValue");
		request.nonceStr = bundle.getString("nonceStr");
		request.timeStamp = bundle.getString("timeStamp");
		request.sign = bundle.getString("sign");
		wxApi.sendReq(request);
	} 

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this result intent rather than the original
		// launch intent.
		setIntent(intent);
		if(wxApi.handleIntent(intent, this)){
			UnityPlayer.UnitySendMessage("GameManager","Log","onNewIntent handleIntent true");
		}
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		UnityPlayer.UnitySendMessage("PayObject", "log",String.valueOf(resp.errCode));
		// Only pay responses are handled, and only they finish the activity.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				// With OrderID "A1" the message is "A1|ERR_OK".
				UnityPlayer.UnitySendMessage("GameManager","PayCallBack",bundle.getString("OrderID") + "|" + "ERR_OK");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				UnityPlayer.UnitySendMessage("GameManager","PayCallBack",bundle.getString("OrderID") + "|" + "ERR_USER_CANCEL");
				break;
			case BaseResp.ErrCode.ERR_SENT_FAILED:
				UnityPlayer.UnitySendMessage("GameManager","PayCallBack",bundle.getString("OrderID") + "|" + "ERR_SENT_FAILED");
				break;
			}
			// Other pay error codes send no PayCallBack, but the activity still finishes.
			finish();
		}
	}
	
}
