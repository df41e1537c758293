/*
 * Builds font preview bitmaps and a cache of typefaces keyed by the same names, both filled
 * lazily. getThumbnails fills both on its first call: first two system typefaces, then each asset
 * font listed in MaterialLists.fontFiles, loaded from the asset path fonts/. A preview is read
 * back from a PNG in the font directory when one decodes. Otherwise it is rendered through
 * VerticalTextRenderer and saved there, so later runs skip rendering. loadTypeface reads the map
 * that getThumbnails creates, so getThumbnails has to run first.
 */
package jp.solvolin.manga_kit.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.solvolin.manga_kit.text.VerticalTextRenderer;
import util.log.Logger;

public class FontThumbnailLoader
{

    /**
     * Pairs a font name, which is also the key loadTypeface takes, with its preview bitmap.
     */
    public static class FontThumbnail
    {
        public String name;
        public Bitmap bitmap;

        public FontThumbnail(String name, Bitmap bitmap)
        {
            this.name = name;
            this.bitmap = bitmap;
        }
    }

    private Context context;
    private List<FontThumbnail> thumbnails;
    /**
     * Null until getThumbnails runs. Asset fonts whose preview came from disk are added later, by
     * loadTypeface on first use.
     */
    private Map<String, Typeface> typefaces;

    public FontThumbnailLoader(Context context)
    {
        this.context = context;
    }

    public List<FontThumbnail> getThumbnails()
    {
        if (thumbnails != null)
        {
            return thumbnails;
        }

        this.thumbnails = new ArrayList<FontThumbnail>();
        this.typefaces = new HashMap<String, Typeface>();

        File fontDir = new File(DataPaths.getFontDir(context));
        if (!fontDir.exists())
        {
            // mkdir makes only the last directory level. If it fails, the PNG writes in
            // renderThumbnail fail quietly rather than throwing.
            fontDir.mkdir();
        }

        addSystemThumbnail(Typeface.DEFAULT, "DEFAULT");
        addSystemThumbnail(Typeface.DEFAULT_BOLD, "DEFAULT_BOLD");

        AssetManager assetManager = context.getResources().getAssets();
        // An asset that cannot be loaded gets no entry, so the list can be shorter than two plus
        // the number of fontFiles.
        for (String fontFile : MaterialLists.fontFiles)
        {
            addAssetThumbnail(assetManager, fontFile);
        }

        return thumbnails;
    }

    /**
     * Returns the cached typeface, or loads fonts/name from assets and caches it. On failure it
     * returns Typeface.DEFAULT without caching, so a missing font is retried on every call.
     */
    public Typeface loadTypeface(String name)
    {
        if (typefaces.containsKey(name))
        {
            return typefaces.get(name);
        }

        AssetManager assetManager = context.getResources().getAssets();
        Typeface typeface;
        try
        {
            typeface = Typeface.createFromAsset(assetManager, "fonts/" + name);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            Logger.log("%s is not found", name);
            return Typeface.DEFAULT;
        }

        typefaces.put(name, typeface);
        return typeface;
    }

    private void addSystemThumbnail(Typeface typeface, String name)
    {
        String thumbnailPath = thumbnailPath(name);
        Bitmap bitmap = decodeExistingBitmap(thumbnailPath);
        if (bitmap == null)
        {
            bitmap = renderThumbnail(typeface, thumbnailPath);
        }
        thumbnails.add(new FontThumbnail(name, bitmap));

        typefaces.put(name, typeface);
    }

    private void addAssetThumbnail(AssetManager assetManager, String name)
    {
        Typeface typeface = null;
        String thumbnailPath = thumbnailPath(name);
        // A decodable PNG skips loading the font and leaves typeface null, so nothing is cached
        // here. decodeFile yields null for an unreadable file, which sends it to rendering.
        Bitmap bitmap = decodeExistingBitmap(thumbnailPath);
        if (bitmap == null)
        {
            try
            {
                typeface = Typeface.createFromAsset(assetManager, "fonts/" + name);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                Logger.log("%s is not found", name);
                return;
            }

            bitmap = renderThumbnail(typeface, thumbnailPath);
        }
        thumbnails.add(new FontThumbnail(name, bitmap));
        if (typeface != null)
        {
            typefaces.put(name, typeface);
        }
    }

    private Bitmap decodeExistingBitmap(String path)
    {
        File file = new File(path);
        if (!file.exists())
        {
            return null;
        }

        return BitmapFactory.decodeFile(path);
    }

    private Bitmap renderThumbnail(Typeface typeface, String path)
    {
        Bitmap bitmap = VerticalTextRenderer.render(
            "\u3042\u3044\u3046\u3048\u304aSample", typeface,
            Color.BLACK, Color.BLACK, false, 0.5f, 0);

        // A failed write is only printed. The rendered bitmap is still returned, and the next run
        // renders it again because no file was saved.
        try
        {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Replaces everything after the last dot with png, or appends .png when there is no dot. For
     * example, ipam.ttf becomes <font dir>/ipam.png and DEFAULT becomes <font dir>/DEFAULT.png.
     */
    private String thumbnailPath(String path)
    {
        String fileName;
        int index = path.lastIndexOf(".");
        if (index >= 0)
        {
            fileName = path.substring(0, index) + ".png";
        }
        else
        {
            fileName = path + ".png";
        }
        return DataPaths.getFontDir(context) + "/" + fileName;
    }
}
