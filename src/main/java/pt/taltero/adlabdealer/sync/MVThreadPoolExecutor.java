/*
 * After each task ends, normally or by exception, sends the handler a message whose what is the
 * count of finished tasks so far, starting at 1, and decrements a counter shared with its creator.
 * When that counter reaches zero, an extra message with what 0 is sent. With the counter at 2, the
 * handler gets 1, 2 and then 0.
 */
package pt.taltero.adlabdealer.sync;

import android.os.Handler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MVThreadPoolExecutor extends ThreadPoolExecutor {

	Handler h;
	AtomicInteger mOpenCounter;
	AtomicInteger finishedCount;

	public MVThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, Handler h,
			AtomicInteger mOpenCounter) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		this.h = h;
		this.mOpenCounter = mOpenCounter;
		this.finishedCount = new AtomicInteger();

	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		h.sendEmptyMessage(finishedCount.incrementAndGet());

		if (mOpenCounter.decrementAndGet() == 0) {
			h.sendEmptyMessage(0);
		}

		super.afterExecute(r, t);
	}

}
