/*
 * Checks user identity flows through SelveDexFacade against the AnalyticsServer. It covers login
 * and logout stored in the data registry and posted to the profile endpoint, user properties with
 * prefixes and the property cap, live and deferred deeplinks delivered to listeners, device id
 * creation, and the erasure request that disables the SDK. It also checks the lookups on the
 * facade's value enums. Listener fields are set on the facade's static state, so each test that
 * sets one clears it in a finally block.
 */
package tallalix.app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.selvedex.facade.SelveDexFacade;

import io.selvedex.sdk.disabled.PushManager;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.storage.DataRegistryKey;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import model.DeeplinkEvent;
import model.DeferredDeeplinkEvent;
import stubs.analytics.AnalyticsServer;

/** Users, user properties, deeplinks, device id, forget-me and the value helpers. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUserTest extends AnalyticsFixture {

    static String storedUserId() {
        // Reads the user id straight from the core's data registry, null when none is stored.
        return SelveDexFacade.core.getDataRegistry().get(DataRegistryKey.STRING_USER_ID, (String) null);
    }

    @Test
    public void loginStoresTheUserAndReachesTheServerLogoutClearsIt() throws Exception {
        resume();
        // login stores the id at once; it and loginWithCallback each post to
        // /api/v1/users/profile, hence two requests.
        SelveDexFacade.login("alice");
        assertEquals("alice", storedUserId());
        AtomicReference<Result<Response>> answer = new AtomicReference<>();
        SelveDexFacade.loginWithCallback("bob", answer::set);
        waitFor("login answer", () -> answer.get() != null);
        assertTrue(answer.get().isSuccess());
        List<AnalyticsServer.Request> logins = server.requests("/api/v1/users/profile");
        assertEquals(2, logins.size());
        assertEquals("login", logins.get(1).json().getString("action"));
        assertEquals("bob", logins.get(1).json().getString("user_id"));

        AtomicReference<Result<Response>> refused = new AtomicReference<>();
        // Null and blank ids fail synchronously with an error message and leave the stored user as
        // it was.
        SelveDexFacade.loginWithCallback(null, refused::set);
        assertEquals("userId is null", message(refused.get()));
        SelveDexFacade.loginWithCallback("  ", refused::set);
        assertEquals("userId is empty", message(refused.get()));
        assertEquals("bob", storedUserId());

        AtomicReference<Result<Response>> out = new AtomicReference<>();
        // Logout clears the stored id before the server answers, and the third profile request
        // carries action logout.
        SelveDexFacade.logoutWithCallback(out::set);
        assertNull(storedUserId());
        waitFor("logout answer", () -> out.get() != null);
        assertTrue(out.get().isSuccess());
        assertEquals("logout", server.requests("/api/v1/users/profile").get(2).json().getString("action"));
    }

    @Test
    public void userPropertiesGetReservedPrefixesAreLimitedAndReachTheServer() throws Exception {
        resume();
        // user_id and gender get the c: prefix, Level becomes level, and setAge sends abx:age, so
        // the dispatcher holds four properties afterwards.
        SelveDexFacade.UserProperties props = new SelveDexFacade.UserProperties()
                .put("user_id", "u1").put("Level", 3).put("gender", "f");
        assertEquals("u1", props.properties.getString("c:user_id"));
        SelveDexFacade.saveUserProperties(props);
        SelveDexFacade.setAge(30);
        waitFor("two profile updates", () -> server.requests("/api/v1/users/profile/update").size() == 2);
        JSONObject first = server.requests("/api/v1/users/profile/update").get(0).json().getJSONObject("properties");
        assertEquals("string:u1", first.getString("c:user_id"));
        assertEquals("long:3", first.getString("level"));
        assertEquals("string:f", first.getString("c:gender"));
        assertEquals("long:30", server.requests("/api/v1/users/profile/update").get(1).json()
                .getJSONObject("properties").getString("abx:age"));
        assertEquals(4, dispatcher().getUserProperties().properties.size());

        // the limit counts the properties already held
        int max = SelveDexFacade.core.getMaxPropertyKeys();
        SelveDexFacade.UserProperties many = new SelveDexFacade.UserProperties();
        // Adding max new keys on top of the four already held would pass the cap, yet after
        // draining the dispatcher holds exactly max.
        for (int i = 0; i < max; i++) many.put("p" + i, i);
        SelveDexFacade.saveUserProperties(many);
        drain();
        assertEquals(max, dispatcher().getUserProperties().properties.size());
    }

    @Test
    public void deeplinksReachTheListenersOnceTheFirstOpenIsPast() {
        AtomicReference<String> url = new AtomicReference<>();
        AtomicReference<DeeplinkEvent> event = new AtomicReference<>();
        SelveDexFacade.setDeeplinkListener(url::set);
        SelveDexFacade.deeplinkEventListener = event::set;
        try {
            // handleDeeplink gets the resumed activity. The URL listener receives the decoded
            // string, with %20 turned into a space, while DeeplinkEvent keeps the encoded form.
            SelveDexFacade.handleDeeplink(resume(new Intent(Intent.ACTION_VIEW, Uri.parse("app://item/7?name=red%20shoe"))));
            waitFor("deeplink", () -> event.get() != null && url.get() != null);
            assertEquals("app://item/7?name=red shoe", url.get());
            assertEquals("app://item/7?name=red%20shoe", event.get().deeplink);
        } finally {
            SelveDexFacade.setDeeplinkListener(null);
            SelveDexFacade.deeplinkEventListener = null;
        }
    }

    @Test
    public void theDeferredDeeplinkOfTheFirstOpenReachesAppAndTheListener() throws Exception {
        // The seeded answer for the deferred-deeplink endpoint is delivered on the first open, and
        // the request carries the device id.
        server.seed(new JSONObject().put("deferredDeeplink",
                new JSONObject().put("deeplink", "app://welcome").put("extra", new JSONObject().put("campaign", "c1"))));
        AtomicReference<DeferredDeeplinkEvent> event = new AtomicReference<>();
        SelveDexFacade.deferredDeeplinkListener = event::set;
        try {
            resume();
            waitFor("deferred deeplink", () -> event.get() != null);
        } finally {
            SelveDexFacade.deferredDeeplinkListener = null;
        }
        assertEquals("app://welcome", event.get().deeplink);
        assertEquals("c1", event.get().extra.getString("campaign"));
        assertEquals(SelveDexFacade.core.getDeviceId(),
                server.requests("/api/v6/deferred-deeplink2/YOUR_APP_KEY").get(0).json().getString("device_id"));
        boolean logged = false;
        // App.onValue logs under this tag at debug level, and the loop passes if any entry
        // matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Deferred Deeplink : ")) {
            logged |= item.type == Log.DEBUG && "app://welcome".equals(item.msg);
        }
        assertTrue("App.onValue logs the deferred deeplink", logged);
    }

    @Test
    public void theDeviceIdIsCreatedOnceAndEmptyBeforeInitialize() {
        String id = SelveDexFacade.getDeviceId();
        assertFalse(id.isEmpty());
        assertEquals(id, SelveDexFacade.getDeviceId());
        assertEquals(id, SelveDexFacade.core.getDataRegistry().get(DataRegistryKey.STRING_DEVICE_ID, ""));
        PushManager core = SelveDexFacade.core;
        // With the core nulled, getDeviceId returns an empty string; the core is restored in
        // finally so later tests still find it.
        SelveDexFacade.core = null;
        try {
            assertEquals("", SelveDexFacade.getDeviceId());
        } finally {
            SelveDexFacade.core = core;
        }
    }

    @Test
    public void forgetMeSendsTheRequestDisablesTheSdkAndStopsEvents() throws Exception {
        resume();
        assertFalse(SelveDexFacade.isSdkDisabled());
        SelveDexFacade.forgetMe(RuntimeEnvironment.getApplication());
        // The erasure request names the device id as its identity. Once isSdkDisabled is true,
        // custom and abx events are dropped, and nothing reaches the server even after flushAll.
        waitFor("disabled", SelveDexFacade::isSdkDisabled);
        JSONObject request = server.requests("/api/opengdpr_requests").get(0).json();
        assertEquals("erasure", request.getString("subject_request_type"));
        assertEquals(SelveDexFacade.getDeviceId(), request.getJSONArray("subject_identities").getJSONObject(0).getString("identity_value"));

        SelveDexFacade.logCustomEvent("after_forget");
        SelveDexFacade.logAbxEvent("abx_after_forget", null);
        flushAll();
        assertTrue(events("after_forget").isEmpty());
        assertTrue(events("abx_after_forget").isEmpty());
    }

    @Test
    public void valueHelpersAnswerAsDocumented() {
        // A known share platform matches by its lower-case value; an unknown name yields an
        // instance that keeps that name and is not the OTHER constant.
        assertSame(SelveDexFacade.SharePlatform.FACEBOOK, SelveDexFacade.SharePlatform.fromValue("facebook"));
        SelveDexFacade.SharePlatform other = SelveDexFacade.SharePlatform.fromValue("MySpace");
        assertEquals("MySpace", other.getName());
        assertFalse(other == SelveDexFacade.SharePlatform.OTHER);
        // PaymentMethod falls back to OTHER for unknown values.
        assertSame(SelveDexFacade.PaymentMethod.BANK_TRANSFER, SelveDexFacade.PaymentMethod.fromValue("banktransfer"));
        assertSame(SelveDexFacade.PaymentMethod.OTHER, SelveDexFacade.PaymentMethod.fromValue("cash"));
        // fromString accepts a lower-case currency code; a bare country code yields an entry whose
        // country and currency codes are both US.
        assertSame(SelveDexFacade.CountryCurrency.USA, SelveDexFacade.CountryCurrency.fromString("usd"));
        SelveDexFacade.CountryCurrency us = SelveDexFacade.CountryCurrency.fromString("US");
        assertEquals("US", us.countryCode);
        assertEquals("US", us.currencyCode);
        // LoginProvider maps 10 to OTHER, and IdentityProvider maps 11 to OTHER while 13 is known.
        assertSame(SelveDexFacade.LoginProvider.WECHAT, SelveDexFacade.LoginProvider.fromCode(9));
        assertSame(SelveDexFacade.LoginProvider.OTHER, SelveDexFacade.LoginProvider.fromCode(10));
        assertSame(SelveDexFacade.IdentityProvider.APPLE_ID, SelveDexFacade.IdentityProvider.fromCode(13));
        assertSame(SelveDexFacade.IdentityProvider.OTHER, SelveDexFacade.IdentityProvider.fromCode(11));
    }
}
