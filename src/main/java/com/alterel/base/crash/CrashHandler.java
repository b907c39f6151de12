/*
 * Installs itself as the process-wide default uncaught-exception handler and, on a crash, writes a
 * text report to disk. The report holds build properties, memory and file-descriptor stats, the
 * exception chain, and optionally a thread dump or a logcat tail, and is then handed to the host
 * through the static CrashDependence. Every path and host query goes through that dependence, so
 * setDependence must run before getInstance, and init must run before the handler is active. ANR
 * logs, crash dumps and tagged copies live in separate folders under the root dir, each pruned
 * before writing. After handling, the crash is either passed to the previous handler or the
 * process is ended through the dependence, depending on whether a report was sent.
 */
package com.alterel.base.crash;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.base.crash.util.info.AppInfoReader;
import com.alterel.base.crash.util.monitor.CrashMonitor;
import com.alterel.base.crash.util.monitor.MonitorLog;
import com.alterel.base.crash.util.product.ProductInfo;
import com.alterel.base.crash.util.storage.StorageInfo;
import com.alterel.base.crash.util.storage.StorageUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * Almost all state is static and shared by every call; the one instance only carries
 * reportEnabled, which reportExceptionAndRethrow changes for the length of one call.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * The constructor and getDependence both throw while this is null, so setDependence must come
     * first.
     */
    static CrashDependence dependence;
    /**
     * Set to "101" in init, or to the empty string if init's setup throws; written into the
     * "channel" line of every report.
     */
    static String channel;

    /**
     * Keeps init's handler swap to a single run; a second swap would capture this handler as
     * defaultHandler, and forwarding to it would recurse without end.
     */
    private static boolean initialized;
    private static String codeVersion;
    /**
     * Filled from dependence.getVersionName and used both in the "me" line and in the name of
     * every ANR, crash and custom log file.
     */
    private static String appName;
    /**
     * Raw ApplicationInfo.flags, 0 until init succeeds; its FLAG_DEBUGGABLE bit decides whether
     * crashes are uploaded.
     */
    private static int appFlags;
    /**
     * Loaded lazily by initDeviceId; once it is set to "" after a failure it is never retried,
     * because it is no longer null.
     */
    private static String deviceId;
    /**
     * Loaded lazily; "-1" marks a failed lookup, which also stops retries.
     */
    private static String sqliteVersion;

    /**
     * The handler that was installed before this one. It is captured in init and receives a crash
     * only when no report was sent.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance;
    /**
     * The Ready flags cache each path on first use, so a root dir changed later is not seen by
     * getDumpDir or getTempDir.
     */
    private static boolean dumpDirReady;
    private static boolean tempDirReady;
    private static String dumpDirPath;
    private static String tempDirPath;
    /**
     * Minimum gap between two sendCrashReport calls: 10 * 60 * 1000 = 600,000 ms.
     */
    private static int minReportIntervalMs = 10 * 60 * 1000;
    /**
     * Last key computed for a crash, shared by file names, the report body, uploads and the send
     * check. It stays "0" until the first crash, becomes "1000" when key computation fails, and
     * becomes "65535" under low storage in saveCrashLog.
     */
    private static String dumpKey = "0";


    /**
     * When false, uncaughtException still writes the crash and custom files, and still calls
     * startUpload on non-debuggable builds, but skips monitor logging, cleanup, the dump-key
     * upload, sending and the final handoff.
     */
    private boolean reportEnabled = true;

    /**
     * The root dir is joined without adding a separator, so getRootDir must end with one: "/r/"
     * gives "/r/minidump/".
     */
    static String getMinidumpDir() {
        return dependence.getRootDir() + "minidump/";
    }

    static String getAnrDir() {
        return dependence.getRootDir() + "anr/";
    }

    static String getAnrLogDir() {
        return dependence.getRootDir() + "app_anrlogs/";
    }

    String getDumpDir() {
        if (!dumpDirReady) {
            dumpDirPath = dependence.getRootDir() + "dump/";
            dumpDirReady = true;
        }
        return dumpDirPath;
    }

    String getTempDir() {
        if (!tempDirReady) {
            tempDirPath = dependence.getRootDir() + "temp/";
            tempDirReady = true;
        }
        return tempDirPath;
    }

    /**
     * Lazily created under the class lock; the first call throws if dependence is still null.
     */
    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    private CrashHandler() {
        if (dependence == null) {
            throw new RuntimeException("call initCrashHandler(BaseDependence dependence) first !!");
        }
    }

    public static void setDependence(CrashDependence dependence_) {
        dependence = dependence_;
    }

    public static CrashDependence getDependence() {
        if (dependence == null) {
            throw new RuntimeException("call initCrashHandler(BaseDependence dependence) first !!");
        }
        return dependence;
    }

    // 获取可用的存储空间
    private long getAvailableDataBytes() {
        // Multiplies block count by block size. For example, 1000 blocks of 4096 bytes gives
        // 4,096,000. Returns 0 when the data directory is missing or StatFs fails, so callers read
        // a failure as no free space.
        long availableBlocks = 0;
        int blockSize = 0;
        File path = Environment.getDataDirectory();
        if (path == null || !path.exists()) {
            return 0;
        }
        try {
            StatFs statFs = new StatFs(path.getPath());
            availableBlocks = statFs.getAvailableBlocks();
            blockSize = statFs.getBlockSize();
        } catch (Exception e) {
            return 0;
        }
        return availableBlocks * blockSize;
    }

    /**
     * CrashUtils.init runs on every call; everything after it runs only on the first call.
     */
    public void init(Context context) {
        CrashUtils.init(context);
        if (!initialized) {
            initialized = true;
            codeVersion = "";
            appName = "";
            appFlags = 0;
            try {
                // Set before any step that can throw, so the catch below can reset it to empty.
                channel = "101";
                // Started before the handler swap, so its work is already queued when crashes
                // begin to be caught.
                new CrashInitTask(this).execute();
                // The order matters: the previous handler must be read before this one replaces
                // it, or it would be lost.
                defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(this);
                appName = dependence.getVersionName(context);
                codeVersion = dependence.getVersionName(context);
                ApplicationInfo appInfo = context.getApplicationInfo();
                if (appInfo != null) {
                    appFlags = appInfo.flags;
                }
            } catch (Exception e) {
                codeVersion = "";
                appName = "";
                channel = "";
            }
            // Placed outside the try so the monitor callback is registered even when reading
            // version info failed.
            CrashMonitor.getInstance().setCallback(new MonitorCallback(this));
        }

    }

    /**
     * Writes the ANR file and returns its full text, or "" when an exception occurs before the
     * device info is built. Existing anr_ files are trimmed to three before the new one is added,
     * so up to four can remain. The file is named
     * anr_<appName>_<yyyyMMdd_HHmmss>_<anrCaughtTime>.txt.
     */
    String saveAnrLog(String anrLog, long anrCaughtTime) {
        String recordLog = "";
        try {
            File[] files = listFilesMatching(getAnrDir(), "anr_");
            trimFiles(false, files);
            String currentTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File tempAnrDir = new File(getAnrDir());
            if (!tempAnrDir.exists()) {
                tempAnrDir.mkdirs();
            }
            File anrFile = new File(getAnrDir() + "anr_" + appName + "_" + currentTime + "_" + anrCaughtTime + ".txt");

            if (anrFile != null) {
                final FileWriter fw = new FileWriter(anrFile);
                if (fw != null) {
                    recordLog = buildDeviceInfo();
                    // The file holds the device block, a blank line, and then the caller's ANR
                    // text.
                    recordLog += "\n" + "\n" + anrLog;
                    fw.write(recordLog);
                    fw.close();
                }
            }
        } catch (Exception e) {
            Log.v("crash_sdk", Log.getStackTraceString(e));
        }
        Log.v("crash_sdk", "anr==>file");
        // nextInt(100) yields 0 to 99, so values 0 to 4 start an upload on about 5 of every 100
        // ANRs.
        if (new Random().nextInt(100) < 5) {
            CrashReportService.startUpload();
        }
        return recordLog;
    }

    /**
     * Number of report files kept by trimFiles when it is not erasing everything.
     */
    private int mNOfLastReports = 3;

    /**
     * A null array means no matching files and does nothing. With more than three files, they are
     * sorted with FileTimeComparator and the first length-3 are deleted: for 5 files, indices 0
     * and 1 go and the last three in that order remain.
     */
    void trimFiles(boolean directEraseAll, File[] files) {
        if (files == null) {
            return;
        }
        if (directEraseAll) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        } else if (files.length > mNOfLastReports) {
            Arrays.sort(files, new FileTimeComparator());
            int size = files.length;
            for (int i = 0; i < size - mNOfLastReports; ++i) {
                files[i].delete();
            }
        }
    }

    /**
     * Returns totalPss/dalvikPss/nativePss/otherPss/maxMemory/otherStats, with otherStats joined
     * by commas. otherStats is read by reflection from a non-public field; if that read fails, the
     * last part is empty while the other five values still appear.
     */
    static String getMemoryInfoString() {
        android.os.Debug.MemoryInfo memInfo = new android.os.Debug.MemoryInfo();
        android.os.Debug.getMemoryInfo(memInfo);
        StringBuffer sb = new StringBuffer(128);
        try {
            Field f = memInfo.getClass().getDeclaredField("otherStats");
            f.setAccessible(true);
            int[] otherStats = (int[]) f.get(memInfo);
            if (otherStats != null && otherStats.length > 0) {
                for (int i = 0; i < otherStats.length; i++) {
                    sb.append(otherStats[i]);
                    if (i < otherStats.length - 1) {
                        sb.append(',');
                    }
                }
            }
        } catch (Exception e) {
        }
        return memInfo.getTotalPss() + "/" + memInfo.dalvikPss + "/" + memInfo.nativePss + "/" + memInfo.otherPss + "/"
                + Runtime.getRuntime().maxMemory() + "/" + sb.toString();
    }

    /**
     * Counts entries in /proc/self/fd. It returns 0 when that path is missing, -2 when it is not a
     * directory, and -1 on any exception, including listFiles returning null.
     */
    private static int getOpenFdCount() {
        try {
            File fd = new File("/proc/self/fd");
            if (fd.exists()) {
                if (fd.isDirectory()) {
                    return fd.listFiles().length;
                } else {
                    return -2;
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Called before each report and upload, but asks the dependence only while deviceId is null.
     */
    final void initDeviceId() {
        try {
            if (deviceId == null) {
                deviceId = dependence.getDeviceId(dependence.getContext());
            }
        } catch (Exception e) {
            deviceId = "";
        }
    }

    /**
     * Catches Throwable rather than Exception, so errors thrown by the lookup also end as "-1"
     * instead of escaping the crash path.
     */
    private void initSqliteVersion() {
        if (sqliteVersion == null) {
            try {
                sqliteVersion = dependence.getSqliteVersion();
            } catch (Throwable e) {
                sqliteVersion = "-1";
            }
        }
    }

    /**
     * Builds the key=value header shared by crash and ANR reports. The last line, dexnum, has no
     * trailing newline; the second AppInfoReader element is added on its own line only when the
     * reader returns exactly two entries.
     */
    private String buildDeviceInfo() {
        // Ranges 0 to 2, one point each for isRooted and hasSuAccess; for example, rooted without
        // su access gives 1.
        int rootLevel = 0;
        if (dependence.isRooted()) {
            rootLevel++;
        }
        if (dependence.hasSuAccess()) {
            rootLevel++;
        }
        Context ctx = dependence.getContext().getApplicationContext();
        String storage = "";
        StorageInfo storageInfo = StorageUtils.getStorageInfo();
        if (storageInfo != null) {
            // Written as "available/total", or left empty when StorageUtils returns null.
            storage = "" + storageInfo.available + "/" + storageInfo.total;
        }
        initDeviceId();
        initSqliteVersion();
        StringBuilder result = new StringBuilder();
        result.append("-----infromation----\n").
                append("me").append('=').append(appName).append('\n').append("codeme").append('=').append(codeVersion).append('\n').
                append("appflags").append('=').append(String.valueOf(appFlags)).append('\n').append("debug").append('=').
                append(String.valueOf((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)).append('\n').append("imei").append('=').append(deviceId)
                .append('\n').append("aid").append('=').append(deviceId).append('\n').
                append("board").append('=').append(SystemProperties.get("ro.product.board", "unknown")).append('\n')
                .append("bootloader").append('=').append(SystemProperties.get("ro.bootloader", "unknown")).append('\n').append("brand")
                .append('=').append(SystemProperties.get("ro.product.brand", "unknown")).append('\n').
                append("cpu_abi").append('=').append(SystemProperties.get("ro.product.cpu.abi", "unknown")).append('\n')
                .append("cpu_abi2").append('=').append(SystemProperties.get("ro.product.cpu.abi2", "unknown")).append('\n').append("device")
                .append('=').append(SystemProperties.get("ro.product.device", "unknown")).append('\n').
                append("display").append('=').append(SystemProperties.get("ro.build.display.id", "unknown")).append('\n')
                .append("fingerprint").append('=').append(SystemProperties.get("ro.build.fingerprint", "unknown")).append('\n').append
                ("hardware").append('=').append(SystemProperties.get("ro.hardware", "unknown")).append('\n').
                append("host").append('=').append(SystemProperties.get("ro.build.host", "unknown")).append('\n')
                .append("id").append('=').append(SystemProperties.get("ro.build.id", "unknown")).append('\n').append("manufacturer")
                .append('=').append(SystemProperties.get("ro.product.manufacturer", "unknown")).append('\n').
                append("model").append('=').append(SystemProperties.get("ro.product.model", "unknown")).append('\n')
                .append("product").append('=').append(SystemProperties.get("ro.product.name", "unknown")).append('\n')
                .append("radio").append('=').append(SystemProperties.get("gsm.version.baseband", "unknown")).append('\n').
                append("tags").append('=').append(SystemProperties.get("ro.build.tags", "unknown")).append('\n')
                .append("type").append('=').append(SystemProperties.get("ro.build.type", "unknown")).append('\n').append("user")
                .append('=').append(SystemProperties.get("ro.build.user", "unknown")).append('\n').
                append("codename").append('=').append(SystemProperties.get("ro.build.version.codename", "unknown")).append('\n')
                .append("incremental").append('=').append(SystemProperties.get("ro.build.version.incremental", "unknown")).append('\n').append
                ("release").append('=').append(SystemProperties.get("ro.build.version.release", "unknown")).append('\n').
                append("sdk").append('=').append(SystemProperties.get("ro.build.version.sdk", "unknown")).append('\n').append("language").append('=').
                append(java.util.Locale.getDefault().getLanguage()).append('\n').
                append("channel").append('=').append(channel).append('\n').
                append("actnumber").append('=').append(dependence.getActivityCount()).append('\n').
                append("foregact").append('=').append(dependence.getForegroundActivity()).append('\n').
                append("meminfo").append('=').append(getMemoryInfoString()).append('\n').
                append("nativefd").append('=').append(getOpenFdCount()).append('\n').
                append("runtime").append('=').append(System.currentTimeMillis() - dependence.getStartTime()).append('\n').
                append("Launcher").append('=').append(dependence.getLauncherName(ctx)).append('\n').
                append("Root").append('=').append(Integer.toString(rootLevel)).append('\n').
                append("storage").append('=').append(storage).append('\n').
                append("procname").append('=').append(dependence.getProcessName()).append('\n').
                append("msver").append('=').append(Integer.toString(dependence.getMsVersion())).append('\n').
                append("sqlite_ver").append('=').append(sqliteVersion).append('\n').
                append("prodid").append('=').append(ProductInfo.productId).append('\n').
                append("dexnum").append('=').append(DexInfo.installedCount + "/" + DexInfo.loadedCount + "/" + DexInfo.dexCount);
        AppInfoReader appInfoReader = new AppInfoReader();
        String[] appInfo = appInfoReader.read(ctx.getPackageName());
        if (appInfo != null && appInfo.length == 2) {
            result.append("\n" + appInfo[1]);
        }
        return result.toString();
    }

    /**
     * Runs logcat with the given arguments, writing to a temp file in the cache dir; a stale file
     * is deleted first so old output is never read back. Returns the last lines, each prefixed
     * with a tab, or "" on any failure. If exec throws, the reader below fails on the missing
     * file, and the outer catch returns the empty result.
     */
    private String readLogcat(final String args) {
        StringBuilder sb = new StringBuilder();
        List<String> logList = new ArrayList<String>();
        try {
            Context appContext = dependence.getContext().getApplicationContext();
            File tempFile = new File(appContext.getCacheDir(), "logcat_txt.temp");
            if (tempFile.exists()) {
                tempFile.delete();
            }
            try {
                Process process = Runtime.getRuntime().exec("logcat " + args + " -f " + tempFile.getAbsolutePath());
                // Callers pass -d, so logcat dumps and exits; waitFor then returns once the file
                // is complete.
                process.waitFor();
                process.destroy();
            } catch (IOException e1) {
            }
            BufferedReader br = new BufferedReader(new FileReader(tempFile));
            String tempLine;
            // 只保留最后的约300行
            while ((tempLine = br.readLine()) != null) {
                // The oldest line is dropped only once the list already holds 301 lines, so at
                // most 301 lines are kept.
                if (logList.size() > 300) {
                    logList.remove(0);
                }
                logList.add(tempLine);
            }
            br.close();
            tempFile.delete();
            for (String s : logList) {
                sb.append("\t" + s + "\n");
            }
        } catch (Throwable e) {
        }
        return sb.toString();
    }

    /**
     * Needs READ_LOGS; without it the report carries only a fixed marker. Each buffer is requested
     * with -t 600 and then cut further to its last 301 lines by readLogcat, main buffer first and
     * then system.
     */
    private String getLogcatReport() {
        StringBuilder sb = new StringBuilder();
        if (dependence.getContext().getApplicationContext().checkCallingOrSelfPermission(permission.READ_LOGS) == PackageManager.PERMISSION_GRANTED) {
            sb.append("****** MAIN LOG ******\n");
            sb.append(readLogcat("-d -v threadtime -b main -t 600")).append("\n\n");
            sb.append("****** SYSTEM LOG ******");
            sb.append(readLogcat("-d -v threadtime -b system -t 600"));
        } else {
            sb.append(" UNABLE READ LOGCAT MESSAGE ");
        }
        return sb.toString();
    }

    /**
     * Writes the crash file and returns the same text it wrote, assembled in err. Its sections are
     * the device block, the localized message, dex info when needed, the traces of the exception
     * and each cause, the dumpkey line and the attached info. On an exception partway through, it
     * returns whatever had been assembled so far.
     */
    private String saveCrashLog(Throwable ex, String crashLog) {
        String recordLog = "";
        FileWriter fw = null;
        try {
            // 删除过期文件目录
            File[] files = listFilesMatching(getInstance().getDumpDir(), "crash_");
            // Prunes older crash_ files to three before adding the new one.
            trimFiles(false, files);

            StringBuilder err = new StringBuilder();
            try {
                // Stored in the shared field before the file is named, so the file name, the saved
                // custom copy and the upload use this key.
                dumpKey = DumpKeyUtils.getDumpKey(ex);
            } catch (Exception e) {
                // 如果出错了，就用1000标识
                dumpKey = "1000";
            }
            String currentTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File tempCrashDir = new File(getDumpDir());
            if (!tempCrashDir.exists()) {
                tempCrashDir.mkdirs();
            }
            File crashFile = new File(getDumpDir() + "crash_" + appName + "_" + currentTime + "_" + dumpKey + ".txt");

            if (crashFile != null) {
                fw = new FileWriter(crashFile);
                if (fw != null) {
                    recordLog = buildDeviceInfo();
                    err.append(recordLog).append("\n\n").append("----exception localized message----\n");
                    String exMsg = ex.getLocalizedMessage();
                    if (exMsg != null) {
                        err.append(exMsg);
                    }
                    err.append("\n\n").append("----exception stack trace----\n");
                    if (CrashUtils.needsDexInfo(ex)) {
                        String dexCont = DexInfo.getDexInfo(dependence.getContext().getApplicationContext());
                        err.append(dexCont).append("\n");

                        // 30 * 1024 * 1024 = 31,457,280 bytes. Below that, the key in the dumpkey
                        // line and in later uploads becomes "65535", while the file name keeps the
                        // key computed above.
                        if (getAvailableDataBytes() < (30 * 1024 * 1024)) {
                            dumpKey = "65535";
                        }
                    }

                    recordLog = err.toString();
                    fw.write(err.toString());

                    // p writes straight through to fw, so the traces land after the header text
                    // and before the dumpkey lines.
                    PrintWriter p = new PrintWriter(fw);

                    if (p != null) {
                        Throwable innerException = ex;
                        // Walks getCause until null, writing each throwable's trace to the file
                        // and also into err for the returned text.
                        while (innerException != null) {
                            innerException.printStackTrace(p);
                            ByteArrayOutputStream pos = new ByteArrayOutputStream();
                            PrintWriter ps = new PrintWriter(pos);
                            innerException.printStackTrace(ps);
                            ps.flush();
                            err.append(new String(pos.toByteArray()));
                            err.append("\n");
                            recordLog = err.toString();
                            innerException = innerException.getCause();
                        }
                        fw.write("-----dumpkey----");
                        err.append("-----dumpkey----");
                        recordLog = err.toString();
                        String dumpKeyLine = "\ndumpkey=" + dumpKey + "\n\n";
                        fw.write(dumpKeyLine);
                        err.append(dumpKeyLine);
                        recordLog = err.toString();
                        // The attach section is added only when a thread dump or logcat text was
                        // collected.
                        if (!TextUtils.isEmpty(crashLog)) {
                            String attachInfo = "\n\n----attachinfo----\n" + crashLog;
                            err.append(attachInfo);
                            recordLog = err.toString();
                            fw.write(attachInfo);
                        }
                        p.close();
                    }
                    fw.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordLog;
    }

    // 文件名：时间_标签_应用名_dumpkey.txt
    void saveCustomLog(String tag, String content) {
        // dumpKey here is whatever the last crash set, or "0" if no crash has occurred yet in this
        // process.
        String currTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File tempCrashDir = new File(getTempDir());
        if (!tempCrashDir.exists()) {
            tempCrashDir.mkdirs();
        }
        File logFile = new File(getTempDir() + currTime + "_" + tag + "_" + appName + "_" + dumpKey + ".txt");
        // Pruning runs before the write, so one file is removed from a full folder and then the
        // new file is added.
        cleanOldFiles(logFile);
        writeFile(logFile, content);
    }

    /**
     * Returns an empty array when the temp folder does not exist, so callers need not check for
     * that.
     */
    public File[] listTempFiles() {
        File tempFile = new File(getTempDir());
        if (tempFile.exists()) {
            return tempFile.listFiles();
        } else {
            return new File[0];
        }
    }

    // 超过10个文件时删除最旧的一个
    private int cleanOldFiles(final File file) {
        // Scans for the smallest lastModified and deletes that single file; with 15 files present
        // the folder still holds 15 after the next write.
        final File dir = file.getParentFile();
        if (dir != null && dir.canWrite()) {
            File[] files = dir.listFiles();
            // More than 10 means 11 or more; at 11 the folder goes down to 10 and back to 11 after
            // the write.
            if (files.length > 10) {
                File deleteFile = files[0];
                long lastModified = files[0].lastModified();
                for (int i = 1; i < files.length; i++) {
                    long lastModified2 = files[i].lastModified();
                    if (lastModified2 < lastModified) {
                        lastModified = lastModified2;
                        deleteFile = files[i];
                    }
                }
                deleteFile.delete();
            }
        }

        return 0;
    }

    /**
     * Overwrites the file. On an IOException it still tries to close the writer and ignores any
     * error from the close.
     */
    private void writeFile(File file, String info) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(file);
            if (fw != null) {
                fw.write(info);
                fw.close();
            }

        } catch (final IOException e) {
            e.printStackTrace();
            if (fw != null) {
                try {
                    fw.close();
                } catch (final Exception e1) {
                }
            }
        }
    }

    /**
     * False before init has run, since appFlags starts at 0.
     */
    boolean isDebuggable() {
        return (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns null both when the folder is missing and when nothing matches the prefix; trimFiles
     * treats null as having nothing to do. Names are sorted with FileNameComparator before being
     * turned into full paths.
     */
    File[] listFilesMatching(String dirPath, final String prefix) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            return null;
        }
        String[] fileNames = dir.list(new PrefixFileFilter(prefix));
        if (fileNames == null || fileNames.length == 0) {
            return null;
        }
        Arrays.sort(fileNames, new FileNameComparator());
        File[] files = new File[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            files[i] = new File(withTrailingSeparator(dirPath) + fileNames[i]);
        }
        return files;
    }

    /**
     * "a/b" becomes "a/b/", "a/b/" is unchanged, and null or empty becomes the bare separator.
     */
    private String withTrailingSeparator(String dir) {
        if (dir != null && dir.length() > 0) {
            return dir.charAt(dir.length() - 1) != File.separatorChar ? dir + File.separatorChar : dir;
        } else {
            return File.separator;
        }
    }

    /**
     * Builds the query URL from the arguments, appended as given, and then adds a checksum. The
     * checksum is the CRC32 of the full URL plus "&calc=" and a fixed token, computed with the
     * default charset and sent as an unsigned decimal in place of that token.
     */
    void sendReport(String site, String dumpKey, String prodId, String moduleName, String moduleVersion, String procName, String procVersion, String
            uuid, String productVersion) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(site).append("?ver=1.6").append("&upflag=0").append("&dumpkey=").append(dumpKey).append("&prod_id=").append(prodId)
                .append("&mdl_file_name=").append(moduleName).append("&mdl_ver=").append(moduleVersion).
                append("&proc_name=").append(procName).append("&proc_ver=").append(procVersion).
                append("&uuid=").append(uuid).append("&product_ver=").append(productVersion);
        String calc = urlBuilder.toString() + "&calc=examplevendor";
        CRC32 crc = new CRC32();
        crc.update(calc.getBytes());
        String sCRC32 = Long.toString(crc.getValue());
        urlBuilder.append("&calc=").append(sCRC32);

        CrashReportService.startQuery(urlBuilder.toString());
    }

    /**
     * Sends the same parameters to two endpoints. The argument order maps the SDK level to mdl_ver
     * and appName to proc_ver. Any exception is printed and dropped, so a failed upload never
     * interrupts the crash path.
     */
    void uploadDumpKey() {
        initDeviceId();
        try {
            String site = "https://crash-report.example/dump/publicnet/querydumpkey.php";
            sendReport(site, dumpKey, dependence.getProductId(), dependence.getModuleName(dependence.getContext().getApplicationContext()), String.valueOf(Build
                    .VERSION.SDK_INT), dependence.getProcessName(), appName, deviceId, dependence.getProductVersion());

            String apiSite = "https://crash-api.example/api/index";

            sendReport(apiSite, dumpKey, dependence.getProductId(), dependence.getModuleName(dependence.getContext().getApplicationContext()), String.valueOf(Build.VERSION.SDK_INT),
                    dependence.getProcessName(), appName, deviceId, dependence.getProductVersion());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        // Order of work: log to the monitor, stamp the crash time, collect extra context, write
        // the files, clean up, upload, maybe send, and then hand off.
        Log.v("crash_sdk", "crash!! " + dependence.getProductId());
        logUncaught(t, ex);
        dependence.setCrashTime(System.currentTimeMillis());

        String crashLog = "";
        try {
            // A thread dump and a logcat tail are exclusive; when CrashUtils asks for both, only
            // the thread dump is taken.
            if (CrashUtils.needsThreadDump(ex)) {
                Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
                crashLog += "\n";
                for (Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet()) {
                    crashLog += entry.getKey().toString() + "\n";
                    StackTraceElement[] st = entry.getValue();
                    for (StackTraceElement stackTraceElement : st) {
                        crashLog += "\t" + stackTraceElement.toString() + "\n";
                    }
                }
            } else if (CrashUtils.needsLogcat(ex)) {
                crashLog = getLogcatReport();
            }
        } catch (Throwable e) {
        }
        // The same report text is saved twice: as a crash_ file in the dump folder, and as a
        // tagged copy in the temp folder named with the key just computed.
        String crashReport = saveCrashLog(ex, crashLog);
        saveCustomLog("crash", crashReport);
        if (reportEnabled) {
            cleanupAfterCrash();
        }

        if (isDebuggable()){
            Log.v("crash_sdk", "isdebug skip");
        }
        // Debuggable builds skip both uploads; startUpload runs even when reportEnabled is false.
        if (!isDebuggable()) {
            if (reportEnabled) {
                uploadDumpKey();
            }

            CrashReportService.startUpload();
        }

		boolean sendCrashReport = false;
        if (reportEnabled) {
        	long now = System.currentTimeMillis();
            // For this one fixed key, nothing is sent and the crash is treated as reported, so the
            // process ends through exitProcess. An empty key takes the normal send branch.
            if (TextUtils.isEmpty(dumpKey) || !"3992010516".equals(dumpKey)) {
                try {
                	long sinceLastReport = now - dependence.getLastReportTime();
                	// Rate limit check. If the last report was 300,000 ms ago, that is not above
                	// 600,000, so nothing is sent and the crash goes to the previous handler. Once
                	// a send is attempted, the time is recorded even if the send returned false.
                	if (sinceLastReport > minReportIntervalMs) {
                		boolean sent = dependence.sendCrashReport(dependence.getContext().getApplicationContext(), crashReport, dumpKey);
                		// record new time
                		dependence.setLastReportTime(now);
                		sendCrashReport = sent;
                	}
                } catch (Exception e) {
                }
            } else {
                sendCrashReport = true;
            }
        }

        // With reportEnabled false, none of the handoff runs and the call returns to its caller.
        if (reportEnabled) {
            dependence.onCrashHandled();
            if (!sendCrashReport) {
                // If there was no previous handler, nothing here ends the process.
                if (defaultHandler != null && t != null) {
                    defaultHandler.uncaughtException(t, ex);
                }
            } else {
                dependence.exitProcess();
            }
        }
    }

    private void cleanupAfterCrash() {
        dependence.onCrashCleanup();
    }

    /**
     * Each guard returns before the try, so the TraceEnd line in finally is written only after
     * TraceBegin was attempted, and t is never null there. The key falls back to "1000" if it
     * cannot be computed.
     */
    private void logUncaught(Thread t, Throwable ex) {
        if (t == null) {
            return;
        }
        if (ex == null) {
            return;
        }
        if (!dependence.isUncaughtLogEnabled()) {
            return;
        }
        if (!reportEnabled) {
            return;
        }
        try {
            String tag = "UNEXC";
            String key = "1000";
            try {
                key = DumpKeyUtils.getDumpKey(ex);
            } catch (Exception e) {
            }
            MonitorLog.write(tag, "===== uncaughtException.TraceBegin:" + t.toString() + " " + "Msg:" + ex.getMessage() + " DumpKey:" + key + "=====");
            Throwable innerException = ex;
            // Writes a separate monitor entry for the exception and for each cause in its chain.
            while (innerException != null) {
                ByteArrayOutputStream pos = new ByteArrayOutputStream();
                PrintWriter ps = new PrintWriter(pos);
                innerException.printStackTrace(ps);
                ps.flush();
                MonitorLog.write(tag, new String(pos.toByteArray()));
                innerException = innerException.getCause();
            }
        } catch (Throwable e) {
        } finally {
            MonitorLog.write("UNEXC", "===== uncaughtException.TraceEnd:" + t.toString() + " =====");
        }
    }

    public void openLogActivity() {
        LogActivity.start(dependence.getContext());
    }

	/**
	 * Wraps e so the reported top-level exception is a RuntimeException with e as its cause. It
	 * then runs the full crash path, which can end the process through exitProcess or pass it to
	 * the previous handler.
	 */
	public void reportException(Throwable e) {
		RuntimeException wrapped = new RuntimeException(e);
		getInstance().uncaughtException(Thread.currentThread(), wrapped);
	}

	public void reportExceptionAndRethrow(Throwable e, final boolean rethrow) {
		// reportEnabled = rethrow for this call only. With false, only the files are written.
		// Afterwards it is set to true, not back to its earlier value.
		reportEnabled = rethrow;
		// If uncaughtException throws, the reset below is skipped and reportEnabled keeps the
		// value of rethrow.
		RuntimeException wrapped = new RuntimeException(e);
		getInstance().uncaughtException(Thread.currentThread(), wrapped);
		reportEnabled = true;
		// The throw is reached only if the crash path returns, which with rethrow true means the
		// previous handler returned or exitProcess did not end the process.
		if (rethrow)
			throw wrapped;
	}
}
