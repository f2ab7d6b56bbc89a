/*
 * A deferred SKU query, queued while another is outstanding and run later.
 */
package com.zalvator.core;

interface PendingSkuQueryCallable
{
    void call();
}
