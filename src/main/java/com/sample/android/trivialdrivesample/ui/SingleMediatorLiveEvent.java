package com.sample.android.trivialdrivesample.ui;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A MediatorLiveData whose each value is delivered once: an observer that starts again later
 * does not receive a value that was already handled.
 */
public class SingleMediatorLiveEvent<T> extends MediatorLiveData<T> {
    /**
     * True from a setValue until the first observer call takes it.
     */
    private final AtomicBoolean mPending = new AtomicBoolean(false);

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        super.observe(owner, t -> {
            // Only one observer call per value succeeds, so with several observers only the first
            // one called gets it.
            if (mPending.compareAndSet(true, false)) {
                observer.onChanged(t);
            }
        });
    }

    @Override
    public void setValue(T t) {
        // postValue ends here on the main thread too.
        mPending.set(true);
        super.setValue(t);
    }
}
