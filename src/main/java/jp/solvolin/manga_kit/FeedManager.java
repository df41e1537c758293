/*
 * Holds one application-wide list of RSS items, fetched and parsed on a background AsyncTask, and
 * reports whether the newest item is later than the last time information was checked.
 * requestUpdate starts a FeedUpdateTask when no task is running and the list is missing or older
 * than expire, clearing the list first. It queues the callback when a task is running, and
 * otherwise returns UPDATED without calling it. onFetched stores the result, even a null one,
 * stamps lastUpdated in memory, and runs each queued callback once.
 */
package jp.solvolin.manga_kit;

import android.content.Context;
import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import util.log.Logger;
import jp.solvolin.android.lib.util.HttpDownloader;
import jp.solvolin.android.lib.rss.RssItem;
import jp.solvolin.android.lib.rss.RssParser;
import jp.solvolin.manga_kit.util.AppPreferences;

/**
 * RSSフィードの提供を行うクラスです<br />
 * アプリ再起動されるまで前回取得結果を保持します<br /><br />
 */
public class FeedManager {

    /** 取得アイテムのコンテキスト */
    private Context context;

    /** 取得されたニュース一覧 */
    private List<RssItem> items;

    /** 前回更新時刻 */
    private long lastUpdated;

    /** 更新処理を行うAsyncTask */
    private FeedUpdateTask updateTask;


    /** このクラスの更新が完了した際に呼び出すコールバック一覧 */
    private List<FeedUpdateCallback> pendingCallbacks = new ArrayList<FeedUpdateCallback>();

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
     * RSS更新の取得が完了したことを通知するためのコールバックです<br />
     */
    public interface FeedUpdateCallback {
        /**
         * RSSの取得が完了したことを通知します<br />
         */
        void onUpdated();
    }

    /**
     * このクラスを構築します<br />
     * 
     * @param context このクラスのコンテキスト
     */
    private FeedManager(Context context){
        this.context = context;
    }

    /**
     * {@link FeedManager}のインスタンスを構築します
     *
     * @param context このクラスのコンテキスト
     *
     * @return {@link FeedManager}のインスタンス
     */
    public static FeedManager getInstance(Context context) {
        // The application object must be a MangakitApplication. Keeping the instance there shares
        // the items and callback queue across all callers.
        MangakitApplication app
                = (MangakitApplication)context.getApplicationContext();

        if(app.feedManager == null) {
            app.feedManager = new FeedManager(app);
        }

        return app.feedManager;
    }

    /**
     * RSSアイテムに新たなニュースがあるかどうかを取得します
     *
     * @return 新たなニュースがある場合はtrue
     */
    public boolean hasNewItems() {
        // items is null before the first fetch and after a failed one.
        if(items == null) return false;

        //先頭のアイテムが最新のものと考えていい
        if(items.size() < 1) return false;

        long lastCheckTime
                = AppPreferences.getInformationLastCheckTime(context);
        // parsePubDate returns Long.MAX_VALUE for a missing or unreadable date, so such a first
        // item always counts as new.
        long newestTime
                = parsePubDate(items.get(0).date);

        // The comparison is strict: a date equal to the last check time is not new.
        return newestTime > lastCheckTime;
    }

    /**
     * 取得済みのRSSアイテム一覧を返します<br>
     * 
     * @return {@link RssItem} のリスト、または未取得・エラー時には null を返します
     */
    public List<RssItem> getItems() {
        return items;
    }

    /**
     * RSSの更新処理を開始します<br>
     * 
     * @param expire 更新期限
     * @param callback 更新完了後に実行するコールバック
     *
     * @return 即時に更新が完了した場合 {@link UpdateStatus#UPDATED}、
     *         更新が非同期で継続中の場合は {@link UpdateStatus#RUNNING} を返します
     */
    public UpdateStatus requestUpdate(long expire, FeedUpdateCallback callback) {

        if (updateTask == null || updateTask.getStatus() == AsyncTask.Status.FINISHED) {
            long now = Calendar.getInstance().getTimeInMillis();
            // Example: with expire 60000 and the last fetch 30000 ms ago, 60000 <= 30000 is false,
            // so UPDATED is returned. Since lastUpdated lives only in memory, a fresh process
            // starts with items null and always fetches.
            if (items == null || expire <= now - lastUpdated) {
                items = null;
                pendingCallbacks.add(callback);
                updateTask = new FeedUpdateTask();
                updateTask.execute();
                return UpdateStatus.RUNNING;
            }
        } else {
            pendingCallbacks.add(callback);
            return UpdateStatus.RUNNING;
        }

        // The callback is not run on this path; the caller reads getItems itself.
        return UpdateStatus.UPDATED;
    }

    private static long parsePubDate(String pubDate) {
        if(pubDate == null || pubDate.length() == 0) {
            return Long.MAX_VALUE;
        }

        //形式をパース
        SimpleDateFormat format
                = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        Calendar calendar = null;
        try {
            Date date = format.parse(pubDate);
            calendar = Calendar.getInstance();
            calendar.setTime(date);
        } catch(ParseException e) {
            e.printStackTrace();
            // An unreadable date counts as new, as a missing one does.
            return Long.MAX_VALUE;
        }

        return calendar.getTimeInMillis();
    }

    /**
     * RSS情報の取得処理を別スレッドで行うためのAsyncTaskです<br>
     */
    private class FeedUpdateTask extends AsyncTask<Void, Void, List<RssItem>> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected List<RssItem> doInBackground(Void... params) {
            return fetchFeed(params);
        }

        @Override
        protected void onPostExecute(List<RssItem> result) {
            onFetched(result);
        }

        protected List<RssItem> fetchFeed(Void... params) {
            Logger.debug("UpdateTask#doInBackground start");

            // A failed download returns null. A parse may also yield null, which getItems then
            // reports.
            final String content = HttpDownloader.fetchString(ServerUrls.getFeedUrl());
            if(content == null) {
                //コンテンツのダウンロードが失敗した場合は終了
                return null;
            }

            List<RssItem> list = RssParser.parseItems(content);

            Logger.debug("UpdateTask#doInBackground end");
            return list;
        }

        protected void onFetched(List<RssItem> result) {
            // A null result is stored, so the next requestUpdate fetches again regardless of
            // expire.
            items = result;

            // Stamped even when the fetch failed.
            lastUpdated = Calendar.getInstance().getTimeInMillis();

            // onPostExecute runs this on the UI thread; each callback fires once, in the order it
            // was queued.
            for(FeedUpdateCallback callback : pendingCallbacks) {
                callback.onUpdated();
            }
            pendingCallbacks.clear(); //コールバック群をクリアするのを忘れるな
        }
    }

}
