/*
 * Lists settings by name, each with the label of its current option, both read from the
 * SettingsItem list given to the constructor; rows are recycled through a holder of two text
 * views.
 */
package com.solririo.browningtrailcam.defenderapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.item.SettingsItem;

import java.util.ArrayList;

public class SettingsListAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private ArrayList<SettingsItem> mSettingList = null;

	public SettingsListAdapter(Context context, ArrayList<SettingsItem> listData) {
		this.mInflater = LayoutInflater.from(context);
		mSettingList = listData;
	}


	@Override
	public int getCount() {
		return mSettingList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSettingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, which the list's own order fixes.
		return position;
	}

	/**
	 * 组装每一个Item
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.setting_list_adapter, parent, false);
			holder = new ViewHolder();

			holder.name = (TextView) convertView.findViewById(R.id.setting_name);
			holder.currentOption = (TextView) convertView.findViewById(R.id.setting_current_option);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SettingsItem settingsItem = mSettingList.get(position);
		holder.name.setText(settingsItem.getName());

		// The current option indexes the option labels only when it is in range: with three
		// options, 0 to 2 show a label, while -1 or 3 show the unknown string.
		if (settingsItem.getCurrentOption() >= 0 && settingsItem.getCurrentOption() < settingsItem.getOptionList().length) {
			holder.currentOption.setText(settingsItem.getOptionList()[settingsItem.getCurrentOption()]);
		} else {
			holder.currentOption.setText(R.string.unknown);
		}
		return convertView;
	}


	static class ViewHolder {
		public TextView name;
		public TextView currentOption;

	}

}
