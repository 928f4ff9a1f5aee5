/*
 * Starts a local FTP server on the first app start of each test and resets CrashHandler's statics
 * before every start, as a new process would have them. It then checks what lands under reports: a
 * .zip of the breakpad files and a .zip.log text report. Reports come from files left by an
 * earlier run, from a crash the game reports, and from an uncaught exception. In the last two
 * cases the handler exits after uploading, so a security manager turns System.exit into an
 * exception and notes the upload count at that moment. Permissions are not granted at start; each
 * test grants them.
 */
package com.dalrovel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.dalrovel.AppTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;

/** Crash reports from the app's start, uploaded to an FTP server on the crash_ftp_* settings. */
public class CrashReportTest extends AppTestBase {
    /**
     * The test's name lets beforeStart seed crash files only for reportAtNextStart.
     */
    @Rule public TestName name = new TestName();
    FtpServer ftp;
    FtpStatistics stats;
    File home, breakpad;
    /**
     * Stays -1 until checkExit records a count; volatile because exit may be called on another
     * thread than the one that asserts.
     */
    volatile int uploadsAtExit = -1;

    @Override
    protected void beforeStart() throws Exception {
        // beforeStart also runs for a later start in the same test, so the server is built only
        // the first time.
        if (ftp == null) {
            home = Files.createTempDirectory("ftp").toFile();
            FtpServerFactory sf = new FtpServerFactory();
            ListenerFactory lf = new ListenerFactory();
            lf.setServerAddress("127.0.0.1");
            // The uploaded reports end up under this user's home directory.
            lf.setPort(21);
            sf.addListener("default", lf.createListener());
            BaseUser u = new BaseUser();
            u.setName("crash");
            u.setPassword("crash");
            u.setHomeDirectory(home.getPath());
            // Write permission is what lets the handler upload into the home folder.
            u.setAuthorities(Collections.singletonList(new WritePermission()));
            sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
            sf.getUserManager().save(u);
            ftp = sf.createServer();
            ftp.start();
            stats = ((DefaultFtpServer) ftp).getServerContext().getFtpStatistics();
        }
        // Each start is a new process: the crash handler's statics begin empty.
        if (CrashHandler.getInstance() != null)
            Thread.setDefaultUncaughtExceptionHandler(null);
        // The default uncaught hook is cleared first so the next CrashHandler installs its own;
        // the fields get fresh-start values, with m_Account set to the text "null".
        setStatic(CrashHandler.class.getName(), "msSingletonInstance", null);
        setStatic(CrashHandler.class.getName(), "msApplicationName", null);
        setStatic(CrashHandler.class.getName(), "m_Account", "null");
        setStatic(CrashHandler.class.getName(), "optionalFilesToSend", new HashMap<String, String>());
        // Crash files are read from this breakpad folder in the app's external data folder.
        breakpad = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/breakpad");
        // Only this test seeds a dump and a game log before the app starts, so they look left over
        // from a previous run.
        if (name.getMethodName().equals("reportAtNextStart")) {
            write("old.dmp", "MDMP");
            write("crash_game.log", "[GAME_START]\nAccountId=acc7\nCharacterId=c1\nServerId=3\nServerName=S\n");
        }
    }

    @Override
    protected boolean grantsAtStart() {
        return false;
    }

    @After
    public void stopFtp() {
        // Removes the exit guard so it does not carry into other tests.
        System.setSecurityManager(null);
        ftp.stop();
    }

    @Test
    public void reportAtNextStart() throws Exception {
        assertTrue(new File(breakpad, "old.dmp").exists()); // untouched until the permissions are done
        start();
        // Two uploads: the archive and its text report.
        waitFor(() -> stats.getTotalUploadNumber() == 2);
        String log = uploadedLog();
        for (String s : new String[] {"Account:acc7", "DeviceID:", "Brand: ", "GLInfo: ", "RedirectTag: ",
                "Name: " + RuntimeEnvironment.getApplication().getPackageName()})
            assertTrue(s, log.contains(s));
        assertTrue(zipEntries().containsAll(List.of("old.dmp", "crash_game.log", "crash.log")));
        // The breakpad folder is emptied once the upload is done.
        assertEquals(0, breakpad.list().length);
    }

    @Test
    public void gameExceptionUploadedBeforeExit() throws Exception {
        start();
        write("n.dmp", "MDMP");
        CrashHandler.setGLInfo("GL-T");
        CrashHandler.setRedirectInfo("tag1", "1.2", "3", "10.0.0.1", "99", "p5");
        // From here on System.exit throws instead of stopping the JVM, and the catch below expects
        // that.
        guardExit();
        try {
            CrashHandler.exceptionCrash("Exception", "at Game.Update()", "NullReferenceException");
            fail("no exit");
        } catch (SecurityException e) {
        }
        // Both uploads had finished before exit was called.
        assertEquals(2, uploadsAtExit);
        String log = uploadedLog();
        // The report puts the type, an empty condition line, the message and then the call stack,
        // each on its own line.
        for (String s : new String[] {"crashtype: Exception\ncondition: \nNullReferenceException\n",
                "callstack: \nat Game.Update()\n", "GLInfo: GL-T", "RedirectTag: tag1", "RedirectPatch: p5"})
            assertTrue(s, log.contains(s));
        assertTrue(zipEntries().containsAll(List.of("n.dmp", "crash.log")));
    }

    @Test
    public void uncaughtExceptionUploadedBeforeExit() throws Exception {
        start();
        guardExit();
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        // The thread's exception reaches the crash handler, which uploads and then calls exit; the
        // guard throws in that thread, and join waits at most 30 seconds.
        t.join(30000);
        assertEquals(2, uploadsAtExit);
        String log = uploadedLog();
        assertTrue(log, log.contains("crashtype: UncaughtException\ncondition: \njava.lang.IllegalStateException: boom\n"));
        // The call stack starts with the lambda in this test class.
        assertTrue(log, log.contains("callstack: \ncom.dalrovel.plugin.CrashReportTest."));
    }

    @Test
    public void gameStartLogGivesAccountAtLaterStart() throws Exception {
        start();
        // Writes the game-start record to crash_game.log, which outlives this start.
        CrashHandler.log_GameStart("acc9", "char2", "7", "Srv", "{}");
        write("n.dmp", "MDMP");
        // The app is then started again; beforeStart keeps the FTP server and resets the handler,
        // and the new start uploads the dump.
        stopServer();
        startApp(); // a later start
        start();
        waitFor(() -> stats.getTotalUploadNumber() == 2);
        assertTrue(uploadedLog().contains("Account:acc9\n"));
        try (ZipFile z = new ZipFile(uploaded(".zip"))) {
            // The archived game log holds the same key=value lines that log_GameStart wrote.
            String game = new String(z.getInputStream(z.getEntry("crash_game.log")).readAllBytes());
            assertEquals("[GAME_START]\nAccountId=acc9\nCharacterId=char2\nServerId=7\nServerName=Srv\n", game);
        }
    }

    /** Stops System.exit, noting how many uploads had finished by then. */
    void guardExit() {
        // checkPermission allows everything, so only exit is blocked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission _perm) {
            }

            @Override
            public void checkExit(int _status) {
                // Counts the finished uploads at the moment of exit, then throws so the process
                // keeps running.
                uploadsAtExit = stats.getTotalUploadNumber();
                throw new SecurityException("exit " + _status);
            }
        });
    }

    /**
     * Grants the start permissions and waits for the activity to report initialization, after
     * which crash handling is running.
     */
    void start() {
        grantPermissions();
        waitFor(() -> activity.m_bInitialize);
    }

    void write(String _kName, String _kText) throws Exception {
        breakpad.mkdirs();
        Files.write(new File(breakpad, _kName).toPath(), _kText.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the first file in the reports folder ending with the suffix; ".zip" matches only the
     * archive, ".zip.log" only the report.
     */
    File uploaded(String _kSuffix) {
        for (File f : new File(home, "reports").listFiles())
            if (f.getName().endsWith(_kSuffix))
                return f;
        throw new AssertionError("no " + _kSuffix);
    }

    String uploadedLog() throws Exception {
        return new String(Files.readAllBytes(uploaded(".zip.log").toPath()), StandardCharsets.UTF_8);
    }

    List<String> zipEntries() throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipFile z = new ZipFile(uploaded(".zip"))) {
            z.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }
}
