/*
 * Checks a file's bytes against a Base64 ECDSA signature using the public key embedded in the
 * class, for update handling. A missing or blank signature and any failure during key setup,
 * reading or verifying all give false, and failures are logged.
 */
package de.dranetor.client.core;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Prüft Release-Signaturen gegen einen fest im Code hinterlegten öffentlichen Schlüssel.
 */
public final class ReleaseSignature {
    /** ASN.1-DER-SubjectPublicKeyInfo eines ECDSA-P256-Prüfschlüssels in Base64. */
    public static final String KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAErv5MHRSAGCdRqFrjfeWmtQ5WwQyh0UyOZjFkPObmgQ8DxfdQXm95ekjT4EFQs3Ji3pSJK6CEOzXJ4gZj2rnfvQ==";

    private ReleaseSignature() {
    }

    /** Prüft eine ECDSA/SHA-256-Signatur. Ohne Signatur oder bei Fehlern ist das Ergebnis {@code false}. */
    public static boolean valid(File file, String signatureBase64) {
        // A blank or whitespace-only signature is rejected before any key or file work is done.
        if (signatureBase64 == null || signatureBase64.trim().isEmpty()) {
            return false;
        }
        try {
            // The key is decoded from its X.509 SubjectPublicKeyInfo form again on every call.
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(KEY)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            // The file is streamed in 64 KiB chunks, so large files are never held in memory
            // whole.
            try (InputStream in = Files.newInputStream(file.toPath())) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    verifier.update(buffer, 0, n);
                }
            }
            // The signature is trimmed here too, matching the emptiness check above.
            return verifier.verify(Base64.getDecoder().decode(signatureBase64.trim()));
        } catch (Exception e) {
            // Bad Base64, an unreadable file or a malformed signature all end here and count as
            // invalid.
            BwLog.LOG.warn("Updates: Signatur nicht prüfbar: " + e);
            return false;
        }
    }
}
