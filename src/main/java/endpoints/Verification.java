/*
 * Checks a login token against the API's verification endpoint through a shared APIClient. On
 * success it keeps a Subscription built from the reply's actor id, subscription id and db, and
 * LogupClient reads it afterwards.
 */
package endpoints;

import clients.APIClient;
import clients.Response;

import java.io.IOException;

import org.json.JSONObject;

public class Verification {
    private APIClient mApiClient;
    private Subscription mSubscription;

    public Verification(APIClient apiClient) {
        if (apiClient == null) {
            throw new IllegalArgumentException("API client can't be null");
        }
        this.setApiClient(apiClient);
    }

    private APIClient getApiClient() {
        return this.mApiClient;
    }

    public Subscription getSubscription() {
        return this.mSubscription;
    }

    private void setApiClient(APIClient apiClient) {
        this.mApiClient = apiClient;
    }

    private void setSubscription(Subscription subscription) {
        this.mSubscription = subscription;
    }

    /**
     * A failed status returns false and leaves any earlier subscription in place. A success reply
     * must contain idActor, idSubscription and a db object, or the Subscription constructor or
     * org.json throws.
     */
    public boolean verifyUser(String logupToken) throws IOException {
        if (logupToken == null || logupToken.isEmpty()) {
            throw new IllegalArgumentException("Logup token can't be null or empty");
        }
        JSONObject fields = new JSONObject().put("logupToken", logupToken);
        Response response = this.getApiClient().post("/verification", fields);
        if (APIClient.canProceed(response)) {
            JSONObject body = response.getBody();
            this.setSubscription(new Subscription(
                    this.getApiClient(),
                    body.getString("idActor"),
                    body.getString("idSubscription"),
                    body.getJSONObject("db")
            ));
            return true;
        }
        return false;
    }
}
