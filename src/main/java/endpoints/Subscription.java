/*
 * Represents one subscription and caches its key/value store as a JSONObject. Reads go through
 * getDb, which serves the cache or fetches it once. Writes (updateDb, deleteDbValue) send the
 * change to the server and then refresh the cache from the reply. Every failed call throws a
 * RuntimeException built from the response's status and error fields.
 */
package endpoints;

import clients.APIClient;
import clients.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Subscription {
    private APIClient mAPIClient;
    private JSONObject mDb;
    private String mIdActor;
    private String mIdSubscription;
    private Boolean mIsNewUser;

    /**
     * Public form starts with no cached db, so the first getDb call performs a GET.
     */
    public Subscription(APIClient apiClient, String idSubscription) {
        if (apiClient == null) {
            throw new IllegalArgumentException("API client can't be null");
        }
        if (idSubscription == null || idSubscription.isEmpty()) {
            throw new IllegalArgumentException("Id subscription can't be null or empty");
        }
        this.setAPIClient(apiClient);
        this.setIdSubscription(idSubscription);
    }

    /**
     * Used after verification, where the server reply already contains the actor id and the db, so
     * the cache starts filled.
     */
    Subscription(APIClient apiClient, String idActor, String idSubscription, JSONObject db) {
        if (apiClient == null) {
            throw new IllegalArgumentException("API client can't be null");
        }
        if (idActor == null || idActor.isEmpty()) {
            throw new IllegalArgumentException("Id actor can't be null or empty");
        }
        if (idSubscription == null || idSubscription.isEmpty()) {
            throw new IllegalArgumentException("Id subscription can't be null or empty");
        }
        if (db == null) {
            throw new IllegalArgumentException("Db can't be null");
        }
        this.setAPIClient(apiClient);
        this.setDb(db);
        this.setIdActor(idActor);
        this.setIdSubscription(idSubscription);
    }

    public JSONObject deleteDbValue(JSONArray keys) throws IOException {
        if (this.getIdSubscription() == null) {
            throw new IllegalArgumentException("No subscription selected to ask for DB");
        }
        if (keys == null) {
            throw new IllegalArgumentException("Keys can't be null");
        }
        JSONObject fields = new JSONObject().put("keys", keys);
        Response response = this.getAPIClient().delete(
                "/subscription/" + this.getIdSubscription() + "/db",
                fields
        );
        if (APIClient.canProceed(response)) {
            // Clearing the cache makes the following getDb call fetch the store again, so the
            // caller gets the server's state after the deletion.
            this.setDb(null);
            return this.getDb();
        }
        throwRuntimeException(response);
        // Unreachable, but the compiler needs a return because it cannot tell that the helper
        // always throws.
        return null;
    }

    private APIClient getAPIClient() {
        return this.mAPIClient;
    }

    /**
     * Any non-null cached object is returned without a request, so changes made elsewhere are not
     * seen until an update or delete replaces the cache.
     */
    public JSONObject getDb() throws IOException {
        if (this.getIdSubscription() == null) {
            throw new IllegalArgumentException("No subscription selected to ask for DB");
        }
        if (this.getDbStored() != null) {
            return this.getDbStored();
        }
        Response response = this.getAPIClient().get(
                "/subscription/" + this.getIdSubscription() + "/db"
        );
        if (APIClient.canProceed(response)) {
            // A successful reply with no body stores null, so the next call fetches again.
            this.setDb(response.getBody());
            return this.getDbStored();
        }
        throwRuntimeException(response);
        return null;
    }

    private JSONObject getDbStored() {
        return this.mDb;
    }

    @SuppressWarnings("WeakerAccess")
    public String getIdActor() {
        return this.mIdActor;
    }

    public String getIdSubscription() {
        return this.mIdSubscription;
    }

    public Boolean isNewUser() {
        return this.mIsNewUser;
    }

    private void setAPIClient(APIClient APIClient) {
        this.mAPIClient = APIClient;
    }

    private void setDb(JSONObject db) {
        this.mDb = db;
    }

    private void setIdActor(String idActor) {
        this.mIdActor = idActor;
    }

    private void setIdSubscription(String idSubscription) {
        this.mIdSubscription = idSubscription;
    }

    public void setIsNewUser(Boolean newUser) {
        this.mIsNewUser = newUser;
    }

    /**
     * Builds the same message format as APIClient's token error: it prefers errorMessage and falls
     * back to error.
     */
    private void throwRuntimeException(Response response) {
        JSONObject body = response.getBody();
        String errorMessage;
        if (body == null) {
            errorMessage = "no response body";
        } else if (!body.isNull("errorMessage")) {
            errorMessage = body.getString("errorMessage");
        } else {
            errorMessage = body.getString("error");
        }
        throw new RuntimeException("Failed : HTTP error code : " +
                response.getStatusCode() + " and error: " + errorMessage
        );
    }

    public JSONObject updateDb(JSONObject data) throws IOException {
        if (this.getIdSubscription() == null) {
            throw new IllegalArgumentException("No subscription selected to ask for DB");
        }
        if (data == null) {
            throw new IllegalArgumentException("Data can't be null");
        }
        JSONObject internalData = new JSONObject();
        JSONArray values = new JSONArray();
        // Flattens the map into a key/value list, for example {"a":1} becomes
        // {"data":[{"key":"a","value":1}]}. Entry order follows the JSONObject's key order.
        for (String key : data.keySet()) {
            values.put(new JSONObject().put("key", key).put("value", data.get(key)));
        }
        internalData.put("data", values);
        Response response = this.getAPIClient().put(
                "/subscription/" + this.getIdSubscription() + "/db",
                internalData
        );
        if (APIClient.canProceed(response)) {
            // The server's reply becomes the new cache, so the returned object is the stored state
            // rather than the data that was sent.
            this.setDb(response.getBody());
            return this.getDbStored();
        }
        throwRuntimeException(response);
        return null;
    }
}
