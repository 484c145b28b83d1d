/*
 * Shows downloaded image records for the "tag" intent extra one at a time, newest id first, from
 * files under ZeroImage/down named by the MD5 of the download URL. The asset template's
 * placeholder is replaced by the relative path down/<hash> and written to ZeroImage/temp.html,
 * which the web view loads. Pressing next deletes the viewed record and its file before moving the
 * cursor, so each downloaded image is seen once. The save item copies the current file into
 * ZeroImage itself and stores a new record with a fixed collection tag, unless a matching record
 * exists; CollectActivity lists those records when its tag extra equals that tag.
 */
package com.brirenor.zerogaoxiao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenor.zerogaoxiao.dao.DataHelper;
import com.brirenor.zerogaoxiao.dao.DataInfo;
import com.brirenor.zerogaoxiao.service.DownLoadService;
import com.brirenor.zerogaoxiao.utils.FileUtils;
import com.brirenor.zerogaoxiao.utils.WidgetUtils;
import com.brirenor.zerogaoxiao.view.ProgressWebView;
import com.j256.ormlite.dao.Dao;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.List;

public class ImageActivity extends ActionBarActivity implements View.OnClickListener{
	/**
	 * Records for this tag, loaded once in onCreate and never reloaded; deleted entries stay in
	 * the list so indices keep matching curIndex.
	 */
	List<DataInfo> mList;
	ProgressWebView mWebView;
	/**
	 * Position in mList of the image on screen; only nextImage changes it, one step at a time.
	 */
	int curIndex=0;
	Button nextButton;
	TextView descTextView;
	String tag;
	/**
	 * Path of the current downloaded file, set by showImageWebView; it stays null when no record
	 * was found, which nextImage checks before deleting.
	 */
	String pathString;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_image);
		mWebView = (ProgressWebView) findViewById(R.id.image_webview);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.getSettings().setAllowFileAccess(true);
		tag = getIntent().getStringExtra("tag");
		setTitle(tag);
		try {
			Dao<DataInfo, Integer> mDao = DataHelper.getInstance(
					getApplicationContext()).getDao(DataInfo.class);
			// orderBy("id", false) sorts descending, so the newest downloads come first.
			mList=mDao.queryBuilder().orderBy("id", false).
					where().eq("tag", tag).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		descTextView = (TextView) findViewById(R.id.image_desc);
		descTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		nextButton = (Button)findViewById(R.id.image_next);
		nextButton.setOnClickListener(this);
		nextButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dims the button to half opacity while pressed and restores it on release;
				// returning false lets the click listener still fire.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					v.setAlpha(0.5f);
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					v.setAlpha(1f);
				}
				return false;
			}
		});
		if(mList.size()>0){
			showImageWebView();
		}else{
			descTextView.setText("此类无图片,请返回");
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by their title text because onCreateOptionsMenu adds them with
		// menu.add(title) and no id; only the home button is matched by id.
		String title = (String) item.getTitle();
		boolean handle = true;
		if (title.equals("收藏")) {
			WidgetUtils.showLoadingDialog(this);
			// The copy and database work run off the UI thread; toasts are posted back with
			// runOnUiThread, and the loading dialog is dismissed even when an exception is caught.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The copy lands at ZeroImage/<hash>, the same path CollectActivity derives
					// for a record with this download URL, so the saved entry can be shown there.
					String copyPath= FileUtils.SDPATH+"ZeroImage/"
							+ DownLoadService.MD5(mList.get(curIndex).getDownload_url());
					try {
						FileUtils.copyFile(new File(pathString), new File(copyPath));
						DataInfo mDataInfo = new DataInfo();
						mDataInfo.setDesc(mList.get(curIndex).getDesc());
						mDataInfo.setDownload_url(mList.get(curIndex).getDownload_url());
						// The fixed collection tag separates saved copies from downloaded records
						// of the same URL.
						mDataInfo.setTag("我的收藏");
						Dao<DataInfo, Integer> mDao = DataHelper.getInstance(
								ImageActivity.this).getDao(DataInfo.class);
						// Rows are matched against the example's description, download URL and
						// tag; any match means this image was already saved, so no duplicate row
						// is created.
						List<DataInfo> mlDataInfos = mDao.queryForMatching(mDataInfo);
						// A null result and an empty list are handled the same way: create the
						// record and report success.
						if(mlDataInfos==null){
							mDao.create(mDataInfo);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WidgetUtils.showToast(getApplicationContext(), "收藏成功");
								}
							});
						}else if(mlDataInfos.size()==0){
							mDao.create(mDataInfo);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WidgetUtils.showToast(getApplicationContext(), "收藏成功");
								}
							});
						}else{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WidgetUtils.showToast(getApplicationContext(), "已收藏");
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					WidgetUtils.dismiss();
				}
			}).start();
		}else if(title.equals("分享")){
			getImageFileIntent(pathString);
		} else {
			switch (item.getItemId()) {
			case android.R.id.home:
				toMain();
				break;
			default:
				handle = super.onOptionsItemSelected(item);
			}
		}
		return handle;
	}
	void showImageWebView(){
		// Downloaded images sit in ZeroImage/down, apart from the saved copies kept in ZeroImage.
		pathString=FileUtils.SDPATH+"ZeroImage/down/"+DownLoadService.MD5(mList.get(curIndex).
					getDownload_url());
		descTextView.setText(mList.get(curIndex).getDesc());
		String minString = null;
		try {
			minString = convertStreamToString(getAssets().open("image.html"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// temp.html is written one level up in ZeroImage, so the image is referenced relative to
		// it as down/<hash>.
		minString = minString.replace("tihuantupian","down/"+ DownLoadService.MD5(mList.get(curIndex).
				getDownload_url()));
		String htmlPath = FileUtils.SDPATH + "ZeroImage/" + "temp.html";
		writeStrToFile(htmlPath, minString);
		mWebView.loadUrl("file://"  + htmlPath);
		mWebView.scrollTo(0, 0);
		// Remaining count: with 4 records and curIndex 0, the button reports 3 left.
		nextButton.setText("下一张，余"+(mList.size()-curIndex-1)+"张");
	}
	/**
	 * Replaces any existing file and writes in the platform default charset; failures are only
	 * printed.
	 */
	public static void writeStrToFile(String path, String xml) {
		try {
			FileOutputStream fos = new FileOutputStream(new File(path));
			Writer writer = new OutputStreamWriter(fos);
			writer.write(xml);
			writer.flush();
			fos.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * readLine strips line breaks, so lines are joined with no separator; the stream is closed
	 * whether or not reading fails.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_next:
			nextImage();
			break;
		default:
			break;
		}
	}
	void nextImage(){
		// the viewed image and its record are removed before moving on
		if(pathString!=null){
			try {
				Dao<DataInfo, Integer> mDao = DataHelper.getInstance(
						getApplicationContext()).getDao(DataInfo.class);
					// This happens on every press of next, so skipping an image also removes it;
					// because mList is not shrunk, curIndex+1 still points at the following
					// record.
					mDao.delete(mList.get(curIndex));
					File mFile=new File(pathString);
					if(mFile.exists()){
						mFile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		curIndex++;
		// curIndex stays past the end, and further clicks only repeat the toast.
		if(curIndex>=mList.size()){
			Toast.makeText(getApplicationContext(), "最后一张", Toast.LENGTH_SHORT).show();
		}else{
			showImageWebView();
		}
		
	}
	/**
	 * On a worker thread, copies the image to the same path plus ".png" and falls back to the
	 * original path if the copy fails, then offers an ACTION_SEND chooser with the description as
	 * subject and text and the file URI as the stream.
	 */
	public void getImageFileIntent(final String path) {
		WidgetUtils.showLoadingDialog(this);
		new Thread(new Runnable() {
		@Override
		public void run() {
			String tempFilePath = path+".png";
			try {
				FileUtils.copyFile(new File(path), new File(tempFilePath));
			} catch (IOException e1) {
				e1.printStackTrace();
				tempFilePath=path;
			}
			WidgetUtils.dismiss();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_SUBJECT, descTextView.getText());
			intent.putExtra(Intent.EXTRA_TEXT, descTextView.getText());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file:///" +tempFilePath));
			startActivity(Intent.createChooser(intent, getTitle()));
		}
		}).start();
	}
	void toMain(){
		finish();
	}
	@Override
	public void onBackPressed() {
		toMain();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Save and share appear only when records exist, since both act on mList.get(curIndex).
		if(mList.size()>0){
			MenuItem collectItem=menu.add("收藏");
			collectItem.setIcon(R.drawable.shouchang);
			collectItem.setIcon(android.R.drawable.ic_menu_save);
			collectItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			MenuItem shareItem= menu.add("分享");
			shareItem.setIcon(android.R.drawable.ic_menu_share);
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
}
