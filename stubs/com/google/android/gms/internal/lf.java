// Stand-in for a Play-services internal holder type: only the type is used (ll's constructor).
package com.google.android.gms.internal;

public interface lf {
}
