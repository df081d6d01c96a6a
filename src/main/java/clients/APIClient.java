/*
 * Wraps HTTP calls to a versioned JSON API behind an OAuth client-credentials token. Each public
 * verb method (get, post, put, delete) first calls getAuthToken, which fetches a token only when
 * the cached one is missing or near expiry. It then builds the bearer headers and hands off to the
 * static make, which runs one HttpURLConnection round trip and wraps the status and parsed JSON
 * body in a Response. The token and its expiry are per-instance state, so callers should share one
 * instance to reuse a token.
 */
package clients;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class APIClient {
    /**
     * Default version segment. It is used when a constructor gets no version, and it must pass
     * validateVersion's pattern.
     */
    static final String API_VERSION = "v1_1";

    /**
     * A JVM system property can override the base URL, for example to aim at another host during
     * tests.
     */
    private static final String API_URL = System.getProperty("logup.api.url", "https://api.logup.co");

    private String mApiToken;
    private String mGateId;
    private String mGateSecretKey;
    private String mEndpoint;
    /**
     * Expiry in epoch seconds, not milliseconds; it is compared against currentTimeMillis / 1000.
     */
    private long mTokenExpirationDate;
    private String mVersion;

    @SuppressWarnings("WeakerAccess")
    APIClient(String gateId, String gateSecretKey) {
        if (gateId == null || gateId.isEmpty()) {
            throw new IllegalArgumentException("Gate id cannot be null or empty");
        }
        if (gateSecretKey == null || gateSecretKey.isEmpty()) {
            throw new IllegalArgumentException("Gate secret key cannot be null or empty");
        }
        this.setGateId(gateId);
        this.setGateSecretKey(gateSecretKey);
        this.setVersion(APIClient.API_VERSION);
        // An expiry of 0 makes isTokenExpired true, so the first request always fetches a token.
        this.setTokenExpirationDate(0L);
        this.setApiToken(null);
        // Request paths are appended directly to this, so they must begin with "/", as in base +
        // "/v1_1" + "/verification".
        this.setEndpoint(APIClient.API_URL + "/" + this.getVersion());
    }

    @SuppressWarnings("unused")
    APIClient(String version, String gateId, String gateSecretKey) {
        // A null or empty version falls back to the default instead of failing; any other value
        // must match the v#_# pattern.
        if (version == null || version.isEmpty()) {
            version = APIClient.API_VERSION;
        }
        if (gateId == null || gateId.isEmpty()) {
            throw new IllegalArgumentException("Gate id cannot be null or empty");
        }
        if (gateSecretKey == null || gateSecretKey.isEmpty()) {
            throw new IllegalArgumentException("Gate secret key cannot be null or empty");
        }
        APIClient.validateVersion(version);
        this.setVersion(version);
        this.setGateId(gateId);
        this.setGateSecretKey(gateSecretKey);
        this.setTokenExpirationDate(0L);
        this.setApiToken(null);
        this.setEndpoint(APIClient.API_URL + "/" + version);
    }

    private static boolean canProceed(HttpURLConnection conn) throws IOException {
        return APIClient.canProceed(conn.getResponseCode());
    }

    /**
     * Both 2xx and 3xx count as success, so 302 gives true and 404 gives false.
     */
    private static boolean canProceed(int responseCode) {
        return (responseCode >= 200 && responseCode < 400);
    }

    public static boolean canProceed(Response response) {
        return APIClient.canProceed(response.getStatusCode());
    }

    /**
     * Reads the token at call time, so each verb method calls getAuthToken before this to put a
     * current token in the header.
     */
    private JSONObject constructHeaders() {
        return new JSONObject()
            .put("Content-Type", "application/json")
            .put("Accept", "application/json")
            .put("Authorization", "Bearer " + this.getApiToken());
    }

    @SuppressWarnings("unused")
    public Response delete(String path, JSONObject fields) throws IOException {
        this.getAuthToken();
        String endpointUrl = this.getEndpoint() + path;
        return APIClient.make(
                endpointUrl,
                "DELETE",
                this.constructHeaders(),
                fields
        );
    }

    public Response get(String path) throws IOException {
        this.getAuthToken();
        String endpointUrl = this.getEndpoint() + path;
        return APIClient.make(
                endpointUrl,
                "GET",
                this.constructHeaders(),
                null
        );
    }

    private String getApiToken() {
        return this.mApiToken;
    }

    /**
     * Fetches a token only when the cached one is expired. On success it stores the token and sets
     * its expiry to now plus expires_in seconds. On failure it throws with the status code and the
     * server's message.
     */
    private void getAuthToken() throws IOException {
        if (!isTokenExpired()) {
            return;
        }
        String endpointUrl = this.getEndpoint() + "/oauth/token";
        JSONObject headers = new JSONObject()
            .put("Content-Type", "application/json")
            .put("Accept", "application/json")
            .put("Charset", "UTF-8");
        JSONObject fields = new JSONObject()
            .put("client_id", this.getGateId())
            .put("client_secret", this.getGateSecretKey())
            .put("grant_type", "client_credentials");

        Response response = APIClient.make(endpointUrl, "POST", headers, fields);
        JSONObject body = response.getBody();
        if (APIClient.canProceed(response)) {
            this.setApiToken(body.getString("access_token"));
            // Example: now 1000 and expires_in 3600 give an expiry of 4600, and isTokenExpired
            // then forces a refresh from 4590 on.
            this.setTokenExpirationDate((System.currentTimeMillis() / 1000) + body.getLong("expires_in"));
        } else {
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
    }

    private String getEndpoint() {
        return this.mEndpoint;
    }

    private String getGateId() {
        return this.mGateId;
    }

    private String getGateSecretKey() {
        return this.mGateSecretKey;
    }

    private long getTokenExpirationDate() {
        return this.mTokenExpirationDate;
    }

    private String getVersion() {
        return this.mVersion;
    }

    // Treats the token as expired 10 seconds before its actual expiry
    private boolean isTokenExpired() {
        return (this.getTokenExpirationDate() - 10) <= (System.currentTimeMillis() / 1000);
    }

    /**
     * Performs one blocking request. It copies each header entry as a request property and writes
     * fields as a UTF-8 JSON body only when fields is non-null; get passes null. It then reads the
     * success stream for 2xx/3xx and the error stream otherwise.
     */
    private static Response make(String endpointUrl, String httpMethod, JSONObject headers, JSONObject fields) throws IOException {
        URL url = new URL(endpointUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        // Output is enabled for every method, but nothing is written unless fields is non-null.
        conn.setDoOutput(true);
        conn.setRequestMethod(httpMethod);

        if (headers != null) {
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.getString(key));
            }
        }
        if (fields != null) {
            OutputStream os = conn.getOutputStream();
            os.write(fields.toString().getBytes("UTF-8"));
            os.close();
        }
        BufferedReader br;
        if (APIClient.canProceed(conn)) {
            br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        } else if (conn.getErrorStream() != null) {
            br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
        } else {
            // When a failing response has no error stream, the result carries only the status code
            // and a null body.
            return new Response(conn.getResponseCode(), null);
        }
        String result = "";
        String output;
        while ((output = br.readLine()) != null) {
            // Lines are joined without separators, which is fine for JSON but drops newlines
            // inside the text.
            result += output;
        }
        // An empty payload becomes a null body; any other text is parsed as a JSON object, and
        // org.json throws if it is not one.
        return new Response(conn.getResponseCode(), result.equals("") ? null : new JSONObject(result));
    }

    public Response post(String path, JSONObject fields) throws IOException {
        this.getAuthToken();
        String endpointUrl = this.getEndpoint() + path;
        return APIClient.make(
            endpointUrl,
            "POST",
            this.constructHeaders(),
            fields
        );
    }

    @SuppressWarnings("unused")
    public Response put(String path, JSONObject fields) throws IOException {
        this.getAuthToken();
        String endpointUrl = this.getEndpoint() + path;
        return APIClient.make(
            endpointUrl,
            "PUT",
            this.constructHeaders(),
            fields
        );
    }

    private void setApiToken(String apiToken) {
        this.mApiToken = apiToken;
    }

    private void setEndpoint(String endpoint) {
        this.mEndpoint = endpoint;
    }

    private void setGateId(String gateId) {
        this.mGateId = gateId;
    }

    private void setGateSecretKey(String gateSecretKey) {
        this.mGateSecretKey = gateSecretKey;
    }

    private void setTokenExpirationDate(long tokenExpirationDate) {
        this.mTokenExpirationDate = tokenExpirationDate;
    }

    private void setVersion(String version) {
        this.mVersion = version;
    }

    static void validateVersion(String version) {
        // Accepts "v", one or two digits, "_", then one to three digits: "v1_1" and "v12_345"
        // pass, while "v1.1" and "v123_1" fail.
        if (version == null || !version.matches("^v(\\d{1,2}_\\d{1,3})$")) {
            throw new IllegalArgumentException("Invalid version entered! Check the version value, it should be something like v#_#");
        }
    }
}
