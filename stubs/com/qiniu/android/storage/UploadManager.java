/*
 * Stand-in for Qiniu's UploadManager (com.qiniu:qiniu-android-sdk). The real SDK uploads only to
 * Qiniu's cloud, at fixed public addresses. This one copies the file under its key into a local
 * folder that stands for the bucket: the system property qiniu.bucket, by default
 * <java.io.tmpdir>/qiniu-bucket. It copies in steps on a thread of its own, reports progress on
 * the main thread and checks the cancel signal before each step.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class UploadManager {
    private static final int STEPS = 10;

    public void put(String filePath, String key, String token, UpCompletionHandler completionHandler,
                    UploadOptions options) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ResponseInfo info = new ResponseInfo(null);
            JSONObject response = null;
            try {
                upload(new File(filePath), key, token, options, main);
                response = new JSONObject().put("key", key);
            } catch (IOException | JSONException e) {
                info = new ResponseInfo(e.toString());
            }
            ResponseInfo done = info;
            JSONObject res = response;
            main.post(() -> completionHandler.complete(key, done, res));
        }).start();
    }

    private void upload(File file, String key, String token, UploadOptions options, Handler main) throws IOException {
        if (token == null || token.isEmpty()) {
            throw new IOException("no upload token");
        }
        byte[] data = Files.readAllBytes(file.toPath());
        File bucket = new File(System.getProperty("qiniu.bucket",
                new File(System.getProperty("java.io.tmpdir"), "qiniu-bucket").getPath()));
        File target = new File(bucket, key);
        bucket.mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            int sent = 0;
            do {
                if (options.cancellationSignal.isCancelled()) {
                    throw new IOException("cancelled");
                }
                int n = Math.min(data.length / STEPS + 1, data.length - sent);
                out.write(data, sent, n);
                sent += n;
                double percent = data.length == 0 ? 1 : (double) sent / data.length;
                main.post(() -> options.progressHandler.progress(key, percent));
            } while (sent < data.length);
        } catch (IOException e) {
            target.delete();
            throw e;
        }
    }
}
