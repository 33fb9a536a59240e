/*
 * Prints each message as its own line on standard output, unchanged.
 */
package com.cm.base.infoc.util;

public final class Logger {

    public static void log(String message) {
        System.out.println(message);
    }
}
