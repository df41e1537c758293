/*
 * Stores app settings in two private SharedPreferences files through static getters and setters.
 * "mangakitpref" holds version and timestamp markers, the per-service post switches and the mixi
 * tokens, and "t4jdata" holds only the Twitter token pair. Every method reopens its file from the
 * given Context, so the class caches nothing and callers may use it in any order. Setters write
 * with commit(), which blocks until the value is stored, and they ignore its success flag. Getters
 * return a fixed default when a key was never written.
 */
package jp.solvolin.manga_kit.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ共通の設定保存領域アクセス
 */
public class AppPreferences {
    /**
     * Returns -1 until setPreinstallVersion has run once, so a first run can be told apart from
     * any stored version, 0 included.
     */
    public static int getPreinstallVersion(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        return  pref.getInt("preinstallversion", -1);
    }

    public static void setPreinstallVersion(Context context, int version) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("preinstallversion", version);
        editor.commit();
    }

    /**
     * This time and the other update and check times default to 0 when unset, so any stored
     * positive time compares as newer than a missing one.
     */
    public static long getShopItemUpdateTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        return  pref.getLong("shopitemupdatetime", 0);
    }

    public static void setShopItemUpdateTime(Context context, long time) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("shopitemupdatetime", time);
        editor.commit();
    }

    public static long getShopLastCheckTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        return  pref.getLong("shoplastchecktime", 0);
    }

    public static void setShopLastCheckTime(Context context, long time) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("shoplastchecktime", time);
        editor.commit();
    }

    public static long getInformationLastCheckTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        return  pref.getLong("informationlastchecktime", 0);
    }

    public static void setInformationLastCheckTime(Context context, long time) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("informationlastchecktime", time);
        editor.commit();
    }


    public static long getCampaignItemUpdateTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        return  pref.getLong("campaignitemupdatetime", 0);
    }

    public static void setCampaignItemUpdateTime(Context context, long time) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("campaignitemupdatetime", time);
        editor.commit();
    }

    /**
     * The value comes before the Context here, unlike the setters above, and the token pair lives
     * in "t4jdata" rather than "mangakitpref".
     */
    public static void setTwitterToken(String token, Context context) {
        SharedPreferences pref = context.getSharedPreferences("t4jdata", Context.MODE_PRIVATE);
        pref.edit().putString("token", token).commit();
    }

    public  static void setTwitterTokenSecret(String tokenSecret, Context context) {
        SharedPreferences pref = context.getSharedPreferences("t4jdata", Context.MODE_PRIVATE);
        pref.edit().putString("token_secret", tokenSecret).commit();
    }

    /**
     * The post switch is stored in "mangakitpref", apart from the token pair, so
     * clearTwitterTokens leaves it as it is. The key must match getTwitterPostState's exactly.
     */
    public static void setTwitterPostState(boolean value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        pref.edit().putBoolean("twiter_post_state", value).commit();
    }

    /**
     * Returns "" both when no token was ever saved and after clearTwitterTokens, so callers can't
     * tell those two cases apart.
     */
    public static String getTwitterToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("t4jdata", Context.MODE_PRIVATE);
        return pref.getString("token", "");
    }

    public static String getTwitterTokenSecret(Context context) {
        SharedPreferences pref = context.getSharedPreferences("t4jdata", Context.MODE_PRIVATE);
        return pref.getString("token_secret", "");
    }

    public static boolean getTwitterPostState(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        return pref.getBoolean("twiter_post_state", false);
    }

    /**
     * Blanks both keys by overwriting them with "" in two separate commits rather than removing
     * them.
     */
    public static void clearTwitterTokens(Context context) {
        SharedPreferences pref = context.getSharedPreferences("t4jdata", Context.MODE_PRIVATE);
        pref.edit().putString("token", "").commit();
        pref.edit().putString("token_secret", "").commit();
    }

    /**
     * Expects a JSON object with "refresh_token" and "access_token" fields. The refresh token is
     * committed first, so a response without "access_token" stores the new refresh token next to
     * the old access token. Unparsable text or a missing "refresh_token" writes nothing. JSON
     * errors are only printed, and the caller gets no signal.
     */
    public static void saveMixiTokens(String response, Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        try {
            JSONObject jsonObject = new JSONObject(response);
            pref.edit().putString("mixi_refress_token", jsonObject.getString("refresh_token")).commit();
            pref.edit().putString("mixi_access_token", jsonObject.getString("access_token")).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setMixiPostState(boolean value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        pref.edit().putBoolean("mixi_post_state", value).commit();
    }

    /**
     * Like clearTwitterTokens, blanks both token keys but keeps mixi_post_state.
     */
    public static void clearMixiTokens(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        pref.edit().putString("mixi_access_token", "").commit();
        pref.edit().putString("mixi_refress_token", "").commit();
    }

    public static String getMixiAccessToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        return pref.getString("mixi_access_token", "");
    }

    public static String getMixiRefreshToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        return pref.getString("mixi_refress_token", "");
    }

    public static boolean getMixiPostState(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        return pref.getBoolean("mixi_post_state", false);
    }

    /**
     * All three post switches default to false, so posting stays off until a switch is set to
     * true.
     */
    public static void setFacebookPostState(boolean value, Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        pref.edit().putBoolean("facebook_post_state", value).commit();
    }

    public static boolean getFacebookPostState(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mangakitpref", Context.MODE_PRIVATE);
        return pref.getBoolean("facebook_post_state", false);
    }
}
