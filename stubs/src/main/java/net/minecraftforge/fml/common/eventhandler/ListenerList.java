// Stand-in for Forge 1.8.9's net.minecraftforge.fml.common.eventhandler.ListenerList: the listeners of one event class, per bus id and priority.
package net.minecraftforge.fml.common.eventhandler;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListenerList {
    private static final List<ListenerList> ALL = new ArrayList<>();
    private static int version;
    private final ListenerList parent;
    private final Map<Integer, EnumMap<EventPriority, List<IEventListener>>> byBus = new HashMap<>();
    private final Map<Integer, IEventListener[]> built = new HashMap<>();
    private int builtVersion = -1;

    public ListenerList(ListenerList parent) {
        this.parent = parent;
        synchronized (ListenerList.class) {
            ALL.add(this);
        }
    }

    public void register(int id, EventPriority priority, IEventListener listener) {
        synchronized (ListenerList.class) {
            byBus.computeIfAbsent(id, k -> new EnumMap<>(EventPriority.class))
                    .computeIfAbsent(priority, k -> new ArrayList<>()).add(listener);
            // One static version serves all lists, so any change empties every list's cache; Forge
            // rebuilds only the changed list and its children.
            version++;
        }
    }

    public void unregister(int id, IEventListener listener) {
        synchronized (ListenerList.class) {
            EnumMap<EventPriority, List<IEventListener>> lists = byBus.get(id);
            if (lists != null)
                for (List<IEventListener> l : lists.values())
                    l.remove(listener);
            version++;
        }
    }

    public static void unregisterAll(int id, IEventListener listener) {
        synchronized (ListenerList.class) {
            for (ListenerList list : ALL)
                list.unregister(id, listener);
        }
    }

    /** How many listeners bus id holds over all event classes. */
    static int count(int id) {
        int count = 0;
        synchronized (ListenerList.class) {
            for (ListenerList list : ALL)
                if (list.byBus.get(id) != null)
                    for (List<IEventListener> l : list.byBus.get(id).values())
                        count += l.size();
        }
        return count;
    }

    /** The listeners for bus id, highest priority first; within a priority super event classes come first. */
    public IEventListener[] getListeners(int id) {
        synchronized (ListenerList.class) {
            if (builtVersion != version) {
                built.clear();
                builtVersion = version;
            }
            IEventListener[] out = built.get(id);
            if (out == null) {
                List<IEventListener> all = new ArrayList<>();
                // Forge puts each non-empty priority's EventPriority before its listeners so the
                // event learns its phase; this stub adds only listeners.
                for (EventPriority p : EventPriority.values())
                    collect(id, p, all);
                out = all.toArray(new IEventListener[0]);
                built.put(id, out);
            }
            return out;
        }
    }

    private void collect(int id, EventPriority p, List<IEventListener> into) {
        if (parent != null)
            parent.collect(id, p, into);
        EnumMap<EventPriority, List<IEventListener>> lists = byBus.get(id);
        if (lists != null && lists.get(p) != null)
            into.addAll(lists.get(p));
    }
}
