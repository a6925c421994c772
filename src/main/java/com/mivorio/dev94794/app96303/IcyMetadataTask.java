/*
 * Background task that reads stream metadata from a URL. It opens the URL with the Icy-MetaData
 * header, takes the station name from icy-name and the metadata interval from icy-metaint, then
 * skips that many audio bytes, reads one metadata block and extracts StreamTitle. If the header
 * lacks metaint, a playlist content type marks the task failed; otherwise the raw response head is
 * scanned for a metaint line. The result reaches the listener in onPostExecute unless the task was
 * cancelled or detached. URL and I/O errors leave the result with whatever fields were already
 * filled.
 */
package com.mivorio.dev94794.app96303;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class IcyMetadataTask extends AsyncTask {
    private MetadataListener callback;
    /**
     * Limits the header scan; it is checked only about every 32 KB read.
     */
    private long timeoutMillis;
    private String url;
    private long startTime;
    private long metaStartTime;
    /**
     * Set when no interval is found, the head scan times out, or the response is a playlist type.
     */
    private boolean failed = false;

    public IcyMetadataTask(MetadataListener listener, long maxTimeMillis) { callback = listener;
        timeoutMillis = maxTimeMillis; }

    private StreamMetadata fetchMetadata(String... urls) {
        StreamMetadata result = new StreamMetadata();
        InputStream is = null;
        int metaInt = -1;
        try {
            url = urls[0];
            startTime = System.currentTimeMillis();
            URLConnection con = new URL(url).openConnection();
            // Asks the server to interleave metadata blocks with the audio data.
            con.setRequestProperty("Icy-MetaData", "1");
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Accept", "*/*");
            con.connect();
            is = new BufferedInputStream(con.getInputStream());
            // getHeaderField ignores the case of the name, as HTTP does; the getHeaderFields map
            // is case-sensitive on some HTTP stacks ("Icy-metaint" missed).
            if (con.getHeaderField("icy-name") != null) result.streamName = con.getHeaderField("icy-name");
            if (con.getHeaderField("icy-metaint") != null) metaInt = Integer.parseInt(con.getHeaderField("icy-metaint"));
            else {
                // Gathers the MIME types of the four playlist formats; a response declaring any of
                // them is marked failed and not scanned.
                int initialCapacity = PlsPlaylist.mimeTypes.size() + M3uPlaylist.mimeTypes.size() + XspfPlaylist.mimeTypes.size() + AsxPlaylist.mimeTypes.size(); List mimeTypes = new ArrayList(initialCapacity);
                mimeTypes.addAll(PlsPlaylist.mimeTypes);
                mimeTypes.addAll(M3uPlaylist.mimeTypes);
                mimeTypes.addAll(XspfPlaylist.mimeTypes);
                mimeTypes.addAll(AsxPlaylist.mimeTypes);
                if (FileFetcher.hasContentType(con, mimeTypes)) failed = true;
                else {
                    // No metaint header: read the raw response head and look for it there.
                    CharRingBuffer icyBuff = new CharRingBuffer(4096);
                    // Reads byte by byte until a blank line (CRLF CRLF) ends the head, the stream
                    // ends, or the task is cancelled.
                    int bytesSinceCheck = 0;
                    long startMs = System.currentTimeMillis();
                    do {
                        int c = is.read();
                        if (c == -1) break;
                        icyBuff.addLast((char)c);
                        if (icyBuff.endsWith("\r\n\r\n")) break;
                        if (isCancelled()) return result;
                        // Roughly every 32 KB, the elapsed time is checked; past timeoutMillis, or
                        // with a clock that went backwards, the task fails.
                        if (bytesSinceCheck++ > 32768) {
                            bytesSinceCheck = 0;
                            long elapsed = System.currentTimeMillis() - startMs;
                            if (elapsed >= 0 && elapsed < timeoutMillis) continue;
                            failed = true;
                            return result; }
                    } while (true);
                    String icyMeta = icyBuff.toString();
                    // Matches a lower-case icy-metaint line between CRLFs and takes the rest of
                    // that line as the interval.
                    Pattern intPattern = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n"); Matcher intMatcher = intPattern.matcher(icyMeta);
                    if (intMatcher.find()) metaInt = Integer.parseInt(intMatcher.group(2)); } }
            // Without an interval, the metadata block cannot be located.
            if (metaInt == -1) { failed = true;
                return result; }
            int byteCount = 0;
            metaStartTime = System.currentTimeMillis();
            StringBuilder metaBuff = new StringBuilder(4080);
            // 4080 is 255 × 16, the largest length one byte can encode; this value is replaced
            // once the length byte arrives.
            int metaOffset = 4080;
            do {
                int c = is.read();
                if (c == -1) break;
                byteCount++;
                // The byte after the audio block gives the metadata length in 16-byte units.
                if (byteCount == metaInt + 1) metaOffset = c * 16;
                // Example: metaInt 16000 and length byte 2 place metadata at bytes 16002 to 16033,
                // and the loop stops after byte 16033. A length byte of 0 stops right after it,
                // with no metadata.
                boolean isInMeta = byteCount > metaInt + 1 && byteCount <= metaInt + 1 + metaOffset;
                // Zero padding bytes are dropped; each byte becomes one char, so text is read as
                // Latin-1.
                if (isInMeta && c != 0) metaBuff.append((char)c);
                if (byteCount > metaInt + metaOffset) break;
            } while (!isCancelled());
            Map<String, String> map = parseMetadata(metaBuff.toString());
            // Only StreamTitle is kept, trimmed; other keys are ignored.
            if (map.containsKey("StreamTitle")) { result.streamTitle = map.get("StreamTitle");
                result.streamTitle = result.streamTitle.trim(); } } catch (MalformedURLException e) {
        } catch (IOException e) {
        } finally { if (is != null) try { is.close(); } catch (IOException e2) { e2.printStackTrace(); } }
        return result; }

    /**
     * Splits on ';' and keeps each part shaped Key='value' with a letters-only key: StreamTitle='A
     * - B';StreamUrl='x'; maps StreamTitle to A - B.
     */
    private static Map parseMetadata(String metadata) { Map map = new HashMap();
        String[] split = metadata.split(";");
        Matcher m;
        Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'(.*)\\'$");
        for (int i = 0; i < split.length; i++) {
            m = p.matcher(split[i]);
            if (m.find()) { map.put(m.group(1), m.group(2)); } }
        return map; }

    /**
     * With the listener cleared, onPostExecute delivers nothing.
     */
    public final void detach() {
        callback = null; }

    /**
     * Empty string before the task has run.
     */
    public final String getUrl() {
        return url != null ? url : ""; }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Only the first URL is used.
        return fetchMetadata((String[])params); }

    @Override
    protected final void onCancelled() { callback = null;
        url = "";
        metaStartTime = 0L; }

    @Override
    protected final void onPostExecute(Object obj) {
        StreamMetadata result = (StreamMetadata)obj;
        // Runs on the UI thread; the listener gets the title first, then the name, each empty when
        // not found.
        if (!isCancelled() && callback != null) {
            if (result != null) callback.onMetadata(result.streamTitle, result.streamName);
            else callback.onMetadata("", ""); } }
}
