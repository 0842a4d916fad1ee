package com.vallalio.date;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.vallalio.R;

import com.vallalio.date.adapters.ArrayWheelAdapter;
import com.vallalio.date.widget.WheelView;

import java.util.List;

/**
 * What the wheel dialogs share, shaped like ConfirmDialog: the visible window is the inner dialog
 * styled with R.style.dialog; the sure button hands the values on, the close button just closes.
 */
public abstract class WheelDialog extends Dialog implements View.OnClickListener {

	protected Context mContext;
	protected View view;
	private TextView title_tv;
	private Dialog mDialog;

	protected WheelDialog(Context context, int layoutId) {
		super(context);
		this.mContext = context;
		mDialog = new Dialog(context, R.style.dialog);
		view = LayoutInflater.from(context).inflate(layoutId, null);
		mDialog.setContentView(view);
		title_tv = view.findViewById(R.id.title_tv);
		view.findViewById(R.id.sure_btn).setOnClickListener(this);
		view.findViewById(R.id.date_choose_close_btn).setOnClickListener(this);
	}

	/** Called by the sure button before the dialog closes. */
	protected abstract void onSure();

	protected WheelView initWheel(int id, List<String> items, int current) {
		WheelView wheel = view.findViewById(id);
		wheel.setViewAdapter(new ArrayWheelAdapter(mContext, items));
		wheel.setCurrentItem(current);
		return wheel;
	}

	public void setDateDialogTitle(String title) {
		title_tv.setText(title);
	}

	@Override
	public void setCanceledOnTouchOutside(boolean cancel) {
		mDialog.setCanceledOnTouchOutside(cancel);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sure_btn) {
			onSure();
		}
		if (Looper.myLooper() == Looper.getMainLooper() && mDialog.isShowing()
				&& !((Activity) mContext).isFinishing()) {
			mDialog.dismiss();
		}
	}

	public void showDateChooseDialog() {
		if (Looper.myLooper() == Looper.getMainLooper() && !((Activity) mContext).isFinishing()) {
			mDialog.show();
		}
	}
}
