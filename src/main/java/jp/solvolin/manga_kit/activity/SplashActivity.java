/*
 * Decides where a launch of the app should go and hands it on to TopActivity. onCreate schedules
 * the daily alarm and reads the launch intent into the start mode and its extras. It then either
 * opens PreInstallInitializeActivity for a result or waits SPLASH_DISPLAY_TIME, depending on
 * whether the stored preinstall version equals 1. Both paths meet in proceed, which asks
 * SplashPermissions for storage access only in gallery mode and otherwise calls launchTop.
 * launchTop sends at most one analytics launch event, chosen from the start mode and the
 * notification flag, then starts TopActivity with the same fields and finishes this screen. The
 * start fields are saved and restored so that a recreated screen forwards the same launch.
 */
package jp.solvolin.manga_kit.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.util.AppPreferences;
import jp.solvolin.manga_kit.util.NotificationScheduler;

/**
 * アプリ起動直後に表示されるActivity
 *
 * <ul>
 *     <li>通常起動時はロゴを表示し、1秒後にTopActivityを起動します。</li>
 *     <li>プリインストールバージョンではユーザーの初期設定処理を経由してからTopActivityを起動します。</li>
 * </ul>
 */
public class SplashActivity extends Activity {

    /**
     * 起動オプション
     * <P>
     * {@link Integer}
     * <P>
     * デフォルト値は 0
     */
    public static final String PARAM_START_OPTION = "start_option";

    /**
     * 起動オプション：標準起動（ランチャーから起動した場合）
     */
    public static final int START_OPTION_NORMAL = 0;

    /**
     * 起動オプション：ギャラリーから起動された場合
     * <P>
     * {@link Integer}
     */
    public static final int START_OPTION_FROM_GALLERY = 1;

    /**
     * 起動オプション：お得情報から起動された場合
     * <P>
     * {@link Integer}
     */
    public static final int START_OPTION_SHOP = 2;

    /**
     * 起動オプション：お知らせから起動された場合
     * <P>
     * {@link Integer}
     */
    public static final int START_OPTION_INFORMATION = 3;

    /**
     * ギャラリーから参照してきた時のuri
     * <P>
     * {@link Uri}
     */
    public static final String PARAM_URI_FROM_GALLERY = "uri_from_gallery";

    /**
     * お得情報店舗識別子
     * <P>
     * {@link String}
     */
    public static final String PARAM_SHOP_IDENTIFIER = "shop_identifier";

    /**
     * お知らせ記事ID
     * <P>
     * {@link String}
     */
    public static final String PARAM_INFORMATION_ARTICLE_ID = "information_article_id";

    /**
     * Request code that onActivityResult matches to recognize the result of
     * PreInstallInitializeActivity.
     */
    private static final int REQ_CODE_PREINSTALL = 1;

    /**
     * スプラッシュ表示時間（ミリ秒）
     */
    private static final int SPLASH_DISPLAY_TIME = 1000;

    /**
     * Created together with the activity, so its posted runnables run on the looper of the thread
     * that built the activity, normally the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set in onDestroy and checked by the delayed runnable from scheduleProceed, because that
     * callback is never removed and still fires after the screen is gone.
     */
    private boolean mDestroyed = false;

    /**
     * 起動モードの種類
     */
    private int mStartMode = START_OPTION_NORMAL;

    /**
     * アプリ起動時に指定されたURI
     */
    private Uri mUriFromGallery;

    /**
     * お得情報リストから選択された店舗識別子。無指定の場合はnull
     */
    private String mShopIdentifier;

    /**
     * お知らせ記事ID。無指定の場合はnull
     */
    private String mInformationArticleId;

    /** プッシュ通知から起動したか */
    private boolean mStartedByNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_activity);

        // Runs on every onCreate, including recreation after a configuration change.
        NotificationScheduler.scheduleDailyAlarm(this);

        // Fills the start fields from the intent; on recreation onRestoreInstanceState runs later,
        // after onStart, and overwrites these values with the saved ones.
        parseIntent();

        timber.log.Timber.d("onCreate mStartMode=%d mUriFromGallery=%s mShopIdentifier=%s mInformationArticleId=%s",
                mStartMode,
                mUriFromGallery,
                mShopIdentifier,
                mInformationArticleId);

        // Only a stored value of exactly 1 skips the setup screen; any other value sends the user
        // through PreInstallInitializeActivity first.
        boolean isPreinstall = AppPreferences.getPreinstallVersion(SplashActivity.this) == 1;

        // プリインストールバージョン
        if (!isPreinstall) {
            // A recreated splash already has the setup screen on top and gets its result.
            if (savedInstanceState == null) {
                startPreInstallActivity();
            }
        }
        // 通常バージョン
        else {
            // 1秒後に次の画面へ遷移する
            scheduleProceed(SPLASH_DISPLAY_TIME);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PreInstallInitializeActivityから戻ってきたとき
        if (requestCode == REQ_CODE_PREINSTALL) {
            // PreInstallInitializeActivityが正常に終了したとき
            if (resultCode == RESULT_OK) {
                // Setup has finished, so the launch continues at once without the splash delay.
                proceed();
            }
            // それ以外のとき
            else {
                // 何もせずに終了する
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // SplashPermissions receives this activity with the request code and grant results and
        // handles the outcome of the storage request.
        SplashPermissions.onPermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys reuse the public intent parameter names; the notification flag uses its own literal
        // key, which onRestoreInstanceState must match exactly.
        outState.putParcelable(PARAM_URI_FROM_GALLERY, mUriFromGallery);
        outState.putString(PARAM_SHOP_IDENTIFIER, mShopIdentifier);
        outState.putString(PARAM_INFORMATION_ARTICLE_ID, mInformationArticleId);
        outState.putInt(PARAM_START_OPTION, mStartMode);
        outState.putBoolean("is_start_by_notification", mStartedByNotification);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Values missing from the bundle fall back to null for the object fields, to normal mode
        // and to not started by notification.
        mUriFromGallery = savedInstanceState.getParcelable(PARAM_URI_FROM_GALLERY);
        mShopIdentifier = savedInstanceState.getString(PARAM_SHOP_IDENTIFIER);
        mInformationArticleId = savedInstanceState.getString(PARAM_INFORMATION_ARTICLE_ID);
        mStartMode = savedInstanceState.getInt(PARAM_START_OPTION, START_OPTION_NORMAL);
        mStartedByNotification = savedInstanceState.getBoolean("is_start_by_notification", false);
    }

    /**
     * プリインストール向けの初期設定画面を起動します
     */
    private void startPreInstallActivity() {
        Intent intent = new Intent(this, PreInstallInitializeActivity.class);
        startActivityForResult(intent, REQ_CODE_PREINSTALL);
    }

    private void proceed() {
        // ギャラリーからの起動時のみストレージパーミッションを要求する
        if (mStartMode == START_OPTION_FROM_GALLERY) {
            // The launch now waits for the permission outcome; this path does not call launchTop
            // directly.
            SplashPermissions.requestStoragePermission(this);
        } else {
            launchTop();
        }
    }

    void launchTop() {
        // Forwards all four start fields; TopActivity reads the mode under PARAM_START_OPTION and
        // the URI under its own content_uri key.
        Intent intent = TopActivity.createIntent(this, mStartMode, mUriFromGallery, mShopIdentifier, mInformationArticleId);
        // At most one analytics event is sent for each forwarded launch, and it is sent before the
        // next screen starts.
        dispatchStartEvent();
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from TopActivity does not
        // return here.
        finish();
    }

    private void scheduleProceed(int delayMillis) {
        // The delay counts from the post; for example, with SPLASH_DISPLAY_TIME at 1000 the
        // runnable fires about one second after onCreate.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    proceed();
                }
            }
        }, delayMillis);
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // A share into the app counts as a gallery launch only when EXTRA_STREAM carries a URI; a
        // share without one keeps the normal mode.
        if (Intent.ACTION_SEND.equals(action)) {
            mUriFromGallery = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (mUriFromGallery != null) {
                mStartMode = START_OPTION_FROM_GALLERY;
            }
        } else if (NotificationScheduler.isLaunchIntent(intent)) {
            // The flag is set even when the intent is neither a shop intent nor an information
            // intent; the mode then stays normal and dispatchStartEvent records a plain
            // notification launch.
            mStartedByNotification = true;

            if (NotificationScheduler.isShopIntent(intent)) {
                mStartMode = START_OPTION_SHOP;
                mShopIdentifier = NotificationScheduler.getShopId(intent);
            } else if (NotificationScheduler.isInformationIntent(intent)) {
                mStartMode = START_OPTION_INFORMATION;
                mInformationArticleId = NotificationScheduler.getInformationId(intent);
            }
        }
    }

    private void dispatchStartEvent() {
        // Notification launches return after their own event and never also record the regular
        // events below; for example, a shop notification with identifier "abc" sends only
        // trackNotificationShopDetail with "abc".
        if (mStartedByNotification) {
            switch (mStartMode) {
                case START_OPTION_NORMAL:
                    AnalyticsTracker.trackNotificationLaunch(this);
                    break;
                case START_OPTION_SHOP:
                    if (mShopIdentifier != null) {
                        AnalyticsTracker.trackNotificationShopDetail(this, mShopIdentifier);
                    } else {
                        AnalyticsTracker.trackNotificationShopIndex(this);
                    }
                    break;
                case START_OPTION_INFORMATION:
                    if (mInformationArticleId != null) {
                        AnalyticsTracker.trackNotificationInfoDetail(this, mInformationArticleId);
                    } else {
                        AnalyticsTracker.trackNotificationInfoIndex(this);
                    }
                    break;
            }
            return;
        }

        // Shop and information modes without the notification flag send no event here.
        switch (mStartMode) {
            case START_OPTION_NORMAL:
                AnalyticsTracker.trackLaunch(this);
                break;
            case START_OPTION_FROM_GALLERY:
                AnalyticsTracker.trackActionSendLaunch(this);
                break;
        }
    }

    void onStoragePermissionDenied() {
        Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
        // Finishing without calling launchTop ends this launch when storage access is refused.
        finish();
    }

    /**
     * Opens this app's details page in system settings and then finishes whether or not that page
     * could be opened; a missing settings screen is only logged.
     */
    void showAppSettingsAfterDenial() {
        Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(myAppSettings);
        } catch (ActivityNotFoundException e) {
            timber.log.Timber.e(e, "startActivity:");
        }
        finish();
    }
}
