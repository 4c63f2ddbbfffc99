package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for androidx.core's FileProvider (androidx.core is not served here): only
 * getUriForFile, used by Messages.sendFilesToActivity to share update files. Gives
 * content://authority/absolute/path.
 */
public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        // Any file maps; androidx rejects files outside its configured paths.
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(file.getAbsolutePath(), "/")).build();
    }
}
