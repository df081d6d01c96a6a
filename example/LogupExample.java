// A back end's use of the Logup client: verifies a user's logup token, then reads,
// updates and deletes keys of that user's subscription db.
// Usage: LogupExample GATE_ID GATE_SECRET_KEY LOGUP_TOKEN (the API address in -Dlogup.api.url)

import clients.LogupClient;
import endpoints.Subscription;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogupExample {
    public static void main(String[] args) throws IOException {
        // Arguments are read unchecked, so fewer than three throws ArrayIndexOutOfBoundsException
        // before any request is made.
        LogupClient client = new LogupClient(args[0], args[1]);
        boolean verified = client.isLogupVerified(args[2], true);
        System.out.println("verified: " + verified);
        if (!verified) {
            System.out.println("The logup token is not verified");
            return;
        }
        // With no id, this gives the subscription of the token verified above.
        Subscription subscription = client.getSubscription();
        System.out.println("idActor: " + subscription.getIdActor());
        System.out.println("idSubscription: " + subscription.getIdSubscription());
        System.out.println("isNewUser: " + subscription.isNewUser());
        System.out.println("db: " + subscription.getDb());
        System.out.println("db after update: "
                + subscription.updateDb(new JSONObject().put("plan", "pro").put("credits", 10)));
        System.out.println("db after delete: " + subscription.deleteDbValue(new JSONArray().put("credits")));
        // The db is read again through a new lookup by id, so it shows what the server kept after
        // the delete.
        System.out.println("db read again: "
                + client.getSubscription(subscription.getIdSubscription()).getDb());
    }
}
