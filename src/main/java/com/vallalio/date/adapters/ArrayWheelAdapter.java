/*
 * Supplies WheelView with rows inflated from item_birth_year, each showing one string from its
 * list in the tempValue text view. setItems swaps the list and notifies every registered observer,
 * so the wheel rebuilds and reclamps its current row. numbers() builds the zero-padded number
 * lists the dialogs use.
 */
package com.vallalio.date.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.vallalio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Wheel rows (item_birth_year) showing the given texts.
 */
public class ArrayWheelAdapter implements WheelViewAdapter {

	private final LayoutInflater inflater;
	private final DataSetObservable observable = new DataSetObservable();
	private List<String> items;

	public ArrayWheelAdapter(Context context, List<String> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	/** Numbers from min to max, zero-padded to two digits. */
	public static ArrayList<String> numbers(int min, int max) {
		ArrayList<String> list = new ArrayList<>();
		for (int i = min; i <= max; i++) {
			// Locale.US keeps ASCII digits, and values longer than two digits are kept whole; for
			// example, 5 gives "05" and 120 gives "120".
			list.add(String.format(Locale.US, "%02d", i));
		}
		return list;
	}

	public void setItems(List<String> items) {
		// The new list is held by reference and replaces the old one before observers are told.
		this.items = items;
		observable.notifyChanged();
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Reuses the given view or inflates a new one, then sets the text; getEmptyItem alone also
		// supplies the blank rows past either end of the list.
		View view = getEmptyItem(convertView, parent);
		((TextView) view.findViewById(R.id.tempValue)).setText(items.get(index));
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return convertView != null ? convertView : inflater.inflate(R.layout.item_birth_year, parent, false);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}
