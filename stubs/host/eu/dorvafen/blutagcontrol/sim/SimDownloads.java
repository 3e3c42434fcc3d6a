// Stand-in for the system's DownloadManager service: fetches the downloads that Robolectric's
// ShadowDownloadManager recorded and reports them complete.
package eu.dorvafen.blutagcontrol.sim;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimDownloads {

    /**
     * Fetches every enqueued download not yet done into its destination file, marks it
     * successful and broadcasts ACTION_DOWNLOAD_COMPLETE with its id to the application context
     * (delivered when the main looper runs). Returns how many it completed.
     */
    public static int completeAll(Context context) throws IOException {
        Context app = context.getApplicationContext();
        ShadowDownloadManager manager = Shadows.shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        int done = 0;
        // ids run 0, 1, ... in enqueue order; the app removes none
        for (long id = 0; id < manager.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(manager.getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            long size = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(request.getDestination().getPath()))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; size += n) {
                    out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            request.setTotalSize(size);
            request.setBytesSoFar(size);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            done++;
        }
        return done;
    }
}
