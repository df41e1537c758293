/*
 * Static helpers that report activity start and stop, and send analytics events through the
 * Tracker held by MangakitApplication. Each track method fixes a category and an action, and
 * sometimes a label, then calls sendEvent. sendEvent finds the Application from the given context
 * and sends the event. Events from a context that is not an Application, Activity or Service are
 * logged and dropped.
 */
package jp.solvolin.manga_kit;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;

import util.log.Logger;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class AnalyticsTracker {
	private static final String TAG = AnalyticsTracker.class.getSimpleName();

	/**
	 * Not instantiable; every member is static.
	 */
	private AnalyticsTracker() {
	}

	/**
	 * Pairs with stopTrack, which reports the stop of the same activity.
	 */
	public static void startTrack(Activity activity) {
		Logger.debug("startTrack %s", activity.getClass().getSimpleName());
		GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
	}

	public static void stopTrack(Activity activity) {
		Logger.debug("stopTrack %s", activity.getClass().getSimpleName());
		GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
	}

	/**
	 * Null fields are left unset on the event. Every caller in this class passes null for value.
	 */
	private static void sendEvent(Context context, String category, String action, String label, Long value) {
		Logger.debug("sendEvent category=%s action=%s label=%s value=%d", category, action, label, value);
		Application app = null;
		// Only these three context types lead to the application. Any other context, such as a
		// plain wrapper, ends the call below.
		if (context instanceof Application) {
			app = (Application) context;
		} else if (context instanceof Activity) {
			app = ((Activity) context).getApplication();
		} else if (context instanceof Service) {
			app = ((Service) context).getApplication();
		}
		if (app == null) {
			Logger.debug("sendEvent not support context");
			return;
		}
		// The cast requires the running application to be MangakitApplication; another Application
		// class throws ClassCastException.
		Tracker tracker = ((MangakitApplication) app).getTracker();
		HitBuilders.EventBuilder ev = new HitBuilders.EventBuilder();
		if (category != null) {
			ev.setCategory(category);
		}
		if (action != null) {
			ev.setAction(action);
		}
		if (label != null) {
			ev.setLabel(label);
		}
		if (value != null) {
			ev.setValue(value.longValue());
		}
		tracker.send(ev.build());
	}

	// 通常起動
	public static void trackLaunch(Context context) {
		// Launch events share category "launch" and tell the entry path by action and label.
		sendEvent(context, "launch", "normal", null, null);
	}

	// Intentからの起動
	public static void trackActionSendLaunch(Context context) {
		sendEvent(context, "launch", "action_send", null, null);
	}

	// 通知経由での通常起動
	public static void trackNotificationLaunch(Context context) {
		sendEvent(context, "launch", "notification", "normal", null);
	}

	// 通知経由での書店
	public static void trackNotificationShopIndex(Context context) {
		sendEvent(context, "launch", "notification", "shopindex", null);
	}

	// 通知経由での書店詳細
	public static void trackNotificationShopDetail(Context context, final String id) {
		// The id is appended to the label: id "12" gives "shopdetail_12", and a null id gives
		// "shopdetail_null".
		sendEvent(context, "launch", "notification", ("shopdetail_" + id), null);
	}

	// 通知経由でのお知らせ
	public static void trackNotificationInfoIndex(Context context) {
		sendEvent(context, "launch", "notification", "infomationindex", null);
	}

	// 通知経由でのお知らせ詳細
	public static void trackNotificationInfoDetail(Context context, final String id) {
		sendEvent(context, "launch", "notification", ("informationdetail_" + id), null);
	}

	// カメラで編集元画像を取得
	public static void trackEditByCamera(Context context) {
		sendEvent(context, "editby", "camera", null, null);
	}

	// アルバムから編集元画像を取得
	public static void trackEditByAlbum(Context context) {
		sendEvent(context, "editby", "album", null, null);
	}

	// インク選択
	public static void trackInkEdit(Context context, final String id) {
		// Edit actions share category "editaction"; the action names the tool and the label
		// carries the chosen id.
		sendEvent(context, "editaction", "ink", id, null);
	}

	// 用紙選択
	public static void trackPaperEdit(Context context, final String id) {
		sendEvent(context, "editaction", "paper", id, null);
	}

	// テクスチャ選択
	public static void trackTextureEdit(Context context, final String id) {
		sendEvent(context, "editaction", "texture", id, null);
	}

	// フレーム選択
	public static void trackFrameEdit(Context context, final String group, final String item) {
		// The label joins group and item with a slash: group "a" and item "b" give "a/b".
		sendEvent(context, "editaction", "frame", group + "/" + item, null);
	}

	// エフェクト選択
	public static void trackEffectEdit(Context context, final String group, final String item) {
		sendEvent(context, "editaction", "effect", group + "/" + item, null);
	}

	// スタンプ選択
	public static void trackStampEdit(Context context, final String group, final String item) {
		sendEvent(context, "editaction", "stamp", group + "/" + item, null);
	}

	// ペン色選択
	public static void trackPenColorEdit(Context context, int rgb) {
		// The colour is formatted as eight uppercase hex digits, with negative ints as two's
		// complement. For example, 255 gives "000000FF" and 0xFF112233 gives "FF112233".
		sendEvent(context, "editaction", "pen", String.format(Locale.getDefault(), "%08X", rgb), null);
	}

	// トーン選択
	public static void trackToneEdit(Context context, final String id) {
		sendEvent(context, "editaction", "tone", id, null);
	}

	// 消しゴム選択
	public static void trackEraserEdit(Context context) {
		sendEvent(context, "editaction", "eraser", null, null);
	}

	// テキスト色選択
	public static void trackTextColorEdit(Context context, int rgb) {
		sendEvent(context, "editaction", "text_color", String.format(Locale.getDefault(), "%08X", rgb), null);
	}

	// テキスト境界色選択
	public static void trackTextBorderColorEdit(Context context, int rgb) {
		sendEvent(context, "editaction", "text_b_color", String.format(Locale.getDefault(), "%08X", rgb), null);
	}

	// テキストフォント選択
	public static void trackTextFontEdit(Context context, final String id) {
		sendEvent(context, "editaction", "text_font", id, null);
	}

	// テキスト方向選択
	public static void trackTextDirectionEdit(Context context, boolean vertical) {
		// Boolean choices become fixed label words rather than numbers.
		sendEvent(context, "editaction", "text_direction", vertical ? "vertical" : "horizontal", null);
	}

	// テキスト太字フラグ選択
	public static void trackTextBoldEdit(Context context, boolean bold) {
		sendEvent(context, "editaction", "text_bold", bold ? "true" : "false", null);
	}

	// 投稿先：Twitter
	public static void trackPostTwitter(Context context) {
		// Post events share category "post" and action "action"; the share target is in the label.
		sendEvent(context, "post", "action", "twitter", null);
	}

	// 投稿先：Facebook
	public static void trackPostFacebook(Context context) {
		sendEvent(context, "post", "action", "facebook", null);
	}

	// 投稿先：mixi
	public static void trackPostMixi(Context context) {
		sendEvent(context, "post", "action", "mixi", null);
	}

	// 投稿先：LINE
	public static void trackPostLine(Context context) {
		sendEvent(context, "post", "action", "line", null);
	}

	// 投稿先：Instagram
	public static void trackPostInstagram(Context context) {
		sendEvent(context, "post", "action", "instagram", null);
	}

	// 投稿先：上記以外のアプリ
	public static void trackPostOther(Context context) {
		sendEvent(context, "post", "action", "other", null);
	}

	// キャンペーン表示
	public static void trackCampaignView(Context context, final String id) {
		// Category names the content, action is view, post or download, and the id is the label.
		sendEvent(context, "campaign", "view", id, null);
	}

	// キャンペーン投稿
	public static void trackCampaignPost(Context context, final String id) {
		sendEvent(context, "campaign", "post", id, null);
	}

	// お知らせ詳細表示
	public static void trackInformationView(Context context, final String id) {
		sendEvent(context, "information", "view", id, null);
	}

	// 書店詳細表示
	public static void trackShopView(Context context, final String id) {
		sendEvent(context, "shop", "view", id, null);
	}

	// 書店ダウンロード
	public static void trackShopDownload(Context context, final String id) {
		sendEvent(context, "shop", "download", id, null);
	}
}
