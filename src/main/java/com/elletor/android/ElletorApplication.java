/*
 * Application entry point that runs a fixed series of startup calls when the process starts,
 * loading inbox channel data into memory among them. On every configuration change it asks the
 * locale manager to reload its localized data.
 */
package com.elletor.android;

import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;

import com.elletor.android.inbox.InboxManager;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.Snappy;
import com.elletor.android.merchant.manager.CacheHelper;
import com.elletor.android.util.DeviceUtil;

public class ElletorApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceUtil.getYearClass(this);
        Snappy.init(this);

        // Init InboxManager instance to load the channel data into memory
        InboxManager.getInstance().getChannels(this);

        CacheHelper.onAppCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs on any configuration change, not only a locale change, after the superclass has
        // handled the new configuration.
        LocaleManager.getInstance().reloadLocalizedData(this);
    }
}
