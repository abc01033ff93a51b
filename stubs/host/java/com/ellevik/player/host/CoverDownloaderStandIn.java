// Stand-in for the device's side of cover downloads under Robolectric, for tests; never shipped:
// the package manager's entry of the cover-downloader plug-in
// (com.ellevik.coverdownloader, whose AlbumArtParser stand-in is in stubs/host/java) and an HTTP
// server on loopback that serves the image files of a folder, its address the plug-in's setting.
package com.ellevik.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.ellevik.coverdownloader.AlbumArtParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public final class CoverDownloaderStandIn {

    public static final String PACKAGE = "com.ellevik.coverdownloader";
    private static HttpServer sServer;

    private CoverDownloaderStandIn() {
    }

    /**
     * Lists the plug-in as installed: version 2 (album and artist images) and an activity answering
     * its intent. As a device reports the packages' signing certificates, the app carries the
     * maker's test certificate and the plug-in the same one when sameMaker, another maker's
     * otherwise; CoverArtWorkerService's signature check loads only the first.
     */
    public static void installPlugin(boolean sameMaker) {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = certificate("Ellevik");
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 2;
        info.signatures = certificate(sameMaker ? "Ellevik" : "Another maker");
        shadowOf(pm).installPackage(info);
        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".DownloaderActivity");
        IntentFilter filter = new IntentFilter(PACKAGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addActivityIfNotPresent(activity);
        shadowOf(pm).addIntentFilterForActivity(activity, filter);
    }

    /**
     * Serves folder on the loopback address at a free port and makes that the plug-in's server: a
     * request for /a/b answers the file folder/a/b.* (the first by name), 404 when there is none.
     */
    public static void serve(final File folder) throws IOException {
        stop();
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        sServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = find(folder, exchange.getRequestURI().getRawPath());
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] data = Files.readAllBytes(file.toPath());
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                    exchange.sendResponseHeaders(200, data.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(data);
                    out.close();
                }
                exchange.close();
            }
        });
        sServer.start();
        InetSocketAddress bound = sServer.getAddress();
        System.setProperty(AlbumArtParser.SERVER,
                new URL("http", bound.getAddress().getHostAddress(), bound.getPort(), "").toString());
    }

    // A test certificate of the maker: the package manager only compares its bytes.
    private static Signature[] certificate(String maker) {
        return new Signature[] { new Signature(("CN=" + maker + ", O=Test").getBytes(StandardCharsets.UTF_8)) };
    }

    /** Stops the server and clears the plug-in's setting. */
    public static void stop() {
        if (sServer != null)
            sServer.stop(0);
        sServer = null;
        System.clearProperty(AlbumArtParser.SERVER);
    }

    // The file a request path names, its extension left out; never outside folder.
    private static File find(File folder, String rawPath) throws IOException {
        File dir = folder;
        String[] segments = rawPath.substring(1).split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            String name = URLDecoder.decode(segments[i], "UTF-8");
            if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains(File.separator))
                return null;
            if (i < segments.length - 1) {
                dir = new File(dir, name);
                continue;
            }
            File[] files = dir.listFiles();
            if (files == null)
                return null;
            Arrays.sort(files);
            for (File f : files)
                if (f.isFile() && f.getName().startsWith(name + ".") && f.getName().indexOf('.', name.length() + 1) < 0)
                    return f;
        }
        return null;
    }
}
