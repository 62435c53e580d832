/*
 * Checks a direct-grant login by reading the otp and otp_token form fields and accepting the user
 * only when both match values stored in the user's attributes. authenticate first fails a user who
 * has pending required actions. It then asks OtpManager whether the code matches and has not
 * passed its TTL, and has TokenManager reload the stored token and compare it with the one sent.
 * On success it clears both code and token, so each pair serves one login; every other path ends
 * in a 401 invalid_grant failure.
 */
package auth.keycloak.paytally.authentication;

import auth.keycloak.paytally.util.OtpManager;
import auth.keycloak.paytally.util.TokenManager;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.authenticators.directgrant.AbstractDirectGrantAuthenticator;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;

public class OtpAuthenticator extends AbstractDirectGrantAuthenticator {
    public static final String PROVIDER_ID = "paytally-otp-authenticator";

    private static final Logger LOG = Logger.getLogger(OtpAuthenticator.class);

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        // Get otp and otp token from flow context
        String otp = retrieveFormData(context, "otp");
        String otpToken = retrieveFormData(context, "otp_token");

        // The attribute names must be the same pair the send-otp endpoint writes with, or get()
        // reads nothing and validation fails.
        TokenManager tokenManager = new TokenManager(context.getSession(), context.getUser(), "otp_token", "otp_token_exp_date");

        // A user with any pending required action has already been failed inside
        // validateRequiredActions, so this branch only returns without reaching the OTP check.
        if (validateRequiredActions(context)) {
            return;
        } else {
            if (otp != null) {
                UserModel user = context.getUser();
                OtpManager otpManager = new OtpManager(user);

                // Invalidate the otp and grant access :
                if (otpManager.isOtpMatchAndStillValid(otp) && tokenManager.get().validate(otpToken)) {
                    context.success();
                    // Clearing after success makes a replay of the same code and token fail, since
                    // the code attribute becomes empty and both token attributes are removed.
                    otpManager.reset();
                    tokenManager.invalidate();
                    return;
                }
            }
        }

        // Reached when the otp field is absent or either check fails.
        Response challengeResponse = errorResponse(
                Response.Status.UNAUTHORIZED.getStatusCode(),
                "invalid_grant",
                "Invalid user credentials");
        context.failure(AuthenticationFlowError.INVALID_CREDENTIALS, challengeResponse);
    }

    @Override
    public boolean requiresUser() {
        // The user must be identified earlier in the flow, since authenticate reads
        // context.getUser() without a null check.
        return true;
    }

    @Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        return true;
    }

    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {

    }

    @Override
    public String getDisplayType() {
        return "Every Login OTP";
    }

    @Override
    public String getReferenceCategory() {
        return null;
    }

    @Override
    public boolean isConfigurable() {
        return false;
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        return REQUIREMENT_CHOICES;
    }

    @Override
    public boolean isUserSetupAllowed() {
        return false;
    }

    @Override
    public String getHelpText() {
        return "Validates the OTP form parameter in direct grant request";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return new LinkedList<>();
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    /**
     * Returns the first value of the decoded form parameter, or null when the request has no such
     * field; a null otp leads authenticate to the failure response.
     */
    protected String retrieveFormData(AuthenticationFlowContext context, String param) {

        MultivaluedMap<String, String> inputData = context.getHttpRequest().getDecodedFormParameters();
        return inputData.getFirst(param);
    }

    private boolean validateRequiredActions(AuthenticationFlowContext context) {
        AtomicBoolean hasRequiredAction = new AtomicBoolean(false);
        // Each pending action triggers its own failure call with the action name as the message,
        // e.g. a user with one pending action gets a 401 naming that action.
        List<String> requiredActions = context.getUser().getRequiredActionsStream().collect(Collectors.toList());

        requiredActions.forEach((action) -> {
            Response challengeResponse = errorResponse(
                    Response.Status.UNAUTHORIZED.getStatusCode(),
                    "invalid_grant",
                    action);
            context.failure(AuthenticationFlowError.INVALID_CREDENTIALS, challengeResponse);
            hasRequiredAction.set(true);
        });
        return hasRequiredAction.get();
    }
}
