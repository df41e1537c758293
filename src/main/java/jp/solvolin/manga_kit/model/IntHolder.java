/*
 * Mutable box for one int, whose public field can be reassigned in place.
 */
package jp.solvolin.manga_kit.model;

public final class IntHolder {
    public int value;

    public IntHolder(final int value) {
        this.value = value;
    }
}
