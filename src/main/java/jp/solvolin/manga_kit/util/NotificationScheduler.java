/*
 * Links notification.json to alarms. scheduleDailyAlarm wakes NotificationReceiver every day with
 * ACTION_UPDATE. updateNotification sets one ACTION_SHOW alarm for each future entry, keyed by its
 * identifier. The load and save pair keeps the raw JSON in the app's files directory so it can be
 * searched later. The remaining helpers read the "scheme" extra of a launch Intent and split it
 * into shop or information targets with an optional id. All methods are static and keep no state
 * of their own beyond constants.
 */
package jp.solvolin.manga_kit.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import util.log.Logger;
import jp.solvolin.android.lib.util.FileUtils;
import jp.solvolin.manga_kit.NotificationReceiver;
import jp.solvolin.manga_kit.NotificationService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせ通知のアラーム登録と notification.json の保存・読み込み、および通知から起動された
 * Intent の判定を行う。
 *
 * notification.json は {"notification":[{"identifier":1, "alert":"...", "scheme":"mangakit://...",
 * "date":"yyyy-MM-dd'T'HH:mm:ss"}, ...]} の形式で、date は端末のタイムゾーンの時刻として読む。
 */
public class NotificationScheduler {
    /** 通知ID(int)。アラームのリクエストコードと NotificationManager の ID にもなる */
    public static final String KEY_IDENTIFIER = "identifier";

    /** 通知に表示する文言 */
    public static final String KEY_ALERT = "alert";

    /** 通知をタップした時に開く画面の scheme */
    public static final String KEY_SCHEME = "scheme";

    /** 通知する日時。DATE_FORMAT の書式 */
    public static final String KEY_DATE = "date";

    /**
     * NotificationService が検索で見つけた要素に配列内の位置を書き込むための作業用キー。
     * サーバの JSON には含まれない。
     */
    public static final String KEY_LOCATION = "location";

    /** KEY_DATE の書式(端末のタイムゾーン) */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /** 通知表示アラームの Intent に付ける extra のキー。NotificationReceiver がデータ URI にする */
    private static final String EXTRA_SCHEME = "scheme";

    /** 通知表示アラームの scheme の接頭辞。NotificationService がこれを除いて ID を読む */
    private static final String NOTIFICATION_SCHEME_PREFIX = "mangakit://notification/";

    private static final String SCHEME_SHOP_INDEX = "mangakit://shop/index";
    private static final String SCHEME_SHOP_DETAIL_PREFIX = "mangakit://shop/detail/";
    private static final String SCHEME_INFORMATION_INDEX = "mangakit://information/index";
    private static final String SCHEME_INFORMATION_DETAIL_PREFIX = "mangakit://information/detail/";

    /** 保存ファイル名(getFilesDir() 直下) */
    private static final String NOTIFICATION_FILE_NAME = "notification.json";

    /**
     * 毎日の更新アラームのリクエストコード。通知表示アラームとは action が異なるので、
     * 通知IDと同じ値でも PendingIntent は別物になる。
     */
    private static final int REQUEST_CODE_DAILY_UPDATE = 0;

    /** 毎日の更新を行う時刻(端末のタイムゾーン) */
    private static final int DAILY_UPDATE_HOUR = 10;

    /**
     * 毎日 DAILY_UPDATE_HOUR 時に NotificationReceiver へ ACTION_UPDATE を送るアラームを登録する。
     * 同じ PendingIntent なので、再度呼ぶと前の登録が置き換わる。開始時刻は現在時刻ではなく次の
     * 固定時刻なので、起動のたびに呼んでも更新が先送りされ続けることはない。
     */
    public static void scheduleDailyAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(NotificationService.ACTION_UPDATE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_DAILY_UPDATE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Starts from today at 10:00:00.000 in the device zone and moves to tomorrow if that
        // moment is now or already past. Called at 09:30, the alarm fires at 10:00 today; called
        // at 10:00 or later, it fires at 10:00 tomorrow.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, DAILY_UPDATE_HOUR);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }

        // RTC does not wake the device, so a delivery that falls due while the device sleeps waits
        // until it next wakes; repeats follow every 24 hours from the start time.
        alarmManager.setRepeating(AlarmManager.RTC, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                pendingIntent);
        Logger.debug("scheduleDailyAlarm next=%d", next.getTimeInMillis());
    }

    /**
     * 日時がまだ先の通知ごとに ACTION_SHOW のアラームを登録する。通知IDをリクエストコードに
     * するので、同じIDの登録は置き換わる。日時が過ぎたもの・読めないものは登録しない。
     * 配列から消えた通知のアラームは取り消さない(発火しても NotificationService がファイル内に
     * 見つけられず、何も表示しない)。
     */
    public static void updateNotification(Context context, JSONArray notifications) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        // Each entry has its own try, so an entry with a missing key or a bad date is logged and
        // skipped while the remaining entries still get alarms.
        for (int i = 0; i < notifications.length(); i++) {
            try {
                JSONObject obj = notifications.getJSONObject(i);
                int identifier = obj.getInt(KEY_IDENTIFIER);
                long time = parseDateToMillis(obj.getString(KEY_DATE));
                // A time equal to now counts as past; only strictly future times are scheduled.
                if (time <= now) {
                    continue;
                }

                Intent intent = new Intent(context, NotificationReceiver.class);
                intent.setAction(NotificationService.ACTION_SHOW);
                intent.putExtra(EXTRA_SCHEME, NOTIFICATION_SCHEME_PREFIX + identifier);
                // The request code together with the ACTION_SHOW action identifies the
                // PendingIntent. FLAG_UPDATE_CURRENT puts the new extra into it, and set then
                // replaces the earlier alarm time for that identifier.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, identifier, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // RTC_WAKEUP wakes the device so that the notification appears at its time even
                // while the device sleeps.
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                Logger.debug("set notification alarm identifier=%d time=%d", identifier, time);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存済みの notification.json を読む。ファイルが無い・読めない・JSON でない場合は null。
     */
    public static JSONObject loadNotificationJson(Context context) {
        File file = new File(context.getFilesDir(), NOTIFICATION_FILE_NAME);
        try {
            InputStream in = new FileInputStream(file);
            // The buffer is sized from file.length(). A missing file makes FileInputStream throw
            // FileNotFoundException, which is an IOException and so gives null.
            byte[] data = new byte[(int) file.length()];
            new DataInputStream(in).readFully(data);
            in.close();
            // The text is decoded as UTF-8, the same encoding saveNotificationFile writes.
            return new JSONObject(new String(data, "UTF-8"));
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            Logger.error(e, "loadNotificationJson");
            return null;
        }
    }

    /**
     * 受信した文字列をそのまま notification.json として保存する(UTF-8)。
     */
    public static void saveNotificationFile(Context context, String raw) {
        try {
            // The text is stored without any check, so a non-JSON response is kept and later makes
            // loadNotificationJson return null.
            FileUtils.copyStreamToFile(new ByteArrayInputStream(raw.getBytes("UTF-8")),
                    new File(context.getFilesDir(), NOTIFICATION_FILE_NAME));
        } catch (UnsupportedEncodingException e) {
            Logger.error(e, "saveNotificationFile");
        }
    }

    /**
     * 通知タップで SplashActivity が起動された Intent か(action が ACTION_LAUNCH)。
     */
    public static boolean isLaunchIntent(Intent intent) {
        // A null Intent gives false instead of throwing.
        return intent != null && NotificationService.ACTION_LAUNCH.equals(intent.getAction());
    }

    /**
     * "scheme" extra がショップ一覧またはショップ詳細を指しているか。
     */
    public static boolean isShopIntent(Intent intent) {
        String scheme = getScheme(intent);
        return scheme != null
                && (scheme.equals(SCHEME_SHOP_INDEX) || scheme.startsWith(SCHEME_SHOP_DETAIL_PREFIX));
    }

    /**
     * ショップ詳細の識別子。一覧の場合や識別子が空の場合は null。
     */
    public static String getShopId(Intent intent) {
        return getIdAfter(getScheme(intent), SCHEME_SHOP_DETAIL_PREFIX);
    }

    /**
     * "scheme" extra がお知らせ一覧またはお知らせ記事を指しているか。
     */
    public static boolean isInformationIntent(Intent intent) {
        String scheme = getScheme(intent);
        return scheme != null
                && (scheme.equals(SCHEME_INFORMATION_INDEX) || scheme.startsWith(SCHEME_INFORMATION_DETAIL_PREFIX));
    }

    /**
     * お知らせ記事ID。一覧の場合やIDが空の場合は null。
     */
    public static String getInformationId(Intent intent) {
        return getIdAfter(getScheme(intent), SCHEME_INFORMATION_DETAIL_PREFIX);
    }

    private static String getScheme(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Only the extra is read; the Intent's data URI plays no part.
        return intent.getStringExtra(EXTRA_SCHEME);
    }

    private static String getIdAfter(String scheme, String prefix) {
        if (scheme == null || !scheme.startsWith(prefix)) {
            return null;
        }
        String id = scheme.substring(prefix.length());
        return id.length() == 0 ? null : id;
    }

    /**
     * 端末のタイムゾーンの時刻として読む。読めない場合は ParseException。
     */
    private static long parseDateToMillis(String date) throws ParseException {
        // Locale.US fixes the symbols used to read the numbers, but the zone is still the device
        // default, so the same string maps to different milliseconds in different zones.
        Date d = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        return d.getTime();
    }
}
