/*
 * Keeps the lf instance passed to its constructor in a final field and exposes nothing else.
 */
package com.google.android.gms.internal;

import android.annotation.TargetApi;

@ii
@TargetApi(17)
public class ll {
    private final lf holder;

    public ll(lf delegatingHolder) {
        this.holder = delegatingHolder;
    }
}
