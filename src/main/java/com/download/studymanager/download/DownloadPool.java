/*
 * Downloads files over HTTP in resumable byte-range segments, keeping progress in DbHelper and
 * reporting state changes to registered listeners. The constructor starts a loop that wakes every
 * 500 ms. Each pass updates a speed sample and, when the pool is not paused, external storage is
 * mounted, the network is up and at least 100 MiB is free on the data directory, moves at most
 * MAX_TASK queued tasks from taskQueue into tasks. DownloadTask.startDownload builds a signed
 * address, splits the file into segments and runs one DownloadThread per segment. Each thread
 * writes its range into the shared file and reports its result to onTaskItemFinished, which
 * retries, pauses or, once every segment is complete, calls taskFinished to check the size and
 * rename the file. locker guards taskQueue and tasks, listenerLocker guards listeners, and each
 * task's mTaskLocker guards its segment positions.
 */
package com.download.studymanager.download;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.download.service.StudyService;
import com.download.studymanager.AppConfig;
import com.download.studymanager.MainApplication;
import com.download.studymanager.R;
import com.download.studymanager.controls.StudyManagerCommon;
import com.download.studymanager.controls.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DownloadPool {
    /**
     * The scheduler loop starts a queued task only while tasks holds fewer entries than this, so
     * with 1 a single task downloads at a time.
     */
    static final int MAX_TASK = 1;
    /**
     * Tasks waiting to start, polled from the head by the scheduler loop. resumeItem and
     * moveItemToLast(..., false) insert at index 0, so those tasks start before older entries.
     */
    LinkedList<DownloadTask> taskQueue = new LinkedList<DownloadTask>();
    /**
     * Tasks that the scheduler has started. Entries leave through removeTask,
     * removeTaskFromQueueAndList, stopDownload, or when startDownload returns false.
     */
    private List<DownloadTask> tasks = new ArrayList<DownloadTask>();

    /**
     * Iterated under listenerLocker by every notify helper, so a listener callback runs while that
     * lock is held.
     */
    private List<IDownloadListener> listeners = new ArrayList<IDownloadListener>();
    Object listenerLocker = new Object();
    /**
     * Guards taskQueue and tasks, and the swap of segment threads in onRetryDownloadItem.
     */
    Object locker = new Object();
    /**
     * Once true, the scheduler loop exits for good and stopDownload() does nothing. Only
     * removeDownloadListener sets it.
     */
    private boolean stoped = false;
    private static final String TAG = "DownloadPool";

    private boolean isFirstIn = true;
    /**
     * The pool calls these from its scheduler thread, segment threads and retry runnables, not
     * from the UI thread.
     */
    public interface IDownloadListener {
        static final int STATUS_TASK_START = 2;
        void onStateChanged(String url, int status);
        void onTaskContinue(String name, String content, int count);
        void onTaskFinish(String url, String saveDir, String fileName, String refId, String mACapTypeTask);
        void showMessage(String message);

        /**
         * Called by changeWakeLockState whenever the queue or the running list gains or loses a
         * task, so a listener can look at getTaskState to decide on a wake lock.
         */
        void setWakeLock();
    }

    /**
     * One file download. Its identity is copied from a DownItem, its segments (items) are loaded
     * from the database in startDownload, and threads holds one DownloadThread per segment at the
     * same index.
     */
    private class DownloadTask {
        /**
         * Limit for a segment's retryCounter. Failures that are not paused, write or no-space
         * errors are retried until the counter reaches this value.
         */
        static final int MAX_RETRY_TIMES = 5;
        /**
         * Milliseconds that onRetryDownloadItem sleeps before it restarts a failed segment.
         */
        static final int RETRY_WAIT_TIMES = 20000;
        // A stalled connect or read fails after this, so the segment is retried.
        static final int TIMEOUT_IN_MILLISECONDS = 30000;
        /**
         * Key for every database lookup, listener callback and queue match. Queue and list matches
         * compare it case-insensitively.
         */
        String url;
        /**
         * Address that the segment threads actually fetch. startDownload overwrites it with a
         * signed address derived from url before any thread starts.
         */
        String newUrl;
        String refResId;
        int id;
        String saveDir;
        String fileName;
        /**
         * Length of the threads array and the number of segments a fresh download is split into by
         * downloadUnstartFile.
         */
        public int MAX_THREADS = 8;
        /**
         * Held while writing a segment's curPos or retryCounter, while checking all segments for
         * completion, and while stopping all threads. It is separate from the pool-wide locker.
         */
        Object mTaskLocker = new Object();
        DownloadThread[] threads;
        List<DownloadingItem> items;
        String machineUrl;
        /**
         * Taken from the DownItem. startDownload replaces it with the server's Content-Length when
         * the two differ and nothing has been downloaded yet. The value drives the segment split
         * and the isLastTaskItem test.
         */
        private int fileSize = 0;
        String module_type;
        // Indicate that if this task stop.
        volatile boolean stop = false;
        String UpTime;
        String edition, editionInfo, printInfo;
        /**
         * Fetches the range [item.curPos, item.endPos] of one segment and writes it into saveFile
         * at the same offset. It is run as a Runnable on the executor from Utils.getExecutor().
         */
        private class DownloadThread extends Thread {
            /**
             * Read chunk of 64 KiB. Progress advances by at most this much per loop pass.
             */
            static final int BUFFERSIZE = 1024 * 64;
            private final File saveFile;
            /**
             * run notifies this monitor when it ends, so the short wait in stopDownload can finish
             * early.
             */
            private Object mlocker = new Object();
            private DownloadingItem item;
            /**
             * Volatile so that the read loop in download() sees a stop requested from another
             * thread.
             */
            private volatile boolean stopDownload = false;
            private String downPath;
            private List<DownloadingItemForUI> listUI;
            public DownloadThread(File saveFile, DownloadingItem item, String url) {
                this.saveFile = saveFile;
                this.item = item;
                this.downPath = url;
                stopDownload = false;
                // Building each segment thread queries the database and runs orderDatas, which
                // takes locker. A thread built under mTaskLocker in startDownload therefore also
                // waits for locker.
                listUI = dbHelper.findUnFinishedTasksForUI(null);
                listUI = orderDatas(listUI);
                for (DownloadingItemForUI tmp : listUI) {
                    if (tmp.refId == refResId) {
                        break;
                    }
                }
            }

            /**
             * Sets the flag, then waits up to 30 ms on mlocker. join() returns at once because
             * this Thread object is handed to the executor and never started, so callers pause
             * about 30 ms at most, and the segment stops when download() next checks the flag.
             */
            protected void stopDownload() {
                stopDownload = true;
                try {
                    synchronized (mlocker) {
                        mlocker.wait(30);
                    }
                    this.join();
                } catch (Exception e) {
                }
            }

            /**
             * Entry point on the executor. The segment reports its final status through
             * onTaskItemFinished unless the task was already stopped.
             */
            public void run() {
                // Returning here skips onTaskItemFinished, so a stopped task gets no report for
                // this segment.
                if (stop) {
                    return;
                }
                // Starts as success so a segment that is already complete is reported finished
                // without any network access.
                int state = DbHelper.STATUS_DOWNLOAD_SUCCESS;
                // The two sides differ because non-last segments use an inclusive endPos and
                // finish only once curPos passes it, while the last segment finishes at curPos ==
                // endPos. Segments that are already complete skip the network and report success
                // straight away.
                if ((item.isLastTaskItem && item.curPos < item.endPos) || (!item.isLastTaskItem && item.curPos <= item.endPos)) {
                    // Marks the whole task as downloading in listeners and the database. This
                    // happens once for each segment that starts fetching.
                    onTaskStateChanged(url, DbHelper.STATUS_DOWNLOADING);
                    state = download();
                }
                // Runs on this worker thread. onTaskItemFinished is synchronized on the task, so
                // simultaneous reports from sibling segments are handled one after another.
                onTaskItemFinished(item.id, state);
                synchronized (mlocker) {
                    mlocker.notifyAll();
                }

            }

            /**
             * Returns a DbHelper status: success when the stream ends, paused when stopped, or one
             * of the error codes. Bytes written are counted in a local curPos, which the finally
             * block copies into item.curPos even after an exception, so a retry resumes from the
             * last byte written.
             */
            private int download() {
                int state = DbHelper.STATUS_DOWNLOAD_SUCCESS;
                HttpURLConnection http = null;
                InputStream inStream = null;
                RandomAccessFile rndFile = null;
                int curPos = item.curPos;
                int preDowned = 0;
                try {
                    http = (HttpURLConnection) new URL(downPath).openConnection();
                    http.setConnectTimeout(TIMEOUT_IN_MILLISECONDS);
                    http.setReadTimeout(TIMEOUT_IN_MILLISECONDS);
                    http.setRequestProperty("Connection", "Keep-Alive");
                    // Requests an inclusive byte range. For example, curPos 500 and endPos 999
                    // send "bytes=500-999", asking for 500 bytes.
                    http.setRequestProperty("Range", "bytes=" + item.curPos + "-" + item.endPos);
                    http.connect();
                    // HttpURLConnection.getInputStream throws for HTTP error responses. That
                    // exception, like connect failures, reaches the outer catch and yields
                    // STATUS_DOWNLOAD_ERROR_UNKNOW.
                    inStream = http.getInputStream();
                    byte[] buf = new byte[BUFFERSIZE];
                    int len = 0;
                    try {
                        // The "rws" mode writes content and metadata through to the device on
                        // every write. If the file cannot be opened, state becomes a write error,
                        // and the loop below exits without reading.
                        rndFile = new RandomAccessFile(saveFile, "rws");
                        // Seeks to the resume point inside the file that startDownload pre-created
                        // with Utils.createNewFile, so each segment writes only its own region of
                        // the shared file.
                        rndFile.seek(curPos);
                    } catch (Exception e) {
                        state = DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE;
                    }
                    // Start of the 2-second window that limits progress writes to the database.
                    long updateDbTimes = System.currentTimeMillis();
                    // Only the three listed errors end the loop early. STATUS_HAVE_DELETE does
                    // not: the rest of the range is read and thrown away until end of stream, and
                    // that status is then returned and handled as a retryable failure.
                    while (!stopDownload && state != DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE && state != DbHelper.STATUS_DOWNLOAD_ERROR_UNKNOW && state != DbHelper.STATUS_DOWNLOAD_ERROR_NOSTORAGE) {
                        // 如果下载暂停了
                        if (isPause) {
                            Thread.sleep(10);
                            continue;
                        }

                        // A stall longer than TIMEOUT_IN_MILLISECONDS throws here. The exception
                        // is outside the inner try, so it goes to the outer catch as an unknown
                        // error.
                        len = inStream.read(buf, 0, buf.length);
                        if (len == -1) {
                            break;
                        }
                        if (!saveFile.exists()) {
                            state = DbHelper.STATUS_HAVE_DELETE;
                            continue;
                        } else if (!saveFile.canWrite()) {
                            state = DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE;
                            continue;
                        }
                        try {
                            // Second check so that a stop arriving between the read and the write
                            // drops the chunk. curPos then counts only bytes that were written.
                            if (stopDownload) {
                                break;
                            }
                            rndFile.write(buf, 0, len);
                            curPos = curPos + len;
                            preDowned = preDowned + len;

                            // Writes curPos to the database at most about every 2 s. After a
                            // crash, the stored position lags the file by at most that much, and
                            // those bytes are fetched again on resume.
                            if ((System.currentTimeMillis() - updateDbTimes) > 2 * 1000) {
                                // Clearing the flag after progress resumes lets a later no-space
                                // failure show its message again.
                                if (item.nospacePro) {
                                    item.nospacePro = false;
                                }
                                for (DownloadTask downloadTask : tasks) {
                                    if (downloadTask.refResId == refResId) {
                                        break;
                                    }
                                }
                                preDowned = 0;
                                onTaskItemProgress(item.id, curPos);
                                updateDbTimes = System.currentTimeMillis();
                            }
                        } catch (SyncFailedException e) {
                            state = DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE;
                        } catch (Exception e) {
                            if (!saveFile.exists()) {
                                state = DbHelper.STATUS_HAVE_DELETE;
                            } else if (!saveFile.canWrite()) {
                                state = DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE;
                            } else {
                            	// When a write fails on a file that exists and is writable, the
                            	// code checks free space to tell a full disk apart from a
                            	// general failure.
                            	if(StudyService.devicePath.checkAvailableSpaceBySavePath(saveDir)<=0){
                            		state = DbHelper.STATUS_DOWNLOAD_ERROR_NOSTORAGE;
                            	}else{
                            		state = DbHelper.STATUS_DOWNLOAD_ERROR_UNKNOW;
                            	}
                            }
                        }
                    }// the download is stop

                    // Update progress to db here.
                    if (state != DbHelper.STATUS_DOWNLOAD_ERROR_UNKNOW && state != DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE && state != DbHelper.STATUS_DOWNLOAD_ERROR_NOSTORAGE) {
                        onTaskItemProgress(item.id, curPos);
                        // A stop request turns the ending into STATUS_DOWNLOAD_PAUSED, which
                        // onTaskItemFinished routes to pauseItem.
                        if (stopDownload) {
                            state = DbHelper.STATUS_DOWNLOAD_PAUSED;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    state = DbHelper.STATUS_DOWNLOAD_ERROR_UNKNOW;
                } finally {
                    // Written under mTaskLocker because isAllItemFinished reads every segment's
                    // curPos under the same lock.
                    synchronized (mTaskLocker) {
                        item.curPos = curPos;
                    }
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (Exception e) {
                        }
                    }
                    if (http != null) {
                        http.disconnect();
                    }
                    if (rndFile != null) {
                        try {
                            rndFile.close();
                        } catch (Exception e) {
                        }
                    }
                }
                return state;
            }// end of download.
        }

        /**
         * Persists one segment's resume position, keyed by the segment id.
         */
        private void onTaskItemProgress(int id, int curPos) {
            if (dbHelper != null) {
                dbHelper.updateDb(id, curPos);
            }
        }

        /**
         * Copies the DownItem fields. The file is not touched and segments are not loaded until
         * startDownload runs.
         */
        DownloadTask(DownItem item) {
            this.url = item.url;
            this.newUrl = item.newUrl;
            this.saveDir = item.savePath;
            this.machineUrl = item.machine_url;
            this.refResId = item.refId;
            this.id = item.id;
            this.fileName = item.getFileName().trim().replace("?", "");// if there is a
            // '?' in the
            // name
            // ,it must be
            // removed.
            this.fileSize = item.fileSize;
            this.module_type = item.moduleType; // 设置下载文件 模块类型
            // A fixed placeholder text replaces a missing or empty upTime, so the value written by
            // firstWriteToDb is never null or empty.
            if (item.upTime == null || item.upTime.isEmpty()) {
                this.UpTime = "暂无信息";
            } else {
                this.UpTime = item.upTime;
            }
            this.edition = item.edition;
            this.editionInfo = item.editionTimes;
            this.printInfo = item.printingTimes;
        }

        /**
         * Reports the status to listeners and the database, then drops the task from the queue or
         * stops and removes it from the running list.
         */
        private void onTaskFailed(String url, int status) {
            onTaskStateChanged(url, status);
            removeTaskFromQueueAndList(url);
        }

        /**
         * This method is synchronized on the task, so segment threads that finish at the same
         * moment are handled one at a time. A success is downgraded to an unknown error when the
         * segment has not actually reached its end.
         */
        private synchronized void onTaskItemFinished(int id, int status) {
            boolean reachedEnd = true;
            DownloadingItem item = getItemById(id);

            // Completion rule for each kind of segment. A non-last segment ending at 999 is done
            // only at curPos 1000, while the last segment is done once curPos reaches its endPos.
            if (item.isLastTaskItem) {
                reachedEnd = reachedEnd & (item.curPos >= item.endPos);
            } else {
                reachedEnd = reachedEnd & (item.curPos > item.endPos);
            }
            if (!reachedEnd && status == DbHelper.STATUS_DOWNLOAD_SUCCESS) {
                status = DbHelper.STATUS_DOWNLOAD_ERROR_UNKNOW;
                // Stops any thread still registered for this segment id before the failure is
                // handled like any other unknown error.
                for (DownloadThread thread : threads) {
                    if (thread.item.id == id) {
                        thread.stopDownload();
                    }
                }

            }
            // Every successful segment checks all segments, so the report that completes the final
            // one triggers taskFinished.
            if (status == DbHelper.STATUS_DOWNLOAD_SUCCESS) {// all part is downloaded success.
                boolean isAllFinished = isAllItemFinished();
                if (isAllFinished) {
                    taskFinished();
                }
            }else if(status==DbHelper.STATUS_DOWNLOAD_ERROR_WRITEFILE){
        	    showMessage(mContext.getResources().getString(R.string.Resource_can_not_save));
        	    pauseItem(url);
            }
            else if (status == DbHelper.STATUS_DOWNLOAD_PAUSED) {
                pauseItem(url);
            }else if (status == DbHelper.STATUS_DOWNLOAD_ERROR_NOSTORAGE) {//遇到磁盘没空间了。
                if (!stop) {
                    if(!item.nospacePro){
                        item.nospacePro=true;
                        showMessage("磁盘没有剩余空间，无法继续下载!!!");
                    }
                    onRetryDownloadItem(id);
                }
            } else {
                if (!stop) {
                    // Other failures are retried up to MAX_RETRY_TIMES (5) per segment. After
                    // that, the task is paused and MSG_RESUME_ITEM is sent to the handler 2 s later
                    // with the url.
                    if (item != null && item.retryCounter < MAX_RETRY_TIMES) {
                        synchronized (mTaskLocker) {
                            item.retryCounter++;
                        }
                        onRetryDownloadItem(id);
                    } else {
                        pauseItem(url);
                        Message message = new Message();
                        message.what = StudyService.MSG_RESUME_ITEM;
                        message.obj = url;
                        mHandler.sendMessageDelayed(message, 2000);
                    }
                }
            }
        }

        /**
         * Runs after every segment has reached its end. It checks the file against a fresh
         * Content-Length, renames it to its final name, marks the task ended in the database and
         * notifies listeners.
         */
        private void taskFinished() {
            File fi = new File(saveDir, fileName);
            // Derives the final name from the download name. For example, ".book.pdf.tmp" becomes
            // "book.pdf", while fi still points at the name that was downloaded.
            if (fileName.startsWith(".")) {
                fileName = fileName.substring(1);
            }
            if (fileName.endsWith(".tmp")) {
                int index = fileName.lastIndexOf(".tmp");
                fileName = fileName.substring(0, index);
            }
            // If the downloaded file has vanished and the database record is not marked
            // successful, the task is deleted and listeners get onTaskFinish with null path and
            // name.
            if (!fi.exists() && dbHelper != null) {
                DownItem down = dbHelper.findTask(url);
                if (down != null) {// if it is downloaded, don't delete the task
                    if (down.status != DbHelper.STATUS_DOWNLOAD_SUCCESS) {
                        dbHelper.deleteTask(url, false);
                        onTaskFinished(url, null, null, refResId, null);
                        removeTask(this);
                        return;
                    }
                }
            }
            // Makes a second request for the length and compares it only when it exceeds 1024
            // bytes. For example, a 2048-byte resource with a 2000-byte file deletes both the file
            // and the task, while -1 or small sizes skip the check.
            int connFileSize = getConnFileSize(newUrl);
            if (connFileSize > 1024) {// 大于1K时校验文件大小
                if (connFileSize > 0 && fi.length() != connFileSize) {
                    fi.delete();
                    if (dbHelper != null) {
                        dbHelper.deleteTask(url, false);
                    }
                    onTaskFinished(url, null, null, refResId, null);
                    removeTask(this);
                    return;
                }
            }
            // saveDir and fileName are joined with no separator, so this names the final file only
            // when saveDir ends with one. An existing file at that path is deleted before the
            // rename.
            String tmpValue = saveDir + fileName;
            boolean isWaitCover = false;
            if (tmpValue != null) {
                File delFile = new File(tmpValue);
                if (delFile.exists()) {
                    if (delFile.delete()) {
                        boolean success = fi.renameTo(new File(saveDir, fileName));
                        if (!success) {
                            isWaitCover = true;
                        }
                    } else {
                        isWaitCover = true;
                    }
                } else {
                    boolean success = fi.renameTo(new File(saveDir, fileName));
                    if (!success) {
                        isWaitCover = true;
                    }
                }
            }
            // The task is marked ended even when the rename failed. That case is reported only
            // through STATUS_WAITCOVER.
            if (dbHelper != null) {
                dbHelper.taskEnd(url);
            }
            // STATUS_WAITCOVER is reported when the final file could not be replaced or renamed. The task
            // is still marked as ended in the database.
            if (isWaitCover) {
                onTaskStateChanged(url, DbHelper.STATUS_WAITCOVER);
            }

            dbHelper.checkSameId(refResId);
            removeTask(this);
            // Listeners and other components are told about the final path only if the database
            // still holds the task after checkSameId and removeTask.
            DownItem down = dbHelper.findTask(url);
            if (down != null) {
                onTaskFinished(url, saveDir, fileName, refResId, null);
                StudyManagerCommon.sendMessageToFlashOthers(mContext, url, "upDate", module_type, saveDir + fileName, false);
            }
        }

        /**
         * Tests curPos >= endPos for every segment under mTaskLocker and stops at the first
         * unfinished one. An empty segment list counts as finished.
         */
        private boolean isAllItemFinished() {
            boolean allFinished = true;
            synchronized (mTaskLocker) {
                for (int i = 0; i < items.size(); i++) {
                    allFinished = allFinished & (items.get(i).curPos >= items.get(i).endPos);
                    if (allFinished == false) {
                        break;
                    }
                }
            }
            return allFinished;
        }

        public int getFileSize() {
            return fileSize;
        }

        boolean isStopped() {
            return stop;
        }

        /**
         * Sets stop, which prevents new segment runs and retries, then asks every existing segment
         * thread to stop.
         */
        public void stopDownload() {
            synchronized (mTaskLocker) {
                stop = true;
                if (threads != null) {
                    for (int i = 0; i < threads.length; i++) {
                        if (threads[i] != null)
                            threads[i].stopDownload();
                    }
                }
            }
        }

        String getSaveFileName() {
            File fi = new File(saveDir, fileName);
            return fi.getAbsolutePath();
        }

        /**
         * Returns true and writes nothing when fileSize is 0 or less. Otherwise it inserts a new
         * database record, keeps the id that addTask returns, and returns false. addDownloadUrl
         * queues the task only on false.
         */
        boolean firstWriteToDb() {
            boolean exist = false;
            if (this.fileSize <= 0) {
                exist = true;
            }
            if (!exist) {
                DownItem item = new DownItem();
                item.fileSize = this.fileSize;
                item.refId = this.refResId;
                item.setFileName(this.fileName);
                item.savePath = this.saveDir;
                item.url = this.url;
                item.newUrl = this.newUrl;
                item.machine_url = this.machineUrl;
                item.startTime = System.currentTimeMillis();
                item.moduleType = this.module_type;
                item.endTime = 0;
                item.upTime = this.UpTime;
                item.edition = this.edition;
                item.editionTimes = this.editionInfo;
                item.printingTimes = this.printInfo;
                this.id = dbHelper.addTask(item);
            }
            return exist;
        }

        /**
         * Connects and reads Content-Length up to 5 times, 10 ms apart, while it is 0 or less. It
         * returns -1 when the URL is malformed or the connection fails, and always disconnects.
         */
        private int getConnFileSize(String url) {// 封装获取网络 资源大小
            int tmpSize = -1;
            HttpURLConnection conn = null;
            try {
                URL tmpUrl = new URL(url);
                conn = (HttpURLConnection) tmpUrl.openConnection();
                if (conn != null) {
                    conn.setConnectTimeout(TIMEOUT_IN_MILLISECONDS);
                    conn.setReadTimeout(TIMEOUT_IN_MILLISECONDS);
                    conn.connect();
                    int testTime = 0;
                    int countTest = 5;// 获取资源大小失败，再测试5次
                    while (tmpSize <= 0 && testTime < countTest) {
                        testTime++;
                        try {
                            tmpSize = conn.getContentLength();
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }

            }
            return tmpSize;
        }

        /**
         * Returns true only when segment threads have been launched. It runs on the scheduler
         * thread, so its network size check blocks the loop. A false return makes the scheduler
         * put the task back at the queue's end unless the task was stopped.
         */
        public boolean startDownload() {
            if (stop)
                return false;
            // When Utils.getNetStatus returns 2, a warning is shown and the download still
            // proceeds.
            if (Utils.getNetStatus(mContext) == 2) {
                showMessage("资源宝正使用数据流量下载资源，请注意流量使用情况！");
            }
            // The record is read before the name check. It is used only when Utils.formatFileName
            // rejects the name, to delete a task that has not succeeded.
            DownItem item = dbHelper.findTask(url);
            fileName = Utils.formatFileName(fileName);
            if (fileName == null) {
                if (item.status != DbHelper.STATUS_DOWNLOAD_SUCCESS) {
                    deleteDownTask(url);
                }
                return false;
            }
            File fi = new File(saveDir, fileName);
            // Pre-creates the file at fileSize so segments can write at any offset. The loop below
            // then waits up to about 10 s for it to appear.
            Utils.createNewFile(fi, fileSize);
            final File saveFile = new File(saveDir, fileName);
            int count = 0;
            long lastTheTime = 0;
            // 等待文件创建完成，最多检查50次，每次间隔200毫秒
            while (count < 50) {
                if (!saveFile.exists()) {
                    if (lastTheTime > 0 && System.currentTimeMillis() - lastTheTime < 200) {
                    } else {
                        lastTheTime = System.currentTimeMillis();
                        count++;
                    }
                } else {
                    break;
                }
            }
            // deleteDownTask reaches removeTaskFromQueueAndList, which stops this running task.
            // isStopped() then returns true, so the scheduler does not queue it again.
            if (!saveFile.exists()) {
                showMessage(mContext.getResources().getString(R.string.Msg_File_NotExist));
                deleteDownTask(url);
                return false;
            }
            Log.i(TAG, "createNewFile count=" + count);
            // Marked pending until the first segment thread reports downloading.
            onTaskStateChanged(url, DbHelper.STATUS_DOWNLOAD_PENDING);
            threads = new DownloadThread[MAX_THREADS];
            // Stored segments for this URL. The list is empty for a download that has never
            // started.
            items = dbHelper.findItems(url);
            if (stop) {
                return false;
            }
            // Signing needs a config key, a host and a non-zero server time. Without them the
            // private key is requested again and the start fails, so the scheduler retries the
            // task later.
            if (!TextUtils.isEmpty(MainApplication.getInstance().getConfigKey()) &&
                            !TextUtils.isEmpty(MainApplication.getInstance().getConfigHost()) && MainApplication
                            .getInstance().getServerTime() != 0) {
                String host = MainApplication.getInstance().getConfigHost();
                String[] nurl = url.split("/");
                String getUrl = "";
                for (String str : nurl) {
                    try {
                        getUrl += "/" + URLEncoder.encode(str, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The hash input is the encoded path, the server time, "0-0" and the key, joined
                // by "-". The query carries the same time and "0-0" plus the MD5 hex, so a server
                // time of 1000 yields "?auth_key=1000-0-0-" followed by the hash.
                String s = getUrl + "-" + MainApplication.getInstance().getServerTime() + "-" +
                        "0-0-" + MainApplication.getInstance().getConfigKey();
                String theKey = Md5Util.getMd5(s);
                String urlTmp = host + getUrl.substring(1) + "?auth_key=" + MainApplication.getInstance().getServerTime() + "-" +
                        "0-0" + "-" + theKey;
                newUrl = urlTmp;
                // The server size is checked only while nothing has been downloaded, so a resumed
                // task never has its segment ends moved.
                if (!isTaskStart(refResId)) {
                    int conFileSize = getConnFileSize(newUrl);
                    if (fileSize != conFileSize) {
                        // -1 means the size could not be read. moveItemToLast finds the task still
                        // in tasks and adds nothing, and the scheduler then puts this same task
                        // back at the queue's end because of the false return.
                        if (conFileSize == -1) {
                            Log.i(TAG, "startDownload error AAA");
                            onTaskStateChanged(url, DbHelper.STATUS_DOWNLOAD_PENDING);
                            moveItemToLast(url, true);
                            MainApplication.getInstance().getPrivateKey();
                            return false;
                        } else if (conFileSize == 0 || (conFileSize < 1024 && conFileSize != fileSize && conFileSize > 0)) {// 如果服务器处理中，提示
                            Log.i(TAG, "startDownload error BBB");
                            Message message = new Message();
                            message.what = StudyService.MSG_SHOW_MSG;
                            message.obj = fileName + "下载资源异常,服务器处理中，请稍候";
                            mHandler.sendMessage(message);
                            deleteDownTask(url);
                            MainApplication.getInstance().getPrivateKey();
                            return false;
                        } else {
                            // Any other size is adopted, written to the matching segments' endPos
                            // and stored through updateAllSize.
                            fileSize = conFileSize;
                            for (DownloadingItem item2 : items) {
                                if (item2.refId == refResId) {
                                    item2.endPos = fileSize;
                                }
                            }
                            dbHelper.updateAllSize(refResId, fileSize);
                        }
                    }
                }
                // A fresh download is split into segments here, which also stores them in the
                // database.
                if (items.isEmpty()) {
                    downloadUnstartFile(saveFile);
                }
                synchronized (mTaskLocker) {
                    for (int i = 0; i < items.size(); i++) {
                        // A segment whose end reaches fileSize - 1 is treated as the last one. For
                        // example, with fileSize 8000, endPos 7999 qualifies and endPos 6999 does
                        // not.
                        items.get(i).isLastTaskItem = items.get(i).endPos >= fileSize - 1;
                        // threads[i] pairs with items.get(i). onRetryDownloadItem relies on this
                        // to find and replace a segment's thread.
                        threads[i] = new DownloadThread(saveFile, items.get(i), newUrl);
                        Utils.getExecutor().execute(threads[i]);
                    }
                }
                return true;
            } else {
                MainApplication.getInstance().getPrivateKey();
                return false;
            }

        }

        /**
         * Splits the file into MAX_THREADS consecutive inclusive ranges of ceil(size /
         * MAX_THREADS) bytes and stores them in the database.
         */
        private void downloadUnstartFile(File saveFile) {
            if (stop) {
                return;
            }
            // For example, 8001 bytes give blockSize 1001: 0..1000, 1001..2001 and so on, with the
            // last segment running 7007..8000. With 5 bytes, segments 5 to 7 start past endPos 4,
            // and run() treats them as already complete.
            int blockSize = (int) Math.ceil(getFileSize() / (MAX_THREADS * 1.0F));
            for (int i = 0; i < threads.length; i++) {
                DownloadingItem item = new DownloadingItem();
                item.refId = refResId;
                item.id = id;
                item.startPos = i * blockSize;
                item.curPos = i * blockSize;
                if (i == threads.length - 1) {
                    item.endPos = getFileSize() - 1;
                } else {
                    item.endPos = (i + 1) * blockSize - 1;
                }
                if (item.endPos >= getFileSize()) {
                    item.endPos = getFileSize() - 1;
                }
                items.add(item);
            }
            // Persists the new segments so a later start finds them through findItems.
            dbHelper.addTaskItems(items);
        }

        /**
         * Marks the task with an unknown error, then restarts it from scratch through
         * retryDownload.
         */
        private void onFileDeleted(File saveFile) {
            onTaskStateChanged(url, DbHelper.STATUS_DOWNLOAD_ERROR_UNKNOW);
            retryDownload(url);
        }

        /**
         * Linear search by segment id. It returns null when no segment has that id.
         */
        private DownloadingItem getItemById(int curId) {
            DownloadingItem item = null;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id == curId) {
                    item = items.get(i);
                    break;
                }
            }
            return item;
        }

        /**
         * Restarts one segment on the executor after RETRY_WAIT_TIMES, unless the task has been
         * stopped by then. The new thread resumes from the segment's saved curPos.
         */
        private void onRetryDownloadItem(final int curId) {
            Utils.getExecutor().execute(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(RETRY_WAIT_TIMES);
                    } catch (InterruptedException e) {
                    }
                    if (!stop) {
                        if (Utils.getNetStatus(mContext) == 2) {
                            showMessage("资源宝正使用数据流量下载资源，请注意流量使用情况！");
                        }
                        DownloadingItem item = getItemById(curId);
                        File saveFile = new File(saveDir, fileName);
                        final DownloadThread retryThread = new DownloadThread(saveFile, item, newUrl);
                        // Swaps the new thread into the slot of the segment it replaces under
                        // locker, so a concurrent pool-level stop sees one consistent array.
                        synchronized (locker) {
                            for (int i = 0; i < threads.length; i++) {
                                if (threads[i].item.id == curId) {
                                    threads[i].stopDownload();
                                    threads[i] = retryThread;
                                    break;
                                }
                            }
                        }
                        Utils.getExecutor().execute(retryThread);
                    }
                };
            });
        }
    }

    /**
     * Download speed in KiB per sample, computed about once per second by the scheduler loop.
     */
    public long getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(long currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    /**
     * True while any task is queued or running.
     */
    public boolean getTaskState() {
        if (tasks.size() > 0 || taskQueue.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Lets each listener adjust its wake lock. It is called after every change to the queue or the
     * running list.
     */
    private void changeWakeLockState() {
        if (listeners != null) {
            synchronized (listenerLocker) {
                for (IDownloadListener listener : listeners) {
                    listener.setWakeLock();
                }
            }
        }
    }

    private final DbHelper dbHelper;
    /**
     * Pool-wide pause flag. The scheduler starts nothing while it is set, and segment threads stop
     * reading until it clears.
     */
    private boolean isPause = false;

    private Context mContext;

    /**
     * Throws IllegalArgumentException for a null DbHelper before the scheduler loop starts. The
     * loop then runs on the executor until stoped becomes true.
     */
    public DownloadPool(DbHelper dbHelper, Context context, Handler handler) {
        super();
        this.dbHelper = dbHelper;
        this.mContext = context;
        this.mHandler = handler;
        if (dbHelper == null) {
            throw new IllegalArgumentException("DbHelper can't be null.");
        }
        Utils.getExecutor().execute(new Runnable() {
            public void run() {
                // Lowest priority so the 500 ms polling loop yields to the download and UI
                // threads.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                while (!stoped) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    // When external storage is not mounted, the pass does nothing: no speed sample
                    // and no new task.
                    if (!checkthesdcard()) {
                        // 计算当前速度
                        if (System.currentTimeMillis() - tmpLastUpdateTime >= 1000) {
                            tmpLastUpdateTime = System.currentTimeMillis();
                            List<DownloadingItemForUI> items = dbHelper.findUnFinishedTasksForUI("");
                            if (items.size() > 0) {
                                for (DownloadingItemForUI item : items) {
                                    if (item.status == DbHelper.STATUS_DOWNLOADING) {
                                        File file = new File(item.savePath + File.separator + item.getFileName() + ".tmp");
                                        if (file.exists()) {
                                            // A different item resets the baseline so the first
                                            // sample for it reports 0 instead of a jump.
                                            if (!currentId.equals(item.refId)) {
                                                currentId = item.refId;
                                                perSecSize = item.downloaded;
                                                currentSpeed = 0;
                                            }
                                            if (perSecSize <= 0)
                                                perSecSize = item.downloaded;
                                            currentSpeed = (item.downloaded - perSecSize) / 1024;
                                            if (currentSpeed < 0)
                                                currentSpeed = 0;
                                            setCurrentSpeed(currentSpeed);
                                            perSecSize = item.downloaded;

                                            // Integer percentage. For example, 512 of 2048 bytes
                                            // gives 25.
                                            long value = 100L * item.downloaded / item.total;
                                            String tmpValue = value + "";
                                            int proValue = Integer.parseInt(tmpValue);
                                            if (lastProgress > proValue)
                                                lastProgress = proValue;
                                        }
                                    }
                                }
                            }
                        }
                        if (isPause) {// 暂停时无法添加
                            continue;
                        }
                        if (!Utils.checkNetWorkAvailable(mContext)) {// 无网络，不添加新下载
                            continue;
                        }
                        isFirstIn = false;
                        if (tasks.size() < MAX_TASK && taskQueue.size() > 0) {
                            // Free space on the data directory in MiB. Below 100, no task starts
                            // on this pass.
                            long avail = Environment.getDataDirectory().getFreeSpace() / 1048576;
                            if (avail < 100) {
                                continue;
                            }
                            DownloadTask tmpTask;
                            // Poll and add happen under one lock, so isExist and the removal
                            // helpers see the task in exactly one of the two lists.
                            synchronized (locker) {
                                tmpTask = taskQueue.poll();
                                if (tmpTask == null) { // emptied since the size check above
                                    continue;
                                }
                                tasks.add(tmpTask);
                            }
                            // A failed start returns false here. The start may also have removed
                            // or stopped the task itself, which the check below honours.
                            boolean ret = tmpTask.startDownload();
                            if (ret) {
                                // Listeners get STATUS_TASK_START keyed by refResId rather than by
                                // url.
                                onTaskStart(tmpTask);
                            } else {
                                synchronized (locker) {
                                    // 启动失败，放回队列末尾. A task that deleted itself or was
                                    // stopped during the start is stopped, and stays out.
                                    if (!tmpTask.isStopped()) {
                                        taskQueue.add(tmpTask);
                                    }
                                    // The failed task is removed from tasks by refResId after
                                    // being requeued, so it is present in only one list.
                                    for (DownloadTask downloadTask : tasks) {
                                        if (downloadTask.refResId.equals(tmpTask.refResId)) {
                                            tasks.remove(downloadTask);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    public boolean isPause() {
        return isPause;
    }

    public void setPause(boolean isPause) {
        this.isPause = isPause;
    }

    /**
     * Returns true when external storage is not in the MEDIA_MOUNTED state. Callers treat true as
     * storage unavailable.
     */
    public static boolean checkthesdcard() {
        String sdctar = android.os.Environment.getExternalStorageState();
        return !(sdctar.equals(android.os.Environment.MEDIA_MOUNTED));
    }

    /**
     * While this runs, isPause is held true so that segment threads spin instead of writing. Only
     * tasks stored as not yet started, pending or downloading are paused.
     */
    public synchronized void pauseItem(final String taskId) {
        isPause = true;
        // A queued task is simply dropped, while a running task is stopped and removed from tasks.
        removeTaskFromQueueAndList(taskId);
        // The stored state is read after removal, so only a task still stored as not started,
        // pending or downloading is marked paused.
        int status = dbHelper.getTaskState(taskId);
        if (status == DbHelper.STATUS_NOTSTART || status == DbHelper.STATUS_DOWNLOAD_PENDING || status == DbHelper.STATUS_DOWNLOADING) {
            onTaskStateChanged(taskId, DbHelper.STATUS_DOWNLOAD_PAUSED);
        }
        isPause = false;
        return;
    }

    /**
     * Synchronized on the pool. It puts the task at the head of the queue so it starts next, after
     * checking storage, stored state and the .tmp file.
     */
    public synchronized void resumeItem(final String taskId) {
        if (dbHelper != null) {
            // MSG_SHOW_SDCARD_TOAST is sent when external storage is not mounted. Tasks that are
            // already pending, downloading or finished are ignored.
            if (checkthesdcard()) {
                Message message = new Message();
                message.what = StudyService.MSG_SHOW_SDCARD_TOAST;
                mHandler.sendMessage(message);
                return;
            }
            // Pending, downloading or finished tasks are left alone, so calling this twice does
            // not queue a duplicate.
            int status = dbHelper.getTaskState(taskId);
            if (status == DbHelper.STATUS_DOWNLOAD_PENDING || status == DbHelper.STATUS_DOWNLOAD_SUCCESS || status == DbHelper.STATUS_DOWNLOADING) {
                return;
            }
            DownItem item = dbHelper.findTask(taskId);
            if (item != null) {
                List<DownloadingItemForUI> items = dbHelper.findUnFinishedTasksForUI("");
                DownloadingItemForUI theItem = null;
                for (DownloadingItemForUI tmp : items) {
                    if (tmp.source.equals(taskId)) {
                        theItem = tmp;
                        break;
                    }
                }
                // A task with progress must still have its .tmp file at savePath + fileName +
                // ".tmp", joined with no separator. Otherwise the task is deleted and the user is
                // told to download again.
                if (theItem != null && theItem.downloaded > 0) {
                    File temp_file = new File(item.savePath + item.fileName + ".tmp");
                    if (!temp_file.exists()) {
                        deleteDownTask(item.url);
                        showMessage(item.fileName + "的下载文件已被删除，请重新下载！");
                        return;
                    }
                }
            }
            // With no database record, the task is deleted from the queue and the lists as well.
            if (item == null) {
                deleteDownTask(taskId);
                return;
            }
            if (Utils.getNetStatus(mContext) == 2) {
                showMessage("资源宝正使用数据流量下载资源，请注意流量使用情况！");
            }
            // The pending state is written before the queue check, even if the task is already
            // queued or running.
            onTaskStateChanged(taskId, DbHelper.STATUS_DOWNLOAD_PENDING);
            synchronized (locker) {
                if (!isExist(taskId)) {
                    DownloadTask task = new DownloadTask(item);
                    taskQueue.add(0, task);
                    changeWakeLockState();

                }
            }
            return;
        }
    }

    /**
     * Queues a stored task at the end when isToLast is true and at the front otherwise. isExist is
     * checked again under locker so two callers cannot both add it.
     */
    public synchronized void moveItemToLast(final String taskId, boolean isToLast) {
        if (!isExist(taskId)) {
            DownItem item = dbHelper.findTask(taskId);
            if (item != null) {
                onTaskStateChanged(taskId, DbHelper.STATUS_DOWNLOAD_PENDING);
                synchronized (locker) {
                    if (!isExist(taskId)) {
                        DownloadTask task = new DownloadTask(item);
                        if (isToLast) {
                            taskQueue.add(task);
                        } else {
                            taskQueue.add(0, task);
                        }
                        changeWakeLockState();
                    }
                }
            }
        }
    }

    /**
     * Discards the downloaded file and the task, then adds the same item again as a new download
     * with no progress.
     */
    public void retryDownload(final String downloadUrl) {
        DownItem item = dbHelper.findTask(downloadUrl);
        if (item != null) {
            deleteFile(downloadUrl);
            // Compares the stored size with free space under the save path built from
            // AppConfig.savePathMode. When space is short, a message is shown and the file stays
            // deleted while the record is kept.
            if (item.fileSize > StudyService.devicePath.checkAvailableSpaceBySavePath(StudyService.devicePath.getPathByMode(AppConfig.savePathMode) + File.separator + item.savePath + File.separator)) {
                showMessage("资源宝:空间不足，请检查剩余磁盘空间!!!");
                return;
            }
            // deleteDownTask removes the record and the queue entries before addDownloadUrl writes
            // a new record, so the two cannot collide.
            deleteDownTask(downloadUrl);
            addDownloadUrl(item);
            int state = dbHelper.getTaskState(downloadUrl);
            onTaskStateChanged(downloadUrl, state);
        }

    }

    /**
     * Deletes the file named by the formatted name under the stored savePath. Nothing happens when
     * the record or the file is missing.
     */
    private void deleteFile(String downloadUrl) {
        String tmpValue = null;
        DownItem deleteItem = dbHelper.findTask(downloadUrl);
        if (deleteItem != null) {
            String tempName = Utils.formatFileName(deleteItem.getFileName());
            File fi = new File(deleteItem.savePath, tempName);
            tmpValue = fi.getAbsolutePath();
        }
        if (tmpValue != null) {
            File delFile = new File(tmpValue);
            if (delFile.exists()) {
                delFile.delete();
                System.gc();
            }
        }
    }

    /**
     * Case-insensitive URL match in the queue or the running list. It takes no lock itself, so
     * resumeItem and moveItemToLast repeat the check under locker.
     */
    private boolean isExist(String taskId) {
        boolean isExitst = false;
        for (int j = 0; j < taskQueue.size(); j++) {
            if (taskQueue.get(j).url.equalsIgnoreCase(taskId)) {
                isExitst = true;
                break;
            }
        }
        for (DownloadTask tmpTask : tasks) {
            if (tmpTask.url.equalsIgnoreCase(taskId)) {
                isExitst = true;
                break;
            }
        }
        return isExitst;
    }

    /**
     * Time of the last speed sample in the scheduler loop.
     */
    long tmpLastUpdateTime;

    /**
     * 设置监听器
     *
     * @param listener
     */
    public void addDownloadListener(IDownloadListener listener) {
        // The field is initialized at construction, so creating the list here only happens if it
        // was set to null.
        if (listeners == null) {
            listeners = new ArrayList<DownloadPool.IDownloadListener>();
        }
        synchronized (listenerLocker) {
            listeners.add(listener);
        }
    }

    /**
     * 移除监听器
     */
    public void removeDownloadListener(IDownloadListener listener) {
        if (listeners != null) {
            synchronized (listenerLocker) {
                listeners.remove(listener);
            }
        }
        // Removing any listener also sets stoped, which ends the scheduler loop permanently and
        // turns later stopDownload() calls into no-ops.
        stoped = true;
    }

    /**
     * At most one task found downloading is put back in the queue first, ahead of the others, so
     * that it is scheduled before the remaining unfinished tasks. Tasks that are already queued or
     * running are skipped.
     */
    public void resumeUnFinishedDownload() {
        List<DownItem> items = dbHelper.findUnFinishedTasks();
        Log.d("items.size", "" + items.size());
        if (items.isEmpty())
            return;
        boolean isHasExit = false;
        for (int i = 0; i < items.size(); i++) {
            // The first pass handles only the first task stored as downloading. It is added at the
            // current queue end, ahead of the tasks added by the second pass.
            if (items.get(i).status == DbHelper.STATUS_DOWNLOADING) {
                for (int j = 0; j < taskQueue.size(); j++) {
                    if (taskQueue.get(j).url.equalsIgnoreCase(items.get(i).url)) {
                        isHasExit = true;
                        break;
                    }
                }
                for (DownloadTask tmpTask : tasks) {
                    if (tmpTask.url.equalsIgnoreCase(items.get(i).url)) {
                        isHasExit = true;
                        break;
                    }
                }
                if (isHasExit == false) {
                    DownloadTask task = new DownloadTask(items.get(i));
                    synchronized (locker) {
                        taskQueue.add(task);
                    }
                }
                // That item is removed from the list whether or not it was added, so the second
                // pass cannot queue it again.
                items.remove(i);
                break;
            }
        }
        isHasExit = false;
        // The second pass appends every remaining unfinished task that is neither queued nor
        // running, keeping database order.
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < taskQueue.size(); j++) {
                if (taskQueue.get(j).url.equalsIgnoreCase(items.get(i).url)) {
                    isHasExit = true;
                    break;
                }
            }
            if (isHasExit == true) {
                isHasExit = false;
                continue;
            }
            for (DownloadTask tmpTask : tasks) {
                if (tmpTask.url.equalsIgnoreCase(items.get(i).url)) {
                    isHasExit = true;
                    break;
                }
            }
            if (isHasExit == true) {
                isHasExit = false;
                continue;
            }
            DownloadTask task = new DownloadTask(items.get(i));
            synchronized (locker) {
                taskQueue.add(task);
            }
        }
        // Called once after all additions, even when nothing was queued.
        changeWakeLockState();
    }

    /**
     * Returns firstWriteToDb's result. true means the size was unknown and the task was neither
     * stored nor queued, while false means it was queued at the tail.
     */
    public boolean addDownloadUrl(DownItem item) {
        DownloadTask task = new DownloadTask(item);
        boolean isExist = task.firstWriteToDb();
        if (!isExist) {
            synchronized (locker) {
                taskQueue.add(task);
                changeWakeLockState();
            }
        }
        return isExist;
    }

    /**
     * Holds isPause while it removes the task, deletes its record and deletes the file. It returns
     * false only when the database has no record for the URL.
     */
    public boolean deleteDownloadingFile(String downloadUrl) {
        boolean isSuccess = false;
        isPause = true;
        String tmpValue = null;
        DownItem deleteItem = dbHelper.findTask(downloadUrl);
        if (deleteItem != null) {
            String tempName = Utils.formatFileName(deleteItem.getFileName());
            File fi = new File(deleteItem.savePath, tempName);
            tmpValue = fi.getAbsolutePath();
        }
        if (tmpValue != null) {
            final File delFile = new File(tmpValue);
            if (delFile.exists()) {
                removeTaskFromQueueAndList(downloadUrl);
                dbHelper.deleteTask(downloadUrl, true);
                delFile.delete();
                isSuccess = true;
            } else {
                removeTaskFromQueueAndList(downloadUrl);
                dbHelper.deleteTask(downloadUrl, true);
                isSuccess = true;
            }
        }
        // Always broadcasts message id 15 with a fixed text and the URL, with no delay extra and
        // no msgId2 extra, whatever the outcome.
        sendMessageToActivity(15, 0, "取消下载", downloadUrl, -1);
        isPause = false;
        return isSuccess;
    }

    /**
     * Deletes a task completely: listeners and the database get state -1, the task leaves the
     * queue or running list, and the record and file are removed.
     */
    public void deleteDownTask(final String downloadUrl) {
        isPause = true;
        // State -1 is written before deleteTask removes the record, so listeners see it even
        // though the row is then gone.
        onTaskStateChanged(downloadUrl, -1);
        removeTaskFromQueueAndList(downloadUrl);
        String tmpValue = null;
        DownItem deleteItem = dbHelper.findTask(downloadUrl);
        if (deleteItem != null) {// if the temp file exist,del it
                String tempName = Utils.formatFileName(deleteItem.getFileName());
                File fi = new File(deleteItem.savePath, tempName);
                tmpValue = fi.getAbsolutePath();
        }
        // The file path was read from the record above, before this deletion. The file itself is
        // deleted on a new thread after the broadcast.
        dbHelper.deleteTask(downloadUrl, true);
        if (tmpValue != null) {
            final File fi = new File(tmpValue);
            if (fi.exists()) {
                // 广播通知，并在新线程中删除文件
                StudyManagerCommon.sendMessageToFlashOthers(mContext, downloadUrl, "upDate", deleteItem.moduleType, tmpValue, false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fi.delete();
                    }
                }).start();
            }
        }
        isPause = false;
    }

    /**
     * Returns the removed task's file path, or null when no match is found. Only the first match
     * is removed, and the queue is searched first.
     */
    private String removeTaskFromQueueAndList(final String downloadUrl) {
        String savePath = null;
        synchronized (locker) {
            try {
                boolean isRemoved = false;
                if (taskQueue.size() > 0) {
                    for (int i = 0; i < taskQueue.size(); i++) {
                        DownloadTask tmp = taskQueue.get(i);
                        if (tmp.url.equalsIgnoreCase(downloadUrl)) {
                            savePath = tmp.getSaveFileName();
                            taskQueue.remove(i);
                            isRemoved = true;
                            break;
                        }
                    }
                }
                // Only a task not found in the queue is looked up in tasks. There it is stopped as
                // well as removed, since its segments may be running.
                if (isRemoved == false) {
                    if (tasks.size() > 0) {
                        for (int i = 0; i < tasks.size(); i++) {
                            DownloadTask tmp = tasks.get(i);
                            if (tmp.url.equalsIgnoreCase(downloadUrl)) {
                                savePath = tmp.getSaveFileName();
                                tmp.stopDownload();
                                tasks.remove(i);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return savePath;
    }

    /**
     * Synchronized on the pool. Under locker it clears the queue, stops every running task and
     * marks it paused, pauses every unfinished stored task, and empties tasks.
     */
    public synchronized void stopDownload() {
        if (!stoped) {
            synchronized (locker) {
                taskQueue.clear();
                for (DownloadTask task : tasks) {
                    task.stopDownload();
                    onTaskStateChanged(task.url, DbHelper.STATUS_DOWNLOAD_PAUSED);
                }
                // pauseItem is synchronized and takes locker again. Both locks are already held by
                // this thread and Java monitors are reentrant, so the calls proceed.
                List<DownloadingItemForUI> lists = dbHelper.findUnFinishedTasksForUI("");
                for (DownloadingItemForUI item : lists) {
                    pauseItem(item.source);
                }
                tasks.clear();
                changeWakeLockState();

            }
        }
    }

    /**
     * Removes the running task with the same URL, matched case-insensitively. A task that is not
     * running is ignored.
     */
    private void removeTask(DownloadTask task) {
        if (tasks != null) {
            synchronized (locker) {
                try {
                    if (tasks.size() > 0) {
                        int num = -1;
                        for (int j = 0; j < tasks.size(); j++) {
                            if (tasks.get(j).url.equalsIgnoreCase(task.url)) {
                                num = j;
                                break;
                            }
                        }
                        if (num != -1) {
                            // Stops the task before removing it. When called from taskFinished,
                            // the task's own segments have already ended, so this only sets its
                            // stop flag.
                            tasks.get(num).stopDownload();
                            tasks.remove(num);
                            changeWakeLockState();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Listeners receive refResId, not url, as the first argument for this event.
     */
    private void onTaskStart(DownloadTask mTask) {
        if (listeners != null) {
            synchronized (listenerLocker) {
                for (IDownloadListener listener : listeners) {
                    if (listener != null) {
                        listener.onStateChanged(mTask.refResId, IDownloadListener.STATUS_TASK_START);
                    }
                }
            }
        }
    }

    /**
     * Failure paths in taskFinished pass null for savePath, fileName and layer, so listeners can
     * tell a dropped task from a completed one.
     */
    private void onTaskFinished(String url, String savePath, String fileName, String refId, String layer) {
        if (listeners != null) {
            synchronized (listenerLocker) {
                for (IDownloadListener listener : listeners) {
                    if (listener != null) {
                        listener.onTaskFinish(url, savePath, fileName, refId, layer);
                    }
                }
            }
        }
    }

    /**
     * Listeners are told first and the database is updated second. Each state change goes through
     * here, so both sides always receive the same value.
     */
    private void onTaskStateChanged(String url, int state) {
        if (dbHelper != null) {
            if (listeners != null) {
                synchronized (listenerLocker) {
                    for (IDownloadListener listener : listeners) {
                        if (listener != null) {
                            listener.onStateChanged(url, state);
                        }
                    }
                }
            }
            dbHelper.updateTaskState(url, state);
        }
    }

    /**
     * Fans the text out to every listener under listenerLocker. Display is up to each listener.
     */
    private void showMessage(String message) {
        // Update ui.
        if (listeners != null) {
            synchronized (listenerLocker) {
                for (IDownloadListener listener : listeners) {
                    if (listener != null) {
                        listener.showMessage(message);
                    }
                }
            }
        }
    }

    /**
     * 装配自己的队列到视图队列
     */
    // 根据视图信息创建队列
    public List<DownloadingItemForUI> orderDatas(List<DownloadingItemForUI> datas) {
        List<DownloadingItemForUI> orderDatas = new ArrayList<DownloadingItemForUI>();
        synchronized (locker) {
            // 存在数据
            if (datas != null) {
                // 下载中表项放到队列最前面
                for (int i = 0; i < datas.size(); i++) {
                    if (datas.get(i) != null && datas.get(i).status == DbHelper.STATUS_DOWNLOADING) {
                        orderDatas.add(datas.get(i));
                        // Stepping i back after each removal keeps the next element from being
                        // skipped.
                        datas.remove(i);
                        i--;
                    }
                }
                // 1、 根据任务队列 确定 待下载表项
                for (int i = 0; i < taskQueue.size(); i++) {
                    if (taskQueue.get(i) != null) {
                        DownloadTask task = (DownloadTask) taskQueue.get(i);
                        if (task != null) {
                            for (int j = 0; j < datas.size(); j++) {
                                if (datas.get(j) != null && task.refResId.equals(datas.get(j).refId)) {
                                    orderDatas.add(datas.get(j));
                                    datas.remove(j);
                                    j--;
                                }
                            }
                        }
                    }
                }

                // 2、其余表项追加到末尾
                for (int i = 0; i < datas.size(); i++) {
                    if (datas.get(i) != null) {
                        orderDatas.add(datas.get(i));
                    }
                }
            }

            return orderDatas;
        }
    }

    /**
     * Broadcasts an Intent with STUMANACT_ACTION. Extras are added only when meaningful: timeDealy
     * above 0, non-null strings, and msgId2 other than -1.
     */
    public void sendMessageToActivity(int messageId, int timeDealy, String messageShow, String msgId1, int msgId2) {
        Intent intent = new Intent(STUMANACT_ACTION);
        intent.putExtra("messageId", messageId);
        if (timeDealy > 0)
            intent.putExtra("timeDealy", timeDealy);
        if (messageShow != null)
            intent.putExtra("messageShow", messageShow);
        if (msgId1 != null)
            intent.putExtra("msgId1", msgId1);
        if (msgId2 != -1)
            intent.putExtra("msgId2", msgId2);
        mContext.sendBroadcast(intent);
    }

    /**
     * True when any unfinished stored task with this refId has more than 0 bytes downloaded.
     * startDownload uses it to skip the server size check for resumed tasks.
     */
    private boolean isTaskStart(String refId) {
        boolean started = false;
        List<DownloadingItemForUI> dataObj = dbHelper.findUnFinishedTasksForUI("");
        int size = dataObj.size();
        if (size != 0) {
            for (int i = 0; i < size; ++i) {
                if (dataObj.get(i).refId.equals(refId)) {
                    if (dataObj.get(i).downloaded > 0) {
                        started = true;
                    }
                }
            }
        }
        return started;
    }

    /**
     * Only the scheduler loop writes this, about once per second.
     */
    long currentSpeed = 0;
    /**
     * refId of the item last sampled for speed. A change resets the byte baseline.
     */
    String currentId = "";
    private Handler mHandler;
    /**
     * Downloaded byte count at the previous speed sample.
     */
    long perSecSize = 0;
    int lastProgress = 0;
    private Thread deleteThread;
    /**
     * Intent action used by sendMessageToActivity.
     */
    public final String STUMANACT_ACTION = "com.download.eden.action.SENDMESSAGE";
}
