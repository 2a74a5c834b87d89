package de.dranetor.client.core;

import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.module.general.Telemetry;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.eventhandler.EventBus;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.IEventListener;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Meldet Ereignis-Hörer bei Forge an und fängt ihre Fehler ab, damit ein
 * fehlerhaftes Modul das Spiel nicht abstürzen lässt.
 *
 * <p>Jede Hörer-Methode wird einzeln in die ListenerList des Forge-Busses
 * gelegt, umhüllt von einem {@link Guard}. Klappt das nicht, wird der Hörer
 * direkt beim Bus angemeldet.
 */
public final class SafeEvents {

    // Nach so vielen Fehlern wird ein Hörer ohne Modul stumm geschaltet.
    private static final int MAX_ERRORS = 5;

    private SafeEvents() {}

    /** Zum Test: beweist, dass ein Ereignis seine Hörer wirklich erreicht. */
    public static final class Probe extends Event {}

    /**
     * Identity set: the same object registers only once, while two equal but distinct objects both
     * register.
     */
    private static final Set<Object> REGISTERED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static Boolean works;
    private static int busId = -1;
    private static boolean probeSeen;

    /**
     * Meldet einen Hörer an: abgesichert, wenn der Selbsttest klappte,
     * sonst direkt bei Forge.
     */
    public static synchronized void register(Object target) {
        // A repeated or null target is ignored.
        if (target == null || !REGISTERED.add(target))
            return;
        // The self test runs lazily on the first register, and its result stays for the whole run.
        if (works == null) {
            works = selfTest();
            BwLog.LOG.info("Absturz-Schutz für Ereignisse: "
                    + (works ? "aktiv" : "nicht möglich, Ereignisse direkt bei Forge"));
        }
        if (!works) {
            MinecraftForge.EVENT_BUS.register(target);
            return;
        }
        try {
            // Registrations are collected first and run only once every method was prepared.
            List<Runnable> pending = new ArrayList<>();
            // Only public methods, inherited ones included, are scanned for SubscribeEvent.
            for (Method m : target.getClass().getMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || m.getParameterTypes().length != 1
                        || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                    continue;
                m.setAccessible(true);
                // The event's public no-argument constructor is needed only to reach its
                // ListenerList; an event without one goes to the catch.
                Event sample = (Event) m.getParameterTypes()[0].getConstructor().newInstance();
                // Each method gets its own Guard with the priority and canceled flag from its
                // annotation.
                pending.add(() -> sample.getListenerList().register(busId, sub.priority(),
                        new Guard(target, m, sub.receiveCanceled())));
            }
            pending.forEach(Runnable::run);
        } catch (Exception e) {
            // Ohne Schutz anmelden, statt den Hörer zu verlieren.
            BwLog.LOG.warn("Absturz-Schutz: " + target.getClass().getName()
                    + " direkt angemeldet (" + e + ")");
            MinecraftForge.EVENT_BUS.register(target);
        }
    }

    /** Einmal je Start: kommt ein Probe-Ereignis über die ListenerList an? */
    private static boolean selfTest() {
        try {
            // Reads the bus's private id field, since entries in a ListenerList are keyed by bus
            // id.
            Field f = EventBus.class.getDeclaredField("busID");
            f.setAccessible(true);
            busId = f.getInt(MinecraftForge.EVENT_BUS);
            new Probe().getListenerList().register(busId, EventPriority.NORMAL, e -> probeSeen = true);
            // Posting runs the listeners synchronously, so probeSeen is already set when read on
            // the next line.
            MinecraftForge.EVENT_BUS.post(new Probe());
            return probeSeen;
        } catch (Throwable t) {
            BwLog.LOG.warn("Absturz-Schutz: Selbsttest fehlgeschlagen: " + t);
            return false;
        }
    }

    /**
     * Ruft die eigentliche Hörer-Methode auf und fängt ihre Fehler ab.
     * Gehört der Hörer zu einem Modul, wird das Modul beim ersten Fehler
     * ausgeschaltet; sonst wird der Hörer nach {@link #MAX_ERRORS} Fehlern
     * stumm geschaltet.
     */
    static final class Guard implements IEventListener {
        final Object target;
        final Method method;
        final boolean receiveCanceled;
        Module owner;
        boolean ownerKnown;
        int errors;
        boolean tripped;

        Guard(Object target, Method method, boolean receiveCanceled) {
            this.target = target;
            this.method = method;
            this.receiveCanceled = receiveCanceled;
        }

        @Override
        public void invoke(Event event) {
            // A listener without a module stays silent for the rest of the run; a module's
            // listener comes back once the module is on again.
            if (tripped) {
                if (owner == null || !owner.isEnabled())
                    return;
                // Das Modul wurde wieder eingeschaltet: erneut versuchen.
                tripped = false;
            }
            // Same rule as Forge: canceled events reach only listeners that asked for them.
            if (event.isCancelable() && event.isCanceled() && !receiveCanceled)
                return;
            try {
                method.invoke(target, event);
            } catch (InvocationTargetException e) {
                // Passes on the listener's own exception, not the reflection wrapper.
                failed(e.getCause() == null ? e : e.getCause(), event);
            } catch (IllegalAccessException e) {
                failed(e, event);
            }
        }

        private void failed(Throwable t, Event event) {
            // Speichermangel nicht verschlucken.
            if (t instanceof OutOfMemoryError)
                throw (OutOfMemoryError) t;
            // The owner is looked up once, on the first error, and a null result is kept as well.
            errors++;
            if (!ownerKnown) {
                ownerKnown = true;
                owner = ownerOf(target);
            }
            // Telemetry gets only the first error of each listener.
            if (errors == 1)
                Telemetry.crash(t, owner == null ? "" : owner.id);
            String where = target.getClass().getName() + "." + method.getName()
                    + "(" + event.getClass().getSimpleName() + ")";
            if (owner == null || owner.enabledSetting() == null) {
                // Kein Modul zum Abschalten: protokollieren, nach MAX_ERRORS Fehlern stumm schalten.
                if (errors <= MAX_ERRORS)
                    BwLog.LOG.error("Absturz-Schutz: Fehler in " + where + " ("
                            + errors + "/" + MAX_ERRORS + ")", t);
                if (errors >= MAX_ERRORS)
                    tripped = true;
                return;
            }
            // Hörer eines Moduls: das Modul abschalten.
            tripped = true;
            BwLog.LOG.error("Absturz-Schutz: Fehler in " + where + " – Modul " + owner.id + " ausgeschaltet", t);
            // If the module is already off, only the log is written: no save, no note in the file
            // and no toast.
            if (owner.isEnabled()) {
                owner.forceOff();
                ClientConfig.save();
                remember(owner, t);
                try {
                    ToastHud.notice(Lang.tr("Modul ", "Module ") + Lang.t(owner.name)
                            + Lang.tr(" wurde wegen eines Fehlers ausgeschaltet",
                            " was turned off because of an error"), 0xFFEF4444);
                } catch (Throwable ign) { /* nur Anzeige */ }
            }
        }
    }

    /** Die Liste der abgeschalteten Module, dauerhaft. */
    public static File rememberFile() {
        return ClientConfig.dataFile("fehler-abgeschaltet.txt");
    }

    /** Merkt sich das abgeschaltete Modul dauerhaft, samt Fehlergrund. */
    private static void remember(Module m, Throwable t) {
        try {
            // One line per shutdown, "name<TAB>Exception: message", appended to a file created on
            // first use.
            String line = Lang.t(m.name) + "\t"
                    + t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage()) + "\n";
            Files.write(rememberFile().toPath(),
                    line.replace('\r', ' ').getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ign) { /* Merken ist Nebensache */ }
    }

    /**
     * Ordnet einen Hörer seinem Modul zu: das Modul selbst oder eine seiner
     * inneren Klassen.
     */
    static Module ownerOf(Object target) {
        // A module counts itself; otherwise the first module whose class equals the target's class
        // or encloses it wins.
        if (target instanceof Module)
            return (Module) target;
        for (Module m : ModuleManager.all()) {
            if (m.getClass() != target.getClass()
                    && !target.getClass().getName().startsWith(m.getClass().getName() + "$"))
                continue;
            return m;
        }
        return null;
    }

    /** Wie viele Hörer angemeldet wurden. */
    public static synchronized int count() {
        return REGISTERED.size();
    }

    /** Stand des Schutzes. */
    public static Map<String, Object> status() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Stays null until the first register has run the self test.
        m.put("works", works);
        m.put("registered", count());
        return m;
    }
}
