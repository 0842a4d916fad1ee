/*
 * Process-wide application object that holds state shared across screens: the WeChat API handle,
 * the cloud storage configuration, the current SketchData and related lists. onCreate first runs
 * closeAndroidPDialog, then creates and registers the WeChat API, builds QServiceCfg, and finally
 * configures and starts Bugly upgrade checking through setBeta. Other classes reach this state by
 * casting their Activity's getApplication() result, as the list adapter and CloudListItem do.
 */
package com.vallalio.base;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.vallalio.R;

import com.vallalio.activity.AboutActivity;
import com.vallalio.activity.BaseActivity;
import com.vallalio.activity.MainActivity;
import com.vallalio.bean.CloudListItem;
import com.vallalio.bean.SketchData;
import com.vallalio.cloud.QServiceCfg;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.ui.UILifecycleListener;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class VallaLioApplication extends Application {
	public static boolean isAdmin = false;
	public static final String APP_CHANNEL = "VallaLio";
	private static final String TAG = "OnUILifecycleListener";
	public static final String APP_ID = "YOUR_BUGLY_APP_ID";
	public static final String host = "https://app.example";

	public IWXAPI api;

	public String wx_pay_nonce_str;
	public String wx_pay_out_trade_no;

	/**
	 * Supplies the cloud and admin download directories that CloudListItem uses to build local
	 * file paths.
	 */
	public QServiceCfg qServiceCfg;

	public CloudListItem cloudItem;

	public ArrayList<SketchData> dataList;

	/**
	 * Does nothing when no SketchData has been set.
	 */
	public void saveRouteData(){
		if (sketchData != null) {
			sketchData.saveRouteData();
		}
	}

	private SketchData sketchData; // 绘图数据
	// 绘图数据
	public SketchData getData() {
		return sketchData;
	}
	// 设置绘图数据
	public void setSketchData(SketchData d) {
		// The previous SketchData is erased before it is replaced; if d is that same object, it is
		// erased and then kept.
		if (sketchData != null) {
			sketchData.erase();
		}
		sketchData = d;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		closeAndroidPDialog();

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");

		qServiceCfg = QServiceCfg.instance(this);

		//设置Bugly
		setBeta();
	}
	/**
	 * Every Beta option is set before the closing Bugly.init call, which starts Bugly with this
	 * configuration.
	 */
	private void setBeta(){
		//自动初始化
		Beta.autoInit 				= true;
		//自动检查更新开关
		Beta.autoCheckUpgrade 		= true;
		//关闭热更新
		Beta.enableHotfix 			= false;
		//延迟3秒启动更新动作
		Beta.initDelay 				= 3 * 1000;

		//设置通知栏大图标
		Beta.largeIconId 			= R.drawable.icon_map;
		//设置状态栏小图标
		Beta.smallIconId 			= R.drawable.icon_map;
		//设置更新弹窗默认展示的banner
		Beta.defaultBannerId 		= R.drawable.icon_map;
		//设置sd卡的Download文件夹中为存放目录
		Beta.storageDir 			= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		Beta.showInterruptedStrategy= true;
		//添加可显示弹窗的Activity
		Beta.canShowUpgradeActs.add(MainActivity.class);
		Beta.canShowUpgradeActs.add(AboutActivity.class);
		//设置更新时自定义更新UI
		Beta.upgradeDialogLayoutId 	= R.layout.upgrade_dialog;
		//自定义提示对话框布局
		Beta.tipsDialogLayoutId  	= R.layout.tips_dialog;

		// 自定义dialog布局
		Beta.upgradeDialogLifecycleListener = new UILifecycleListener<UpgradeInfo>() {

			// Assumes the upgrade_dialog layout holds an ImageView tagged beta_upgrade_banner; the
			// empty listener replaces any click action on it.
			@Override
			public void onCreate(Context context, View view, UpgradeInfo upgradeInfo) {
				// 横幅点击不做处理
				((ImageView) view.findViewWithTag("beta_upgrade_banner")).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}

			@Override
			public void onStart(Context context, View view, UpgradeInfo upgradeInfo) {
			}

			@Override
			public void onResume(Context context, View view, UpgradeInfo upgradeInfo) {
			}

			@Override
			public void onPause(Context context, View view, UpgradeInfo upgradeInfo) {
			}

			@Override
			public void onStop(Context context, View view, UpgradeInfo upgradeInfo) {
			}

			@Override
			public void onDestroy(Context context, View view, UpgradeInfo upgradeInfo) {
			}

		};

		Beta.upgradeStateListener = new UpgradeStateListener() {
			@Override
			public void onUpgradeSuccess(boolean isManual) {
			}

			// Failure, in-progress and download-complete events each show a short toast from a
			// string resource; success shows nothing.
			@Override
			public void onUpgradeFailed(boolean isManual) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.button_update_failed), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onUpgrading(boolean isManual) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.button_upgrading), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onDownloadCompleted(boolean b) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.button_update_download_completed), Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onUpgradeNoVersion(boolean b) {
				// The no-new-version toast appears only when the flag is true, so the other case
				// stays silent.
				if(b){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.button_update_no_version), Toast.LENGTH_SHORT).show();
				}
			}
		};

		Beta.autoDownloadOnWifi = true;
		Beta.canShowApkInfo = true;

		// 初始化Bugly
		BuglyStrategy strategy = new BuglyStrategy();
		strategy.setAppChannel(APP_CHANNEL);
		// The reported version joins name and code, e.g. name N and code C give "N.C".
		strategy.setAppVersion(BaseActivity.getVerName(this) + "." + BaseActivity.getVerCode(this));
		Bugly.init(getApplicationContext(), APP_ID, true, strategy);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Uses reflection on android.app.ActivityThread to set the mHiddenApiWarningShown field of the
	 * current thread object to true. Each reflective step sits in its own try, so a failure in the
	 * first does not skip the second. Failures only print a stack trace.
	 */
	public void closeAndroidPDialog(){
		try {
			Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
			Constructor<?> declaredConstructor = aClass.getDeclaredConstructor(String.class);
			declaredConstructor.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Class<?> cls = Class.forName("android.app.ActivityThread");  //获取类
			Method declaredMethod = cls.getDeclaredMethod("currentActivityThread"); //获取这个类的 currentActivityThread 方法
			declaredMethod.setAccessible(true); //获取访问权限
			// currentActivityThread is static, so it is invoked with a null receiver.
			Object activityThread = declaredMethod.invoke(null);
			Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown"); //获取 mHiddenApiWarningShown 属性
			mHiddenApiWarningShown.setAccessible(true); //获取安全访问权限
			mHiddenApiWarningShown.setBoolean(activityThread, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
