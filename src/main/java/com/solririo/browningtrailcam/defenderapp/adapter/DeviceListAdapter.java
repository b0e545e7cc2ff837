/*
 * Shows a list of BLE devices, one row per entry of the list passed in, with a state icon, the
 * device name, a background shade and a delete button. The adapter keeps the caller's list as
 * given and reads it on each call, so counts and rows follow whatever the list holds when the view
 * asks. A selected position, set from outside through setSelItem, decides which row gets the
 * strongest shade and whether its delete button shows. Taps on that button go back to the caller
 * through OnDeleteClickListener with the row's position.
 */
package com.solririo.browningtrailcam.defenderapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;
import com.solririo.browningtrailcam.defenderapp.item.BLEDevice;
import com.solririo.browningtrailcam.defenderapp.item.Device;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private Context mContext = null;
	private OnDeleteClickListener mOnDeleteClickListener = null;
	private List<BLEDevice> mDeviceList = null;
	/**
	 * -1 stands for no selection, since no row position is negative; setSelItem only stores the
	 * value, and rows change the next time getView draws them.
	 */
	private int mSelItem = -1;

	public DeviceListAdapter(Context context, List<BLEDevice> deviceList, DeviceListAdapter.OnDeleteClickListener onDeleteClickListener) {
		this.mInflater = LayoutInflater.from(context);
		mContext = context;
		mDeviceList = deviceList;
		mOnDeleteClickListener = onDeleteClickListener;
	}


	@Override
	public int getCount() {
		return mDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first index whose element equals this one, so the id matches the
		// position unless an earlier entry is equal to it.
		return mDeviceList.indexOf(getItem(position));
	}

	/**
	 * 组装每一个Item
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.device_list_adapter, parent, false);
			// The listener is attached once, when the row is inflated, and serves every position
			// the recycled row shows later, so it must not capture the position argument.
			final ImageButton btn =  (ImageButton) convertView.findViewById(R.id.btn_device_delete);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// the row's current position is kept in the button tag
					mOnDeleteClickListener.onDeleteClick((Integer) v.getTag());
				}
			});
			holder = new ViewHolder(
					(ImageView) convertView.findViewById(R.id.connection_state),
					(TextView) convertView.findViewById(R.id.device_name),
					btn
			);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind, recycled rows included, so the tag read by the click listener matches
		// the row now shown.
		holder.mDeleteButton.setTag(position);

		BLEDevice bleDevice = (BLEDevice) getItem(position);
		drawCircle(holder, bleDevice.getConnectionState());

		holder.mDeviceName.setText(bleDevice.getDeviceName());

		// The button shows only on the selected row, and only in the CONNECT_FOUND or
		// CONNECT_NOTFOUND states; INVISIBLE keeps its space in the layout, while GONE would
		// release it.
		if (position == mSelItem && (bleDevice.getConnectionState() == Device.DEVICE_STATE_CONNECT_FOUND
				|| bleDevice.getConnectionState() == Device.DEVICE_STATE_CONNECT_NOTFOUND)) {
			holder.mDeleteButton.setVisibility(View.VISIBLE);
		} else {
			holder.mDeleteButton.setVisibility(View.INVISIBLE);
		}
		// Called on every bind because a recycled row still has the background of the position it
		// showed before.
		highlightItem(position, convertView);
		return convertView;
	}

	/**
	 * 存放控件
	 */
	private class ViewHolder {
		ImageView mImageView = null;
		TextView mDeviceName = null;
		ImageButton mDeleteButton = null;

		public ViewHolder(ImageView imageView, TextView deviceName, ImageButton deleteButton) {
			mImageView = imageView;
			mDeviceName = deviceName;
			mDeleteButton = deleteButton;
		}
	}

	public void setSelItem(int selectedItem) {
		mSelItem = selectedItem;
	}

	public int getSelItem() {
		return mSelItem;
	}

	/**
	 * Checks run in order: the selected row gets grey even when connected, a connected row that is
	 * not selected gets grey_200, and every other row is set back to transparent.
	 */
	private void highlightItem(int position, View convertView) {
		if (position == mSelItem) {
			convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey));
		} else if (mDeviceList.get(position).getConnectionState() == Device.DEVICE_STATE_CONNECT) {
			convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_200));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Each branch sets both the image and the tint, because a recycled ImageView keeps the filter
	 * of the row it last showed; a white or brown tint marks the found and not-found states, and
	 * any other state clears the image.
	 */
	private void drawCircle(ViewHolder holder, int connectioinState) {
		switch (connectioinState) {
			case Device.DEVICE_STATE_FOUND:
				holder.mImageView.setImageResource(R.mipmap.bt_visible);
				holder.mImageView.setColorFilter(Color.WHITE);
				break;
			case Device.DEVICE_STATE_CONNECT_FOUND:
				holder.mImageView.setImageResource(R.mipmap.bt_visible);
				holder.mImageView.setColorFilter(null);
				break;
			case Device.DEVICE_STATE_CONNECT_NOTFOUND:
				holder.mImageView.setImageResource(R.mipmap.bt_visible);
				int brown = ContextCompat.getColor(mContext, R.color.brown);
				holder.mImageView.setColorFilter(brown);
				break;
			case Device.DEVICE_STATE_CONNECT:
				// In the connected state, the icon depends on whether GlobalInfo holds a wifi
				// device: wifi icon if it does, Bluetooth icon if not.
				if (GlobalInfo.getInstance().getWifiDevice() != null) {
					holder.mImageView.setImageResource(R.mipmap.wifi_conn_6);
					holder.mImageView.setColorFilter(null);
				} else {
					holder.mImageView.setImageResource(R.mipmap.bt_conn_6);
					holder.mImageView.setColorFilter(null);
				}
				break;
			default:
				holder.mImageView.setImageBitmap(null);
				break;
		}
	}

	public interface OnDeleteClickListener {
		void onDeleteClick(int position);
	}

}
