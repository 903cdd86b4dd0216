/*
 * Each observer is wrapped in a PendingObserver and kept in a concurrent set. setValue arms every
 * wrapper first, and a wrapper forwards only the first change after it was armed. LiveData's
 * repeated deliveries, such as on lifecycle restarts, therefore reach the wrapped observer only
 * once.
 */
package com.veldeno.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

// Delivers each set value only once to every observer that was registered when it was set.
class SingleEventLiveData<T> : MutableLiveData<T>() {

    private val observers = CopyOnWriteArraySet<PendingObserver<T>>()

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val pendingObserver = PendingObserver(observer)
        observers.add(pendingObserver)
        super.observe(owner, pendingObserver)
    }

    override fun removeObserver(observer: Observer<in T>) {
        // Matches either the wrapper itself or the original it wraps, so callers can remove by the
        // observer they passed to observe.
        val pendingObserver = observers.firstOrNull { it === observer || it.observer === observer }
        if (pendingObserver != null) {
            observers.remove(pendingObserver)
            super.removeObserver(pendingObserver)
        } else {
            super.removeObserver(observer)
        }
    }

    override fun setValue(value: T) {
        // Arming must happen before super.setValue, because that call dispatches synchronously to
        // the active observers.
        observers.forEach { it.markPending() }
        super.setValue(value)
    }

    private class PendingObserver<T>(
        val observer: Observer<in T>
    ) : Observer<T> {

        private val pending = AtomicBoolean(false)

        override fun onChanged(value: T) {
            // compareAndSet clears the flag atomically, so only one onChanged per arming gets
            // through.
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value)
            }
        }

        fun markPending() {
            pending.set(true)
        }
    }
}
