/*
 * Stand-in for the Baidu location SDK's LocationClientOption (closed SDK backed by its maker's
 * server): the settings of a LocationClient. The stand-in uses GPS, the scan span and the address
 * type; it keeps the others, which only the maker's server used.
 */
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    String addrType = "";
    int scanSpan;
    String coorType;
    String prodName;
    int priority;
    boolean cacheDisabled;

    public boolean isOpenGps() {
        return openGps;
    }

    /** true: fixes come from the GPS provider; false: from the network provider. */
    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** "all" adds the address to network fixes. */
    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    /** While the client is started, a span of 1000 ms or more delivers a fix again at that span. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void disableCache(boolean cacheDisabled) {
        this.cacheDisabled = cacheDisabled;
    }
}
