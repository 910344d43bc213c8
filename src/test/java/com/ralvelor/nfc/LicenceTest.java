/*
 * Starts the login activity and calls TagReader.init against a licence server on a local port that
 * refuses registration. It then checks that every factory, the detector and both detection entry
 * points throw ReaderException. waitFor pumps the main looper while polling, because the
 * registration request and its answer are handled off the calling thread. The refusal checks after
 * the server block run with the server closed.
 */
package com.ralvelor.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralvelor.b.detect.CardTypeDetector;
import com.ralvelor.b.exception.ReaderException;
import com.ralvelor.b.ntag.NtagFactory;
import com.ralvelor.b.plusev1.PlusFactory;
import com.ralvelor.b.ultralight.UltralightFactory;
import com.ralvelor.desfire.DesFireFactory;
import com.ralvelor.mifare.MifareClassicTag;
import com.ralvelor.smartlock.demo.activities.LoginActivity;
import com.ralvelor.standin.LicenseServerStandIn;
import com.ralvelor.standin.MifareClassicStandIn;
import com.ralvelor.standin.ShadowIsoDepCard;
import com.ralvelor.standin.ShadowNfcATimeout;
import com.ralvelor.standin.ShadowTagTechnology;
import com.ralvelor.support.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/** TagReader.init registers with the licence server, which refuses: every card operation is then refused. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTagTechnology.class, ShadowNfcATimeout.class, ShadowIsoDepCard.class})
public class LicenceTest {
    // Exact message that detectTag and detectIntent must carry once registration has been refused.
    private static final String registrationFailed = "Registration failed. Please launch the application with valid "
            + "network(only once) to complete the registration process OR Invalid Taplinx package key. No further card operations are possible";

    /** The port of the licence server that the app's manifest names. */
    private static final int licencePort = 18443;

    // Polls up to 250 times, idling the main looper and sleeping 20 ms each time, so about five
    // seconds in all. The final assert fails if the condition is still false.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Only ReaderException counts as a refusal; any other exception propagates and fails the test.
    private static void assertRefused(Runnable operation) {
        try {
            operation.run();
            fail("the operation must be refused");
        } catch (ReaderException expected) {
        }
    }

    @Test
    public void theRefusingServerLeavesEveryCardOperationRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Try-with-resources closes the server when the block ends, before the refusal checks that
        // follow.
        try (LicenseServerStandIn server = new LicenseServerStandIn(licencePort)) {
            TagReader.getInstance().init(activity, "demo-package-key");
            // init returns before the server has answered, so nothing is registered yet.
            assertFalse(TagReader.getInstance().isRegistered());
            waitFor(() -> server.getRegistrations().size() == 1);
            // The request body must start with the package key followed by the androidId field.
            assertTrue(server.getRegistrations().get(0).startsWith("key=demo-package-key&androidId="));
            // Gives the refused answer time to be processed before checking that the state is
            // still unregistered.
            Thread.sleep(200);
            assertFalse(TagReader.getInstance().isRegistered());
            // once refused, init refuses at once
            assertRefused(() -> TagReader.getInstance().init(activity, "demo-package-key"));
        }

        // getInstance itself must throw, so no factory can be obtained once registration is
        // refused.
        assertRefused(DesFireFactory::getInstance);
        assertRefused(UltralightFactory::getInstance);
        assertRefused(NtagFactory::getInstance);
        assertRefused(PlusFactory::getInstance);
        assertRefused(CardTypeDetector::getInstance);
        MifareClassicStandIn classic = new MifareClassicStandIn(HexUtils.fromHexString("3A5B7C1D"), 0x08, new byte[16], 16);
        // MifareClassicTag.fromTag returns null instead of throwing.
        assertNull(MifareClassicTag.fromTag(classic.getTag()));
        try {
            TagReader.getInstance().detectTag(classic.getTag());
            fail("detection is refused");
        } catch (ReaderException e) {
            assertEquals(registrationFailed, e.getMessage());
        }
        try {
            TagReader.getInstance().detectIntent(classic.discovered());
            fail("detection is refused");
        } catch (ReaderException e) {
            assertEquals(registrationFailed, e.getMessage());
        }
    }
}
