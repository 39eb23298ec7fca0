package com.sellaren;

/**
 * Permission name constants, with the value prefixed by the com.sellaren package name.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.sellaren.permission.C2D_MESSAGE";
    }
}
