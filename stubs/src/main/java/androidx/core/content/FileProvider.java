package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for androidx.core's FileProvider, which no registry here serves. It reads the roots
 * (root-path, external-path) of the paths file named by the provider's
 * android.support.FILE_PROVIDER_PATHS meta-data, gives content://authority/name/path URIs for
 * files under them, and serves those files read-only.
 */
public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = file.toPath().toAbsolutePath().normalize().toString();
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String base = root.getValue().getAbsolutePath();
            // The first root in the paths file that matches wins, and paths stay absolute;
            // androidx takes the longest matching root and compares canonical paths.
            if (path.startsWith(base.endsWith("/") ? base : base + "/")) {
                return new Uri.Builder().scheme("content").authority(authority).appendPath(root.getKey())
                        .appendEncodedPath(Uri.encode(path.substring(base.length()).replaceFirst("^/", ""), "/")).build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    private static Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = new LinkedHashMap<>();
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        try (XmlResourceParser xml = info.loadXmlMetaData(pm, META_DATA)) {
            for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
                File base = null;
                // Tags other than these two, such as files-path or cache-path, are skipped, unlike
                // androidx, which maps them too.
                if (type == XmlPullParser.START_TAG && xml.getName().equals("root-path")) {
                    base = new File("/");
                } else if (type == XmlPullParser.START_TAG && xml.getName().equals("external-path")) {
                    base = Environment.getExternalStorageDirectory();
                }
                if (base != null) {
                    roots.put(xml.getAttributeValue(null, "name"),
                            new File(base, xml.getAttributeValue(null, "path")).toPath().normalize().toFile());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to read the paths of " + authority, e);
        }
        return roots;
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getPathSegments().get(0);
        File root = roots(getContext(), uri.getAuthority()).get(name);
        if (root == null) {
            throw new FileNotFoundException("No root " + name);
        }
        return new File(root, Uri.decode(uri.getEncodedPath().substring(name.length() + 2)));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored; androidx honours it.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns null, where androidx returns a cursor with the file's display name and size.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Androidx deletes the file here and returns 1 or 0.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
