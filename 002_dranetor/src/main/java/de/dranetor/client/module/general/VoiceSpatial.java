package de.dranetor.client.module.general;

public final class VoiceSpatial
{
    private VoiceSpatial() {}

    /** Reine Mischformel für Lautstärke und Panorama, Ergebnis {gain, pan}.
     * Ohne Raumklang volle Lautstärke in der Mitte; ist die Quelle nicht
     * geladen, die Reichweite nicht positiv oder eine Koordinate ungültig,
     * bedeutet das Stille. */
    public static float[] mix(boolean spatial, boolean loaded,
            double dx, double dy, double dz, double yaw, double range)
    {
        if (!spatial) return new float[]{1f, 0f};
        // The sum is non-finite whenever any of its inputs is NaN or infinite.
        if (!loaded || range <= 0 || !Double.isFinite(dx + dy + dz + yaw + range))
            return new float[]{0f, 0f};

        double rawDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        float gain = VoiceCodec.attenuation(rawDistance, range);
        // Below 0.1 units of distance the source is centered, to avoid dividing by a near-zero
        // distance.
        float pan = rawDistance < 0.1 ? 0f : (float) Math.max(-1, Math.min(1,
            -(dx * Math.cos(yaw) + dz * Math.sin(yaw)) / rawDistance));
        return new float[]{gain, pan};
    }
}
