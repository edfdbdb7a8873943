package stubsignin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the sign-in service (a sign-in service is not rebuilt): signs in the name the user
 * types. The same name always gives the same account id, so signing in again finds the same user.
 */
public class SignInClient {

    public static class Account {
        public final String id;
        public final String displayName;

        Account(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }

    /** The account of this name, or null for a blank name. */
    public static Account signIn(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        String key = "account:" + name.trim().toLowerCase();
        return new Account(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString(), name.trim());
    }
}
