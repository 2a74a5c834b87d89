/*
 * Drives the anticheat page through one connection's request cycle. Callers call connect, then ask
 * requestStatus, requestAlerts or requestApply for a Request to send (null means refused), call
 * tick with a nanosecond clock, and pass replies to accept. Every request goes through begin,
 * which records the single pending request and its start time; tick, accept and sendFailed clear
 * it. The draft, the config it came from and that config's revision are always set together by
 * adopt, and notice holds the message for the latest outcome.
 */
package de.dranetor.client.serverac;

import de.dranetor.anticheat.AcProtocol;
import de.dranetor.anticheat.AcProtocol.Config;
import de.dranetor.anticheat.AcProtocol.Request;
import de.dranetor.anticheat.AcProtocol.Snapshot;

/** Pure state machine for the native anticheat feature page, kept separate
    from widgets and Minecraft. One request is admitted at a time; a dirty
    draft survives a read-only refresh but cannot silently overwrite a newer
    authoritative snapshot, and a v2 STATUS timeout permits exactly one v1
    compatibility probe (after which the page degrades to an explicit error). */
public final class ServerAcState {
    /**
     * Five seconds in nanoseconds, so every now value passed in must use the same nanosecond
     * clock.
     */
    public static final long TIMEOUT_NANOS = 5_000_000_000L;
    /**
     * Twelve seconds after the last accepted reply, tick turns CONNECTED into STALE, and canEdit
     * and canAlerts then refuse until a new reply arrives.
     */
    public static final long FRESH_NANOS = 12_000_000_000L;

    public enum Phase { OFFLINE, WAITING, UNAVAILABLE, CONNECTED, STALE, ERROR }
    public enum Notice { NONE, SAVED, ALERTS_SAVED, TIMEOUT, DENIED, INVALID, CONFLICT, ERROR, THROTTLED }

    private Phase phase = Phase.OFFLINE;
    private Notice notice = Notice.NONE;
    private Snapshot snapshot;
    private Config draft;
    /**
     * dirty() compares the draft to this with equals, so an edit that restores the original values
     * counts as clean.
     */
    private Config draftBase;
    private Request pending;
    private long sequence;
    private long pendingSince;
    private long receivedAt;
    /**
     * Revision of the snapshot the draft was copied from; APPLY sends it, and accept compares it
     * with the reply's revision to detect a conflict.
     */
    private long draftRevision;
    private boolean conflict;
    /**
     * Version stamped on new requests; tick lowers it to 1 for the legacy probe and disconnect
     * restores 2.
     */
    private int protocolVersion = 2;
    private boolean legacyAttempted;
    private boolean fallbackPending;
    /**
     * sendFailed and invalidResponse clear this, so after either one the v1 probe can no longer
     * happen on this connection.
     */
    private boolean fallbackAllowed = true;

    /**
     * Resetting first means a reconnect starts with no snapshot, draft or pending request;
     * sequence is not reset, so request ids keep rising across reconnects.
     */
    public void connect() { disconnect(); phase = Phase.WAITING; }
    public void disconnect() {
        phase = Phase.OFFLINE; notice = Notice.NONE; snapshot = null;
        draft = null; draftBase = null; pending = null; draftRevision = 0;
        conflict = false; protocolVersion = 2;
        fallbackPending = false; legacyAttempted = false; fallbackAllowed = true;
    }

    public Phase phase() { return phase; }
    public Notice notice() { return notice; }
    public Snapshot snapshot() { return snapshot; }
    public Config draft() { return draft; }
    public Request pending() { return pending; }
    public boolean dirty() { return draft != null && !draft.equals(draftBase); }
    public boolean conflict() { return conflict; }
    public boolean connected() { return phase != Phase.OFFLINE; }
    public boolean fresh() { return phase == Phase.CONNECTED; }
    public boolean adminVisible() { return snapshot != null && snapshot.admin; }
    public boolean canEdit() { return fresh() && adminVisible() && !writing() && !conflict; }
    public boolean canApply() { return canEdit() && pending == null && dirty(); }
    /**
     * Reading snapshot is safe here because CONNECTED is only set in accept, in the same step that
     * stores a snapshot.
     */
    public boolean canAlerts() { return fresh() && snapshot.alertsPermission && pending == null; }
    /**
     * A pending STATUS read does not block editing; only an outstanding ALERTS or APPLY counts as
     * a write.
     */
    public boolean writing() { return pending != null && pending.kind != AcProtocol.Kind.STATUS; }
    public boolean extendedSupported() { return snapshot != null && snapshot.protocolVersion >= 2; }
    /** A v2 STATUS timed out before any snapshot existed. At most one probe
        using the legacy v1 packet shape is allowed per connection. */
    public boolean needsLegacyFallback() { return fallbackPending && pending == null && connected(); }

    /**
     * Example: a request begun at now=0 times out at a tick with now=5_000_000_000. The first v2
     * STATUS sent while WAITING, with no snapshot yet, switches to v1 and returns without a
     * notice, so needsLegacyFallback prompts one more requestStatus. Any other timeout shows
     * TIMEOUT and becomes UNAVAILABLE, or STALE if a snapshot exists.
     */
    public void tick(long now) {
        if (pending != null && now - pendingSince >= TIMEOUT_NANOS) {
            if (snapshot == null && pending.kind == AcProtocol.Kind.STATUS
                    && pending.protocolVersion == 2 && phase == Phase.WAITING
                    && fallbackAllowed && !legacyAttempted) {
                pending = null; protocolVersion = 1;
                fallbackPending = true; legacyAttempted = true; notice = Notice.NONE; return;
            }
            pending = null; notice = Notice.TIMEOUT;
            phase = snapshot == null ? Phase.UNAVAILABLE : Phase.STALE;
        } else if (fresh() && now - receivedAt >= FRESH_NANOS) phase = Phase.STALE;
    }

    public Request requestStatus(long now) {
        // Refusing while a request is pending keeps status polls from overlapping a write.
        if (!connected() || pending != null) return null;
        if (snapshot == null) phase = Phase.WAITING;
        // Clearing the flag here makes the legacy probe a single request.
        fallbackPending = false;
        return begin(Request.status(nextId(), protocolVersion), now);
    }

    public Request requestAlerts(boolean enabled, long now) {
        // A toggle to the value the server already reports is refused as well.
        if (!canAlerts() || enabled == snapshot.alertsEnabled) return null;
        return begin(Request.alerts(nextId(), enabled, protocolVersion), now);
    }

    public Request requestApply(long now) {
        if (!canApply()) return null;
        // If validate throws, begin is never reached and nothing becomes pending.
        draft.validate();
        return begin(Request.apply(nextId(), draftRevision, draft, protocolVersion), now);
    }

    private long nextId() {
        // Ids start at 1 because sequence starts at 0 and is incremented before use, and they
        // never wrap.
        if (sequence == Long.MAX_VALUE) throw new IllegalStateException("Request IDs exhausted");
        return ++sequence;
    }

    private Request begin(Request request, long now) {
        pending = request; pendingSince = now;
        // A STATUS poll keeps the current notice, so a background refresh does not erase SAVED;
        // writes clear it.
        if (request.kind != AcProtocol.Kind.STATUS) notice = Notice.NONE;
        return request;
    }

    public void sendFailed() {
        fallbackPending = false; fallbackAllowed = false;
        pending = null; phase = Phase.ERROR; notice = Notice.ERROR;
    }
    public void invalidResponse() {
        fallbackPending = false; fallbackAllowed = false;
        // Only the phase and notice change here; the fallback is disabled even when the state is
        // offline.
        if (connected()) { phase = Phase.ERROR; notice = Notice.INVALID; }
    }

    /** Applies only the response matching the pending request. A successful
        APPLY adopts the server's echo; otherwise a dirty draft is kept and is
        flagged as a conflict when the server revision has moved. */
    public boolean accept(Snapshot response, long now) {
        // Ticking first means a reply that arrives after the timeout is dropped, because the
        // timeout cleared pending and the id check then fails.
        tick(now);
        if (!connected() || pending == null || response.requestId != pending.requestId) return false;
        if (response.protocolVersion != pending.protocolVersion) { invalidResponse(); return false; }
        AcProtocol.Kind kind = pending.kind;
        // Read before adopt below can replace the draft.
        boolean preserveDraft = dirty();
        pending = null; snapshot = response; receivedAt = now; phase = Phase.CONNECTED;
        if (!response.admin) {
            draft = null; draftBase = null; draftRevision = 0; conflict = false;
        } else if (preserveDraft && (kind != AcProtocol.Kind.APPLY || response.result != AcProtocol.Result.OK)) {
            // Example: a draft based on revision 4 and a STATUS reply at revision 5 sets conflict.
            // A dirty draft at an unchanged revision is kept without a conflict. A successful
            // APPLY goes to adopt, which clears it.
            if (draftRevision != response.revision) conflict = true;
        } else adopt();

        switch (response.result) {
            case OK:
                if (kind == AcProtocol.Kind.APPLY) notice = Notice.SAVED;
                else if (kind == AcProtocol.Kind.ALERTS) notice = Notice.ALERTS_SAVED;
                else if (notice == Notice.TIMEOUT || notice == Notice.ERROR
                        || notice == Notice.INVALID || notice == Notice.THROTTLED) notice = Notice.NONE;
                break;
            case DENIED: notice = Notice.DENIED; break;
            case INVALID: notice = Notice.INVALID; break;
            case CONFLICT: conflict = true; notice = Notice.CONFLICT; break;
            case THROTTLED: notice = Notice.THROTTLED; break;
            // Any result not listed above is treated as a hard error.
            default: phase = Phase.ERROR; notice = Notice.ERROR; break;
        }
        // A conflict overrides every other notice, including SAVED.
        if (conflict) notice = Notice.CONFLICT;
        return true;
    }

    public void edit(Config value) {
        // draftBase is left unchanged, so dirty() reports the edit.
        if (!canEdit() || value == null) return;
        value.validate(); draft = value; notice = Notice.NONE;
    }

    public void revert() {
        // Unlike edit, revert works during a conflict, and it is the path that clears one by
        // taking the current snapshot again.
        if (fresh() && adminVisible() && !writing()) { adopt(); notice = Notice.NONE; }
    }

    private void adopt() {
        // Needs a snapshot; every caller reaches this only after one is stored.
        draft = snapshot.config; draftBase = draft;
        draftRevision = snapshot.revision; conflict = false;
    }
}
