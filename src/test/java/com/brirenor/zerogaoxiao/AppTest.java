/*
 * Base class for the Robolectric tests. Before each test the image folders are wiped and
 * recreated. After it, the DataHelper singleton is closed and reset through reflection. The static
 * helpers let tests seed rows with matching files and wait on results produced by worker threads.
 */
package com.brirenor.zerogaoxiao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirenor.zerogaoxiao.dao.DataHelper;
import com.brirenor.zerogaoxiao.dao.DataInfo;
import com.brirenor.zerogaoxiao.service.DownLoadService;
import com.brirenor.zerogaoxiao.utils.FileUtils;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Shared set-up: a clean image folder and database for each test, and waiting on worker threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void cleanFolder() {
		FileUtils.deleteDirectory(FileUtils.SDPATH + "ZeroImage/");
		new File(FileUtils.SDPATH + "ZeroImage/down/").mkdirs();
	}

	/** Each test has its own application, so the process-wide helper is let go after it. */
	@After
	public void closeDatabase() throws Exception {
		Field field = DataHelper.class.getDeclaredField("instance");
		field.setAccessible(true);
		DataHelper helper = (DataHelper) field.get(null);
		if (helper != null) {
			helper.close();
			// Clearing the field makes the next getInstance build a helper on the new test's
			// application.
			field.set(null, null);
		}
	}

	static Dao<DataInfo, Integer> dao() throws Exception {
		return DataHelper.getInstance(RuntimeEnvironment.getApplication()).getDao(DataInfo.class);
	}

	/** Stores a row and its image file, in the folder the tag's screen reads. */
	static File store(String tag, String url, String desc) throws Exception {
		DataInfo info = new DataInfo();
		info.setTag(tag);
		info.setDownload_url(url);
		info.setDesc(desc);
		dao().create(info);
		// Favourites go straight into ZeroImage/ and other tags into ZeroImage/down/. Each file is
		// named by the MD5 of its URL and holds desc as its bytes, so tests can compare contents.
		File file = new File(FileUtils.SDPATH + (tag.equals("我的收藏") ? "ZeroImage/" : "ZeroImage/down/")
				+ DownLoadService.MD5(url));
		FileOutputStream out = new FileOutputStream(file);
		out.write(desc.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** Runs the main looper until the condition holds, while worker threads do their part. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 1000 times at 20 ms, about 20 seconds in all, and idles the main looper each
		// round so that posted UI work runs.
		for (int i = 0; !condition.call(); i++) {
			if (i == 1000) {
				fail("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One last idle runs anything that was posted just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
