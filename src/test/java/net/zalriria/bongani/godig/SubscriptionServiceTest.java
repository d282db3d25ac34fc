/*
 * Robolectric tests of SubscriptionService, run against a local AppIdServer and checked through
 * the lines the GcmPubSub stub logs. Each test starts a new server and puts its URL in the api.url
 * system property, which is cleared after the test. register() queues the service through
 * startSendTokenAndAppId and then runs the queued intent by hand. The topic tests register first
 * so that the service has a token to send.
 */
package net.zalriria.bongani.godig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import example.api.AppIdServer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppIdServer server;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system pick a free port, and url() then reports the port actually bound.
        server = new AppIdServer(0);
        System.setProperty("api.url", server.url());
    }

    @After
    public void stopBackend() {
        server.stop();
        System.clearProperty("api.url");
    }

    private void register(String token) {
        SubscriptionService.startSendTokenAndAppId(app, token);
        // Robolectric only records a started service. Without this explicit run, the registration
        // would never reach the server.
        run(shadowOf(app).getNextStartedService());
    }

    private void run(Intent intent) {
        // handleIntent runs the service's intent handling on the test thread, so the backend call
        // and any log lines are finished when this returns.
        Robolectric.buildIntentService(SubscriptionService.class, intent).create().handleIntent();
    }

    private Intent topicIntent(String action, String key) {
        // The subscribe and unsubscribe tests pass only if these action and extra strings match
        // what SubscriptionService handles.
        return new Intent(app, SubscriptionService.class).setAction("net.example.app.services.action." + action)
                .putExtra("net.example.app.services.extra.PARAM1", key);
    }

    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void registrationStoresTokenUnderInstallationId() {
        register("token-1");
        // The id is read after registering, and getInstallationId returns the stored value, so it
        // is the same id the registration was filed under.
        assertEquals("token-1", server.token(InstallationId.getInstallationId(app)));
    }

    @Test
    public void secondRegistrationReplacesTokenUnderSameId() {
        register("token-1");
        register("token-2");
        // Both registrations use one installation id, so the second token overwrites the server's
        // entry rather than adding a new one.
        assertEquals("token-2", server.token(InstallationId.getInstallationId(app)));
    }

    @Test
    public void unreachableBackendLogsNullReply() {
        // With the server stopped, the POST gets no reply, and the service is expected to log that
        // instead of failing.
        server.stop();
        register("token-1");
        assertTrue(log("SubscriptionsService").contains("registerApp post response is null"));
    }

    @Test
    public void subscribeSendsDeviceTokenAndTopic() {
        register("token-1");
        run(topicIntent("SUBSCRIBE", "news"));
        // The key "news" must reach GcmPubSub as /topics/news, together with the last registered
        // token.
        assertEquals(List.of("subscribe token-1 /topics/news"), log("GcmPubSub"));
    }

    @Test
    public void unsubscribeSendsDeviceTokenAndTopic() {
        register("token-1");
        run(topicIntent("UNSUBSCRIBE", "news"));
        assertEquals(List.of("unsubscribe token-1 /topics/news"), log("GcmPubSub"));
    }

    @Test
    public void unregisteredDeviceSubscribesToNothing() {
        // Without a registration there is no token, so neither action may reach GcmPubSub.
        run(topicIntent("SUBSCRIBE", "news"));
        run(topicIntent("UNSUBSCRIBE", "news"));
        assertTrue(log("GcmPubSub").isEmpty());
    }

    @Test
    public void unknownActionDoesNothing() {
        run(topicIntent("OTHER", "news"));
        assertTrue(log("SubscriptionsService").isEmpty());
        assertTrue(log("GcmPubSub").isEmpty());
    }
}
