/*
 * Queues two tasks that each sleep 300 ms on a two-worker pool; join must return only after both
 * have finished, so the counter reads 2.
 */
package de.welravo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadPoolTest
{
	@Test
	void joinWaitsForTheTasksThatIdleWorkersRun()
	{
		final ThreadPool pool = new ThreadPool(2);
		final AtomicInteger done = new AtomicInteger();
		for (int i = 0; i < 2; i++)
			pool.enqueue(() -> {
				try
				{
					Thread.sleep(300);
				}
				catch (final InterruptedException ex)
				{
					return;
				}
				done.incrementAndGet();
			});

		pool.join();

		assertEquals(2, done.get());
	}
}
