/*
 * Tests that SizeableLinkedBlockingQueue lets its capacity be raised while a producer is blocked
 * in put on a full queue. The producer then completes, and both items come out in the order they
 * were put.
 */
package com.tallanix.aspire.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SizeableLinkedBlockingQueueTest {

	@Test
	void raisingTheCapacityReleasesABlockedProducer() throws Exception {
		SizeableLinkedBlockingQueue<String> queue = new SizeableLinkedBlockingQueue<String>(1);
		queue.put("first");

		CountDownLatch added = new CountDownLatch(1);
		Thread producer = new Thread(() -> {
			try {
				queue.put("second");
				added.countDown();
			} catch (InterruptedException e) {
				// test ends the thread
			}
		});
		producer.start();

		// The queue is full, so the producer stays blocked.
		assertFalse(added.await(200, TimeUnit.MILLISECONDS));

		// Raising the bound from 1 to 2 makes room, which must wake the waiting put.
		queue.setCapacity(2);

		// Counted down only after put("second") returns.
		assertTrue(added.await(1, TimeUnit.SECONDS));
		assertEquals(2, queue.size());
		assertEquals("first", queue.take());
		assertEquals("second", queue.take());
		producer.join(1000);
	}
}
