/*
 * Binds a list of SketchData routes to list rows. It inflates route_list_item only when no
 * recycled view is given, and caches the four child views in a ViewHolder stored as the view's
 * tag. Each row shows the route's thumbnail, or the map icon when none is loaded, plus its name,
 * date string and address.
 */
package com.vallalio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.vallalio.R;

import com.vallalio.bean.SketchData;

import java.util.ArrayList;

/**
 * Adapter for the local routes: thumbnail, name, date and address of each.
 */
public class RouteListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Public and held by reference, so getCount and getItem read whatever this list holds at the
	 * time; edits made elsewhere show after the adapter is told to refresh.
	 */
	public ArrayList<SketchData> dataList;

	public RouteListAdapter(Context context, ArrayList<SketchData> list) {
		this.mInflater = LayoutInflater.from(context);
		this.dataList = list;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public SketchData getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the list order rather than the route.
		return position;
	}

	static class ViewHolder {
		private ImageView img;
		private TextView name;
		private TextView date;
		private TextView address;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh view has its children looked up once; a recycled view reuses the holder from its
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.route_list_item, null);
			holder.img = convertView.findViewById(R.id.img);
			holder.name = convertView.findViewById(R.id.tv);
			holder.date = convertView.findViewById(R.id.tv2);
			holder.address = convertView.findViewById(R.id.info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SketchData data = getItem(position);
		// The icon fallback also overwrites a recycled row's image, so it never keeps the
		// thumbnail of the route it showed before.
		if (data.thumbnailBM != null) {
			holder.img.setImageBitmap(data.thumbnailBM);
		} else {
			holder.img.setImageResource(R.drawable.icon_map);
		}
		holder.name.setText(data.name);
		holder.date.setText(data.getDateString());
		holder.address.setText(data.address);
		return convertView;
	}
}
