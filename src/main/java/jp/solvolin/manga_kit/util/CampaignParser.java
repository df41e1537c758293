/*
 * Turns the campaigns JSON text into CampaignInfo objects, reading each entry's identifier,
 * caption and tweet text plus two dates converted to epoch milliseconds. A missing key or an
 * unreadable date in any entry rejects the whole response with null, rather than skipping that one
 * entry.
 */
package jp.solvolin.manga_kit.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.solvolin.manga_kit.CampaignInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignParser {

    /**
     * Returns null for a null or unreadable response.
     */
    public static List<CampaignInfo> parseCampaigns(String response) {
        if (response == null)
            return null;
        List<CampaignInfo> list = new ArrayList<CampaignInfo>();

        try {
            // The response must be an object whose "campaigns" key holds an array; an empty array
            // gives an empty list, not null.
            JSONArray array = new JSONObject(response).getJSONArray("campaigns");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                CampaignInfo item = new CampaignInfo();
                item.identifier = obj.getString("identifier");
                item.caption = obj.getString("caption");
                item.tweetText = obj.getString("tweet_text");
                item.startTime = parseDateToMillis(obj.getString("start_date"));
                item.endTime = parseDateToMillis(obj.getString("end_date"));
                list.add(item);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        } catch (ParseException ex) {
            ex.printStackTrace();
            return null;
        }

        return list;
    }

    private static long parseDateToMillis(String date) throws ParseException {
        // The dates carry no zone and are read in the device's default zone, so the same string
        // gives different milliseconds on devices set to different zones. Text after the seconds
        // is ignored by parse.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(date).getTime();
    }
}
