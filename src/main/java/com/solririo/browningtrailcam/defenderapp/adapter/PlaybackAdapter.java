/*
 * Shows the camera's file list in a grid, filling cells from a shared bitmap cache keyed by file
 * path and asking for missing thumbnails and further pages as the grid scrolls. The constructor
 * registers the adapter as the grid's scroll listener. onScroll records the visible range, and its
 * first call with visible rows starts loads at once; later loads start only when scrolling goes
 * idle. Loads go through the BitmapsLoad singleton and report to the handler passed in, which also
 * gets the page requests. getView itself starts no load: it shows the cached bitmap or a
 * placeholder.
 */
package com.solririo.browningtrailcam.defenderapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lannotix.wcmapp3.function.BitmapsLoad;
import com.lannotix.wificam.customer.type.ICatchFile;
import com.lannotix.wificam.customer.type.ICatchFileType;
import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.activity.PlaybackActivity;
import com.solririo.browningtrailcam.defenderapp.camera.CameraSetting;

import java.util.List;

public class PlaybackAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	private Context mContext;
	private List<ICatchFile> mFileList;
	private List<ICatchFile> mActionList;
	private Handler mPhotoLoadHandler;
	private int mWidth;
	/**
	 * Cache shared with the caller and keyed by file path. An entry with no bitmap shows the
	 * placeholder in getView, but the scroll code does not request it again, because it checks
	 * only for a missing entry.
	 */
	private LruCache<String, BitmapsLoad.ThreadInfo> mCache;
	private BitmapsLoad mBitmapsLoad;
	/**
	 * Decoded once here and reused by every cell that has no cached bitmap.
	 */
	private Bitmap mEmptyPhoto;

	/**
	 * Both values are updated by onScroll and read when scrolling goes idle to choose which rows
	 * to load and whether an edge of the list is in view.
	 */
	private int mFirstPosition = 0;
	private int mVisibleCount = 0;
	/**
	 * True until the first onScroll with visible rows has started loads; initFirstIn sets it back.
	 */
	private boolean mFirstIn = true;

	/**
	 * 构造函数
	 *
	 * @param context
	 * @param fileList   全部照片
	 * @param actionList 选择的照片
	 * @param cache
	 * @param width      控件宽度
	 * @param photoWall  照片墙控件
	 */
	public PlaybackAdapter(Context context, Handler photoLoadHandler, List<ICatchFile> fileList,
	                       List<ICatchFile> actionList, LruCache<String, BitmapsLoad.ThreadInfo> cache, int width,GridView photoWall) {
		mContext = context;
		mPhotoLoadHandler = photoLoadHandler;
		mFileList = fileList;
		mActionList = actionList;
		mCache = cache;
		mWidth = width;
		// Registered here, so building the adapter is enough for the grid to send it scroll
		// events.
		photoWall.setOnScrollListener(this);
		mBitmapsLoad = BitmapsLoad.getInstance();
		mBitmapsLoad.initData();
		mEmptyPhoto = BitmapFactory.decodeResource(this.mContext.getResources(), R.mipmap.empty_photo);
	}

	@Override
	public int getCount() {
		// A null list counts as empty here, though the other methods index the list directly.
		return mFileList == null ? 0 : mFileList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The camera's file handle serves as the row id, so ids stay with files rather than
		// positions.
		return mFileList.get(position).getFileHandle();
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
			// Same integer sizing as the local grid: a width of 1080 gives cells 240 by 134.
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
		ICatchFile file = mFileList.get(position);
		String filePath = file.getFilePath();

		// Refreshed on every bind, so a recycled photo view always carries the path of the file it
		// now shows.
		holder.photo.setTag(filePath);

		if (file.getFileType() == ICatchFileType.ICH_TYPE_VIDEO) {
			holder.videoIcon.setVisibility(View.VISIBLE);
		} else {
			holder.videoIcon.setVisibility(View.GONE);
		}

		boolean isSelected = false;
		// As in the local grid, an empty selection hides the border, also on recycled rows.
		if (!mActionList.isEmpty()) {
			for (ICatchFile actionFile : mActionList) {
				if (filePath.equals(actionFile.getFilePath())) {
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

		// Only the cache is consulted; a miss shows the placeholder rather than starting a load.
		BitmapsLoad.ThreadInfo threadInfo =  mCache.get(filePath);
		if (threadInfo != null && threadInfo.mBitmap != null) {
			holder.photo.setImageBitmap(threadInfo.mBitmap);
		} else {
			holder.photo.setImageBitmap(mEmptyPhoto);
		}

		return convertView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// 获取缓存.多线程加载图片
			if (mVisibleCount > 0) {
				// Pending tasks, including those for rows scrolled away, are cancelled before
				// loads are started for the rows now visible that have no cache entry; each load
				// is given its row index and path.
				mBitmapsLoad.cancelAllTasks();
				for (int i = mFirstPosition; i < mFirstPosition + mVisibleCount; i++) {
					// Stops if the reported visible range runs past the end of the list.
					if (i >= mFileList.size()) break;
					int photoHandle = mFileList.get(i).getFileHandle();
					String photoPath = mFileList.get(i).getFilePath();
					if (mCache.get(photoPath) == null) {
						mBitmapsLoad.startLoadOneBitmap(photoHandle, mPhotoLoadHandler, i, photoPath);
					}
				}
			}
			// At the bottom edge with more files on the camera, the next page is asked for with the
			// last path; at the top edge the previous page with the first path. An empty list has
			// no path to page from.
			if (mFileList.isEmpty()) {
				return;
			}
			// The bottom check runs first: with 30 files, first position 24 and 6 rows visible, 24
			// + 6 = 30 shows the last row. When the whole list fits on screen, the next page is
			// asked for unless the camera list has ended, and the previous page only after that.
			if (mFirstPosition + mVisibleCount == mFileList.size() && !CameraSetting.getInstance().isFileListEnd()) {
				String filePath = mFileList.get(mFileList.size() - 1).getFilePath();
				mPhotoLoadHandler.obtainMessage(PlaybackActivity.MSG_CHECK_FILE_LIST_READY, PlaybackActivity.MSG_OFFSET_NEXT_FILE_LIST, 0, filePath).sendToTarget();
			} else if (mFirstPosition == 0 && !CameraSetting.getInstance().isFileListStart()) {
				String filePath = mFileList.get(0).getFilePath();
				mPhotoLoadHandler.obtainMessage(PlaybackActivity.MSG_CHECK_FILE_LIST_READY, PlaybackActivity.MSG_OFFSET_PREVIOUS_FILE_LIST, 0, filePath).sendToTarget();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstPosition = firstVisibleItem;
		mVisibleCount = visibleItemCount;

		// A grid that has just been filled gets no idle event until the user scrolls, so the first
		// onScroll that reports visible rows loads them itself.
		if (mFirstIn && mVisibleCount > 0) {
			for (int i = mFirstPosition; i < mFirstPosition + mVisibleCount; i++) {
				if (i >= mFileList.size()) break;
				int photoHandle = mFileList.get(i).getFileHandle();
				String photoPath = mFileList.get(i).getFilePath();
				if (mCache.get(photoPath) == null) {
					mBitmapsLoad.startLoadOneBitmap(photoHandle, mPhotoLoadHandler, i, photoPath);
				}
			}
			mFirstIn = false;
		}
	}

	/**
	 * Makes the next onScroll with visible rows load them again, as on first display.
	 */
	public void initFirstIn() {
		mFirstIn = true;
	}

	static class ViewHolder {
		public ImageView photo;
		public ImageView photoBoarder;
		public ImageView videoIcon;
	}
}
