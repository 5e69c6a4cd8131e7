/*
 * Declares one custom broadcast permission name as a string constant.
 */
package com.calrorio.dongji;

public final class Manifest {
    public static final class permission {
        public static final String KW_SDK_BROADCAST = "com.calrorio.dongji.permission.KW_SDK_BROADCAST";
    }
}
