/*
 * Holds a ThreadPoolExecutor sized to the processor count with an unbounded work queue.
 */
package pt.taltero.adlabdealer.sync;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolManagerOld {
	private ThreadPoolExecutor executor;
	Activity a;
	private final AtomicInteger mOpenCounter = new AtomicInteger();
	private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	
	ThreadPoolManagerOld () {

		BlockingQueue<Runnable> mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
		
		TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

        // Core and maximum sizes are equal and the queue never fills, so at most that many tasks
        // run at once. The one-second keep-alive does not retire core threads by default.
        executor = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, 1, KEEP_ALIVE_TIME_UNIT, mDecodeWorkQueue);
	}
	
	
	public void sync(Activity activity) {
	}
}
