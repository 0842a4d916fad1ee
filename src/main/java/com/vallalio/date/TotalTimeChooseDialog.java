/*
 * Total-time picker with three wheels for hours 0–23, minutes 0–59 and seconds 0–59. Each wheel's
 * index equals its value because every list starts at 0, and confirm passes all three to
 * DateChooseInterface. Starting values outside a wheel's range are clamped by WheelView.
 */
package com.vallalio.date;

import android.content.Context;

import cn.vallalio.R;

import com.vallalio.date.adapters.ArrayWheelAdapter;
import com.vallalio.date.widget.WheelView;

/**
 * Picks a total time as hours, minutes and seconds.
 */
public class TotalTimeChooseDialog extends WheelDialog {

	private DateChooseInterface dateChooseInterface;
	private WheelView hourWheel, minuteWheel, secondWheel;

	public TotalTimeChooseDialog(Context context, DateChooseInterface dateChooseInterface, int hour, int minute,
			int second) {
		super(context, R.layout.dialog_total_time_choose);
		this.dateChooseInterface = dateChooseInterface;
		hourWheel = initWheel(R.id.hour_wv, ArrayWheelAdapter.numbers(0, 23), hour);
		minuteWheel = initWheel(R.id.minute_wv, ArrayWheelAdapter.numbers(0, 59), minute);
		secondWheel = initWheel(R.id.second_wv, ArrayWheelAdapter.numbers(0, 59), second);
	}

	@Override
	protected void onSure() {
		dateChooseInterface.getDateTime(hourWheel.getCurrentItem(), minuteWheel.getCurrentItem(),
				secondWheel.getCurrentItem());
	}

	public interface DateChooseInterface {
		void getDateTime(int hour, int minute, int second);
	}
}
