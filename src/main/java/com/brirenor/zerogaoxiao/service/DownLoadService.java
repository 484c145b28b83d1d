/*
 * Runs one picture download each time the service is started. onStartCommand takes over the
 * listeners registered so far and passes them to a worker thread. That thread reads the chosen
 * tags and limits from preferences, builds unsaved rows from one JSON feed per tag, then downloads
 * each picture not yet in the datainfo table into ZeroImage/down/. The static stop flag and
 * listener list are shared between callers and that thread.
 */
package com.brirenor.zerogaoxiao.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.brirenor.zerogaoxiao.SelecteActivity;
import com.brirenor.zerogaoxiao.dao.DataHelper;
import com.brirenor.zerogaoxiao.dao.DataInfo;
import com.brirenor.zerogaoxiao.utils.FileUtils;
import com.brirenor.zerogaoxiao.utils.PreferenceUtils;
import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the chosen categories' pictures from the feed. Each start runs one download on a
 * worker thread and tells the listeners added before it; the service stops itself at the end.
 */
public class DownLoadService extends Service {

	/**
	 * All callbacks run on the worker thread. startDown comes first. A feed that cannot be read
	 * then gives one downFaied; otherwise there is a downProgress after each entry and a
	 * downFinish at the end. A run halted by stop calls neither of the last two.
	 */
	public interface DownImageLis extends Serializable {
		void startDown();

		void downProgress(int total, int cur);

		void downFaied(String text);

		void downFinish();
	}

	private static final String FEED_URL_DEFAULT = "http://image.baidu.com/channel/listjson";

	/**
	 * Holds the listeners added since the last start. It is guarded by its own monitor, since
	 * addLis is static and may run on any thread.
	 */
	private static final List<DownImageLis> lisList = new ArrayList<DownImageLis>();
	/**
	 * Marked volatile so the worker thread sees a stop set from another thread before it takes its
	 * next image.
	 */
	private static volatile boolean stop;

	public static void addLis(DownImageLis lis) {
		synchronized (lisList) {
			lisList.add(lis);
		}
	}

	/** A running download stops before its next image. */
	public static void stopDown() {
		stop = true;
	}

	/**
	 * Returns the hex digest of the UTF-8 bytes of text, always 16 bytes as 32 lowercase
	 * characters. It names each downloaded file, so the same URL always maps to the same file.
	 */
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null active network counts as not Wi-Fi.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final List<DownImageLis> listeners;
		// Copies and then clears the pending listeners under the lock. Listeners added later wait
		// for the next start, and each listener serves one run only.
		synchronized (lisList) {
			listeners = new ArrayList<DownImageLis>(lisList);
			lisList.clear();
		}
		// Clears any earlier stop before the new run begins, so a stopDown made before this start
		// has no effect on it.
		stop = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					down(listeners);
				} finally {
					// stopSelf with this start id leaves the service running if a newer start has
					// arrived since.
					stopSelf(startId);
				}
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void down(List<DownImageLis> listeners) {
		for (DownImageLis lis : listeners) {
			lis.startDown();
		}
		String[] tags = PreferenceUtils.getPrefString(this,
				SelecteActivity.SELECTED_WORDS,
				SelecteActivity.SELECTED_WORDS_DEFAULT).split(
				SelecteActivity.SELECTED_WORDS_SPLIT);
		// Tags, the per-category count and the feed address are read again on every run. num stays
		// a string and goes into the query unchanged.
		String num = PreferenceUtils.getPrefString(this, "image_num", "50");
		String feedUrl = PreferenceUtils.getPrefString(this, "feed_url",
				FEED_URL_DEFAULT);
		List<DataInfo> entries = new ArrayList<DataInfo>();
		try {
			for (String tag : tags) {
				// 我的收藏 holds the favourites and has no feed
				if (!tag.equals("我的收藏")) {
					// rn is set to num, so image_num caps the entries asked for in each category:
					// with 1, two categories give at most two rows.
					readFeed(feedUrl + "?tag1=" + URLEncoder.encode("搞笑", "UTF-8")
							+ "&tag2=" + URLEncoder.encode(tag, "UTF-8") + "&pn=0&rn="
							+ num + "&ie=utf8", tag, entries);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			for (DownImageLis lis : listeners) {
				lis.downFaied("获取图片列表失败，请检查网络后重试");
			}
			// Every feed is read before the first image, so one unreadable feed ends the run with
			// nothing saved.
			return;
		}
		try {
			Dao<DataInfo, Integer> mDao = DataHelper.getInstance(this).getDao(
					DataInfo.class);
			File dir = new File(FileUtils.SDPATH + "ZeroImage/down/");
			dir.mkdirs();
			for (int i = 0; i < entries.size(); i++) {
				// Checked before each entry, so a stop lets the current image finish and then
				// returns without downFinish.
				if (stop) {
					return;
				}
				DataInfo entry = entries.get(i);
				try {
					// An entry is fetched only when no stored row matches it, so a second run over
					// the same feed stores nothing twice. The file is written before the row, so a
					// failed download adds no row.
					if (mDao.queryForMatching(entry).isEmpty()) {
						save(entry.getDownload_url(), new File(dir,
								MD5(entry.getDownload_url())));
						mDao.create(entry);
					}
				} catch (Exception e) {
					// A failure on one image is logged and skipped, and it still counts toward
					// progress.
					e.printStackTrace();
				}
				for (DownImageLis lis : listeners) {
					// Progress is reported after every entry, whether it was saved or skipped:
					// with 4 entries, listeners see (4,1), then (4,2), up to (4,4).
					lis.downProgress(entries.size(), i + 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (DownImageLis lis : listeners) {
			lis.downFinish();
		}
	}

	/** Adds the feed's entries for one category, as rows not yet stored. */
	private static void readFeed(String url, String tag, List<DataInfo> entries)
			throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		save(url, out);
		// The whole body is buffered in memory and decoded as UTF-8; a body without a data array
		// throws and fails the run.
		JSONArray data = new JSONObject(out.toString("UTF-8"))
				.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject item = data.getJSONObject(i);
			// Items with a missing or empty download_url are dropped, since that URL names the
			// file and is used to match stored rows.
			if (item.optString("download_url").length() > 0) {
				DataInfo entry = new DataInfo();
				entry.setDesc(item.optString("desc"));
				entry.setDownload_url(item.getString("download_url"));
				entry.setTag(tag);
				entries.add(entry);
			}
		}
	}

	private static void save(String url, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			save(url, out);
		} finally {
			out.close();
		}
	}

	private static void save(String url, OutputStream out) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		// Allows 15 s to connect and 30 s between reads, so a dead host fails the request instead
		// of holding the worker thread.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			InputStream in = connection.getInputStream();
			FileUtils.copyStream(in, out);
			in.close();
		} finally {
			connection.disconnect();
		}
	}
}
