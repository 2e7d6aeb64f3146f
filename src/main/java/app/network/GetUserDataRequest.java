/*
 * Requests "getUserData" (code 9) with the payload
 * {"u":{"e":email,"p":password},"c":clientId,"v":dataVersion}. Email and password must be
 * non-null, and a failure while building or sending is logged and sets status 2.
 */
package app.network;

import app.log.FileLogger;

import app.util.Preconditions;

import org.json.JSONObject;

public class GetUserDataRequest extends ServerRequest {

    int syncMode;
    long clientId;
    long dataVersion;

    public GetUserDataRequest(String email, String password, long clientId, long dataVersion) {
        super(email, password);
        Preconditions.checkNotNull(email);
        Preconditions.checkNotNull(password);
        Preconditions.checkNotNull(clientId);
        this.clientId = clientId;
        this.dataVersion = dataVersion;
    }

    @Override
    public String getRequestName() {
        return "getUserData";
    }

    /**
     * syncMode is not sent to the server; it is only kept on the request and read back through
     * getSyncMode.
     */
    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    @Override
    public int getRequestCode() {
        return 9;
    }

    @Override
    public void prepareRequest() {
        super.prepareRequest();
        try {
            JSONObject data = new JSONObject();
            JSONObject user = new JSONObject();
            user.put("e", getUserEmail());
            user.put("p", getUserPassword());
            data.put("u", user);
            data.put("c", this.clientId);
            // "v" passes the caller's data version as given.
            data.put("v", this.dataVersion);
            handleResponse(data);
        } catch (Exception e) {
            FileLogger.logException(e);
            setStatus(2);
        }
    }

    public int getSyncMode() {
        return syncMode;
    }
}
