/*
 * Presents a popup-style Activity with three share choices and reports the choice to its caller
 * only as a result code, returning the launching Intent unchanged. It reuses the photo picker's
 * layout and relabels its three buttons. An onClickIndex extra decides what the first button
 * means: a negative or missing index offers cloud sharing, and any other index offers sharing one
 * route.
 */
package com.vallalio.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.vallalio.R;

public class SharePopupWindow extends Activity{
	
	public static final int RESULT_CODE_ALL_ROUTE_SHARE = 100;// Result code for sharing multiple routes
	public static final int RESULT_CODE_ALL_MAP_SHARE = 200;// Result code for sharing the whole map
	public static final int RESULT_CODE_ONE_ROUTE_SHARE = 300;// Result code for sharing one route
	/**
	 * Returned when the first button is pressed and onClickIndex is negative, including when the
	 * extra is absent.
	 */
	public static final int RESULT_CODE_CLOUD_SHARE = 800;
	
	private LinearLayout layout;
	private Button all_route_share, all_map_share, one_route_share;
	private Intent intent;
	private int onClickIndex;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which would throw otherwise.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.select_pic_popup_window);
		intent = this.getIntent();
		// Defaults to -1 when absent: with no extra the first button returns 800, while an index
		// of 2 makes it return 300.
		onClickIndex = intent.getIntExtra("onClickIndex", -1);
		one_route_share = this.findViewById(R.id.btn_1);
		if(onClickIndex < 0){
			one_route_share.setVisibility(View.VISIBLE);
			one_route_share.setText(getResources().getString(R.string.share_to_cloud));
		}else{
			one_route_share.setVisibility(View.VISIBLE);
			one_route_share.setText(getResources().getString(R.string.share_one_route)); // 分享单条路线
		}
		all_route_share = this.findViewById(R.id.btn_2);
		all_route_share.setText(getResources().getString(R.string.share_multi_route));
		all_map_share = this.findViewById(R.id.btn_3);
		all_map_share.setText(getResources().getString(R.string.share_all_map));
		layout = findViewById(R.id.pop_layout);
		
		// 接口实现类
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
				
			}
		});
		all_route_share.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				// Each choice returns the Intent it was started with, so the caller can read back
				// the extras it sent, such as onClickIndex.
				setResult(RESULT_CODE_ALL_ROUTE_SHARE, intent);
				finish();
				
			}
		});
		all_map_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CODE_ALL_MAP_SHARE, intent);
				finish();
				
			}
		});
		one_route_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onClickIndex < 0){
					setResult(RESULT_CODE_CLOUD_SHARE, intent);
				}else{
					setResult(RESULT_CODE_ONE_ROUTE_SHARE, intent);
				}
				finish();
				
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Any touch not consumed by a button closes without setResult, so the caller receives the
		// default cancelled result.
		finish();
		overridePendingTransition(R.anim.alpha_show_anim, R.anim.alpha_hide_anim);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
