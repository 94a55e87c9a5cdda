/*
 * Handles the WeChat SDK callback after a login request, logs the outcome, and passes the auth
 * code to Unity's GameManager when the result is OK. onCreate hands the launching intent to the
 * shared Constants.wx_api, which calls onResp, and the activity then closes.
 */
package com.game.zjzzz.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.game.zjzzz.Constants;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.unity3d.player.UnityPlayer;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Constants.wx_api is used without a null check, so it must be set before this activity
		// starts.
		Constants.wx_api.handleIntent(this.getIntent(), this);
	}
	
	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Log.i("Unity", "onResp ERR_AUTH_DENIED");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Log.i("Unity", "onResp ERR_USER_CANCEL ");
			break;
		case BaseResp.ErrCode.ERR_OK:
			Log.i("Unity", "onResp OK");
			// Only SendAuth responses carry a login code; other OK responses are only logged.
			if (resp instanceof SendAuth.Resp) {
				String code = ((SendAuth.Resp)resp).code;			
				
				Log.i("Unity", "onResp code = " + code);
				UnityPlayer.UnitySendMessage("GameManager", "ReceiveWechatLoginCode", code);
			}
			break;
		default:
			Log.i("Unity", "onResp default errCode " + resp.errCode);
			break;
		}
		// Runs for every errCode, so the activity never stays open after a response.
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
		
	}
	
}
