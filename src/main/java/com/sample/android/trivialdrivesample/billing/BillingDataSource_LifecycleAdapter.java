/*
 * Forwards lifecycle events to a BillingDataSource: only ON_RESUME is acted on, by calling
 * resume(), and onAny dispatches return at once.
 */
package com.sample.android.trivialdrivesample.billing;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

@SuppressWarnings("unused")
public class BillingDataSource_LifecycleAdapter implements GeneratedAdapter {
    final BillingDataSource mReceiver;

    BillingDataSource_LifecycleAdapter(BillingDataSource receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            // When a logger is supplied, approveCall lets resume run only once for an event, even
            // if this adapter is reached more than once.
            if (!hasLogger || logger.approveCall("resume", 1)) {
                mReceiver.resume();
            }
        }
    }
}
