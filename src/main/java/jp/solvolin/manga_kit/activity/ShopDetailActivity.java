/*
 * Shows one stamp package passed in the "item" extra: its author, title, price, description, a
 * grid of sample images and a download button. buildIconRows fills the grid with placeholder
 * ImageViews tagged like "frame0", "effect0" and "stamp0". On every resume, loadMissingImages
 * sends a DownloadTask a job for each image whose array slot is still null. imageLoadListener
 * decodes each result, frames it and stores it in the slot named by its tag, so later resumes skip
 * it. The download button opens ShopDownloadingActivity, and downloadListener re-checks the
 * database when a StampDownloader download ends so the button state stays current.
 */
package jp.solvolin.manga_kit.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.solvolin.android.lib.util.DownloadTask;
import jp.solvolin.android.lib.util.DownloadTask.Job;
import jp.solvolin.android.lib.util.DownloadTask.Listener;
import jp.solvolin.android.lib.util.DownloadTask.Result;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.ContentUrls;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.StampDownloader;
import jp.solvolin.manga_kit.StampDownloader.DownloadListener;
import jp.solvolin.manga_kit.data.StampDatabase;
import jp.solvolin.manga_kit.data.StampPackageInfo;

public class ShopDetailActivity extends Activity {

	/**
	 * Read from the "item" extra; onCreate finishes when it is missing, and every other method
	 * reads it without a null check.
	 */
	private StampPackageInfo packageInfo;
	/**
	 * Placeholder shown in every icon slot, and in the package icon view, until the real image
	 * arrives.
	 */
	private Drawable emptyIconDrawable;
	/**
	 * Drawn as the background of each framed sample, covering the full iconSize square.
	 */
	private Drawable borderDrawable;
	/**
	 * Slot i holds the framed sample for the tag "stamp" + i and stays null until it loads;
	 * loadMissingImages requests only the null slots.
	 */
	private Bitmap[] stampBitmaps;
	private Bitmap[] frameBitmaps;
	private Bitmap[] effectBitmaps;
	/**
	 * Decoded package icon, kept unframed; while null, each resume requests it again.
	 */
	private Bitmap iconBitmap;
	/**
	 * Most recent image loader; onPause cancels it, and so does the download button.
	 */
	private DownloadTask loadTask;
	private RelativeLayout downloadButton;
	private TextView downloadText;
	/**
	 * Cell side in pixels, computed in buildIconRows and reused by createFramedIcon as the size of
	 * each framed bitmap.
	 */
	private int iconSize;
	private LinearLayout iconRowsLayout;
	private LinearLayout bodyContainer;
	/**
	 * Set in onDestroy so listener callbacks arriving afterwards change nothing.
	 */
	private boolean destroyed = false;
	/**
	 * Receives the jobs built in loadMissingImages; each job name is both the view tag to look up
	 * and the array key to store under.
	 */
	private Listener imageLoadListener = new Listener() {
		
		@Override
		public void onStart() {
			if (destroyed) {
				return;
			}
			
		}
		
		@Override
		public void onItem(Result result) {
			if (destroyed) {
				return;
			}
			// Results are ignored when the bitmap arrays were never created or the result carries
			// no bytes.
			if (stampBitmaps == null) {
				return;
			}
			if (frameBitmaps == null) {
				return;
			}
			if (effectBitmaps == null) {
				return;
			}
			
			if (result == null) {
				return;
			}
			if (result.data == null) {
				return;
			}
			
			ImageView iconView;
			Bitmap bmp;
			// A result is decoded only when a view under bodyContainer carries its name as a tag;
			// otherwise it is dropped.
			iconView = (ImageView) bodyContainer.findViewWithTag(result.name);
			if (iconView != null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// RGB_565 takes two bytes per pixel instead of four for ARGB_8888 but keeps no
				// alpha.
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				bmp = BitmapFactory.decodeByteArray(result.data, 0, result.data.length, opts);
				if ("icon".equals(result.name)) {
					iconBitmap = bmp;
				} else {
					// Only the framed copy is kept and shown, so the raw decode is recycled at
					// once.
					Bitmap framed = createFramedIcon(bmp);
					bmp.recycle();
					bmp = framed;
					if (result.name.indexOf("stamp") == 0) {
						// The digits after the prefix give the slot, e.g. "stamp12" gives index
						// 12.
						int index = Integer.valueOf(result.name.substring("stamp".length()));
						if (stampBitmaps.length >= index) {
							stampBitmaps[index] = bmp;
						}
					} else if (result.name.indexOf("frame") == 0) {
						int index = Integer.valueOf(result.name.substring("frame".length()));
						if (frameBitmaps.length >= index) {
							frameBitmaps[index] = bmp;
						}
					} else if (result.name.indexOf("effect") == 0) {
						int index = Integer.valueOf(result.name.substring("effect".length()));
						if (effectBitmaps.length >= index) {
							effectBitmaps[index] = bmp;
						}
					}
				}
				
				iconView.setImageBitmap(bmp);
			}
		}
		
		@Override
		public void onDone(boolean isSuccess) {
			if (destroyed) {
				return;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_detail_activity);

		// Without an intent, or without an "item" extra, there is nothing to show, so the activity
		// finishes.
		Intent i = getIntent();
		if (i == null) {
			finish();
			return;
		}
		
		packageInfo = i.getParcelableExtra("item");
		if (packageInfo == null) {
			finish();
			return;
		}
		
		// Icon イメージは予め空Drawableをセットしておく
		emptyIconDrawable = getResources().getDrawable(R.drawable.shop_empty_icon);
		borderDrawable = getResources().getDrawable(R.drawable.shop_icon_border_image);
		// Array lengths match the package lists, so slot i lines up with tag suffix i and with
		// packageInfo.stamps[i] in loadMissingImages.
		stampBitmaps = new Bitmap[packageInfo.stamps.length];
		frameBitmaps = new Bitmap[packageInfo.frames.length];
		effectBitmaps = new Bitmap[packageInfo.effects.length];
		((ImageView) findViewById(R.id.imageView_shop_detail_body_icon)).setImageDrawable(emptyIconDrawable);
		
		((TextView) findViewById(R.id.textView_shop_detail_body_author)).setText(packageInfo.author);
		((TextView) findViewById(R.id.textView_shop_detail_body_title)).setText(packageInfo.title);
		
		TextView price = ((TextView) findViewById(R.id.textView_shop_detail_body_price));
		String priceString;
		if (packageInfo.purchaseRequired) {
			priceString = getString(R.string.shop_item_free);
		} else {
			priceString = getString(R.string.shop_item_free);
		}
		price.setText(priceString);
		price.setTextColor(Color.WHITE);
		// The price view is sized to its text plus side margins instead of its layout width.
		int priceWidth = measurePriceWidth(priceString, price.getTextSize());
		LayoutParams lp = (LayoutParams) price.getLayoutParams();
		lp.width = priceWidth;
		price.setLayoutParams(lp);
		
		((TextView) findViewById(R.id.textView_shop_detail_body_description)).setText(packageInfo.detail);
		
		downloadButton = (RelativeLayout) findViewById(R.id.relativeLayout_shop_detail_body_download);
		downloadButton.setOnClickListener(downloadClickListener);
		downloadText = (TextView) findViewById(R.id.textView_shop_detail_body_download);
		
		// Builds the grid and sets bodyContainer before onResume, because loadMissingImages and
		// onItem both depend on them.
		buildIconRows();
		
		if (packageInfo.identifier != null) {
			AnalyticsTracker.trackShopView(this, packageInfo.identifier);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with stopTrack in onStop.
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
		
		// Runs on every resume, because the download may have ended while ShopDownloadingActivity
		// was in front.
		refreshDownloadState();
		loadMissingImages();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Detaches from the singleton downloader while paused; refreshDownloadState attaches it
		// again on resume if a download is still running.
		StampDownloader.getInstance(this).removeListener(downloadListener);
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before the bitmaps are recycled, so late image callbacks return without touching
		// them.
		destroyed = true;
		
		if (iconBitmap != null) {
			iconBitmap.recycle();
		}
		if (stampBitmaps != null) {
			recycleBitmaps(stampBitmaps);
		}
		if (frameBitmaps != null) {
			recycleBitmaps(frameBitmaps);
		}
		if (effectBitmaps != null) {
			recycleBitmaps(effectBitmaps);
		}
	}
	
	/**
	 * An installed package disables the button and shows the downloaded label. Otherwise a running
	 * download disables it only if the listener could be attached, and that listener's onComplete
	 * calls this method again. With no download running, the button is enabled.
	 */
	private void refreshDownloadState() {
		if (isDownloaded(packageInfo.identifier)) {
			downloadButton.setEnabled(false);
			downloadText.setText(R.string.stamp_detail_downloaded);
		} else {
			StampDownloader downloader = StampDownloader.getInstance(this);
			if (downloader.isDownloading()) {
				boolean result = downloader.addListener(downloadListener);
				if (result == true) {
					downloadButton.setEnabled(false);
				}
			} else {
				downloadButton.setEnabled(true);
			}
		}
	}
	
	private void buildIconRows() {
		Point screenSize = getScreenSize();
		int marginH = getResources().getDimensionPixelSize(R.dimen.shop_detail_side_margin);
		// Example: a 1080 px screen, a 20 px side margin and a 10 px gap give an area of 1040 and
		// iconSize (1040 - 40) / 5 = 200.
		int iconAreaWidth = screenSize.x - (marginH * 2);
		
		int iconCountMax = 5;
		int spaceBetweenIcon = getResources().getDimensionPixelSize(R.dimen.shop_detail_icon_space);
		iconSize = (iconAreaWidth - (spaceBetweenIcon * (iconCountMax - 1))) / iconCountMax;
		LinearLayout.LayoutParams lp;
		
		iconRowsLayout = new LinearLayout(this);
		iconRowsLayout.setOrientation(LinearLayout.VERTICAL);
		
		// These parameters are for the whole grid container, not for single rows.
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.shop_detail_icon_area_bottom_margin);
		
		// Sets the display order to frames, then effects, then stamps; each group numbers its tags
		// from 0.
		addIconRows(packageInfo.frames.length, iconCountMax, iconSize, spaceBetweenIcon, "frame");
		addIconRows(packageInfo.effects.length, iconCountMax, iconSize, spaceBetweenIcon, "effect");
		addIconRows(packageInfo.stamps.length, iconCountMax, iconSize, spaceBetweenIcon, "stamp");
		
		bodyContainer = (LinearLayout) findViewById(R.id.linearLayout_shop_detail_body);
		bodyContainer.addView(iconRowsLayout, lp);
	}
	
	/**
	 * Adds ceil(iconCount / iconCountMax) rows of at most iconCountMax cells, tagged name +
	 * running index. For example, 7 icons with a maximum of 5 give rows 0–4 and 5–6. A count of 0
	 * adds no rows.
	 */
	private void addIconRows(int iconCount, int iconCountMax, int iconSize, int spaceBetweenIcon, String name) {
		LinearLayout.LayoutParams rowLp;
		LinearLayout.LayoutParams colLp;
		LinearLayout row;
		ImageView icon;
		int rowCount = (int) Math.ceil((double) iconCount / iconCountMax);
		int i;
		int j;
		int iconIndex = 0;

		for (i = 0; i < rowCount; ++i) {
			rowLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowLp.topMargin = spaceBetweenIcon;
			row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			
			for (j = 0; j < iconCountMax; ++j) {
				colLp = new LinearLayout.LayoutParams(iconSize, iconSize);
				// Only later cells get a left gap, so a full row is 5 × iconSize + 4 × gap, which
				// equals iconAreaWidth up to rounding.
				if (j == 0) {
					colLp.rightMargin = 0;
				} else {
					colLp.leftMargin = spaceBetweenIcon;
				}
				
				icon = new ImageView(this);
				icon.setImageDrawable(emptyIconDrawable);
				icon.setTag(name + iconIndex);
				row.addView(icon, colLp);
				++iconIndex;
				// Stops the last row once every icon has a cell, so it can be shorter than the
				// others.
				if (iconIndex >= iconCount) {
					break;
				}
			}
			
			iconRowsLayout.addView(row, rowLp);
		}
	}

	/**
	 * Builds one job per image not yet loaded, named like the view tags, with URLs from
	 * ContentUrls for this package identifier.
	 */
	private void loadMissingImages() {
		List<Job> jobList = new ArrayList<>();
		final ContentUrls contentUrls = new ContentUrls(packageInfo.identifier);
		Job job;

		if (iconBitmap == null) {
			job = new Job();
			job.name = "icon";
			job.url = contentUrls.getIconUrl();
			jobList.add(job);
		}
		
		int i;
		for (i = 0; i < frameBitmaps.length; ++i) {
			if (frameBitmaps[i] == null) {
				job = new Job();
				job.name = "frame" + i;
				job.url = contentUrls.getSampleUrl(packageInfo.frames[i]);
				jobList.add(job);
			}
		}
		for (i = 0; i < effectBitmaps.length; ++i) {
			if (effectBitmaps[i] == null) {
				job = new Job();
				job.name = "effect" + i;
				job.url = contentUrls.getSampleUrl(packageInfo.effects[i]);
				jobList.add(job);
			}
		}
		for (i = 0; i < stampBitmaps.length; ++i) {
			if (stampBitmaps[i] == null) {
				job = new Job();
				job.name = "stamp" + i;
				job.url = contentUrls.getSampleUrl(packageInfo.stamps[i]);
				jobList.add(job);
			}
		}
		
		// No task is started when every image is already loaded.
		if (jobList.size() > 0) {
			loadTask = new DownloadTask(this, imageLoadListener);
			loadTask.execute(jobList.toArray(new Job[0]));
		}
	}
	
	private Point getScreenSize() {
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point result = new Point();
        d.getSize(result);
        return result;
    }

    private void recycleBitmaps(Bitmap[] bitmaps) {
    	Bitmap bitmap;
        for (int i = 0; i < bitmaps.length; ++i) {
        	bitmap = bitmaps[i];
            if (bitmap != null) {
            	bitmap.recycle();
            }
        }
    }

    /**
     * 枠画像の上に、縦横比を保って縮小した画像を中央に描画する
     */
    private Bitmap createFramedIcon(Bitmap rawBitmap) {
    	double scaleFactor;
    	int drawWidth;
    	int drawHeight;
    	// Border line width in pixels; the image is inset by this much on each side so the frame
    	// edge stays visible.
    	int borderLineSize = getResources().getDimensionPixelSize(R.dimen.shop_detail_icon_border_line_size);
    	final Bitmap result = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);
        
        borderDrawable.setBounds(0, 0, iconSize, iconSize);
        borderDrawable.draw(canvas);
        
        // Scales by the longer side so the whole image fits. For example, 400×200 into 200 gives
        // factor 0.5 and a 200×100 draw size.
        if (rawBitmap.getWidth() > rawBitmap.getHeight()) {
        	scaleFactor = (double) iconSize / rawBitmap.getWidth();
        } else {
        	scaleFactor = (double) iconSize / rawBitmap.getHeight();
        }
        drawWidth = (int) (rawBitmap.getWidth() * scaleFactor);
        drawHeight = (int) (rawBitmap.getHeight() * scaleFactor);
        
        // Centers the scaled image: with 200×100 in a 200 cell and border b, the target is (b, 50
        // + b, 200 − b, 150 − b).
        canvas.drawBitmap(
        		rawBitmap,
        		new Rect(0, 0, rawBitmap.getWidth(), rawBitmap.getHeight()),
        		new Rect((iconSize - drawWidth) / 2 + borderLineSize, (iconSize - drawHeight) / 2 + borderLineSize, drawWidth + (iconSize - drawWidth) / 2 - borderLineSize, drawHeight + (iconSize - drawHeight) / 2 - borderLineSize),
        		null);

        return result;
    }

    /**
     * 価格表示の幅を実際の文字列から求める
     * 
     * @param priceString 文字列
     * @param textSize 文字サイズ
     * @return 文字列をレンダリングするに必要なピクセル幅
     */
    private int measurePriceWidth(String priceString, float textSize) {
		Paint p = new Paint();
		p.setTextSize(textSize);
		// measureText gives a float width that is truncated, then shop_price_margin is added once
		// per side.
		return (int) p.measureText(priceString) + (getResources().getDimensionPixelSize(R.dimen.shop_price_margin) * 2);
    }
    
    /**
     * Looks up rows for the identifier in StampDatabase; any row at all means the package is
     * installed.
     */
    private boolean isDownloaded(String stampName) {
    	StampDatabase db = StampDatabase.getInstance(this);
    	Cursor cursor = db.queryByIdentifier(stampName, new String[] {"_id"});
    	cursor.moveToFirst();
    	boolean result = false;
    	// The row count alone decides the answer; the moveToFirst result is not used.
    	if (cursor.getCount() > 0) {
    		result = true;
    		
    	}
    	cursor.close();
    	return result;
    }

	/**
	 * Stops sample loading, opens the downloading screen with the same package and logs the
	 * download.
	 */
	private OnClickListener downloadClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if (loadTask != null && loadTask.isCancelled() == false) {
				loadTask.cancel(false);
			}
			
			Intent i = new Intent(ShopDetailActivity.this, ShopDownloadingActivity.class);
			i.putExtra("item", packageInfo);
			startActivity(i);
			
			// Disabled right away; on return, refreshDownloadState sets it again from the database
			// and downloader state.
			downloadButton.setEnabled(false);
			if (packageInfo.identifier != null) {
				AnalyticsTracker.trackShopDownload(ShopDetailActivity.this, packageInfo.identifier);
			}
		}
	};

	/**
	 * Only completion matters here; it re-runs refreshDownloadState to update the button.
	 */
	private DownloadListener downloadListener = new DownloadListener() {
		
		@Override
		public void onProgress(long total, long chunk) {}
		
		@Override
		public void onComplete(boolean hasAnyContents) {
			refreshDownloadState();
		}
	};

}
