/*
 * Stand-in for the Baidu location SDK's BDLocationListener (closed SDK backed by its maker's
 * server): receives the fixes of a LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
