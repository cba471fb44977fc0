/*
 * Shows a single TagHomeFragment tab whose list type, mode and search word come from the intent.
 * startActivity opens it in search mode for a given word. onInitialize copies the extras into the
 * fragment's arguments, falling back to ALL_TAG_PICK and HOME_LIST when they are missing, then
 * selects tab 0 unless a saved index exists.
 */
package jp.quatenex.pick.android.fragmentactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.fragment.TagHomeFragment;

public class TagHomeResultFragmentActivity extends BaseFragmentActivity {

	public enum TabType {
		TAG(0);
		public int tabIdx;

		private TabType(int idx) {
			this.tabIdx = idx;
		}
	}

	public static void startActivity(Context context, String searchWord) {
		Intent intent = new Intent(context, TagHomeResultFragmentActivity.class);
		intent.putExtra("listType", ListType.ALL_TAG_PICK);
		intent.putExtra("mode", TagHomeFragment.MODE.SEARCH_LIST);
		intent.putExtra("searchWord", searchWord);

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taghome_result_fragment_activity);
	}

	@Override
	protected void onInitialize() {
		ListType listType = ListType.ALL_TAG_PICK;
		TagHomeFragment.MODE listMode = TagHomeFragment.MODE.HOME_LIST;
		String searchWord = "";
		Intent intent = getIntent();
		if (intent != null) {
			listType = (ListType) intent.getSerializableExtra("listType");
			if (listType == null) {
				listType = ListType.ALL_TAG_PICK;
			}
			listMode = (TagHomeFragment.MODE) intent.getSerializableExtra("mode");
			if (listMode == null) {
				listMode = TagHomeFragment.MODE.HOME_LIST;
			}
			// getStringExtra returns null when no searchWord was given and this replaces the empty
			// default, so the fragment may receive null.
			searchWord = intent.getStringExtra("searchWord");
		}

		Bundle bundle = new Bundle();
		bundle.putSerializable("listType", listType);
		bundle.putSerializable("mode", listMode);
		bundle.putString("searchWord", searchWord);
		addFragment(TabType.TAG.toString(), TabType.TAG.toString(), TagHomeFragment.class, bundle);

		int index = getInstanceFragmentIndex();
		if (-1 == index) {
			index = TabType.TAG.tabIdx;
		}

		selectFrame(index);
	}

	@Override
	public int getSelectedFrame() {
		return getCurrentTab();
	}

	@Override
	protected void restore() {
	}

	/**
	 * Passes the index straight through; only index 0 has a fragment.
	 */
	@Override
	public void selectFrame(int tabIdx) {
		setCurrentTab(tabIdx);
	}
}
