/*
 * Converts between a known role and the model string
 * "studio/Client-Cape-Capes-Rollen-Cape@<role>", and renders the cape image for a role through the
 * mesh bridge.
 */
package de.dranetor.modern.cosmetic;

import de.dranetor.client.module.general.ModernCosmeticMeshBridge;
import de.dranetor.modern.social.Roles;

import java.awt.image.BufferedImage;
import java.io.IOException;

/** Cape tinted with the color of a known role. */
public final class RoleCape {
    public static final String NAME = "Rollen-Cape";
    public static final String MODEL = "studio/Client-Cape-Capes-Rollen-Cape";
    private static final String PREFIX = MODEL + "@";

    private RoleCape() {}

    public static String model(String confirmedRole) {
        // Returns an empty string when Roles.known gives an empty result for the role, so no model
        // string is built.
        return Roles.known(confirmedRole).isEmpty() ? "" : PREFIX + confirmedRole;
    }

    public static String role(String model) {
        // Inverse of model: strings without the prefix yield "", and the suffix is passed through
        // Roles.known.
        return model.startsWith(PREFIX) ? Roles.known(model.substring(PREFIX.length())) : "";
    }

    public static BufferedImage image(String role) throws IOException {
        Roles.Role known = Roles.get(role);
        // An unknown role and a null image from the bridge both end in an IOException rather than
        // a null return.
        if (known == null) throw new IOException("Unbekannte Cape-Rolle");
        BufferedImage image = ModernCosmeticMeshBridge.roleCape(known.rgb());
        if (image == null) throw new IOException("Originales Rollen-Cape fehlt");
        return image;
    }
}
