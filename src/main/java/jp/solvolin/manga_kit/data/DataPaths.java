/*
 * Builds absolute paths by appending fixed subpaths to the data directory of the given Context. No
 * method creates a directory, and none ends in a slash, so callers add "/" before a file name.
 */
package jp.solvolin.manga_kit.data;

import android.content.Context;

public class DataPaths
{
    public static String getFilesDir(Context context)
    {
        return context.getApplicationInfo().dataDir + "/files";
    }

    public static String getItemsDir(Context context)
    {
        return context.getApplicationInfo().dataDir + "/files/items";
    }

    public static String getTempDir(Context context)
    {
        return context.getApplicationInfo().dataDir + "/files/temp";
    }

    public static String getCampaignDir(Context context)
    {
        return context.getApplicationInfo().dataDir + "/files/campaign";
    }

    public static String getFontDir(Context context)
    {
        return context.getApplicationInfo().dataDir + "/files/font";
    }
}
