/*
 * Stand-in for the Baidu location SDK's LocationClient (closed SDK backed by its maker's server),
 * doing the work on Android's LocationManager. While started it keeps the option's provider (GPS
 * when the option opens GPS, else network) fixing; requestLocation delivers that provider's latest
 * fix to the listeners on the main thread, and again at the option's scan span while started.
 * Coordinates are the provider's own (WGS84), whatever the coordinate type.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    /** Keeps the provider fixing while started; the fixes are read as its last known location. */
    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }
    };

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
            BDLocation location = locate();
            for (BDLocationListener listener : listeners) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
        if (started) {
            listen();
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        listen();
    }

    public void stop() {
        started = false;
        manager.removeUpdates(updates);
        handler.removeCallbacks(deliver);
    }

    /** Asks for one fix for the listeners: 0, or 1 when the client is not started. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        handler.removeCallbacks(deliver);
        handler.post(deliver);
        return 0;
    }

    private String provider() {
        return option.isOpenGps() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    private void listen() {
        manager.removeUpdates(updates);
        manager.requestLocationUpdates(provider(), 1000, 0, updates, Looper.getMainLooper());
    }

    private BDLocation locate() {
        String provider = provider();
        Location fix = manager.getLastKnownLocation(provider);
        BDLocation location = new BDLocation();
        location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(fix == null ? System.currentTimeMillis() : fix.getTime()));
        if (!manager.isProviderEnabled(provider)) {
            location.locType = 167;
        } else if (fix == null) {
            location.locType = 62;
        } else {
            location.locType = option.isOpenGps() ? 61 : 161;
            location.latitude = fix.getLatitude();
            location.longitude = fix.getLongitude();
            location.radius = fix.getAccuracy();
            location.speed = fix.getSpeed();
            location.satelliteNumber = fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites");
            if (!option.isOpenGps() && "all".equals(option.addrType)) {
                location.addrStr = address(fix);
            }
        }
        return location;
    }

    private String address(Location fix) {
        try {
            List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0).getAddressLine(0);
        } catch (IOException e) {
            return null;
        }
    }
}
