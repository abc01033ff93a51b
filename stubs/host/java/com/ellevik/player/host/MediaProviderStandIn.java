// Stand-in for the device's media provider (authority "media"), for tests and the start command
// under Robolectric; never shipped. It scans a music folder, reads each MP3's tags and length with
// mp3agic into SQLite, and answers the MediaStore URIs the app uses by SQL over that data.
package com.ellevik.player.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Writes through the resolver reach only playlists, their members and existing audio rows. Insert
 * takes playlists and members, update re-keys edited tags or restamps playlists, and delete
 * removes audio or playlist rows together with their member rows. Each write that changes rows
 * ends in changed(), which notifies every list URI one by one so watching cursors reload.
 */
public class MediaProviderStandIn extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5, ARTIST_ID = 6,
            ARTIST_ALBUMS = 7, GENRES = 8, GENRE_ID = 9, GENRE_MEMBERS = 10, PLAYLISTS = 11, PLAYLIST_ID = 12,
            MEMBERS = 13, MEMBER_ID = 14, ALBUM_ART = 15;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String[] paths = { "media", "media/#", "albums", "albums/#", "artists", "artists/#", "artists/#/albums",
                "genres", "genres/#", "genres/#/members", "playlists", "playlists/#", "playlists/#/members",
                "playlists/#/members/#", "albumart/#" };
        // Any volume name matches the first segment, so internal and external audio URIs read the
        // same tables here, whereas the device's provider keeps a separate database for each
        // volume.
        for (int i = 0; i < paths.length; i++)
            MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/" + paths[i], i + 1);
    }

    // Every Audio.Media column but _id, for the member lists whose _id is their own.
    private static final String AUDIO_COLS = "_data, _display_name, _size, mime_type, title, title_key, artist,"
            + " artist_id, artist_key, album, album_id, album_key, album_artist, composer, track, year, duration,"
            + " genre, genre_id, date_added, date_modified, is_music, is_podcast, is_ringtone, is_alarm,"
            + " is_notification, bookmark";

    private static final String[] SCHEMA = {
        "CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)",
        // name is the album plus its album artist, or its folder when it has none.
        "CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, album_art TEXT)",
        "CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)",
        "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
            + " _size INTEGER, mime_type TEXT, title TEXT, artist TEXT, artist_id INTEGER, album TEXT,"
            + " album_id INTEGER, album_artist TEXT, composer TEXT, track INTEGER, year INTEGER,"
            + " duration INTEGER, genre TEXT, genre_id INTEGER, date_added INTEGER, date_modified INTEGER,"
            + " is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
            + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, bookmark INTEGER)",
        "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
            + " date_added INTEGER, date_modified INTEGER)",
        "CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER,"
            + " play_order INTEGER)",
        "CREATE VIEW audio_v AS SELECT *, lower(title) AS title_key, lower(artist) AS artist_key,"
            + " lower(album) AS album_key FROM audio",
        "CREATE VIEW album_v AS SELECT album_id AS _id, album_id, max(album) AS album,"
            + " lower(max(album)) AS album_key,"
            + " coalesce(nullif(max(album_artist), ''), max(artist)) AS artist,"
            + " lower(coalesce(nullif(max(album_artist), ''), max(artist))) AS artist_key,"
            + " max(artist_id) AS artist_id, count(*) AS numsongs, min(year) AS minyear, max(year) AS maxyear,"
            + " (SELECT album_art FROM albums WHERE albums._id = album_id) AS album_art"
            + " FROM audio_v GROUP BY album_id",
        "CREATE VIEW artist_v AS SELECT artist_id AS _id, max(artist) AS artist, lower(max(artist)) AS artist_key,"
            + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
            + " FROM audio GROUP BY artist_id",
        "CREATE VIEW genre_v AS SELECT _id, name FROM genres WHERE _id IN (SELECT genre_id FROM audio)",
    };

    private SQLiteDatabase mDb;
    private File mArtDir;

    @Override
    public boolean onCreate() {
        File dbFile = getContext().getDatabasePath("external.db");
        dbFile.getParentFile().mkdirs();
        // The database is wiped on every create, so nothing from an earlier run survives, unlike
        // the device's provider, which keeps its database across starts.
        getContext().deleteDatabase(dbFile.getName());
        mArtDir = new File(dbFile.getParentFile(), "albumthumbs");
        mArtDir.mkdirs();
        mDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        for (String sql : SCHEMA)
            mDb.execSQL(sql);
        return true;
    }

    /** Reads every .mp3 under folder, as the device's scanner would. */
    public void scan(File folder) {
        scanDir(folder);
        changed();
    }

    /** Reads one file again into its row, adding it if new, dropping it if gone. */
    public void scanFile(File file) {
        read(file);
        changed();
    }

    private void scanDir(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory())
                scanDir(f);
            else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".mp3"))
                read(f);
        }
    }

    private void read(File file) {
        String path = file.getAbsolutePath();
        String old = one("SELECT _id FROM audio WHERE _data = ?", path);
        ContentValues v = new ContentValues();
        Mp3File mp3;
        try {
            mp3 = new Mp3File(file);
        } catch (Exception e) {
            if (old != null) {
                mDb.delete("members", "audio_id = ?", new String[] { old });
                mDb.delete("audio", "_id = ?", new String[] { old });
            }
            return;
        }
        ID3v1 t = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
        ID3v2 t2 = mp3.getId3v2Tag();
        String name = file.getName();
        v.put("_data", path);
        v.put("_display_name", name);
        v.put("_size", file.length());
        v.put("mime_type", "audio/mpeg");
        v.put("duration", mp3.getLengthInMilliseconds());
        v.put("date_modified", file.lastModified() / 1000);
        if (old == null)
            v.put("date_added", file.lastModified() / 1000);
        v.put("title", orElse(t == null ? null : t.getTitle(), name.replaceFirst("\\.[^.]*$", "")));
        v.put("artist", orElse(t == null ? null : t.getArtist(), MediaStore.UNKNOWN_STRING));
        v.put("album", orElse(t == null ? null : t.getAlbum(), file.getParentFile().getName()));
        v.put("album_artist", t2 == null ? null : t2.getAlbumArtist());
        v.put("composer", t2 == null ? null : t2.getComposer());
        v.put("track", number(t == null ? null : t.getTrack()));
        v.put("year", number(t == null ? null : t.getYear()));
        v.put("genre", t == null ? null : t.getGenreDescription());
        derive(v);
        if (old == null)
            mDb.insertOrThrow("audio", null, v);
        else
            mDb.update("audio", v, "_id = ?", new String[] { old });
        byte[] art = t2 == null ? null : t2.getAlbumImage();
        if (art != null) {
            long albumId = v.getAsLong("album_id");
            File f = new File(mArtDir, albumId + ("image/png".equals(t2.getAlbumImageMimeType()) ? ".png" : ".jpg"));
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(art);
                mDb.execSQL("UPDATE albums SET album_art = ? WHERE _id = ?", new Object[] { f.getPath(), albumId });
            } catch (Exception e) {
                // The album keeps the art it had.
            }
        }
    }

    // Sets artist_id, album_id and genre_id from the names in v, as the device's scanner keys them.
    private void derive(ContentValues v) {
        v.put("artist_id", key("artists", v.getAsString("artist")));
        String albumArtist = v.getAsString("album_artist");
        String owner = TextUtils.isEmpty(albumArtist) ? new File(v.getAsString("_data")).getParent() : albumArtist;
        v.put("album_id", key("albums", v.getAsString("album") + "\n" + owner));
        String genre = v.getAsString("genre");
        if (TextUtils.isEmpty(genre))
            v.putNull("genre_id");
        else
            v.put("genre_id", key("genres", genre));
    }

    private long key(String table, String name) {
        String id = one("SELECT _id FROM " + table + " WHERE name = ?", name);
        if (id != null)
            return Long.parseLong(id);
        ContentValues v = new ContentValues();
        v.put("name", name);
        return mDb.insertOrThrow(table, null, v);
    }

    // The rows a URI names: its SQL with the ids it holds added to args.
    private static String source(int code, List<String> seg, List<String> args) {
        if (seg.size() > 3)
            args.add(seg.get(3));
        switch (code) {
            case MEDIA: return "SELECT * FROM audio_v";
            case MEDIA_ID: return "SELECT * FROM audio_v WHERE _id = ?";
            case ALBUMS: return "SELECT * FROM album_v";
            case ALBUM_ID: return "SELECT * FROM album_v WHERE _id = ?";
            case ARTISTS: return "SELECT * FROM artist_v";
            case ARTIST_ID: return "SELECT * FROM artist_v WHERE _id = ?";
            case ARTIST_ALBUMS:
                args.add(seg.get(3));
                return "SELECT *, (SELECT count(*) FROM audio WHERE album_id = album_v._id AND artist_id = ?)"
                        + " AS numsongs_by_artist FROM album_v"
                        + " WHERE _id IN (SELECT album_id FROM audio WHERE artist_id = ?)";
            case GENRES: return "SELECT * FROM genre_v";
            case GENRE_ID: return "SELECT * FROM genre_v WHERE _id = ?";
            case GENRE_MEMBERS: return "SELECT *, _id AS audio_id FROM audio_v WHERE genre_id = ?";
            case PLAYLISTS: return "SELECT * FROM playlists";
            case PLAYLIST_ID: return "SELECT * FROM playlists WHERE _id = ?";
            case MEMBERS: case MEMBER_ID:
                String sql = "SELECT m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id,"
                        + " m.play_order AS play_order, " + AUDIO_COLS
                        + " FROM members m JOIN audio_v a ON a._id = m.audio_id WHERE m.playlist_id = ?";
                if (code == MEMBERS)
                    return sql;
                args.add(seg.get(5));
                return sql + " AND m._id = ?";
            default: return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<String>();
        String from = source(MATCHER.match(uri), uri.getPathSegments(), args);
        if (from == null)
            throw new IllegalArgumentException("Unknown URI " + uri);
        // Projection, selection and sort go into the SQL as given, as the device's provider once
        // took them ("DISTINCT album_id", "null LIMIT 4").
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(projection == null ? "*" : TextUtils.join(", ", projection))
                .append(" FROM (").append(from).append(")");
        if (!TextUtils.isEmpty(selection))
            sql.append(" WHERE ").append(selection);
        if (!TextUtils.isEmpty(sortOrder))
            sql.append(" ORDER BY ").append(sortOrder);
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        Cursor c = mDb.rawQuery(sql.toString(), args.toArray(new String[0]));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = MATCHER.match(uri);
        ContentValues v = new ContentValues(values);
        long id;
        if (code == PLAYLISTS) {
            long now = System.currentTimeMillis() / 1000;
            if (!v.containsKey("date_added"))
                v.put("date_added", now);
            v.put("date_modified", now);
            id = mDb.insertOrThrow("playlists", null, v);
        } else if (code == MEMBERS) {
            String playlist = uri.getPathSegments().get(3);
            v.put("playlist_id", playlist);
            if (!v.containsKey("play_order"))
                v.put("play_order", one("SELECT ifnull(max(play_order), -1) + 1 FROM members"
                        + " WHERE playlist_id = ?", playlist));
            id = mDb.insertOrThrow("members", null, v);
        } else {
            // Only playlists and their members can be inserted; the device's provider also accepts
            // inserts on audio media, where this one throws.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = MATCHER.match(uri);
        String[] args = args(uri.getPathSegments(), selectionArgs);
        int n;
        if (code == MEDIA || code == MEDIA_ID) {
            // Tags written through the resolver: names are stored and their ids keyed again.
            n = 0;
            Cursor c = mDb.rawQuery("SELECT * FROM audio WHERE _id IN (SELECT _id FROM audio_v"
                    + where(code == MEDIA_ID ? "_id = ?" : null, selection) + ")", args);
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                row.putAll(values);
                derive(row);
                n += mDb.update("audio", row, "_id = ?", new String[] { row.getAsString("_id") });
            }
            c.close();
        } else if (code == PLAYLISTS || code == PLAYLIST_ID) {
            ContentValues v = new ContentValues(values);
            v.put("date_modified", System.currentTimeMillis() / 1000);
            n = mDb.update("playlists", v, clause(code == PLAYLIST_ID ? "_id = ?" : null, selection), args);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (n > 0)
            changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = MATCHER.match(uri);
        String[] args = args(uri.getPathSegments(), selectionArgs);
        int n;
        if (code == MEDIA || code == MEDIA_ID) {
            // Only the rows go; the app deletes the files itself.
            String ids = "SELECT _id FROM audio_v" + where(code == MEDIA_ID ? "_id = ?" : null, selection);
            mDb.delete("members", "audio_id IN (" + ids + ")", args);
            n = mDb.delete("audio", "_id IN (" + ids + ")", args);
        } else if (code == PLAYLISTS || code == PLAYLIST_ID) {
            String ids = "SELECT _id FROM playlists" + where(code == PLAYLIST_ID ? "_id = ?" : null, selection);
            mDb.delete("members", "playlist_id IN (" + ids + ")", args);
            n = mDb.delete("playlists", "_id IN (" + ids + ")", args);
        } else if (code == MEMBERS || code == MEMBER_ID) {
            n = mDb.delete("members", clause(code == MEMBER_ID
                    ? "playlist_id = ? AND _id = ?" : "playlist_id = ?", selection), args);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (n > 0)
            changed();
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int code = MATCHER.match(uri);
        String id = code == ALBUM_ART || code == MEDIA_ID ? uri.getPathSegments().get(3) : null;
        String path = id == null ? null : code == ALBUM_ART
                ? one("SELECT album_art FROM albums WHERE _id = ?", id)
                : one("SELECT _data FROM audio WHERE _id = ?", id);
        if (path == null)
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Only a single audio item gets a type, read from its row; list URIs give null here, while
        // the device's provider returns directory types such as
        // MediaStore.Audio.Media.CONTENT_TYPE for them.
        return MATCHER.match(uri) == MEDIA_ID
                ? one("SELECT mime_type FROM audio WHERE _id = ?", uri.getPathSegments().get(3)) : null;
    }

    // Robolectric's resolver tells an observer only of its own URI or of URIs under it, not of a
    // parent's, so every list the app may watch is told by name.
    private void changed() {
        ContentResolver resolver = getContext().getContentResolver();
        Cursor c = mDb.rawQuery("SELECT 'media' UNION ALL SELECT 'albums' UNION ALL SELECT 'artists'"
                + " UNION ALL SELECT 'genres' UNION ALL SELECT 'playlists'"
                + " UNION ALL SELECT 'playlists/' || _id || '/members' FROM playlists"
                + " UNION ALL SELECT 'genres/' || _id || '/members' FROM genres"
                + " UNION ALL SELECT 'artists/' || _id || '/albums' FROM artists", null);
        while (c.moveToNext())
            resolver.notifyChange(Uri.parse("content://media/external/audio/" + c.getString(0)), null);
        c.close();
    }

    private String one(String sql, String... args) {
        Cursor c = mDb.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    // The ids in a URI (playlist or item, then member), followed by the caller's args.
    private static String[] args(List<String> seg, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        for (int i = 3; i < seg.size(); i += 2)
            args.add(seg.get(i));
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    private static String clause(String base, String selection) {
        if (TextUtils.isEmpty(selection))
            return base;
        return base == null ? selection : base + " AND (" + selection + ")";
    }

    private static String where(String base, String selection) {
        String clause = clause(base, selection);
        return clause == null ? "" : " WHERE " + clause;
    }

    private static String orElse(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    // The leading number of a tag such as "3/12" or "2011-05-01", or null.
    private static Integer number(String value) {
        String digits = value == null ? "" : value.trim().replaceFirst("^(\\d+).*$", "$1");
        return digits.matches("\\d+") ? Integer.valueOf(digits) : null;
    }
}
