/*
 * Turns an RSS-style XML string into a list of RssItem objects in one pass of pull-parser events.
 * A START_TAG records the current element name and opens a new item on "item". The first TEXT
 * event after a tag fills the matching field of the open item. The END_TAG of "item" appends that
 * item to the list. The list is created lazily, so input with no closed item, or any parse or I/O
 * error, returns null rather than an empty list.
 */
package jp.solvolin.android.lib.rss;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssParser {
    public RssParser() {
        super();
    }

    public static List<RssItem> parseItems(String xml) {
        List<RssItem> items = null;
        ByteArrayInputStream bis = null;
        try {
            // The string is turned into UTF-8 bytes and read back through a reader. If encoding
            // fails, bis stays null and the method returns null.
            bis = new ByteArrayInputStream(xml.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (bis!=null) {

            InputStreamReader reader = new InputStreamReader(bis);

            try {
                XmlPullParser parser   = Xml.newPullParser();
                parser.setInput(reader);

                RssItem item   = null;
                String   entry = null;
                int eventType  = parser.getEventType();

                while (eventType!=XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Text outside an item, such as a channel-level title, is skipped
                            // later because item is still null.
                            entry = parser.getName();
                            if (entry.equals("item")) {
                                item = new RssItem();
                            }
                            break;

                        case XmlPullParser.TEXT:
                            String text = parser.getText();
                            if (item!=null && entry!=null) {
                                if (entry.equals("title")) {
                                    item.title = text;
                                } else if (entry.equals("link")) {
                                    item.link = text;
                                } else if (entry.equals("description")) {
                                    item.description = text;
                                } else if (entry.equals("date")) {
                                    item.date = text;
                                } else if (entry.equals("encoded")) {
                                    item.content = text;
                                }
                                // Only the first TEXT event after a start tag is used, because
                                // entry is cleared here. For "<item>\n<title>News</title>", the
                                // newline after <item> clears entry. Then <title> sets it again
                                // and "News" becomes the title.
                                entry = null;
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            // An item whose end tag never arrives before the document ends is
                            // never added.
                            if (parser.getName().equals("item")) {
                                if (items==null)
                                    items = new ArrayList<RssItem>();
                                if (item!=null) {
                                    items.add(item);
                                    item = null;
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                // An error discards any items already gathered, so the caller gets null instead of
                // a partial list.
                items = null;
            } catch (IOException e) {
                e.printStackTrace();
                items = null;
            }
            
        }

        return items;
    }
}
