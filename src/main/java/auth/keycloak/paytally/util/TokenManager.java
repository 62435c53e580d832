/*
 * Keeps a random token and its expiry on a user under two attribute names chosen by the caller, so
 * one class can serve different token kinds. To issue a token, call generateUniqueExpiredToken and
 * then save. To check one, call get to load the stored values and then validate; invalidate or
 * resetToken removes them. Expiry is stored as the string form of a java.sql.Timestamp and parsed
 * back with Timestamp.valueOf to compare with the current time.
 */
package auth.keycloak.paytally.util;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.keycloak.common.util.SecretGenerator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;

public class TokenManager {

    KeycloakSession session;
    String token;
    String tokenExpirationDateTime;
    String tokenAttributeName;
    String tokenTTLName;
    UserModel user;

    public TokenManager(KeycloakSession session, UserModel user, String tokenAttrName, String tokenTTLName) {
        this.user = user;
        this.session = session;
        this.tokenAttributeName = tokenAttrName;
        this.tokenTTLName = tokenTTLName;
    }

    public TokenManager generateUniqueToken() {
        // On a collision with any user's stored token in the current realm, the method retries
        // recursively with a new random value until it finds an unused one.
        String token = SecretGenerator.getInstance().randomString(64, SecretGenerator.ALPHANUM);
        if (!isUnique(token)) {
            return generateUniqueToken();
        }
        this.token = token;
        return this;
    }

    public TokenManager generateUniqueExpiredToken(Integer numberOfHours) {
        generateUniqueToken();
        long ONE_HOUR = 3600* 1000;
        // Expiry is now plus the hours in milliseconds, e.g. 1 gives now + 3,600,000 ms; ONE_HOUR
        // is a long, so the product is computed in long and does not overflow int.
        Date date = new Date((new Date()).getTime() + (numberOfHours * ONE_HOUR));
        this.tokenExpirationDateTime = String.valueOf(new Timestamp(date.getTime()));
        return this;
    }

    public String getToken() {
        return this.token;
    }


    public Boolean validate(String sentToken) {
        // token and tokenExpirationDateTime are set only after get() or a generate call, so a
        // fresh manager returns false. The expiry compared is read again from the attribute, and a
        // value not in Timestamp format makes valueOf throw IllegalArgumentException.
        if (this.token != null && sentToken != null && Objects.equals(this.token, sentToken) && this.tokenExpirationDateTime != null
                && Timestamp.valueOf(this.user.getFirstAttribute(this.tokenTTLName)).after(new Timestamp((new Date()).getTime()))) {

            return true;
        }
        return false;
    }

    public void invalidate() {
        this.user.removeAttribute(this.tokenAttributeName);
        this.user.removeAttribute(this.tokenTTLName);
    }

    public TokenManager get() {
        this.token = this.user.getFirstAttribute(this.tokenAttributeName);
        this.tokenExpirationDateTime = this.user.getFirstAttribute(this.tokenTTLName);

        return this;
    }

    public void save() {
        this.user.setSingleAttribute(this.tokenAttributeName, this.token);

        // Without an expiry, as after generateUniqueToken alone, only the token is written and any
        // earlier expiry attribute stays unchanged.
        if (this.tokenTTLName != null && this.tokenExpirationDateTime != null) {
            this.user.setSingleAttribute(this.tokenTTLName, this.tokenExpirationDateTime);
        }
    }

    public void resetToken(String tokenAttrName, String tokenTTLName) {
        this.user.removeAttribute(tokenAttrName);
        if (tokenTTLName != null) {
            this.user.removeAttribute(tokenTTLName);
        }
    }

    public Boolean isUnique(String token) {
        // Matches the exact attribute value within the realm of the session's current context.
        List<UserModel> users = this.session.users().searchForUserByUserAttributeStream(session.getContext().getRealm(), this.tokenAttributeName, token)
                .collect(Collectors.toList());

        if (users.size() == 0) {
            return true;
        }
        return false;
    }
}
