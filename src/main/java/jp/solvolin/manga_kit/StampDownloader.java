/*
 * Downloads and installs one stamp package on a background thread, one package at a time for the
 * whole application. The task skips the work if the database already has the identifier. Otherwise
 * it downloads the zip to a temp file, checks its MD5, unzips it into a sibling directory and
 * deletes the zip. It then prunes and counts the extracted files against the package info, writes
 * the database row, and renames the directory into the items directory. The downloading flag
 * guards start and listener registration, and each registered listener gets progress updates and
 * then one completion call.
 */
package jp.solvolin.manga_kit;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import util.log.Logger;
import jp.solvolin.android.lib.util.FileUtils;
import jp.solvolin.android.lib.util.HttpDownloader;
import jp.solvolin.manga_kit.data.DataPaths;
import jp.solvolin.manga_kit.data.StampDatabase;
import jp.solvolin.manga_kit.data.StampPackageInfo;

/**
 * マイスタンプダウンロード関連
 *
 */
public class StampDownloader {
	/** 処理中リスナ */
	private List<DownloadListener> listeners = new ArrayList<DownloadListener>();

	/**
	 * Always the application context, because getInstance constructs with the application, so the
	 * shared instance can outlive any activity.
	 */
	private Context context;
	/**
	 * Set to true before the task is executed and cleared only in notifyResult on the UI thread;
	 * download and addListener both read it.
	 */
	private boolean downloading = false;
	private DownloadTask downloadTask;

	private StampDownloader(Context ctx) {
		context = ctx;
	}

	/**
	 * Manga Kit アプリケーションから、セッションとして動作する StampDownloader を取得します。
	 */
	public static StampDownloader getInstance(Context ctx) {
		// The application object must be a MangakitApplication or this cast throws
		// ClassCastException; its field holds the single shared downloader.
		MangakitApplication app = (MangakitApplication) ctx.getApplicationContext();
		if (app.stampDownloader == null) {
			app.stampDownloader = new StampDownloader(app);
			return app.stampDownloader;
		} else {
			return app.stampDownloader;
		}
	}

	/**
	 * マイスタンプのダウンロード中かどうか
	 */
	public boolean isDownloading() {
		Logger.log("isDownloading result=%s", downloading);
		return downloading;
	}

	/** ダウンロードを開始します。すでにダウンロード中の場合は何もしない */
	public boolean download(StampPackageInfo stampInfo, DownloadListener listener) {
		// While a download runs, this returns false and the given listener is not added; a caller
		// that wants to follow the running download uses addListener instead.
		if (!isDownloading()) {
			listeners.add(listener);

			downloadTask = new DownloadTask();
			downloading = true;
			downloadTask.execute(stampInfo);
			Logger.log("download start");
			return true;
		} else {
			return false;
		}
	}

	/** ダウンロード中に追加でリスナを追加する */
	public boolean addListener(DownloadListener listener) {
		// Returns false when idle. A listener that is already registered is not added twice, so it
		// still gets exactly one onComplete.
		if (isDownloading()) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
			return true;
		} else {
			return false;
		}
	}

	/** 通知するリスナからはずす */
	public void removeListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	public static interface DownloadListener {
		/** 完了 */
		void onComplete(boolean ret);

		/** 進捗 */
		void onProgress(long total, long chunk);
	}

	private class DownloadTask extends AsyncTask<StampPackageInfo, HttpDownloader.DownloadProgress, Boolean> {
		/**
		 * Runs on the background thread inside HttpDownloader; publishProgress hands each copy to
		 * onProgressUpdate on the UI thread.
		 */
		private HttpDownloader.ProgressListener progressListener =
				new HttpDownloader.ProgressListener() {
					public void onProgress(HttpDownloader.DownloadProgress value) {
						// HttpDownloader reuses its object for every read: the UI thread gets a copy.
						HttpDownloader.DownloadProgress progress = new HttpDownloader.DownloadProgress();
						progress.total = value.total;
						progress.chunk = value.chunk;
						publishProgress(progress);
					}
				};

		@Override
		protected Boolean doInBackground(StampPackageInfo... values) {
			// A missing or empty argument array ends as a failed result for the listeners.
			if (values == null) {
				return false;
			}
			if (values.length < 1) {
				return false;
			}
			Logger.log("doInBackground start");

			StampPackageInfo stampInfo = values[0];
			// すでに保存済みのチェック
			boolean exist = isAlreadyDownloaded(stampInfo.identifier);
			if (exist) {
				Logger.log("doInBackground already downloaded");
				return true;
			}

			String url = (new ContentUrls(stampInfo.identifier)).getPackageUrl();

			// パッケージzipダウンロード
			String tmpDir = DataPaths.getTempDir(context);
			File f = new File(tmpDir);
			// mkdir creates only the last path level, so the parent of the temp directory must
			// already exist.
			if (!f.exists()) {
				f.mkdir();
			}

			// One timestamp names both the zip and its extraction directory, e.g. now=12345 gives
			// tmp/12345 and tmp/dir_12345.
			long now = Calendar.getInstance().getTimeInMillis();
			File saveFile = new File(tmpDir + "/" + now);
			boolean ret = HttpDownloader.downloadFileWithProgress(url, saveFile, progressListener);
			if (!ret) {
				// 失敗ファイルを削除
				if(saveFile.exists()) {
					saveFile.delete();
				}
				Logger.log("doInBackground error download or save");
				return false;
			}

			// チェックサム
			ret = verifyChecksum(saveFile, stampInfo.packageCheckSum);
			if (!ret) {
				// 失敗ファイルを削除
				if(saveFile.exists()) {
					saveFile.delete();
				}
				Logger.log("doInBackground error checksum");
				return false;
			}

			// zip展開
			File unzipDir = new File(tmpDir + "/dir_" + now);
			// The zip is removed next whether or not extraction succeeded, so only the directory
			// needs cleanup afterwards.
			boolean extracted = unzip(saveFile, unzipDir);

			// zipファイルを削除
			if (saveFile.exists()) {
				saveFile.delete();
			}
			if (!extracted) {
				// 失敗ファイルを削除
				if (unzipDir.exists()) {
					FileUtils.deleteRecursively(unzipDir);
				}
				Logger.log("doInBackground error extract zip");
				return false;
			}

			// 展開後のチェック
			ret = checkItems(unzipDir, stampInfo);
			if (!ret) {
				// 失敗ファイルを削除
				if (unzipDir.exists()) {
					FileUtils.deleteRecursively(unzipDir);
				}
				Logger.log("doInBackground error check item");
				return false;
			}

			// データベース保存
			StampDatabase stampDb = StampDatabase.getInstance(context);
			long saveTime = Calendar.getInstance().getTimeInMillis();
			// The database row is written before the directory is moved. If the rename fails, the
			// row is deleted again, so a later attempt downloads the package anew.
			stampDb.saveStampPackage(stampInfo.identifier, saveTime, false, stampInfo);

			// 展開ディレクトリの移動
			String destPath = DataPaths.getItemsDir(context) + "/" + stampInfo.identifier;
			// renameTo reports failure by returning false, not by throwing.
			ret = unzipDir.renameTo(new File(destPath));
			if (!ret) {
				// 失敗ファイルを削除
				if (unzipDir.exists()) {
					FileUtils.deleteRecursively(unzipDir);
				}
				stampDb.deletePackage(stampInfo.identifier);
				Logger.log("doInBackground error finalize");
				return false;
			}

			Logger.log("doInBackground success");
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			notifyResult(result);
		}

		protected void notifyResult(Boolean result) {
			// Cleared before the listeners run, so a listener's onComplete can start another
			// download through download().
			downloading = false;
			// The listeners are taken off first, so one that starts the next download adds its
			// listener to the new list.
			List<DownloadListener> notified = new ArrayList<DownloadListener>(listeners);
			listeners.clear();
			for (DownloadListener listener : notified) {
				listener.onComplete(result);
			}
		}

		@Override
		protected void onProgressUpdate(HttpDownloader.DownloadProgress... values) {
			notifyProgress(values);
		}

		protected void notifyProgress(HttpDownloader.DownloadProgress... values) {
			if (values != null) {
				for (DownloadListener listener : listeners) {
					// Only the first value is read, because the progress listener publishes one
					// object per call.
					listener.onProgress(values[0].total, values[0].chunk);
				}
			}
		}

		/** すでにダウンロード済みかどうか確認する
		 * @return 保存済みの場合true
		 */
		private boolean isAlreadyDownloaded(String identifier) {
			StampDatabase db = StampDatabase.getInstance(context);
			// Only the presence of a row is checked, not whether the package directory exists on
			// disk.
			Cursor c = db.queryByIdentifier(identifier, new String[]{"_id"});
			c.moveToFirst();
			boolean exist = c.getCount() > 0;
			c.close();
			return exist;
		}

		/** zipを解凍する */
		private boolean unzip(File zipFile, File extractDir) {
			// Declared outside the loop so the finally block closes the output of an entry
			// interrupted mid-copy.
			BufferedOutputStream destObj = null;
			boolean ret = true;
			if (!extractDir.exists()) {
				extractDir.mkdir();
			}

			ZipInputStream zipObj = null;
			try {
				zipObj = new ZipInputStream(new FileInputStream(zipFile));
				// Entries are handled in archive order. FileOutputStream does not create parent
				// directories, so a file entry whose directory entry has not appeared yet fails
				// with FileNotFoundException and the result is false.
				for (ZipEntry zEntry = null; (zEntry = zipObj.getNextEntry()) != null;) {
					// ZIP内のエントリ名を取得
					String zipEntryName = zEntry.getName();
					// エントリに応じた出力ファイル作成
					// ※今回は引数で受け取ったディレクトリに置き換えて作成
					if (zEntry.isDirectory()) {
						File f = entryFile(extractDir, zipEntryName);
						if (!f.exists()) {
							f.mkdir();
						}
					} else {
						// entryFile throws IOException for a name resolving outside extractDir;
						// the catch below turns that into a false result for the whole archive.
						destObj = new BufferedOutputStream(new FileOutputStream(entryFile(extractDir, zipEntryName)));
						// ZIP入力からファイル出力へデータ連携
						int size = 0;
						byte[] buffer = new byte[1024];
						while ((size = zipObj.read(buffer)) != -1) {
							destObj.write(buffer, 0, size);
						}
						// ストリーム閉じる
						destObj.close();
					}
					zipObj.closeEntry();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ret = false;
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			} finally {
				if (zipObj != null) {
					try { zipObj.close();
					} catch (IOException e) { e.printStackTrace();
					}
				}
				if (destObj != null){
					try { destObj.close();
					} catch (IOException e) { e.printStackTrace();
					}
				}
			}
			return ret;
		}

		/** エントリ名から展開先ディレクトリ内の出力ファイルを得る */
		private File entryFile(File extractDir, String zipEntryName) throws IOException {
			// Canonical paths resolve "..": with base /t/dir_1, entry "../x" becomes /t/x and is
			// rejected. The separator is appended so that /t/dir_10 does not pass as inside
			// /t/dir_1.
			File f = new File(extractDir.getPath() + "/" + zipEntryName);
			String base = extractDir.getCanonicalPath();
			String path = f.getCanonicalPath();
			if (!path.equals(base) && !path.startsWith(base + File.separator)) {
				throw new IOException("invalid zip entry: " + zipEntryName);
			}
			return f;
		}

		/** 展開した後のアイテムをチェックする */
		private boolean checkItems(File dir, StampPackageInfo stampInfo) {
			// ファイルの確認
			// 期待通りの内容か量になっているか
			String icon1 = "icon.png";
			String icon2 = "icon-selected.png";
			boolean valid = true;

			// Only top-level names are examined; files inside a subdirectory are not counted.
			String[] fPathes = dir.list();
			int stampNum = 0, frameNum = 0, effectNum = 0;
			for (String fName: fPathes) {
				if (!icon1.equals(fName) && !icon2.equals(fName)) {
					// Effects are tested first, then frames, then stamps, so a name listed in
					// several arrays counts only once.
					if (matchesAny(fName, stampInfo.effects)) {
						effectNum += 1;
					} else if (matchesAny(fName, stampInfo.frames)) {
						frameNum += 1;
					} else if (matchesAny(fName, stampInfo.stamps)) {
						stampNum += 1;
					} else {
						Logger.log("checkItems delete=%s", fName);
						// 対象外のファイル削除
						File f = new File(dir.getPath() + "/" + fName);
						if (f.exists()) {
							FileUtils.deleteRecursively(f);
						}
					}
				}
			}
			// Each listed item needs two files, itself and its thumbnail, so 3 stamps require
			// stampNum 6. A null array skips its check, and only the first mismatching category is
			// logged.
			if (stampInfo.effects != null && effectNum != stampInfo.effects.length * 2) {
				Logger.log("checkItems error effect num " + effectNum + " " + stampInfo.effects.length * 2);
				valid = false;
			} else if (stampInfo.frames != null && frameNum != stampInfo.frames.length * 2) {
				Logger.log("checkItems error frame num " + frameNum + " " + stampInfo.frames.length * 2);
				valid = false;
			} else if (stampInfo.stamps != null && stampNum != stampInfo.stamps.length * 2) {
				Logger.log("checkItems error stamp num " + stampNum + " " + stampInfo.stamps.length * 2);
				valid = false;
			}

			return valid;
		}

		/** 配列に含まれるかどうか */
		private boolean matchesAny(String target, String[] array) {
			if (array != null) {
				for (String item : array) {
					String thumb = thumbName(item);
					if (target.equals(item) || target.equals(thumb)) {
						return true;
					}
				}
			}
			return false;
		}

		/** サムネ名に変換 */
		private String thumbName(String name) {
			// Each listed name must contain a dot, or substring(0, -1) throws. Example: "a.png"
			// becomes "a-thumb.png".
			int idx = name.lastIndexOf(".");
			return name.substring(0, idx) + "-thumb" + name.substring(idx, name.length());
		}

		/** チェックサム */
		private boolean verifyChecksum(File file, String checksum) {
			boolean ret = false;
			MessageDigest md5Object;
			InputStream is = null;
			try {
				md5Object = MessageDigest.getInstance("MD5");
				is = new FileInputStream(file);
				byte[] buffer = new byte[4096];
				int len;
				// read returns -1 only at end of stream, so a zero-length read is harmless.
				while ((len = is.read(buffer, 0, buffer.length)) >= 0) {
					md5Object.update(buffer, 0, len);
				}
				byte[] hashBytes = md5Object.digest();

				String md5 = toHex(hashBytes);
				// Any exception above leaves ret false, so every failure is reported as a checksum
				// mismatch.
				ret = md5.equals(checksum);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try { is.close();
					} catch (IOException e) { e.printStackTrace();
					}
				}
			}
			return ret;
		}

		/** バイト配列を16進数文字列に変換する */
		private String toHex(byte[] bytes) {
			StringBuffer md5 = new StringBuffer(bytes.length * 2);
			String hexNumber;
			for (int i = 0; i < bytes.length; i++) {
				// Masking with 0xff removes the sign: byte -1 gives "ff", and byte 10 gives "a",
				// which the next line pads to "0a".
				hexNumber = Integer.toHexString(0xff & bytes[i]);
				md5.append(hexNumber.length() == 1 ? "0" : "");
				md5.append(hexNumber);
			}
			return md5.toString();
		}
	}

}
