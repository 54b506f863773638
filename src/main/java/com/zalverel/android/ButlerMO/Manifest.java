/*
 * Declares the C2D_MESSAGE permission name string under this package.
 */
package com.zalverel.android.ButlerMO;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalverel.android.ButlerMO.permission.C2D_MESSAGE";
    }
}
