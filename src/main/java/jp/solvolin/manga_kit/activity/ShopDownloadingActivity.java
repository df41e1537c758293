/*
 * Downloads the package passed in the "item" extra through the StampDownloader singleton and shows
 * progress in managed dialogs. startDownload refuses to start while another download is running,
 * and onCreate then finishes. Otherwise a spinner (id 1) stays up until the first onProgress,
 * which swaps it for a horizontal bar (id 0) whose maximum is the reported total. onComplete
 * dismisses both and shows the success dialog (id 2) or the failure dialog (id 3), and the OK
 * button on either finishes the activity.
 */
package jp.solvolin.manga_kit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.StampDownloader;
import jp.solvolin.manga_kit.StampDownloader.DownloadListener;
import jp.solvolin.manga_kit.data.StampPackageInfo;

/**
 * ショップダウンロードのアクティビティ<br>
 * Intent の Extra で、StampPackageInfo が渡されていること
 */
public class ShopDownloadingActivity extends Activity {
	
	/** ダウンロード対象 */
	private StampPackageInfo packageInfo;
	/** スタンプ管理クラス */
	private StampDownloader downloader;
	/** ダウンロード本体プログレスバー */
	private ProgressDialog progressBarDialog;
	/** ダウンロード本体スピナー */
	private ProgressDialog spinnerDialog;
	
	/** ダウンロード本体最大数 */
	private int maxProgress = 1;
	/** 破棄済み */
	private boolean destroyed = false;

	/**
	 * Finishes when the extra is missing or a download could not be started.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stamp_downloading_activity);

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
		
		boolean result = startDownload();
		if (result != true) {
			finish();
			return;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		if (id == 0) {
			progressBarDialog = new ProgressDialog(this);
			progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBarDialog.setMessage(getString(R.string.stamp_downloading));
			progressBarDialog.setCancelable(false);
			progressBarDialog.setMax(maxProgress);
			result = progressBarDialog;
		} else if (id == 1) {
			spinnerDialog = new ProgressDialog(this);
			spinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			spinnerDialog.setMessage(getString(R.string.stamp_downloading));
			spinnerDialog.setCancelable(false);
			result = spinnerDialog;
		} else if (id == 2) {
			// Download Complete
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.stamp_download_success);
			builder.setNeutralButton(getString(R.string.dialog_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ShopDownloadingActivity.this.finish();
						}
					});
			result = builder.create();
		} else if (id == 3) {
			// Download Failure
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.stamp_download_error);
			builder.setNeutralButton(getString(R.string.dialog_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ShopDownloadingActivity.this.finish();
						}
					});
			result = builder.create();
		} else {
			result = onCreateDialog(id);
		}
		return result;
	}
	
	/**
	 * Returns false without starting anything when the singleton is already downloading; otherwise
	 * it starts the download and shows the spinner.
	 */
	private boolean startDownload() {

		downloader = StampDownloader.getInstance(this);
		boolean result;
		if (downloader.isDownloading()) {
			result = false;
		} else {
			result = true;
			downloader.download(packageInfo, downloadListener);
			showDialog(1);
		}
		return result;
	}
	
	private DownloadListener downloadListener = new DownloadListener() {
		// The first progress event switches from the spinner to the progress bar; loadedSize adds
		// up the increments.
		private boolean first = true;
		private long loadedSize = 0;
		
		@Override
		public void onProgress(long totalSize, long loadSizeIncrement) {
			if (destroyed == true) {
				return;
			}
			
			if (first == true) {
				first = false;
				
				if (spinnerDialog != null) {
					spinnerDialog.dismiss();
					spinnerDialog = null;
				}
				
				// The total is cast to int before it becomes the bar maximum.
				maxProgress = (int) totalSize;
				showDialog(0);
			}
			
			// Progress is a running sum: for a total of 1000 with increments 300, 300 and 400, the
			// bar shows 300, 600, then 1000.
			this.loadedSize += loadSizeIncrement;
			progressBarDialog.setProgress((int) this.loadedSize);
		}
		
		@Override
		public void onComplete(boolean hasAnyContents) {
			if (destroyed == true) {
				return;
			}
			
			if (spinnerDialog != null) {
				spinnerDialog.dismiss();
				spinnerDialog = null;
			}

			if (progressBarDialog != null) {
				progressBarDialog.dismiss();
				progressBarDialog = null;
			}
			
			// The result dialog depends only on hasAnyContents.
			if (hasAnyContents == true) {
				// ダウンロード成功
				showDialog(2);
			} else {
				// ダウンロード失敗
				showDialog(3);
			}
		}
	};

}
