/*
 * Shows the user's chosen picture categories as a grid of cover tiles. onCreateView reads the
 * selected category titles from preferences, builds the GridView with a PictureAdapter and adds an
 * ad view after three seconds. getNewImage turns each title into a Picture. The cover is the local
 * file of the newest database row with that tag, and the count is the number of such rows.
 * onResume reruns getNewImage and refreshes the adapter, so the grid is filled and kept current
 * whenever the fragment resumes. Tapping a tile opens the favorites screen or the image viewer for
 * that title.
 */
package com.brirenor.zerogaoxiao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenor.zerogaoxiao.dao.DataHelper;
import com.brirenor.zerogaoxiao.dao.DataInfo;
import com.brirenor.zerogaoxiao.service.DownLoadService;
import com.brirenor.zerogaoxiao.utils.Common;
import com.brirenor.zerogaoxiao.utils.FileUtils;
import com.brirenor.zerogaoxiao.utils.PreferenceUtils;
import com.baidu.mobads.AdView;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A placeholder fragment containing a simple view.
 */
public class PlaceholderFragment extends Fragment {

	GridView mGridView;
	/**
	 * Parallel to titles: index i holds the tile for titles[i]. It is null until the first
	 * getNewImage, and the adapter treats that as an empty grid.
	 */
	ArrayList<Picture> pictures;
	PictureAdapter mAdapter;

	/**
	 * Replaced in onCreateView by the split preference string. Grid positions index straight into
	 * this array.
	 */
	String[] titles = {};

	private boolean isInit = false;

	/**
	 * 生成新图片列表
	 */
	private ArrayList<Picture> getNewImage() {
		// Stays null, and is returned as null, only if the DAO lookup or list setup throws.
		ArrayList<Picture> pic = null;
		try {
			// This assigns the field, which is what the adapter reads, so callers may ignore the
			// return value.
			pictures = new ArrayList<Picture>();
			Dao<DataInfo, Integer> mDao = DataHelper.getInstance(getActivity())
					.getDao(DataInfo.class);
			for (int i = 0; i < titles.length; i++) {
				Picture picture = new Picture();
				String imagepath = "";
				String shengyu = "";
				// Failures are caught per title, so one bad query leaves that tile with an empty
				// path and empty count while the other tiles still load.
				try {
					// Descending id puts the newest row first, so mList.get(0) supplies the cover.
					List<DataInfo> mList = mDao.queryBuilder()
							.orderBy("id", false).where().eq("tag", titles[i])
							.query();
					if (mList.size() > 0) {
						// Favorites live directly under ZeroImage/, and other tags under
						// ZeroImage/down/. The file name is the MD5 of the row's download URL.
						if (titles[i].equals("我的收藏")) {
							imagepath = FileUtils.SDPATH + "ZeroImage/"
									+ DownLoadService.MD5(mList.get(0).getDownload_url());
						} else {
							imagepath = FileUtils.SDPATH+ "ZeroImage/down/"
									+ DownLoadService.MD5(mList.get(0).getDownload_url());
						}
						// The count is the number of rows with this tag: for example, 12 rows give
						// "12", which the adapter shows as 12+.
						shengyu = mList.size() + "";
					} else {
						shengyu = "0";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				picture.setImagePath(imagepath);
				picture.setTitle(titles[i]);
				picture.setShengyu(shengyu);
				pictures.add(picture);
			}
			pic = pictures;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pic;
	}

	@Override
	public void onResume() {
		super.onResume();
		// mAdapter is set in onCreateView, which runs before onResume, so this branch also fills
		// the grid on the first resume.
		if (mAdapter != null) {
			getNewImage();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The loading, empty-URI and failure images all use defaulticon, so a tile without a usable
	 * cover still shows an icon. Covers are cached in memory but not on disk.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.defaulticon)
			// 设置图片在下载期间显示的图片
			.showImageForEmptyUri(R.drawable.defaulticon)// 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.defaulticon) // 设置图片加载/解码过程中Exception时显示的图片
			.resetViewBeforeLoading(false) // default设置图片在加载前是否重置View
			.delayBeforeLoading(0) // 下载前的延迟时间 int delayInMillis为设置延时毫秒
			.cacheInMemory(true) // 设置下载的图片是否缓存内存中
			.cacheOnDisc(false) // 设置下载的图片是否缓存SD卡中
			.considerExifParams(false) // default是否考虑JPEG图像EXIF参数
			.imageScaleType(ImageScaleType.EXACTLY) // 设置图片缩放方式
			.bitmapConfig(Bitmap.Config.ARGB_8888) // default设置图片的解码类型
			.displayer(new SimpleBitmapDisplayer()) // default
			.build(); // 创建配置过得DisplayImageOption对象

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		String title_String = PreferenceUtils.getPrefString(getActivity(),
				SelecteActivity.SELECTED_WORDS,
				SelecteActivity.SELECTED_WORDS_DEFAULT);
		// split takes a regex, but == has no special meaning in one, so it splits literally:
		// 我的收藏==错觉 gives two titles.
		titles = title_String
				.split(SelecteActivity.SELECTED_WORDS_SPLIT);
		View rootView = inflater.inflate(R.layout.fragment_main, container,
				false);
		mGridView = (GridView) rootView.findViewById(R.id.gridview);
		mAdapter = new PictureAdapter(getActivity());
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Favorites open CollectActivity, and every other tag opens ImageActivity. Both
				// receive the title as the "tag" extra.
				if (titles[position].equals("我的收藏")) {
					Intent mIntent = new Intent(getActivity(),CollectActivity.class);
					mIntent.putExtra("tag", titles[position]);
					startActivity(mIntent);
				}else {
					Intent mIntent = new Intent(getActivity(),ImageActivity.class);
					mIntent.putExtra("tag", titles[position]);
					startActivity(mIntent);
				}
				
			}
		});
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					isInit = true;
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});
		final RelativeLayout adView_layout = (RelativeLayout) rootView
				.findViewById(R.id.adView_layout);
		// The Handler is created on the main thread, so the ad view is added on the UI thread 3000
		// ms after the view is created.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// 界面仍在且已联网时,添加广告
				if (getActivity() != null && Common.isNetworkConnected(getActivity()) ) {
					AdView mAdView = new AdView(getActivity());
					adView_layout.addView(mAdView);
				} 
				
			}
		}, 3000);
		return rootView;
	}

	class PictureAdapter extends BaseAdapter {
		private Point mPoint = new Point(0, 0);
		private LayoutInflater inflater;
		Activity context;

		public PictureAdapter(Activity context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return pictures != null ? pictures.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return pictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse the holder stored in the view's tag, which avoids repeated
			// findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pic_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.image = (ImageView) convertView
						.findViewById(R.id.image);
				holder.shengyuTextView = (TextView) convertView
						.findViewById(R.id.item_pic_shengyu);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(pictures.get(position).getTitle());
			holder.shengyuTextView.setText(pictures.get(position)
					.getShengyu() + "+");
			String url = pictures.get(position).getImagePath();
			
			url="file://"+url;
			// The tag records which URI this ImageView currently expects, and the completion
			// callback compares against it.
			holder.image.setTag(url);

			ImageLoader.getInstance().displayImage(url, holder.image, options,

			new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// 只在该View仍对应此图片时才显示，避免复用错位
					if (loadedImage != null) {
						// For example, if a load started for tile 3 finishes after this view was
						// rebound to tile 9, the tag holds tile 9's URI and the bitmap is dropped.
						ImageView iView = (ImageView) view;
						if (iView.getTag().equals(imageUri)) {
							iView.setImageBitmap(loadedImage);
						}
					}
				}
			});

			return convertView;
		}

	}

	// ViewHolder
	static class ViewHolder {
		public ImageView image;
		public TextView title;
		public TextView shengyuTextView;
	}

	/**
	 * Holds one tile's title, count text and cover file path, and is filled only by getNewImage.
	 */
	static class Picture {
		private String title;
		private String shengyu;
		private String imagePath;

		public String getShengyu() {
			return shengyu;
		}

		public void setShengyu(String shengyu) {
			this.shengyu = shengyu;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getImagePath() {
			return imagePath;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}
	}

}
