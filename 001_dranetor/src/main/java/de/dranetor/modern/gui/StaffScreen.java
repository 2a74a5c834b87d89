/*
 * Runs a staff workflow whose view is chosen from three fields: with no action it shows the menu,
 * with a set review the confirmation, with a set result the reply, and otherwise the input form.
 * method_25426 picks the view from these fields each time it runs, and every transition sets them
 * and then calls method_41843. Typed values go into draft and are checked by StaffAction.prepare;
 * actions that change something pass through a review page before send hands the values to
 * client.staff().submit, whose callback fills result. method_25393 resets all state when the
 * connection's access changes.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.social.Roles;
import de.dranetor.modern.social.StaffAction;
import de.dranetor.modern.social.StaffConnection;
import de.dranetor.modern.social.TesterReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

/** Runs the staff actions allowed for the current role through forms, with a review step for changes. */
public final class StaffScreen extends class_437 {

    private final AscendClient client;
    private final class_437 back;
    /**
     * Access cached on first build; compared with client.staff().access() before preparing,
     * sending, copying and drawing, and replaced in method_25393 when they differ.
     */
    private StaffConnection.Access access;
    private StaffAction action;
    /**
     * One string per field of action, indexed by field position; replaced by choose.
     */
    private List<String> draft = List.of();
    /**
     * Prepared values awaiting confirmation; non-null selects the confirmation view.
     */
    private List<String> review;
    /**
     * Reply or pending placeholder; non-null with review null selects the result view.
     */
    private StaffConnection.Result result;
    /**
     * Wrapped lines drawn in pages of rows starting at y = 60.
     */
    private List<class_5481> display = List.of();
    private String status = "";
    private int x;
    private int w;
    private int page;
    private int rows;
    private int menuPage;
    /**
     * Set only by form and confirmation, so method_25393 touches it only while one of those views
     * is built.
     */
    private AscendButton submitButton;

    public StaffScreen(AscendClient client, class_437 back) {
        super(class_2561.method_43470("Ascend-Staff"));
        this.client = client;
        this.back = back;
    }

    @Override
    protected void method_25426() {
        // Content is centred, at most 620 pixels wide and with at least 16 pixels on each side; at
        // width 1000 this gives x = 190 and w = 620.
        x = Math.max(16, (field_22789 - 620) / 2);
        w = field_22789 - 2 * x;
        if (access == null) access = client.staff().access();
        // Default page height in 14-pixel lines; confirmation replaces it with a smaller value.
        rows = Math.max(1, (field_22790 - 140) / 14);
        // display and submitButton are cleared first so a view that does not set them keeps
        // nothing from the previous build.
        display = List.of();
        submitButton = null;
        // The order matters: review is checked before result, and the form is shown only when both
        // are null.
        if (action == null) menu();
        else if (review != null) confirmation();
        else if (result != null) showResult();
        else form();

        // The bottom button returns to back from the menu, and to the menu from any action view.
        button(x, field_22790 - 28, w, action == null ? "Zurück" : "Zur Staff-Übersicht", this::method_25419);
    }

    private void menu() {
        // Only actions allowed for the cached role are offered.
        List<StaffAction> actions = Arrays.stream(StaffAction.values())
                .filter(candidate -> candidate.allowed(access.role())).toList();
        boolean tester = TesterReport.allowed(access.role());
        // Testers get shortcuts to the report and beta-channel screens.
        if (tester) {
            int half = (w - 4) / 2;
            button(x, field_22790 - 78, half, "Tester-Meldung",
                    () -> field_22787.method_1507(new TesterScreen(client, this, false, "")));
            button(x + half + 4, field_22790 - 78, half, "Beta-Kanal",
                    () -> field_22787.method_1507(new TesterScreen(client, this, true, "")));
        }
        // A tester without staff actions sees just a confirmation line and the two shortcuts.
        if (actions.isEmpty() && tester) {
            display = wrap(List.of("Tester-Zugang bestätigt"));
            return;
        }
        // Neither role matches: an explanation and a link to FriendsScreen replace the menu.
        if (actions.isEmpty()) {
            display = wrap(List.of("Für das Staff-Menü wird eine bestätigte Team- oder Creator-Rolle benötigt."));
            button(x, field_22790 - 76, w, "Freunde-Verbindung öffnen",
                    () -> field_22787.method_1507(new FriendsScreen(client, this, 3)));
            return;
        }
        int columns = 2;
        // Testers give up 24 more pixels for the shortcut row; at field_22790 = 300 with a tester
        // that is (300 - 142) / 24 = 6 rows, so 12 actions per page.
        int perPage = columns * Math.max(1, (field_22790 - (tester ? 142 : 118)) / 24);
        int maxPage = (actions.size() - 1) / perPage;
        // Clamped after a resize or role change shrinks the list.
        menuPage = Math.min(menuPage, maxPage);
        int columnWidth = (w - 4) / columns;
        for (int i = 0; i < perPage && i + menuPage * perPage < actions.size(); i++) {
            StaffAction choice = actions.get(i + menuPage * perPage);
            button(x + i % columns * (columnWidth + 4), 60 + i / columns * 24, columnWidth,
                    choice.label, () -> choose(choice));
        }
        arrows(menuPage, maxPage, p -> menuPage = p);
    }

    private void choose(StaffAction choice) {
        action = choice;
        // Fills draft with one empty string per field so form can read and write it by index.
        draft = new ArrayList<>(Collections.nCopies(choice.fields.size(), ""));
        result = null;
        review = null;
        status = "";
        page = 0;
        method_41843();
    }

    private void form() {
        for (int i = 0; i < action.fields.size(); i++) {
            StaffAction.Field field = action.fields.get(i);
            // Inputs sit 40 pixels apart; method_25394 draws each field label 13 pixels above its
            // input.
            class_342 input = method_37063(new class_342(field_22793, x, 78 + i * 40, w, 20,
                    class_2561.method_43470(field.label)));
            input.method_1880(field.limit);
            // The input starts from draft, so typed text survives each method_41843 rebuild.
            input.method_1852(draft.get(i));
            input.method_47404(class_2561.method_43470(field.label));
            if (field == StaffAction.Field.ROLE) {
                // Role level 3 is shown the longer list of role choices in the tooltip.
                String choices = StaffAction.level(access.role()) == 3
                        ? "ascend, admin, mod, creator, tester, vip, supporter, none"
                        : "mod, creator, tester, vip, supporter, none";
                input.method_47400(class_7919.method_47407(class_2561.method_43470(choices)));
            }
            if (field == StaffAction.Field.BADGE) {
                input.method_47400(class_7919.method_47407(class_2561.method_43470(
                        "Zum Beispiel bugjaeger oder uebersetzer")));
            }
            // A copy of i is needed for the listener, which writes each change back into draft.
            int index = i;
            input.method_1863(value -> draft.set(index, value));
        }
        // The label depends on whether the action changes something; both run prepare.
        submitButton = button(x, field_22790 - 76, w, action.changes ? "Änderung prüfen" : "Vom Server abrufen",
                this::prepare);
        submitButton.field_22763 = !client.staff().busy();
    }

    private void prepare() {
        // Does nothing when access changed since it was cached or a request is still running.
        if (!access.equals(client.staff().access()) || client.staff().busy()) return;
        try {
            // prepare throws IllegalArgumentException on invalid input, and its message becomes
            // the status line.
            List<String> values = action.prepare(access.role(), draft);
            // Changing actions go to the review page; read-only ones are sent straight away.
            if (action.changes) {
                review = values;
                status = "";
                page = 0;
                method_41843();
            } else send(values);
        } catch (IllegalArgumentException invalid) {
            status = invalid.getMessage();
        }
    }

    private void confirmation() {
        ArrayList<String> details = new ArrayList<>();
        // Pairs each field label with its prepared value by position.
        for (int i = 0; i < action.fields.size(); i++) {
            details.add(action.fields.get(i).label + " · " + review.get(i));
        }
        display = wrap(details);
        // Two fewer lines than default leave room for the paging row at field_22790 - 80.
        rows = Math.max(1, (field_22790 - 147) / 14);
        int maxPage = Math.max(0, (display.size() - 1) / rows);
        page = Math.min(page, maxPage);
        button(x, field_22790 - 54, (w - 4) / 2, "Bearbeiten", () -> {
            review = null;
            page = 0;
            method_41843();
        });
        submitButton = button(x + (w + 4) / 2, field_22790 - 54, (w - 4) / 2,
                "Änderung absenden", () -> { if (review != null) send(review); });
        // Sending needs the last page of details to be reached; method_25393 keeps this same rule.
        submitButton.field_22763 = page == maxPage && !client.staff().busy();
        if (maxPage > 0) pageButtons(field_22790 - 80, page, maxPage, p -> page = p);
    }

    private void send(List<String> values) {
        if (!access.equals(client.staff().access()) || client.staff().busy()) return;
        // The action is captured before any later change to the field.
        StaffAction chosen = action;
        review = null;
        // A fresh placeholder marks this request; the callback compares by identity, so a reply to
        // a request that was left or replaced does not overwrite newer state.
        StaffConnection.Result pending = new StaffConnection.Result("Anfrage läuft", List.of(), "");
        result = pending;
        page = 0;
        client.staff().submit(access, chosen, values, reply -> {
            // The reply is applied only while this screen is still field_1755 of field_22787 and
            // result still holds this request's placeholder.
            if (field_22787.field_1755 == this && result == pending) {
                result = reply;
                status = reply.status();
                method_41843();
            }
        });
        // Rebuilds at once so the pending placeholder is shown while the reply is outstanding.
        method_41843();
    }

    private void showResult() {
        display = wrap(result.lines());
        int maxPage = Math.max(0, (display.size() - 1) / rows);
        page = Math.min(page, maxPage);
        arrows(page, maxPage, p -> page = p);
        // The copy button appears only when the reply carries copy text.
        if (!result.copyText().isEmpty()) {
            button(x + 50, field_22790 - 54, w - 100, "Showcase-Text kopieren", () -> {
                // Copying is skipped when access changed after the reply arrived.
                if (access.equals(client.staff().access())) {
                    field_22787.field_1774.method_1455(result.copyText());
                    status = "Vorlage kopiert";
                }
            });
        }
    }

    private List<class_5481> wrap(List<String> lines) {
        ArrayList<class_5481> wrapped = new ArrayList<>();
        for (String line : lines) wrapped.addAll(field_22793.method_1728(
                class_2561.method_43470(line), w));
        // Returns an immutable copy of the wrapped lines.
        return List.copyOf(wrapped);
    }

    private void arrows(int current, int max, IntConsumer set) {
        // Paging buttons appear only when there is more than one page.
        if (max > 0) pageButtons(field_22790 - 54, current, max, set);
    }
    private void pageButtons(int y, int current, int max, IntConsumer set) {
        // current is captured at build time, so each click moves exactly one page from it.
        button(x, y, 46, "←", () -> { set.accept(current - 1); method_41843(); }).field_22763 = current > 0;
        button(x + w - 46, y, 46, "→", () -> { set.accept(current + 1); method_41843(); }).field_22763 = current < max;
    }

    private AscendButton button(int bx, int y, int size, String text, Runnable action) {
        return method_37063(new AscendButton(bx, y, size, 20, class_2561.method_43470(text), b -> action.run()));
    }
    @Override
    public void method_25393() {
        StaffConnection.Access current = client.staff().access();
        // On any access change the screen drops the action, draft, review and result and returns
        // to the menu.
        if (!current.equals(access)) {
            access = current;
            action = null;
            review = null;
            result = null;
            draft = List.of();
            menuPage = 0;
            page = 0;
            status = "";
            method_41843();
        }
        if (submitButton != null) {
            // Outside review this reduces to not busy; during review the last page must be shown,
            // using the current display and rows.
            boolean reviewed = review == null || page == Math.max(
                    0, (display.size() - 1) / rows);
            submitButton.field_22763 = reviewed && !client.staff().busy();
        }
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float dt) {
        g.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        // With a stale access only the background is drawn until method_25393 resets the state.
        if (!access.equals(client.staff().access())) return;
        text(g, action == null ? "Ascend-Staff" : action.label, 18, MenuTheme.TEXT);
        text(g, review != null ? "Bitte Ziel und Eingaben prüfen" : Roles.label(access.role(), false),
                38, MenuTheme.DESC);
        if (action != null && review == null && result == null) {
            for (int i = 0; i < action.fields.size(); i++) {
                text(g, action.fields.get(i).label, 65 + i * 40, MenuTheme.DESC);
            }
        }
        for (int i = 0; i < rows && page * rows + i < display.size(); i++) {
            g.method_51430(field_22793, display.get(page * rows + i), x, 60 + i * 14, MenuTheme.TEXT, false);
        }
        // A local status takes precedence; otherwise the result's own status is shown.
        String message = status.isEmpty() && result != null ? result.status() : status;
        if (review == null) {
            // The form view places the message at field_22790 - 48, the other views at field_22790
            // - 65; during review it is hidden.
            text(g, message, field_22790 - (action != null && result == null ? 48 : 65), MenuTheme.DESC);
        }
        super.method_25394(g, mx, my, dt);
    }

    private void text(class_332 g, String text, int y, int color) {
        g.method_51433(field_22793, field_22793.method_27523(text, w), x, y, color, false);
    }

    @Override
    public void method_25419() {
        // Closing leaves the screen only from the menu; from an action it returns to the menu.
        if (action == null) field_22787.method_1507(back);
        else {
            action = null;
            review = null;
            result = null;
            status = "";
            page = 0;
            method_41843();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
