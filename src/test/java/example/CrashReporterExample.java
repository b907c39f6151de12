/*
 * Runs the crash reporter under Robolectric. AppDependence supplies fixed app and device values,
 * keeps the last report time in memory, and is handed to CrashHandler through setDependence before
 * getInstance and init. The test then saves one exception and reports another, waits for an entry
 * under anr, and drains the started services. It lists three subdirectories of the root, then
 * builds LogActivity from the intent it started and prints its file names and dump keys.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.alterel.base.crash.CrashDependence;
import com.alterel.base.crash.CrashHandler;
import com.alterel.base.crash.LogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The app's side of the crash reporter: its dependence, two reports, an ANR and the saved logs. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterExample {
    /**
     * Most answers are constants, and names and paths come from the context. Sending and exiting
     * only print to standard output.
     */
    public static class AppDependence implements CrashDependence {
        private final Context mContext;
        /**
         * Taken when this dependence is constructed, so getStartTime reports that moment.
         */
        private final long mStartTime = System.currentTimeMillis();
        /**
         * Zero until setLastReportTime is first called, and held only in this object.
         */
        private long mLastReportTime;

        public AppDependence(Context context) {
            mContext = context;
        }

        /**
         * Ends with a slash; the test resolves its anr, dump and temp subdirectories from this
         * path.
         */
        public String getRootDir() { return mContext.getFilesDir() + "/crash/"; }
        public String getVersionName(Context c) { return "1.0"; }
        public String getDeviceId(Context c) { return "device-1"; }
        public Context getContext() { return mContext; }
        public String getSqliteVersion() { return "3.45"; }
        public boolean isRooted() { return false; }
        public boolean hasSuAccess() { return false; }
        public int getActivityCount() { return 0; }
        public String getForegroundActivity() { return ""; }
        public long getStartTime() { return mStartTime; }
        public String getLauncherName(Context c) { return "launcher"; }
        public String getProcessName() { return mContext.getPackageName(); }
        public int getMsVersion() { return 1; }
        public String getProductId() { return "demo"; }
        public String getModuleName(Context c) { return c.getPackageName(); }
        public String getProductVersion() { return "1.0"; }
        public void setCrashTime(long time) { }
        public long getLastReportTime() { return mLastReportTime; }
        public void setLastReportTime(long time) { mLastReportTime = time; }
        public void onCrashHandled() { }
        public void onCrashCleanup() { }
        public boolean isUncaughtLogEnabled() { return true; }

        /**
         * Prints the key and the report's length and returns success without sending anything.
         */
        public boolean sendCrashReport(Context c, String report, String dumpKey) {
            System.out.println("sendCrashReport dumpkey=" + dumpKey + " (" + report.length() + " chars)");
            return true;
        }

        public void exitProcess() {
            System.out.println("exitProcess (the app would end here)");
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDependence dependence = new AppDependence(app);
        // Saved before init so the finally block can restore it for later tests, whatever default
        // handler the run leaves behind.
        Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler.setDependence(dependence);
        CrashHandler handler = CrashHandler.getInstance();
        try {
            handler.init(app);
            handler.reportExceptionAndRethrow(new IllegalStateException("saved only"), false);
            handler.reportException(new IllegalArgumentException("reported"));
            // The main looper is left idle: CrashMonitor sees the stall after five seconds or so.
            File anrDir = new File(dependence.getRootDir(), "anr");
            // Polls every 100 ms for at most 200 rounds, about 20 seconds. File.list gives null
            // while the directory is missing, and the loop stops early once the directory holds an
            // entry.
            for (int i = 0; i < 200 && (anrDir.list() == null || anrDir.list().length == 0); i++) {
                Thread.sleep(100);
            }
            // Started services are only recorded: the queries' hosts are not reached.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("service started: " + i.getAction() + " " + i.getStringExtra("url"));
            }
            for (String dir : new String[] {"dump", "temp", "anr"}) {
                // Each directory must exist by now: File.list gives null for a missing one, and
                // String.join then throws NullPointerException.
                System.out.println(dir + "/: " + String.join(", ", new File(dependence.getRootDir(), dir).list()));
            }
            handler.openLogActivity();
            // The intent that openLogActivity started is taken from the application's shadow, and
            // setup() takes the activity through create, start and resume.
            LogActivity activity = Robolectric.buildActivity(LogActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            System.out.println("LogActivity, names and keys:");
            for (String line : ((TextView) activity.findViewById(android.R.id.text1)).getText().toString().split("\n")) {
                // Only lines ending in .txt or starting with dumpkey= are printed; the rest of the
                // view's text is skipped.
                if (line.endsWith(".txt") || line.startsWith("dumpkey=")) {
                    System.out.println("  " + line);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        }
    }
}
