/*
 * Tests the send-otp endpoint and supplies fixtures that the authenticator test reuses: a mocked
 * user whose attributes live in a map, a mocked session that finds that user only by PHONE, and
 * sendOtp, which calls the resource found through ServiceLoader and returns the response's data
 * map. The tests check the stored code, token and expiry times, the rejection of unknown numbers
 * and the redraw of a token already held by someone else.
 */
package auth.keycloak.paytally.restResource.otp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import auth.keycloak.paytally.restResource.otp.dto.SendOtpRequest;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class SendOtpTest {
    public static final String PHONE = "254700000001";

    // A user whose attributes live in a map, as Keycloak keeps them
    public static UserModel user() {
        // Backing the attribute getters and setters with one map lets the test read back values
        // written by the code under test, as the authenticator test does with what sendOtp stored.
        Map<String, String> attributes = new HashMap<>();
        UserModel user = mock(UserModel.class);
        when(user.getId()).thenReturn("user-1");
        when(user.getUsername()).thenReturn(PHONE);
        when(user.getFirstAttribute(any())).thenAnswer(i -> attributes.get(i.getArgument(0, String.class)));
        doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(user).setSingleAttribute(any(), any());
        doAnswer(i -> attributes.remove(i.getArgument(0, String.class))).when(user).removeAttribute(any());
        // thenAnswer builds a new stream on each call, since a returned stream can be consumed
        // only once.
        when(user.getRequiredActionsStream()).thenAnswer(i -> Stream.empty());
        return user;
    }

    public static KeycloakSession session(UserModel user) {
        KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
        UserProvider users = mock(UserProvider.class);
        when(session.users()).thenReturn(users);
        // Only PHONE resolves to the user; any other username gets Mockito's default null from
        // this mock.
        when(users.getUserByUsername(any(), eq(PHONE))).thenReturn(user);
        // No other user holds any attribute value, so every drawn token counts as free unless a
        // test restubs this.
        when(users.searchForUserByUserAttributeStream(any(), any(), any())).thenAnswer(i -> Stream.empty());
        return session;
    }

    // POST /realms/{realm}/otp/send-otp, through the factory Keycloak finds
    @SuppressWarnings("unchecked")
    public static Map<String, String> sendOtp(KeycloakSession session, String phone) throws Exception {
        RealmResourceProviderFactory factory = ServiceLoader.load(RealmResourceProviderFactory.class).stream()
                .map(ServiceLoader.Provider::get).filter(f -> f.getId().equals("otp")).findFirst().orElseThrow();
        OtpResourceProvider resource = (OtpResourceProvider) factory.create(session).getResource();
        // Builds the request from a JSON body with Jackson, as an HTTP call would deliver it.
        SendOtpRequest request = new ObjectMapper().readValue("{\"phoneNumber\":\"" + phone + "\"}", SendOtpRequest.class);
        Response response = resource.sendOtp(request);
        // The entity is a map holding a numeric status and a data map of otp, token and userId
        // strings.
        Map<String, Object> body = (Map<String, Object>) response.getEntity();
        assertEquals(200, response.getStatus());
        assertEquals(200, body.get("status"));
        return (Map<String, String>) body.get("data");
    }

    @Test
    void knownPhoneGetsOtpAndTokenStoredOnTheUser() throws Exception {
        UserModel user = user();
        Map<String, String> data = sendOtp(session(user), PHONE);

        assertTrue(data.get("otp").matches("\\d{6}"));
        assertTrue(data.get("token").matches("[A-Za-z0-9]{64}"));
        assertEquals("user-1", data.get("userId"));
        assertEquals(data.get("otp"), user.getFirstAttribute("otp"));
        assertEquals(data.get("token"), user.getFirstAttribute("otp_token"));
        long now = System.currentTimeMillis();
        // String.valueOf(Timestamp) stores a form that Timestamp.valueOf reads back; a code stored
        // with a 180 s lifetime gives 180000 ms minus the time elapsed since then, so the bound
        // allows up to 10 s of test delay.
        long otpTtl = Timestamp.valueOf(user.getFirstAttribute("otp_ttl")).getTime() - now;
        long tokenTtl = Timestamp.valueOf(user.getFirstAttribute("otp_token_exp_date")).getTime() - now;
        assertTrue(otpTtl > 170_000 && otpTtl <= 180_000);
        assertTrue(tokenTtl > 3_590_000 && tokenTtl <= 3_600_000);
    }

    @Test
    void unknownPhoneIsRejected() {
        // The unknown number finds no user, and the resource is expected to throw with
        // INVALID_PHONE_NUMBER as the message.
        BadRequestException e = assertThrows(BadRequestException.class, () -> sendOtp(session(user()), "254799999999"));
        assertEquals("INVALID_PHONE_NUMBER", e.getMessage());
    }

    @Test
    void tokenHeldByAnotherUserIsDrawnAgain() throws Exception {
        UserModel user = user();
        KeycloakSession session = session(user);
        List<String> drawn = new ArrayList<>();
        // This narrower stub wins for otp_token lookups: it records each candidate token and
        // reports the first as held by another user and the second as free.
        when(session.users().searchForUserByUserAttributeStream(any(), eq("otp_token"), any())).thenAnswer(i -> {
            drawn.add(i.getArgument(2));
            return drawn.size() == 1 ? Stream.of(mock(UserModel.class)) : Stream.empty();
        });

        Map<String, String> data = sendOtp(session, PHONE);

        // Exactly two draws are made, and the stored token is the second, not the first one that
        // was already held.
        assertEquals(2, drawn.size());
        assertNotEquals(drawn.get(0), data.get("token"));
        assertEquals(drawn.get(1), user.getFirstAttribute("otp_token"));
    }
}
