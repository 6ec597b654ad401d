package com.tallanix.aspire.application;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed size thread pool fed from a sizeable job queue. When the queue is full, execute makes
 * the calling thread wait for a free slot for up to the queue timeout, and then throws a
 * RejectedExecutionException.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

	/**
	 * @param maxThreads - number of threads in the pool (core and maximum pool size)
	 * @param keepAliveMillis - how long idle threads are kept, in milliseconds (core threads only
	 *                          time out after allowCoreThreadTimeOut(true))
	 * @param queue - the job queue, whose capacity can be changed while the pool runs
	 * @param queueTimeoutMillis - how long execute waits for room in a full queue, in milliseconds
	 */
	public PausableThreadPoolExecutor(int maxThreads, long keepAliveMillis, SizeableLinkedBlockingQueue<Runnable> queue, long queueTimeoutMillis) {
		super(maxThreads, maxThreads, keepAliveMillis, TimeUnit.MILLISECONDS, queue, new WaitForRoomPolicy(queueTimeoutMillis));
	}

	/**
	 * Callers set the core size before the maximum size, so a larger core size first raises the
	 * maximum (ThreadPoolExecutor refuses a core size above the maximum).
	 */
	@Override
	public void setCorePoolSize(int corePoolSize) {
		if (corePoolSize > getMaximumPoolSize()) {
			super.setMaximumPoolSize(corePoolSize);
		}
		super.setCorePoolSize(corePoolSize);
	}

	/**
	 * Called when every thread is busy and the queue is full: waits up to the queue timeout for
	 * room in the queue. A pool that is shut down rejects at once.
	 */
	static class WaitForRoomPolicy implements RejectedExecutionHandler {
		long queueTimeoutMillis;

		WaitForRoomPolicy(long queueTimeoutMillis) {
			this.queueTimeoutMillis = queueTimeoutMillis;
		}

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			if (executor.isShutdown()) {
				throw new RejectedExecutionException("Thread pool is shut down");
			}
			boolean queued = false;
			try {
				queued = executor.getQueue().offer(r, queueTimeoutMillis, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RejectedExecutionException("Interrupted while waiting for room in the job queue", e);
			}
			if (!queued) {
				throw new RejectedExecutionException(String.format("Job queue still full after waiting %dms", queueTimeoutMillis));
			}
		}
	}
}
