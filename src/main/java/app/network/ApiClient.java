/*
 * Base class for server calls. execute() tells listeners the request has started on the calling
 * thread, runs prepareRequest() on a new thread, then posts notifyFinish back through a Handler
 * bound to the caller. Subclasses override prepareRequest, getRequestName and getRequestCode and
 * call sendRequest. sendRequest resolves the shared SyncManager.baseUrl once, by probing the
 * default server and then a downloaded proxy list. It then posts the JSON as multipart form field
 * "j" and keeps the reply text. state goes from 0 to 2 when sending starts and to 3 once the reply
 * is read; any failure leaves it at 2.
 */
package app.network;

import android.os.Handler;
import android.util.Log;

import app.util.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ApiClient {
    final String userEmail;
    final String userPassword;
    /**
     * Created lazily on the first addListener, so it stays null while no listener was ever added.
     */
    ArrayList<ApiListener> listeners;
    String responseText;
    /**
     * 0 before any send, 2 while sending or after a failed send, 3 after a reply was fully read.
     */
    int state = 0;

    public ApiClient() {
        this(null, null);
    }

    public ApiClient(String userEmail) {
        this(userEmail, null);
    }

    public ApiClient(String userEmail, String userPassword) {
        this.userEmail = userEmail;
        this.userPassword = userPassword;
    }

    /**
     * Returns true only for HTTP 200; a malformed URL or any network exception gives false.
     */
    private boolean isUrlReachable(String url) {
        boolean result = false;
        try {
            URL urlTmp = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlTmp.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    private void setBaseUrl(String baseUrl) {
        // The stored value always carries the "/sync.php" suffix, which GetRatesRequest replaces
        // to reach its own endpoint.
        SyncManager.baseUrl = baseUrl + "/sync.php";
    }

    /**
     * Both branches build the same query and differ only in the v and w values: "sendFeedback"
     * gets v=2 and w=2.0, every other name gets v=3 and w=3.0. Because the base getRequestName
     * returns null, calling this on a plain ApiClient throws a NullPointerException, which
     * sendRequest catches.
     */
    private URL buildRequestUrl() throws MalformedURLException {
        URL url;
        if (getRequestName().equals("sendFeedback")) {
            url = new URL(String.format("%s?k=%s&v=%s&p=%s&w=%s&a=%s&notSendEmail1=notSendEmail1",
                    SyncManager.baseUrl, "YOUR_API_KEY", "2", "SpenderAndroid", "2.0", getRequestName()));
        } else {
            url = new URL(String.format("%s?k=%s&v=%s&p=%s&w=%s&a=%s&notSendEmail1=notSendEmail1",
                    SyncManager.baseUrl, "YOUR_API_KEY", "3", "SpenderAndroid", "3.0", getRequestName()));
        }
        return url;
    }

    /**
     * Downloads a text list and splits it on LF or CRLF, dropping trailing empty lines; any
     * failure returns an empty array. An empty body still yields one empty entry, whose probe URL
     * then fails and counts as unreachable.
     */
    private String[] fetchProxyList() {
        try {
            URL url = new URL("https://proxy-list.example/list.conf");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int len = 0;
            // A 0x19000-byte (102400) read buffer; the loop copies chunks until read returns -1 at
            // end of stream.
            byte[] buffer = new byte[0x19000];
            while (true) {
                len = in.read(buffer);
                if (len == -1) {
                    break;
                }
                out.write(buffer, 0, len);
            }
            // Decoded with the platform default charset, unlike the UTF-8 decoding in sendRequest.
            String listText = out.toString();
            out.close();
            in.close();
            String[] result = listText.split("\\r?\\n");
            Log.d("mResponseString", result.length + " " + connection.getResponseCode());
            return result;
        } catch (Exception e) {
        }
        return new String[0];
    }

    private void useDefaultBaseUrl() {
        setBaseUrl("https://sync-server.example");
    }

    public String getRequestName(){
        return null;
    }

    /**
     * @param listener ApiListener callbacks to which will be called after request execution.
     */
    public void addListener(ApiListener listener) {
        // Duplicates are not filtered: a listener added twice is notified twice, and each
        // removeListener call removes one occurrence.
        Preconditions.checkNotNull(listener);
        if (listeners == null) {
            listeners = new ArrayList<ApiListener>(2);
        }
        listeners.add(listener);
    }

    /**
     * Sends prepared request to server
     * @param request JSON encoded data to be sent.
     */
    protected void sendRequest(String request) {
        // Set before any work, so an exception anywhere below leaves state at 2 and responseText
        // unchanged (null on a first call).
        state = 2;
        try {
            // Runs on the worker thread, because subclasses call sendRequest from prepareRequest,
            // so the network probes never block the caller.
            ensureBaseUrl();
            URL url = buildRequestUrl();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            // Each body boundary line is this header boundary with "--" prepended, and the closing
            // line also ends in "--". Lines are separated by LF only.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------114782935826962");
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            String formContent = "-----------------------------114782935826962\nContent-Disposition: form-data; name=\"j\"\n\n" + request
                    + "\n-----------------------------114782935826962--\n";
            outputStream.write(formContent.getBytes("utf8"));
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
            responseText = out.toString("UTF-8");
            out.close();
            inputStream.close();
            state = 3;
        } catch (Exception e) {
        }
    }

    public String getResponse() {
        return responseText;
    }

    /**
     * Checks whether given ApiListener was added into list of request's listeners.
     * @param listener callbacks to be checked.
     * @return if <code>true</code> listener was set before, otherwise <code>false</code>.
     */
    public boolean hasListener(ApiListener listener) {
        // indexOf compares with equals, so an equal but distinct listener also counts as present.
        return listener != null && listeners != null && listeners.indexOf(listener) != -1;
    }

    /**
     * Returns current state of ApiClient's request.
     */
    public int getState() {
        return state;
    }

    /**
     * Removes object with API listener callbacks from request's listeners.
     * @param listener callbacks to be removed.
     * @return if <code>true</code> listener was removed, <code>false</code> otherwise (object wasn't added before).
     */
    public boolean removeListener(ApiListener listener) {
        Preconditions.checkNotNull(listener);
        if (listeners != null) {
            int index = listeners.indexOf(listener);
            if (index != -1) {
                listeners.remove(index);
                return true;
            }
        }
        return false;
    }

    public int getRequestCode() {
        return 0;
    }

    public String getUserEmail(){
        return userEmail;
    }

    public String getUserPassword(){
        return userPassword;
    }

    void notifyStart(){
        if(listeners != null) {
            if (listeners.size() > 0) {
                // Iterates over a copy so a listener can add or remove listeners inside its
                // callback without a ConcurrentModificationException.
                for (ApiListener listener : (ArrayList<ApiListener>) listeners.clone()) {
                    listener.onRequestStart(this);
                }
            }
        }
    }

    void notifyFinish(){
        if(listeners != null) {
            if (listeners.size() > 0) {
                for (ApiListener listener : (ArrayList<ApiListener>) listeners.clone()) {
                    listener.onRequestFinish(this);
                }
            }
        }
    }

    protected void prepareRequest(){
        // Standard ApiClient-based objects don't need any prepare
    }

    /**
     * Performs the request in separate thread and sends result to listeners.
     */
    public final void execute() {
        notifyStart();
        // Created on the calling thread, so notifyFinish runs there; a thread without a Looper
        // makes this constructor throw, so execute must be called from one that has a Looper, such
        // as the main thread.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                prepareRequest();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        notifyFinish();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Resolves the base URL only while SyncManager.baseUrl is null; once it is set, every later
     * request of any subclass reuses it.
     */
    protected void ensureBaseUrl() {
        if (SyncManager.baseUrl == null) {
            // If the default host answers 200 at proxycheck.php it is used directly. Otherwise
            // proxy entries are tried in list order and the first one answering 200 wins.
            if (!isUrlReachable("https://sync-server.example" + "/proxycheck.php")) {
                String[] proxyList = fetchProxyList();
                if (proxyList.length == 0) {
                    useDefaultBaseUrl();
                    return;
                }
                int proxyIndex = 0;
                while (true) {
                    // Each entry is a base prefix: entry X is probed at X + "/proxycheck.php" and,
                    // on success, baseUrl becomes X + "/sync.php".
                    String proxyUrl = proxyList[proxyIndex];
                    if (isUrlReachable(proxyUrl + "/proxycheck.php")) {
                        setBaseUrl(proxyUrl);
                        break;
                    }
                    proxyIndex++;
                    if (proxyIndex >= proxyList.length) {
                        break;
                    }
                }
            } else {
                useDefaultBaseUrl();
            }
            // Reached when no proxy answered, and falls back to the default so baseUrl is never
            // null after this method returns.
            if (SyncManager.baseUrl == null) {
                useDefaultBaseUrl();
            }
        }
    }

    public interface ApiListener{
        /**
         * @param sender Object to which listener was attached.
         */
        void onRequestStart(ApiClient sender);

        /**
         * @param sender Object to which listener was attached.
         */
        void onRequestFinish(ApiClient sender);
    }
}
