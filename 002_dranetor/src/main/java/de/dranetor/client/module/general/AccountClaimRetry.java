package de.dranetor.client.module.general;

/** Limits claim attempts per owner: again after 30 s, or after 10 minutes once verified. */
final class AccountClaimRetry {
    private String identity = "";
    private long next;

    /**
     * A new owner may try at once; the same owner must wait until next.
     */
    boolean begin(String owner, long now) {
        if (identity.equals(owner) && now < next) return false;
        identity = owner;
        next = now + 30_000L;
        return true;
    }

    void verified(String owner, long now) {
        if (identity.equals(owner)) next = now + 600_000L;
    }
}
