/*
 * About screen: it shows the app version, copies contact strings to the clipboard, opens a mail
 * composer and asks Bugly to check for an upgrade. When VallaLioApplication.isAdmin is set,
 * tapping the version sends a WeChat login request through the shared IWXAPI. payWX starts a
 * WeChat payment: it builds a trade number, asks the server for a prepay order, stores the trade
 * number and nonce on the application and sends a PayReq, and WXPayEntryActivity later reads those
 * stored values to query the result. The two static helpers build random ids.
 */
package com.vallalio.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.vallalio.R;

import com.vallalio.base.VallaLioApplication;
import com.vallalio.base.OkHttpUtils;
import com.tencent.bugly.beta.Beta;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

    private TextView tv_hint;

    private TextView tv_version;
    private LinearLayout ll_wx;
    private LinearLayout ll_email;
    private LinearLayout ll_qq;

    private ImageView tv_update;

    private ImageView tv_back;

    /**
     * Application object that holds the IWXAPI and the payment fields shared with
     * WXPayEntryActivity.
     */
    public VallaLioApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        app = (VallaLioApplication) getApplication();

        tv_back = findViewById(R.id.tv_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tv_update = findViewById(R.id.tv_update);
        tv_update.setVisibility(View.VISIBLE);
        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts Bugly's upgrade check each time the update icon is tapped.
                Beta.checkUpgrade(true,false);
            }
        });

        tv_hint = findViewById(R.id.tv_hint);

        tv_version = findViewById(R.id.tv_version);        
        // Example: with version name "1.2" and version code 5, the label reads the about_version
        // string followed by "V1.2.5".
        tv_version.setText(getResources().getString(R.string.about_version) + "V" + getVerName(this) + "." + getVerCode(this));
        tv_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps by non-admin users do nothing.
                if(VallaLioApplication.isAdmin) {
                    getUserInfo();
                }
            }
        });

        ll_wx = findViewById(R.id.ll_wx);
        ll_email = findViewById(R.id.ll_email);
        ll_qq = findViewById(R.id.ll_qq);

        // Each view gets its own listener instance, and the listener picks its action by view id.
        ll_wx.setOnClickListener(new MyOnClickListener());
        ll_email.setOnClickListener(new MyOnClickListener());
        ll_qq.setOnClickListener(new MyOnClickListener());
    }

    /**
     * 微信公众号、QQ群和邮件三项的点击事件监听器
     *
     */
    private class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The WeChat and QQ rows copy different string resources, each with its own hint, and
            // the email row opens the mail composer.
            switch (v.getId()) {
                case R.id.ll_wx:
                    onClickCopy(getResources().getString(R.string.about_weixin_copy), getResources().getString(R.string.about_weixin_hint));
                    break;
                case R.id.ll_qq:
                    onClickCopy(getResources().getString(R.string.about_qq_group_copy), getResources().getString(R.string.about_qq_group_hint));
                    break;
                case R.id.ll_email:
                    sendTo();
                    break;
                default:
                    break;
            }
        }
    }

    private void getUserInfo() {
        // Stops with a toast ("WeChat client not installed yet") before any request is built.
        if(!app.api.isWXAppInstalled()) {
            showToast("还未安装微信客户端",true);
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        // sendReq only hands the request to the WeChat client; no result comes back through this
        // method.
        app.api.sendReq(req);
    }

    /**
     * Returns the random UUID's 36-character text with its four dashes removed, so the result is
     * 32 hex characters.
     */
    public static String GetGUID() {
        UUID uuid = UUID.randomUUID();
        String strGUID = uuid.toString();
        strGUID = strGUID.replace("-", "");
        return strGUID;
    }

    public static String getSerialIdByUUId() {
        UUID uuid = UUID.randomUUID();
        String strunid = uuid.toString();
        // The absolute value of an int has at most 10 digits, so %012d below always pads it with
        // leading zeros.
        int iHashCode = strunid.hashCode();
        if (iHashCode < 0) {
            iHashCode = -iHashCode;
        }

        // The timestamp uses local time and has 14 digits.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String nowdate = simpleDateFormat.format(new Date());
        nowdate = nowdate + "1";

        // Builds a 27-character id: 14 timestamp digits, a literal "1", then the hash padded to 12
        // digits. For example, a hash of -123456789 becomes 123456789, which is written as
        // 000123456789.
        return nowdate + String.format("%012d", iHashCode);
    }

    private void payWX() {
        // Shows a toast and makes no server call when WeChat is missing.
        if(!app.api.isWXAppInstalled()) {
            showToast("还未安装微信客户端",true);
            return;
        }
        String payoutpath = "https://api.example" + "/weapp/weixinpay";
        // The trade number is stored before the request so that WXPayEntryActivity can find it
        // after paying.
        app.wx_pay_out_trade_no = getSerialIdByUUId();
        payoutpath = payoutpath + "?orderId=" +app.wx_pay_out_trade_no ;
        payoutpath = payoutpath + "&orderRate=" + "1";
        final String payoutpath_final = payoutpath;

        Toast.makeText(this, "获取订单中...", Toast.LENGTH_SHORT).show();
        OkHttpUtils okhttputils = new OkHttpUtils();
        okhttputils.get(payoutpath_final);
        okhttputils.setOnOKHttpGetListener(new OkHttpUtils.OKHttpGetListener() {
            @Override
            public void success(String response) {
                Log.v("vallalio", response);
                try {
                    JSONObject json = new JSONObject(response);
                    // A retcode key means the server refused the order; no payment is started.
                    if (json.has("retcode")) {
                        Log.d("PAY_GET", "返回错误" + json.getString("retmsg"));
                        Toast.makeText(AboutActivity.this, "返回错误" + json.getString("retmsg"), Toast.LENGTH_SHORT).show();
                    } else {
                        // Copies the server's prepay fields into the PayReq; a missing key throws,
                        // the catch shows a toast, and sendReq is never reached.
                        PayReq request = new PayReq();
                        request.appId = json.getString("appid");
                        request.partnerId = json.getString("mch_id");
                        request.prepayId = json.getString("prepay_id");
                        request.nonceStr = json.getString("nonce_str");
                        // The nonce is kept on the application for the later result query in
                        // WXPayEntryActivity.
                        app.wx_pay_nonce_str = request.nonceStr;
                        request.timeStamp = json.getString("time_stamp");
                        request.packageValue = json.getString("package_value");
                        request.sign = json.getString("sign");
                        request.extData = "app data";

                        Toast.makeText(AboutActivity.this, "正常调起支付", Toast.LENGTH_SHORT).show();
                        // The payment outcome comes back through WXPayEntryActivity.onResp, not to
                        // this listener.
                        app.api.sendReq(request);
                    }
                } catch (Exception e) {
                    Log.e("PAY_GET", "异常：" + e.getMessage());
                    Toast.makeText(AboutActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void error(String error) {
                Log.v("PAY_GET", "服务器请求错误:" + error);
                Toast.makeText(AboutActivity.this, "服务器请求错误", Toast.LENGTH_SHORT).show();
            }
        });

    }


    public void sendTo(){
        try{
            // 调起系统发邮件界面
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:feedback@mail.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.about_email_extra_subject));
            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.about_email_extra_text));
            startActivity(intent);
        }catch(Exception e){
            Toast.makeText(this, getResources().getString(R.string.about_email_hint), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the clipboard's primary clip with the given text as plain text, then shows the hint
     * as a long toast.
     */
    public void onClickCopy(String clip, String hint) {
        // 获取系统剪贴板
        ClipboardManager clipboard = (ClipboardManager) AboutActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clipData = ClipData.newPlainText("Label", clip);
        clipboard.setPrimaryClip(clipData);
        Toast.makeText(this, hint, Toast.LENGTH_LONG).show();
    }
}
