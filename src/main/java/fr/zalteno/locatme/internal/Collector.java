/*
 * Base for the collectors: each holds its configuration and a weak reference to a delegate that
 * supplies the Context and receives results. The base collect() sets the collecting flag, which
 * subclasses reach through super.collect(). collected() clears the flag and forwards the key and
 * value only if the delegate still exists. invalidate() drops the delegate, so later reports are
 * discarded.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class Collector {
    WeakReference<Delegate> mDelegateReference;
    JSONObject mConfiguration;
    private boolean mIsCollecting;

    interface Delegate {
        void collected(Collector collector, String key, Object value);

        Context getContext();
    }

    Collector(Delegate delegate, JSONObject conf) {
        mDelegateReference = new WeakReference<>(delegate);
        mConfiguration = conf;
    }

    void setDelegate(Delegate delegate) {
        mDelegateReference = new WeakReference<>(delegate);
    }

    public boolean isCollecting() {
        return mIsCollecting;
    }

    class CollectException extends Exception {
        public CollectException(Exception cause) {
            super(cause);
        }

        public CollectException(String err) {
            super(err);
        }
    }

    void collect() throws CollectException {
        mIsCollecting = true;
    }

    Context getContext() {
        Delegate delegate = mDelegateReference.get();
        if (null == delegate) {
            return null;
        } else {
            return delegate.getContext();
        }
    }

    void collected(String key, Object value) {
        mIsCollecting = false;
        Delegate delegate = mDelegateReference.get();
        if (null != delegate) {
            delegate.collected(this, key, value);
        }
    }

    void invalidate() {
        setDelegate(null);
    }
}
