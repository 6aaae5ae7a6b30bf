/*
 * Adapts a list of themes to list rows, each showing title, reply count, author name and publish
 * time. It keeps its own copy of the themes, filled in the constructor and replaced in
 * setAdapterData, and reuses recycled rows through a Holder stored in the row's tag. Layouts, ids
 * and strings are looked up by name at run time.
 */
package com.evdavan.sdk.ui.community;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdavan.sdk.bean.Theme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ThemeListAdapter extends BaseAdapter {
	static class Holder {
		private TextView themeTitleView;
		private TextView commentNumView;
		private TextView publishNameView;
		private TextView publishTimeView;
	}

	private Context mContext;
	/**
	 * Own copy: later changes to the caller's list show up only after setAdapterData.
	 */
	private List<Theme> mThemeList = new ArrayList<Theme>();

	public ThemeListAdapter(Context context, List<Theme> themeList) {
		this.mContext = context;
		mThemeList.addAll(themeList);
	}

	public void setAdapterData(List<Theme> themeList) {
		mThemeList.clear();
		this.mThemeList.addAll(themeList);
		// Makes the list view redraw from the new copy.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mThemeList.size();
	}

	@Override
	public Theme getItem(int position) {
		return mThemeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			// A new row is inflated and its views looked up once; the Holder in its tag spares
			// those lookups when the row is recycled.
			convertView = LayoutInflater.from(mContext).inflate(getResId("lib_theme_list_item", "layout"), null);
			holder = new Holder();
			holder.commentNumView = (TextView) convertView.findViewById(getResId("lib_comment_num", "id"));
			holder.publishNameView = (TextView) convertView.findViewById(getResId("lib_publishname", "id"));
			holder.publishTimeView = (TextView) convertView.findViewById(getResId("lib_publish_time", "id"));
			holder.themeTitleView = (TextView) convertView.findViewById(getResId("lib_theme_title", "id"));
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Theme theme = getItem(position);
		// Prints the reply label, a tab, then the count.
		holder.commentNumView.setText(mContext.getResources().getString(getResId("lib_reply", "string"))+"\t"+theme.getCommentNum());
		holder.publishNameView.setText(theme.getPublishName());
		holder.publishTimeView.setText(getDateString(theme.getPublishTime()));
		holder.themeTitleView.setText(theme.getTitle());
		return convertView;
	}

	private String getDateString(long timeInMillis) {
		// Formats in the device's default time zone; e.g. 0 ms shows as 1970-01-01 00:00 only
		// where that zone is UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return format.format(new Date(timeInMillis));
	}

	private int getResId(String name, String defType) {
		// getIdentifier returns 0 when no resource has that name and type.
		return mContext.getResources().getIdentifier(name, defType, mContext.getPackageName());
	}
}
