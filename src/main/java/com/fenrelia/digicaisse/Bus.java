package com.fenrelia.digicaisse;

import de.greenrobot.event.EventBus;

/**
 * The app's event bus: one EventBus shared by every screen. Handlers are public onEvent and
 * onEventMainThread methods; a higher priority is served first. A subscriber registered again
 * (an activity and its base class both register it) keeps the last registration.
 */
public class Bus {
    private static final EventBus bus = EventBus.getDefault();

    public static void register(Object subscriber) {
        unregister(subscriber);
        bus.register(subscriber);
    }

    public static void register(Object subscriber, int priority) {
        unregister(subscriber);
        bus.register(subscriber, priority);
    }

    public static void registerSticky(Object subscriber) {
        unregister(subscriber);
        bus.registerSticky(subscriber);
    }

    public static void registerSticky(Object subscriber, int priority) {
        unregister(subscriber);
        bus.registerSticky(subscriber, priority);
    }

    public static void unregister(Object subscriber) {
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }

    public static void post(Object event) {
        bus.post(event);
    }

    public static void postSticky(Object event) {
        bus.postSticky(event);
    }

    public static <T> T getSticky(Class<T> eventType) {
        return bus.getStickyEvent(eventType);
    }

    public static <T> T removeSticky(Class<T> eventType) {
        return bus.removeStickyEvent(eventType);
    }

    public static boolean removeSticky(Object event) {
        return bus.removeStickyEvent(event);
    }
}
