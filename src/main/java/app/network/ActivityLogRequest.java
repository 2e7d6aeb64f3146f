/*
 * Builds an "activityLog" payload holding the action, client id and device, and passes it to the
 * inherited handleResponse, which runs on the worker thread started by execute.
 */
package app.network;

import app.log.FileLogger;

import org.json.JSONObject;

public class ActivityLogRequest extends ServerRequest {

    String action;
    String device;
    long clientId;

    public ActivityLogRequest(String device, long clientId, String action, int syncState) {
        // The client id is kept only when syncState is 2; otherwise the field stays 0 and "client"
        // is sent as 0.
        if (syncState == 2) {
            this.clientId = clientId;
        }
        this.action = action;
        this.device = device;
    }

    @Override
    public String getRequestName() {
        return "activityLog";
    }

    @Override
    public int getRequestCode() {
        return 13;
    }

    @Override
    public void prepareRequest() {
        super.prepareRequest();
        try {
            JSONObject data = new JSONObject();
            data.put("action", action);
            data.put("client", clientId);
            data.put("device", device);
            handleResponse(data);
        } catch (Exception e) {
            FileLogger.logException(e);
        }
    }
}
