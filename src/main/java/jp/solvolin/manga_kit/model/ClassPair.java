/*
 * Mutable pair of effect classes; the bounds let only MatEffect subclasses be stored, and either
 * field may be reassigned or set to null.
 */
package jp.solvolin.manga_kit.model;

import jp.solvolin.manga_kit.effect.MatEffect;

public final class ClassPair {
    public Class<? extends MatEffect> first;
    public Class<? extends MatEffect> second;

    public ClassPair(final Class<? extends  MatEffect> first, final Class<? extends  MatEffect> second) {
        this.first = first;
        this.second = second;
    }
}
