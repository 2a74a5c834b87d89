/*
 * Checks a file's bytes against a Base64 SHA256withECDSA signature using the public key in KEY. A
 * blank signature, an unreadable file, malformed Base64 or a key error all give false, and
 * exceptions are logged as a warning rather than thrown.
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

/** Verifies a file's signature with the public key compiled into the release. */
public final class ReleaseSignature {
    /**
     * Base64 text of an X.509-encoded EC public key, decoded on every call.
     */
    public static final String KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAErv5MHRSAGCdRqFrjfeWmtQ5WwQyh0UyOZjFkPObmgQ8DxfdQXm95ekjT4EFQs3Ji3pSJK6CEOzXJ4gZj2rnfvQ==";

    private ReleaseSignature() {}

    public static boolean valid(File file, String sig) {
        if (sig == null || sig.trim().isEmpty()) return false;
        try {
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(
                            Base64.getDecoder().decode(KEY)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            try (InputStream in = Files.newInputStream(file.toPath())) {
                byte[] buf = new byte[65536];
                // Streams the file in 64 KiB chunks; the loop ends when read() returns -1 at end
                // of file.
                for (int n; (n = in.read(buf)) > 0; ) verifier.update(buf, 0, n);
            }
            // The signature is trimmed before decoding, matching the blank check above.
            return verifier.verify(Base64.getDecoder().decode(sig.trim()));
        } catch (Exception e) {
            BwLog.LOG.warn("Updates: Signatur nicht prüfbar: " + e);
            return false;
        }
    }
}
