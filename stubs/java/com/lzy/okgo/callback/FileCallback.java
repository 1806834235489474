/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: saves the response body to a file, reporting progress on the main thread. */
package com.lzy.okgo.callback;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Streams the body into destFileName under destFileDir, posting progress at most every 200 ms and
 * once at the end.
 */
public abstract class FileCallback extends AbsCallback<File> {
    private static final long PROGRESS_INTERVAL_MS = 200;

    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(Response response) throws Throwable {
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("response has no body");
        }
        File dir = new File(destFileDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + destFileDir);
        }
        // A null name is not derived from the response here, unlike OkGo.
        File file = new File(dir, destFileName);
        long total = body.contentLength();
        long current = 0;
        long lastPost = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file)) {
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;
                long now = System.currentTimeMillis();
                if (now - lastPost >= PROGRESS_INTERVAL_MS) {
                    lastPost = now;
                    postProgress(current, total);
                }
            }
            out.flush();
        }
        postProgress(current, total);
        return file;
    }

    private void postProgress(long current, long total) {
        Progress progress = new Progress();
        progress.currentSize = current;
        progress.totalSize = total;
        OkGo.getInstance().getDelivery().post(() -> downloadProgress(progress));
    }
}
