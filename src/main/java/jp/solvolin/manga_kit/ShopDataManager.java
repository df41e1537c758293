/*
 * Keeps the latest shop package list and refreshes it in the background. An UpdateTask downloads
 * the newest shop JSON, parses it into StampPackageInfo objects, syncs changed usable-to dates of
 * packages already in StampDatabase, and deletes expired packages along with their files. On the
 * UI thread the result replaces shopItems, the update time is saved and every waiting listener is
 * called once. updateShopData throttles refreshes by an interval and folds overlapping requests
 * into the running task; one instance is cached on MangakitApplication.
 */
package jp.solvolin.manga_kit;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.solvolin.android.lib.util.FileUtils;
import jp.solvolin.android.lib.util.HttpDownloader;
import jp.solvolin.manga_kit.data.DataPaths;
import jp.solvolin.manga_kit.data.StampDatabase;
import jp.solvolin.manga_kit.data.StampPackageInfo;
import jp.solvolin.manga_kit.util.AppPreferences;
import jp.solvolin.manga_kit.util.StampPackageParser;
import util.log.Logger;

/**
 * ショップ情報を管理
 */
public class ShopDataManager {

    /**
     * RUNNING means the listener was queued and will be called when the task ends; UPDATED means
     * the cached list was kept and the listener was not registered, so it is never called.
     */
    public enum UpdateState {RUNNING, UPDATED}
    public interface UpdateListener {
        void onUpdateFinished();
    }

    private Context context;
    /**
     * Null before the first finished update, while an update runs, and after an update whose fetch
     * or parse gave null.
     */
    private List<StampPackageInfo> shopItems;

    private UpdateTask updateTask;
    /**
     * アップデート完了時に呼ばれるコールバックリスト。
     * UIスレッド上からのみ操作されます。
     */
    private List<UpdateListener> listeners = new ArrayList<UpdateListener>();

    /**
     * {@link ShopDataManager}のインスタンスを取得します。
     * @param context アプリケーションコンテキスト。Activity等から渡すと意図せずActivityがwindowリークする可能性がある。
     * @return このクラスのインスタンス
     */
    public static ShopDataManager getInstance(Context context) {
        MangakitApplication app = (MangakitApplication)context.getApplicationContext();
        if (app.shopDataManager == null) {
            app.shopDataManager = new ShopDataManager(context);
            return app.shopDataManager;
        } else {
            return app.shopDataManager;
        }
    }

    /**
     * このクラスのインスタンスを生成します
     * @param context アプリケーションコンテキスト
     */
    private ShopDataManager(Context context) {
        this.context = context;
    }

    /**
     * 現在購入可能なアイテムリストが存在するかを返します。
     * (呼び出し時点でupdateShopData()を行っていないとリストは存在しません。)
     */
    public boolean hasActiveItems() {
        // Example: with lastCheck 1000 and now 5000, an item visible from 2000 to 6000 counts as
        // active, while one visible from 500 does not, since it was published before the last
        // check; both bounds are strict.
        boolean hasActiveItems = false;
        if (shopItems != null) {
            long lastCheck = AppPreferences.getShopLastCheckTime(context);
            long now = Calendar.getInstance().getTimeInMillis();
            for (StampPackageInfo info : shopItems) {
                // 表示期限内で、前回確認以降に公開されたものがある場合
                if (info.visibleToDate > now && info.visibleFromDate > lastCheck) {
                    hasActiveItems = true;
                    break;
                }
            }
        }
        return hasActiveItems;
    }

    /**
     * 現在取得されているショップアイテムを返します。更新を行う場合は{@link #updateShopData(long, UpdateListener)}を呼び出します。
     * @return 現在取得されているショップアイテム
     */
    public List<StampPackageInfo> getShopItems() {
        return shopItems;
    }

    /**
     * ショップ情報の更新を行います。
     * @param interval このミリ秒以内にshopの更新が実行されていた場合は{@link UpdateState#UPDATED}を返して終了します。
     * @param listener 更新完了／エラー時に呼ばれるコールバック。
     */
    public UpdateState updateShopData(long interval, UpdateListener listener) {
        // While a task is busy the listener is only queued; that task's applyShopData calls it
        // once.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            // まだ取得中の場合はキャンセルされないので追加で登録された通知リストに登録するにとどめる
            listeners.add(listener);
            Logger.debug("updateShopData already updating...");
            return UpdateState.RUNNING;
        } else {
            long now = Calendar.getInstance().getTimeInMillis();
            long lastUpdate = AppPreferences.getShopItemUpdateTime(context);
            Logger.debug("updateShopData intervalTime=%d now=%d updateTime=%d", interval, now, lastUpdate);
            // Example: last update 10000, now 70000 and interval 60000 give a difference of 60000,
            // which is not below the interval, so a refresh starts; a null shopItems forces a
            // refresh regardless of time, including right after a failed fetch.
            if (shopItems != null && (now - lastUpdate) < interval) {
                Logger.debug("updateShopData updated");
                return UpdateState.UPDATED;
            } else {
                // まだ何も取得してない or 前回の取得からinterval以上経過している場合
                shopItems = null;  // nullにしないとhasActiveItemsなどが最新の値にならない
                listeners.add(listener);
                updateTask = new UpdateTask();
                updateTask.execute();

                Logger.debug("updateShopData start update");

                return UpdateState.RUNNING;
            }
        }
    }

    /**
     * 外部Shop情報を取得するタスククラス。
     */
    private class UpdateTask extends AsyncTask<Void, Integer, List<StampPackageInfo>> {

        @Override
        protected void onPreExecute() {
            // onPreExecuteはUIスレッドです
        }

        @Override
        protected List<StampPackageInfo> doInBackground(Void... param) {
            Logger.debug("UpdateTask#doInBackground start");

            List<StampPackageInfo> shopUpdateData = null;
            // 取得データが無いなどの場合は調べずに中断
            String shopUpdateJson = fetchShopJson();
            if (shopUpdateJson == null) {
                return shopUpdateData;
            }
            shopUpdateData = StampPackageParser.parseStampPackages(shopUpdateJson);
            // From here on, a null parse result skips only the date sync; the expiry cleanup below
            // still runs.
            StampDatabase db = StampDatabase.getInstance(context);

            // 既存アイテムに更新をリクエストされたものが含まれていないかを調べる
            if (shopUpdateData != null) {
                updateUsableDates(db, shopUpdateData);
            }

            // 使用期限切れのパッケージをローカルから削除する
            removeExpiredPackages(db);

            Logger.debug("UpdateTask#doInBackground end");
            return shopUpdateData;
        }

        private String fetchShopJson() {
            String url = ContentUrls.getShopNewestUrl();
            return HttpDownloader.fetchString(url);
        }

        private void updateUsableDates(StampDatabase db,
                List<StampPackageInfo> shopUpdateData) {
            // アップデートリストの情報をもとに、既存アイテムで期限に変動があったものを更新
            for (StampPackageInfo info : shopUpdateData) {
                // 使用期限の変更を確認したいので、使用期限だけを取得する
                int id = -1;
                // -1 marks "not found" for both values; only the first matching row is read, and a
                // package missing from the database is left alone.
                long usableToDate = -1;
                Cursor cursor = db.queryByIdentifier(info.identifier, new String[]{"_id", "package_usable_to_date"});
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                    usableToDate = cursor.getLong(cursor.getColumnIndex("package_usable_to_date"));
                }

                cursor.close();

                // 既存アイテムが存在していて、使用期限に変更があるものは使用期限を更新する
                if (id != -1 && usableToDate != -1 && usableToDate != info.packageUsableToDate) {
                    // Example: a stored date of 100 and a shop date of 200 update the row to 200;
                    // equal dates, no row, or a stored -1 leave the database untouched.
                    db.updateUsableToDate(id, info.packageUsableToDate);
                }
            }
        }

        private void removeExpiredPackages(StampDatabase db) {
            List<String> expiredItems = new ArrayList<String>();
            // The current time is passed to the query, which decides which packages count as
            // expired.
            Cursor expiredItemsCursor = db.queryExpiredPackages(Calendar.getInstance().getTimeInMillis(), new String[]{"package_name", "package_usable_to_date"});
            if (expiredItemsCursor.moveToFirst()) {
                do {
                    // 期限切れのパッケージ名を収集
                    String packageName = expiredItemsCursor.getString(expiredItemsCursor.getColumnIndex("package_name"));
                    expiredItems.add(packageName);
                } while (expiredItemsCursor.moveToNext());
            }
            // Names are collected and the cursor closed before any deletion, so the deletes do not
            // run while the query cursor is still open.
            expiredItemsCursor.close();
            String itemsRoot = DataPaths.getItemsDir(context);
            for (String packageName : expiredItems) {
                // ローカルの素材ファイルを削除し、DBレコードも削除
                File f = new File(itemsRoot + "/" + packageName);
                if (f.exists()) {
                    // The delete result is ignored; the database record is removed even if some
                    // files remain.
                    FileUtils.deleteRecursively(f);
                }
                db.deletePackage(packageName);
            }
        }

        /**
         * このメソッドはUIスレッド上で呼ばれます。
         */
        @Override
        protected void onPostExecute(List<StampPackageInfo> result) {
            applyShopData(result);
        }

        /**
         * 取得結果を反映し、登録されたコールバックを呼び出します。UIスレッド上で呼び出されます。
         */
        protected void applyShopData(List<StampPackageInfo> result) {
            // A null result also replaces the list, so getShopItems returns null and the next
            // updateShopData call refreshes regardless of the interval.
            shopItems = result;
            // 取得完了時間を記録(エラーのときでも完了したものとして記録)
            long now = Calendar.getInstance().getTimeInMillis();
            AppPreferences.setShopItemUpdateTime(context, now);

            // 外側に登録されたコールバックを呼び出しておく
            for (UpdateListener cb : listeners) {
                cb.onUpdateFinished();
            }
            // Clearing after notifying means each listener is called once, and later requests
            // start with an empty list.
            listeners.clear();
        }
    }

}
