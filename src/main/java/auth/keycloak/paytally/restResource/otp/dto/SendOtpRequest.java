/*
 * Carries the phoneNumber field of the send-otp JSON body, read through its getter.
 */
package auth.keycloak.paytally.restResource.otp.dto;

public class SendOtpRequest {
    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
