/*
 * Sends a "changePassword" call (code 7) whose payload is {"u":{"e":email,"p":old password,"n":new
 * password}}. All three strings must be non-null, and any failure while building or sending is
 * logged and marks status 2.
 */
package app.network;

import app.log.FileLogger;

import app.util.Preconditions;

import org.json.JSONObject;

public class ChangePasswordRequest extends ServerRequest {

    String newPassword;

    public ChangePasswordRequest(String email, String oldPassword, String newPassword) {
        // The superclass keeps the old password, so getUserPassword returns it and only
        // newPassword is stored here.
        super(email, oldPassword);
        Preconditions.checkNotNull(email);
        Preconditions.checkNotNull(oldPassword);
        Preconditions.checkNotNull(newPassword);
        this.newPassword = newPassword;
    }

    @Override
    public String getRequestName() {
        return "changePassword";
    }

    @Override
    public int getRequestCode() {
        return 7;
    }

    @Override
    public void prepareRequest() {
        super.prepareRequest();
        try {
            JSONObject data = new JSONObject();
            JSONObject user = new JSONObject();
            user.put("e", getUserEmail());
            user.put("p", getUserPassword());
            // "n" carries the new value while "p" still carries the current one for the server to
            // verify.
            user.put("n", newPassword);
            data.put("u", user);
            handleResponse(data);
        } catch (Exception e) {
            FileLogger.logException(e);
            setStatus(2);
        }
    }

    public String getNewPassword(){
        return newPassword;
    }
}
