/*
 * Date-and-time picker built on WheelDialog. It has a year wheel for 1990–2050, a wheel listing
 * every day of the chosen year as month and day, and hour and minute wheels. Moving the year wheel
 * rebuilds the day list for the new year. On confirm, the day row is turned back into month and
 * day of month and passed with the other values to DateChooseInterface.
 */
package com.vallalio.date;

import android.content.Context;

import cn.vallalio.R;

import com.vallalio.date.adapters.ArrayWheelAdapter;
import com.vallalio.date.widget.OnWheelChangedListener;
import com.vallalio.date.widget.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Picks a start date and time: a year wheel, a wheel of that year's days, hour and minute. Months
 * are 1-based here, as in SketchData.
 */
public class DateTimeChooseDialog extends WheelDialog {

	private static final int FIRST_YEAR = 1990;
	private static final int LAST_YEAR = 2050;

	private DateChooseInterface dateChooseInterface;
	private WheelView yearWheel, dateWheel, hourWheel, minuteWheel;

	public DateTimeChooseDialog(Context context, DateChooseInterface dateChooseInterface, int year, int monthOfYear,
			int dayOfMonth, int hourOfDay, int minuteOfHour) {
		super(context, R.layout.dialog_date_choose);
		this.dateChooseInterface = dateChooseInterface;
		ArrayList<String> years = new ArrayList<>();
		for (int y = FIRST_YEAR; y <= LAST_YEAR; y++) {
			years.add(y + "年");
		}
		// A year outside the range is clamped; for example, 1985 becomes 1990 and selects the
		// first row.
		year = Math.max(FIRST_YEAR, Math.min(year, LAST_YEAR));
		yearWheel = initWheel(R.id.year_wv, years, year - FIRST_YEAR);
		// A month or day below 1 is raised to 1, and the 1-based month is made 0-based for
		// Calendar. DAY_OF_YEAR minus one gives the row; for example, March 1 of 2024 is day 61,
		// row 60.
		Calendar calendar = new GregorianCalendar(year, Math.max(monthOfYear, 1) - 1, Math.max(dayOfMonth, 1));
		dateWheel = initWheel(R.id.date_wv, daysOf(year), calendar.get(Calendar.DAY_OF_YEAR) - 1);
		// Hour and minute equal their row index because both lists start at 0; setCurrentItem
		// clamps values outside the list.
		hourWheel = initWheel(R.id.hour_wv, ArrayWheelAdapter.numbers(0, 23), hourOfDay);
		minuteWheel = initWheel(R.id.minute_wv, ArrayWheelAdapter.numbers(0, 59), minuteOfHour);
		// Changing the year swaps the day list, and the WheelView's data observer then clamps the
		// current row. For example, December 31 (row 365) of a leap year becomes row 364 in a
		// non-leap year, which is again December 31.
		yearWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				((ArrayWheelAdapter) dateWheel.getViewAdapter()).setItems(daysOf(FIRST_YEAR + newValue));
			}
		});
	}

	/**
	 * Steps one day at a time from January 1 until the year changes, so a leap year yields 366
	 * labels and other years 365.
	 */
	private static ArrayList<String> daysOf(int year) {
		ArrayList<String> days = new ArrayList<>();
		Calendar calendar = new GregorianCalendar(year, Calendar.JANUARY, 1);
		while (calendar.get(Calendar.YEAR) == year) {
			days.add((calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日");
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		return days;
	}

	@Override
	protected void onSure() {
		int year = FIRST_YEAR + yearWheel.getCurrentItem();
		Calendar calendar = new GregorianCalendar(year, Calendar.JANUARY, 1);
		// Setting DAY_OF_YEAR to the row plus one lets Calendar work out the month and day; for
		// example, row 59 in 2023 is March 1. The month is made 1-based again before the callback.
		calendar.set(Calendar.DAY_OF_YEAR, dateWheel.getCurrentItem() + 1);
		dateChooseInterface.getDateTime(year, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
				hourWheel.getCurrentItem(), minuteWheel.getCurrentItem());
	}

	public interface DateChooseInterface {
		void getDateTime(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour);
	}
}
