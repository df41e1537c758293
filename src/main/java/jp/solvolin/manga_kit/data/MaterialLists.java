/*
 * Holds static material catalogs: preset name lists, and for each of ink, paper and texture three
 * arrays giving thumbnail drawables, thumbnail names and the material objects from FilterRegistry,
 * PaletteRegistry or TextureCatalog. The three arrays of one kind have equal lengths (ten inks,
 * six papers, eleven textures) and line up by position. Adding or reordering a material therefore
 * means changing all three at the same index. fontFiles feeds FontThumbnailLoader: ipam.ttf, for
 * instance, is loaded from fonts/ipam.ttf and its preview cached as ipam.png in the font
 * directory.
 */
package jp.solvolin.manga_kit.data;

import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.model.ClassPair;
import jp.solvolin.manga_kit.model.FilterClassHolder;
import jp.solvolin.manga_kit.model.IntHolder;
import jp.solvolin.manga_kit.registry.FilterRegistry;
import jp.solvolin.manga_kit.registry.PaletteRegistry;
import jp.solvolin.manga_kit.registry.TextureCatalog;

/** 素材リスト */
public class MaterialLists
{
    /** プリイセットのスタンプリスト */
    public static final String[] stampPresetNames = {
        "pre_s_balloon",
        "pre_s_emotion",
        "pre_s_effect",
        "pre_s_props",
        "pre_s_freehandfont",
    };

    /** プリイセットの効果リスト */
    public static final String[] effectPresetNames = {
        "pre_f_effect",
    };

    /** プリイセットのフレームリスト */
    public static final String[] framePresetNames = {
        "pre_f_border",
    };

    // 登録したインク素材

    /** インクサムネイルのリソースID */
    public static final int[] inkThumbIcons = {
        R.drawable.ink_thumb_default,
        R.drawable.ink_thumb_black,
        R.drawable.ink_thumb_red,
        R.drawable.ink_thumb_green,
        R.drawable.ink_thumb_blue,
        R.drawable.ink_thumb_brown,
        R.drawable.ink_thumb_purple,
        R.drawable.ink_thumb_bluexpink,
        R.drawable.ink_thumb_redxblack,
        R.drawable.ink_thumb_vivid,
    };

    /**
     * Ten entries, in the same order as the ten drawables above and the ten filter pairs below. A
     * change to one array's order has to be mirrored in the other two.
     */
    public static final String[] inkThumbNames = {
        "ink_thumb_defaule",
        "ink_thumb_black",
        "ink_thumb_red",
        "ink_thumb_green",
        "ink_thumb_blue",
        "ink_thumb_brown",
        "ink_thumb_purple",
        "ink_thumb_bluexpink",
        "ink_thumb_redxblack",
        "ink_thumb_vivid",
    };

    /** インク原版 */
    public static final ClassPair[] inkMaterials = {
        FilterRegistry.passThroughPair,
        FilterRegistry.warmPalettePair,
        FilterRegistry.maroonPair,
        FilterRegistry.greenPair,
        FilterRegistry.bluePair,
        FilterRegistry.copperPair,
        FilterRegistry.redPair,
        FilterRegistry.coolPair,
        FilterRegistry.grayscalePair,
        FilterRegistry.toneCurvePair,
    };

    // 登録した紙素材

    /** 紙サムネイルのリソースID */
    public static final int[] paperThumbIcons = {
        R.drawable.paper_thumb_default,
        R.drawable.paper_thumb_gray,
        R.drawable.paper_thumb_camel,
        R.drawable.paper_thumb_pink,
        R.drawable.paper_thumb_blue,
        R.drawable.paper_thumb_yellow,
    };

    /**
     * Six entries, matching paperThumbIcons and paperMaterials by position. Unlike the ink list,
     * the paper materials are FilterClassHolder values rather than ClassPair values.
     */
    public static final String[] paperThumbNames = {
        "paper_thumb_default",
        "paper_thumb_gray",
        "paper_thumb_camel",
        "paper_thumb_pink",
        "paper_thumb_blue",
        "paper_thumb_yellow",
    };

    /** 紙原版 */
    public static final FilterClassHolder[] paperMaterials = {
        PaletteRegistry.whiteLut,
        PaletteRegistry.lightLut,
        PaletteRegistry.darkLut,
        PaletteRegistry.midLut,
        PaletteRegistry.softLut,
        PaletteRegistry.shadeLut,
    };

    // 登録したテクスチャ素材

    /** テクスチャサムネイルのリソースID */
    public static final int[] textureThumbIcons = {
        R.drawable.texture_thumb_defaule,
        R.drawable.texture_thumb_hatching01,
        R.drawable.texture_thumb_hatching02,
        R.drawable.texture_thumb_hatching03,
        R.drawable.texture_thumb_dot01,
        R.drawable.texture_thumb_dot02,
        R.drawable.texture_thumb_dot03,
        R.drawable.texture_thumb_dot04,
        R.drawable.texture_thumb_dot05,
        R.drawable.texture_thumb_stripe01,
        R.drawable.texture_thumb_border01,
    };

    /**
     * Eleven entries, matching textureThumbIcons and textureMaterials by position. Each texture
     * material is an IntHolder from TextureCatalog.
     */
    public static final String[] textureThumbNames = {
        "texture_thumb_defaule",
        "texture_thumb_hatching01",
        "texture_thumb_hatching02",
        "texture_thumb_hatching03",
        "texture_thumb_dot01",
        "texture_thumb_dot02",
        "texture_thumb_dot03",
        "texture_thumb_dot04",
        "texture_thumb_dot05",
        "texture_thumb_stripe01",
        "texture_thumb_border01",
    };

    /** テクスチャ原版 */
    public static final IntHolder[] textureMaterials = {
        TextureCatalog.texture01,
        TextureCatalog.texture02,
        TextureCatalog.texture03,
        TextureCatalog.texture04,
        TextureCatalog.texture05,
        TextureCatalog.texture06,
        TextureCatalog.texture07,
        TextureCatalog.texture08,
        TextureCatalog.texture09,
        TextureCatalog.texture10,
        TextureCatalog.texture11,
    };

    /** フォント原版 */
    public static final String[] fontFiles = {
        "ipam.ttf",
    };
}
