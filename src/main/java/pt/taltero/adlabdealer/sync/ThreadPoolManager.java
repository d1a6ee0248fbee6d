/*
 * Runs a list of Runnables on a pool sized to the processor count and reports back to an
 * IThreadPoolFinish through a Handler. The constructor builds the pool and hands it both the
 * handler and the shared counter. executeAll sets that counter to the task count and then submits
 * every task. TPHandler turns a message whose what is 0 into onExecuteFinish, and any other what
 * into onExecuteUpdate with that value.
 */
package pt.taltero.adlabdealer.sync;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolManager {
	private MVThreadPoolExecutor executor;
	private final AtomicInteger mOpenCounter = new AtomicInteger();
	private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

	ArrayList<Runnable> runnables;
	
	private TPHandler handler;
	IThreadPoolFinish thread_pool_interface;

	public interface IThreadPoolFinish{
        public void onExecuteFinish();
        public void onExecuteUpdate(int progress);
	}
	
	public ThreadPoolManager(ArrayList<Runnable> runnables, IThreadPoolFinish thread_pool_interface) {

		BlockingQueue<Runnable> mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
		this.runnables = runnables;
		TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        this.thread_pool_interface = thread_pool_interface;
		handler = new TPHandler(this);        
        // TPHandler uses the no-argument Handler constructor, so the manager must be created on a
        // thread that has a Looper, and its callbacks then run on that thread.
        executor = new MVThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, 1, KEEP_ALIVE_TIME_UNIT, mDecodeWorkQueue, handler, mOpenCounter);
	}
	
	
	public void executeAll() {
		// Set to the task count before any task is submitted; 5 runnables bring it to 5.
		mOpenCounter.set(runnables.size());
		for (Runnable r : runnables) {

			executor.execute(r);
		}
	}

    static class TPHandler extends Handler {
        ThreadPoolManager outerClass;

        public TPHandler(ThreadPoolManager outer) {
            outerClass = outer;
        }

        @Override public void handleMessage(Message msg) {
        	// For example, what 3 calls onExecuteUpdate(3), while 0 signals that all tasks have
        	// finished.
        	if (msg.what == 0)
        		outerClass.thread_pool_interface.onExecuteFinish();
        	else
        		outerClass.thread_pool_interface.onExecuteUpdate(msg.what);
        }
    }
}
