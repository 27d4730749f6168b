/*
 * Makes the activity a LifecycleOwner by running its own LifecycleRegistry from the activity
 * callbacks. LifecycleObservers and LiveData observers added by subclasses then follow the
 * activity's state. Each callback calls super first, then passes the matching event to the
 * registry.
 */
package unbalance;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * Provides an implementation for LifecycleOwner. This allows us to observe Lifecycle events
 * safely via LifecycleObservers.
 */
public abstract class LifecycleActivity extends AdAmazonActivity
    implements LifecycleOwner {

    private static final String TAG = "Billing:" + "LifecycleActivity";

    /**
     * Owned by this activity. It stays INITIALIZED until onCreate sends ON_CREATE.
     */
    final LifecycleRegistry m_lifecycleRegistry = new LifecycleRegistry(this);

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return m_lifecycleRegistry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TRACE("onCreate:");
        super.onCreate(savedInstanceState);
        m_lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onDestroy() {
        TRACE("onDestroy:");
        super.onDestroy();
        m_lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    protected void onResume() {
        TRACE("onResume:");
        super.onResume();
        m_lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        TRACE("onPause:");
        super.onPause();
        m_lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    protected void onStart() {
        TRACE("onStart:");
        super.onStart();
        m_lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onStop() {
        TRACE("onStop:");
        super.onStop();
        m_lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    /**
     * Empty body, so lifecycle traces in this class are discarded.
     */
    static void TRACE(String format, Object... args) {
    }
}
