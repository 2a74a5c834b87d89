/*
 * Settings module that appends a confirmed role symbol to player names on name tags and in the tab
 * list. Roles come from the friends connection and appear only while both this module and the
 * friends module are enabled. The decorated name is then passed to the clan decoration, which
 * wraps it last. The settings page also shows the player's own role and has buttons for the
 * friends and staff screens.
 */
package de.dranetor.modern.social;

import de.dranetor.client.core.Category;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.ModernModule;
import de.dranetor.modern.core.ToggleSetting;
import de.dranetor.modern.gui.FriendsScreen;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class RoleModule extends ModernModule {
    private final AscendClient client;
    public final ToggleSetting nametags = add(new ToggleSetting("nametags", "Rollen an Spielernamen", true));
    public final ToggleSetting tab = add(new ToggleSetting("tab", "Rollen in der Tab-Liste", true));

    public RoleModule(AscendClient client) {
        super("roles", "Ascend-Rollen", "Vom Ascend-Server bestätigte kosmetische Rollen", Category.SOZIAL, true);
        this.client = client;
        add(new InfoSetting("own", "Deine Rolle", () -> List.of(
                own().isEmpty() ? "Keine aktuell bestätigte Rolle" : Roles.label(own(), false),
                "Rollen verändern die Elo nicht.")));
        add(new ButtonSetting("friends", "Freunde-Verbindung öffnen", () ->
                class_310.method_1551().method_1507(new FriendsScreen(
                        client, class_310.method_1551().field_1755, 3))));
        add(new ButtonSetting("staff", "Staff-Menü öffnen", client::openStaff));
    }

    public String own() {
        return of(class_310.method_1551().method_53462().name());
    }

    /**
     * Returns an empty string when either module is off, which decorated treats as no role.
     */
    public String of(String name) {
        return isEnabled() && client.friends().isEnabled()
                ? client.friends().roleOf(name) : "";
    }

    /**
     * The role suffix is applied first, only when nametags is on, and the clan decoration wraps
     * the result. decorate does the same for the tab list using the tab toggle.
     */
    public class_2561 decorateNameTag(String name, class_2561 original) {
        return client.clans().decorate(name,
                nametags.on() ? decorated(name, original) : original);
    }

    public class_2561 decorate(String name, class_2561 original) {
        return client.clans().decorate(name,
                tab.on() ? decorated(name, original) : original);
    }

    /**
     * Unknown or empty roles leave the name untouched. The colour is computed on every call from
     * the current time, so the founder colour cycles as the name is redrawn unless reduced motion
     * is on.
     */
    private class_2561 decorated(String name, class_2561 original) {
        String role = of(name);
        Roles.Role definition = Roles.get(role);
        if (definition == null) return original;
        return original.method_27661().method_10852(class_2561.method_43470(" " + definition.symbol())
                .method_27694(s -> s.method_36139(Roles.color(role, System.currentTimeMillis(),
                        client.preferences().reducedMotion.on()))));
    }
}
