/*
 * Binds CloudListItem entries to admin_list_item rows, reusing recycled row views through a
 * ViewHolder stored in each view's tag. Each row shows a thumbnail, a folder line and a name line
 * split from the route data key, an upload-time line with download and edit markers, and a
 * checkbox. The checkbox is visible only in multiselect mode, and its state follows the item's
 * isChecked. getCheckedList gathers the checked items from the same list the rows show.
 */
package com.vallalio.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.vallalio.R;

import com.vallalio.base.VallaLioApplication;
import com.vallalio.bean.CloudListItem;

import java.util.ArrayList;
import java.util.List;

public class AdminListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private Activity context;
	public List<CloudListItem> dataList;
	public VallaLioApplication app;
	private boolean isMultiselectMode = false;
	/**
	 * Only read when rows are bound, so rows already on screen keep their old checkbox visibility
	 * until the list is refreshed.
	 */
	public void setMultiselectMode(boolean isMultiselectMode) {
		this.isMultiselectMode = isMultiselectMode;
	}

	public AdminListAdapter(Activity context, List<CloudListItem> list) {
		super();
		this.context = context;
		app = ((VallaLioApplication)context.getApplication());
		this.mInflater = LayoutInflater.from(context);
		this.dataList = list;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public CloudListItem getItem(int position) {
		// Returns null for positions at or past the end, or when there is no list; getView then
		// returns the recycled row unchanged.
		if (dataList != null && position < dataList.size()){
			return dataList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		private ImageView img;
		private TextView title;
		private TextView title2;
		private TextView info;
		private CheckBox checkBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.admin_list_item, null);
			holder.img = convertView.findViewById(R.id.img);
			holder.title = convertView.findViewById(R.id.tv);
			holder.title2 = convertView.findViewById(R.id.tv2);
			holder.info = convertView.findViewById(R.id.info);
			holder.checkBox = convertView.findViewById(R.id.checkBox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (getItem(position) == null)
			return convertView;
		Bitmap thumbnailBM = getItem(position).thumbnailBM;
		boolean isCloudORAdmin = getItem(position).isCloudORAdmin;
		
		if(isCloudORAdmin){
			holder.img.setVisibility(View.VISIBLE);
		}else{
			holder.img.setVisibility(View.GONE);
		}
		if(thumbnailBM != null){
			holder.img.setImageBitmap(thumbnailBM);
		}else{
			holder.img.setImageResource(R.drawable.icon_map);
		}
		
		String title = "";
		String title2 = "";
		if(getItem(position).routeDataContent.key!=null && getItem(position).routeDataContent.key.length()>0){
			// Example: key "team/day/route/routeData" becomes "team/day/route". s1 points at the
			// last '/', so title2 is "team/day" and title is "route". The key must still contain a
			// '/' here, because s1 is used as a substring bound.
			title = getItem(position).routeDataContent.key.replace("/routeData", "");
			int s1 = title.lastIndexOf("/");
			title2 = title.substring(0, s1);
			
			if(getItem(position).mapContent == null){
				title2 = "【无图】"+title2;
			}
			title = title.substring(s1+1, title.length());

			// getRecordListCount is 0 until getData has loaded the item's SketchData, and only a
			// zero count leads to the modified-file check.
			int count = getItem(position).getRecordListCount();
			if(count>0){
				title = title + " 段数:"+count;
			}else{
				if(getItem(position).hasDownLoadAndChange(app)){
					title = title + "【已修改】";
				}
			}

			// The folder part goes into the first TextView and the name into the second, with '/'
			// shown as spaces, e.g. "team day" over "route".
			holder.title.setText(title2.replace("/", " "));
			holder.title2.setText(title.replace("/", " "));
		}else{
			holder.title.setText("[未命名]");
			holder.title2.setText("");
		}
		String time = "上传时间："+getItem(position).getTime();
		// The downloaded marker calls hasDownLoad with size checking off, so the local files only
		// need to exist; items with isCloudORAdmin set never get it.
		if(!getItem(position).isCloudORAdmin && getItem(position).hasDownLoad(app,false)){
			time += "【已下载】";
		}
		holder.info.setText(time);
		holder.checkBox.setVisibility(isMultiselectMode?View.VISIBLE:View.GONE);
		holder.checkBox.setChecked(getItem(position).isChecked);

		return convertView;
	}

	public List<CloudListItem> getCheckedList(){
		List<CloudListItem> list = new ArrayList<>();
		for(int i =0;i<getCount();i++){
			CloudListItem item = getItem(i);
			if(item.isChecked)
				list.add(item);
		}
		return list;
	}

}
