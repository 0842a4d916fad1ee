/*
 * Drives the about screen, the WeChat pay result activity and the app's Bugly upgrade hooks under
 * Robolectric, checking what each one shows. Each test builds an activity with setup(), or calls a
 * callback directly, clicks views, and then reads back the latest toast, dialog, clipboard clip or
 * started intent through Robolectric's shadows. The app field and the per-test reset of the admin
 * flag and the network come from AppTestBase, so the VallaLioApplication.isAdmin value set here is
 * cleared before the next test.
 */
package com.vallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.vallalio.R;

import com.tencent.bugly.beta.Beta;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.vallalio.activity.AboutActivity;
import com.vallalio.base.VallaLioApplication;

import cn.vallalio.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The about screen, WeChat pay result and Bugly's update prompts. */
public class AboutPayUpdateTest extends AppTestBase {

    @Test
    public void aboutShowsVersionCopiesMailsUpdatesAndLogsIn() {
        // setup() runs create, start and resume, so the version text is already bound when it is
        // read. The expected value is the about_version string followed by a fixed version suffix.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(app.getString(R.string.about_version) + "V1.0.1",
                ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        // Copy actions are checked through the system clipboard. Each click replaces the primary
        // clip, so only item 0 of the latest clip is read.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        about.findViewById(R.id.ll_wx).performClick();
        assertEquals(app.getString(R.string.about_weixin_copy), clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals(app.getString(R.string.about_weixin_hint), ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.ll_qq).performClick();
        assertEquals(app.getString(R.string.about_qq_group_copy), clipboard.getPrimaryClip().getItemAt(0).getText());

        // checkActivities(true) makes startActivity fail for intents that no registered activity
        // resolves. The first email click, made before any mail app is registered, therefore ends
        // in the hint toast.
        shadowOf(app).checkActivities(true);
        about.findViewById(R.id.ll_email).performClick();
        assertEquals(app.getString(R.string.about_email_hint), ShadowToast.getTextOfLatestToast());
        // Registers a mail app that resolves a SENDTO mailto intent. The intent must match the one
        // the activity builds, so the second email click starts it and the next started intent
        // carries ACTION_SENDTO.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example")), mail);
        about.findViewById(R.id.ll_email).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(about).getNextStartedActivity().getAction());

        // The update click is only exercised and nothing is asserted, so it only has to run
        // without throwing.
        about.findViewById(R.id.tv_update).performClick();

        // For a non-admin the latest toast is still the email hint text. Once the static admin
        // flag is set, the same click takes the WeChat path and shows its own toast.
        about.findViewById(R.id.tv_version).performClick();
        assertEquals(app.getString(R.string.about_email_hint), ShadowToast.getTextOfLatestToast());
        // isAdmin is static. AppTestBase sets it back to false before each test, so this value
        // does not carry into other tests.
        VallaLioApplication.isAdmin = true;
        about.findViewById(R.id.tv_version).performClick();
        assertEquals("还未安装微信客户端", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a fresh pay result activity and hands it a PayResp that carries only an error code,
     * the way the WeChat SDK calls back. Callers check the outcome only through the toast and
     * dialog shadows.
     */
    private static WXPayEntryActivity payResult(int errCode) {
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        activity.onResp(resp);
        return activity;
    }

    @Test
    public void payResultBranches() throws Exception {
        // ERR_USER_CANCEL is -2 and ERR_COMM is -1 in the WeChat SDK, so those are the numbers
        // inside the expected dialog messages. Each error shows a toast and also an alert dialog.
        payResult(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        // getLatestAlertDialog returns the most recently created alert dialog, so each check has
        // to come right after its own payResult call.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.pay_result_callback_msg, "-2"),
                shadowOf(dialog).getMessage().toString());

        payResult(BaseResp.ErrCode.ERR_COMM);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.pay_result_callback_msg, "-1"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The order server is not rebuilt: the query fails and says so.
        payResult(BaseResp.ErrCode.ERR_OK);
        // The success branch answers asynchronously. The loop polls for up to 20 seconds, sleeping
        // 50 ms and draining the main looper each round so a posted toast can appear. If time runs
        // out, the assert below fails and shows the last toast.
        long end = System.currentTimeMillis() + 20000;
        while (!"服务器请求错误".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("服务器请求错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updatePromptsToastAndCustomDialogsCarryBuglysTags() {
        // Calls Bugly's upgrade state hooks directly, as Beta would, and reads the toast each one
        // shows. The boolean is Bugly's manual-check flag.
        Beta.upgradeStateListener.onUpgradeFailed(false);
        assertEquals(app.getString(R.string.button_update_failed), ShadowToast.getTextOfLatestToast());
        Beta.upgradeStateListener.onUpgrading(false);
        assertEquals(app.getString(R.string.button_upgrading), ShadowToast.getTextOfLatestToast());
        Beta.upgradeStateListener.onDownloadCompleted(false);
        assertEquals(app.getString(R.string.button_update_download_completed), ShadowToast.getTextOfLatestToast());
        // Comparing the toast count shows that a non-manual no-version result adds no toast. The
        // manual one shows the no-version string.
        int shown = ShadowToast.shownToastCount();
        Beta.upgradeStateListener.onUpgradeNoVersion(false);
        assertEquals(shown, ShadowToast.shownToastCount());
        Beta.upgradeStateListener.onUpgradeNoVersion(true);
        assertEquals(app.getString(R.string.button_update_no_version), ShadowToast.getTextOfLatestToast());

        // Inflates the custom upgrade layout that the app gives Beta and checks that it carries
        // the view tags Bugly looks up to fill the title, info, features and buttons. Each tag is
        // passed as the assert message, so a failure names the missing tag.
        LayoutInflater inflater = LayoutInflater.from(app);
        View upgrade = inflater.inflate(Beta.upgradeDialogLayoutId, null);
        for (String tag : new String[]{"beta_title", "beta_upgrade_info", "beta_upgrade_feature",
                "beta_cancel_button", "beta_confirm_button"}) {
            assertNotNull(tag, upgrade.findViewWithTag(tag));
        }
        View banner = upgrade.findViewWithTag("beta_upgrade_banner");
        // The app's dialog lifecycle onCreate hook has to attach a click listener to the banner
        // view found by its tag.
        Beta.upgradeDialogLifecycleListener.onCreate(app, upgrade, null);
        assertTrue(banner.hasOnClickListeners());
        // The tips dialog layout needs the message tag and has no banner.
        View tips = inflater.inflate(Beta.tipsDialogLayoutId, null);
        assertNotNull(tips.findViewWithTag("beta_tip_message"));
        assertNull(tips.findViewWithTag("beta_upgrade_banner"));
    }
}
