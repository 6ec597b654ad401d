/*
 * Tests how PausableThreadPoolExecutor's execute behaves when its single thread is busy and its
 * one-slot queue is full. execute waits up to the queue timeout for room. A task submitted while
 * room frees up within the timeout still runs. A task that finds no room is rejected, and only
 * after about the timeout has passed.
 */
package com.tallanix.aspire.application;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PausableThreadPoolExecutorTest {

	/**
	 * The blocking tasks wait on this latch; counting it down frees the pool thread, and shutdown
	 * also does so, so no task is left waiting.
	 */
	CountDownLatch release = new CountDownLatch(1);
	PausableThreadPoolExecutor executor;

	/**
	 * One thread busy until release, and a queue of one slot already taken.
	 */
	private void fillPool(long queueTimeoutMillis) {
		executor = new PausableThreadPoolExecutor(1, 1000L, new SizeableLinkedBlockingQueue<Runnable>(1), queueTimeoutMillis);
		Runnable blocker = () -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				// pool shut down
			}
		};
		// The first blocker takes the only thread; the second fills the only queue slot.
		executor.execute(blocker);
		executor.execute(blocker);
	}

	@AfterEach
	void shutdown() throws InterruptedException {
		release.countDown();
		executor.shutdownNow();
		executor.awaitTermination(1, TimeUnit.SECONDS);
	}

	@Test
	void executeWaitsForRoomInAFullQueue() throws Exception {
		fillPool(1000L);
		CountDownLatch ran = new CountDownLatch(1);

		// Frees the thread, and so a queue slot, while execute below is waiting.
		Thread releaser = new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
			release.countDown();
		});
		releaser.start();

		// Waits until the releaser frees the thread at about 200 ms, well inside the 1000 ms
		// timeout, and then queues this task.
		executor.execute(ran::countDown);

		assertTrue(ran.await(1, TimeUnit.SECONDS));
		releaser.join(1000);
	}

	@Test
	void executeRejectsAfterTheQueueTimeout() {
		fillPool(300L);

		long start = System.nanoTime();
		assertThrows(RejectedExecutionException.class, () -> executor.execute(() -> { }));
		// The check leaves 50 ms of slack below the 300 ms timeout.
		assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 250);
	}
}
