/*
 * Edits one section's split time and text with a minute wheel (0–599), a second wheel (0–59) and
 * an edit box prefilled with the current text. Confirm returns the wheel indices, which equal the
 * values because both lists start at 0, plus the typed text. closeDateLayout hides the wheels'
 * layout and leaves only the text box.
 */
package com.vallalio.date;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import cn.vallalio.R;

import com.vallalio.date.adapters.ArrayWheelAdapter;
import com.vallalio.date.widget.WheelView;

/**
 * Edits a section's split time (minutes and seconds) and its text; with the time wheels closed it
 * is a plain text box.
 */
public class SectionTimeAndTextDialog extends WheelDialog {

	private DateChooseInterface dateChooseInterface;
	private WheelView minuteWheel, secondWheel;
	private EditText textEdit;

	public SectionTimeAndTextDialog(Context context, DateChooseInterface dateChooseInterface, int minute, int second,
			String text) {
		super(context, R.layout.dialog_section_time_and_text);
		this.dateChooseInterface = dateChooseInterface;
		// Minutes run up to 599 so splits longer than an hour fit; larger values are clamped by
		// setCurrentItem.
		minuteWheel = initWheel(R.id.minute_wv, ArrayWheelAdapter.numbers(0, 599), minute);
		secondWheel = initWheel(R.id.second_wv, ArrayWheelAdapter.numbers(0, 59), second);
		textEdit = view.findViewById(R.id.text_pupwindow_et);
		textEdit.setText(text);
	}

	/**
	 * Hidden wheels keep their items, so confirm still reports their values, which are the clamped
	 * values passed in.
	 */
	public void closeDateLayout() {
		view.findViewById(R.id.date_view_layout).setVisibility(View.GONE);
	}

	public void setHint(String hint) {
		textEdit.setHint(hint);
	}

	@Override
	protected void onSure() {
		dateChooseInterface.getDateTime(minuteWheel.getCurrentItem(), secondWheel.getCurrentItem(),
				textEdit.getText().toString());
	}

	public interface DateChooseInterface {
		void getDateTime(int minute, int second, String text);
	}
}
