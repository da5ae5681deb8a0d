package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Android's media store (authority "media"), which is not available here: it
 * answers queries of the albums its caller registers, each an album id with the path of its art
 * file. A selection "_id = ?" picks the album named by its argument; other selections are not
 * understood and match every album.
 */
public class AlbumsProvider extends ContentProvider {
    private final Map<Integer, String> mAlbumArt = new HashMap<Integer, String>();

    public void addAlbum(int albumId, String artPath) {
        synchronized (mAlbumArt) {
            mAlbumArt.put(albumId, artPath);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        synchronized (mAlbumArt) {
            for (Map.Entry<Integer, String> album : mAlbumArt.entrySet()) {
                if (selectionArgs != null && selectionArgs.length > 0
                        && !String.valueOf(album.getKey()).equals(selectionArgs[0])) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (MediaStore.Audio.Albums._ID.equals(projection[i])) {
                        row[i] = album.getKey();
                    } else if (MediaStore.Audio.Albums.ALBUM_ART.equals(projection[i])) {
                        row[i] = album.getValue();
                    }
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
