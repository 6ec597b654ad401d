package com.tallanix.aspire.application;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A linked blocking queue whose capacity can be changed while it is in use. Raising the capacity
 * wakes producers waiting for room. Lowering it below the current size keeps every element and
 * only refuses new ones until the size drops under the new capacity.
 */
public class SizeableLinkedBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {

	/**
	 * Guarded by lock. May be smaller than the current size after setCapacity.
	 */
	int capacity;
	LinkedList<E> items = new LinkedList<E>();

	final ReentrantLock lock = new ReentrantLock();
	/** Signalled when an element is added */
	final Condition notEmpty = lock.newCondition();
	/** Signalled when an element is removed or the capacity changes */
	final Condition notFull = lock.newCondition();

	public SizeableLinkedBlockingQueue(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * Changes the maximum number of elements. Every waiting producer is woken to check the new
	 * bound; elements beyond a lowered bound stay in the queue.
	 */
	public void setCapacity(int capacity) {
		lock.lock();
		try {
			this.capacity = capacity;
			notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Adds the element and wakes one consumer. Called with the lock held and room available.
	 */
	private void insert(E e) {
		items.addLast(e);
		notEmpty.signal();
	}

	/**
	 * Removes the head and wakes one producer. Called with the lock held and an element present.
	 */
	private E extract() {
		E e = items.removeFirst();
		notFull.signal();
		return e;
	}

	@Override
	public boolean offer(E e) {
		if (e == null) throw new NullPointerException();
		lock.lock();
		try {
			if (items.size() >= capacity) {
				return false;
			}
			insert(e);
			return true;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		if (e == null) throw new NullPointerException();
		long nanos = unit.toNanos(timeout);
		lock.lockInterruptibly();
		try {
			while (items.size() >= capacity) {
				if (nanos <= 0) {
					return false;
				}
				nanos = notFull.awaitNanos(nanos);
			}
			insert(e);
			return true;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void put(E e) throws InterruptedException {
		if (e == null) throw new NullPointerException();
		lock.lockInterruptibly();
		try {
			while (items.size() >= capacity) {
				notFull.await();
			}
			insert(e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E poll() {
		lock.lock();
		try {
			if (items.isEmpty()) {
				return null;
			}
			return extract();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		lock.lockInterruptibly();
		try {
			while (items.isEmpty()) {
				if (nanos <= 0) {
					return null;
				}
				nanos = notEmpty.awaitNanos(nanos);
			}
			return extract();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E take() throws InterruptedException {
		lock.lockInterruptibly();
		try {
			while (items.isEmpty()) {
				notEmpty.await();
			}
			return extract();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E peek() {
		lock.lock();
		try {
			return items.peekFirst();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int size() {
		lock.lock();
		try {
			return items.size();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Zero while the queue holds as many elements as the capacity, or more after a lowered bound.
	 */
	@Override
	public int remainingCapacity() {
		lock.lock();
		try {
			return Math.max(0, capacity - items.size());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean remove(Object o) {
		lock.lock();
		try {
			boolean removed = items.remove(o);
			if (removed) {
				notFull.signal();
			}
			return removed;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int drainTo(Collection<? super E> c) {
		return drainTo(c, Integer.MAX_VALUE);
	}

	@Override
	public int drainTo(Collection<? super E> c, int maxElements) {
		if (c == null) throw new NullPointerException();
		if (c == this) throw new IllegalArgumentException();
		lock.lock();
		try {
			int n = 0;
			while (n < maxElements && !items.isEmpty()) {
				c.add(items.removeFirst());
				n++;
			}
			if (n > 0) {
				notFull.signalAll();
			}
			return n;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void clear() {
		lock.lock();
		try {
			items.clear();
			notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Object[] toArray() {
		lock.lock();
		try {
			return items.toArray();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public <T> T[] toArray(T[] a) {
		lock.lock();
		try {
			return items.toArray(a);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Iterates over a copy taken now, so it never throws ConcurrentModificationException. Its
	 * remove takes the last returned element out of the queue itself.
	 */
	@Override
	public Iterator<E> iterator() {
		final Iterator<E> snapshot;
		lock.lock();
		try {
			snapshot = new ArrayList<E>(items).iterator();
		} finally {
			lock.unlock();
		}
		return new Iterator<E>() {
			E last = null;

			@Override
			public boolean hasNext() {
				return snapshot.hasNext();
			}

			@Override
			public E next() {
				last = snapshot.next();
				return last;
			}

			@Override
			public void remove() {
				if (last == null) throw new IllegalStateException();
				SizeableLinkedBlockingQueue.this.remove(last);
				last = null;
			}
		};
	}
}
