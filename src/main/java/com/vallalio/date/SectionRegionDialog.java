/*
 * Section range picker on WheelDialog with two wheels labelled from the first section up to
 * section max+1, so indices run 0..max. Each wheel's change listener moves the other wheel when
 * needed so that start stays at or before end. Confirm passes both indices and a readable label to
 * DateChooseInterface.
 */
package com.vallalio.date;

import android.content.Context;

import cn.vallalio.R;

import com.vallalio.date.widget.OnWheelChangedListener;
import com.vallalio.date.widget.WheelView;

import java.util.ArrayList;

/**
 * Picks a range of sections, start and end in 0..max; the end never stays before the start.
 */
public class SectionRegionDialog extends WheelDialog {

	private DateChooseInterface dateChooseInterface;
	private WheelView startWheel, endWheel;

	public SectionRegionDialog(Context context, DateChooseInterface dateChooseInterface, int start, int end, int max) {
		super(context, R.layout.dialog_section_region);
		this.dateChooseInterface = dateChooseInterface;
		ArrayList<String> sections = new ArrayList<>();
		for (int i = 0; i <= max; i++) {
			sections.add("第" + (i + 1) + "段");
		}
		// The listeners are added after both wheels are set, so the starting values are not
		// adjusted against each other; only later changes are.
		startWheel = initWheel(R.id.minute_wv, sections, start);
		endWheel = initWheel(R.id.second_wv, sections, end);
		startWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Moving start past end drags end along; for example, start 4 with end 2 sets end
				// to 4. That change fires the end listener, which finds start not greater and does
				// nothing.
				if (endWheel.getCurrentItem() < newValue) {
					endWheel.setCurrentItem(newValue);
				}
			}
		});
		endWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (startWheel.getCurrentItem() > newValue) {
					startWheel.setCurrentItem(newValue);
				}
			}
		});
	}

	@Override
	protected void onSure() {
		int start = startWheel.getCurrentItem();
		int end = endWheel.getCurrentItem();
		// The label uses 1-based numbers; for example, indices 0 and 2 give 第1段至第3段.
		dateChooseInterface.getDateTime(start, end, "第" + (start + 1) + "段至第" + (end + 1) + "段");
	}

	public interface DateChooseInterface {
		void getDateTime(int start, int end, String info);
	}
}
