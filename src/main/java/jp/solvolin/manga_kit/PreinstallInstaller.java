/*
 * Copies bundled material packages from the preinstall asset folder into the app's items directory
 * and registers each one in StampDatabase, all on an AsyncTask worker thread. A single instance is
 * cached on MangakitApplication. install() either starts a new InstallTask or, while one is still
 * running, only queues its callback. The task first removes the files of packages the database
 * lists as preinstalled, unless the storage folders had to be created, then walks the stamp,
 * effect and frame preset names in that order. When it finishes, every queued callback gets the
 * result on the UI thread and the queue is emptied.
 */
package jp.solvolin.manga_kit;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.solvolin.android.lib.util.FileUtils;
import jp.solvolin.manga_kit.data.DataPaths;
import jp.solvolin.manga_kit.data.MaterialLists;
import jp.solvolin.manga_kit.data.StampDatabase;
import jp.solvolin.manga_kit.data.StampPackageInfo;
import jp.solvolin.manga_kit.util.AppPreferences;
import util.log.Logger;

/**
 * アプリ内素材のプリインストールに責任を負うクラス
 *
 */
public class PreinstallInstaller {

    /**
     * アプリ内素材のプリインストール完了時コールバック
     */
    public interface InstallCallback {
        /**
         * プリインストール完了時に呼ばれます。
         * UIスレッド上から呼び出されます。
         * @param success 成功した場合はtrue
         */
        void onInstallFinished(boolean success);
    }

    /**
     * Context handed to the first getInstance call; it is kept for as long as the instance stays
     * cached on the application object.
     */
    private Context context;

    /**
     * プリインストール完了時に呼ばれるコールバックリスト。
     * UIスレッド上からのみ操作されます。
     */
    private List<InstallCallback> callbacks = new ArrayList<InstallCallback>();

    /**
     * Holds the last started task, even after it has finished, so install() can tell from its
     * status whether a run is in progress; it is null before the first install().
     */
    private InstallTask installTask;

    /**
     * PreinstallInstallerのインスタンスを取得します。
     * @param context コンテキスト
     * @return このクラスのインスタンス
     */
    public static PreinstallInstaller getInstance(Context context) {
        // The instance lives in a field of MangakitApplication, so every caller sharing that
        // application object gets the same installer and the same callback list.
        MangakitApplication app = (MangakitApplication)context.getApplicationContext();
        if (app.preinstallInstaller == null) {
            app.preinstallInstaller = new PreinstallInstaller(context);
            return app.preinstallInstaller;
        } else {
            return app.preinstallInstaller;
        }
    }

    private PreinstallInstaller(Context context) {
        this.context = context;
    }

    /**
     * プリインストールを開始します。
     */
    public void install(InstallCallback cb) {
    	// A task in PENDING or RUNNING state counts as busy; the callback then joins the list that
    	// the running task drains in onPostExecute, so both callers get one result without a
    	// second copy run.
    	if (installTask != null && installTask.getStatus() != AsyncTask.Status.FINISHED) {
    		callbacks.add(cb);
    		// 多重起動されそうになった場合
    		Logger.debug("install already during install...");
    		return;
    	} else {
    	    // The callback is added before execute(), so it is already in the list when
    	    // onPostExecute walks it.
    	    callbacks.add(cb);
            installTask = new InstallTask();
            installTask.execute();
            Logger.debug("install start");
    	}
    }

    /**
     * プリインストール処理を行う非同期タスククラス。
     */
    private class InstallTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... param) {
            Logger.debug("doInBackground start");
            boolean result = true;
            StampDatabase db = StampDatabase.getInstance(context);

            // アプリ用のローカル領域が存在しない場合はフォルダ作成
            boolean deletePreinstall = false;
            // deletePreinstall becomes true when either the files directory or the items directory
            // had to be created; a freshly created folder holds no old copies, so the cleanup pass
            // is skipped.
            String fileDir = DataPaths.getFilesDir(context);
            File fileDirFile = new File(fileDir);
            if (!fileDirFile.exists()) {
                fileDirFile.mkdir();
                deletePreinstall = true;
            }
            String itemDir = DataPaths.getItemsDir(context);
            File itemDirFile = new File(itemDir);
            if (!itemDirFile.exists()) {
                itemDirFile.mkdir();
                deletePreinstall = true;
            }
            // アプリ領域が既に存在していた場合は、プリインストール済みアイテムのファイルを全て削除する
            if (!deletePreinstall) {
	            // On an existing install, the folders of packages recorded as preinstalled are
	            // removed first so earlier copies are replaced rather than mixed with new ones; a
	            // failed delete ends the task with false before any copy or database change.
	            result = deletePreinstallFiles(db, itemDir);
	            if (!result) {
	            	Logger.debug("doInBackground error(deleteAllPreinstallFiles)");
	            	return result;
	            }
            }
            // Runs on both paths and before any save below, so the packages saved in this run are
            // written after it.
            db.deleteAllPackages();

            // 各素材プリセットにアイテムが存在する場合、assets以下からファイルを読み出してアプリ領域にコピー
            try {
                StampPackageInfo info;
                // assets 以下のファイルリストを取得
                // スタンプパッケージ
                for (String packageName : MaterialLists.stampPresetNames) {
                    // Only names that survive the icon/thumb filter count; a preset whose asset
                    // folder is empty or holds only such files is neither copied nor saved.
                    String[] list = listPreinstallFiles(packageName);
                    if (list.length > 0) {
                        // Copies every asset in the folder, icon and thumbnail files included,
                        // while the list saved to the database holds only the filtered names.
                        copyAssetsToLocal(packageName, itemDir);
                        // データベースに格納
                        info = new StampPackageInfo();
                        info.identifier = packageName;
                        // Long.MAX_VALUE as the visibility and usability end date is later than
                        // any current time in milliseconds, so a comparison against now never
                        // treats these packages as past.
                        info.visibleToDate = Long.MAX_VALUE;
                        info.packageUsableToDate = Long.MAX_VALUE;
                        info.stamps = list;
                        // The true flag is the same value deletePreinstallFiles passes to
                        // queryByPreinstall when it looks up packages to remove on the next run.
                        db.saveStampPackage(packageName, 0L, true, info);
                    }
                }
                // 効果スタンプパッケージ
                for (String packageName : MaterialLists.effectPresetNames) {
                    String[] list = listPreinstallFiles(packageName);
                    if (list.length > 0) {
                        copyAssetsToLocal(packageName, itemDir);
                        // データベースに格納
                        info = new StampPackageInfo();
                        info.identifier = packageName;
                        info.visibleToDate = Long.MAX_VALUE;
                        info.packageUsableToDate = Long.MAX_VALUE;
                        info.effects = list;
                        db.saveStampPackage(packageName, 0L, true, info);
                    }
                }
                // フレームパッケージ
                for (String packageName : MaterialLists.framePresetNames) {
                    String[] list = listPreinstallFiles(packageName);
                    if (list.length > 0) {
                        copyAssetsToLocal(packageName, itemDir);
                        // データベースに格納
                        info = new StampPackageInfo();
                        info.identifier = packageName;
                        info.visibleToDate = Long.MAX_VALUE;
                        info.packageUsableToDate = Long.MAX_VALUE;
                        info.frames = list;
                        db.saveStampPackage(packageName, 0L, true, info);
                    }
                }
            } catch (IOException e) {
                // ファイルIOエラーの場合
                e.printStackTrace();
                // An IOException from any package stops the remaining presets; packages already
                // copied and saved stay in place, and the task reports false.
                result = false;
                Logger.debug("doInBackground error");
            } finally {
                // compact() runs whether the copy loops finished or threw.
                db.compact();
            }
            Logger.debug("doInBackground end");
            return result;
        }
        /**
         * このメソッドはUIスレッド上で呼ばれます。
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // The version is recorded only on success, so a failed run leaves the stored
            // preinstall version unchanged.
            if(result) {
                // プリインストールが完了したことを仮定して、プリインストールバージョンを設定しておく
                AppPreferences.setPreinstallVersion(context, 1);
            }
            // 外側に登録されたコールバックを呼び出しておく
            for (InstallCallback cb : callbacks) {
                cb.onInstallFinished(result);
            }
            // Clearing after notifying means each callback is called once, and a later install()
            // starts with an empty list.
            callbacks.clear();
        }

        /**
         * 指定したパッケージの素材ファイル(assets/preinstall以下)一覧を取得します。
         * アイコンファイルなどの除外ファイルは除いたとしても、表示対象の素材ファイルの一覧が返されます。
         * @param packageName パッケージ名：スタンプパッケージ名・効果パッケージ名・フレームパッケージ名
         * @return 指定したアイテム種別でのアイテムのファイル名一覧
         * @throws IOException assetsの読み込みに失敗した場合
         */
        private String[] listPreinstallFiles(String packageName) throws IOException {
            // Example: a folder holding icon.png, a.png and thumb_a.png yields {"a.png"}; the
            // check is a plain substring test, so any name containing icon or thumb anywhere is
            // dropped.
            List<String> fileList = new ArrayList<String>();
            AssetManager assets = context.getResources().getAssets();
            String[] list = assets.list("preinstall/" + packageName);
            for (String fileName : list) {
                // サムネイルやアイコンファイルではないもの
                if (fileName.indexOf("icon") >= 0 || fileName.indexOf("thumb") >= 0) continue;
                fileList.add(fileName);
            }
            return fileList.toArray(new String[0]);
        }

        /**
         * 指定したパッケージの素材ファイルを全てアプリ領域にコピーします。
         * @param packageName パッケージ名：スタンプや各プリセット素材のパッケージ名
         * @param itemDir コピー先のアイテムディレクトリ
         */
        private void copyAssetsToLocal(String packageName, String itemDir) throws IOException {
            Logger.debug("copyAssetsToAppLocal packageName=%s itemsPath=%s", packageName, itemDir);
            // The destination is itemDir/packageName, the same path deletePreinstallFiles removes
            // on the next run.
            File dest = new File(itemDir + "/" + packageName);
            if (!dest.exists()) {
                dest.mkdir();
            }

            AssetManager assets = context.getResources().getAssets();
            FileOutputStream output = null;
            InputStream input = null;
            try {
                String[] list = assets.list("preinstall/" + packageName);
                for (String fileName : list) {
                    // コピーするファイル
                    input = assets.open("preinstall/" + packageName + "/" + fileName);

                    // FileOutputStream truncates an existing file, so running the copy again
                    // overwrites earlier copies with the same name.
                    output = new FileOutputStream(dest.getPath() + "/" + fileName);
                    // Each asset is streamed through a 4096-byte buffer until read() returns -1,
                    // so no file is loaded whole into memory.
                    byte[] buf = new byte[4096];
                    int size = 0;
                    while ((size = input.read(buf)) != -1) {
                        output.write(buf, 0, size);
                    }
                    output.close();
                    input.close();
                }
            } finally {
                // These closes cover streams still open when an exception left the loop; on the
                // normal path both were already closed inside the loop.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * プリインストール素材パッケージのうち、アプリ領域に実際にコピーしたファイルを削除します。
         * @param db データベース
         * @param itemDir アイテムディレクトリ
         * @return 削除に成功した場合はtrue
         */
        private boolean deletePreinstallFiles(StampDatabase db, String itemDir) {
            boolean result = true;
            Cursor metaCursor = db.queryByPreinstall(true, new String[]{"package_name"});
            metaCursor.moveToFirst();

            String packageName;
            // An empty cursor skips the loop and leaves result true.
            if(metaCursor.moveToFirst()) {
                do {
                    // コピーされたアイテムを全て削除
                    packageName = metaCursor.getString(metaCursor.getColumnIndex("package_name"));
                    // 完全にカラである可能性もあるのでチェック
                    File itemFile = new File(itemDir + "/" + packageName);
                    // A package whose folder is already gone is skipped and does not change
                    // result.
                    if (itemFile.exists()) {
                        result = FileUtils.deleteRecursively(itemFile);
                        // The first failed delete stops the loop and makes the method return
                        // false, leaving the folders of later packages in place.
                        if (!result) {
                            break;
                        }
                    }
                } while (metaCursor.moveToNext());
            }
            metaCursor.close();

            return result;
        }
    }
}
