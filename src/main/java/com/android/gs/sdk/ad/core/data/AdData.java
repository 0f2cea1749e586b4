/*
 * Holds one parsed ad: how it is laid out, its material size, what a click does, its show and
 * close times, its markup and its tracker URLs. The parser fills it through the setters and the
 * display side reads it through the getters. Nothing is checked, so a field that is never set
 * keeps its zero or null default. TrackData groups the trackers of one track_data entry, and the
 * track map stores those groups by their entry's key.
 */
package com.android.gs.sdk.ad.core.data;

import java.util.ArrayList;
import java.util.Map;

/**
 * One ad as GSAdParser reads it from the ad service's answer.
 */
public class AdData {

    private int form;
    private int width;
    private int height;
    /**
     * Only the value 2 marks a download ad, so an unset clickType of 0 reads as a normal click.
     */
    private int clickType;
    private int showTime;
    private int closeTime;
    private int validSeconds;
    private String html;
    /**
     * The keys are delays in seconds held as text, and each list holds the URLs to call after that
     * delay. The setter stores the caller's map itself rather than a copy, so later changes to
     * that map show through here.
     */
    private Map<String, ArrayList<String>> showTracks;
    /**
     * Each entry's key is its name under track_data, and its value holds that entry's click,
     * download and install trackers.
     */
    private Map<String, TrackData> trackData;

    public void setForm(int form) {
        this.form = form;
    }

    /**
     * 3 shows the ad full screen, 2 scales it to 0.9 of the screen, others to the whole screen.
     */
    public int getDisplayMode() {
        return form;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getMaterialWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getMaterialHeight() {
        return height;
    }

    public void setClickType(int clickType) {
        this.clickType = clickType;
    }

    /**
     * Any clickType other than 2 gives false, including the 0 left when setClickType was never
     * called.
     */
    public boolean isDownload() {
        return clickType == 2;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    public int getShowTime() {
        return showTime;
    }

    public void setCloseTime(int closeTime) {
        this.closeTime = closeTime;
    }

    public int getCloseTime() {
        return closeTime;
    }

    /**
     * How long the ad stays valid unshown; 0 keeps the controller's default.
     */
    public int getValidSeconds() {
        return validSeconds;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }

    public void setShowTracks(Map<String, ArrayList<String>> showTracks) {
        this.showTracks = showTracks;
    }

    /**
     * Exposure trackers by their delay in seconds.
     */
    public Map<String, ArrayList<String>> getExposureTrackers() {
        return showTracks;
    }

    public void setTrackData(Map<String, TrackData> trackData) {
        this.trackData = trackData;
    }

    public Map<String, TrackData> getTrackMap() {
        return trackData;
    }

    /**
     * The trackers of one track_data entry.
     */
    public static class TrackData {
        /**
         * This value is read back only through getSpecificUrl.
         */
        private String tracebackUrl;
        private ArrayList<String> clickUrls;
        private ArrayList<String> sdUrls;
        private ArrayList<String> edUrls;
        private ArrayList<String> iUrls;

        public void setTracebackUrl(String tracebackUrl) {
            this.tracebackUrl = tracebackUrl;
        }

        public String getSpecificUrl() {
            return tracebackUrl;
        }

        public void setClickUrls(ArrayList<String> clickUrls) {
            this.clickUrls = clickUrls;
        }

        public ArrayList<String> getClickTrackers() {
            return clickUrls;
        }

        public void setSdUrls(ArrayList<String> sdUrls) {
            this.sdUrls = sdUrls;
        }

        public ArrayList<String> getDownloadStartTrackers() {
            return sdUrls;
        }

        public void setEdUrls(ArrayList<String> edUrls) {
            this.edUrls = edUrls;
        }

        public ArrayList<String> getDownloadDoneTrackers() {
            return edUrls;
        }

        public void setIUrls(ArrayList<String> iUrls) {
            this.iUrls = iUrls;
        }

        public ArrayList<String> getInstallTrackers() {
            return iUrls;
        }
    }
}
