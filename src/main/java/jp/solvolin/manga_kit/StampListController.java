/*
 * Shows shop stamp packages in a ListView. The code asks ShopDataManager for fresh data and keeps
 * only items that need no purchase and are inside their visible window. It sorts them newest first
 * and allocates an icon cache parallel to the list. Missing icons are fetched with DownloadTask,
 * whose job names carry list positions back to fill cache slots. setup must run before refresh,
 * and release makes late callbacks no-ops and recycles the bitmaps. The loaded, refreshPending and
 * released flags coordinate these asynchronous callbacks.
 */
package jp.solvolin.manga_kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.solvolin.android.lib.util.DownloadTask;
import jp.solvolin.manga_kit.activity.ShopDetailActivity;
import jp.solvolin.manga_kit.data.StampPackageInfo;
import jp.solvolin.manga_kit.util.AppPreferences;

/** ショップのマイスタンプ一覧を管理するクラス */
public class StampListController {

	private Activity activity;
	private ListView listView;
	private List<StampPackageInfo> stamps;
	private StampListAdapter adapter;
	/**
	 * Indexed by position in stamps and replaced with an empty array on every applyItems, so its
	 * length matches the current list.
	 */
	private Bitmap[] icons;

	private View progressView;
	private DownloadTask iconLoader;

	private ItemsUpdateListener listener;

	/** 一度データが準備できたか */
	private boolean loaded = false;
	/** ロードの開始依頼があったか */
	private boolean refreshPending = false;
	/** 開放されたか */
	private boolean released = false;

	/** 強制更新の依頼があればtrue */
	private boolean forceRefresh = false;

	public StampListController(
			Activity activity,
			ListView listView,
			View progressView) {
		this.activity = activity;
		this.listView = listView;
		this.progressView = progressView;
	}

	/**
	 * Must precede refresh, since stamps and the adapter are created here. The adapter wraps this
	 * same list, so changes to stamps appear after notifyDataSetChanged.
	 */
	public void setup() {
		stamps = new ArrayList<StampPackageInfo>();
		adapter = new StampListAdapter(activity, 0, stamps);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StampPackageInfo info = stamps.get(position);

				Intent intent = new Intent(activity, ShopDetailActivity.class);
				// putExtra accepts only Parcelable or Serializable values, so StampPackageInfo
				// must be one of them for this call to compile.
				intent.putExtra("item", info);
				activity.startActivity(intent);

			}
		});

	}

	/** マイスタンプ一覧データを更新する */
	public void refresh() {
		long interval;
		// A forced refresh applies to one call only: the flag is reset and later calls use the
		// configured interval.
		if (forceRefresh) {
			interval = 0;
			forceRefresh = false;
		} else {
			interval = activity.getResources().getInteger(R.integer.shop_data_update_interval_time_short);
		}

		load(interval);

	}

	/** 次回のリフレッシュを強制的に行う */
	public void requestForceRefresh() {
		forceRefresh = true;
	}

	private ShopDataManager.UpdateListener updateListener = new ShopDataManager.UpdateListener() {
		public void onUpdateFinished() {
			// The update can finish after release; the guard keeps it from touching views of a
			// released list.
			if (!released) {
				applyItems();
				progressView.setVisibility(View.GONE);
			}
		}
	};

	private DownloadTask.Listener iconListener = new DownloadTask.Listener() {
		@Override
		public void onStart() {
			if (released) {
				return;
			}
		}

		@Override
		public void onItem(DownloadTask.Result item) {
			if (released || icons == null) {
				return;
			}
			if (item == null || item.data == null) {
				return;
			}
			// The name is the position string written in loadIcons. The bounds check skips results
			// for positions outside an icon array that was reallocated smaller in the meantime.
			int i = Integer.valueOf(item.name);
			if (i < icons.length) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// RGB_565 keeps two bytes per pixel and drops alpha.
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				icons[i] = BitmapFactory.decodeByteArray(item.data, 0, item.data.length, opts);

				adapter.notifyDataSetChanged(); // 画像読み込み完了したらリストを更新
			}
		}

		@Override
		public void onDone(boolean success) {
			if (released) {
				return;
			}
		}
	};

	/** データを読み込む
	 * @param interval   強制的に更新する間隔(強制しない場合は設定しているインターバル時間を渡す)
	 */
	private void load(long interval) {
		// Recorded so that data arriving later through updateListener also starts icon loading in
		// applyItems.
		refreshPending = true;

		// Only the first successful load fetches list data; later calls just request missing
		// icons.
		if (!loaded) {
			// データが無ければロードに行く
			ShopDataManager.UpdateState ret = ShopDataManager.getInstance(activity).updateShopData(interval, updateListener);
			// UPDATED data is applied at once, and RUNNING shows the progress view until
			// updateListener hides it. Any other state leaves the screen unchanged.
			if (ret == ShopDataManager.UpdateState.UPDATED) {
				applyItems();
			} else if (ret == ShopDataManager.UpdateState.RUNNING) {
				progressView.setVisibility(View.VISIBLE);
			}
		}  else {
			loadIcons();
		}
	}

	public void cancelLoad() {
		// Clearing the flag stops a later applyItems from starting icon downloads.
		refreshPending = false;
		if (iconLoader != null) {
			iconLoader.cancel(true);
			iconLoader = null;
		}
	}

	public void release() {
		// Set before cancelling, so callbacks already queued return early instead of using the
		// recycled bitmaps.
		released = true;
		cancelLoad();

		if (icons != null) {
			for (Bitmap bm : icons) {
				if (bm != null) {
					bm.recycle();
				}
			}
			icons = null;
		}
	}

	public void setListener(ItemsUpdateListener listener) {
		this.listener = listener;

	}

	/** 識別子に一致するパッケージを返す */
	public StampPackageInfo findPackage(String code) {
		// code must not be null, since equals is called on it; before setup the result is null.
		if (stamps != null) {
			for (StampPackageInfo info : stamps) {
				if (code.equals(info.identifier)) {
					return info;
				}
			}
		}
		return null;
	}

	/** アイコンを読み込む */
	private void loadIcons() {
		int size = stamps.size();
		if (size < 1) {
			return;
		}
		List<DownloadTask.Job> jobs = new ArrayList<DownloadTask.Job>();
		for (int i = 0; i < stamps.size(); i++) {
			// まだ読み込んでいないアイコンだけリクエストを作る
			if (icons[i] == null) {
				StampPackageInfo info = stamps.get(i);
				String url = (new ContentUrls(info.identifier)).getIconUrl();

				DownloadTask.Job job = new DownloadTask.Job();
				job.name = String.valueOf(i);
				job.url = url;

				jobs.add(job);
			}
		}
		// Positions with a cached icon get no job; the job name carries the position.
		if (jobs.size() > 0) { // 存在しなければ読み込むものが無い
			iconLoader = new DownloadTask(activity, iconListener);
			iconLoader.execute(jobs.toArray(new DownloadTask.Job[0]));
		}
	}

	/** データをadapterに反映させる */
	private void applyItems() {
		List<StampPackageInfo> items = ShopDataManager.getInstance(activity).getShopItems();
		// A null result leaves the list, the icons and the loaded flag unchanged.
		if (items != null) {
			stamps.clear();
			long now = Calendar.getInstance().getTimeInMillis();
			for (StampPackageInfo item : items) {
				// Both ends of the visibility window are inclusive.
				if (!item.purchaseRequired && (item.visibleFromDate <= now && item.visibleToDate >= now)) {
					stamps.add(item);
				}
			}

			// 表示順に並び替え
			Collections.sort(stamps, dateComparator);

			adapter.notifyDataSetChanged();
			loaded = true;
			// データを読み込んだ後にアイコン用のキャッシュも用意しておく
			icons = new Bitmap[stamps.size()];

			if (refreshPending) {
				loadIcons();
			}

			// 一覧を更新した時刻を保存
			AppPreferences.setShopLastCheckTime(activity, now);

			if (listener != null) {
				listener.onUpdated();
			}
		}
	}

	public interface ItemsUpdateListener {
		void onUpdated();
	}

	private Comparator<StampPackageInfo> dateComparator = new Comparator<StampPackageInfo>() {
		public int compare(StampPackageInfo info1, StampPackageInfo info2) {
			// 公開日が新しい順に並び替え
			long ret = info2.visibleFromDate - info1.visibleFromDate;
			if (ret < 0) {
				return -1;
			}
			if (ret > 0) {
				return 1;
			}
			return 0;
		}
	};

	/** 一覧用adapter */
	private class StampListAdapter extends ArrayAdapter<StampPackageInfo> {
		/** Viewの組み立てに使用 */
		private LayoutInflater inflater;

		public StampListAdapter(Context context, int textViewResourceId, List<StampPackageInfo> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StampPackageInfo item = getItem(position);

			if (convertView == null) {
				// 使いまわしのViewが無ければ、レイアウトファイルから生成
				convertView = inflater.inflate(R.layout.shop_list_item, null);
			}

			// A position with no icon yet shows the empty icon, also in a reused row.
			ImageView iconView = (ImageView)convertView.findViewById(R.id.imageView_icon);
			// The length check covers a position beyond the icon array, and the else branch resets
			// rows reused from another position.
			if (icons != null && icons.length > position && icons[position] != null) {
				iconView.setImageBitmap(icons[position]);
			} else {
				iconView.setImageResource(R.drawable.shop_empty_icon);
			}
			((TextView)convertView.findViewById(R.id.textView_author)).setText(item.author);
			((TextView)convertView.findViewById(R.id.textView_title)).setText(item.title);
			TextView priceView = (TextView)convertView.findViewById(R.id.textView_price);
			String priceStr = item.purchaseRequired ? activity.getString(R.string.shop_item_free) : activity.getString(R.string.shop_item_free);
			priceView.setText(priceStr);
			priceView.setTextColor(Color.WHITE);

			// 価格部表示領域を動的に調整
			int pw = measurePrice(priceStr, priceView.getTextSize());
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)priceView.getLayoutParams();
			lp.width = pw;
			priceView.setLayoutParams(lp);

			return convertView;
		}
		/** テキストの幅を測定する */
		private int measurePrice(String str, float textSize) {
			Paint paint = new Paint();
			paint.setTextSize(textSize);
			int margin = activity.getResources().getDimensionPixelSize(R.dimen.shop_price_margin) * 2;
			return (int)paint.measureText(str) + margin;
		}
	}

}
