/*
 * Receives the WeChat SDK's callback for a payment and shows its outcome. onCreate and onNewIntent
 * pass the launching intent to the shared IWXAPI kept on the application object, and the SDK then
 * calls onResp on this activity. A successful pay response makes showResult query the server with
 * the nonce and trade number stored on the application, and the trade state description it returns
 * is shown in tv_hint. Cancelled and failed payments show a toast and then a dialog with the error
 * code.
 */
package cn.vallalio.wxapi;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cn.vallalio.R;

import com.vallalio.activity.BaseActivity;
import com.vallalio.base.VallaLioApplication;
import com.vallalio.base.OkHttpUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	
	private final static String TAG = "WXPayEntryActivity";
	
	/**
	 * Starts empty and ends up showing either the server's trade state description or "支付失败"
	 * (payment failed).
	 */
	public TextView tv_hint;

	/**
	 * Shared application object that holds the IWXAPI and the nonce and trade number that
	 * showResult sends.
	 */
	public VallaLioApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.pay_result);
        tv_hint = findViewById(R.id.tv_hint);
        tv_hint.setText("");

        app = (VallaLioApplication) getApplication();

        // Reuses an IWXAPI already set on the application and creates one only when it is null, so
        // that onNewIntent later finds it set.
        if(app.api == null) {
            // 通过WXAPIFactory工厂获取IWXAPI的实例
            app.api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        }
        try {
            // handleIntent parses the intent and calls onReq or onResp on this handler; an
            // exception here is only printed and leaves the hint empty.
            app.api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() returning the newest intent when this activity instance is reused.
		setIntent(intent);
        app.api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.v(TAG,"onPayFinish, errCode = " + resp.errCode);
		// Responses of any other command type are ignored.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

		    if(resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // Both values come from the application, not from resp, so they must be stored
                // before the pay request is sent (AboutActivity.payWX stores them); if either is
                // unset, string concatenation puts the text "null" into the query.
                showResult(app.wx_pay_nonce_str,app.wx_pay_out_trade_no);
                Toast.makeText(this, "支付成功", Toast.LENGTH_LONG).show();
			} else {
                if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
                    Toast.makeText(this, "取消支付", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(this, "支付失败", Toast.LENGTH_LONG).show();
                }
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_tip);
				// The error code is turned into a string and formatted into the dialog message,
				// for example -2 for a user cancel.
				builder.setMessage(getString(R.string.pay_result_callback_msg, String.valueOf(resp.errCode)));
				builder.show();
			}
		}
	}

	/**
	 * Appends both values as query parameters to a GET request and reads the reply as JSON.
	 */
	private void showResult(String nonce_str,String out_trade_no) {

        String payoutpath = "https://api.example" + "/weapp/weixinquery";
        payoutpath = payoutpath + "?nonce_str=" + nonce_str;
        payoutpath = payoutpath + "&out_trade_no=" + out_trade_no;
        final String payoutpath_final = payoutpath;

        Toast.makeText(this, "获取结果中...", Toast.LENGTH_SHORT).show();
        OkHttpUtils okhttputils = new OkHttpUtils();
        okhttputils.get(payoutpath_final);
        okhttputils.setOnOKHttpGetListener(new OkHttpUtils.OKHttpGetListener() {
            @Override
            public void success(String response) {
                Log.v("vallalio", response);
                try {
                    JSONObject json = new JSONObject(response);
                    // A retcode key marks an error reported by the server, and retmsg gives its
                    // text.
                    if (json.has("retcode")) {
                        Log.d("PAY_GET", "返回错误" + json.getString("retmsg"));
                        Toast.makeText(WXPayEntryActivity.this, "返回错误" + json.getString("retmsg"), Toast.LENGTH_SHORT).show();
                        tv_hint.setText("支付失败");
                    } else {
                        // getString throws when a key is absent, so every field below must be
                        // present for trade_state_desc to be shown; if one is missing, the catch
                        // shows payment failed instead.
                        String return_code = json.getString("return_code");
                        String return_msg = json.getString("return_msg");
                        String appid = json.getString("appid");
                        String mch_id = json.getString("mch_id");
                        String nonce_str = json.getString("nonce_str");
                        String sign = json.getString("sign");

                        String result_code = json.getString("result_code");
                        String openid = json.getString("openid");
                        String is_subscribe = json.getString("is_subscribe");
                        String trade_type = json.getString("trade_type");
                        String total_fee = json.getString("total_fee");
                        String fee_type = json.getString("fee_type");
                        String bank_type = json.getString("bank_type");
                        String transaction_id = json.getString("transaction_id");
                        String out_trade_no = json.getString("out_trade_no");
                        String attach = json.getString("attach");
                        String time_end = json.getString("time_end");
                        String trade_state = json.getString("trade_state");
                        String cash_fee = json.getString("cash_fee");
                        String trade_state_desc = json.getString("trade_state_desc");

                        tv_hint.setText(trade_state_desc);
                    }
                } catch (Exception e) {
                    Log.e("PAY_GET", "异常：" + e.getMessage());
                    Toast.makeText(WXPayEntryActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    tv_hint.setText("支付失败");
                }
            }

            @Override
            public void error(String error) {
                // Transport errors only show a toast; tv_hint keeps whatever it showed before.
                Log.v("PAY_GET", "服务器请求错误:" + error);
                Toast.makeText(WXPayEntryActivity.this, "服务器请求错误", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
