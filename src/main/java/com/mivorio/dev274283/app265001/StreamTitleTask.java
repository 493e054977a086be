package com.mivorio.dev274283.app265001;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream with ICY metadata on in the background and answers, on the main thread, the
 * StreamTitle of its first metadata block and the station name (icy-name); null for what it could
 * not read.
 */
final class StreamTitleTask extends AsyncTask<String, Void, String[]> implements Cancelable {
    private final IcyMetadataListener listener;

    StreamTitleTask(IcyMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        HttpURLConnection connection = null;
        String title = null;
        String stationName = null;
        try {
            connection = (HttpURLConnection)new URL(urls[0]).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            DataInputStream in = new DataInputStream(connection.getInputStream());
            stationName = connection.getHeaderField("icy-name");
            String metaInt = connection.getHeaderField("icy-metaint");
            if (metaInt != null) {
                // icy-metaint audio bytes, then one length byte (in 16-byte units) and the block.
                in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                title = ShoutcastInfo.findStreamTitle(new String(block, "UTF-8"));
            }
            in.close();
        } catch (IOException | NumberFormatException e) {
            // Answer what was read so far.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new String[] { title, stationName };
    }

    @Override
    protected void onPostExecute(String[] result) {
        this.listener.onIcyMetadata(result[0], result[1]);
    }
}
