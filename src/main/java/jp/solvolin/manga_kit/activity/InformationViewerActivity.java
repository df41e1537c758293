/*
 * Shows one announcement, received as a Parcelable "item" extra, as HTML in a WebView, and lets
 * the user open its link in a browser. onCreate finishes at once if the intent or the item is
 * missing. Otherwise it fills the raw HTML template's %%CREATED%%, %%TITLE%% and %%CONTENT%%
 * placeholders, loads the result into the WebView, and reports the article ID to AnalyticsTracker.
 * onDestroy detaches the WebView and destroys it.
 */
package jp.solvolin.manga_kit.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

import jp.solvolin.android.lib.rss.RssItem;
import jp.solvolin.android.lib.view.CustomImageButton;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.R;

/**
 * 運営からのお知らせ詳細表示画面
 */
public class InformationViewerActivity extends Activity {

    private CustomImageButton browserButton;
    private WebView webView;
    private RelativeLayout root;

    private RssItem item;

    // クリックリスナ
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.imageButton_information_viewer_header_browser:
                // Nothing happens when there is no item or the item has no link.
                if(item != null){
                    String url = item.link;
                    if (url != null) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return;
                    }
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated by hand so that root is kept for detaching the WebView in onDestroy.
        root = (RelativeLayout) getLayoutInflater().inflate(R.layout.information_viewer_activity, null);
        // 画面のレイアウト設定
        setContentView(root);
        // Intentを読み出す
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        this.item = intent.getParcelableExtra("item");
        if (item == null) {
            finish();
            return;
        }
        // 画面の各部品を設定
        browserButton = (CustomImageButton) findViewById(R.id.imageButton_information_viewer_header_browser);
        browserButton.setOnClickListener(clickListener);
        webView = (WebView) findViewById(R.id.webView_information_viewer);
        String html = buildHtml(item.getCreatedText("yyyy.MM.dd"), item.title, item.content);
        // The HTML is passed as it is in UTF-8, so "%" and "#" in the feed text stay literal.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        // 詳細を開いたことを伝える
        trackArticle(item.link);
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

        // webView stays null when onCreate finished early because the item was missing, and in
        // that case no cleanup runs.
        if (root != null && webView != null) {
            // The WebView is removed from its parent before destroy is called on it.
            root.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * 画面表示用のHTMLを作成する
     */
    private String buildHtml(String created, String title, String body) {
        String html = loadTemplate();
        // Every occurrence of each placeholder in the template is replaced.
        html = html.replaceAll("%%CREATED%%", escapeReplacement(created));
        html = html.replaceAll("%%TITLE%%", escapeReplacement(title));
        html = html.replaceAll("%%CONTENT%%", escapeReplacement(body));
        return html;
    }

    // 置換文字列中の $ や \ をそのまま扱う
    private static String escapeReplacement(String s) {
        // A null value is returned as null rather than being quoted.
        return s == null ? null : Matcher.quoteReplacement(s);
    }

    /**
     * html テンプレートを読み込む
     */
    private String loadTemplate() {
        StringBuilder sb = new StringBuilder();
        InputStream is = getResources().openRawResource(R.raw.information);
        // No charset is given, so the reader uses the platform default, which is UTF-8 on Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        try {
            String line;
            while (true) {
                line = reader.readLine();
                if (line != null) {
                    // readLine strips line endings, so "\n" is added back to each line; the result
                    // therefore ends with a newline even if the file does not.
                    sb.append(line + "\n");
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            // On a read error the text read so far is returned, and it may be empty.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the raw resource stream under it.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * アナライティクスで記事を開いたトラッキングを記録する
     */
    private void trackArticle(String url) {
        if(url == null){
            return;
        }
        // For example ".../info/42.html" has "42.html" as its last element, which gives the ID
        // "42".
        String[] array = url.split("/");
        if (array != null && array.length >= 1) {
            String filename = array[array.length - 1]; // ファイル名
            String id = filename.substring(0, filename.lastIndexOf(".")); // 拡張子を除いたID
            AnalyticsTracker.trackInformationView(this, id);
        }
    }
}
