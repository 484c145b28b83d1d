/*
 * Lets the user toggle which picture categories appear on the main grid. initData marks each entry
 * of titles as selected if its name occurs in the saved preference string. Clicks only flip the
 * in-memory flag, and saveSelect writes the result back when the user leaves by the up button or
 * the back key. The saved value is the selected names joined by ==, which PlaceholderFragment
 * splits to build its tiles.
 */
package com.brirenor.zerogaoxiao;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brirenor.zerogaoxiao.adapter.AddressAdapter;
import com.brirenor.zerogaoxiao.dao.Category;
import com.brirenor.zerogaoxiao.utils.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class SelecteActivity extends ActionBarActivity {

	public static String SELECTED_WORDS = "s_word";
	public static String SELECTED_WORDS_SPLIT = "==";
	/**
	 * Used while nothing has been saved yet. It lists 我的收藏 first, which the titles array does not
	 * contain, so favorites is never offered as a toggle.
	 */
	public static String SELECTED_WORDS_DEFAULT = 
			"我的收藏==脑残对话==没品图==2B青年==哈哈搞笑==搞笑牛人==百思不得姐==神吐槽==神回复"
					+ "==搞笑动物==ps大神==熊孩子==暴走漫画==雷人恶搞==萌死你不偿命==搞笑漫画"
					+ "==创意趣图==爆笑瞬间==错觉==猎奇==糗事==碉堡==囧事集==另类==喵星人==搞笑汽车"
					+ "==山寨==搞笑人物==冷笑话==标语招牌==找亮点==神感悟==微段子==搞笑明星"
					+ "==文字截图==我和我的小伙伴都惊呆了！";

	ArrayList<Category> mCategories = new ArrayList<Category>();
	AddressAdapter mAdapter;
	ListView mListView;

	String[] titles = {  "脑残对话", "没品图",
			"2B青年", "哈哈搞笑", "搞笑牛人", "百思不得姐", "神吐槽", "神回复", "搞笑动物", "ps大神",
			"熊孩子", "暴走漫画", "雷人恶搞", "萌死你不偿命", "搞笑漫画", "创意趣图", "爆笑瞬间", "错觉",
			"猎奇", "糗事", "碉堡", "囧事集", "另类", "喵星人", "搞笑汽车", "山寨", "搞笑人物", "冷笑话",
			"标语招牌", "找亮点", "神感悟", "微段子", "搞笑明星", "文字截图","我和我的小伙伴都惊呆了！"};

	/**
	 * saveSelect appends to this seed, so 我的收藏 always comes first in the saved string.
	 */
	String selected = "我的收藏";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_select);

		// 初始化数据
		initData();
		mAdapter = new AddressAdapter(getApplicationContext(), mCategories);
		mListView = (ListView) findViewById(R.id.select_shaixuan_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {


				// This only flips the flag; nothing is persisted until saveSelect runs.
				if(mCategories.get(position).isSelected()){
					mCategories.get(position).setSelected(false);
				}else {
					mCategories.get(position).setSelected(true);
				}
				mAdapter.notifyDataSetChanged();

			}
		});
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

	void initData() {
		String title_String = PreferenceUtils.getPrefString(this,
				SELECTED_WORDS, SELECTED_WORDS_DEFAULT);
		for (int i = 0; i < titles.length; i++) {
			Category mCategory = new Category();
			mCategory.setCategory(titles[i]);
			// A substring test on the whole joined string, not a match against its split entries.
			if (title_String.contains(titles[i])) {
				mCategory.setSelected(true);
			}
			mCategories.add(mCategory);
		}
	}

	void saveSelect() {
		// Names are appended in titles order, not click order: selecting 错觉 then 神回复 saves
		// 我的收藏==神回复==错觉.
		for (int i = 0; i < mCategories.size(); i++) {
			if (mCategories.get(i).isSelected()) {
				if (selected.equals("")) {
					selected = mCategories.get(i).getCategory();
				} else {
					selected += SELECTED_WORDS_SPLIT + mCategories.get(i).getCategory();
				}
			}
		}
		PreferenceUtils.setPrefString(getApplicationContext(), SELECTED_WORDS, selected);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handle = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {

			// The up button saves before finishing, the same as the back key below.
			saveSelect();
			finish();

		} else {
			handle = super.onOptionsItemSelected(item);
		}
		return handle;
	}

	@Override
	public void onBackPressed() {

		// Back also saves, so both ways out of the screen persist the choices.
		saveSelect();
		finish();
	}

}
