package com.evlevan.crossdj;

import android.content.Intent;
import android.os.Build;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.services.MusicService;

import java.util.Locale;

/**
 * The application: it sets up billing and starts the service that holds the mix engine.
 */
public class CrossDJApplication extends MvApplication {

    public static InAppBillingManager iabManager;
    /** True on the cover device, whose panels drive the FX and mixer panes */
    public static boolean isCrossDJHero = false;
    /** The current session's automix engine, once a session runs */
    public MixAutoEngine automixEngine;

    @Override
    public void onCreate() {
        super.onCreate();
        isCrossDJHero = "Alcatel".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.toLowerCase(Locale.US).contains("hero");
        iabManager = new InAppBillingManager(this);
        MixSession.registerModeListener(new MixSession.ModeListener() {
            @Override
            public void modeWillChange() {
            }

            @Override
            public void modeHasChanged() {
                if (MixSession.getInstance() != null)
                    automixEngine = MixSession.getInstance().autoMixEngine();
            }
        });
        startService(new Intent(this, MusicService.class));
    }
}
