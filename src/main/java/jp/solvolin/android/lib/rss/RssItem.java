/*
 * Holds one feed item's five text fields as public strings and moves them between screens through
 * a Parcel. writeToParcel and CREATOR write and read the same strings in the same order (title,
 * link, description, date, content), so a new field has to be added to both in step.
 * getCreatedText turns the stored date into display text.
 */
package jp.solvolin.android.lib.rss;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One RSS 1.0 item, as RssParser fills it; passed between screens as a Parcelable.
 */
public class RssItem implements Parcelable {
    public String title;
    public String link;
    public String description;
    /** dc:date, e.g. 2026-12-01T10:00:00+0900 */
    public String date;
    /** content:encoded */
    public String content;

    public RssItem() {
        super();
    }

    /**
     * Formats the item's date with the given pattern; an unreadable date is returned as it is.
     */
    public String getCreatedText(String pattern) {
        // A null date returns an empty string without trying to parse it.
        if (date == null) {
            return "";
        }
        try {
            // The stored date is read with the fixed dc:date pattern into an instant, then written
            // with the caller's pattern in the default zone. With pattern "HH:mm", a stored time
            // of 10:00:00+0900 shows as 10:00 on a +0900 device and as 01:00 on a UTC device.
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every write here must match a read in createFromParcel at the same position; null
        // strings pass through because writeString and readString carry null.
        dest.writeString(title);
        dest.writeString(link);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(content);
    }

    public static final Parcelable.Creator<RssItem> CREATOR = new Parcelable.Creator<RssItem>() {
        @Override
        public RssItem createFromParcel(Parcel in) {
            RssItem item = new RssItem();
            item.title = in.readString();
            item.link = in.readString();
            item.description = in.readString();
            item.date = in.readString();
            item.content = in.readString();
            return item;
        }

        @Override
        public RssItem[] newArray(int size) {
            return new RssItem[size];
        }
    };
}
