package auth.keycloak.paytally.util;

import java.sql.Timestamp;
import java.util.Date;

import org.keycloak.common.util.SecretGenerator;
import org.keycloak.models.UserModel;

public class OtpManager {
    private String otp;

    private Timestamp otpTtl;

    private UserModel user;

    public static final String OTP_FIELD = "otp";
    public static final String OTP_TTL_FIELD = "otp_ttl";

    public OtpManager(UserModel user) {
        this.user = user;
    }

    public String getOtp() {
        return otp;
    }

    public Timestamp getOtpTtl() {
        return otpTtl;
    }

    //Sets the otp expiration time in minutes and return otp manager model
    //time should be expressed in minutes
    public OtpManager setTtlTime(int minutes) {
        Date date = new Date((new Date()).getTime() + (minutes * 60000));
        this.otpTtl = new Timestamp(date.getTime());
        return this;
    }

    //Generate the otp and return otp manager model
    public OtpManager generateOtp(int length) {
        this.otp = SecretGenerator.getInstance().randomString(length, SecretGenerator.DIGITS);

        String envTestOtp = System.getenv("KEYCLOAK_TEST_OTP");
        if( null!=envTestOtp && !envTestOtp.equals("")){
            System.out.println("======= WARNING : KEYCLOAK_TEST_OTP IS SET WITH HARDCODED OTP =======");
            this.otp = envTestOtp;
        }

        String envProdTestUserPhones = System.getenv("KEYCLOAK_PROD_TEST_PHONES");
        String envProdOtp = System.getenv("KEYCLOAK_PROD_TEST_OTP");

        String userPhone = user.getUsername();
        if( null!=envProdTestUserPhones && !envProdTestUserPhones.equals("") && null!=envProdOtp && !envProdOtp.equals("")){
            String prodTestUserPhones[]  = envProdTestUserPhones.split(",");
            for(String prodTestUserPhone: prodTestUserPhones){
                if(prodTestUserPhone.equals(userPhone)){
                    System.out.println("======= WARNING : KEYCLOAK_PROD_TEST_OTP IS SET WITH HARDCODED OTP =======");
                    this.otp = envProdOtp;
                    break;
                }
            }
        }

        return this;
    }

    //Store otp and otp ttl in the user and return otp manager model
    public OtpManager save() {
        this.user.setSingleAttribute(OTP_FIELD, this.otp);
        this.user.setSingleAttribute(OTP_TTL_FIELD, String.valueOf(this.otpTtl));

        return this;
    }

    //Return true if otp as parameter match the user otp and otp still valid
    public Boolean isOtpMatchAndStillValid(String newOtp) {
        if (this.user.getFirstAttribute(OTP_FIELD) != null &&
                this.user.getFirstAttribute(OTP_FIELD).equals(newOtp) &&
                !isOtpExpired()) {
            return true;
        }
        return false;
    }

    // Reset the user otp details and return the otp manager
    public OtpManager reset() {
        this.user.setSingleAttribute(OTP_FIELD, "");
        this.user.setSingleAttribute(OTP_TTL_FIELD, "");

        return this;
    }

    // Check if otp expired : return true when otp is expired , false otherwise
    public boolean isOtpExpired() {
        String ttl = this.user.getFirstAttribute(OTP_TTL_FIELD);

        if (ttl == null || ttl.equals("") || Timestamp.valueOf(ttl).before(new Timestamp((new Date()).getTime()))) {
            return true;
        }
        return false;
    }
}
