/*
 * Turns a list of DeviceInfo into rows of the device history. A row layout is inflated only when
 * no recycled view is given, and its two text views are filled from the item at that position.
 */
package com.valraren.gamesdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.models.DeviceInfo;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.List;

/** Rows of the device history: the device's name and when it logged in. */
public class DeviceListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<DeviceInfo> devices;

	public DeviceListAdapter(Context context, List<DeviceInfo> devices) {
		this.devices = devices;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still shows the previous item's values, so every field must be set again
		// on each call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_device_item, parent, false);
		}
		DeviceInfo device = devices.get(position);
		((ScoinTextView) convertView.findViewById(R.id.txt_device_name)).setText(device.name);
		((ScoinTextView) convertView.findViewById(R.id.txt_device_time)).setText(AssetReader.formatDate(device.time));
		return convertView;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list changes.
		return position;
	}
}
