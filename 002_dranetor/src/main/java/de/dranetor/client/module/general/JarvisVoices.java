/*
 * Catalogue of Piper voices for the Jarvis voice picker. Each Voice derives its download address
 * from path, its local model file from file, and its config as the model path plus ".json". It
 * counts as ready only when both files exist. labels lists the entries in ALL order and appends
 * the Windows entry, so the picker index ALL.length has no Voice and selected returns null for it.
 * Several entries share one file and differ only in the effect flag or label, so a single download
 * serves all of them.
 */
package de.dranetor.client.module.general;

import java.io.File;

/** Stimmliste für den Jarvis-Stimmen-Picker. Die lokalen Stimmen sind Piper-Modelle; `file` = lokaler Dateiname, `path` = Repo-Pfad auf Hugging Face. Der letzte Picker-Eintrag ist die Windows-Stimme. */
final class JarvisVoices {

    static final class Voice {
        final String label, file, path;
        /**
         * -1 in most entries and 1 in the two semaine entries.
         */
        final int speaker;
        final boolean effect, english;
        Voice(String label, String file, String path, int speaker, boolean effect, boolean english) {
            this.label = label; this.file = file; this.path = path; this.speaker = speaker; this.effect = effect; this.english = english;
        }
        String url() { return "https://huggingface.co/rhasspy/piper-voices/resolve/main/" + path + ".onnx"; }
        /**
         * The thorsten model sits directly in the setup directory; every other model lives under
         * its voices subfolder.
         */
        File model() { return file.equals("thorsten") ? new File(JarvisSetup.dir(), "thorsten.onnx") : new File(JarvisSetup.dir(), "voices/" + file + ".onnx"); }
        /**
         * For example, alan resolves to voices/alan.onnx.json next to voices/alan.onnx.
         */
        File config() { return new File(model().getPath() + ".json"); }
        boolean ready() { return model().isFile() && config().isFile(); } 
    }

    static final Voice[] ALL = {
            new Voice("Karlsson", "karlsson", "de/de_DE/karlsson/low/de_DE-karlsson-low", -1, false, false),
            new Voice("Pavoque", "pavoque", "de/de_DE/pavoque/low/de_DE-pavoque-low", -1, false, false),
            new Voice("Thorsten", "thorsten", "de/de_DE/thorsten/high/de_DE-thorsten-high", -1, false, false),
            new Voice("Thorsten + Jarvis-Effekt", "thorsten", "de/de_DE/thorsten/high/de_DE-thorsten-high", -1, true, false),
            new Voice("Karlsson + Jarvis-Effekt", "karlsson", "de/de_DE/karlsson/low/de_DE-karlsson-low", -1, true, false),
            new Voice("Alan (britisch)", "alan", "en/en_GB/alan/medium/en_GB-alan-medium", -1, false, true),
            new Voice("Spike (britisch)", "semaine", "en/en_GB/semaine/medium/en_GB-semaine-medium", 1, false, true),
            new Voice("Spike + Effekt (britisch)", "semaine", "en/en_GB/semaine/medium/en_GB-semaine-medium", 1, true, true)
    };

    /** Picker-Einträge: alle Piper-Stimmen, zuletzt Windows. */
    static String[] labels() {
        String[] out = new String[ALL.length + 1];
        for (int i = 0; i < ALL.length; i++)
            out[i] = ALL[i].label;
        out[ALL.length] = "Windows (Stefan)";
        return out;
    }

    /**
     * Negative indices and any index of ALL.length or more, including the Windows picker entry,
     * return null.
     */
    static Voice selected(int index) {
        return (index >= 0 && index < ALL.length) ? ALL[index] : null;
    }

    private JarvisVoices() {
    }
}
