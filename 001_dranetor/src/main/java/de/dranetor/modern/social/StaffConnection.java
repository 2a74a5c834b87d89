/*
 * Runs staff actions, tester reports and beta checks on a single daemon worker thread, one request
 * at a time. Each call carries an Access snapshot of the friends session epoch and confirmed role.
 * The snapshot is checked before the request and again after the account lookup for staff actions
 * and reports. A final check happens when the reply comes back through mc.execute, and a reply for
 * a changed snapshot is dropped without calling done.
 */
package de.dranetor.modern.social;

import com.google.gson.JsonObject;

import de.dranetor.modern.AscendClient;
import de.dranetor.modern.core.JsonStore;
import de.dranetor.modern.sync.CosmeticSync;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_310;

public final class StaffConnection implements AutoCloseable {
    private final AscendClient client;

    public record Access(long epoch, String role) {}
    public record Result(String status, List<String> lines, String copyText) {}

    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Ascend-Staff");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set when a request starts and cleared in the task handed to mc.execute when it ends. While
     * it is true, new requests are refused.
     */
    private boolean busy;

    public StaffConnection(AscendClient client) {
        this.client = client;
    }

    public Access access() {
        return new Access(client.friends().session().epoch(), client.friends().confirmedRole());
    }

    public boolean busy() {
        return busy;
    }

    public void submit(Access expected, StaffAction action, List<String> fields,
                       Consumer<Result> done) {
        if (!expected.equals(access()) || !action.allowed(expected.role())) {
            done.accept(new Result("Staff-Sitzung erneut bestätigen", List.of(), ""));
            return;
        }
        // If the ascend.smokeTest or ascend.quietTest system property is true, nothing is sent.
        if (busy || Boolean.getBoolean("ascend.smokeTest")
                || Boolean.getBoolean("ascend.quietTest")) {
            done.accept(new Result(busy ? "Eine Anfrage läuft bereits" : "Isolierter Testbetrieb",
                    List.of(), ""));
            return;
        }
        class_310 mc = class_310.method_1551();
        CosmeticSync.Account account;
        JsonObject body;
        // A validation error, a failed account lookup or a changed session all end in one message
        // before busy is set, so nothing is queued.
        try {
            account = client.sync().account(mc);
            if (!expected.equals(access()))
                throw new IllegalArgumentException("Verbindung gewechselt");
            body = action.body(action.prepare(expected.role(), fields));
        } catch (RuntimeException invalid) {
            done.accept(new Result("Staff-Verbindung oder Eingaben prüfen", List.of(), ""));
            return;
        }
        body.addProperty("uuid", account.uuid());
        body.addProperty("token", account.token());
        busy = true;
        worker.execute(() -> {
            JsonObject response = null;
            // Any transport exception is swallowed and leaves response null, which the reply task
            // reports.
            try {
                response = account.transport().post(action.path(), body);
            } catch (Exception ignored) {
            }
            JsonObject reply = response;
            mc.execute(() -> {
                busy = false;
                if (!expected.equals(access())) return;
                // With no reply, a state-changing action may still have been applied on the
                // server, so it gets the result-unknown message instead of a plain failure.
                if (reply == null) {
                    done.accept(new Result(action.changes
                            ? "Ergebnis unbekannt · Serverzustand prüfen"
                            : "Staff-Abfrage fehlgeschlagen", List.of(), ""));
                    return;
                }
                // An error value of "role" means the server refused the staff role, and the
                // friends connection is invalidated before reporting.
                if ("role".equals(JsonStore.text(reply, "error", ""))) {
                    client.friends().invalidate();
                    done.accept(new Result("Server hat die Staff-Rolle abgelehnt",
                            List.of(), ""));
                    return;
                }
                // Successful changes trigger a friends refresh before StaffResult.read builds the
                // result.
                if (action.changes) client.friends().refresh();
                done.accept(StaffResult.read(action, reply));
            });
        });
    }

    /**
     * Sends the reviewed report bytes with the version. A false return from the transport gives
     * the rate-limit text, and an exception gives the unconfirmed-send text.
     */
    public void report(Access expected, TesterReport reviewed, String version,
                       BiConsumer<Boolean, String> done) {
        if (!testerReady(expected, done)) return;
        class_310 mc = class_310.method_1551();
        CosmeticSync.Account account;
        try {
            account = client.sync().account(mc);
            if (!expected.equals(access()))
                throw new IllegalStateException("Verbindung gewechselt");
        } catch (RuntimeException invalid) {
            done.accept(false, "Freunde-Verbindung prüfen");
            return;
        }
        runTester(expected, () -> {
            boolean accepted = account.transport().report(reviewed.bytes(), version);
            return new TesterReply(accepted, accepted
                    ? "Bericht vom Server angenommen"
                    : "Der Server erlaubt eine Meldung je zehn Minuten");
        }, "Versand nicht bestätigt · bitte vor einer Wiederholung prüfen", done);
    }

    /**
     * TesterBeta.check runs on the worker, and its text is always passed as accepted. Only an
     * exception produces the failure text.
     */
    public void beta(Access expected, String version, BiConsumer<Boolean, String> done) {
        if (!testerReady(expected, done)) return;
        runTester(expected, () -> new TesterReply(true, TesterBeta.check(version)),
                "Beta-Prüfung fehlgeschlagen", done);
    }

    /**
     * Uses the same session and busy checks as submit, but with TesterReport's role rule. When a
     * request must not start, it reports failure to done and returns false.
     */
    private boolean testerReady(Access expected, BiConsumer<Boolean, String> done) {
        if (!expected.equals(access()) || !TesterReport.allowed(expected.role())) {
            done.accept(false, "Tester-Sitzung erneut bestätigen");
            return false;
        }
        if (busy || Boolean.getBoolean("ascend.smokeTest")
                || Boolean.getBoolean("ascend.quietTest")) {
            done.accept(false, busy ? "Eine Anfrage läuft bereits" : "Isolierter Testbetrieb");
            return false;
        }
        return true;
    }

    private record TesterReply(boolean accepted, String status) {}

    /**
     * Sets busy on the calling thread, runs the request on the worker, and turns any exception
     * into (false, error).
     */
    private void runTester(Access expected, Callable<TesterReply> request,
                           String error, BiConsumer<Boolean, String> done) {
        class_310 mc = class_310.method_1551();
        busy = true;
        worker.execute(() -> {
            TesterReply result;
            try {
                result = request.call();
            } catch (Exception failure) {
                result = new TesterReply(false, error);
            }
            TesterReply reply = result;
            mc.execute(() -> {
                busy = false;
                if (expected.equals(access())) done.accept(reply.accepted(), reply.status());
            });
        });
    }

    @Override
    public void close() {
        // Interrupts a running request and drops any queued ones.
        worker.shutdownNow();
    }
}
