/*
 * Builds a string queue whose consumer prints each item with the running thread's name, then
 * enqueues every command-line argument.
 */
package com.cm.base.infoc.base;

public final class BackgroundQueueExample {

    public static void main(String[] args) {
        BackgroundQueue.Builder<String> builder = new BackgroundQueue.Builder<>();
        builder.consumer = item -> System.out.println(Thread.currentThread().getName() + ": " + item);
        BackgroundQueue<String> queue = builder.build();
        for (String arg : args) {
            queue.enqueue(arg);
        }
    }
}
