package d.c.f.b;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for a FileProvider (androidx.core, not served here): only getUriForFile, used by
 * Messages.sendFilesToActivity to share update files. Gives content://authority/absolute/path.
 */
public class b {

    public static Uri a(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(file.getAbsolutePath(), "/")).build();
    }
}
