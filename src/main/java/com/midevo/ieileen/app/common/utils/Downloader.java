/*
 * Downloads one URL into a local file using several threads, each fetching its own byte range with
 * an HTTP Range request. Per-thread progress is saved through Dao, keyed by URL, so a later
 * instance can resume. Call getDownloaderInfors first, because it fills infos, then call download.
 * pause sets a state that each thread checks after writing a chunk. finishedThreads is shared by
 * all threads, and the listener fires when it reaches the number of segments.
 */
package com.midevo.ieileen.app.common.utils;

import android.content.Context;
import android.util.Log;

import com.midevo.ieileen.app.common.model.DownloadInfo;
import com.midevo.ieileen.app.common.model.LoadInfo;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Downloader {

    // 线程数量
    private int threadcount;
    // 下载路径
    private String urlstr;
    // 保存路径
    private String localfile;
    // 下载信息数据库操作对象
    private Dao dao;
    // 文件大小
    private int fileSize;
    //thread list
    private List<DownloadInfo> infos;
    /**
     * Counts segments that have reached their full length, including ones already complete when
     * progress was loaded on resume.
     */
    private AtomicInteger finishedThreads = new AtomicInteger();
    // 初始状态
    private static final int INIT = 1;
    // 下载中
    private static final int DOWNLOADING = 2;
    // 暂停状态
    private static final int PAUSE = 3;
    // 当前下载状态
    private int state = INIT;
    private DownloadListener listener;

    public Downloader(String urlstr, String localfile, int threadcount, Context context, DownloadListener listener) {

        this.urlstr = urlstr;
        this.localfile = localfile;
        this.threadcount = threadcount;
        this.listener = listener;
        dao = new Dao(context);

    }


    public boolean isdownloading() {
        return state == DOWNLOADING;
    }

    /**
     * 得到downloader里的信息
     * 首先判断是否是第一次下载，如果是第一次就要进行初始化，并设置数据的初始值
     */
    public LoadInfo getDownloaderInfors() {
        if (isFirst(urlstr)) {
            init();
            // A length of -1 (unknown) or 0 (probe failed inside init) gives null, and nothing is
            // saved.
            if (fileSize <= 0) {
                return null;
            }
            // Example: fileSize 10 with 3 threads gives range 3 and segments [0,2], [3,5] and
            // [6,9]. The last segment takes the remainder.
            int range = fileSize / threadcount;
            infos = new ArrayList<DownloadInfo>();
            for (int i = 0; i < threadcount - 1; i++) {
                DownloadInfo info = new DownloadInfo(i, i * range, (i + 1) * range - 1, 0, urlstr);
                infos.add(info);
            }
            DownloadInfo info = new DownloadInfo(threadcount - 1, (threadcount - 1) * range, fileSize - 1, 0, urlstr);
            infos.add(info);
            //保存infos中的数据到数据库
            dao.saveInfos(infos);
            //创建一个LoadInfo对象记载下载器的具体信息
            return new LoadInfo(fileSize, 0, urlstr);
        } else {
            //得到数据库中已有的urlstr的下载器的具体信息
            infos = dao.getInfos(urlstr);
            Log.v("TAG", "not isFirst size=" + infos.size());
            int size = 0;
            int compeleteSize = 0;
            for (DownloadInfo info : infos) {
                compeleteSize += info.getCompeleteSize();
                // Total size is rebuilt from the segment lengths, and completed bytes are summed
                // across threads.
                size += info.getEndPos() - info.getStartPos() + 1;
                if (info.getCompeleteSize() >= info.getEndPos() - info.getStartPos() + 1) {
                    finishedThreads.incrementAndGet();
                }
            }
            return new LoadInfo(size, compeleteSize, urlstr);
        }
    }

    /**
     * 初始化，获取文件的大小
     */
    private void init() {
        try {
            URL url = new URL(urlstr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5 * 1000);
            connection.setRequestMethod("GET");
            fileSize = connection.getContentLength();
            File file = new File(localfile);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Sets the file to its final length up front so each thread can seek to its own
            // offset. Mode "rwd" writes content synchronously to storage.
            RandomAccessFile acceFile = new RandomAccessFile(file, "rwd");
            acceFile.setLength(fileSize);
            acceFile.close();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 判断是否是第一次下载
     */
    private boolean isFirst(String urlstr) {

        return !dao.isHasInfors(urlstr);
    }

    /**
     * 利用线程去下载数据
     */
    public void download() {
        // Does nothing until getDownloaderInfors has set infos. A second call while already
        // downloading is ignored.
        if (infos != null) {
            if (state == DOWNLOADING) {
                return;
            }
            state = DOWNLOADING;
            for (DownloadInfo info : infos) {
                new MyThread(info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompeleteSize(), info.getUrl()).start();
            }
        }
    }

    public void delete(String url) {
        dao.delete(url);
    }

    public void pause() {
        state = PAUSE;
    }

    public void reset() {
        state = INIT;
    }

    public class MyThread extends Thread {
        private int threadId;
        private int startPos;
        private int endPos;
        private int compeleteSize;
        private String urlstr;

        public MyThread(int threadId, int startPos, int endPos, int compeleteSize, String urlstr) {
            this.threadId = threadId;
            this.startPos = startPos;
            this.endPos = endPos;
            this.compeleteSize = compeleteSize;
            this.urlstr = urlstr;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            RandomAccessFile randomAccessFile = null;
            InputStream is = null;
            try {

                URL url = new URL(urlstr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5 * 1000);
                connection.setRequestMethod("GET");
                // 设置范围，格式为Range：bytes x-y;
                connection.setRequestProperty("Range", "bytes=" + (startPos + compeleteSize) + "-" + endPos);
                randomAccessFile = new RandomAccessFile(localfile, "rwd");
                // The file offset must match the Range start, or the data lands in the wrong
                // place.
                randomAccessFile.seek(startPos + compeleteSize);
                is = connection.getInputStream();
                byte[] buffer = new byte[4096];
                int length = -1;
                while ((length = is.read(buffer)) != -1) {
                    randomAccessFile.write(buffer, 0, length);
                    compeleteSize += length;
                    // 更新数据库中的下载信息
                    dao.updataInfos(threadId, compeleteSize, urlstr);
                    // The && short-circuits, so a thread increments the shared counter only once
                    // its segment length is reached.
                    if (compeleteSize >= endPos - startPos + 1 && finishedThreads.incrementAndGet() == infos.size()) {
                        listener.onFinish();
                    }
                    // 用于判断用户是否在下载过程中点击了暂停按钮
                    if (state == PAUSE) {
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    randomAccessFile.close();
                    connection.disconnect();
                    dao.closeDb();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface DownloadListener {
        public void onFinish();
    }

}
