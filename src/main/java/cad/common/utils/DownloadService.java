/*
 * Downloads one URL to a file on external storage in a background thread that starts when a client
 * binds, and reports progress to a single listener on the main thread. A client binds, gets the
 * service through DownloadBinder, then calls setOnProgressListener. That call can come after the
 * download ends, so the last posted value is remembered and a finished state is replayed.
 * Whole-percent fractions from 0 to 0.99 are posted, then FINISHED.
 */
package cad.common.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载服务（绑定式）。bindService 时传入 extras "url" 和 "file_name"，绑定即开始下载，
 * 文件保存到 外部存储/MxSample/file_name。进度在主线程通过 OnProgressListener 回调：
 * 0~1 为下载进度，2.0f 表示下载完成。
 */
public class DownloadService extends Service {

    /**
     * Lies outside the 0 to 1 progress range, so listeners can tell completion from progress.
     */
    private static final float FINISHED = 2.0f;

    private final DownloadBinder mBinder = new DownloadBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnProgressListener mOnProgressListener;
    /**
     * Written only inside main-thread runnables, so setOnProgressListener sees the latest posted
     * value when it runs on the main thread.
     */
    private float mProgress;

    @Override
    public IBinder onBind(Intent intent) {
        final String url = intent.getStringExtra("url");
        final String fileName = intent.getStringExtra("file_name");
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, fileName);
            }
        }).start();
        return mBinder;
    }

    private void download(String url, String fileName) {
        InputStream in = null;
        FileOutputStream out = null;
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/MxSample/" + fileName);
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // Returns -1 when the server sends no length; then no percentage updates are posted,
            // only the final FINISHED.
            long total = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastPercent = -1;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                if (total > 0) {
                    // For example, 8192 of 1,000,000 bytes gives 0, which is posted as 0.0 because
                    // lastPercent starts at -1. Later chunks post only when the whole percent
                    // changes.
                    int percent = (int) (done * 100 / total);
                    // 每变化 1% 回调一次；100% 由下面的完成回调代替
                    if (percent != lastPercent && percent < 100) {
                        lastPercent = percent;
                        postProgress(percent / 100f);
                    }
                }
            }
            out.flush();
        } catch (Exception e) {
            Log.e("DownloadService", "下载失败：" + url, e);
            // A partial file is removed on any failure. The finished callback below still follows,
            // so FINISHED is posted after failure as well as after success.
            file.delete();
            ToastUtils.showShortToastSafe(this, "下载失败");
        } finally {
            CloseUtils.closeIO(in, out);
        }
        postProgress(FINISHED);
    }

    private void postProgress(final float progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgress = progress;
                if (mOnProgressListener != null) {
                    mOnProgressListener.onProgress(progress);
                }
            }
        });
    }

    /**
     * 监听器可能在下载已经结束后才设置，此时立即补发完成回调。
     */
    public void setOnProgressListener(OnProgressListener onProgressListener) {
        mOnProgressListener = onProgressListener;
        if (mProgress == FINISHED) {
            onProgressListener.onProgress(FINISHED);
        }
    }

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    public interface OnProgressListener {
        void onProgress(float fraction);
    }
}
