package com.mivorio.dev274283.app265001;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page /7.html of a stream's host in the background and answers its
 * ShoutcastInfo on the main thread; ShoutcastInfo.empty() when the page can't be read.
 */
final class ShoutcastStatusTask extends AsyncTask<String, Void, ShoutcastInfo> implements Cancelable {
    private final ShoutcastInfoListener listener;

    ShoutcastStatusTask(ShoutcastInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)status.openConnection();
            // A Shoutcast v1 server serves the page only to browsers, the stream to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                page.append(line);
            }
            reader.close();
            return ShoutcastInfo.parse(page.toString());
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        this.listener.onShoutcastInfo(info);
    }
}
