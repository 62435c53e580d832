/*
 * Exposes a realm REST endpoint that issues a login code for a user found by a phone number used
 * as the username. sendOtp stores a 6-digit code valid for 3 minutes and a 64-character token
 * valid for 1 hour in the user's attributes. It then returns the code, user id and token wrapped
 * by ResponseUtil. The direct-grant authenticator later needs both the code and the token, under
 * the same attribute names, to log the user in.
 */
package auth.keycloak.paytally.restResource.otp;

import auth.keycloak.paytally.restResource.otp.dto.SendOtpRequest;
import auth.keycloak.paytally.util.OtpManager;
import auth.keycloak.paytally.util.ResponseUtil;
import auth.keycloak.paytally.util.TokenManager;
import auth.keycloak.paytally.util.UserUtil;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.services.resource.RealmResourceProvider;

public class OtpResourceProvider implements RealmResourceProvider {

    private final KeycloakSession session;
    private final UserUtil userUtil;
    private final ResponseUtil responseUtil;

    public OtpResourceProvider(KeycloakSession session) {
        this.session = session;
        this.userUtil = new UserUtil();
        this.responseUtil = new ResponseUtil();
    }

    @Override
    public Object getResource() {
        return this;
    }

    @Override
    public void close() {
    }

    @POST
    @Path("send-otp")
    @Produces("application/json")
    public Response sendOtp(SendOtpRequest requestOTP) {
        UserModel user = this.userUtil.getUserByUserName(session, requestOTP.getPhoneNumber());
        HashMap<String, String> responseBody = new HashMap<>();

        if (user == null) {
            // An unknown phone number ends as a 400 with this message before anything is stored.
            throw new BadRequestException("INVALID_PHONE_NUMBER");
        }

        // Generate otp
        OtpManager otpManager = new OtpManager(user);
        // Calling again overwrites the earlier code and TTL, so only the latest code is accepted.
        otpManager.setTtlTime(3).generateOtp(6).save();

        // Generate and save token
        TokenManager tokenManager = new TokenManager(session, user, "otp_token", "otp_token_exp_date");
        // Token uniqueness is checked against the otp_token attribute of every user in the current
        // realm.
        tokenManager.generateUniqueExpiredToken(1).save();

        responseBody.put("otp", otpManager.getOtp());
        responseBody.put("userId", user.getId());
        responseBody.put("token", tokenManager.getToken());

        return this.responseUtil.buildOK(responseBody);
    }
}
