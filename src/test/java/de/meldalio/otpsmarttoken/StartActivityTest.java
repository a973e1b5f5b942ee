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
}
