/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.zaldevel.myday;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zaldevel.myday.permission.C2D_MESSAGE";
    }
}
