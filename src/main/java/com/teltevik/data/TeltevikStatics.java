package com.teltevik.data;

import android.content.Context;

import com.teltevik.Log;
import com.teltevik.Teltevik;
import com.teltevik.TeltevikImageSpan;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.blur.BlurRenderer;
import com.teltevik.emoticons.button.TeltevikRecentIconsManager;
import com.teltevik.service.TeltevikAlarmListener;
import com.teltevik.service.WakefulIntentService;

import java.io.IOException;

/**
 * The process-wide set-up shared by the app (Teltevik.init) and the library's services.
 */
public class TeltevikStatics {

    private static final String TAG = "TeltevikStatics";

    private static Context sContext;
    private static boolean sInitialized = false;

    /**
     * Runs once per process; later calls, from the app or from a service, return at once. If a
     * step throws, the set-up counts as not done and the next call runs it again.
     */
    public static synchronized void init(Context context, boolean fromService) {
        if (sInitialized) {
            Log.d(TAG, "Already initialized. From service: " + fromService);
            return;
        }
        Log.i(TAG, "Initializing. From service: " + fromService);

        sContext = context;
        TeltevikImageSpan.density = context.getResources().getDisplayMetrics().density;

        try {
            TeltevikStorageManager.getInstance(context);
        } catch (IOException e) {
            Log.w(true, TAG, "Storage is unavailable", e);
        }
        TeltevikPrivateConfig.setInitialInstance(TeltevikPrivateConfig.createNewInstance());

        TeltevikDrawablesCache.forceInit(context);
        TeltevikRecentIconsManager.forceInit(context);
        AnalyticsReporter.forceInit(context);
        // Registers the shared preferences listener that loads keywords and configs, before the
        // sync checker thread makes its first write.
        TeltevikBackendClient.forceInit(context);
        TeltevikBackendSyncChecker.forceInit(context);
        WakefulIntentService.scheduleAlarms(new TeltevikAlarmListener(), context);
        BlurRenderer.initRenderScript(context);

        sInitialized = true;
    }

    /**
     * App code needs Teltevik.init to have run; a service's own set-up is enough for service code.
     */
    public static void makeSureTeltevikIsInitialized(boolean fromService) {
        if (fromService ? !sInitialized : !Teltevik.isInit()) {
            throw new IllegalStateException("Teltevik is not initialized: call Teltevik.init(context) first");
        }
    }

    public static void makeSureBackendSyncThreadIsRunning() {
        TeltevikBackendSyncChecker.makeSureRunning();
    }

    static Context getContext() {
        return sContext;
    }
}
