/*
 * Buffers items in a first-in, first-out queue and passes them one by one to a consumer on a
 * background thread started on demand. enqueue adds each item under the queue's lock, starts a
 * worker if none is running, and wakes it. The worker takes items under the same lock but calls
 * the consumer outside it. When the queue stays empty past the timeout, the worker clears
 * consumerThread and exits, so the next enqueue starts a new one.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.Logger;
import java.util.LinkedList;
import java.util.Queue;

public final class BackgroundQueue<E> {


    public interface Consumer<E> {
        void accept(E t);
    }

    static final class Builder<E> {
        Consumer<E> consumer = null;

        BackgroundQueue<E> build() {
            return new BackgroundQueue<>(this);
        }
    }

    final Consumer<E> consumer;

    private BackgroundQueue(Builder<E> builder) {
        // The consumer may be null, in which case the worker still takes items but discards them.
        consumer = builder.consumer;
    }

    /**
     * Milliseconds an idle worker waits for new items before it exits, here 17 seconds.
     */
    int waitTimeout = 17000;
    boolean firstRun = true;
    Thread consumerThread = null;
    final Queue<E> queue = new LinkedList<>();

    public final void enqueue(E object) {
        if (object == null) {
            return;
        }

        synchronized (queue) {
            queue.offer(object);

            // consumerThread is set to null only while the queue's lock is held, so a worker that
            // is exiting cannot be mistaken for a live one here.
            if (consumerThread == null) {
                consumerThread = new Thread() {
                        @Override
                        public final void run() {
                            Logger.log("创建消费队列线程");
                            // Only the first worker of this queue pauses for 3000 ms before it
                            // starts; later workers begin at once.
                            if (firstRun) {
                                firstRun = false;
                                try {
                                    sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            for (;;) {
                                E item;
                                synchronized (queue) {
                                    if (queue.isEmpty()) {
                                        try {
                                            // The worker ends when nothing arrives within the timeout.
                                            queue.wait(waitTimeout);
                                            // wait also returns when notified, so the queue is
                                            // checked again; exit only if it is still empty.
                                            if (queue.isEmpty()) {
                                                consumerThread = null;
                                                break;
                                            }
                                        } catch (InterruptedException e) {
                                            consumerThread = null;
                                            break;
                                        }
                                    }
                                    item = queue.poll();
                                }
                                if (consumer != null) {
                                    try {
                                        consumer.accept(item);
                                    } catch (RuntimeException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }
                    };
                    consumerThread.start();
                }
                // Wakes a worker blocked in queue.wait so it picks up the new item.
                queue.notify();
            }
        }

}
