// Stand-in for ExoPlayer 2 (2.8 API), written for this project; not the library's code.
// A DASH source that fetches its manifest (MPD) over HTTP on a background thread and reads from it
// the live window and the tracks; no media segment is ever fetched or decoded.
// - A "dynamic" MPD is live: its window starts at availabilityStartTime + Period@start (or
//   timeShiftBufferDepth before now, whichever is later) and reaches up to now.
// - A "static" MPD is on demand: its window is mediaPresentationDuration long and starts at
//   availabilityStartTime + Period@start when the MPD gives that time.
// - The manifest transfer is reported to the media data source factory's TransferListener, as
//   the segment transfers a real source loads would be.
// - Each AdaptationSet of the first Period is one track group, each Representation one track
//   (id, bandwidth as bitrate, mimeType, lang; a Representation's own attributes win).
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Has no createPeriod or releasePeriod, which the library's source implements to serve media, and
 * only the first Period of the manifest is read.
 */
public final class DashMediaSource implements MediaSource {

    private final Uri manifestUri;
    private final DataSource.Factory manifestDataSourceFactory;
    private final TransferListener transferListener;
    private volatile boolean released;
    private volatile long bytesLoaded;

    private DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
            TransferListener transferListener) {
        this.manifestUri = manifestUri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
        this.transferListener = transferListener;
    }

    @Override
    public void prepareSource(final Handler handler, final SourceInfoRefreshListener listener) {
        released = false;
        // Loads the manifest once, on a plain thread. The library's source loads it through its
        // Loader and reloads a dynamic manifest as its minimumUpdatePeriod asks.
        new Thread("DashManifestLoader") {
            @Override
            public void run() {
                Runnable report;
                try {
                    final long startMs = SystemClock.elapsedRealtime();
                    final Element mpd = load();
                    final int loadTimeMs = (int) (SystemClock.elapsedRealtime() - startMs);
                    final Timeline timeline = readTimeline(mpd, System.currentTimeMillis());
                    final TrackGroupArray trackGroups = readTrackGroups(mpd);
                    report = new Runnable() {
                        @Override
                        public void run() {
                            if (!released) {
                                if (transferListener != null) {
                                    transferListener.onTransferEnd(loadTimeMs, bytesLoaded);
                                }
                                listener.onLoadCompleted(loadTimeMs, bytesLoaded);
                                listener.onSourceInfoRefreshed(timeline, mpd, trackGroups);
                            }
                        }
                    };
                } catch (final IOException e) {
                    report = new Runnable() {
                        @Override
                        public void run() {
                            if (!released) {
                                listener.onSourceError(e);
                            }
                        }
                    };
                }
                handler.post(report);
            }
        }.start();
    }

    @Override
    public void releaseSource() {
        // Only sets the flag, so a load under way runs to its end and its result is dropped. The
        // library's release also cancels the manifest load.
        released = true;
    }

    private Element load() throws IOException {
        DataSpec dataSpec = new DataSpec(manifestUri, null, 0, 0, C.LENGTH_UNSET, null, DataSpec.FLAG_ALLOW_GZIP);
        DataSourceInputStream input = new DataSourceInputStream(manifestDataSourceFactory.createDataSource(), dataSpec);
        byte[] bytes;
        try {
            bytes = Util.toByteArray(input);
        } finally {
            input.close();
        }
        bytesLoaded = bytes.length;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(bytes));
            return document.getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Malformed DASH manifest at " + manifestUri, e);
        }
    }

    private static Timeline readTimeline(Element mpd, long nowMs) throws IOException {
        boolean dynamic = "dynamic".equals(mpd.getAttribute("type"));
        long availabilityStartMs = dateTime(mpd.getAttribute("availabilityStartTime"));
        Element period = first(mpd, "Period");
        long periodStartMs = period != null ? duration(period.getAttribute("start")) : C.TIME_UNSET;
        long contentStartMs = availabilityStartMs == C.TIME_UNSET ? C.TIME_UNSET
                : availabilityStartMs + (periodStartMs == C.TIME_UNSET ? 0 : periodStartMs);
        if (!dynamic) {
            return new Timeline(1, contentStartMs, duration(mpd.getAttribute("mediaPresentationDuration")), false,
                    C.TIME_UNSET);
        }
        if (contentStartMs == C.TIME_UNSET) {
            throw new IOException("A dynamic DASH manifest without availabilityStartTime");
        }
        long timeShiftBufferDepthMs = duration(mpd.getAttribute("timeShiftBufferDepth"));
        long availableMs = Math.max(0, nowMs - contentStartMs);
        long windowMs = timeShiftBufferDepthMs == C.TIME_UNSET ? availableMs
                : Math.min(availableMs, timeShiftBufferDepthMs);
        return new Timeline(1, nowMs - windowMs, windowMs, true, timeShiftBufferDepthMs);
    }

    private static TrackGroupArray readTrackGroups(Element mpd) {
        Element period = first(mpd, "Period");
        List<TrackGroup> groups = new ArrayList<>();
        NodeList sets = period != null ? period.getElementsByTagName("AdaptationSet") : null;
        for (int i = 0; sets != null && i < sets.getLength(); i++) {
            Element set = (Element) sets.item(i);
            NodeList representations = set.getElementsByTagName("Representation");
            Format[] formats = new Format[representations.getLength()];
            for (int j = 0; j < formats.length; j++) {
                Element representation = (Element) representations.item(j);
                String bandwidth = attribute(representation, set, "bandwidth");
                formats[j] = new Format(
                        attribute(representation, null, "id"),
                        attribute(representation, set, "mimeType"),
                        bandwidth != null ? Integer.parseInt(bandwidth) : -1,
                        attribute(representation, set, "lang"));
            }
            if (formats.length > 0) {
                groups.add(new TrackGroup(formats));
            }
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[groups.size()]));
    }

    /** The element's attribute, else its parent's, else null. */
    private static String attribute(Element element, Element parent, String name) {
        if (element.hasAttribute(name)) {
            return element.getAttribute(name);
        }
        return parent != null && parent.hasAttribute(name) ? parent.getAttribute(name) : null;
    }

    private static Element first(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /** An xs:dateTime in ms since the epoch, or C.TIME_UNSET for an empty value. */
    private static long dateTime(String value) throws IOException {
        if (value.isEmpty()) {
            return C.TIME_UNSET;
        }
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(value).toGregorianCalendar()
                    .getTimeInMillis();
        } catch (Exception e) {
            throw new IOException("Bad date in DASH manifest: " + value, e);
        }
    }

    /** An xs:duration in ms, or C.TIME_UNSET for an empty value. */
    private static long duration(String value) throws IOException {
        if (value.isEmpty()) {
            return C.TIME_UNSET;
        }
        try {
            return DatatypeFactory.newInstance().newDuration(value).getTimeInMillis(new Date(0));
        } catch (Exception e) {
            throw new IOException("Bad duration in DASH manifest: " + value, e);
        }
    }

    public static final class Factory {

        private final DashChunkSource.Factory chunkSourceFactory;
        private final DataSource.Factory manifestDataSourceFactory;

        public Factory(DashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public DashMediaSource createMediaSource(Uri manifestUri) {
            // Takes only a DefaultDashChunkSource.Factory built on a DefaultDataSourceFactory and
            // throws ClassCastException for any other, whereas the library accepts any chunk
            // source factory.
            DataSource.Factory mediaDataSourceFactory = ((DefaultDashChunkSource.Factory) chunkSourceFactory).dataSourceFactory;
            return new DashMediaSource(manifestUri, manifestDataSourceFactory,
                    ((DefaultDataSourceFactory) mediaDataSourceFactory).getTransferListener());
        }
    }
}
