/*
 * Tests the OTP authenticator, found through ServiceLoader by its id and fed form fields as the
 * direct grant flow would send them. Before each test a real OTP is sent through SendOtpTest, so
 * the mocked user holds a fresh code, token and expiry attributes; each test then checks for
 * success or for an invalid-credentials failure.
 */
package auth.keycloak.paytally.authentication;

import static auth.keycloak.paytally.restResource.otp.SendOtpTest.PHONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import auth.keycloak.paytally.restResource.otp.SendOtpTest;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.Response;

import java.sql.Timestamp;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.representations.idm.OAuth2ErrorRepresentation;
import org.mockito.ArgumentCaptor;

class OtpAuthenticatorTest {
    private final UserModel user = SendOtpTest.user();
    private final KeycloakSession session = SendOtpTest.session(user);
    private String otp;
    private String token;

    /**
     * JUnit makes a new instance per test, so each test gets its own user, session and newly sent
     * code.
     */
    @BeforeEach
    void sendOtp() throws Exception {
        Map<String, String> data = SendOtpTest.sendOtp(session, PHONE);
        otp = data.get("otp");
        token = data.get("token");
    }

    // The direct grant flow's call, found as Keycloak finds the authenticator
    private AuthenticationFlowContext authenticate(String otp, String token) {
        MultivaluedHashMap<String, String> form = new MultivaluedHashMap<>();
        // A null argument leaves the field out of the form, which is how the missing-value cases
        // are built.
        if (otp != null) form.putSingle("otp", otp);
        if (token != null) form.putSingle("otp_token", token);
        AuthenticationFlowContext context = mock(AuthenticationFlowContext.class, RETURNS_DEEP_STUBS);
        when(context.getHttpRequest().getDecodedFormParameters()).thenReturn(form);
        when(context.getUser()).thenReturn(user);
        when(context.getSession()).thenReturn(session);
        // Throws NoSuchElementException if no registered factory has this id, and builds a new
        // authenticator on each call.
        ServiceLoader.load(AuthenticatorFactory.class).stream().map(ServiceLoader.Provider::get)
                .filter(f -> f.getId().equals("paytally-otp-authenticator")).findFirst().orElseThrow()
                .create(session).authenticate(context);
        return context;
    }

    /**
     * Checks the rejection shape shared by every failure case, which is INVALID_CREDENTIALS with a
     * 401 invalid_grant body and no success, then returns that body for further checks.
     */
    private OAuth2ErrorRepresentation assertRejected(String otp, String token) {
        AuthenticationFlowContext context = authenticate(otp, token);
        ArgumentCaptor<Response> response = ArgumentCaptor.forClass(Response.class);
        verify(context).failure(eq(AuthenticationFlowError.INVALID_CREDENTIALS), response.capture());
        verify(context, never()).success();
        assertEquals(401, response.getValue().getStatus());
        OAuth2ErrorRepresentation error = (OAuth2ErrorRepresentation) response.getValue().getEntity();
        assertEquals("invalid_grant", error.getError());
        return error;
    }

    @Test
    void matchingOtpAndTokenLogInOnce() {
        verify(authenticate(otp, token)).success();

        // A used code is blanked to an empty string and its token removed, so replaying the pair
        // fails and an empty pair cannot match the blank code.
        assertEquals("", user.getFirstAttribute("otp"));
        assertNull(user.getFirstAttribute("otp_token"));
        assertRejected(otp, token);
        assertRejected("", "");
    }

    @Test
    void wrongOrMissingOtpIsRejected() {
        // Picks a six-digit code that surely differs from the one sent.
        assertRejected("000000".equals(otp) ? "111111" : "000000", token);
        assertRejected(null, token);
    }

    @Test
    void expiredOtpIsRejected() {
        // Moves otp_ttl one second into the past, leaving the token valid.
        user.setSingleAttribute("otp_ttl", String.valueOf(new Timestamp(System.currentTimeMillis() - 1000)));
        assertRejected(otp, token);
    }

    @Test
    void wrongMissingOrExpiredTokenIsRejected() {
        // Keeps the token's length but shifts its characters, so it no longer matches the stored
        // one.
        assertRejected(otp, token.substring(1) + "x");
        assertRejected(otp, null);
        user.setSingleAttribute("otp_token_exp_date", String.valueOf(new Timestamp(System.currentTimeMillis() - 1000)));
        assertRejected(otp, token);
    }

    @Test
    void pendingRequiredActionIsNamed() {
        // Even with a matching code and token, a pending required action rejects the login, and
        // its name becomes the error description.
        when(user.getRequiredActionsStream()).thenAnswer(i -> Stream.of("UPDATE_PASSWORD"));
        assertEquals("UPDATE_PASSWORD", assertRejected(otp, token).getErrorDescription());
    }
}
