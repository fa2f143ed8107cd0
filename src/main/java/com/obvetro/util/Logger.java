/*
 * Sets up a log directory under external app storage, deletes files there that are not dated log
 * files or are dated before today, and sends error messages to Android's log prefixed with the
 * calling class, method and line. The single instance is created lazily by getInstance, which runs
 * the directory setup once. Its logDirPath stays null when storage is not mounted or no directory
 * is returned. LogcatReader is an inner thread bound to that instance: it copies log lines holding
 * a keyword into a timestamped file whose name has the shape the cleanup recognises.
 */
package com.obvetro.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class Logger {
    public static String debugTag = "debug";
    public static String scannerTag = "scanner";
    public static String uploadTag = "scanner";
    public static String syncTag = "scanner";
    public static String crashTag = "scanner";

    /**
     * Gate for the static log methods: logError prints at 3 or above and logErrorWithThrowable at
     * any value above 0, so at 5 both print.
     */
    private static int logLevel = 5;
    private String logDirName = "LOG";

    public String logDirPath;

    public int processId;

    public LogcatReader logcatReader = null;

    public boolean enabled = false;

    private static Logger instance;

    private Logger() {
        // A directory is looked up only when external storage is mounted; otherwise logDirPath
        // stays null, and creating and pruning the directory are both skipped.
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            File dir = FileUtil.getExternalFilesSubDir(logDirName);
            if (dir != null) logDirPath = dir.getAbsolutePath();
        }

        if (logDirPath != null) {
            File logDir = new File(logDirPath);
            // A missing directory is only created. An existing one is pruned, so files from
            // earlier days are dropped each time the instance is built.
            if (!logDir.exists())
                logDir.mkdirs();
            else {
                cleanOldLogs(logDir);
            }
        }
        processId = android.os.Process.myPid();
    }


    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }


    public static void logError(String tag, String msg) {
        if (logLevel >= 3) Log.e(tag, formatWithCaller(msg));
    }

    public static void logErrorWithThrowable(String tag, String msg, Throwable throwable) {
        if (logLevel > 0) {
            msg = formatWithCaller(msg);
            if (throwable == null) {
                Log.e(tag, msg);
            } else {
                Log.e(tag, msg, throwable);
            }
        }
    }

    private static String formatWithCaller(String msg) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Frame 4 is read at a fixed depth counted from this method, so the prefix names the same
        // caller level only when this is reached through one of the two log methods above; with
        // fewer than 5 frames the message is returned unchanged.
        if (elements.length >= 5) {
            msg = "(" +
                    elements[4].getClassName().substring(elements[4].getClassName().lastIndexOf(".") + 1) +
                    "." + elements[4].getMethodName() +
                    ":" + elements[4].getLineNumber() + ")" +
                    ": " + msg;
        }
        return msg;
    }

    private static void cleanOldLogs(File logDir) {
        File[] files = logDir.listFiles();
        if (files == null) return;
        List<Integer> toDeleteList = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            // Names that are not digits, a dash, a yyyy-MM-dd-HHmmss stamp and .txt are marked for
            // deletion without reading a date.
            if (!StringUtils.matchesRegex("\\d+-\\d{4}-\\d{2}-\\d{2}-\\d{6}.txt", fileName)) {
                toDeleteList.add(i);
            } else {
                // Cuts between the first dash and the first dot, so a name like 12-<stamp>.txt
                // leaves just the stamp to parse.
                fileName = fileName.substring(fileName.indexOf("-") + 1, fileName.indexOf("."));
                Date d1 = new Date(System.currentTimeMillis());
                SimpleDateFormat format = DateUtil.createFormat("yyyy-MM-dd-HHmmss");
                try {
                    Date d2 = format.parse(fileName);
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(d2);
                    // Both times are cut to midnight before subtracting, so diff counts calendar
                    // days rather than elapsed 24-hour spans.
                    c1.set(Calendar.HOUR_OF_DAY, 0);
                    c1.set(Calendar.MINUTE, 0);
                    c1.set(Calendar.SECOND, 0);
                    c1.set(Calendar.MILLISECOND, 0);

                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(d1);
                    c2.set(Calendar.HOUR_OF_DAY, 0);
                    c2.set(Calendar.MINUTE, 0);
                    c2.set(Calendar.SECOND, 0);
                    c2.set(Calendar.MILLISECOND, 0);
                    // A file stamped 23:59 the day before and checked at 00:01 gives 1 and is
                    // deleted; any file stamped today gives 0 and is kept.
                    int diff = (int) ((c2.getTime().getTime() - c1.getTime().getTime()) / (24 * 60 * 60 * 1000));
                    if (diff > 0) {
                        toDeleteList.add(i);
                    }
                } catch (ParseException e) {
                    // An unparsable stamp only prints the trace, and that file is kept.
                    e.printStackTrace();
                }
            }
        }
        // Deletion waits until the scan ends, because the collected values are indices into files.
        for (int i = 0; i < toDeleteList.size(); i++)
            files[toDeleteList.get(i)].delete();
    }

    /**
     * Non-static, so it can only be created through a Logger instance. Setting running to false
     * ends the loop only once the next line has been read or the stream has ended.
     */
    public final class LogcatReader extends Thread {
        private Process logcatProcess;
        private BufferedReader logReader = null;
        public boolean running = true;
        String command = null;
        private FileOutputStream logOutput = null;
        private String keyword;

        public LogcatReader(String keyword, String filePath) {
            this.keyword = keyword;
            try {
                SimpleDateFormat format = DateUtil.createFormat("yyyy-MM-dd-HHmmss");
                String curTimeString = format.format(new Date());
                // The file is named <versionCode>-<yyyy-MM-dd-HHmmss>.txt, which cleanOldLogs
                // keeps until the day changes. If opening fails, logOutput stays null and run
                // reads lines but writes none.
                File file = new File(filePath, AppUtils.getVersionCode() + "-" + curTimeString + ".txt");
                logOutput = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            command = "logcat | grep \"(" + this.keyword + ")\"";

        }

        @Override
        public void run() {
            try {
                logcatProcess = Runtime.getRuntime().exec(command);
                logReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream(), "utf-8"), 1024);
                String line = null;
                SimpleDateFormat format = DateUtil.createFormat("yyyy-MM-dd-HHmmss");
                while (running && (line = logReader.readLine()) != null) {
                    if (!running) break;
                    if (line.length() == 0) continue;
                    if (logOutput == null) continue;
                    // Each matching line is written as the current time, two spaces, the line and
                    // a newline, encoded with the platform default charset.
                    if (line.contains(keyword)) {
                        String curTimeString = format.format(new Date());
                        logOutput.write((curTimeString + "  " + line + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit, normal or by IOException. The child process is destroyed,
                // then the reader and the file are closed and nulled.
                if (logcatProcess != null) {
                    logcatProcess.destroy();
                    logcatProcess = null;
                }
                if (logReader != null) {
                    try {
                        logReader.close();
                        logReader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (logOutput != null) {
                    try {
                        logOutput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    logOutput = null;
                }
            }
        }
    }
}
