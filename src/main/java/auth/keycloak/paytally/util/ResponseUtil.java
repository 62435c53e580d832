/*
 * Builds JAX-RS responses whose bodies are maps ready for JSON. Success and status responses put
 * the code under status and the payload under data. Form-error responses wrap one or more
 * field/message maps in an errors list and use 400 Bad Request.
 */
package auth.keycloak.paytally.util;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponseUtil {
    public ResponseUtil() {
    }

    public Response buildOK(HashMap<?,?> body) {
        HashMap<String,Object> data = new HashMap<>();
        // The status in the body is 200 here, matching the HTTP status that Response.ok sets.
        data.put("status", Response.Status.OK.getStatusCode());
        data.put("data", body);

        return Response.ok(data).build();
    }

    public Response buildStatus(Integer status) {
        HashMap<String,Object> data = new HashMap<>();
        data.put("status", status);

        // The same number is both the HTTP status and the body field, e.g. 404 gives a 404
        // response with body {status: 404}.
        return Response.status(status).entity(data).build();
    }

    public Response buildStatus(Integer status,Object body) {
        HashMap<String,Object> data = new HashMap<>();
        data.put("status", status);
        data.put("data", body);

        return Response.status(status).entity(data).build();
    }

    public Response buildFormError(String fieldName, String messageKey) {
        Map<String,String> error = new HashMap<>();
        error.put("field", fieldName);
        error.put("message", messageKey);
        List<Map<String,String>> list = new ArrayList<>();
        list.add(error);

        Map<String,List<Map<String,String>>> map = new HashMap<>();
        map.put("errors", list);
        return Response.status(Response.Status.BAD_REQUEST).entity(map).build();
    }

    /**
     * The list is stored unchecked; for the same shape as buildFormError, each entry should be a
     * map with field and message keys.
     */
    public Response buildFormErrors(List errors) {
        Map<String, List<Map<String, String>>> map = new HashMap();
        map.put("errors", errors);

        return Response.status(Response.Status.BAD_REQUEST).entity(map).build();
    }

    public Response buildFormErrorAndStatus(String fieldName, String messageKey, String status, String keycloakId) {
        Map<String,String> error = new HashMap<>();
        error.put("field", fieldName);
        error.put("message", messageKey);
        List<Map<String,String>> list = new ArrayList<>();
        list.add(error);

        Map<String,Object> responseBody = new HashMap<>();
        responseBody.put("errors", list);
        // This status is a caller-supplied string kept only in the body, while the HTTP status
        // stays 400.
        responseBody.put("status", status);
        responseBody.put("keycloakId", keycloakId);

        return Response.status(Response.Status.BAD_REQUEST).entity(responseBody).build();
    }
}
