/*
 * Runs MyService's measurement first, then overwrites totalspeed and mUnits with its download
 * figures: 2.5 MB/s down and 150 KB/s up gives "2.5" where MyService gives "2.7".
 */
package com.renmera.currentinternetusagespeeddatacounter;

/**
 * Notification mode 2: MyService's foreground service, but the status-bar icon, the notification's
 * large icon and the floating widget show the download speed alone instead of the total of both
 * directions.
 */
public class MyServiced extends MyService {

    @Override
    protected void getUDownloadSpeed() {
        super.getUDownloadSpeed();
        totalspeed = mDownloadSpeedOutput;
        mUnits = mdUnits;
    }
}
