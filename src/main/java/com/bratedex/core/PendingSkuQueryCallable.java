/*
 * Declares one no-argument, no-result action that can be stored and run later.
 */
package com.bratedex.core;

interface PendingSkuQueryCallable {
    void call();
}
