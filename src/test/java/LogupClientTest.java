/*
 * Runs LogupClient and Subscription against an in-process LogupApiStub that is started once for
 * the whole class with gate "gate-1", secret "secret-1" and three logup tokens. The stub maps the
 * nth token to "actor-n" and "subscription-n" and keeps each db in memory across tests. Tests that
 * write use subscription-2 or subscription-3, so subscription-1 stays empty whatever order JUnit
 * runs them in.
 */
import clients.LogupClient;
import endpoints.Subscription;

import java.io.IOException;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class LogupClientTest {
    @BeforeClass
    public static void startLogupApiStub() throws IOException {
        // logup.api.url must carry an explicit port: without one getPort gives -1 and the stub's
        // InetSocketAddress refuses it.
        int port = URI.create(System.getProperty("logup.api.url")).getPort();
        // Tokens start at args[3], so the stub numbers them from 3 - 2 = 1: token-1 gives
        // subscription-1.
        LogupApiStub.main(new String[]{String.valueOf(port), "gate-1", "secret-1", "token-1", "token-2", "token-3"});
    }

    @Test
    public void refusesBadArguments() {
        assertThrows(IllegalArgumentException.class, () -> new LogupClient("", "secret-1"));
        assertThrows(IllegalArgumentException.class, () -> new LogupClient("gate-1", ""));
        // The three-argument form takes the version first, as in verifiesWithExplicitVersion; "v1"
        // is refused there.
        assertThrows(IllegalArgumentException.class, () -> new LogupClient("v1", "gate-1", "secret-1"));
        LogupClient client = new LogupClient("gate-1", "secret-1");
        assertThrows(IllegalArgumentException.class, () -> client.isLogupVerified("", true));
    }

    @Test
    public void verifiesKnownLogupTokenOnly() throws IOException {
        LogupClient client = new LogupClient("gate-1", "secret-1");
        assertTrue(client.isLogupVerified("token-1", true));
        Subscription subscription = client.getSubscription();
        assertEquals("actor-1", subscription.getIdActor());
        assertEquals("subscription-1", subscription.getIdSubscription());
        assertEquals(0, subscription.getDb().length());
        assertTrue(subscription.isNewUser());
        // The stub answers 401 for an unknown token, yet the client is expected to return false
        // rather than throw.
        assertFalse(client.isLogupVerified("unknown-token", false));
    }

    @Test
    public void verifiesWithExplicitVersion() throws IOException {
        assertTrue(new LogupClient("v1_1", "gate-1", "secret-1").isLogupVerified("token-1", false));
        LogupClient unservedVersion = new LogupClient("v2_0", "gate-1", "secret-1");
        // The stub serves only paths under /v1_1, so v2_0 gets a 404 with no body, which gives the
        // message's "no response body".
        RuntimeException e = assertThrows(RuntimeException.class, () -> unservedVersion.isLogupVerified("token-1", false));
        assertEquals("Failed : HTTP error code : 404 and error: no response body", e.getMessage());
    }

    @Test
    public void updatedDbIsReadBack() throws IOException {
        LogupClient client = new LogupClient("gate-1", "secret-1");
        client.getSubscription("subscription-2").updateDb(new JSONObject().put("plan", "pro"));
        // A fresh Subscription reads the stub's stored db, so this checks the write persisted on
        // the server.
        assertEquals("pro", client.getSubscription("subscription-2").getDb().getString("plan"));
    }

    @Test
    public void deletedKeyIsGone() throws IOException {
        Subscription subscription = new LogupClient("gate-1", "secret-1").getSubscription("subscription-3");
        subscription.updateDb(new JSONObject().put("plan", "pro").put("credits", 10));
        JSONObject db = subscription.deleteDbValue(new JSONArray().put("credits"));
        assertFalse(db.has("credits"));
        assertEquals("pro", db.getString("plan"));
    }

    @Test
    public void wrongGateSecretFailsWithServerError() {
        LogupClient client = new LogupClient("gate-1", "wrong-secret");
        // The stub's token endpoint answers 401 with {"error":"invalid_client"}, and that field
        // ends the message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> client.isLogupVerified("token-1", true));
        assertEquals("Failed : HTTP error code : 401 and error: invalid_client", e.getMessage());
    }

    @Test
    public void unknownSubscriptionFailsWithServerErrorMessage() {
        Subscription subscription = new LogupClient("gate-1", "secret-1").getSubscription("unknown");
        // getSubscription("unknown") raises nothing; the failure comes only when getDb asks the
        // stub, and its errorMessage ends the message.
        RuntimeException e = assertThrows(RuntimeException.class, subscription::getDb);
        assertEquals("Failed : HTTP error code : 404 and error: Unknown subscription unknown", e.getMessage());
    }
}
