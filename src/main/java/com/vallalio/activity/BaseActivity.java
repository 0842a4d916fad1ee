/*
 * Base activity that adds a toast helper and static lookups of the app's own version name and code
 * from the package manager. If the package info can't be found, the lookups return an empty string
 * or zero.
 */
package com.vallalio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * Base of every screen; also reads the app's version from its package info.
 */
public class BaseActivity extends Activity {

	/**
	 * isLong selects Toast.LENGTH_LONG; otherwise the toast uses LENGTH_SHORT.
	 */
	public void showToast(String text, boolean isLong) {
		Toast.makeText(this, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
