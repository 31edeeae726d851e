/*
 * Runs one GET against the current server and hands the reply back to the owning TaxiService. The
 * base address is service.data.urlList at service.urlIndex, or ServerData.urlListDefault at that
 * same index when the list is empty. params[0] is appended to it as-is. The whole body is returned
 * as one string, and any failure yields "" instead.
 */
package com.cylatix.driver;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class CometServer extends AsyncTask<String, Void, String> {
    final String LOG = "CometServer";
    private TaxiService service;

    public CometServer(TaxiService _service) {
        super();
        service = _service;
    }

    @Override
    protected String doInBackground(String... params) {
        String res = "";
        HttpURLConnection conn = null;
        try {
            String addr;
            if (service.data.urlList.length == 0){
                addr = ServerData.urlListDefault[service.urlIndex];
            }else{
                addr = service.data.urlList[service.urlIndex];
            }

            URL url = new URL(addr + params[0]);
            conn = (HttpURLConnection) url
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Connect and read share the ServerData.SERVER_TIMEOUT limit.
            conn.setReadTimeout(ServerData.SERVER_TIMEOUT);
            conn.setConnectTimeout(ServerData.SERVER_TIMEOUT);
            conn.connect();

            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "UTF-8"));
            String line = null;

            while ((line = reader.readLine()) != null) {
                // Lines are concatenated without separators.
                res = res + line;
            }
            is.close();
            conn.disconnect();
        } catch (MalformedURLException e) {
            Log.d(LOG, "ERROR MalformedURLException doInBackground"
                    + e.getMessage());
            res = "";
        } catch (Exception e) {
            Log.d(LOG, "ERROR AsyncTask doInBackground" + e.getMessage());
            res = "";
        } finally {
            if (conn != null) conn.disconnect();
        }
        // An empty result always marks failure here, whatever its cause.
        return res;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // service is null when the task was cancelled or was built without one.
        if (service == null){
            return;
        }
        else{
            // пустой ответ считается ошибкой сети
            if (result.length() == 0){
                // The status is set before onError runs, so onError can read it.
                service.status = TaxiService.STATUS_ERROR_CONNECT;
                service.onError();
            }
            else{
                service.onReadData(result);
            }
        }

    }

    /**
     * Drops the service reference so a cancelled request no longer reaches it.
     */
    protected void onCancelled() {
        service = null;
    }
}
