/*
 * Immutable holder for an HTTP status code and an optional JSON body; the body is null when the
 * server sent nothing.
 */
package clients;

import org.json.JSONObject;

public class Response {
    private JSONObject mBody;
    private int mStatusCode;

    Response(int statusCode, JSONObject body) {
        this.setStatusCode(statusCode);
        this.setBody(body);
    }

    public JSONObject getBody() {
        return this.mBody;
    }

    public int getStatusCode() {
        return this.mStatusCode;
    }

    private void setBody(JSONObject body) {
        this.mBody = body;
    }

    private void setStatusCode(int statusCode) {
        this.mStatusCode = statusCode;
    }
}
