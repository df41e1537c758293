/*
 * Mutable wrapper around one LutFilter subclass, so registries can hold class references as shared
 * objects.
 */
package jp.solvolin.manga_kit.model;

import jp.solvolin.manga_kit.imaging.filter.lut.LutFilter;

public final class FilterClassHolder {
    public Class<? extends LutFilter> filterClass;

    public FilterClassHolder(final Class<? extends LutFilter> filterClass) {
        this.filterClass = filterClass;
    }
}
