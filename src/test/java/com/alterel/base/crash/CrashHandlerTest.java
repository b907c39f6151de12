/*
 * Checks the crash handler end to end under Robolectric. It covers installing the handler as the
 * default uncaught-exception handler, writing crash and ANR dumps under the dependence's root
 * directory, the report service's query and upload starts, the log screen, send throttling, and
 * the checks that decide what a dump carries. Each test clears CrashHandler's statics, runs async
 * tasks inline and swaps the JVM default handler for one that collects throwables into chained, so
 * chained holds whatever the handler passes on. A Recorder dependence counts device-id lookups,
 * cleanups and exits and records dump keys instead of sending.
 */
package com.alterel.base.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.AndroidRuntimeException;
import android.widget.TextView;

import com.alterel.base.crash.util.monitor.CrashMonitor;
import com.sun.net.httpserver.HttpServer;

import example.CrashReporterExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /** The example's dependence, recording what the handler asks of the app. */
    static class Recorder extends CrashReporterExample.AppDependence {
        /**
         * Dump keys handed to sendCrashReport, in call order; tests compare them with the key
         * DumpKeyUtils derives from the same throwable.
         */
        final List<String> sent = new ArrayList<>();
        /**
         * Returned by every send; set to false to make the handler see the report as not sent,
         * which the throttling test shows leads to chaining instead of an exit.
         */
        boolean sendResult = true;
        /**
         * Exact call counts, asserted as such, so each path must call these hooks once and only
         * once.
         */
        int exits, cleanups, deviceIds;

        Recorder(Context context) {
            super(context);
        }

        /**
         * Counts the call, then returns the example's id so the dump still carries it.
         */
        @Override public String getDeviceId(Context c) { deviceIds++; return super.getDeviceId(c); }
        /**
         * Only counts, so the handler's last step after a sent crash does not end the test JVM.
         */
        @Override public void exitProcess() { exits++; }
        @Override public void onCrashCleanup() { cleanups++; }

        @Override
        public boolean sendCrashReport(Context c, String report, String dumpKey) {
            sent.add(dumpKey);
            return sendResult;
        }
    }

    /**
     * Filled by the default handler set in setUp, which stands in whatever CrashHandler chains to.
     */
    private final List<Throwable> chained = new ArrayList<>();
    private Thread.UncaughtExceptionHandler jvmHandler;
    private Application app;
    private Recorder dep;

    @Before
    public void setUp() throws Exception {
        // CrashHandler's statics outlive a test in the shared sandbox: start each test afresh.
        for (String name : new String[] {"instance", "dependence", "defaultHandler", "deviceId", "sqliteVersion"}) {
            // CrashHandler keeps its singleton, dependence and ready flags in statics; without
            // clearing them, one test's init would leak into the next.
            setStatic(name, null);
        }
        for (String name : new String[] {"initialized", "dumpDirReady", "tempDirReady"}) {
            setStatic(name, false);
        }
        // AsyncTasks now run on the calling thread, so the startup pruning and report work are
        // done before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Kept so tearDown can put the JVM's handler back.
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before init, so the handler init replaces is this recorder and any chained
        // throwable ends up in chained.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
        app = RuntimeEnvironment.getApplication();
        dep = new Recorder(app);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        // CrashMonitor is a singleton; clearing its callback keeps the watchdog from reporting
        // into a later test.
        CrashMonitor.getInstance().setCallback(null);
    }

    private static void setStatic(String name, Object value) throws Exception {
        // Throws NoSuchFieldException if a named field no longer exists, failing every test in
        // setUp.
        Field field = CrashHandler.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private CrashHandler install() {
        // The dependence goes first: with none set, getInstance throws, as the first test checks.
        CrashHandler.setDependence(dep);
        CrashHandler.getInstance().init(app);
        // The watchdog reports only in the ANR test; elsewhere a stall is no concern.
        CrashMonitor.getInstance().setCallback(null);
        return CrashHandler.getInstance();
    }

    private File[] list(String dir) {
        // listFiles gives null for a missing directory; an empty array lets callers assert a
        // length of 0.
        File[] files = new File(dep.getRootDir(), dir).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void installTakesOverAsDefaultHandlerAndRunsStartupTask() throws Exception {
        // Statics were cleared in setUp, so no dependence is set yet.
        assertThrows(RuntimeException.class, CrashHandler::getInstance);
        File dump = new File(dep.getRootDir(), "dump");
        dump.mkdirs();
        for (int i = 0; i < 5; i++) {
            File old = new File(dump, "crash_" + i + ".txt");
            old.createNewFile();
            // Times are 5,000,000 ms for crash_0 down to 1,000,000 ms for crash_4, so the lowest
            // names are the newest and name order runs opposite to age.
            old.setLastModified(1000000L * (5 - i));
        }
        assertSame(install(), Thread.getDefaultUncaughtExceptionHandler());
        // init looks the device id up once.
        assertEquals(1, dep.deviceIds);
        // Pruning keeps the three newest, by time and not by name.
        String[] left = dump.list();
        // File.list gives no defined order, so sort before comparing.
        Arrays.sort(left);
        assertEquals(Arrays.asList("crash_0.txt", "crash_1.txt", "crash_2.txt"), Arrays.asList(left));
    }

    @Test
    public void crashIsSavedQueriedSentAndEndsTheProcess() {
        CrashHandler handler = install();
        IllegalStateException e = new IllegalStateException("boom");
        // Called directly on the test thread; the recorder handler in setUp stays in place.
        handler.uncaughtException(Thread.currentThread(), e);
        String key = DumpKeyUtils.getDumpKey(e);
        File[] dumps = list("dump");
        assertEquals(1, dumps.length);
        // The name is crash_1.0_, an 8-digit and a 6-digit group, then the same dump key as
        // DumpKeyUtils gives.
        assertTrue(dumps[0].getName().matches("crash_1\\.0_\\d{8}_\\d{6}_" + key + "\\.txt"));
        String text = CrashUtils.readFile(dumps[0]);
        for (String part : new String[] {"-----infromation----\n", "imei=device-1", "prodid=demo", "message----\nboom",
                "IllegalStateException: boom\n\tat " + getClass().getName(), "dumpkey=" + key}) {
            assertTrue(part, text.contains(part));
        }
        // The temp copy carries the stack trace too.
        assertTrue(CrashUtils.readFile(handler.listTempFiles()[0]).contains("boom\n\tat "));
        // Recorded only: these hosts are never reached.
        assertTrue(nextService().getStringExtra("url").startsWith("https://crash-report.example/"));
        assertTrue(nextService().getStringExtra("url").contains("&dumpkey=" + key + "&"));
        assertEquals(CrashReportService.ACTION_UPLOAD, nextService().getAction());
        assertEquals(1, dep.cleanups);
        assertEquals(Collections.singletonList(key), dep.sent);
        assertEquals(1, dep.exits);
        // The send succeeded, so the crash ends in an exit and nothing is chained.
        assertEquals(0, chained.size());
    }

    @Test
    public void reportAndRethrowWritesOnlyFilesUnlessAskedToRethrow() {
        CrashHandler handler = install();
        assertEquals(0, handler.listTempFiles().length);
        handler.reportExceptionAndRethrow(new OutOfMemoryError("big"), false);
        assertEquals(1, list("dump").length);
        assertEquals(1, handler.listTempFiles().length);
        // An OutOfMemoryError brings the threads' stacks, with nothing before them.
        assertTrue(CrashUtils.readFile(handler.listTempFiles()[0]).contains("----attachinfo----\n\nThread["));
        // With rethrow false, only files are written: no cleanup, send, exit or chaining.
        assertEquals(0, dep.cleanups + dep.sent.size() + dep.exits + chained.size());
        IllegalStateException e = new IllegalStateException("again");
        // With rethrow true, the error comes back wrapped in a RuntimeException with the original
        // as its cause, after the full crash path has run once.
        assertSame(e, assertThrows(RuntimeException.class, () -> handler.reportExceptionAndRethrow(e, true)).getCause());
        assertEquals(1, dep.cleanups);
        assertEquals(1, dep.sent.size());
        assertEquals(1, dep.exits);
    }

    @Test
    public void stalledMainThreadIsSavedAsAnr() throws Exception {
        // Not through install, which clears the callback this test needs.
        CrashHandler.setDependence(dep);
        CrashHandler.getInstance().init(app);
        // The main looper is never idled here, so CrashMonitor's tick cannot run.
        for (int i = 0; i < 200 && list("anr").length == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        File[] anrs = list("anr");
        assertEquals(1, anrs.length);
        // Same scheme as crash dumps, except that the last group is digits only.
        assertTrue(anrs[0].getName().matches("anr_1\\.0_\\d{8}_\\d{6}_\\d+\\.txt"));
        String text = CrashUtils.readFile(anrs[0]);
        assertTrue(text.startsWith("-----infromation----\n"));
        // The stack in the report is the stalled thread's, and that is the test thread running
        // this method.
        assertTrue(text.contains(".stalledMainThreadIsSavedAsAnr("));
    }

    @Test
    public void reportServiceQueriesAndUploadsAnrReports() throws Exception {
        CrashHandler.setDependence(dep);
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; the handler records method and URI and answers
        // 200 with no body, since a length of -1 means none.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // Only records a service start; runService then runs it here.
            CrashReportService.startQuery("http://127.0.0.1:" + server.getAddress().getPort() + "/q?dumpkey=7");
            runService(nextService());
        } finally {
            server.stop(0);
        }
        // The query is a single GET of exactly the given path and query.
        assertEquals(Collections.singletonList("GET /q?dumpkey=7"), requests);

        // Two ANR logs whose keys are 111 and 222; the upload sends both in that order and removes
        // their files.
        CrashHandler.getInstance().saveAnrLog("stall", 111);
        CrashHandler.getInstance().saveAnrLog("stall", 222);
        CrashReportService.startUpload();
        runService(nextService());
        assertEquals(Arrays.asList("111", "222"), dep.sent);
        assertEquals(0, list("anr").length);
    }

    private Intent nextService() {
        // Pops the next recorded service start, or gives null when none is left.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the recorded start as the system would. */
    private void runService(Intent intent) {
        // Creates the service and calls onHandleIntent directly on this thread, so the work has
        // finished when it returns.
        Robolectric.buildService(CrashReportService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void logScreenShowsSavedLogsNewestFirst() {
        CrashHandler handler = install();
        assertEquals("No crash logs", openLogScreen(handler));
        handler.reportExceptionAndRethrow(new IllegalStateException("older"), false);
        File temp = handler.listTempFiles()[0];
        // Ages the crash's temp file by a minute so the ANR saved next is the newer one.
        temp.setLastModified(System.currentTimeMillis() - 60000);
        handler.saveAnrLog("main stalled", 5);
        String text = openLogScreen(handler);
        // Newest log first, each shown as its file name on one line followed by its contents.
        assertTrue(text.startsWith(list("anr")[0].getName() + "\n-----infromation----\n"));
        assertTrue(text.indexOf("main stalled") < text.indexOf(temp.getName() + "\n"));
        assertTrue(text.contains("IllegalStateException: older"));
    }

    private String openLogScreen(CrashHandler handler) {
        handler.openLogActivity();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The screen is started with FLAG_ACTIVITY_NEW_TASK, as a start from a non-activity
        // context needs.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        LogActivity activity = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        return ((TextView) activity.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void sendsAtMostOncePerTenMinutesAndChainsWhenNotSent() {
        CrashHandler handler = install();
        // The first report sends and exits; the second comes within ten minutes of it, so it is
        // not sent and is chained.
        handler.reportException(new IllegalStateException("first"));
        handler.reportException(new IllegalStateException("second"));
        assertEquals(1, dep.sent.size());
        assertEquals(1, dep.exits);
        assertEquals(1, chained.size());
        // Moving the last report time back 11 minutes lets the third be sent; sendResult false
        // then makes it chain rather than exit.
        dep.setLastReportTime(System.currentTimeMillis() - 11 * 60 * 1000);
        dep.sendResult = false;
        handler.reportException(new IllegalStateException("third"));
        assertEquals(2, dep.sent.size());
        assertEquals(1, dep.exits);
        assertEquals(2, chained.size());
    }

    @Test
    public void classLoadingFaultReportCarriesDexInfo() {
        install().reportExceptionAndRethrow(new NoClassDefFoundError("com/example/Gone"), false);
        // A class-loading fault adds a dex line; in the test sandbox both counts are 0.
        assertTrue(CrashUtils.readFile(list("dump")[0]).contains("\nsecondary=0 loaded=0\n"));
    }

    @Test
    public void savingAnAnrKeepsAtMostFour() {
        CrashHandler.setDependence(dep);
        // saveAnrLog needs only the dependence, not init; six saves leave four files.
        for (int i = 0; i < 6; i++) {
            CrashHandler.getInstance().saveAnrLog("stall", i);
        }
        assertEquals(4, list("anr").length);
    }

    @Test
    public void checksWalkTheCauseChain() {
        // Each check also looks at the causes, and a dex name in the message is enough for dex
        // info.
        assertTrue(CrashUtils.needsDexInfo(new RuntimeException(new ClassNotFoundException("a.B"))));
        assertTrue(CrashUtils.needsDexInfo(new NoClassDefFoundError("a/B")));
        assertTrue(CrashUtils.needsDexInfo(new IllegalStateException("bad classes2.dex")));
        assertFalse(CrashUtils.needsDexInfo(new ArrayIndexOutOfBoundsException("length=3; index=5")));
        assertTrue(CrashUtils.needsThreadDump(new RuntimeException(new OutOfMemoryError())));
        assertFalse(CrashUtils.needsThreadDump(new StackOverflowError()));
        assertTrue(CrashUtils.needsLogcat(new RuntimeException(new AndroidRuntimeException("x"))));
        assertFalse(CrashUtils.needsLogcat(new IllegalStateException()));
    }

    @Test
    public void oneFaultGivesOneDumpKey() {
        Throwable first = new IllegalStateException("a");
        Throwable again = new IllegalStateException("b");
        String key = DumpKeyUtils.getDumpKey(first);
        // The key ignores the message and the line within this method, and is taken from the
        // wrapped cause rather than the wrapper.
        assertEquals(key, DumpKeyUtils.getDumpKey(new RuntimeException(again)));
        assertNotEquals(key, DumpKeyUtils.getDumpKey(new IllegalArgumentException("a")));
        // Same type and message as first, but created in another method, so the key differs.
        assertNotEquals(key, DumpKeyUtils.getDumpKey(otherPlace()));
    }

    private static Throwable otherPlace() {
        return new IllegalStateException("a");
    }
}
