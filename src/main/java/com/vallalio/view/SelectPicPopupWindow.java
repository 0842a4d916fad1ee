/*
 * Runs as a popup-style Activity offering to take a photo or pick one from the gallery, and hands
 * the outcome back to its caller. The caller passes a file path in the mapPath extra, which
 * becomes the camera's output location; a gallery pick returns its data through the result
 * instead. In both cases the incoming Intent is reused as the result Intent, so the caller gets
 * its own extras back, plus anything the gallery added, under result code 1.
 */
package com.vallalio.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.vallalio.R;

import java.io.File;

public class SelectPicPopupWindow extends Activity implements View.OnClickListener{
	
	private LinearLayout layout;
	private Button btn_take_photo, btn_pick_photo, btn_cancel;
	private Intent intent;
	private String mapPath;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_pic_popup_window);
		intent = this.getIntent();
		mapPath = intent.getStringExtra("mapPath");
		btn_take_photo = this.findViewById(R.id.btn_1);
		btn_pick_photo = this.findViewById(R.id.btn_2);
		btn_cancel = this.findViewById(R.id.btn_3);
		layout = findViewById(R.id.pop_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
				
			}
		});

		// 接口实现类
		btn_cancel.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_take_photo.setOnClickListener(this);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Receives touches that no child view consumed, so a tap on the dimmed area closes the
		// popup with the fade animation and sets no result.
		finish();
		overridePendingTransition(R.anim.alpha_show_anim, R.anim.alpha_hide_anim);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A finished camera request sets result 1 whatever its result code, so the caller must
		// check the file at mapPath itself.
		case 1: {
			
		}
		break;
		case 2: {
			
			// A cancelled gallery pick leaves the popup open so the user can choose again.
			if (resultCode != RESULT_OK) {
				return;
			}
			if(data != null){
				if(data.getExtras() != null){
					intent.putExtras(data.getExtras());
				}
				if(data.getData() != null){
					intent.setData(data.getData());
				}
			}
		}
			break;
		}
		setResult(1, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_1:// 拍照上传
			try {
				Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
				intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mapPath)));
				startActivityForResult(intent1, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_2:// 从相册选取
			try {
				Intent intent2 = new Intent();
				intent2.setType("image/*");
				intent2.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent2, 2);
			} catch (ActivityNotFoundException ex) {
	
			}
			break;
		case R.id.btn_3:// 取消选择
			finish();
			overridePendingTransition(R.anim.alpha_show_anim, R.anim.alpha_hide_anim);
			break;
		default:
			break;
		}

		
	}
	private boolean isSDAvaiable() {
		return Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
	}
	

}
