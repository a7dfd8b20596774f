/*
 * parse turns a 7.html body into the numeric fields and the title, and the shared empty() instance
 * stands for no statistics, with every number zero and an empty title.
 */
package com.torvevio.naser.albahar.app.ma;

/**
 * A live stream's statistics as its server's 7.html page gives them: status 1 is online, 0
 * offline; the bitrate is in kbps.
 */
public class LoadedPlaylist {

    private static final LoadedPlaylist EMPTY = new LoadedPlaylist();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    /**
     * The result with no statistics, compared by identity.
     */
    public static LoadedPlaylist empty() {
        return EMPTY;
    }

    public String streamTitle() {
        return streamTitle;
    }

    /**
     * Reads a 7.html body: current listeners, status, peak, max and unique listeners, bitrate and
     * the stream title, comma separated, inside the body element. The title may hold commas.
     * Returns null for anything else.
     */
    static LoadedPlaylist parse(String html) {
        if (html == null) {
            return null;
        }

        // (?is) makes the patterns case-insensitive and lets . match line breaks, so everything up
        // to and including the opening body tag is dropped, as is everything from the closing tag
        // on. Text without a body tag is kept whole.
        String text = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas inside the title: "12,1,30,100,8,128,News, Sports" gives six
        // numbers and the title "News, Sports".
        String[] fields = text.split(",", 7);

        if (fields.length < 6) {
            return null;
        }

        try {
            LoadedPlaylist playlist = new LoadedPlaylist();
            playlist.currentListeners = Integer.parseInt(fields[0].trim());
            playlist.status = Integer.parseInt(fields[1].trim());
            playlist.peakListeners = Integer.parseInt(fields[2].trim());
            playlist.maxListeners = Integer.parseInt(fields[3].trim());
            playlist.uniqueListeners = Integer.parseInt(fields[4].trim());
            playlist.bitrate = Integer.parseInt(fields[5].trim());
            // Exactly six fields give an empty title.
            playlist.streamTitle = (fields.length > 6 ? fields[6].trim() : "");
            return playlist;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
