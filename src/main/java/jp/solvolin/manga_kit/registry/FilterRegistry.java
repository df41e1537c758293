/*
 * Constant-only registry that pairs each palette-package effect with a tone-package filter as
 * ClassPair instances, offered one by one and in filterPairs. The ClassPair bounds make the
 * compiler require both classes of each pair to extend MatEffect. DEFAULT is the same instance as
 * passThroughPair, not a copy. BlackFilter is the second class of both warmPalettePair and
 * toneCurvePair.
 */
package jp.solvolin.manga_kit.registry;

import jp.solvolin.manga_kit.filter.palette.BluePalette;
import jp.solvolin.manga_kit.filter.palette.CoolPalette;
import jp.solvolin.manga_kit.filter.palette.CopperPalette;
import jp.solvolin.manga_kit.filter.palette.GrayscalePalette;
import jp.solvolin.manga_kit.filter.palette.GreenPalette;
import jp.solvolin.manga_kit.filter.palette.MaroonPalette;
import jp.solvolin.manga_kit.filter.palette.PassThroughFilter;
import jp.solvolin.manga_kit.filter.palette.RedPalette;
import jp.solvolin.manga_kit.filter.palette.ToneCurveFilter;
import jp.solvolin.manga_kit.filter.palette.WarmPalette;
import jp.solvolin.manga_kit.imaging.filter.tone.BlackFilter;
import jp.solvolin.manga_kit.imaging.filter.tone.BrownToneFilter;
import jp.solvolin.manga_kit.imaging.filter.tone.DeepToneFilter;
import jp.solvolin.manga_kit.imaging.filter.tone.GrayToneFilter;
import jp.solvolin.manga_kit.imaging.filter.tone.RedToneFilter;
import jp.solvolin.manga_kit.imaging.filter.tone.ShadowFilter;
import jp.solvolin.manga_kit.imaging.filter.tone.SoftToneFilter;
import jp.solvolin.manga_kit.imaging.filter.tone.WarmToneFilter;
import jp.solvolin.manga_kit.model.ClassPair;

public interface FilterRegistry {
    /**
     * The second class is fully qualified because the simple name PassThroughFilter already refers
     * to the imported palette-package class.
     */
    public static final ClassPair passThroughPair     = new ClassPair(PassThroughFilter.class, jp.solvolin.manga_kit.imaging.filter.tone.PassThroughFilter.class);
    public static final ClassPair warmPalettePair     = new ClassPair(WarmPalette.class, BlackFilter.class);
    public static final ClassPair maroonPair          = new ClassPair(MaroonPalette.class, RedToneFilter.class);
    public static final ClassPair greenPair           = new ClassPair(GreenPalette.class, WarmToneFilter.class);
    public static final ClassPair bluePair            = new ClassPair(BluePalette.class, ShadowFilter.class);
    public static final ClassPair copperPair          = new ClassPair(CopperPalette.class, BrownToneFilter.class);
    public static final ClassPair redPair             = new ClassPair(RedPalette.class, SoftToneFilter.class);
    public static final ClassPair coolPair            = new ClassPair(CoolPalette.class, DeepToneFilter.class);
    public static final ClassPair grayscalePair       = new ClassPair(GrayscalePalette.class, GrayToneFilter.class);
    public static final ClassPair toneCurvePair       = new ClassPair(ToneCurveFilter.class, BlackFilter.class);
    /** The default ink: EffectPipeline gives it no secondary effect. */
    public static final ClassPair DEFAULT             = passThroughPair;
    /**
     * Holds the ten pairs in declaration order, with passThroughPair at index 0; the array slots
     * and the ClassPair fields are mutable and shared by every reader, and code that indexes into
     * this array depends on this order.
     */
    public static final ClassPair[] filterPairs = {
        passThroughPair,
        warmPalettePair,
        maroonPair,
        greenPair,
        bluePair,
        copperPair,
        redPair,
        coolPair,
        grayscalePair,
        toneCurvePair
    };
}
