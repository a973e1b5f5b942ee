/*
 * Tests launch routing: a fresh install goes to activation, and an activated app whose stored
 * version is past the 1.2 migration goes to the PIN screen.
 */
package de.meldalio.otpsmarttoken;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: launch and routing. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void freshInstallRoutesToActivation() {
        Phone phone = new Phone();
        assertTrue(phone.launch() instanceof ActivationActivity);
    }

    /** Versions compare as numbers: 1.10 is past the 1.2 migration. */
    @Test
    public void updateFrom110GoesToPinNotToMigration() {
        // Activating under 1.10 stores that version, and the app then runs as 1.11 on restart.
        ActivationJobsTest.appVersion("1.10");
        new Phone().activate("1234", "12345678");
        ActivationJobsTest.appVersion("1.11");
        assertTrue(Phone.restart().top() instanceof PinActivity);
    }
}
