/*
 * Constant-only registry of six LutFilter class holders, listed in palettes in declaration order,
 * plus DEFAULT, which is the very ClassPair instance held by FilterRegistry.DEFAULT and
 * FilterRegistry.passThroughPair.
 */
package jp.solvolin.manga_kit.registry;

import jp.solvolin.manga_kit.imaging.filter.lut.DarkLutFilter;
import jp.solvolin.manga_kit.imaging.filter.lut.LightLutFilter;
import jp.solvolin.manga_kit.imaging.filter.lut.MidLutFilter;
import jp.solvolin.manga_kit.imaging.filter.lut.ShadeLutFilter;
import jp.solvolin.manga_kit.imaging.filter.lut.SoftLutFilter;
import jp.solvolin.manga_kit.imaging.filter.lut.WhiteLutFilter;
import jp.solvolin.manga_kit.model.ClassPair;
import jp.solvolin.manga_kit.model.FilterClassHolder;

public interface PaletteRegistry {
    /**
     * The FilterClassHolder type restricts each entry to LutFilter subclasses at compile time; the
     * holders' public fields are mutable and shared by every reader.
     */
    public static final FilterClassHolder whiteLut   = new FilterClassHolder(WhiteLutFilter.class);
    public static final FilterClassHolder lightLut   = new FilterClassHolder(LightLutFilter.class);
    public static final FilterClassHolder darkLut    = new FilterClassHolder(DarkLutFilter.class);
    public static final FilterClassHolder midLut     = new FilterClassHolder(MidLutFilter.class);
    public static final FilterClassHolder softLut    = new FilterClassHolder(SoftLutFilter.class);
    public static final FilterClassHolder shadeLut   = new FilterClassHolder(ShadeLutFilter.class);
    /** The pipeline's starting preset: the default ink, pass-through with no secondary effect. */
    public static final ClassPair DEFAULT = FilterRegistry.DEFAULT;
    /**
     * Index order follows declaration, from whiteLut at 0 to shadeLut at 5.
     */
    public static final FilterClassHolder[] palettes = {
        whiteLut,
        lightLut,
        darkLut,
        midLut,
        softLut,
        shadeLut
    };
}
