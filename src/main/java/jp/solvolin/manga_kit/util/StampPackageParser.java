/*
 * Turns a JSON response with a "results" array into one StampPackageInfo per element. Each
 * element's text fields and its purchase, package and resource sub-objects are copied, and its
 * three date strings become epoch milliseconds through parseDateToMillis.
 */
package jp.solvolin.manga_kit.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.solvolin.manga_kit.data.StampPackageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampPackageParser {

    public static List<StampPackageInfo> parseStampPackages(String response) {
        // A null response yields null, while an empty "results" array yields an empty list.
        if (response == null)
            return null;
        List<StampPackageInfo> list = new ArrayList<StampPackageInfo>();

        // A missing key or wrong type throws JSONException and ends the loop. The list then keeps
        // only the elements parsed before the bad one, and the caller is not told.
        try {
            JSONObject root = new JSONObject(response);

            JSONArray array = root.getJSONArray("results");
            for (int i = 0; i < array.length(); i++) {
                StampPackageInfo item = new StampPackageInfo();

                JSONObject obj = array.getJSONObject(i);
                item.identifier = obj.getString("identifier");
                item.author = obj.getString("author");
                item.title = obj.getString("title");
                item.detail = obj.getString("detail");
                item.visibleFromDate = parseDateToMillis(obj.getString("visible_from_date"));
                item.visibleToDate = parseDateToMillis(obj.getString("visible_to_date"));

                obj = obj.getJSONObject("purchase");
                item.purchaseRequired = obj.getBoolean("required");
                item.purchasePrice = obj.getInt("price");
                // obj is reset to the current element because the next sub-object key must be
                // looked up on the element, not on "purchase".
                obj = array.getJSONObject(i);

                obj = obj.getJSONObject("package");
                item.packageCheckSum = obj.getString("check_sum");
                item.packageUsableToDate = parseDateToMillis(obj.getString("usable_to_date"));
                obj = array.getJSONObject(i);

                obj = obj.getJSONObject("resource");
                item.frames = StampPackageParser.parseStringArray(obj.getJSONArray("frames"));
                item.effects = StampPackageParser.parseStringArray(obj.getJSONArray("effects"));
                item.stamps = StampPackageParser.parseStringArray(obj.getJSONArray("stamps"));

                list.add(item);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * A zero-length array gives an empty String[], and any exception propagates to abort the whole
     * parse.
     */
    private static String[] parseStringArray(JSONArray array) throws  JSONException {
        String[] strings = new String[array.length()];
        for(int i=0;i<array.length();i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }

    private static long parseDateToMillis(String date) {
        // Null, empty or unparsable input keeps Long.MAX_VALUE, which compares as later than any
        // real time.
        long millis = Long.MAX_VALUE;
        if (date != null && date.length() != 0) {
            // The pattern has no zone and none is set, so the text is read in the device's default
            // time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Calendar calendar = null;
            try {
                Date d = format.parse(date);
                calendar = Calendar.getInstance();
                calendar.setTime(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // an unparsable date keeps the default value
            if (calendar != null) {
                millis = calendar.getTimeInMillis();
            }
        }
        return millis;
    }
}
