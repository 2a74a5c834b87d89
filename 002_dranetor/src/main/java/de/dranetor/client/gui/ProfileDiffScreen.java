/*
 * Compares a snapshot of the current settings with a target profile and lets the user apply the
 * result. The snapshot is taken once in the constructor, so every diff and the final apply use it.
 * collect rebuilds the change list for the selected scope, and each row opens a nested screen with
 * that change's text. The scope button cycles scopes. The apply button passes snapshot, target and
 * scope to ProfileDiff.apply.
 */
package de.dranetor.client.gui;

import com.google.gson.JsonObject;

import de.dranetor.client.core.ProfileDiff;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;

/**
 * Vorschau vor dem Laden eines Profils: welche Einträge sich ändern, mit Vorher/Nachher
 * und wählbarem Scope. "Übernehmen" wendet das Profil im gewählten Scope an.
 */
public final class ProfileDiffScreen extends ChoiceScreen {

    /**
     * Snapshot taken once at construction; changes made elsewhere while this screen is open do not
     * show up in the diff.
     */
    private final JsonObject original;
    private final JsonObject target;
    private ProfileDiff.Scope scope = ProfileDiff.Scope.ALL;
    private List<ProfileDiff.Change> changes = Collections.emptyList();
    /**
     * Empty means no failure. Once an apply fails, the message replaces the change count in the
     * hint for the rest of this screen's life, since nothing resets it.
     */
    private String error = "";

    public ProfileDiffScreen(GuiScreen parent, String name, JsonObject target) throws IOException {
        super(parent, tr("Profil vergleichen: ", "Compare profile: ") + name,
                tr("Vor dem Laden prüfen · Persönliche Daten bleiben erhalten",
                        "Review before loading · Personal data is preserved"));
        this.target = target;
        this.original = ProfileDiff.current();
    }

    /**
     * Any scope other than ALL, HUD or KEYS is shown as Design.
     */
    private String scopeName() {
        return scope == ProfileDiff.Scope.ALL ? tr("Alles", "All")
                : scope == ProfileDiff.Scope.HUD ? "HUD"
                : scope == ProfileDiff.Scope.KEYS ? tr("Tasten", "Keys")
                : "Design";
    }

    @Override
    protected void collect() {
        changes = ProfileDiff.changes(original, target, scope);
        hint = error.isEmpty()
                ? scopeName() + " · " + changes.size() + tr(" Änderungen · Sicherung vor Übernahme",
                " changes · Backup before applying")
                : error;
        for (ProfileDiff.Change change : changes) {
            all.add(new Row(change.label, change.description(), () -> field_146297_k.func_147108_a(new ChoiceScreen(this, change.label, tr("Vorher und nachher", "Before and after")) {
                @Override
                protected void collect() {
                    // Falls back to description() when details is null. Each newline-separated
                    // paragraph is wrapped to the dialog width minus 54 pixels, one row per
                    // wrapped line, with no click action.
                    for (String paragraph : (change.details == null ? change.description() : change.details).split("\n")) {
                        for (String line : field_146289_q.func_78271_c(paragraph, w - 54)) all.add(new Row(line, "", null));
                    }
                }
            })));
        }
    }

    @Override
    protected void extraButtons() {
        field_146292_n.add(new RoundButton(10, x + 114, y + h - 32, 110, 20, scopeName()));
        RoundButton apply = new RoundButton(11, x + 232, y + h - 32, 110, 20, tr("Übernehmen", "Apply"));
        // Disabled when the current scope yields no changes.
        apply.field_146124_l = !changes.isEmpty();
        field_146292_n.add(apply);
    }

    @Override
    protected void extraAction(int id) {
        if (id == 10) {
            // Steps to the next scope by ordinal and wraps from the last back to the first; the
            // cursor resets because the row list is rebuilt for the new scope.
            scope = ProfileDiff.Scope.values()[(scope.ordinal() + 1) % ProfileDiff.Scope.values().length];
            cursor = 0;
            refresh();
        }
        if (id == 11) {
            try {
                ProfileDiff.apply(original, target, scope);
                ToastHud.notice(tr("Profil übernommen", "Profile applied"), 0xFF4ADE80);
                // Returns to the parent only on success; on failure the screen stays open and
                // refresh shows the message.
                field_146297_k.func_147108_a(parent);
            } catch (Exception failure) {
                error = failure.getMessage() == null ? tr("Übernahme fehlgeschlagen", "Could not apply profile") : failure.getMessage();
                refresh();
            }
        }
    }
}
