/*
 * Drives the built jar in server mode against a temporary base dir holding a server config, an
 * instance config, a WAR and a libs jar. It checks results from outside: pid files, process
 * command lines under /proc, HTTP answers, JNDI lookups and log files. One test follows an
 * instance from start through keepalive and a kill-and-restart to server shutdown; the other
 * starts with a config that does not exist. Each test stores the server process in a field, so the
 * cleanup step can kill it together with any web instance started for this base dir.
 */
package com.belvevik.quartis.runtime;

import static com.belvevik.quartis.runtime.ItSupport.cmdline;
import static com.belvevik.quartis.runtime.ItSupport.get;
import static com.belvevik.quartis.runtime.ItSupport.pidsRunning;
import static com.belvevik.quartis.runtime.ItSupport.read;
import static com.belvevik.quartis.runtime.ItSupport.waitUntil;
import static com.belvevik.quartis.runtime.ItSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server (-S) and the web instance it launches (-WI), run from the built jar.
 */
public class ServerIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by each test, so the cleanup can kill the server even when an assertion fails partway
     * through.
     */
    private Process server;

    @After
    public void killLeftovers() throws Exception {
        if (server != null) {
            server.destroyForcibly();
        }
        // Web instances are separate processes that can outlive the server, so they are found by
        // the "-WI" and base-dir argument pair in their command lines and sent SIGKILL.
        for (String pid : pidsRunning("-WI", tmp.getRoot().getAbsolutePath())) {
            Runtime.getRuntime().exec(new String[] { "kill", "-9", pid }).waitFor();
        }
    }

    /**
     * Entries come in pairs: an entry name, then its content. The content is either literal UTF-8
     * text, or "class:" followed by a resource name whose bytes are copied in. For example,
     * pack(jar, "a.txt", "hi") writes a single entry a.txt holding the bytes of "hi".
     */
    private static void pack(File jar, String... entries) throws IOException {
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1].startsWith("class:")) {
                    // substring(6) drops the six characters of "class:", so "class:Greeter.class"
                    // loads Greeter.class relative to this class's package.
                    try (InputStream in = ServerIT.class.getResourceAsStream(entries[i + 1].substring(6))) {
                        IOUtils.copy(in, out);
                    }
                } else {
                    out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    /**
     * web1 is active on the given port and carries a jvm-option. web2 uses the same config on
     * port+1 but is inactive. The instance config sets an instance-wide variable, then an app with
     * its own variable and a bean resource, then an inactive second app mounted on /off.
     */
    private File baseDirWithInstance(int port) throws IOException {
        File base = tmp.getRoot();
        write(new File(base, "conf/server.xml"), "<server><web-instances>"
                + "<instance-ref name='web1' port='" + port + "' config-path='conf/web1.xml' main-jar='" + ItSupport.JAR + "'>"
                + "<jvm-option>-Dit.option=web1</jvm-option></instance-ref>"
                + "<instance-ref name='web2' port='" + (port + 1) + "' config-path='conf/web1.xml' main-jar='" + ItSupport.JAR + "' active='false'/>"
                + "</web-instances></server>");
        write(new File(base, "conf/web1.xml"), "<web-instance name='web1'>"
                + "<environment><variable name='shared/greeting' value='hello from the instance'/></environment>"
                + "<web-app context-path='/app' war-file='apps/app.war'>"
                + "<environment><variable name='app/greeting' type='java.lang.String' value='hello from the app'/></environment>"
                + "<resources><resource name='app/greeter' auth='Container' type='com.belvevik.quartis.runtime.Greeter'>"
                + "<property name='factory' value='org.apache.naming.factory.BeanFactory'/><property name='text' value='from libs'/>"
                + "</resource></resources></web-app>"
                + "<web-app context-path='/off' war-file='apps/app.war' active='false'/>"
                + "</web-instance>");
        // The WAR's context.xml links linked/greeting to the instance-level shared/greeting, and
        // JndiServlet is copied from the test classes so that /jndi can print lookups.
        pack(new File(base, "apps/app.war"),
                "index.html", "static page",
                "META-INF/context.xml", "<Context><ResourceLink name='linked/greeting' global='shared/greeting' type='java.lang.String'/></Context>",
                "WEB-INF/classes/com/belvevik/quartis/runtime/JndiServlet.class", "class:JndiServlet.class");
        // Greeter goes into libs/web1 and not into the WAR, so resolving app/greeter shows that
        // this jar reaches the instance.
        pack(new File(base, "libs/web1/greeter.jar"), "com/belvevik/quartis/runtime/Greeter.class", "class:Greeter.class");
        return base;
    }

    @Test
    public void serverRunsItsActiveInstanceKeepsItAliveRestartsItAndStops() throws Exception {
        int port = ItSupport.freePort();
        final File base = baseDirWithInstance(port);
        final String app = "http://localhost:" + port + "/app/";
        // A leftover server log and an archive folder dated eight days back (8 × 24 × 3600 × 1000
        // = 691,200,000 ms) are staged. Later, exactly one archive must remain, holding this log.
        write(new File(base, "logs/S-main-0.log"), "earlier run");
        File oldArchive = new File(base, "logs/archives/servers/01012020-000000");
        oldArchive.mkdirs();
        oldArchive.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        final File instancePid = new File(base, "pids/web1.pid");

        // Server stdout goes to server.out, which is later checked for Tomcat output that must not
        // appear there.
        server = ItSupport.runtime(base, "-S", base.getAbsolutePath(), "main", "conf/server.xml").redirectOutput(new File(base, "server.out")).start();

        // The first served static page marks the whole chain as up, and servedAt anchors the
        // keepalive wait below.
        waitUntil("the web instance serves its WAR", 40, () -> "static page".equals(get(app + "index.html")));
        long servedAt = System.currentTimeMillis();
        String serverPid = read(new File(base, "pids/main.pid"));
        // cmdline is NUL-separated, so "\0-S\0" matches -S only as a whole argument.
        assertTrue(cmdline(serverPid).contains("\0-S\0"));
        final String firstPid = read(instancePid);
        List<String> args = Arrays.asList(cmdline(firstPid).split("\0"));
        // JVM options must come before -jar, because anything after it reaches the main class as a
        // program argument.
        assertTrue(args.indexOf("-Dit.option=web1") < args.indexOf("-jar"));
        // The instance gets the server name, its own name and port, and the config path made
        // absolute against the base dir.
        assertEquals(Arrays.asList("-WI", base.getAbsolutePath(), "main", "web1", String.valueOf(port), new File(base, "conf/web1.xml").getAbsolutePath()),
                args.subList(args.indexOf("-WI"), args.size()));
        // Exactly one instance process runs for this base dir, and inactive web2 leaves no pid
        // file.
        assertEquals(Arrays.asList(firstPid), pidsRunning("-WI", base.getAbsolutePath()));
        assertFalse(new File(base, "pids/web2.pid").exists());

        assertEquals("hello from the app", get(app + "jndi?name=app/greeting"));
        assertEquals("hello from the instance", get(app + "jndi?name=linked/greeting"));
        assertEquals("Greeter from libs", get(app + "jndi?name=app/greeter"));
        // The inactive /off app is not deployed, so Tomcat answers 404.
        assertEquals("HTTP 404", get("http://localhost:" + port + "/off/index.html"));

        // The eight-day-old folder is gone and one new folder remains, named as eight digits, a
        // dash and six digits.
        File[] archives = new File(base, "logs/archives/servers").listFiles();
        assertEquals(1, archives.length);
        assertTrue(archives[0].getName().matches("\\d{8}-\\d{6}"));
        assertEquals("earlier run", read(new File(archives[0], "S-main-0.log")));
        assertTrue(read(new File(base, "logs/S-main-0.log")).contains("Web Instance 'web1' [" + firstPid + "] started."));
        assertTrue(read(new File(base, "logs/WI-web1-0.log")).contains("tomcat started."));
        // Tomcat's start message appears in the instance log, not in the server's stdout.
        assertFalse(read(new File(base, "server.out")).contains("tomcat started."));

        // keepalive: past the instance's 10 s watchdog window, only the server's ACQs keep it running
        Thread.sleep(Math.max(0, servedAt + 13000 - System.currentTimeMillis()));
        // The wait ran until 13 s after servedAt, not 13 s from now, so time spent on the
        // assertions above counts toward it. An unchanged pid then shows there was no restart.
        assertEquals(firstPid, read(instancePid));
        assertEquals("static page", get(app + "index.html"));

        // SIGKILL gives the instance no chance to report anything, so the server must notice the
        // loss itself and start a replacement.
        Runtime.getRuntime().exec(new String[] { "kill", "-9", firstPid }).waitFor();
        // A new pid in the file is not enough on its own; the page must also be served again.
        waitUntil("a new web instance serves the WAR", 40, () -> !firstPid.equals(read(instancePid)) && "static page".equals(get(app + "index.html")));
        final String secondPid = read(instancePid);

        // destroy sends SIGTERM, and 143 is 128 + 15, the JVM exit status for that signal. The
        // shutdown must also remove the pids dir and log the stop.
        server.destroy();
        assertEquals(143, server.waitFor());
        assertFalse(new File(base, "pids").exists());
        assertTrue(read(new File(base, "logs/S-main-0.log")).contains("Server 'main' [" + serverPid + "] stopped."));
        // The instance is never killed directly; its /proc cmdline turning empty shows it exited
        // once its server was gone.
        waitUntil("the web instance ends with its server", 20, () -> cmdline(secondPid).isEmpty());
    }

    /**
     * A config path that does not exist must end the server with status 0, after it logs that it
     * can't be started and launches no instance. The JRE-style logging.properties is planted under
     * bin/win64/jre, and the server log is still expected at logs/S-main-0.log with XML records.
     */
    @Test
    public void missingConfigLogsCantBeStartedWithTheBaseDirLoggingSettings() throws Exception {
        File base = tmp.getRoot();
        // as in a JRE's own file: its handlers and file pattern must not replace the mode's
        write(new File(base, "bin/win64/jre/lib/logging.properties"), "handlers = java.util.logging.ConsoleHandler\n"
                + "java.util.logging.FileHandler.pattern = " + base.getAbsolutePath() + "/java%u.log\n"
                + "java.util.logging.FileHandler.formatter = java.util.logging.XMLFormatter\n");

        server = ItSupport.runtime(base, "-S", base.getAbsolutePath(), "main", "conf/missing.xml").start();

        // Status 0 means the missing config ends as a logged refusal rather than a failure exit.
        assertEquals(0, server.waitFor());
        String log = read(new File(base, "logs/S-main-0.log"));
        assertTrue(log, log.contains("<message>Server 'main' can't be started !</message>"));
        assertTrue(pidsRunning("-WI", base.getAbsolutePath()).isEmpty());
    }
}
