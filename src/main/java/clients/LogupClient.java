/*
 * Entry point that owns one APIClient and shares it with a Verification helper and with any
 * Subscription it creates, so all calls reuse one cached token. A caller first passes a login
 * token to isLogupVerified. On success the verified Subscription, tagged with the new-user flag,
 * becomes available from getSubscription. Until then the stored subscription is null.
 */
package clients;

import endpoints.Subscription;
import endpoints.Verification;

import java.io.IOException;

@SuppressWarnings("unused")
public class LogupClient {
    private APIClient mAPIClient;
    private Subscription mSubscription;
    private Verification mVerification;

    public LogupClient(String gateId, String gateSecretKey) {
        if (gateId == null || gateId.isEmpty()) {
            throw new IllegalArgumentException("Gate id cannot be null or empty");
        }
        if (gateSecretKey == null || gateSecretKey.isEmpty()) {
            throw new IllegalArgumentException("Gate secret key cannot be null or empty");
        }
        this.setAPIClient(new APIClient(gateId, gateSecretKey));
        this.setVerification(new Verification(this.getAPIClient()));
    }

    @SuppressWarnings("unused")
    public LogupClient(String version, String gateId, String gateSecretKey) {
        if (version == null || version.isEmpty()) {
            // Mirrors APIClient's fallback so an empty version means the default. The version is
            // validated here before the APIClient is built.
            version = APIClient.API_VERSION;
        }
        if (gateId == null || gateId.isEmpty()) {
            throw new IllegalArgumentException("Gate id cannot be null or empty");
        }
        if (gateSecretKey == null || gateSecretKey.isEmpty()) {
            throw new IllegalArgumentException("Gate secret key cannot be null or empty");
        }
        APIClient.validateVersion(version);
        this.setAPIClient(new APIClient(version, gateId, gateSecretKey));
        this.setVerification(new Verification(this.getAPIClient()));
    }

    private APIClient getAPIClient() {
        return this.mAPIClient;
    }

    /**
     * Returns null until isLogupVerified has succeeded once.
     */
    public Subscription getSubscription() {
        return this.mSubscription;
    }

    @SuppressWarnings("unused")
    public Subscription getSubscription(String idSubscription) {
        if (idSubscription == null || idSubscription.isEmpty()) {
            return this.getSubscription();
        }
        return new Subscription(this.getAPIClient(), idSubscription);
    }

    private Verification getVerification() {
        return this.mVerification;
    }

    /**
     * Returns false for a token the server rejects, without changing the stored subscription.
     * Network failures surface as IOException and token-fetch failures as RuntimeException.
     */
    public boolean isLogupVerified(String logupToken, Boolean isNewUser) throws IOException {
        if (logupToken == null || logupToken.isEmpty()) {
            throw new IllegalArgumentException("Logup token can't be null or empty");
        }
        if (this.getVerification().verifyUser(logupToken)) {
            // Copies the subscription that verifyUser just built, so it must run after a
            // successful verifyUser call.
            this.setSubscription(this.getVerification().getSubscription());
            this.getSubscription().setIsNewUser(isNewUser);
            return true;
        }
        return false;
    }

    private void setAPIClient(APIClient APIClient) {
        this.mAPIClient = APIClient;
    }

    private void setSubscription(Subscription subscription) {
        this.mSubscription = subscription;
    }

    private void setVerification(Verification verification) {
        this.mVerification = verification;
    }
}
