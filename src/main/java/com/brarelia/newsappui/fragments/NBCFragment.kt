/*
 * A base fragment that takes shared services from the injector and registers with the event bus
 * while started. It publishes its lifecycle events through lifecycleObservable. Subscriptions
 * given to untilPauseOrSaveInstance are dropped on pause or state save, and a fresh group is
 * created on resume. Subscriptions given to untilDestroy are dropped on destroy.
 */
package com.brarelia.newsappui.fragments

import android.os.Bundle
import android.support.v4.app.Fragment

import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.model.store.NBCModelStore
import com.brarelia.newsappcommon.utils.ApplicationVals
import com.brarelia.newsappui.injection.D

import de.greenrobot.event.EventBus

import rx.Observable
import rx.Subscription
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

/**
 * This abstract class handles common tasks for a fragment in this app.
 *
 * Helper methods [.untilDestroy] and [.untilPauseOrSaveInstance] help
 * fragments manage their subscriptions:
 * grouping them properly and cleaning them up as needed.
 * `untilPOSI` disposes of all subscriptions upon [Fragment.onPause]
 * or [Fragment.onSaveInstanceState], and renews the [CompositeSubscription]
 * upon [Fragment.onResume].
 */
open class NBCFragment : Fragment() {
    sealed class Lifecycle {
        class Start : Lifecycle()
        class Resume : Lifecycle()
        class Pause : Lifecycle()
        class Stop : Lifecycle()
        class Destroy : Lifecycle()
    }


    @JvmField protected val eventTracker: AnalyticsEventTracker = D.I().eventTracker
    @JvmField protected val appVals: ApplicationVals = D.I().appVals
    @JvmField protected val modelStore: NBCModelStore = D.I().nbcModelStore
    @JvmField protected val appConfig: ApplicationConfiguration = D.I().appConfig
    @JvmField protected val eventBus: EventBus = D.I().eventBus

    init {
        // Every subclass starts with an empty, non-null arguments Bundle that its own initializer
        // can write into.
        arguments = Bundle()
    }

    /**
     * The group starts out unsubscribed. CompositeSubscription unsubscribes anything added after
     * it has been unsubscribed, so a subscription added before the first onResume is cancelled at
     * once and logs the warning.
     */
    private var unsubscribeOnPauseOrSaveInstance = CompositeSubscription().apply { unsubscribe() }
    private val unsubscribeOnDestroy = CompositeSubscription()
    /**
     * PublishSubject replays nothing, so a subscriber sees only the lifecycle events emitted after
     * it subscribes.
     */
    private val lifecycleSubject = PublishSubject.create<Lifecycle>()
    protected val lifecycleObservable: Observable<Lifecycle> = lifecycleSubject.asObservable()

    protected fun untilPauseOrSaveInstance(s: Subscription) {
        if (unsubscribeOnPauseOrSaveInstance.isUnsubscribed()) {
            NBCLog.w("NBCFragment", "Warning: submitting a untilPOSI job while the composite is unsubscribed")
        }

        unsubscribeOnPauseOrSaveInstance.add(s)
    }

    protected fun untilDestroy(s: Subscription) {
        if (unsubscribeOnDestroy.isUnsubscribed()) {
            NBCLog.w("NBCFragment", "Warning: submitting a untilDestroy job while the composite is unsubscribed")
        }

        unsubscribeOnDestroy.add(s)
    }

    open override fun onStart() {
        super.onStart()
        // registerSticky also delivers at once the most recent sticky event of each type this
        // fragment handles.
        eventBus.registerSticky(this)
        lifecycleSubject.onNext(Lifecycle.Start())
    }

    override fun onResume() {
        super.onResume()
        lifecycleSubject.onNext(Lifecycle.Resume())
        // A new composite replaces the old one, because an unsubscribed CompositeSubscription
        // cannot be reused.
        unsubscribeOnPauseOrSaveInstance = CompositeSubscription()
    }

    override fun onPause() {
        super.onPause()
        lifecycleSubject.onNext(Lifecycle.Pause())
        unsubscribeOnPauseOrSaveInstance.unsubscribe()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        unsubscribeOnPauseOrSaveInstance.unsubscribe()
    }

    override fun onStop() {
        // Unregistering in onStop pairs with registerSticky in onStart, so events are delivered
        // only while the fragment is started.
        eventBus.unregister(this)
        super.onStop()
        lifecycleSubject.onNext(Lifecycle.Stop())
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(Lifecycle.Destroy())
        // Completing after the Destroy event ends the stream, so observers finish and no later
        // lifecycle event is emitted.
        lifecycleSubject.onCompleted()
        unsubscribeOnDestroy.unsubscribe()
        // The pause group is unsubscribed here too. Unsubscribing a composite that is already
        // unsubscribed has no effect.
        unsubscribeOnPauseOrSaveInstance.unsubscribe()
        super.onDestroy()
    }

    /**
     * Placeholder event handler so that this [NBCFragment] can be registered
     * with [EventBus.registerSticky] when it is started.
     */
    fun onEventMainThread(fake: NBCFragment) {
        // Not currently used
    }
}
