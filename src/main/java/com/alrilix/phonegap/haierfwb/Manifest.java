/*
 * Holds the string name of a custom location-service permission for code lookup.
 */
package com.alrilix.phonegap.haierfwb;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
