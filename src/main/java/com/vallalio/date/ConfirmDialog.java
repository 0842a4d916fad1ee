/*
 * Shows a confirm/cancel prompt from the dialog_confirm layout inside a separate inner Dialog
 * styled with R.style.dialog, while this Dialog subclass holds the views and handles the clicks.
 * Callers construct it with a context and callback, optionally set the title, hint and confirm
 * text, then call showDialog. The confirm button reports true to the callback before closing;
 * cancel closes without calling back. Showing and closing act only on the main thread and only
 * while the context, which must be an Activity, is not finishing.
 */
package com.vallalio.date;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.vallalio.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {


	private Context mContext;
	private TextView title_tv;
	private TextView tv_hint;
	private Button mSureButton;
	private Button mCancelButton;
	private ConfirmInterface confirmInterface;
	/**
	 * Holds the inflated views; this inner window, not the enclosing Dialog, is the one showDialog
	 * makes visible.
	 */
	private Dialog mDialog;

	public ConfirmDialog(Context context, ConfirmInterface confirmInterface) {
		super(context);
		setCancelable(false);
		this.mContext = context;
		this.confirmInterface = confirmInterface;
		mDialog = new Dialog(context, R.style.dialog);
		initView();
	}

	public void setSureButtonText(String sureText){
		mSureButton.setText(sureText);
	}

	public void setTitle(String title) {
		title_tv.setText(title);
	}

	public void setHint(String hint) {
		tv_hint.setText(hint);
	}

	private void initView() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_confirm, null);
		mDialog.setContentView(view);
		title_tv = view.findViewById(R.id.title_tv);
		tv_hint = view.findViewById(R.id.tv_hint);
		mSureButton = view.findViewById(R.id.sure_btn);
		mCancelButton = view.findViewById(R.id.cancel_btn);
		mSureButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel_btn:
				dismissDialog();
				break;
			case R.id.sure_btn:
				confirmInterface.onClick(true);
				dismissDialog();
				break;

		}

	}



	private void dismissDialog() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return;
		}
		// Calls from another thread, or after the Activity starts finishing, return without
		// closing anything.
		if (mDialog != null && mDialog.isShowing() && mContext != null
				&& !((Activity) mContext).isFinishing()) {
			mDialog.dismiss();
			dismiss();
		}
	}

	public void showDialog() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (mContext != null && !((Activity) mContext).isFinishing()) {
				if (mDialog != null) {
					// Like this dialog, the visible one closes only through its buttons.
					mDialog.setCanceledOnTouchOutside(false);
					mDialog.show();
				}
			}
		}
	}

	public interface ConfirmInterface{
		public void onClick(boolean sure);
	}
}
