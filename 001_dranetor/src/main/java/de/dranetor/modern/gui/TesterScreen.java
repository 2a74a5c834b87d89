/*
 * Runs a screen that either checks for a beta build or lets a tester write, preview, save and send
 * a report, choosing its layout from the cached staff access, the beta flag and whether a preview
 * exists. The draft layout edits the text and the flags for system info, session log and
 * screenshot, and preview() turns them into a TesterReport. review() then wraps that report into
 * pages, and save and send stay locked until the last page is shown. Every method_25393 call
 * compares the cached access with client.staff().access() and wipes all report state when they
 * differ. Send and beta check set pending until the staff callback arrives, and a callback is
 * dropped unless field_22787.field_1755 is still this screen.
 */
package de.dranetor.modern.gui;

import de.dranetor.client.gui.menu.MenuTheme;
import de.dranetor.modern.AscendClient;
import de.dranetor.modern.social.ReportScreenshot;
import de.dranetor.modern.social.StaffConnection;
import de.dranetor.modern.social.TesterReport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class TesterScreen extends class_437 {
    private final AscendClient client;
    private final class_437 parent;
    private final boolean beta;
    /**
     * Read once per screen from the "bwclient" mod container; orElseThrow makes construction fail
     * if that container is absent.
     */
    private final String version = FabricLoader.getInstance()
            .getModContainer("bwclient").orElseThrow()
            .getMetadata().getVersion().getFriendlyString();
    /**
     * Access snapshot, null until method_25426 first runs; activeAccess, method_25393 and
     * method_25394 compare it by equals against the live staff access.
     */
    private StaffConnection.Access access;
    private String draft;
    private String status = "";
    /**
     * pending spans a request until its callback; sent becomes true only when a send is accepted,
     * and it then keeps Bearbeiten and Bericht senden disabled.
     */
    private boolean systemInfo, includeLog, sent, pending;
    private ReportScreenshot screenshot;
    private TesterReport preview;
    private List<class_5481> lines = List.of();
    /**
     * x is the left margin, w the content width, page the zero-based preview page and rows the
     * wrapped lines shown per page.
     */
    private int x, w, page, rows;
    /**
     * The button whose enabled state refreshButtons drives: the beta check, or Bericht senden in
     * the review layout; null in the other layouts.
     */
    private AscendButton requestButton;

    public TesterScreen(AscendClient client, class_437 parent, boolean beta, String description) {
        super(class_2561.method_43470(beta ? "Ascend-Beta" : "Tester-Meldung"));
        this.client = client;
        this.parent = parent;
        this.beta = beta;
        // Keeps at most the first 250 characters, the same limit passed to method_1880 below; a
        // 300-character description is cut to 250.
        draft = description.substring(0, Math.min(description.length(), 250));
    }

    @Override
    protected void method_25426() {
        // The access is fetched only on the first build, so later builds keep the old snapshot and
        // method_25393 can notice a change.
        if (access == null) access = client.staff().access();
        // Centres a column up to 540 wide with at least 14 margin: at width 854, x = 157 and w =
        // 540; at 400, (400 - 540) / 2 is negative, so x = 14 and w = 372.
        x = Math.max(14, (field_22789 - 540) / 2);
        w = field_22789 - 2 * x;
        // Cleared on every build; only the review branch refills lines and only the beta and
        // review branches set requestButton again.
        lines = List.of();
        requestButton = null;
        // A role that is not allowed gets only the back button and the notice drawn in
        // method_25394.
        if (!TesterReport.allowed(access.role())) {
            // No draft controls are exposed to the unauthorised access state.
        } else if (beta) {
            requestButton = button(x, field_22790 - 76, w, "Beta prüfen", this::checkBeta);
        } else if (preview == null) {
            var input = method_37063(new class_342(field_22793, x, 66, w, 20, class_2561.method_43470("Problembeschreibung")));
            input.method_1880(250);
            input.method_1852(draft);
            input.method_47404(class_2561.method_43470("Was ist passiert?"));
            // Each edit is written to draft, which method_1852 above feeds into the input on the
            // next build, so the text persists across builds.
            input.method_1863(value -> draft = value);
            button(x, 94, w, "Java und Betriebssystem " + (systemInfo ? "anhängen" : "weglassen"), () -> {
                systemInfo = !systemInfo;
                method_41843();
            });
            // Two buttons share one row with a 4 gap: w = 540 gives 268 each, the second starting
            // at x + 272.
            var columns = (w - 4) / 2;
            button(x, 118, columns, "Sitzungslog · " + (includeLog ? "an" : "aus"), () -> {
                includeLog = !includeLog;
                method_41843();
            });
            button(x + columns + 4, 118, columns,
                    screenshot == null ? "F2-Screenshot wählen" : "Screenshot entfernen",
                    this::selectScreenshot);
            button(x, field_22790 - 76, w, "Vorschau öffnen", this::preview);
        } else {
            review();
        }
        // The back button is added in every layout, including the unauthorised one.
        button(x, field_22790 - 28, w, "Zurück", this::method_25419);
        refreshButtons();
    }

    private void selectScreenshot() {
        if (!activeAccess()) return;
        // A second press on the screenshot button removes the attached screenshot instead of
        // choosing one.
        if (screenshot != null) {
            screenshot = null;
            status = "";
            method_41843();
            return;
        }
        try {
            // Takes the newest image under the field_1697 path and hands it to
            // TesterScreenshotScreen, which calls attach only if the user confirms it.
            var selected = ReportScreenshot.newest(field_22787.field_1697.toPath());
            field_22787.method_1507(new TesterScreenshotScreen(this, selected));
        } catch (IOException | UncheckedIOException unavailable) {
            status = "Kein lesbares Spielbild gefunden · Screenshot mit F2 aufnehmen";
        }
    }

    /**
     * Package-private for TesterScreenshotScreen; access is checked again because it may have
     * changed while that screen was open.
     */
    void attach(ReportScreenshot selected) {
        if (!activeAccess()) return;
        screenshot = selected;
        status = "Screenshot für das lokale ZIP ausgewählt";
    }

    private void preview() {
        if (!activeAccess()) return;
        try {
            // prepare rejects an invalid draft with IllegalArgumentException, whose message
            // becomes the status; withAttachments reads the session log only when includeLog is
            // set.
            preview = TesterReport.prepare(draft, version, systemInfo).withAttachments(
                    field_22787.field_1697.toPath(), includeLog, screenshot);
            // A new preview always starts on its first page.
            page = 0;
            status = "";
            method_41843();
        } catch (IllegalArgumentException invalid) {
            status = invalid.getMessage();
        } catch (IOException unavailable) {
            status = "Sitzungslog nicht lesbar · Log abwählen oder erneut versuchen";
        }
    }

    private void review() {
        var wrapped = new ArrayList<class_5481>();
        // The limit -1 keeps trailing empty strings, so blank lines at the end survive; empty
        // lines are added as class_5481.field_26385 rather than wrapped.
        for (var line : preview.text().split("\n", -1)) {
            if (line.isEmpty()) wrapped.add(class_5481.field_26385);
            else wrapped.addAll(field_22793.method_1728(class_2561.method_43470(line), w));
        }
        lines = List.copyOf(wrapped);
        // Height minus 152 reserved pixels, at 12 per line and never below 1: a height of 480
        // gives 328 / 12 = 27 rows.
        rows = Math.max(1, (field_22790 - 152) / 12);
        // Zero-based index of the last page: 60 lines at 27 rows gives 59 / 27 = 2, so pages 0 to
        // 2.
        var last = (lines.size() - 1) / rows;
        // Clamps the page when a resize leaves fewer pages than before.
        page = Math.min(page, last);
        if (last > 0) {
            button(x, field_22790 - 96, 42, "←", () -> { page--; method_41843(); }).field_22763 = page > 0;
            button(x + w - 42, field_22790 - 96, 42, "→", () -> { page++; method_41843(); }).field_22763 = page < last;
        }
        var actionWidth = (w - 8) / 3;
        // Editing is locked while a send is pending or after one was accepted.
        button(x, field_22790 - 73, actionWidth, "Bearbeiten", () -> { preview = null; status = ""; method_41843(); })
                .field_22763 = !pending && !sent;
        // Saving the ZIP is enabled only on the last page, so the whole report must be paged
        // through first.
        button(x + actionWidth + 4, field_22790 - 73, actionWidth, "ZIP speichern", this::save).field_22763 = page == last;
        requestButton = button(x + 2 * (actionWidth + 4), field_22790 - 73, actionWidth, "Bericht senden", this::send);
    }

    private void save() {
        // Repeats the last-page rule here, since a click can arrive before button states are
        // refreshed.
        if (!activeAccess() || preview == null || page != (lines.size() - 1) / rows) return;
        try {
            var destination = field_22787.field_1697.toPath().resolve("ascend-reports");
            var file = preview.save(destination);
            status = "Gespeichert in ascend-reports/" + file.getFileName();
        } catch (IOException failure) {
            status = "ZIP konnte nicht gespeichert werden";
        }
    }

    private void send() {
        // The same conditions that refreshButtons uses, checked again before the request is made.
        if (!activeAccess() || pending || sent || preview == null || page != (lines.size() - 1) / rows) return;
        pending = true;
        status = "Bericht wird gesendet …";
        client.staff().report(access, preview, version, (accepted, reply) -> {
            // If another screen is current, the reply is dropped and this instance keeps pending
            // set.
            if (field_22787.field_1755 != this) return;
            pending = false;
            // An accepted send locks further edits and sends; a rejected one only clears pending,
            // so the report can be sent again.
            sent = accepted;
            status = reply;
            method_41843();
        });
        method_41843();
    }

    private void checkBeta() {
        if (!activeAccess() || pending) return;
        pending = true;
        status = "Suche signierte Vorabversion …";
        client.staff().beta(access, version, (accepted, reply) -> {
            if (field_22787.field_1755 != this) return;
            pending = false;
            status = reply;
            // Only button states are updated here; status is redrawn by method_25394 on every
            // frame.
            refreshButtons();
        });
        refreshButtons();
    }

    /**
     * True only while the snapshot still equals the live access and its role passes
     * TesterReport.allowed.
     */
    boolean activeAccess() {
        return access.equals(client.staff().access()) && TesterReport.allowed(access.role());
    }

    private void refreshButtons() {
        // The request button also waits for client.staff().busy() to be false; in beta mode the
        // page check is skipped.
        if (requestButton != null) requestButton.field_22763 = activeAccess() && !client.staff().busy()
                && !pending && !sent && (beta || page == (lines.size() - 1) / rows);
    }

    @Override
    public void method_25393() {
        // Any access change wipes draft, preview, attachments and flags, so nothing prepared under
        // one access is carried over to another.
        if (!access.equals(client.staff().access())) {
            access = client.staff().access();
            preview = null;
            status = "";
            draft = "";
            page = 0;
            screenshot = null;
            pending = false;
            sent = false;
            includeLog = false;
            systemInfo = false;
            method_41843();
        }
        refreshButtons();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(0, 0, field_22789, field_22790, MenuTheme.bg0);
        // Returns before super.method_25394, so a frame with a stale snapshot shows only the
        // background.
        if (!access.equals(client.staff().access())) return;
        text(graphics, method_25440().getString(), 15, MenuTheme.TEXT);
        if (!TesterReport.allowed(access.role())) {
            text(graphics, "Eine bestätigte Tester- oder Team-Rolle wird benötigt.", 40, MenuTheme.DESC);
        } else if (beta) {
            text(graphics, "Installiert · Ascend " + version + " für Minecraft 1.21.11", 42, MenuTheme.DESC);
            text(graphics, "Prüft GitHub und die Signatur der JAR. Installiert kein Update.", 60, MenuTheme.DESC);
        } else if (preview == null) {
            text(graphics, "Beschreibe, was passiert ist. Du kannst den Bericht vor dem Senden prüfen.", 43, MenuTheme.DESC);
            text(graphics, "Log gefiltert · Screenshot nur im lokalen ZIP", 142, MenuTheme.DESC);
        } else {
            text(graphics, preview.screenshot() == null
                    ? "Berichtsvorschau · Versand an den Ascend-Support"
                    : "Berichtsvorschau · Screenshot nur im ZIP", 35, MenuTheme.DESC);
            text(graphics, "Der Server ordnet den Versand deinem Minecraft-Konto zu.", 48, MenuTheme.DESC);
            for (var i = 0; i < rows && page * rows + i < lines.size(); i++)
                graphics.method_51430(field_22793, lines.get(page * rows + i), x, 64 + i * 12, MenuTheme.TEXT, false);
        }
        text(graphics, status, field_22790 - 45, MenuTheme.DESC);
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    private void text(class_332 graphics, String value, int y, int color) {
        graphics.method_51433(field_22793, field_22793.method_27523(value, w), x, y, color, false);
    }

    private AscendButton button(int bx, int y, int size, String label, Runnable action) {
        // Every button is 20 high, and its click handler ignores the button argument and runs the
        // given action.
        return method_37063(new AscendButton(bx, y, size, 20, class_2561.method_43470(label), ignored -> action.run()));
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    @Override
    public boolean method_25421() { return false; }
}
