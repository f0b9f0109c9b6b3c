/*
 * EventBus subclass that tracks subscribers. Each register call adds the subscriber to one set
 * shared by all instances and increments this bus's counter. unregister undoes both only when the
 * bus reports the subscriber as registered. Iterating the bus walks the shared set. Every change
 * is logged with the running count. The constructor is private, so Builder.build is the way to
 * create one.
 */
package de.greenrobot.event;

import com.brarelia.newsappcommon.instrumentation.NBCLog;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CountingBus extends EventBus implements Iterable<Object> {

    /**
     * Static, so it is shared by all CountingBus instances, while regCount belongs to each
     * instance. Concurrent, since subscribers register from any thread while another iterates.
     */
    private static final Set<Object> registeredSet = Collections.newSetFromMap(new ConcurrentHashMap<Object, Boolean>());
    private AtomicInteger regCount = new AtomicInteger(0);

    private CountingBus(EventBusBuilder builder) {
        super(builder);
    }

    @Override
    public Iterator<Object> iterator() {
        return registeredSet.iterator();
    }

    public static Builder builder() {
        return new Builder();
    }

    private void internalRegister(Object o) {
        registeredSet.add(o);
        int count = regCount.incrementAndGet();
        NBCLog.i("EVENTBUS", "registered " + o + " count: " + count);
    }

    @Override
    public void register(Object subscriber) {
        super.register(subscriber);
        internalRegister(subscriber);
    }

    @Override
    public void registerSticky(Object subscriber) {
        super.registerSticky(subscriber);
        internalRegister(subscriber);
    }

    @Override
    public void unregister(Object subscriber) {
        // The count is read first, so unregistering a subscriber that is not registered logs the
        // unchanged count.
        int count = regCount.get();
        if (super.isRegistered(subscriber)) {
            super.unregister(subscriber);
            registeredSet.remove(subscriber);
            count = regCount.decrementAndGet();
        }
        NBCLog.i("EVENTBUS", "unregistered " + subscriber + " count: " + count);
    }

    public int getCount() {
        return regCount.get();
    }

    public static class Builder extends EventBusBuilder {
        @Override
        public EventBus build() {
            // The declared return type is EventBus, so callers cast to reach getCount or
            // iteration.
            return new CountingBus(this);
        }
    }
}
