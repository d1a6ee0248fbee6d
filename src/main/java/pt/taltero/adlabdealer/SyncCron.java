package pt.taltero.adlabdealer;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import pt.taltero.adlabdealer.sync.SyncUserAdsRunnableNew;
import pt.taltero.adlabdealer.sync.SyncUserLeadsRunnable;

/**
 * Periodic leads and ads sync timers
 **/
public class SyncCron {
    /**
     * Each timer is created on the first call and kept until stopCron; only its existence decides
     * whether a schedule is set up.
     */
    private Timer leads_timer;
    private Timer ads_timer;

    private static SyncCron sInstance;

    private SyncCron() {
    }

    /**
     * Synchronized so two threads making the first call still end up sharing one instance.
     */
    public static synchronized SyncCron getInstance() {
        if (sInstance == null) sInstance = new SyncCron();
        return sInstance;
    }

    public void leads_cron(final String cookie, final Context context) {
        // Later calls are ignored while the timer exists, so the cookie and context from the first
        // call stay in use.
        if (leads_timer == null) {
            leads_timer = new Timer();
            // schedule the cron
            TimerTask doAsynchronousTask;
            doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick starts its own thread, so a slow sync never holds up the timer
                    // thread and runs can overlap.
                    new Thread(new SyncUserLeadsRunnable(context, cookie)).start();
                }
            };
            // immediately, then every 30 minutes
            leads_timer.schedule(doAsynchronousTask, 0L, 1000L * 60L * 30L);
        }
    }

    public void ads_cron(final String cookie, final Context context) {
        if (ads_timer == null) {
            ads_timer = new Timer();
            // schedule the cron
            TimerTask doAsynchronousTask;
            doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    new Thread(new SyncUserAdsRunnableNew(context, cookie)).start();
                }
            };
            // after 2 minutes, then every 5 minutes
            ads_timer.schedule(doAsynchronousTask, 1000L * 60L * 2L, 1000L * 60L * 5L);
        }

    }

    public void stopCron() {
        if (leads_timer != null)
            leads_timer.cancel();
        if (ads_timer != null)
            ads_timer.cancel();
        leads_timer = null;
        ads_timer = null;
    }
}
