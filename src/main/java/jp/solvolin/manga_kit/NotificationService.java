/*
 * Handles two actions, one intent at a time, on the IntentService worker thread. ACTION_UPDATE
 * downloads the notification JSON, stores the raw text, merges the server entries into the stored
 * list by identifier, drops entries the server no longer lists, and passes the result to
 * NotificationScheduler. ACTION_SHOW takes an id from the intent data, looks it up in the stored
 * list, and posts a notification whose tap opens SplashActivity with a filtered scheme. It then
 * passes the stored list to the scheduler again. findNotificationById writes each match's array
 * index into it under KEY_LOCATION, and the merge uses that index to replace entries in place.
 */
package jp.solvolin.manga_kit;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import util.log.Logger;
import jp.solvolin.android.lib.util.HttpDownloader;
import jp.solvolin.manga_kit.activity.SplashActivity;
import jp.solvolin.manga_kit.util.NotificationScheduler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends IntentService {
    public static final String ACTION_UPDATE = "jp.solvolin.manga_kit.notification.update";
    public static final String ACTION_SHOW = "jp.solvolin.manga_kit.notification.show";
    public static final String ACTION_LAUNCH = "jp.solvolin.manga_kit.notification.launch";

    /**
     * Fetched on the first ACTION_SHOW and reused for later intents.
     */
    private NotificationManager notificationManager;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        Logger.debug("getAction-"+action);
        // A null action does nothing.
        if (action != null) {
            if (action.equals(ACTION_UPDATE)) {
                Logger.debug("start get notification.json data");
                String responseStr = HttpDownloader.fetchString("http://notifications.example/notification.json");
                Logger.debug("response" + responseStr);
                // A failed download keeps the stored data and schedule unchanged. Text that is not
                // valid JSON is only logged.
                if (responseStr != null) {
                    try {
                        JSONObject response = new JSONObject(responseStr);
                        saveNotifications(response, responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.debug("response json exception"+ e.toString());
                    }
                }
            } else if (action.equals(ACTION_SHOW)) {
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                }
                int notificationId = 0;
                try {
                    notificationId = Integer.valueOf(intent.getData().toString().replaceAll("mangakit://notification/",""));
                    Logger.debug("notification identification--" + notificationId);
                    JSONObject fileData = NotificationScheduler.loadNotificationJson(getApplicationContext());
                    JSONArray notificationArray = fileData.getJSONArray("notification");
                    Logger.debug("notification identifier" + notificationId);
                    // If no entry matches, nothing is posted, but the scheduler still gets the
                    // stored list.
                    JSONObject notificationObject = findNotificationById(notificationId, notificationArray);
                    if (notificationObject != null) {
                        Logger.debug("post notification identifier" + notificationObject.getString(NotificationScheduler.KEY_IDENTIFIER));
                        Logger.debug("post notification alert" + notificationObject.getString(NotificationScheduler.KEY_ALERT));
                        Logger.debug("post notification  scheme" + notificationObject.getString(NotificationScheduler.KEY_SCHEME));
                        Logger.debug("post notification Date" + notificationObject.getString(NotificationScheduler.KEY_DATE));
                        Intent launchIntent = new Intent(this, SplashActivity.class);
                        launchIntent.setAction(ACTION_LAUNCH);
                        Logger.debug("notification set data " + toSafeScheme(notificationObject.getString(NotificationScheduler.KEY_SCHEME)));
                        // The scheme goes through toSafeScheme, so the launch extra is always one
                        // of the allowed forms.
                        launchIntent.putExtra("scheme", toSafeScheme(notificationObject.getString(NotificationScheduler.KEY_SCHEME)));
                        // The notification id is the request code, so each notification has its
                        // own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of one with
                        // the same id.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        @SuppressWarnings("deprecation")
						Notification notification = new Notification.Builder(this)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(notificationObject.getString(NotificationScheduler.KEY_ALERT))
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentIntent(pendingIntent)
                                .setTicker(getString(R.string.app_name))
                                .getNotification();
                        // Assignment replaces every flag with auto-cancel alone, so a tap
                        // dismisses the notification.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        // A later notify with the same id replaces this notification.
                        notificationManager.notify(notificationId, notification);
                    }
                    NotificationScheduler.updateNotification(this, notificationArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String toSafeScheme(String scheme) {
        if (scheme == null || scheme.equals("")) {
            scheme = "mangakit://top";
        } else if (scheme.equals("mangakit://shop/index")) {
        } else if (scheme.startsWith("mangakit://shop/detail/")) {
        } else if (scheme.equals("mangakit://information/index")) {
        } else if (scheme.startsWith("mangakit://information/detail/")) {
        } else {
            scheme = "mangakit://top";
        }
        return scheme;
    }

    private void saveNotifications(JSONObject response, String rawText) {
        // The stored file is read before the new raw text overwrites it, so the merge compares
        // against the previous download.
        JSONObject existingFile = NotificationScheduler.loadNotificationJson(getApplicationContext());
        NotificationScheduler.saveNotificationFile(getApplicationContext(), rawText);
        JSONArray notificationArray = null;
        try {
            // On the first download there is nothing to merge, and the server list is used as it
            // is.
            if (existingFile == null) {
                notificationArray = response.getJSONArray("notification");
            } else {
                Logger.debug("135 new notification"+ response.toString());
                Logger.debug("local notification"+ existingFile.toString());

                JSONArray fileArray = existingFile.getJSONArray("notification");
                JSONArray responseArray = response.getJSONArray("notification");
                // New ids are appended. A known id whose alert, scheme or date changed replaces
                // the stored entry, and unchanged entries stay. With stored ids [1,2] and server
                // ids [2,3], fileArray becomes [1,2,3] and the filter below leaves [2,3].
                for (int i = 0; i < responseArray.length(); ++i) {
                    JSONObject newObj = responseArray.getJSONObject(i);
                    int newIdentifier = newObj.getInt(NotificationScheduler.KEY_IDENTIFIER);
                    JSONObject sameObj = findNotificationById(newIdentifier, fileArray);
                    if (sameObj == null) {
                        fileArray.put(newObj);
                    } else {

                        // findNotificationById has just written sameObj's index in fileArray under
                        // this key.
                        int index = sameObj.getInt(NotificationScheduler.KEY_LOCATION);
                        if (!newObj.getString(NotificationScheduler.KEY_ALERT).equals(sameObj.get(NotificationScheduler.KEY_ALERT))
                                || !newObj.getString(NotificationScheduler.KEY_SCHEME).equals(sameObj.get(NotificationScheduler.KEY_SCHEME))
                                || !newObj.getString(NotificationScheduler.KEY_DATE).equals(sameObj.get(NotificationScheduler.KEY_DATE))) {
                            fileArray.put(index, newObj);
                        }
                    }
                }
                // サーバ側に無くなった通知を除外
                notificationArray = filterExisting(fileArray, responseArray);
            }
            // A JSONException above, such as a missing "notification" key, jumps to the catch, and
            // nothing is scheduled.
            NotificationScheduler.updateNotification(this, notificationArray);
            Logger.debug("Alarm set notifications " + notificationArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps stored entries, in their order, whose id also appears in the server list. Entries that
     * cannot be read are logged and skipped.
     */
    private JSONArray filterExisting(JSONArray fileArray, JSONArray responseArray) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < fileArray.length(); ++i) {
            try {
                JSONObject fileObject = fileArray.getJSONObject(i);
                int identifier = fileObject.getInt(NotificationScheduler.KEY_IDENTIFIER);
                if (findNotificationById(identifier, responseArray) != null) {
                    list.add(fileObject);
                } else {
                    Logger.debug("remove local notification identification" + identifier);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray(list);
    }

    /**
     * Linear search that returns the first entry with the given id, after writing its index into
     * that entry under KEY_LOCATION; the key stays on the object. An entry that is not an object
     * or has no id ends the search with null, even if a later entry would match.
     */
    private JSONObject findNotificationById(int identifier, JSONArray array) {
        for (int i = 0; i < array.length(); ++i) {
            try {
                JSONObject obj = array.getJSONObject(i);
                if (obj.getInt(NotificationScheduler.KEY_IDENTIFIER) == identifier) {
                    obj.put(NotificationScheduler.KEY_LOCATION, i);
                    return obj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
