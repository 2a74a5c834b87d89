// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.eventhandler.EventBus: registers @SubscribeEvent methods into the events' ListenerLists and posts events to them.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
    private static int maxID;
    private final int busID;
    private final Map<Object, List<IEventListener>> listeners = new IdentityHashMap<>();

    public EventBus() {
        synchronized (EventBus.class) {
            busID = maxID++;
        }
    }

    /** Registers every public method of the object that carries @SubscribeEvent (here or on an overridden method) and takes one event. */
    public synchronized void register(Object target) {
        if (listeners.containsKey(target))
            return;
        List<IEventListener> added = new ArrayList<>();
        for (Method m : target.getClass().getMethods()) {
            SubscribeEvent sub = subscription(target.getClass(), m);
            Class<?>[] params = m.getParameterTypes();
            // Forge throws IllegalArgumentException for an annotated method without exactly one
            // Event parameter; this stub silently skips it.
            if (sub == null || params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                continue;
            m.setAccessible(true);
            boolean receiveCanceled = sub.receiveCanceled();
            IEventListener l = event -> {
                if (event.isCancelable() && event.isCanceled() && !receiveCanceled)
                    return;
                try {
                    m.invoke(target, event);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException)
                        throw (RuntimeException) t;
                    if (t instanceof Error)
                        throw (Error) t;
                    throw new RuntimeException(t);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            };
            Event.listFor(params[0]).register(busID, sub.priority(), l);
            added.add(l);
        }
        listeners.put(target, added);
    }

    private static SubscribeEvent subscription(Class<?> type, Method m) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                SubscribeEvent sub = c.getDeclaredMethod(m.getName(), m.getParameterTypes()).getAnnotation(SubscribeEvent.class);
                if (sub != null)
                    return sub;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return m.getAnnotation(SubscribeEvent.class);
    }

    public synchronized void unregister(Object target) {
        List<IEventListener> list = listeners.remove(target);
        if (list != null)
            for (IEventListener l : list)
                ListenerList.unregisterAll(busID, l);
    }

    /** How many listeners this bus holds over all events (the start logs what each phase added). */
    public int listenerCount() {
        // Forge's EventBus has no such count.
        return ListenerList.count(busID);
    }

    /** Runs the listeners in priority order; true when the event is cancelable and was cancelled. */
    public boolean post(Event event) {
        // Here a throwing listener's exception propagates at once; Forge first hands it to the
        // bus's exception handler, which logs it.
        for (IEventListener l : event.getListenerList().getListeners(busID))
            l.invoke(event);
        return event.isCancelable() && event.isCanceled();
    }
}
