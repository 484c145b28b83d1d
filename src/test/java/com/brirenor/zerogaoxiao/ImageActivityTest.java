/*
 * Drives the viewing screens over rows seeded with store: ImageActivity for a downloaded tag and
 * CollectActivity for 我的收藏, both opened with the tag as an intent extra. The helpers read the page
 * each screen writes to ZeroImage/temp.html, pick options menu items by index and read text views.
 * The tests check viewing order, deletion after viewing, collecting, sharing and deleting
 * favourites.
 */
package com.brirenor.zerogaoxiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.brirenor.zerogaoxiao.service.DownLoadService;
import com.brirenor.zerogaoxiao.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ImageActivityTest extends AppTest {

	/**
	 * Both screens read the tag from the tag extra; setup takes them through create, start and
	 * resume.
	 */
	static <T extends Activity> T open(Class<T> type, String tag) {
		return Robolectric.buildActivity(type, new Intent().putExtra("tag", tag)).setup().get();
	}

	/**
	 * Builds the options menu into a RoboMenu and selects the item at index, as a tap would.
	 */
	static void clickMenu(Activity activity, int index) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.getItem(index));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String page(Activity activity) throws Exception {
		String url = shadowOf((WebView) activity.findViewById(R.id.image_webview)).getLastLoadedUrl();
		assertEquals("file://" + FileUtils.SDPATH + "ZeroImage/temp.html", url);
		return new String(Files.readAllBytes(new File(url.substring(7)).toPath()), "UTF-8");
	}

	@Test
	public void browsesNewestFirstAndDeletesWhatWasViewed() throws Exception {
		store("冷笑话", "http://a/1.jpg", "一");
		File second = store("冷笑话", "http://a/2.jpg", "二");
		store("冷笑话", "http://a/3.jpg", "三");
		ImageActivity activity = open(ImageActivity.class, "冷笑话");
		// Rows are shown newest first, so the third stored picture comes first, referenced through
		// down/ relative to temp.html.
		assertTrue(page(activity).contains("src=\"down/" + DownLoadService.MD5("http://a/3.jpg") + "\""));
		assertEquals("三", text(activity, R.id.image_desc));
		// 余2张 counts the pictures left after the one shown.
		assertEquals("下一张，余2张", text(activity, R.id.image_next));

		// Moving on deletes the viewed picture's row and file, which leaves 2 rows.
		activity.findViewById(R.id.image_next).performClick();
		assertEquals("二", text(activity, R.id.image_desc));
		assertTrue(page(activity).contains(DownLoadService.MD5("http://a/2.jpg")));
		assertEquals(2, dao().queryForAll().size());
		assertFalse(new File(FileUtils.SDPATH + "ZeroImage/down/" + DownLoadService.MD5("http://a/3.jpg")).exists());
		activity.findViewById(R.id.image_next).performClick();
		// The third click finds no picture after the last one, shows the 最后一张 toast, and leaves no
		// rows and no files.
		activity.findViewById(R.id.image_next).performClick();
		assertEquals("最后一张", ShadowToast.getTextOfLatestToast());
		assertEquals(0, dao().queryForAll().size());
		assertFalse(second.exists());

		// A tag with no rows shows a message in place of the description.
		assertEquals("此类无图片,请返回", text(open(ImageActivity.class, "猎奇"), R.id.image_desc));
	}

	@Test
	public void collectCopiesOnceIntoFavourites() throws Exception {
		store("冷笑话", "http://a/1.jpg", "一");
		ImageActivity activity = open(ImageActivity.class, "冷笑话");
		clickMenu(activity, 0);
		// Collecting finishes off the main thread, so the test waits for the toast.
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		File copy = new File(FileUtils.SDPATH + "ZeroImage/" + DownLoadService.MD5("http://a/1.jpg"));
		assertEquals("一", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
		assertEquals(1, dao().queryForEq("tag", "我的收藏").size());
		// A second collect finds the favourite already stored and adds nothing.
		clickMenu(activity, 0);
		waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, dao().queryForEq("tag", "我的收藏").size());
	}

	@Test
	public void shareSendsPngCopyWithText() throws Exception {
		File file = store("我的收藏", "http://a/1.jpg", "一");
		CollectActivity activity = open(CollectActivity.class, "我的收藏");
		clickMenu(activity, 1);
		// The chooser is started asynchronously, so the test waits for it to appear.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("一", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared stream points at a copy named as the stored file plus .png.
		assertTrue(new File(uri.getPath()).getCanonicalPath().equals(file.getCanonicalPath() + ".png"));
		assertTrue(new File(file.getPath() + ".png").exists());
	}

	@Test
	public void favouritesPageAndDelete() throws Exception {
		File first = store("我的收藏", "http://a/1.jpg", "一");
		File second = store("我的收藏", "http://a/2.jpg", "二");
		store("冷笑话", "http://a/3.jpg", "三");
		CollectActivity activity = open(CollectActivity.class, "我的收藏");
		assertEquals("二", text(activity, R.id.image_desc));
		// Favourites are referenced without the down/ prefix, since they sit beside temp.html.
		assertTrue(page(activity).contains("src=\"" + DownLoadService.MD5("http://a/2.jpg") + "\""));
		// On the favourites screen, menu item 0 deletes the shown picture and moves on to the
		// next.
		clickMenu(activity, 0);
		assertFalse(second.exists());
		assertEquals("一", text(activity, R.id.image_desc));
		assertEquals(1, dao().queryForEq("tag", "我的收藏").size());
		activity.findViewById(R.id.image_next).performClick();
		// Paging past the last favourite only shows a toast; unlike downloaded pictures,
		// favourites that were viewed are kept.
		assertEquals("最后一张", ShadowToast.getTextOfLatestToast());
		assertTrue(first.exists());
	}
}
