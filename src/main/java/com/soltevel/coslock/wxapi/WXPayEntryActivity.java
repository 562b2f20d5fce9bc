/*
 * Receives the WeChat Pay result while showing the wx_pay_result screen. For pay responses it
 * posts a PayEvent on EventBus with the order id from extData on success, shows a toast on a
 * general error or a cancel, and then finishes.
 */
package com.soltevel.coslock.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.soltevel.coslock.R;
import com.soltevel.coslock.bean.PayEvent;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_pay_result);
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		PayResp payResp = (PayResp) resp;
		String orderId = payResp.extData;
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				paySuccess(orderId);
				break;
			case BaseResp.ErrCode.ERR_COMM:
				Toast.makeText(this, "支付错误", Toast.LENGTH_SHORT).show();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				Toast.makeText(this, "订单已取消", Toast.LENGTH_SHORT).show();
				break;
			}
			// Reached for every pay response, including error codes with no case, which close
			// without a message.
			finish();
		}
	}
	private void paySuccess(String orderId) {
		EventBus.getDefault().post(new PayEvent(orderId));
	}
}
