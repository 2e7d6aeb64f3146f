/*
 * Fetches exchange rates for a given date string. prepareRequest builds {"d":date}, and
 * handleResponse sends it and reads the result letter from the reply. sendRequest is overridden to
 * post to currencies.php with v=1 instead of sync.php. No credentials are sent, because the
 * constructor uses the no-argument superclass constructor.
 */
package app.network;

import android.util.Log;

import app.log.FileLogger;

import app.util.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class GetRatesRequest extends ServerRequest {

    String date;

    public GetRatesRequest(String date) {
        this.date = date;
    }

    @Override
    protected void sendRequest(String request) {
        // Set first, so any exception below leaves state at 2 and handleResponse skips parsing.
        state = 2;
        try {
            ensureBaseUrl();
            // These strings give the same boundary lines as ApiClient: "--" plus the header
            // boundary, with a closing "--" on the end line.
            String startFormBoundary = "--" + "---------------------------114782935826962" + "\n";
            String endFormBoundary = "\n--" + "---------------------------114782935826962" + "--\n";
            // The endpoint comes from the shared base by swapping "/sync.php" for
            // "/currencies.php": base X/sync.php becomes X/currencies.php. The query carries v=1,
            // w=3.0 and no notSendEmail1 parameter.
            URL url = new URL(String.format("%s?k=%s&v=%s&p=%s&w=%s&a=%s", SyncManager.baseUrl.replace("/sync.php", "/currencies.php"), "YOUR_API_KEY", "1", "SpenderAndroid", "3.0", getRequestName()));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "---------------------------114782935826962");
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write((startFormBoundary + "Content-Disposition: form-data; name=\"j\"\n\n" + request + endFormBoundary).getBytes("utf8"));
            outputStream.flush();
            outputStream.close();
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int len = 0;
            byte[] buffer = new byte[0x19000];
            while (true) {
                len = inputStream.read(buffer);
                if (len == -1) {
                    break;
                }
                out.write(buffer, 0, len);
            }
            String reply = out.toString("UTF-8");
            responseText = reply;
            out.close();
            inputStream.close();
            state = 3;
            Log.d("mResponseString", reply);
        } catch (UnknownHostException e) {
            FileLogger.logException(e);
        } catch (Exception e) {
            FileLogger.logException(e);
        }
    }

    @Override
    protected void handleResponse(JSONObject data) {
        Preconditions.checkNotNull(data);
        // Status starts at 2 and changes only when a reply is parsed. A reply of {"r":"s"} gives
        // STATUS_OK_RESPONSE, and {"r":"f","e":{"c":5}} gives STATUS_ERROR_RESPONSE with errorCode
        // 5. Anything else leaves 2, including a missing reply, no "r", another value, or "f"
        // without e.c.
        status = 2;
        try {
            sendRequest(data.toString());
            if (getState() == 3) {
                // A reply that is not valid JSON throws here; the catch logs it and status stays
                // 2.
                response = new JSONObject(getResponse());
                if (response.has("r")) {
                    String result = response.getString("r");
                    if (result.equals("s")) {
                        status = STATUS_OK_RESPONSE;
                    } else if (result.equals("f")) {
                        if (response.has("e")) {
                            JSONObject error = response.getJSONObject("e");
                            if (error.has("c")) {
                                errorCode = error.getInt("c");
                                status = STATUS_ERROR_RESPONSE;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileLogger.logException(e);
        }
    }

    @Override
    public String getRequestName() {
        return "getRates";
    }

    @Override
    public int getRequestCode() {
        return 11;
    }

    @Override
    public void prepareRequest() {
        super.prepareRequest();
        try {
            JSONObject data = new JSONObject();
            data.put("d", this.date);
            handleResponse(data);
        } catch (Exception e) {
            FileLogger.logException(e);
            setStatus(2);
        }
    }
}
