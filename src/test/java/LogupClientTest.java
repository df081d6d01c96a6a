import clients.LogupClient;

import org.junit.Test;

import static org.junit.Assert.assertThrows;

public class LogupClientTest {
    @Test
    public void refusesBadArguments() {
        assertThrows(IllegalArgumentException.class, () -> new LogupClient("", "secret-1"));
        assertThrows(IllegalArgumentException.class, () -> new LogupClient("gate-1", ""));
        assertThrows(IllegalArgumentException.class, () -> new LogupClient("v1", "gate-1", "secret-1"));
        LogupClient client = new LogupClient("gate-1", "secret-1");
        assertThrows(IllegalArgumentException.class, () -> client.isLogupVerified("", true));
    }
}
