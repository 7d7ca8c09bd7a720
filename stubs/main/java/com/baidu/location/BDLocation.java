/*
 * Stand-in for the Baidu location SDK's BDLocation (closed SDK backed by its maker's server): one
 * result of a LocationClient. The type is 61 (GPS fix), 161 (network fix), 62 (no fix yet) or 167
 * (location switched off).
 */
package com.baidu.location;

public class BDLocation {
    String time;
    int locType;
    double latitude;
    double longitude;
    float radius;
    float speed;
    int satelliteNumber;
    String addrStr;

    /** The time of the fix (of the answer when there is none), "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        return time;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The accuracy of the fix in metres. */
    public float getRadius() {
        return radius;
    }

    public float getSpeed() {
        return speed;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    /** The address of a network fix where the option asks for one ("all"), else null. */
    public String getAddrStr() {
        return addrStr;
    }
}
