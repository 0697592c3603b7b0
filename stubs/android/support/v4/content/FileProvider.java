// Stand-in for android.support.v4.content.FileProvider (support-v4): a ContentProvider sharing the
// files under the roots of its android.support.FILE_PROVIDER_PATHS xml (external-path, files-path,
// cache-path) as content://<authority>/<root name>/<relative path>.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";
    private static final String[] COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    /**
     * The stub has no attachInfo override. The support library throws a SecurityException when the
     * provider is exported or does not grant URI permissions; this stub accepts both.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        String rootName = null;
        String rootPath = null;
        for (Map.Entry<String, File> root : _roots(context, authority).entrySet()) {
            String p = root.getValue().getPath();
            if (_isUnder(path, p) && (rootPath == null || p.length() > rootPath.length())) {
                rootName = root.getKey();
                rootPath = p;
            }
        }
        if (rootName == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        String relative = path.length() > rootPath.length() ? path.substring(rootPath.length() + 1) : "";
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(rootName) + "/" + Uri.encode(relative, "/")).build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = _fileForUri(uri);
        if (projection == null) projection = COLUMNS;
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int n = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[n] = col;
                values[n++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[n] = col;
                values[n++] = file.length();
            }
        }
        String[] c = new String[n];
        Object[] v = new Object[n];
        System.arraycopy(cols, 0, c, 0, n);
        System.arraycopy(values, 0, v, 0, n);
        MatrixCursor cursor = new MatrixCursor(c, 1);
        cursor.addRow(v);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = _fileForUri(uri).getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
            if (mime != null) return mime;
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(_fileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return _fileForUri(uri).delete() ? 1 : 0;
    }

    private File _fileForUri(Uri uri) {
        String path = uri.getEncodedPath();
        int split = (path == null) ? -1 : path.indexOf('/', 1);
        if (split < 0) throw new IllegalArgumentException("Unable to find configured root for " + uri);
        File root = _roots(getContext(), uri.getAuthority()).get(Uri.decode(path.substring(1, split)));
        if (root == null) throw new IllegalArgumentException("Unable to find configured root for " + uri);
        File file;
        try {
            file = new File(root, Uri.decode(path.substring(split + 1))).getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
        }
        if (!_isUnder(file.getPath(), root.getPath())) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }

    private static boolean _isUnder(String path, String rootPath) {
        return path.equals(rootPath) || path.startsWith(rootPath + "/");
    }

    // root name -> canonical root folder, read from the provider's paths xml
    private static HashMap<String, File> _roots(Context context, String authority) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        int xmlId = (info == null || info.metaData == null) ? 0 : info.metaData.getInt(META_DATA_FILE_PROVIDER_PATHS);
        if (xmlId == 0) {
            throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data for " + authority);
        }
        HashMap<String, File> roots = new HashMap<String, File>();
        XmlResourceParser parser = context.getResources().getXml(xmlId);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                String name = parser.getAttributeValue(null, "name");
                String path = parser.getAttributeValue(null, "path");
                // Only external-path, files-path and cache-path are read here; the support library
                // also accepts external-files-path, external-cache-path and external-media-path.
                File base = null;
                if ("external-path".equals(tag)) {
                    base = Environment.getExternalStorageDirectory();
                } else if ("files-path".equals(tag)) {
                    base = context.getFilesDir();
                } else if ("cache-path".equals(tag)) {
                    base = context.getCacheDir();
                }
                // An entry with no name is skipped silently here, unlike the support library,
                // which throws for an empty name.
                if (base != null && name != null) {
                    roots.put(name, new File(base, path != null ? path : "").getCanonicalFile());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + ": " + e);
        } finally {
            parser.close();
        }
        return roots;
    }
}
