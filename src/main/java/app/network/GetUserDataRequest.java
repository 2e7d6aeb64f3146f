package app.network;

import app.log.FileLogger;

import app.util.Preconditions;

import org.json.JSONObject;

public class GetUserDataRequest extends ServerRequest {

    int userMode;
    long clientId;
    long dataVersion;

    public GetUserDataRequest(String apiKey, String apiSecret, long clientId, long dataVersion) {
        super(apiKey, apiSecret);
        Preconditions.checkNotNull(apiKey);
        Preconditions.checkNotNull(apiSecret);
        Preconditions.checkNotNull(clientId);
        this.clientId = clientId;
        this.dataVersion = dataVersion;
    }

    @Override
    public String getRequestName() {
        return "getUserData";
    }

    public void setUserMode(int userMode) {
        this.userMode = userMode;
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
            user.put("e", getApiKey());
            user.put("p", getApiSecret());
            data.put("u", user);
            data.put("c", this.clientId);
            data.put("v", this.dataVersion);
            handleResponse(data);
        } catch (Exception e) {
            FileLogger.logException(e);
            setStatus(2);
        }
    }

    public int getUserMode() {
        return userMode;
    }
}
