package com.mivivik.android.epaymentupdate.update;

import android.content.Context;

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
    private boolean isRunning = false;
    private boolean isAbort = false;
    private int totalFileSizeK = 0;
    private int currentFileSizeK = 0;

    private RandomAccessFile mRandomAccessFile = null;
    private HttpURLConnection mConnection = null;
    private InputStream mInputStream = null;

    public FileDownloader(Context context, MainActivity mainActivity) {
        mContext = context;
        mMainActivity = mainActivity;
    }

    protected int download(String src, String dest) {
        Utils.log(2, D, TAG, "download");

        return doDownload(src, dest, "");
    }

    protected int doDownload(String uri, String saveFilePath, String method) {
        Utils.log(2, D, TAG, "doDownload");
        Utils.log(3, D, TAG, "URL : " + uri);
        Utils.log(3, D, TAG, "DEST : " + saveFilePath);

        if (isRunning) {
            return 206;
        } else {
            isRunning = true;
            isAbort = false;
            totalFileSizeK = 0;
            currentFileSizeK = 0;
        }

        File saveFile = new File(saveFilePath);
        long currentFileSize = 0;
        int downloadResult = 201;

        /* Saving Path Check */
        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }

        try {
            /* For save downloaded file */
            boolean isExist = saveFile.exists();

            if (isExist || saveFile.createNewFile()) {
                try {
                    mRandomAccessFile = new RandomAccessFile(saveFile.getAbsolutePath(), "rw");

                    // Resume from the end of a partially downloaded file
                    currentFileSize = mRandomAccessFile.length();
                    mRandomAccessFile.seek(currentFileSize);
                } catch (FileNotFoundException e) {
                    Utils.log(0, D, TAG, "FileNotFoundException");
                    close();
                    downloadResult = 203;
                    return downloadResult;
                }
            } else {
                close();
                downloadResult = 203;
                return downloadResult;
            }
        } catch (IOException e) {
            Utils.log(0, D, TAG, "IOException");
            close();
            downloadResult = 203;
            return downloadResult;
        }

        /* Execute Download */
        byte[] buffer = new byte[1024];
        URL url = null;

        try {
            url = new URL(uri);
        } catch (MalformedURLException e) {
            Utils.log(0, D, TAG, "MalformedURLException");
            close();
            downloadResult = 208;
            return downloadResult;
        }

        try {
            System.setProperty("http.keepAlive", "false");
            mConnection = (HttpURLConnection) url.openConnection();
            if (null != mConnection) {
                mConnection.setRequestProperty("Accept-Encoding", "identity");
                mConnection.setRequestProperty("Range", "bytes=" + String.valueOf(currentFileSize) + "-");

                mConnection.setConnectTimeout(30000);
                mConnection.setReadTimeout(30000);
                mConnection.setDoOutput(false);

                mConnection.connect();

                if (null == mConnection) {
                    Utils.log(0, D, TAG, "HttpUrlConnection NULL1");
                    downloadResult = 204;
                    return downloadResult;
                }

                if (mConnection.getResponseCode() == HttpURLConnection.HTTP_OK && currentFileSize > 0) {
                    // The server ignored the Range header and sends the whole file: start it over
                    mRandomAccessFile.setLength(0);
                    currentFileSize = 0;
                }

                int nRemaing = 0;
                try {
                    nRemaing = mConnection.getContentLength();
                } catch (Exception ex) {
                    Utils.log(0, D, TAG, "Remain Exception");
                    downloadResult = 204;
                    return downloadResult;
                }

                long totalFileSizeL = (long)nRemaing + currentFileSize;
                totalFileSizeK = (int)(totalFileSizeL / 1024L);

                if (currentFileSize == totalFileSizeL) {
                    // File is already complete, nothing left to download
                } else if (nRemaing >= 0 && currentFileSize >= totalFileSizeL) {
                    /* Already downloaded more than pkg size
                     * Download fail
                     */
                    Utils.log(0, D, TAG, "EPAY_DOWNLOAD_FAIL_WEB_FILE_INVALID");
                    downloadResult = 202;
                    return downloadResult;
                } else {
                    if (null == mConnection || null == (mInputStream = mConnection.getInputStream())) {
                        Utils.log(0, D, TAG, "mInputStream is Null");
                        downloadResult = 204;
                        return downloadResult;
                    }

                    try {
                        while (isRunning) {
                            int nRead = mInputStream.read(buffer);

                            if (nRead == -1) {
                                break;
                            }

                            if (mRandomAccessFile != null) {
                                mRandomAccessFile.write(buffer, 0, nRead);
                                currentFileSize = mRandomAccessFile.length();

                                currentFileSizeK = (int)(currentFileSize / 1024L);
                                if (null != mMainActivity) {
                                    mMainActivity.setProgressDialog(currentFileSizeK, totalFileSizeK);
                                }
                            }
                        }
                    } catch (IOException e) {
                        Utils.log(0, D, TAG, "Read Inputstream Fail");
                        downloadResult = 204;
                        return downloadResult;
                    }
                }
            }

            if (isAbort || !isRunning) {
                downloadResult = 207;
                return downloadResult;
            }

            Utils.log(1, D, TAG, "EPAY_DOWNLOAD_SUCCESS");
            downloadResult = 201;
            return downloadResult;
        } catch (IOException ie) {
            Utils.log(0, D, TAG, "Error");
            downloadResult = 204;
            return downloadResult;
        } finally {
            close();
        }
    }

    public void abort() {
        Utils.log(2, D, TAG, "abort");

        isRunning = false;
        isAbort = true;
    }

    public void close() {
        Utils.log(2, D, TAG, "close");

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

    public boolean getDownloadStatus() {
        Utils.log(2, D, TAG, "getDownloadStatus");

        return isRunning;
    }
}
