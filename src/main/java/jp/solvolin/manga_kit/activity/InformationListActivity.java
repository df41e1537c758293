/*
 * Shows the operator's announcement feed as a list and opens a tapped item in
 * InformationViewerActivity. onCreate reads the intent's option and article_id, wires up the
 * header buttons and the list, and then calls refresh, which forces a zero-delay update when
 * option is 1. refresh asks FeedManager for an update: an UPDATED status shows the items at once,
 * and a RUNNING status shows the waiting overlay until rssListener's onUpdated loads the items and
 * hides it. showItems copies the feed items into the list the adapter wraps, saves the current
 * time as the last check time, and opens the article matching article_id if one was given.
 */
package jp.solvolin.manga_kit.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.solvolin.android.lib.rss.RssItem;
import jp.solvolin.android.lib.view.CustomImageButton;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.FeedManager;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.ServerUrls;
import jp.solvolin.manga_kit.util.AppPreferences;

/**
 * 運営からのお知らせ一覧表示画面
 */
public class InformationListActivity extends Activity {

    /**
     * Read by readIntent. Only the value 1 makes onCreate call refresh(true); any other value,
     * including the default when the extra is absent, uses the short-interval delay.
     */
    private static final String INTENT_KEY_OPTION = "option";  // 0ならそのまま表示,1なら更新
    /**
     * Holds the article to open directly, compared against the last path segment of each item link
     * with its extension removed.
     */
    private static final String INTENT_KEY_ARTICLE_ID = "article_id";

    private CustomImageButton reloadButton;
    private CustomImageButton browserButton;
    private View waitingView;
    private ListView listView;
    private ItemAdapter adapter;
    /**
     * The same list instance is shared with ItemAdapter and refilled in place by showItems, so the
     * adapter always reads the current contents.
     */
    private List<RssItem> items;

    /**
     * Set in onDestroy and checked by rssListener, so an update finishing after the screen is gone
     * does not touch its views.
     */
    private boolean destroyed = false;
    private String articleId; // ジャンプ先の記事
    private int option = 0;
    
    /**
     * Passed to FeedManager.requestUpdate in refresh; onUpdated loads the items and hides the
     * overlay that refresh showed for the RUNNING status.
     */
    private FeedManager.FeedUpdateCallback rssListener = new FeedManager.FeedUpdateCallback() {

        @Override
        public void onUpdated() {
            if(!destroyed) {
                showItems();
                waitingView.setVisibility(View.GONE);
            }
        }
    };

    // クリックリスナ
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.imageButton_information_list_header_reload:
                refresh(true);
                break;
            case R.id.imageButton_information_list_header_browser:
                // Opens the server's base URL in an external browser through an ACTION_VIEW
                // intent.
                Uri uri = Uri.parse(ServerUrls.getBaseUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面のレイアウト設定・更新
        setContentView(R.layout.information_list_activity);

        // Intentを読み出す
        readIntent();

        // ItemList作成
        items = new ArrayList<RssItem>();

        // 画面の各部品を設定
        reloadButton = (CustomImageButton) findViewById(R.id.imageButton_information_list_header_reload);
        reloadButton.setOnClickListener(clickListener);
        browserButton = (CustomImageButton) findViewById(R.id.imageButton_information_list_header_browser);
        browserButton.setOnClickListener(clickListener);
        waitingView = findViewById(R.id.relativeLayout_information_list_waiting);
        // Stays hidden until refresh gets a RUNNING status; it is made clickable so taps landing
        // on the overlay are consumed by it.
        waitingView.setVisibility(View.GONE);
        waitingView.setClickable(true);

        // リストビュー
        adapter = new ItemAdapter(this, 0, items);
        listView = (ListView) findViewById(R.id.listView_information_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes items directly, which holds because the adapter is backed by
                // this same list.
                RssItem item = items.get(position);
                Intent intent = new Intent(InformationListActivity.this, InformationViewerActivity.class);
                // InformationViewerActivity reads this back with getParcelableExtra under the same
                // "item" key.
                intent.putExtra("item", item);
                startActivity(intent);
            }
        });
        
        // 取得処理開始
        if(option == 1){
            // オプションが指定されていたら強制的にアップデートする
            refresh(true);
        }else{
            refresh(false);
        }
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
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }    
    
    /**
     * Intentを読み出す
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // With no extras, option stays 0 and articleId is null, so no article is opened
            // automatically.
            option = intent.getIntExtra(INTENT_KEY_OPTION, 0);
            articleId = intent.getStringExtra(INTENT_KEY_ARTICLE_ID);
        }
    }

    // リフレッシュ処理
    private void refresh(boolean force) {
        // The short interval from resources is the delay handed to FeedManager unless force is
        // set.
        long delay = getResources().getInteger(R.integer.information_data_update_interval_time_short);
        if(force){
            delay = 0;  // 強制の場合は遅延しない
        }

        // Any status other than UPDATED or RUNNING leaves the list and the overlay unchanged.
        FeedManager.UpdateStatus status = FeedManager.getInstance(this).requestUpdate(delay, rssListener);
        if(status == FeedManager.UpdateStatus.UPDATED){
            showItems();
        }else if(status == FeedManager.UpdateStatus.RUNNING){
            waitingView.setVisibility(View.VISIBLE);    // 処理中表示にする
        }
    }
    
    /**
     * 一覧表示の更新
     */
    private void showItems(){
        List<RssItem> resultItems = FeedManager.getInstance(InformationListActivity.this).getItems();
        // A null result leaves the current list, the saved check time and the pending articleId
        // untouched.
        if(resultItems != null){
            items.clear();
            items.addAll(resultItems);
            adapter.notifyDataSetChanged();
            // 現在時刻を最終の情報取得時刻として保存しておく
            AppPreferences.setInformationLastCheckTime(InformationListActivity.this, Calendar.getInstance().getTimeInMillis());
            
            // 起動IDが設定されていたら該当記事を即表示する
            this.showArticleFromIntent();
        }
    }
    
    /**
     * Intentに記事IDがセットされていたら該当記事を表示する
     */
    private void showArticleFromIntent(){
        // This runs on every successful showItems; articleId is cleared once its article is opened,
        // so a later reload does not open it again.
        if(articleId != null){
            for(RssItem item :items){
                if(item.link != null){
                    String url = item.link;
                    // lastIndexOf returns -1 when there is no slash, so start + 1 is 0 and the
                    // whole link becomes the file name; for example ".../news/123.html" gives
                    // "123.html".
                    int start = url.lastIndexOf("/");
                    String filename = url.substring(start + 1, url.length()); // ファイル名
                    // A file name without a dot is the ID as it stands.
                    int dot = filename.lastIndexOf(".");
                    // For example "123.html" gives "123", and "a.b.html" gives "a.b" because only
                    // the last dot is cut.
                    String id = dot < 0 ? filename : filename.substring(0, dot); // 拡張子を除いたID
                    timber.log.Timber.d("showDetailFromIntent mArticleId=%s articleId=%s", articleId, id);
                    // Only the first item with a matching ID is opened.
                    if(articleId.equals(id)){
                        // IDが同じなら見つけたと判断して即該当記事へ遷移させる
                        Intent intent = new Intent(this, InformationViewerActivity.class);
                        intent.putExtra("item", item);
                        startActivity(intent);
                        articleId = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * ListView 項目追加用のクラス
     */
    private class ItemAdapter extends ArrayAdapter<RssItem> {

        private LayoutInflater inflater;

        public ItemAdapter(Context context, int textViewResourceId, List<RssItem> objects) {
            // Passing 0 as the resource is possible because getView below inflates its own row
            // layout.
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RssItem item = getItem(position);
            View view;
            // A recycled row is reused as is; all three text fields are set again below, so no
            // text from an earlier item remains.
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(R.layout.information_list_item, null);
            }
            ((TextView) view.findViewById(R.id.textView_date)).setText(item.getCreatedText("yyyy.MM.dd"));
            ((TextView) view.findViewById(R.id.textView_title)).setText(item.title);
            ((TextView) view.findViewById(R.id.textView_description)).setText(item.description);
            return view;
        }
    }
}
