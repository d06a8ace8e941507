/*
 * Computes the start and end of a playback window, in epoch milliseconds, from a DASH manifest
 * fetched over HTTP. getPlaybackDateMills downloads the manifest text once with getStreamData. It
 * finds the availabilityStartTime attribute by string search (getDateString) and parses it as GMT
 * (parseDateFromString). It then reads the first segment's start time from the video AdaptationSet
 * by DOM parsing (getFirstChunkTimeOffset). The end is the start plus that offset in seconds, or
 * the caller's stop date when a step fails; all methods are static, share no state, and the
 * network call blocks.
 */
package com.selsatia.golive.cast;

import android.support.annotation.WorkerThread;

import com.selsatia.client.integrationlayer.api.Logger;
import com.selsatia.golive.model.Pair;
import com.selsatia.golive.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IncreasingStreamHelper {
    private static final String TAG = IncreasingStreamHelper.class.getName();

    private IncreasingStreamHelper() {
        // Throwing here means that even an instance created through reflection cannot be obtained.
        throw new IllegalAccessError("Utility class");
    }

    @WorkerThread
    private static String getStreamData(String urlToRead) throws IOException {
        // The body is read line by line and the lines are joined with no separator, so line breaks
        // are dropped; attribute scanning and XML parsing do not depend on them.
        URL url = new URL(urlToRead);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            conn.setRequestMethod("GET");
            StringBuilder result = new StringBuilder();
            // HttpURLConnection.getInputStream throws an IOException for HTTP error statuses (400
            // and above), and that exception reaches the caller of getPlaybackDateMills.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder string = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                string.append(line);
            }

            rd.close();
            result.append(string.toString());

            return result.toString();
        } finally {
            // Runs whether reading succeeds or throws, so the connection is released on both
            // paths.
            conn.disconnect();
        }
    }

    /***
     *
     * @param pathDashSuffix
     * @return
     *      first - starting playback date in millis
     *      second - ending playback date in millis
     * @throws java.io.IOException
     */
    @WorkerThread
    public static Pair<Long, Long> getPlaybackDateMills(String pathDashSuffix, Date stopDate) throws IOException {
        // Example: if the start parses to S ms and the first S element has t=900000 with timescale
        // 90000, the offset is 10 s and the end is S + 10000. When no date is found, startingDate
        // is still returned as -1, paired with stopDate, so stopDate must be non-null on either
        // fallback path.
        Boolean isFoundTS = false;
        String streamData = getStreamData(pathDashSuffix);
        // getDateString returns null when the attribute is absent, and parseDateFromString maps
        // null to -1, so a manifest without a start time does not throw here.
        long startingDate = parseDateFromString(getDateString(streamData));
        long endingDate;

        if (startingDate != -1) {
            Pair<Boolean, Long> segmentDuration = getFirstChunkTimeOffset(streamData);
            isFoundTS = segmentDuration.first;
            if (isFoundTS) {
                long timeOffset = segmentDuration.second;
                endingDate = startingDate + timeOffset * 1000;
            } else {
                endingDate = stopDate.getTime();
            }
        } else {
            endingDate = stopDate.getTime();
        }

        return new Pair<>(startingDate, endingDate);
    }

    /**
     * Walks AdaptationSet, then SegmentTemplate, then SegmentTimeline, then S, and returns (true,
     * t / timescale) for the first match, or (false, null) otherwise. Parse errors and non-numeric
     * attributes raised inside the try are logged and also give (false, null).
     */
    static final Pair<Boolean, Long> getFirstChunkTimeOffset(String input) {
        Pair<Boolean, Long> output = (
                new Pair<>(false, null)
        );

        long timesSalesFirst = 0;
        Node segmentTimeline = null;
        Boolean successParse = false;
        // Holds the SegmentTemplate timescale (ticks per second), which is the divisor applied to
        // the segment's t value at the end.
        int index = 1;
        Node segmentTemplate = null;
        DocumentBuilderFactory factory;
        try {
            factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the downloaded manifest, where the parser allows it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                Log.e(TAG, "#manifest parser does not support entity features; e = ", e);
            }
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(input)));

            // Searches the whole document in document order, so only the first AdaptationSet whose
            // mimeType contains "video" (for example "video/mp4") is examined.
            NodeList l = doc.getElementsByTagName("AdaptationSet");
            for (int i = 0; i < l.getLength(); i++) {
                Node item = l.item(i);
                Node attr = item.getAttributes().getNamedItem("mimeType");
                if (attr != null && attr.getNodeValue().contains("video")) {
                    segmentTemplate = l.item(i);
                    break;
                }
            }

            if (segmentTemplate == null) {
                return output;
            }

            NodeList nodeList3 = segmentTemplate.getChildNodes();

            // Only direct children of the chosen AdaptationSet are checked, so a SegmentTemplate
            // placed at another level is not found; a SegmentTemplate without a timescale
            // attribute is skipped.
            for (int i = 0; i < nodeList3.getLength(); i++) {
                if ("SegmentTemplate".equals(nodeList3.item(i).getNodeName())) {
                    Node attr = nodeList3.item(i).getAttributes().getNamedItem("timescale");
                    if (attr != null) {
                        index = Integer.parseInt(attr.getNodeValue());
                        segmentTemplate = nodeList3.item(i);
                        break;
                    }
                }

                // Resetting on every non-matching child means a loop that ends without a break
                // leaves segmentTemplate null, so the AdaptationSet node is never mistaken for a
                // template.
                segmentTemplate = null;
                index = 1;
            }

            if (segmentTemplate == null) {
                return output;
            }

            NodeList nodeList = segmentTemplate.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                // A SegmentTimeline with no child nodes is skipped in favour of a later one.
                if ("SegmentTimeline".contentEquals(nodeList.item(i).getNodeName())) {
                    if (nodeList.item(i).hasChildNodes()) {
                        segmentTimeline = nodeList.item(i);
                        break;
                    }
                }
            }

            if (segmentTimeline == null) {
                return output;
            }

            NodeList nodeList2 = segmentTimeline.getChildNodes();
            for (int i = 0; i < nodeList2.getLength(); i++) {
                // Takes the first S element that has a t attribute; earlier S elements without t
                // are passed over.
                if ("S".equals(nodeList2.item(i).getNodeName())) {
                    Node attr = nodeList2.item(i).getAttributes().getNamedItem("t");
                    if (attr != null) {
                        timesSalesFirst = Long.parseLong(attr.getNodeValue());
                        successParse = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "#manifest parsing exception", e);
        }

        if (successParse) {
            // Integer division truncates: t=905000 with timescale 90000 gives 10 seconds, and the
            // fraction is lost.
            return new Pair<>(true, timesSalesFirst / index);
        }

        return output;
    }

    /***
     *
     * @param data
     * @return Date on milliseconds or -1 if any errors have happened
     */
    private static long parseDateFromString(String data) {
        if (data == null) return -1;

        SimpleDateFormat simpleDateFormat;

        // The pattern is chosen by whether a 'Z' appears. Both patterns read the text as GMT
        // because of setTimeZone. With the Z pattern, fractional seconds before the Z make the
        // parse fail and return -1. Without it, DateFormat.parse ignores anything after the
        // seconds, so an offset suffix does not shift the result.
        if (data.contains("Z")) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        } else {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        }

        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date;
        try {
            date = simpleDateFormat.parse(data);
        } catch (ParseException e) {
            Log.e(TAG, "#getPlaybackDateMills:  Parse error; e = ", e);
            return -1;
        }

        return date.getTime();
    }

    /**
     * Returns the raw attribute value, or null when the marker is missing or no closing double
     * quote follows it.
     */
    private static String getDateString(String streamData) {
        if (streamData.contains("availabilityStartTime=")) {
            String startMarker = "availabilityStartTime=";

            // The +1 skips the opening quote after '='; for availabilityStartTime="X", left points
            // at X and right at the closing quote.
            int left = streamData.indexOf(startMarker) + startMarker.length() + 1;
            int right = streamData.indexOf("\"", left);

            if (right == -1) {
                Log.e(TAG, "#getDateString: Can't parse the date");
                return null;
            }

            try {
                return streamData.substring(left, right);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "#getDateString: Can't parse the date; e = ", e);
            }
        }
        return null;
    }
}
