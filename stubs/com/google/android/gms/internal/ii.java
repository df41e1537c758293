// Stand-in for a Play-services internal marker annotation (put on ll); it carries nothing.
package com.google.android.gms.internal;

public @interface ii {
}
