/*
 * Downloads one URL into a local file over HTTP, resuming from the end of any file already at the
 * destination by sending a Range header and appending to it. doDownload opens the file, opens the
 * connection, copies the body in chunks while reporting kilobyte progress to the activity, and
 * returns one of the EPAY_DOWNLOAD result codes instead of throwing. abort can be called while a
 * copy runs to stop it at the next chunk. close releases the stream, file and connection and
 * resets all progress state, and it runs on every path that gets past the busy check.
 */
package com.mivivik.android.epaymentupdate.update;

import android.content.Context;

import com.mivivik.android.epaymentupdate.Consts;
import com.mivivik.android.epaymentupdate.MainActivity;
import com.mivivik.android.epaymentupdate.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
    private static final String TAG = "FileDownloader";
    private static final boolean D = true;

    private final Context mContext;
    private MainActivity mMainActivity = null;
    /**
     * isRunning marks a download in progress and is also the copy loop's condition; isAbort
     * records that abort was called; close resets both.
     */
    private boolean isRunning = false;
    private boolean isAbort = false;
    /**
     * Sizes in whole kilobytes (bytes divided by 1024, rounded down), passed to the progress
     * dialog as current and total.
     */
    private int totalFileSizeK = 0;
    private int currentFileSizeK = 0;

    /**
     * Resources of the download in progress; close closes each one that is set and nulls it.
     */
    private RandomAccessFile mRandomAccessFile = null;
    private HttpURLConnection mConnection = null;
    private InputStream mInputStream = null;

    public FileDownloader(Context context, MainActivity mainActivity) {
        mContext = context;
        mMainActivity = mainActivity;
    }

    /**
     * Entry point for callers; returns doDownload's result code unchanged.
     */
    protected int download(String src, String dest) {
        Utils.log(Utils.LV_I, D, TAG, "download");

        return doDownload(src, dest, "");
    }

    protected int doDownload(String uri, String saveFilePath, String method) {
        Utils.log(Utils.LV_I, D, TAG, "doDownload");
        Utils.log(Utils.LV_D, D, TAG, "URL : " + uri);
        Utils.log(Utils.LV_D, D, TAG, "DEST : " + saveFilePath);

        // Only one download per instance at a time: a second call while one runs returns the busy
        // code at once and leaves the running download's state untouched.
        if (isRunning) {
            return Consts.EPAY_DOWNLOAD_FAIL_RUNNING_DOWNLOAD;
        } else {
            isRunning = true;
            isAbort = false;
            totalFileSizeK = 0;
            currentFileSizeK = 0;
        }

        File saveFile = new File(saveFilePath);
        long currentFileSize = 0;
        int downloadResult = Consts.EPAY_DOWNLOAD_SUCCESS;

        /* Saving Path Check */
        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }

        try {
            /* For save downloaded file */
            boolean isExist = saveFile.exists();

            // An existing file is kept and resumed rather than replaced, and a new empty one is
            // created otherwise; each failure in this block calls close itself, because these
            // returns lie outside the later try with the finally block.
            if (isExist || saveFile.createNewFile()) {
                try {
                    mRandomAccessFile = new RandomAccessFile(saveFile.getAbsolutePath(), "rw");

                    // Resume from the end of a partially downloaded file
                    currentFileSize = mRandomAccessFile.length();
                    mRandomAccessFile.seek(currentFileSize);
                } catch (FileNotFoundException e) {
                    Utils.log(Utils.LV_E, D, TAG, "FileNotFoundException");
                    close();
                    downloadResult = Consts.EPAY_DOWNLOAD_FAIL_FILE;
                    return downloadResult;
                }
            } else {
                close();
                downloadResult = Consts.EPAY_DOWNLOAD_FAIL_FILE;
                return downloadResult;
            }
        } catch (IOException e) {
            Utils.log(Utils.LV_E, D, TAG, "IOException");
            close();
            downloadResult = Consts.EPAY_DOWNLOAD_FAIL_FILE;
            return downloadResult;
        }

        /* Execute Download */
        byte[] buffer = new byte[Consts.FD_BUFFER_SIZE];
        URL url = null;

        try {
            url = new URL(uri);
        } catch (MalformedURLException e) {
            Utils.log(Utils.LV_E, D, TAG, "MalformedURLException");
            close();
            downloadResult = Consts.EPAY_DOWNLOAD_FAIL_URL_INVALID;
            return downloadResult;
        }

        try {
            // Turns off HTTP connection reuse for the whole process, not just this connection.
            System.setProperty("http.keepAlive", "false");
            mConnection = (HttpURLConnection) url.openConnection();
            if (null != mConnection) {
                // Asks for an uncompressed body, so the content length and the bytes read match
                // what lands in the file.
                mConnection.setRequestProperty("Accept-Encoding", "identity");
                // Requests only the bytes not yet on disk: with 1,048,576 bytes saved the header
                // is "bytes=1048576-", and with an empty file "bytes=0-" asks for everything.
                mConnection.setRequestProperty("Range", "bytes=" + String.valueOf(currentFileSize) + "-");

                mConnection.setConnectTimeout(Consts.DEFAULT_TIMEOUT);
                mConnection.setReadTimeout(Consts.DEFAULT_TIMEOUT);
                mConnection.setDoOutput(false);

                mConnection.connect();

                if (null == mConnection) {
                    Utils.log(Utils.LV_E, D, TAG, "HttpUrlConnection NULL1");
                    downloadResult = Consts.EPAY_DOWNLOAD_FAIL_HTTP;
                    return downloadResult;
                }

                // getResponseCode blocks until the status arrives; a partial-content reply leaves
                // the saved bytes in place, so new data is appended after them.
                if (mConnection.getResponseCode() == HttpURLConnection.HTTP_OK && currentFileSize > 0) {
                    // The server ignored the Range header and sends the whole file: start it over
                    mRandomAccessFile.setLength(0);
                    currentFileSize = 0;
                }

                int nRemaing = 0;
                try {
                    // This is the body length of this reply, which after a ranged reply covers
                    // only the remaining part, and -1 when the server gives no length.
                    nRemaing = mConnection.getContentLength();
                } catch (Exception ex) {
                    Utils.log(Utils.LV_E, D, TAG, "Remain Exception");
                    downloadResult = Consts.EPAY_DOWNLOAD_FAIL_HTTP;
                    return downloadResult;
                }

                // Example: 300,000 bytes on disk and 700,000 remaining give a total of 1,000,000
                // bytes, shown as 976 K; with an unknown length (-1) and an empty file the total
                // is -1, no size branch below matches, and the copy runs until the stream ends.
                long totalFileSizeL = nRemaing + currentFileSize;
                totalFileSizeK = (int)(totalFileSizeL / 1024L);

                // A zero-length reply (for example with the file already whole) reads nothing and
                // still ends with the success code.
                if (currentFileSize == totalFileSizeL) {
                    // File is already complete, nothing left to download
                } else if (nRemaing >= 0 && currentFileSize >= totalFileSizeL) {
                    /* Already downloaded more than pkg size
                     * Download fail
                     */
                    Utils.log(Utils.LV_E, D, TAG, "EPAY_DOWNLOAD_FAIL_WEB_FILE_INVALID");
                    downloadResult = Consts.EPAY_DOWNLOAD_FAIL_WEB_FILE_INVALID;
                    return downloadResult;
                } else {
                    if (null == mConnection || null == (mInputStream = mConnection.getInputStream())) {
                        Utils.log(Utils.LV_E, D, TAG, "mInputStream is Null");
                        downloadResult = Consts.EPAY_DOWNLOAD_FAIL_HTTP;
                        return downloadResult;
                    }

                    try {
                        // isRunning is checked before each read, so abort stops the copy after the
                        // chunk in progress; each read blocks for at most the read timeout.
                        while (isRunning) {
                            int nRead = mInputStream.read(buffer);

                            if (nRead == -1) {
                                break;
                            }

                            if (mRandomAccessFile != null) {
                                mRandomAccessFile.write(buffer, 0, nRead);
                                // Progress comes from the file length after each write, so resumed
                                // bytes count too: 5,000,000 bytes on disk gives 4882 K.
                                currentFileSize = mRandomAccessFile.length();

                                currentFileSizeK = (int)(currentFileSize / 1024L);
                                if (null != mMainActivity) {
                                    mMainActivity.setProgressDialog(currentFileSizeK, totalFileSizeK);
                                }
                            }
                        }
                    } catch (IOException e) {
                        Utils.log(Utils.LV_E, D, TAG, "Read Inputstream Fail");
                        downloadResult = Consts.EPAY_DOWNLOAD_FAIL_HTTP;
                        return downloadResult;
                    }
                }
            }

            // If isRunning was cleared during the copy, abort ran: the partial file stays on disk,
            // the cancel code is returned, and a later call resumes from it.
            if (isAbort || !isRunning) {
                downloadResult = Consts.EPAY_DOWNLOAD_FAIL_CANCEL;
                return downloadResult;
            }

            Utils.log(Utils.LV_W, D, TAG, "EPAY_DOWNLOAD_SUCCESS");
            downloadResult = Consts.EPAY_DOWNLOAD_SUCCESS;
            return downloadResult;
        } catch (IOException ie) {
            Utils.log(Utils.LV_E, D, TAG, "Error");
            downloadResult = Consts.EPAY_DOWNLOAD_FAIL_HTTP;
            return downloadResult;
        } finally {
            // Runs after every return inside this try, clearing isRunning so the next download can
            // start.
            close();
        }
    }

    /**
     * Only sets flags, which take effect when the copy loop next checks isRunning; a call before
     * doDownload starts has no effect, since doDownload resets both flags.
     */
    public void abort() {
        Utils.log(Utils.LV_I, D, TAG, "abort");

        isRunning = false;
        isAbort = true;
    }

    /**
     * Each resource is closed only if set and then nulled, so a repeated call does nothing more;
     * errors while closing are ignored.
     */
    public void close() {
        Utils.log(Utils.LV_I, D, TAG, "close");

        if (null != mInputStream) {
            try {
                mInputStream.close();
            } catch (IOException e) {
            }
            mInputStream = null;
        }

        if (null != mRandomAccessFile) {
            try {
                mRandomAccessFile.close();
            } catch (IOException e) {
            }
            mRandomAccessFile = null;
        }

        if (null != mConnection) {
            mConnection.disconnect();
            mConnection = null;
        }

        isRunning = false;
        isAbort = false;
        totalFileSizeK = 0;
        currentFileSizeK = 0;
    }

    /**
     * True from the busy check in doDownload until close runs.
     */
    public boolean getDownloadStatus() {
        Utils.log(Utils.LV_I, D, TAG, "getDownloadStatus");

        return isRunning;
    }
}
