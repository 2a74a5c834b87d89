/*
 * Calls TesterBeta.check after WebServices.ensure and compares its status text word for word.
 * Version 9.47.319 must find a candidate and refuse it, while 9.48.0 must find none for 1.21.11.
 */
package de.dranetor.modern.social;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import webservices.WebServices;

/** The tester's beta check on the replacement of GitHub's releases: the newer prerelease is found and, unsigned by the project, refused. */
class TesterBetaServiceTest {
    @Test
    void theNewerPrereleaseIsRefusedWithoutTheProjectsSignature() throws Exception {
        WebServices.ensure();
        assertEquals("Beta-Kandidat abgelehnt · Signatur oder Minecraft-Version passt nicht", TesterBeta.check("9.47.319"));
        assertEquals("Kein neuer Beta-Kandidat für 1.21.11 gefunden", TesterBeta.check("9.48.0"));
    }
}
