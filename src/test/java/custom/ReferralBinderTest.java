/*
 * Runs ReferralBinder against StubServer, whose bind answer names a referrer only for device ids
 * listed in its referrals data. setUp starts the server, which stays up for the whole JVM, and
 * takes a fresh app. Each test sets the device id before tryBind and then polls isBound until
 * binding has finished.
 */
package custom;

import static custom.AppHarness.await;
import static custom.AppHarness.count;
import static custom.AppHarness.server;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferralBinderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        server();
        app = AppHarness.freshApp();
    }

    @Test
    public void listedDeviceIsBoundToItsReferrerOnce() throws Exception {
        AppHarness.setDeviceId("device-referred-1");
        ReferralBinder.tryBind(app);
        await(() -> ReferralBinder.isBound(app));
        assertEquals("referrer-42", ReferralBinder.getReferrerId(app));

        // StubServer logs every request as method and path, so an unchanged count after running
        // BindTask directly shows that a bound device sends no second bind request.
        long binds = count("POST /api/referral/bind");
        new ReferralBinder.BindTask(app).run();
        assertEquals(binds, count("POST /api/referral/bind"));
    }

    @Test
    public void unlistedDeviceIsStoredAsTriedWithoutReferrer() throws Exception {
        AppHarness.setDeviceId("device-nobody-sent");
        ReferralBinder.tryBind(app);
        await(() -> ReferralBinder.isBound(app));
        // An unlisted device still counts as bound, and its referrer reads back as an empty
        // string, not null.
        assertEquals("", ReferralBinder.getReferrerId(app));
    }
}
