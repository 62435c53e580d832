/*
 * Looks up users in the session's current realm, either by exact attribute value, giving the first
 * match or null when there is none, or by username.
 */
package auth.keycloak.paytally.util;

import java.util.List;
import java.util.stream.Collectors;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;

public class UserUtil {

    public UserModel getUserByAttribute(KeycloakSession session, String attribute, String value){
        List<UserModel> users = session.users()
                .searchForUserByUserAttributeStream(session.getContext().getRealm(),attribute, value)
                .collect(Collectors.toList());
        // With several matches, the first in stream order is returned.
        return users.size() > 0 ? users.get(0) : null;
    }
    public UserModel getUserByUserName(KeycloakSession session, String userName){
        return session.users().getUserByUsername(session.getContext().getRealm(), userName);
    }
}
