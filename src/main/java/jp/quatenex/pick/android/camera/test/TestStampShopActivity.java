/*
 * Test screen listing the sections of the SHOP stamp category held by the StampOverviewBo bean,
 * with a long-press menu on each row for a real purchase, a dummy purchase or a forced abuse
 * check. Buttons trigger restore, a normal abuse check and clearing the billing preferences. A
 * broadcast receiver, registered in onCreate and removed in onDestroy, reloads the list when
 * prices arrive and refreshes the store after other successful billing actions. Load progress
 * comes back through the OnLoadListener callbacks. Every message goes through showToast, which
 * posts to the UI thread so it can be called from any thread.
 */
package jp.quatenex.pick.android.camera.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.activity.BaseActivity;
import jp.quatenex.pick.android.camera.billing.BillingUtil;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.dao.PurchaseDao;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampCategory;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.camera.R;

public class TestStampShopActivity extends BaseActivity implements OnLoadListener {
	
	private static final String SHOP_ID = "SHOP";
	
	/**
	 * Menu item ids matched in onContextItemSelected.
	 */
	private static final int MENU_PURCHASE_REAL = 0;
	private static final int MENU_PURCHASE_TEST = 1;
	private static final int MENU_ABUSE_TEST = 2;
	
	private StampOverviewBo overviewBo;
	
	private ListView listView;
	
	private SectionAdapter adapter;
	
	private BroadcastReceiver billingListener = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Defaults to false when the broadcast carries no result extra.
			final boolean result = intent.getBooleanExtra("result", false);
			showToast("billing result=" + result + " " + action);
			
			// Price-loaded replaces the adapter's list with the category's summaries, so rows now
			// show market prices.
			if ("jp.quatenex.linecamera.android.billing.ACTION_PRICE_LOADED".equals(action)) {
				StampCategory shopCategory = overviewBo.getContainer().getCategoryById(SHOP_ID);
				adapter.setSectionList(shopCategory.getSectionSummaries());
				showToast("Load Section Done (price ready=" + shopCategory.isAllDataReady +")");
				
			} else if (result) {
				//스토어 리프레쉬 하기
				new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
					
					@Override
					public boolean executeExceptionSafely() throws Exception {
						overviewBo.refresh(TestStampShopActivity.this);
						return true;
					}

					@Override
					public void onResult(boolean isSuccess, Exception exception) {}
					
				}).execute();
				
			}
		}
	};

	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_test_stampshop_layout);
		
		overviewBo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
		
		// Starts with an empty list so the ListView has a valid adapter before any section data
		// exists.
		adapter = new SectionAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<StampSectionSummary>());
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		//스토어 데이터 갖고 왔는지 보고 없으면 로딩하고 있으면 표시해준다.
		if (!initAdapter()) {
			loadSection();
		}
		
		BillingUtil.registerReceiver(this, billingListener,
				"jp.quatenex.linecamera.android.billing.ACTION_PURCHASED",
				"jp.quatenex.linecamera.android.billing.ACTION_RESTORED",
				"jp.quatenex.linecamera.android.billing.ACTION_ABUSED",
				"jp.quatenex.linecamera.android.billing.ACTION_PRICE_LOADED");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterForContextMenu(listView);
		
		BillingUtil.unregisterReceiver(this, billingListener);
	}
	
	/**
	 * Returns true only when the SHOP category exists and its isAllDataReady flag is set;
	 * otherwise onCreate starts a load.
	 */
	private boolean initAdapter() {
		boolean result = false;
		
		StampCategory shopCategory = overviewBo.getContainer().getCategoryById(SHOP_ID);
		if (shopCategory != null && shopCategory.isAllDataReady) {
			adapter.setSectionList(shopCategory.getSectionSummaries());
			result = true;
		}
		
		return result;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.add(0, MENU_PURCHASE_REAL, 0, "Purchase(Real)");
		menu.add(0, MENU_PURCHASE_TEST, 0, "Purchase(Test)");
		menu.add(0, MENU_ABUSE_TEST, 0, "Abuse(Test)");
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu position maps directly to the adapter row that was long-pressed.
		StampSectionSummary summary = adapter.getItem(menuInfo.position);
		
		switch (item.getItemId()) {
		case MENU_PURCHASE_REAL:
			BillingUtil.purchase(this, summary.productId, summary.marketInfo.currentPrice, summary.id);
			break;
		case MENU_PURCHASE_TEST:
			BillingUtil.purchaseDummy(this, summary.productId, summary.marketInfo.currentPrice, summary.id);
			break;
		case MENU_ABUSE_TEST:
			// Forces an abuse check that treats every listed product except the selected one as
			// available.
			BillingUtil.abuseCheckForce(this, makeDummyAvailableProducts(adapter.getSectionList(), summary.productId));
			break;
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Sizes the array as one less than the list, so the list must contain abuseProduct exactly
	 * once; for example, ids A, B and C with abuseProduct B give {A, C}.
	 */
	private static String[] makeDummyAvailableProducts(List<StampSectionSummary> list, String abuseProduct) {
		String[] availableProducts = null;
		
		if (list == null || list.size() == 0) {
			availableProducts = new String[0];
		} else {
			availableProducts = new String[list.size() - 1];
			
			int pos = 0;
			for (StampSectionSummary summary : list) {
				if (!summary.productId.equals(abuseProduct)) {
					availableProducts[pos++] = summary.productId;
				}
			}
		}
		
		return availableProducts;
	}
	 
	private void loadSection() {
		showToast("Load Section Start");
		// Passes this activity as the listener, so the result arrives in onDataLoaded or
		// onException.
		overviewBo.load(this);
	}
	
	public void onClickRestore(View v) {
		BillingUtil.restore(this, false);
	}
	
	public void onClickAbuseCheck(View v) {
		BillingUtil.abuseCheck(this);
	}
	
	public void onClickClearData(View v) {
		// Removes every key in the billingPref file; commit writes synchronously before returning.
		SharedPreferences pref = getSharedPreferences("billingPref", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	
	@Override
	public void onException(Exception e) {
		 showToast("Load Section Error : " + e);
	}

	@Override
	public void onDataLoaded() {
		// Toasts only when the container holds data after the load.
		if (!overviewBo.getContainer().isEmpty()) {
			StampCategory shopCategory = overviewBo.getContainer().getCategoryById(SHOP_ID);
			showToast("Load Section Json (price ready=" + shopCategory.isAllDataReady +")");
		}
	}
	
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(TestStampShopActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Keeps its own list reference and overrides getCount and getItem, so setSectionList can swap
	 * in a new list without touching ArrayAdapter's internal list.
	 */
	private static class SectionAdapter extends ArrayAdapter<StampSectionSummary> {

		private List<StampSectionSummary> list;
		
		public SectionAdapter(Context context, int resource, int textViewResourceId, List<StampSectionSummary> list) {
			super(context, resource, textViewResourceId, list);
			this.list = list;
		}

		public void setSectionList(List<StampSectionSummary> list) {
			this.list = list;
			notifyDataSetChanged();
		}
		
		public List<StampSectionSummary> getSectionList() {
			return list;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView fills the text1 TextView of simple_list_item_1 from the item's
			// toString, and the line below overwrites that text.
			TextView tv = (TextView) super.getView(position, convertView, parent);
			
			StampSectionSummary section = getItem(position);
			String productInfo = section.productId + " (" + section.marketInfo.currentPrice + ")";
			
			PurchaseDao.PurchaseMeta purchaseMeta = section.getPurchaseMeta();
			// Shows the purchase metadata when the section has any, otherwise "Not purchased".
			String purchaseInfo = purchaseMeta != null ? purchaseMeta.toString() : "Not purchased";
			
			tv.setText(productInfo + "\n" + purchaseInfo);
			return tv;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public StampSectionSummary getItem(int position) {
			return list.get(position);
		}
	}
}
