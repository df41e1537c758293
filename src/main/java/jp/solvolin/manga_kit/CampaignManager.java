/*
 * Keeps one application-wide list of campaigns, fetched and parsed on a background AsyncTask, and
 * lets callers ask for a refresh once the last fetch is older than a given age. requestUpdate does
 * one of three things. It starts a new task and clears the list. It queues the caller's callback
 * onto a task already running. Or it returns UPDATED at once when the list is present and fresh.
 * When the task ends, onUpdateFinished stores the result, even a null one, records the time in
 * preferences, and runs each queued callback once. Before returning, the background step deletes
 * cached files in the campaign directory whose name is no longer a current, unexpired campaign
 * identifier.
 */
package jp.solvolin.manga_kit;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import util.log.Logger;
import jp.solvolin.android.lib.util.HttpDownloader;
import jp.solvolin.manga_kit.data.DataPaths;
import jp.solvolin.manga_kit.util.AppPreferences;
import jp.solvolin.manga_kit.util.CampaignParser;

/**
 * 期間限定キャンペーンの提供を行うクラスです<br />
 * アプリ再起動されるまで前回取得結果を保持します<br /><br />
 */
public class CampaignManager {

    /** 取得アイテムのコンテキスト */
    private Context context;

    /** 取得された期間限定キャンペーン一覧 */
    private List<CampaignInfo> campaigns;

    /** 更新処理を行うAsyncTask */
    private CampaignUpdateTask updateTask;

 
    /** このクラスの更新が完了した際に呼び出すコールバック一覧 */
    private List<UpdateCallback> pendingCallbacks = new ArrayList<UpdateCallback>();

    /**
     * 更新処理のステータスです
     */
    public static enum UpdateStatus {
        /** 非同期で更新中 */
        RUNNING,
        /** 更新済みまたは更新対象がなく、すぐに更新完了して実行 */
        UPDATED,
    }

    /**
     * キャンペーン情報の取得が完了したことを通知するためのコールバックです<br />
     */
    public interface UpdateCallback {
        /**
         * キャンペーン情報の取得が完了したことを通知します<br />
         */
        void onUpdated();
    }

    /**
     * このクラスを構築します<br />
     *
     * @param context このクラスのコンテキスト
     */
    private CampaignManager(Context context){
        this.context = context;
    }

    /**
     * {@link CampaignManager}のインスタンスを構築します
     *
     * @param context このクラスのコンテキスト
     *
     * @return {@link CampaignManager}のインスタンス
     */
    public static CampaignManager getInstance(Context context) {
        // The cast requires the application object to be a MangakitApplication. Holding the
        // instance there makes every caller share one list and callback queue, bound to the
        // application context rather than an activity.
        MangakitApplication app
                = (MangakitApplication)context.getApplicationContext();

        if(app.campaignManager == null) {
            app.campaignManager = new CampaignManager(app);
        }

        return app.campaignManager;
    }

    /**
     * 期間限定キャンペーン一覧を取得します<br>
     * 
     * @return 期間限定キャンペーン一覧
     */
    public List<CampaignInfo> getCampaigns() {
        return campaigns;
    }

    /**
     * 更新処理を開始します<br />
     *
     * @param expire 更新期限
     * @param callback 更新完了後に実行するコールバック
     *
     * @return 即時に更新が完了した場合 {@link UpdateStatus#UPDATED}、
     *         更新が非同期で継続中の場合は {@link UpdateStatus#RUNNING} を返します
     */
    public UpdateStatus requestUpdate(long expire, UpdateCallback callback) {
        // A null or FINISHED task means no fetch is in flight. Otherwise the callback only joins
        // the queue, so concurrent requests share one download.
        if(updateTask == null
                || updateTask.getStatus() == AsyncTask.Status.FINISHED) {

            long now = Calendar.getInstance().getTimeInMillis();
            // The update time is persisted in preferences, while the list lives only in memory.
            // After a restart the list is null, which forces a fetch whatever the stored time
            // says.
            long time = AppPreferences.getCampaignItemUpdateTime(context);

            // A fetch happens when there is no list, or when the elapsed time is at least expire.
            // Example: expire 1 and a fetch 1000 ms ago gives 1 <= 1000, so it fetches again.
            if(campaigns == null
                    || expire <= now - time) {

                // Clearing first makes getCampaigns return null while the fetch runs.
                campaigns = null;
                pendingCallbacks.add(callback);
                updateTask = new CampaignUpdateTask();
                updateTask.execute();
                return UpdateStatus.RUNNING;
            }
        } else {
            pendingCallbacks.add(callback);
            return UpdateStatus.RUNNING;
        }

        // On this path the callback is neither queued nor called, so the caller must read
        // getCampaigns itself.
        return UpdateStatus.UPDATED;
    }

    /**
     * キャンペーン情報の取得処理を別スレッドで行うためのAsyncTaskです<br/>
     */
    private class CampaignUpdateTask extends AsyncTask<Void, Void, List<CampaignInfo>> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected List<CampaignInfo> doInBackground(Void... params) {
            return fetchCampaigns(params);
        }

        @Override
        protected void onPostExecute(List<CampaignInfo> result) {
            // onPostExecute runs on the UI thread, so the result, the stored time and the
            // callbacks are all handled on that thread.
            onUpdateFinished(result);
        }

        protected List<CampaignInfo> fetchCampaigns(Void... params) {
            Logger.debug("UpdateTask#doInBackground start");

            // A failed download or a null parse returns null. onUpdateFinished then leaves the
            // list null, and the next request fetches again.
            final String content = HttpDownloader.fetchString(ContentUrls.getCampaignUrl());
            if(content == null) {
                return null;
            }

            List<CampaignInfo> list = CampaignParser.parseCampaigns(content);
            if(list == null) {
                return null;
            }

            /*
             * 以前ダウンロードした静的コンテンツのなかで不要になったものを削除
             */

            //現在ダウンロードされている静的コンテンツの一覧を取得
            final String contentDir = DataPaths.getCampaignDir(context);
            final File contentDirFile = new File(contentDir);
            // Cached files are named by campaign identifier, so each file name is matched against
            // the new list.
            if(contentDirFile.exists()) {
                final String[] fileNames = contentDirFile.list();

                //有効期限切れのキャンペーンを検索し、静的コンテンツのファイルを削除
                final long now = Calendar.getInstance().getTimeInMillis();
                for(final String file : fileNames) {
                    // Example: a file whose name is in no campaign is deleted. A file whose
                    // campaign has an endTime earlier than now is deleted too.
                    if(isExpired(list, file, now)) {
                        Logger.debug("UpdateTask#doInBackground expired item=%s", file);

                        //静的コンテンツのファイルを削除
                        final File contentFile = new File(contentDir + "/" + file);
                        contentFile.delete();
                    }
                }
            }

            Logger.debug("UpdateTask#doInBackground end");
            return list;
        }

        /**
         * 指定コンテンツが有効期限切れか否かを取得します
         * 
         * @param campaigns キャンペーン一覧
         * @param file ファイル名 (== 最新のキャンペーンリスト内のアイテムID)
         * @param now 現在時刻[ミリ秒]
         * @return true: 有効期限切れ、false: それ以外
         */
        private boolean isExpired(List<CampaignInfo> campaigns, String file, long now) {
            //指定されたアイテムIDに対応するアイテムをキャンペーンリストから取得
            CampaignInfo targetItem = null;
            // This is a linear search. With duplicate identifiers, the first matching campaign
            // decides.
            for(CampaignInfo item : campaigns) {
                if(file.equals(item.identifier)) {
                    targetItem = item;
                    break;
                }
            }

            if(targetItem == null) {
                //キャンペーンリスト内に見つからなければ期限切れ
                return true;
            }

            //キャンペーンリスト内のアイテムの有効期限と比較
            if(targetItem.endTime < now) {
                // The check is strict: an endTime equal to now still counts as valid.
                return true;
            }

            return false;
        }

        protected void onUpdateFinished(List<CampaignInfo> result) {
            // A null result from a failed fetch is stored as is.
            campaigns = result;

            long time = Calendar.getInstance().getTimeInMillis();
            // The time is stamped even on failure. Because the list is then null, the next request
            // still fetches.
            AppPreferences.setCampaignItemUpdateTime(context, time);

            // Each queued callback runs once, in the order it was added.
            for(UpdateCallback callback : pendingCallbacks) {
                callback.onUpdated();
            }
            pendingCallbacks.clear(); //コールバック群をクリア
        }
    }
}
