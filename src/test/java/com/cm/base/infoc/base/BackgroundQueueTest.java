/*
 * Tests BackgroundQueue through a consumer that records each item and its thread in blocking
 * queues, so tests wait on the worker with timeouts rather than sleeps. newQueue sets firstRun and
 * waitTimeout before any enqueue.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class BackgroundQueueTest {

    /**
     * Written by the worker and read by the test thread; blocking queues carry the hand-off safely
     * and let the test wait.
     */
    private final BlockingQueue<String> items = new LinkedBlockingQueue<>();
    private final BlockingQueue<Thread> threads = new LinkedBlockingQueue<>();

    private BackgroundQueue<String> newQueue(boolean firstRun) {
        BackgroundQueue.Builder<String> builder = new BackgroundQueue.Builder<>();
        builder.consumer = item -> {
            threads.add(Thread.currentThread());
            items.add(item);
            // A "fail" item makes the consumer throw, so tests can check that later items still
            // arrive.
            if (item.equals("fail")) {
                throw new IllegalStateException(item);
            }
        };
        BackgroundQueue<String> queue = builder.build();
        queue.firstRun = firstRun;
        // A short wait lets an idle worker end well within the tests' 10-second joins.
        queue.waitTimeout = 50;
        return queue;
    }

    @Test
    public void itemsReachTheConsumerInOrderOnAWorkerPastAFailureAndNullsNever() throws Exception {
        BackgroundQueue<String> queue = newQueue(false);
        queue.enqueue("a");
        queue.enqueue(null);
        queue.enqueue("fail");
        queue.enqueue("c");
        Thread worker = null;
        for (String expected : new String[] {"a", "fail", "c"}) {
            assertEquals(expected, items.poll(10, TimeUnit.SECONDS));
            worker = threads.take();
            assertNotSame(Thread.currentThread(), worker);
        }
        // Joining before the emptiness check ensures no late item, such as the null, could still
        // reach the consumer.
        worker.join(10000);
        assertTrue(items.isEmpty());
    }

    @Test
    public void idleWorkerEndsAndALaterEnqueueStartsANewOne() throws Exception {
        BackgroundQueue<String> queue = newQueue(false);
        queue.enqueue("x");
        assertEquals("x", items.poll(10, TimeUnit.SECONDS));
        Thread worker = threads.take();
        worker.join(10000);
        assertFalse(worker.isAlive());
        // A finished worker is expected to clear consumerThread, so the next enqueue starts a
        // fresh thread.
        assertNull(queue.consumerThread);

        queue.enqueue("y");
        assertEquals("y", items.poll(10, TimeUnit.SECONDS));
        assertNotSame(worker, threads.take());
    }

    @Test
    public void onlyTheFirstWorkerWaitsBeforeDraining() throws Exception {
        BackgroundQueue<String> queue = newQueue(true);
        queue.enqueue("x");
        // With firstRun set, nothing may arrive within one second; the item must come after that
        // delay.
        assertNull(items.poll(1, TimeUnit.SECONDS));
        assertEquals("x", items.poll(10, TimeUnit.SECONDS));
        assertFalse(queue.firstRun);
    }
}
