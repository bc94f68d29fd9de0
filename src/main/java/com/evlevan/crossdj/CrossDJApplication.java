package com.evlevan.crossdj;

import android.content.Intent;

import com.evlevan.common.app.MvApplication;
import com.evlevan.crossdj.services.MusicService;

/**
 * The application: it sets up billing and starts the service that holds the mix engine.
 */
public class CrossDJApplication extends MvApplication {

    public static InAppBillingManager iabManager;
    /** True on the cover device, whose panels drive the FX and mixer panes */
    public static boolean isCrossDJHero = false;

    @Override
    public void onCreate() {
        super.onCreate();
        iabManager = new InAppBillingManager(this);
        startService(new Intent(this, MusicService.class));
    }
}
