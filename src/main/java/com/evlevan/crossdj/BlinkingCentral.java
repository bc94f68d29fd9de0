package com.evlevan.crossdj;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One clock for everything that blinks, so that all blinking views blink together; fast clients
 * blink at a higher rate.
 */
public class BlinkingCentral {

    public interface BlinkingClient {
        void doBlink(boolean onState);

        /** Back to the normal look */
        void finishTransition();
    }

    public static BlinkingCentral blinkingCentral = new BlinkingCentral();

    private static final int PERIOD_MS = 500;
    private static final int FAST_PERIOD_MS = 150;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<BlinkingClient> clients = new LinkedHashSet<BlinkingClient>();
    private final Set<BlinkingClient> fastClients = new LinkedHashSet<BlinkingClient>();
    private boolean onState;
    private boolean fastOnState;

    private final Runnable blink = new Runnable() {
        @Override
        public void run() {
            onState = !onState;
            for (BlinkingClient client : clients.toArray(new BlinkingClient[0]))
                client.doBlink(onState);
            if (!clients.isEmpty())
                handler.postDelayed(this, PERIOD_MS);
        }
    };

    private final Runnable fastBlink = new Runnable() {
        @Override
        public void run() {
            fastOnState = !fastOnState;
            for (BlinkingClient client : fastClients.toArray(new BlinkingClient[0]))
                client.doBlink(fastOnState);
            if (!fastClients.isEmpty())
                handler.postDelayed(this, FAST_PERIOD_MS);
        }
    };

    public void registerClient(BlinkingClient client) {
        if (clients.add(client) && clients.size() == 1)
            handler.postDelayed(blink, PERIOD_MS);
    }

    public void registerFastClient(BlinkingClient client) {
        if (fastClients.add(client) && fastClients.size() == 1)
            handler.postDelayed(fastBlink, FAST_PERIOD_MS);
    }

    /** Stops a client of either rate, which gets its normal look back */
    public void unRegisterClient(BlinkingClient client) {
        if (clients.remove(client) | fastClients.remove(client))
            client.finishTransition();
        if (clients.isEmpty())
            handler.removeCallbacks(blink);
        if (fastClients.isEmpty())
            handler.removeCallbacks(fastBlink);
    }
}
