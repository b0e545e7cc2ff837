/*
 * Shows local photo and video files in a grid. Each cell sizes its views from the width given at
 * construction, marks videos with an icon, draws a border on files that are in the selection list
 * and loads the picture with Glide. Both lists are read in place, so the caller changes content or
 * selection by editing them and refreshing the adapter. Selection is matched by absolute path, not
 * by File identity. As a scroll listener, the adapter pauses Glide requests while the list moves
 * and resumes them when it stops.
 */
package com.solririo.browningtrailcam.defenderapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solririo.browningtrailcam.defenderapp.R;

import java.io.File;
import java.util.List;

public class LocalPlaybackAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	private Context mContext;
	private List<File> mFileList;
	private List<File> mActionList;
	/**
	 * Width that the cell sizes are derived from; it goes into layout params, so it is taken as
	 * pixels.
	 */
	private int mWidth;

	/**
	 * 构造函数
	 *
	 * @param context
	 * @param fileList   全部照片
	 * @param actionList 选择的照片
	 * @param width      控件宽度
	 */
	public LocalPlaybackAdapter(Context context, List<File> fileList, List<File> actionList, int width) {
		mContext = context;
		mFileList = fileList;
		mActionList = actionList;
		mWidth = width;
	}

	@Override
	public int getCount() {
		return mFileList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it shifts when files are added to or removed from the list.
		return position;
	}

	/**
	 * 组装每一个Item
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.playback_list_adapter, parent, false);
			/********** photo **********/
			//获取photo对象
			ImageView photo = (ImageView) convertView.findViewById(R.id.photo_playback);
			//获取photo对应的布局参数对象
			ViewGroup.LayoutParams photoLayoutParams = photo.getLayoutParams();
			//更改该布局的布局参数对象
			photoLayoutParams.width = mWidth / 9 * 2;
			// Integer division runs before the doubling; a width of 1080 gives 1080/9*2 = 240 wide
			// and 1080/16*2 = 67*2 = 134 high, about 16:9.
			photoLayoutParams.height = mWidth / 16 * 2;
			//设置photo对应的布局参数对象
			photo.setLayoutParams(photoLayoutParams);
			/********** photo_boarder **********/
			//获取photoBoarder对象
			ImageView photoBoarder = (ImageView) convertView.findViewById(R.id.photo_boarder);
			//获取photoBoarder对应的布局参数对象
			ViewGroup.LayoutParams photoLayoutParamsBoarder = photoBoarder.getLayoutParams();
			photoLayoutParamsBoarder.width = mWidth / 9 * 2;
			photoLayoutParamsBoarder.height = mWidth / 16 * 2;
			//设置photoBoarder对应的布局参数对象
			photoBoarder.setLayoutParams(photoLayoutParamsBoarder);
			/********** video_icon **********/
			//获取video icon对象
			ImageView icVideo = (ImageView) convertView.findViewById(R.id.ic_video);
			//获取video icon对应的布局参数
			ViewGroup.LayoutParams icVideoLayoutParams = icVideo.getLayoutParams();
			//更改该布局的布局参数
			icVideoLayoutParams.width = mWidth / 16;
			// Square icon of width/16 on each side, 67 pixels for a width of 1080.
			icVideoLayoutParams.height = mWidth / 16;
			//设置该布局参数
			icVideo.setLayoutParams(icVideoLayoutParams);

			holder = new ViewHolder();
			holder.photo = photo;
			holder.photoBoarder = photoBoarder;
			holder.videoIcon = icVideo;
			//将holder中存放的view和convertView关联
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//加载每一项数据
		File file = mFileList.get(position);
		// Absolute paths are compared, so two File objects for the same file match even when they
		// were built differently.
		String filePath = file.getAbsolutePath();

		if (isVideo(file)) {
			holder.videoIcon.setVisibility(View.VISIBLE);
		} else {
			holder.videoIcon.setVisibility(View.GONE);
		}

		boolean isSelected = false;
		// With nothing selected every border is hidden: the activity cannot find these cells by
		// path to clear them, since Glide holds the photo's tag.
		if (!mActionList.isEmpty()) {
			for (File actionFile : mActionList) {
				// A linear scan of the selection on every bind; the first path match stops it.
				if (filePath.equals(actionFile.getAbsolutePath())) {
					holder.photoBoarder.setVisibility(View.VISIBLE);
					isSelected = true;
					break;
				}
			}
			if (!isSelected) {
				holder.photoBoarder.setVisibility(View.GONE);
			}
		} else {
			holder.photoBoarder.setVisibility(View.GONE);
		}

        // With no disk cache, a cell's picture is decoded from the file whenever Glide has it only
        // on disk; dontAnimate swaps recycled cells at once, and empty_photo shows when loading
        // fails. Calling into() on a recycled view replaces the request the view held before.
        Glide.with(mContext)
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .error(R.drawable.empty_photo)
                .into(holder.photo);

		return convertView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Requests pause during touch scrolling and flinging, so rows that are only passing by do
		// not start decodes; they resume when scrolling goes idle.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            Glide.with(mContext).resumeRequests();
        } else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
            Glide.with(mContext).pauseRequests();
        }else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
            Glide.with(mContext).pauseRequests();
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
	                     int visibleItemCount, int totalItemCount) {
	}

	static class ViewHolder {
		public ImageView photo;
		public ImageView photoBoarder;
		public ImageView videoIcon;
	}

    private boolean isVideo(File file) {
        String fileName = file.getName();
        // The test is case-sensitive: the uppercase form needs the dot, the lowercase one matches
        // any name ending in mp4, and a name such as clip.Mp4 counts as a photo.
        if (fileName.endsWith(".MP4") || fileName.endsWith("mp4")) {
            return true;
        }
        return false;
    }
}
