package app.network;

import app.log.FileLogger;

import app.util.Preconditions;

import org.json.JSONObject;

public class CheckActivationRequest extends ServerRequest {

    public CheckActivationRequest(String apiKey, String apiSecret) {
        super(apiKey, apiSecret);
        Preconditions.checkNotNull(apiKey);
        Preconditions.checkNotNull(apiSecret);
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
            JSONObject data = new JSONObject();
            JSONObject user = new JSONObject();
            user.put("e", getApiKey());
            user.put("p", getApiSecret());
            data.put("u", user);
            handleResponse(data);
        } catch (Exception e) {
            FileLogger.logException(e);
            setStatus(2);
        }
    }
}
