// Stand-in for the cover-downloader plug-in, another program (package com.ellevik.coverdownloader)
// whose class the player loads from the installed package; compiled with the tests only, never
// shipped. It holds just the two members CoverArtWorkerService calls: the URL of an album's or an
// artist's image on the image server whose address is the setting SERVER (a system property set by
// the host's CoverDownloaderStandIn, which serves a folder of images on loopback).
package com.ellevik.coverdownloader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AlbumArtParser {

    /** System property holding the image server's base URL, http://host:port. */
    public static final String SERVER = "com.ellevik.coverdownloader.server";

    /** The cover of album by artist: server/artist/album; null without a server or a name. */
    public String getImage(String artist, String album) {
        return url(artist, album);
    }

    /** The picture of artist: server/artist; null without a server or a name. */
    public String getArtistImage(String artist) {
        return url(artist);
    }

    private static String url(String... names) {
        String base = System.getProperty(SERVER);
        if (base == null)
            return null;
        StringBuilder url = new StringBuilder(base);
        for (String name : names) {
            if (name == null)
                return null;
            try {
                url.append('/').append(URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return url.toString();
    }
}
