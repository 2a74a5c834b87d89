package de.dranetor.client.core;

import de.dranetor.client.module.ClientModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.audio.SoundManager;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.LWJGLException;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;

/** Owns LWJGL/OpenAL startup plus in-game device switching. */
public final class AudioDevices {
    // Read from several threads, hence volatile.
    private static volatile String requested = "";
    private static volatile String active = "";
    private static volatile boolean installed;
    private static volatile boolean switching;
    private static volatile boolean fallback;
    private static volatile boolean failed;
    private static volatile boolean forceReload;
    private static final AudioDeviceDiscovery discovery = new AudioDeviceDiscovery(AudioDevices::enumerate);
    private String applied = "";
    private String observedChoice = "";
    private String candidate = "";
    private String defaultDevice = "";
    private long nextPoll;
    private int stable;
    private static volatile long failedAt;

    /** Creates the OpenAL context on the requested device, falling back to the system default. */
    public static synchronized void createContext() throws LWJGLException {
        installed = true;
        switching = true;
        fallback = false;
        try {
            try {
                AL.create(requested.isEmpty() ? null : requested, 44100, 60, false);
            } catch (final LWJGLException missing) {
                if (requested.isEmpty()) {
                    throw missing;
                }
                fallback = true;
                AL.create();
            }
            active = ALC10.alcGetString(AL.getDevice(), ALC10.ALC_DEVICE_SPECIFIER);
            failed = false;
        } catch (final LWJGLException unavailable) {
            active = "";
            failed = true;
            failedAt = System.currentTimeMillis();
            throw unavailable;
        } finally {
            switching = false;
        }
    }

    public static boolean supported() {
        return installed;
    }

    public static boolean busy() {
        return switching;
    }

    public static String activeName() {
        return active;
    }

    public static String label(final String name) {
        return name.isEmpty() ? Lang.tr("Systemstandard", "System default") : name;
    }

    public static String status() {
        if (!installed) {
            return Lang.tr("Gerätewechsel hier nicht verfügbar", "Device switching is unavailable here");
        }
        if (switching) {
            return Lang.tr("Audiogerät wird gewechselt …", "Switching audio device …");
        }
        if (failed) {
            return Lang.tr("Wechsel fehlgeschlagen – erneut auswählen", "Switch failed – select a device again");
        }
        if (!fallback
                && ClientModule.AUTO_AUDIO.on()
                && !ClientModule.OUTPUT_DEVICE.get().isEmpty()
                && !requested.equals(ClientModule.OUTPUT_DEVICE.get())) {
            return Lang.tr("Bevorzugtes Gerät getrennt · Ersatz: ", "Preferred device disconnected · Fallback: ") + label(requested);
        }
        if (fallback) {
            return Lang.tr("Gewähltes Gerät nicht verfügbar; Systemstandard aktiv",
                    "Selected device unavailable; using system default");
        }
        return Lang.tr("Aktiv: ", "Active: ") + label(active);
    }

    public static List<String> devices() {
        if (!switching && AL.isCreated()) {
            discovery.request(System.currentTimeMillis());
        }
        return discovery.snapshot().devices;
    }

    private static AudioDeviceDiscovery.Snapshot enumerate() {
        if (switching || !AL.isCreated()) {
            return discovery.snapshot();
        }
        final boolean all = ALC10.alcIsExtensionPresent(null, "ALC_ENUMERATE_ALL_EXT");
        final List<String> names = parse(ALC10.alcGetString(null, all
                ? ALC11.ALC_ALL_DEVICES_SPECIFIER : ALC10.ALC_DEVICE_SPECIFIER));
        final String systemDefault = ALC10.alcGetString(null, all
                ? ALC11.ALC_DEFAULT_ALL_DEVICES_SPECIFIER : ALC10.ALC_DEFAULT_DEVICE_SPECIFIER);
        return new AudioDeviceDiscovery.Snapshot(names, systemDefault == null ? "" : systemDefault);
    }

    /** Keeps duplicate driver entries out while retaining the default device at the top. */
    static List<String> parse(final String raw) {
        final LinkedHashSet<String> names = new LinkedHashSet<>();
        names.add("");
        if (raw != null) {
            for (final String name : raw.split("\u0000")) {
                if (!name.trim().isEmpty()) {
                    names.add(name);
                }
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(names));
    }

    public static void select(final String name) {
        if (!supported() || busy()) {
            return;
        }
        SettingsHistory.edit(ClientModule.OUTPUT_DEVICE, name);
        forceReload = true;
        ClientConfig.save();
    }

    @SubscribeEvent
    public void tick(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !installed || switching) {
            return;
        }

        final String preference = ClientModule.OUTPUT_DEVICE.get();
        final boolean automatic = ClientModule.AUTO_AUDIO.on();
        final String configuration = preference + '\n' + ClientModule.FALLBACK_DEVICE.get()
                + '\n' + automatic;
        final boolean configured = !configuration.equals(observedChoice);
        String choice = automatic
                ? AudioRouting.choose(
                preference, ClientModule.FALLBACK_DEVICE.get(), discovery.snapshot().devices)
                : preference;
        final long now = System.currentTimeMillis();
        if (automatic && failed && now - failedAt >= 10_000L) {
            forceReload = true;
            failedAt = now;
        }

        // Require two identical snapshots before automatic rerouting.
        boolean defaultChanged = false;
        if (automatic && (now >= nextPoll || configured || forceReload)) {
            nextPoll = now + 2_000L;
            choice = AudioRouting.choose(preference, ClientModule.FALLBACK_DEVICE.get(), devices());
            if (choice.equals(candidate)) {
                stable++;
            } else {
                candidate = choice;
                stable = 1;
            }
            if (AL.isCreated()) {
                final String currentDefault = discovery.snapshot().defaultDevice;
                defaultChanged = choice.isEmpty()
                        && !defaultDevice.isEmpty()
                        && !Objects.equals(defaultDevice, currentDefault);
                defaultDevice = currentDefault;
            }
        }
        if (defaultChanged) {
            forceReload = true;
        }
        if (!configured && !forceReload && (!automatic || stable < 2 || Objects.equals(applied, choice))) {
            return;
        }
        if (discovery.busy()) {
            return;
        }

        try {
            final SoundManager manager = ReflectionHelper.getPrivateValue(
                    SoundHandler.class, Minecraft.func_71410_x().func_147118_V(), "sndManager", "field_147694_f");
            final Boolean ready = ReflectionHelper.getPrivateValue(SoundManager.class, manager, "loaded", "field_148617_f");
            if (!ready && AL.isCreated()) {
                // Sound system not loaded yet; keep the request for a later tick.
                return;
            }
            observedChoice = configuration;
            applied = choice;
            requested = choice;
            forceReload = false;
            switching = true;
            // Reload the sound system so the context is recreated on the requested device.
            manager.func_148596_a();
        } catch (final RuntimeException error) {
            observedChoice = configuration;
            switching = false;
            failed = true;
            forceReload = false;
            applied = choice;
            failedAt = now;
            BwLog.LOG.warn("Audiogerät konnte nicht gewechselt werden", error);
        }
    }
}
