/*
 * Holds the app-specific message permission name as a string constant.
 */
package com.garrirex.indianlovechatroom;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.garrirex.indianlovechatroom.permission.C2D_MESSAGE";
    }
}
