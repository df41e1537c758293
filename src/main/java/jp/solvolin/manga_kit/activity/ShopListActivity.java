/*
 * Shows the shop package list through a StampListController bound to the ListView and a waiting
 * overlay. Intent extras are read first: "option" 1 forces a refresh, and "identifier" names a
 * package to open directly. The controller's update callback opens ShopDetailActivity for that
 * pending package, at most once. The controller is refreshed on resume, has its load cancelled on
 * pause and is released on destroy; the reload button replaces it with a new, force-refreshed one.
 */
package jp.solvolin.manga_kit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import util.log.Logger;
import jp.solvolin.android.lib.view.CustomImageButton;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.StampListController;
import jp.solvolin.manga_kit.StampListController.ItemsUpdateListener;
import jp.solvolin.manga_kit.data.StampPackageInfo;

public class ShopListActivity extends Activity {
	
	/** 起動時のオプション。何も指定しない場合は0 */
	private int listOption = 0;
	/** 直接表示させるパッケージのID */
	private String pendingPackageId;
	/** リスト管理クラス */
	private StampListController listLoader;
	/** リストView */
	private ListView listView;
	/** 通信中のView */
	private View waitingView;
	/** リロードボタン */
	private CustomImageButton reloadButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_list_activity);
		
		// Intent Extra の読み取り
		readIntentExtras();
		
		listView = (ListView) findViewById(R.id.listView_shop_list_new_item);
		waitingView = findViewById(R.id.relativeLayout_shop_list_waiting);
		// A clickable view consumes touches, so taps on the waiting overlay do not pass through to
		// views behind it.
		waitingView.setClickable(true);
		
		listLoader = new StampListController(this, listView, waitingView);
		listLoader.setup();
		Logger.debug("mStartOption=%d", listOption);
		// Option 1 asks for a forced refresh before the first refresh call.
		if (listOption == 1) {
			listLoader.requestForceRefresh();
		}
		// Set before refresh so the first update can already open the pending package.
		listLoader.setListener(openDetailListener);
		listLoader.refresh();

		// Header の設定
		reloadButton = (CustomImageButton) this.findViewById(R.id.imageButton_shop_list_header_reload);
		reloadButton.setOnClickListener(reloadClickListener);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.startTrack(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.stopTrack(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (listLoader != null) {
			listLoader.refresh();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (listLoader != null) {
			listLoader.cancelLoad();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (listLoader != null) {
			listLoader.release();
		}
	}
	
	/**
	 * Extra情報を読み取る
	 */
	private void readIntentExtras() {
		Intent i = getIntent();
		if (i != null) {
			// Defaults: option 0 means no special start, and a missing identifier leaves nothing
			// to open.
			listOption = i.getIntExtra("option", 0);
			pendingPackageId = i.getStringExtra("identifier");
		}
	}
	
	/** リロードボタン押下動作 */
	private OnClickListener reloadClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imageButton_shop_list_header_reload) {
				// Releases the old controller before replacing it, then runs the same setup order
				// as onCreate, always with a forced refresh.
				listLoader.release();
				listLoader = new StampListController(ShopListActivity.this, listView, waitingView);
				listLoader.setup();
				listLoader.setListener(openDetailListener);
				listLoader.requestForceRefresh();
				listLoader.refresh();
			}
		}
	};
	
	/** 詳細ページを開く */
	private ItemsUpdateListener openDetailListener = new ItemsUpdateListener() {
		
		@Override
		public void onUpdated() {
			// A package is opened only if it is found among the loaded items.
			if (pendingPackageId != null) {
				StampPackageInfo foundInfo = listLoader.findPackage(pendingPackageId);
				if (foundInfo != null) {
					Intent i = new Intent(ShopListActivity.this, ShopDetailActivity.class);
					i.putExtra("item", foundInfo);
					startActivity(i);
				}
				// Cleared whether or not the package was found, so later updates never open it
				// again.
				pendingPackageId = null;
			}
		}
	};
}
