// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.eventhandler.Event: base of every bus event, with cancel state and its class's ListenerList.
package net.minecraftforge.fml.common.eventhandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Lacks Forge's event Result, with its getResult and setResult.
 */
public class Event {
    private static final Map<Class<?>, ListenerList> LISTS = new HashMap<>();
    private boolean isCanceled;

    public Event() {
    }

    public boolean isCancelable() {
        return getClass().isAnnotationPresent(Cancelable.class);
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable())
            throw new IllegalArgumentException("Attempted to cancel a non-cancelable event " + getClass().getName());
        isCanceled = cancel;
    }

    /** The list of this event class; it hands on the listeners of every super event class too. */
    public ListenerList getListenerList() {
        return listFor(getClass());
    }

    static synchronized ListenerList listFor(Class<?> type) {
        ListenerList list = LISTS.get(type);
        if (list == null) {
            list = new ListenerList(type == Event.class ? null : listFor(type.getSuperclass()));
            LISTS.put(type, list);
        }
        return list;
    }
}
