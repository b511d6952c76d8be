package com.mivorio.dev137436.app382221;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a radio stream's info: connects to the stream url asking for ICY metadata, takes the
 * icy-* headers and the title from the first metadata block, and hands the result to the
 * callback on the main thread.
 */
public final class StreamInfoTask extends AsyncTask<String, Void, StreamInfo> {

    public interface Callback {
        void onStreamInfo(StreamInfo streamInfo);

        /**
         * html is the page the server sent instead of a stream (codes -1 and -3), else null.
         */
        void onError(String html, int code);
    }

    // The answer is an html page, not a stream
    public static final int ERROR_HTML = -1;
    // No answer (connection or read failure, or an error status with no page)
    public static final int ERROR_CONNECTION = -2;
    // An error status (4xx/5xx) with a page
    public static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    private Callback callback;
    /**
     * Set only when doInBackground returns null; AsyncTask makes them visible to onPostExecute on
     * the main thread.
     */
    private String errorHtml;
    private int errorCode;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only urls[0] is used; a bad url throws MalformedURLException, an IOException, and
            // ends as ERROR_CONNECTION.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Without this request header the server sends no metadata blocks and no icy-metaint,
            // so title stays null.
            connection.setRequestProperty("Icy-MetaData", "1");
            int status = connection.getResponseCode();
            // From 400 on, getInputStream() throws, so the body has to come from the error stream.
            if (status >= 400) {
                errorHtml = readPage(connection.getErrorStream());
                // An error status with a missing or empty body counts as no answer.
                errorCode = (errorHtml != null) ? ERROR_HTTP : ERROR_CONNECTION;
                return null;
            }
            String contentType = connection.getContentType();
            // A web page is passed to the caller as the error; any other type, or none at all, is
            // read as a stream.
            if (contentType != null && contentType.toLowerCase().startsWith("text/html")) {
                errorHtml = readPage(connection.getInputStream());
                errorCode = ERROR_HTML;
                return null;
            }
            StreamInfo info = new StreamInfo(urls[0]);
            info.contentType = contentType;
            info.name = connection.getHeaderField("icy-name");
            info.genre = connection.getHeaderField("icy-genre");
            info.description = connection.getHeaderField("icy-description");
            info.bitrate = connection.getHeaderField("icy-br");
            // 0 when the header is missing or not a number.
            info.metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            // Without a metadata interval there is no block to find, so the audio body is not read
            // at all.
            if (info.metaInt > 0) {
                info.title = readStreamTitle(connection.getInputStream(), info.metaInt);
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Skips metaInt bytes of audio, then reads the metadata block: one length byte (times 16)
     * followed by text such as "StreamTitle='Artist - Song';StreamUrl='';".
     */
    private static String readStreamTitle(InputStream stream, int metaInt) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A stream that ends early throws EOFException, which is reported as ERROR_CONNECTION.
        // Example: metaInt 16000 skips 16000 audio bytes first.
        in.readFully(new byte[metaInt]);
        // The length byte is 0 to 255, so the block is 0 to 4080 bytes; length 0 gives empty text
        // and a null title.
        byte[] block = new byte[in.readUnsignedByte() * 16];
        in.readFully(block);
        // The block is padded with NULs, which trim() drops
        String text = new String(block, StandardCharsets.UTF_8).trim();
        int start = text.indexOf("StreamTitle='");
        if (start < 0) {
            return null;
        }
        start += "StreamTitle='".length();
        int end = text.indexOf("';", start);
        if (end < 0) {
            // Math.max keeps end at or after start, so substring cannot throw; "StreamTitle='"
            // with nothing after it gives "".
            end = Math.max(start, text.lastIndexOf('\''));
        }
        return text.substring(start, end);
    }

    private static String readPage(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The size is checked before each read, so a page can pass MAX_PAGE_BYTES by less than
            // one buffer.
            while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            return page.size() > 0 ? page.toString("UTF-8") : null;
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        // onCancelled clears callback, so a cancelled task reports nothing.
        if (callback != null) {
            if (streamInfo != null) {
                callback.onStreamInfo(streamInfo);
            } else {
                callback.onError(errorHtml, errorCode);
            }
        }
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }
}
