/*
 * Sends a "checkUserActivation" call (code 3) with the user's email and password nested under "u".
 * Both must be non-null, and a failure while building or sending is logged and sets status 2.
 */
package app.network;

import app.log.FileLogger;

import app.util.Preconditions;

import org.json.JSONObject;

public class CheckActivationRequest extends ServerRequest {

    public CheckActivationRequest(String email, String password) {
        super(email, password);
        Preconditions.checkNotNull(email);
        Preconditions.checkNotNull(password);
    }

    @Override
    public String getRequestName() {
        return "checkUserActivation";
    }

    @Override
    public int getRequestCode() {
        return 3;
    }

    @Override
    public void prepareRequest() {
        super.prepareRequest();
        try {
            // Builds the payload {"u":{"e":email,"p":password}}, the same user shape the other
            // credential-bearing requests send.
            JSONObject data = new JSONObject();
            JSONObject user = new JSONObject();
            user.put("e", getUserEmail());
            user.put("p", getUserPassword());
            data.put("u", user);
            handleResponse(data);
        } catch (Exception e) {
            FileLogger.logException(e);
            setStatus(2);
        }
    }
}
