/*
 * Shows the campaigns currently in effect as width-scaled images with captions appended to a
 * container, and opens the tweet screen when an image is tapped. start asks the shared
 * CampaignManager for its list. loadCampaigns keeps only the entries whose start-to-end window
 * includes now and reveals the placeholder. loadImages then sends the identifiers that have no
 * bitmap yet to an ImageDownloadTask. Each ready image is published as progress and turned into
 * views on the UI thread by showCampaign. stop marks the view inactive and cancels the download;
 * release also recycles the scaled bitmaps. Image files live in the campaign directory, named by
 * identifier, and getCampaignFile rejects any name that resolves outside it.
 */
package jp.solvolin.manga_kit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.solvolin.android.lib.util.HttpDownloader;
import jp.solvolin.manga_kit.CampaignManager.UpdateCallback;
import jp.solvolin.manga_kit.CampaignManager.UpdateStatus;
import jp.solvolin.manga_kit.activity.TweetDialogActivity;
import jp.solvolin.manga_kit.data.DataPaths;

/**
 * 期間限定キャンペーン表示のアイテムを表します。
 * 更新時には期間限定キャンペーン一覧を取得し、
 * 現在時刻が有効期間内のキャンペーンを画像とともに表示します<br>
 * 
 * このクラスでは、以下のAndroidIDを使用しています
 * 
 * @see R.dimen.complete_campaign_top_margin 期間限定キャンペーン画像間のマージン
 *
 */
public class CampaignView {

    /** 現在アクティブかどうか */
    private boolean active = false;

    /** ビューが配置されたアクティビティ */
    private Activity activity;

    /** 表示情報を表現するコンテナビュー */
    private LinearLayout container;


    /** 表示するキャンペーンがある場合に表示するビュー */
    private View placeholder;

    /** ビューの横幅 */
    private int width;

    /** ツイート画面に渡す画像のパス */
    private String imagePath;

    /** 有効な表示キャンペーン一覧 */
    private List<CampaignInfo> campaigns;

    /** イメージ一覧 */
    private Map<String, Bitmap> bitmaps;

    /** 画像取得用タスク */
    private ImageDownloadTask loadTask;

    /** ロード中かどうか */
    private boolean loading = false;


    /**
     * このクラスを構築します
     * 
     * @param activity ビューが配置されたアクティビティ
     * @param container ビューの表示先
     * @param placeholder 表示するキャンペーンがある場合に表示するビュー
     * @param width ビューの横幅
     * @param imagePath ツイート画面に渡す画像のパス
     */
    public CampaignView(Activity activity,  LinearLayout container, View placeholder, int width, String imagePath) {
        this.activity = activity;
        this.container = container;
        this.placeholder = placeholder;
        this.width = width;
        this.imagePath = imagePath;
    }


    /**
     * With a filtered list already held, only images not yet shown are loaded. Otherwise an update
     * starts, unless one is still waiting for the manager's callback.
     */
    public void start() {
        active = true;
        if (campaigns != null) {
            loadImages();
        } else {
            if (!loading) {
                startUpdate();
            }
        }
    }

    public void stop() {
        active = false;
        if (loadTask != null) {
            // cancel(false) does not interrupt a download in progress. downloadImages checks
            // isCancelled between identifiers, and onImageReady drops results that arrive late.
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    public void release() {

        stop();
        if (bitmaps != null) {
            for (Map.Entry<String, Bitmap> item : bitmaps.entrySet()) {
                // Frees the pixel memory of each scaled bitmap created in showCampaign.
                item.getValue().recycle();
            }
        }
    }


    /**
     * キャンペーン情報の更新を開始します<br>
     */
    private void startUpdate() {
        active = true;
        loading = true;
        CampaignManager manager = CampaignManager.getInstance(activity);
        // An expire of 1 ms means almost any request made after a finished fetch starts a new one,
        // which also clears the shared list.
        UpdateStatus status = manager.requestUpdate(1, updateCallback);
        // On UPDATED the manager does not invoke the callback, so the list is read here directly.
        // On RUNNING, loadCampaigns runs later through updateCallback.
        if (status == UpdateStatus.UPDATED) {
            loadCampaigns();
        }
    }

    /**
     * このクラスの更新処理が終了した際に呼び出すコールバックです<br>
     * 更新に失敗した場合、更新対象のアイテムがない場合などは、何もせず終了します
     */
    private UpdateCallback updateCallback = new UpdateCallback() {

        @Override
        public void onUpdated() {
            loadCampaigns();
        }
    };

    private void loadCampaigns() {
        // Clearing the flag first lets a later start request again, even when the fetch failed and
        // the list stays null.
        loading = false;
        CampaignManager manager = CampaignManager.getInstance(activity);
        List<CampaignInfo> list = manager.getCampaigns();
        // A null list from a failed fetch leaves campaigns null and shows nothing.
        if (list != null) {
            if (campaigns == null) {
                campaigns = new ArrayList<CampaignInfo>();
            }

            long now = Calendar.getInstance().getTimeInMillis();
            for (CampaignInfo info : list) {
                long start = info.startTime;
                long end = info.endTime;
                // Both bounds are inclusive. Example: start 100 and end 200 show at now 200, but
                // not at now 201.
                if (start <= now && end >= now) {
                    
                    campaigns.add(info);
                }
            }

            // The placeholder is revealed only when at least one campaign is in its window.
            if (campaigns.size() > 0) {
                placeholder.setVisibility(View.VISIBLE);
                loadImages();
            }
        }
    }

    /**
     * キャンペーン画像を表示します<br>
     * 
     * @param identifier 画像の識別子
     */
    private void showCampaign(String identifier) {
        CampaignInfo info = null;
        // If the identifier matches no active campaign, nothing is shown.
        for (CampaignInfo item : campaigns) {
            if (identifier.equals(item.identifier)) {
                info = item;
                break;
            }
        }

        File imageFile = null;
        if (info != null) {
            // getCampaignFile returns null for an empty identifier or one that escapes the
            // directory, and that also skips display.
            imageFile = getCampaignFile(DataPaths.getCampaignDir(activity), identifier);
        }

        if (info != null && imageFile != null) {
            if (bitmaps == null) {
                bitmaps = new HashMap<String, Bitmap>();
            }

            Bitmap original
                    = BitmapFactory.decodeFile(imageFile.getPath());
            if (original == null) {
                // A corrupt or partly written file is removed, so the next load downloads it again.
                imageFile.delete();
                return;
            }

            int w = width;
            // The height keeps the aspect ratio at the view width. Example: width 720 and an
            // original of 360x120 give 720 / 360 * 120 = 240. The int cast truncates any fraction.
            int h = (int)((float)width / original.getWidth() * original.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(original,
                    new Rect(0, 0, original.getWidth(), original.getHeight()),
                    new Rect(0, 0, w, h),
                    null);
            // Only the scaled copy is kept; the decoded original is freed right after drawing.
            original.recycle();

            // Keyed by identifier, so loadImages skips this campaign on the next start.
            bitmaps.put(identifier, bitmap);

            LayoutParams imageParams
                    = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            imageParams.topMargin
                    = activity.getResources().getDimensionPixelSize(R.dimen.complete_campaign_top_margin);
            ImageView imageView = new ImageView(activity);
            imageView.setImageBitmap(bitmap);
            // The tag carries the identifier that clickListener uses to find the campaign.
            imageView.setTag(identifier);
            imageView.setOnClickListener(clickListener);
            container.addView(imageView, imageParams);

            LayoutParams textParams
                    = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            TextView textView = new TextView(activity);
            textView.setText(info.caption);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            container.addView(textView, textParams);
        }
    }

    /**
     * キャンペーン画像がクリックされた際にツイート画面を開くリスナーです<br>
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // The tag is looked up in the active list, and the first campaign with that identifier
            // is opened.
            String tag = (String)view.getTag();
            if (tag != null) {
                for (CampaignInfo info : campaigns) {
                    if (tag.equals(info.identifier)) {
                        openTweetDialog(info);
                        return;
                    }
                }
            }
        }
    };

    /**
     * キャンペーン画像のファイルを取得します<br>
     * 
     * @param dirPath キャンペーン画像の保存先
     * @param identifier 画像の識別子
     * @return 保存先の中にあるファイル、保存先の外を指す場合は null
     */
    private static File getCampaignFile(String dirPath, String identifier) {
        // Rejecting null or empty names keeps the directory itself from being treated as an image
        // file.
        if (identifier == null || identifier.length() == 0) {
            return null;
        }
        File file = new File(dirPath + "/" + identifier);
        try {
            // Canonical paths resolve ".." and links. The trailing separator keeps a sibling such
            // as "campaign2" from matching base "campaign". Example: base /d/c with identifier
            // ../x resolves to /d/x, which lacks the prefix /d/c/, so the result is null.
            String base = new File(dirPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            if (target.startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            // A failure to resolve either path is also treated as outside the directory.
            return null;
        }
        return null;
    }

    private void openTweetDialog(CampaignInfo info) {
        Intent intent = new Intent(activity, TweetDialogActivity.class);
        // Extras: the image path given to the constructor, the campaign's tweetText under
        // "place_folder", and its identifier.
        intent.putExtra("image_path", imagePath);
        intent.putExtra("place_folder", info.tweetText);
        intent.putExtra("identifier", info.identifier);
        activity.startActivity(intent);
    }

    private void loadImages() {
        // After stop, no new download starts until start is called again.
        if (!active) {
            //このアイテムが非アクティブの場合なにもしない
            return;
        }

        if (campaigns == null) {
            return;
        }
        
        int size = campaigns.size();
        if (size < 1) {
            //表示すべきキャンペーンがない場合なにもしない
            return;
        }

        if (bitmaps == null) {
            bitmaps = new HashMap<String, Bitmap>();
        }

        List<String> needDownload = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            CampaignInfo info = campaigns.get(i);
            // Only identifiers with no scaled bitmap yet are downloaded, so images already shown
            // are not added twice.
            if (!bitmaps.containsKey(info.identifier)) {
                needDownload.add(info.identifier);
            }
        }

        if (needDownload.size() > 0) {
            loadTask = new ImageDownloadTask();
            loadTask.execute(needDownload.toArray(new String[0]));
        }
    }

    /**
     * キャンペーンの画像をダウンロードするAsyncTaskです<br>
     * 
     * @see AsyncTask
     */
    public class ImageDownloadTask extends AsyncTask<String, String, Void> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(String... params) {
            return downloadImages(params);
        }

        @Override
        protected void onProgressUpdate(String... downloadedIdentifiers) {
            onImageReady(downloadedIdentifiers);
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Void result) {
            onDownloadFinished(result);
        }

        protected Void downloadImages(String... params) {
            // An empty or null array does nothing.
            if (params != null && params.length >= 1) {
                String dirPath = DataPaths.getCampaignDir(activity);
                File dir = new File(dirPath);
                if (!dir.exists()) {
                    // mkdir creates only the final directory level, and its result is not checked.
                    dir.mkdir();
                }

                for (String identifier : params) {
                    // Checked before each identifier, so cancellation takes effect between
                    // downloads.
                    if (isCancelled()) {
                        //キャンセルされた場合は終了
                        return null;
                    }

                    File file = getCampaignFile(dirPath, identifier);
                    if (file == null) {
                        continue;
                    }
                    // An existing file is reused without a download, because || short-circuits. A
                    // failed download publishes nothing, so that campaign is not shown.
                    if (file.exists() || HttpDownloader.downloadFile(new ContentUrls(identifier).getBannerUrl(), file)) {
                        // Identifiers are published one at a time, which is why onImageReady reads
                        // only params[0].
                        publishProgress(identifier);
                    }
                }
            }

            return null;
        }

        protected void onImageReady(String... params) {
            // Images that become ready after stop are not turned into views.
            if (isCancelled()) {
                return;
            }

            if (params != null && params.length >= 1) {
                showCampaign(params[0]);
            }
        }

        protected void onDownloadFinished(Void result) {
        }
    }

}
