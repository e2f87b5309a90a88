/*
 * Runs one web instance as a child process. start() writes a pid file, loads the instance's XML
 * config, boots an embedded Tomcat on a WebEngine thread, then reads one message per stdin line
 * onto a shared stack. MessageSyncThread drains that stack and answers over stdout through send().
 * A daemon timer pings the server every 2 s and calls stop(), which exits the JVM, once the
 * server's acknowledgements stop or either worker thread has ended. serverCheck is the state
 * shared between the reply path and the watchdog, and the messages stack is guarded by its own
 * monitor.
 */
package com.belvevik.quartis.runtime;

import com.jezhumble.javasysmon.JavaSysMon;
import com.belvevik.quartis.runtime.msg.Message;
import com.belvevik.quartis.runtime.msg.MessageFormat;
import com.belvevik.quartis.runtime.msg.MessageType;
import com.belvevik.quartis.runtime.util.Utils;
import com.belvevik.quartis.runtime.xml.XmlEnvironment;
import com.belvevik.quartis.runtime.xml.XmlResources;
import com.belvevik.quartis.runtime.xml.XmlWebInstance;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.descriptor.web.ContextEnvironment;
import org.apache.tomcat.util.descriptor.web.ContextResource;

public class WebInstance implements LifecycleListener {

    static final Logger logger = Logger.getLogger(WebInstance.class.getName());
    private final File baseDir;
    private final String serverName;
    private final String instanceName;
    private final int instancePort;
    private final String instanceConfigPath;
    private final File pidsDir;
    /**
     * -1 until start() reads the process id, so a message built before that carries -1 as its pid.
     */
    private int pid = -1;
    private XmlWebInstance xmlWebInstance;
    private WebEngine webEngine;
    private Timer timer;
    /**
     * Time of the last server acknowledgement. MessageSyncThread writes it and the timer thread
     * reads it, which is why it is volatile.
     */
    private volatile long serverCheck = 0L;
    /**
     * Inbound messages. As a Stack, a batch is handled newest first; its monitor also carries the
     * wait/notify between the stdin reader and MessageSyncThread.
     */
    private final Stack<Message> messages = new Stack<Message>();
    private Thread messageSync;
    /**
     * Converts between Message objects and single text lines, used both for parsing stdin and for
     * formatting stdout replies.
     */
    private MessageFormat messageFormat = new MessageFormat();

    public WebInstance(File baseDir, String serverName, String instanceName, int instancePort, String instanceConfigPath) {
        this.serverName = serverName;
        this.baseDir = baseDir;
        this.instanceName = instanceName;
        this.instancePort = instancePort;
        this.instanceConfigPath = instanceConfigPath;
        // The constructor only stores values; nothing touches the disk until start(), which writes
        // the pid file under baseDir/pids.
        this.pidsDir = new File(baseDir, "pids");
    }

    /**
     * Blocks the caller: after setup it stays in the stdin loop and returns only when that stream
     * ends. Every failure, including a null name or a missing config file, is logged at SEVERE
     * rather than thrown, and a second call while webEngine is set only logs a warning.
     */
    public void start() {
        if (this.webEngine == null) {
            try {
                JavaSysMon sysMon = new JavaSysMon();
                this.pid = sysMon.currentPid();
                logger.log(Level.INFO, "-----------------------------------------------------------");
                logger.log(Level.INFO, "--- base-dir:\t" + baseDir.getAbsolutePath());
                logger.log(Level.INFO, "--- server-name:\t" + this.serverName);
                logger.log(Level.INFO, "--- instance-name:\t" + this.instanceName);
                logger.log(Level.INFO, "--- instance-port:\t" + this.instancePort);
                logger.log(Level.INFO, "--- instance-config-path:\t" + this.instanceConfigPath);
                logger.log(Level.INFO, "-----------------------------------------------------------");
                logger.log(Level.INFO, "Java path: " + Utils.findJavaExe());
                logger.log(Level.INFO, "Process PID: " + this.pid);
                // Checked before the pid file is written because the name becomes its file name.
                if (this.instanceName == null) {
                    throw new Exception("Web instance name invalid !");
                }
                this.pidsDir.mkdirs();
                // The pid file is overwritten on each start (append is false); a write failure is
                // logged and startup continues.
                File pidFile = new File(pidsDir, this.instanceName + ".pid");
                FileWriter fileWriter = null;
                try {
                    fileWriter = new FileWriter(pidFile, false);
                    fileWriter.write("" + this.pid);
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "Web Instance '" + instanceName + "' [" + this.pid + "] can't write pid to '" + pidFile.getAbsolutePath() + "' !", ex);
                } finally {
                    if (fileWriter != null) {
                        try {
                            fileWriter.close();
                        } catch (IOException ex) {
                        }
                    }
                }
                // The path is tried as given first (absolute or relative to the working
                // directory), then relative to baseDir; e.g. 'conf/a.xml' missing from the working
                // directory resolves to baseDir/conf/a.xml.
                File configFile = null;
                if (this.instanceConfigPath != null) {
                    configFile = new File(this.instanceConfigPath);
                    if (!configFile.exists()) {
                        configFile = new File(baseDir, this.instanceConfigPath);
                    }
                }
                if (configFile == null || !configFile.exists()) {
                    throw new FileNotFoundException("Web instance config file not found !");
                }
                // WebEngine.run() reads environment entries, resources and web apps from
                // xmlWebInstance, so unmarshalling must finish before the engine thread starts.
                JAXBContext jaxbContext = JAXBContext.newInstance(XmlWebInstance.class);
                Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                this.xmlWebInstance = (XmlWebInstance) jaxbUnmarshaller.unmarshal(configFile);
                this.webEngine = new WebEngine();
                // As daemon threads, neither the engine nor the sync thread keeps the JVM running
                // by itself.
                this.webEngine.setDaemon(true);
                this.webEngine.start();
                // Seeded here so the 10 s server timeout counts from launch; left at 0 the very
                // first tick would already see a huge gap.
                this.serverCheck = System.currentTimeMillis();
                if (messageSync != null) {
                    messageSync = null;
                }
                messageSync = new MessageSyncThread();
                messageSync.setDaemon(true);
                messageSync.start();
                // Watchdog: pings the server and stops this instance when the server or a worker thread is gone
                this.timer = new Timer(true);
                this.timer.schedule(new TimerTask() {

                    // Set on one tick and acted on at the next, so each fatal condition gets a 2 s
                    // grace before stop(); it is never reset.
                    private boolean forceStop = false;

                    @Override
                    public void run() {
                        // Each tick pings the server; its SERVER_ACQ reply is what
                        // MessageSyncThread turns into a fresh serverCheck.
                        send(new WebInstanceMessage(MessageType.MSG_WEBINSTANCE_ENQ_MESSAGE, instanceName, serverName));
                        Map<String, Object> params = new HashMap<>();
                        if (this.forceStop) {
                            params.put("message", "Web Instance '" + instanceName + "' [" + pid + "] will be stopped.");
                            send(new WebInstanceMessage(MessageType.MSG_WEBINSTANCE_INFO_MESSAGE, instanceName, serverName, params));
                            WebInstance.this.stop();
                        } else {
                            // Example: with no acknowledgement since start, the gap reaches 10000
                            // ms around the fifth tick (about 10 s), forceStop is set there, and
                            // stop() runs on the next tick about 2 s later.
                            if ((System.currentTimeMillis() - serverCheck) >= 10000) {
                                this.forceStop = true;
                                logger.log(Level.WARNING, "Web Instance '" + instanceName + "' [" + pid + "] will be stopped in 2 sec.");
                            } else {
                                // A thread that has ended, such as WebEngine after an exception
                                // during its setup, counts as fatal here.
                                if (webEngine == null || !webEngine.isAlive() || webEngine.isInterrupted()) {
                                    this.forceStop = true;
                                    logger.log(Level.WARNING, "Web Instance '" + instanceName + "' [" + pid + "] will be stopped in 2 sec [WEB_ENGINE_ERROR].");
                                } else if (messageSync == null || !messageSync.isAlive() || messageSync.isInterrupted()) {
                                    this.forceStop = true;
                                    logger.log(Level.WARNING, "Web Instance '" + instanceName + "' [" + pid + "] will be stopped in 2 sec [MSG_SYNC_ERROR].");
                                }
                            }
                        }
                    }
                }, 2000, 2000);
                // Sent with a null recipient, which WebInstanceThread accepts as addressed to it.
                send(new WebInstanceMessage(MessageType.MSG_WEBINSTANCE_STARTED_MESSAGE, instanceName, null));
                logger.log(Level.INFO, "Web Instance '" + instanceName + "' [" + pid + "] started.");
                // Messages from the server arrive on stdin, one per line
                BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines that don't parse are dropped; each parsed message is pushed and the
                    // sync thread woken.
                    Message message = messageFormat.parse(line);
                    if (message != null) {
                        synchronized (messages) {
                            messages.push(message);
                            messages.notifyAll();
                        }
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Web Instance '" + instanceName + "' can't be started !", ex);
            }
        } else {
            logger.log(Level.WARNING, "Web Instance '" + instanceName + "' [" + pid + "] already started");
        }
    }

    /**
     * Called from the timer thread or from MessageSyncThread. It ends with System.exit(0), so the
     * process ends even while start() is still blocked on stdin; STOPPED is sent before the engine
     * is shut down.
     */
    public void stop() {
        if (this.timer != null) {
            // Cancelled first so the watchdog can't fire again while shutdown proceeds.
            this.timer.cancel();
            this.timer = null;
        }
        send(new WebInstanceMessage(MessageType.MSG_WEBINSTANCE_STOPPED_MESSAGE, instanceName, null));
        if (this.webEngine != null) {
            // WebEngine.interrupt() stops Tomcat before setting the interrupt flag.
            this.webEngine.interrupt();
            this.webEngine = null;
        }
        if (this.messageSync != null) {
            this.messageSync.interrupt();
            this.messageSync = null;
        }
        logger.log(Level.INFO, "Web Instance '" + instanceName + "' [" + pid + "] stopped.");
        System.exit(0);
    }

    @Override
    public void lifecycleEvent(LifecycleEvent le) {
        // Receives the events of the Tomcat Server this object is registered on in
        // WebEngine.run(); only after_start is logged.
        if ("after_start".equalsIgnoreCase(le.getType())) {
            logger.log(Level.INFO, "Web Instance '" + this.instanceName + "' [" + this.pid + "] tomcat started.");
        }
    }

    private void send(WebInstanceMessage message) {
        // One formatted message per line; WebInstanceThread reads the child's output line by line
        // and parses each.
        System.out.println(this.messageFormat.format(message));
    }

    /**
     * Builds one embedded Tomcat per instance from xmlWebInstance and then blocks in await();
     * stop() shuts it down through interrupt().
     */
    public class WebEngine extends Thread {

        private final Tomcat tomcat = new Tomcat();
        /**
         * Parent of the instance's Tomcat base directory, baseDir/web-instances/<instanceName>.
         */
        private final File basesDir = new File(baseDir, "web-instances");

        @Override
        public void interrupt() {
            try {
                // A failed Tomcat stop is logged, and the thread is interrupted anyway.
                this.tomcat.stop();
            } catch (LifecycleException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
            super.interrupt();
        }

        @Override
        public void run() {
            try {
                // Global JNDI entries from the config are collected first and attached to the
                // server's global naming resources further down.
                List<ContextEnvironment> globalEnvironments = new ArrayList<>();
                for (XmlEnvironment.EnvironmentVariable ev : xmlWebInstance.getEnvironment().getEnvironmentVariables()) {
                    ContextEnvironment ce = new ContextEnvironment();
                    ce.setName(ev.getName());
                    ce.setType(ev.getType());
                    ce.setOverride(true);
                    ce.setValue(ev.getValue());
                    globalEnvironments.add(ce);
                }
                List<ContextResource> globalResources = new ArrayList<>();
                for (XmlResources.Resource r : xmlWebInstance.getResources().getResources()) {
                    ContextResource cr = new ContextResource();
                    cr.setName(r.getName());
                    cr.setAuth(r.getAuth());
                    cr.setType(r.getType());
                    cr.setScope(r.getScope());
                    for (XmlResources.ResourceProperty rp : r.getResourceProperties()) {
                        cr.setProperty(rp.getName(), rp.getValue());
                    }
                    globalResources.add(cr);
                }
                File tomcatDir = new File(basesDir, instanceName);
                File webappsDir = new File(tomcatDir, "webapps");
                basesDir.mkdirs();
                tomcatDir.mkdirs();
                // webapps is wiped and recreated on every start, so only WARs copied from the
                // current config get deployed.
                if (webappsDir.exists()) {
                    FileUtils.deleteDirectory(webappsDir);
                }
                webappsDir.mkdirs();
                this.tomcat.setBaseDir(tomcatDir.getAbsolutePath());
                this.tomcat.enableNaming();
                this.tomcat.setPort(instancePort);
                // listFiles() returns null when baseDir/libs/<instanceName> is missing, which
                // selects the plain context loader. Otherwise every entry in that directory, not
                // only .jar files, becomes a URL of a child loader over the context loader.
                File[] jars = new File(baseDir, "libs/" + instanceName).listFiles();
                if (jars != null) {
                    URL[] urls = new URL[jars.length];
                    for (int i = 0; i < jars.length; i++) {
                        urls[i] = jars[i].toURI().toURL();
                    }
                    ClassLoader parentLoader = Thread.currentThread().getContextClassLoader();
                    URLClassLoader loader = new URLClassLoader(urls, parentLoader);
                    // The same loader is set as parent on engine, host, server and service.
                    this.tomcat.getEngine().setParentClassLoader(loader);
                    this.tomcat.getHost().setParentClassLoader(loader);
                    this.tomcat.getServer().setParentClassLoader(loader);
                    this.tomcat.getService().setParentClassLoader(loader);
                } else {
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    this.tomcat.getEngine().setParentClassLoader(loader);
                    this.tomcat.getHost().setParentClassLoader(loader);
                    this.tomcat.getServer().setParentClassLoader(loader);
                    this.tomcat.getService().setParentClassLoader(loader);
                }
                for (ContextEnvironment ce : globalEnvironments) {
                    this.tomcat.getServer().getGlobalNamingResources().addEnvironment(ce);
                }
                for (ContextResource cr : globalResources) {
                    this.tomcat.getServer().getGlobalNamingResources().addResource(cr);
                }
                // Registers the enclosing WebInstance so lifecycleEvent() sees the server's start.
                this.tomcat.getServer().addLifecycleListener(WebInstance.this);
                for (XmlWebInstance.WebApp wa : xmlWebInstance.getWebApps()) {
                    // Inactive apps, apps without a WAR path and WARs found neither as given nor
                    // under baseDir are skipped without a log entry.
                    if (wa.isActive()) {
                        File warFile = null;
                        if (wa.getWarFile() != null) {
                            warFile = new File(wa.getWarFile());
                            if (!warFile.exists()) {
                                warFile = new File(baseDir, wa.getWarFile());
                            }
                        }
                        if (warFile != null && warFile.exists()) {
                            FileUtils.copyFileToDirectory(warFile, webappsDir);
                            // The app is deployed from its copy in webappsDir, not from the source
                            // file, under the configured context path.
                            Context context = this.tomcat.addWebapp(wa.getContextPath(), new File(webappsDir, warFile.getName()).getAbsolutePath());
                            // Per-app environment entries and resources go into that context's own
                            // naming resources, built the same way as the global ones.
                            for (XmlEnvironment.EnvironmentVariable ev : wa.getEnvironment().getEnvironmentVariables()) {
                                ContextEnvironment ce = new ContextEnvironment();
                                ce.setName(ev.getName());
                                ce.setType(ev.getType());
                                ce.setOverride(true);
                                ce.setValue(ev.getValue());
                                context.getNamingResources().addEnvironment(ce);
                            }
                            for (XmlResources.Resource r : wa.getResources().getResources()) {
                                ContextResource cr = new ContextResource();
                                cr.setName(r.getName());
                                cr.setAuth(r.getAuth());
                                cr.setType(r.getType());
                                cr.setScope(r.getScope());
                                for (XmlResources.ResourceProperty rp : r.getResourceProperties()) {
                                    cr.setProperty(rp.getName(), rp.getValue());
                                }
                                context.getNamingResources().addResource(cr);
                            }
                        }
                    }
                }
                // await() then blocks this thread for as long as Tomcat runs; any exception here
                // ends the thread, which the watchdog then reports as WEB_ENGINE_ERROR.
                this.tomcat.start();
                this.tomcat.getServer().await();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Handles queued messages on its own thread so replies never block the stdin reader.
     */
    private class MessageSyncThread extends Thread {

        /**
         * Runs while run() holds the messages lock. It pops until the stack is empty, so messages
         * queued together are answered newest first, and a failure on one message is logged
         * without stopping the drain.
         */
        private void consume() {
            while (!messages.isEmpty()) {
                try {
                    Message message = messages.pop();
                    MessageType type = message.getType();
                    String from = message.getFrom();
                    String to = message.getTo();
                    Map<String, Object> params = new HashMap<>();
                    // Messages for another name are discarded; instanceName is non-null here
                    // because start() refuses a null name before this thread exists.
                    if (instanceName.equals(to) || to == null) {

                        switch (type) {
                            case MSG_WEBINSTANCE_START_ACTION_MESSAGE:
                                // While running, this only logs 'already started', since webEngine
                                // is set.
                                WebInstance.this.start();
                                break;
                            case MSG_WEBINSTANCE_STOP_ACTION_MESSAGE:
                                // Exits the whole process from inside this loop.
                                WebInstance.this.stop();
                                break;
                            case MSG_SERVER_ENQ_MESSAGE:
                                send(new WebInstanceMessage(MessageType.MSG_WEBINSTANCE_ACQ_MESSAGE, instanceName, serverName, params));
                                break;
                            // Reply to the watchdog's ping and the only thing that refreshes
                            // serverCheck.
                            case MSG_SERVER_ACQ_MESSAGE:
                                serverCheck = System.currentTimeMillis();
                                break;
                            case MSG_WEBINSTANCE_PID_MESSAGE:
                                // The reply goes back to the sender, with the instance name and
                                // pid carried in params.
                                send(new WebInstanceMessage(MessageType.MSG_WEBINSTANCE_PID_MESSAGE, instanceName, from, params));
                                break;
                            case MSG_ENQ_MESSAGE:
                                send(new WebInstanceMessage(MessageType.MSG_WEBINSTANCE_ACQ_MESSAGE, instanceName, from, params));
                                break;
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        }

        @Override
        public void run() {
            // Sleeps about 1 s before each batch so messages arriving meanwhile are drained
            // together, then waits on the stack until the stdin reader pushes and notifies.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                synchronized (messages) {
                    while (messages.isEmpty()) {
                        try {
                            messages.wait();
                        } catch (InterruptedException e) {
                            Thread.interrupted();
                        }
                    }
                    consume();
                }
            }
        }
    }

    /**
     * Outgoing message that adds the instance name and the current pid to its params whatever
     * constructor is used; WebInstanceThread parses that pid as an integer from every message it
     * handles.
     */
    private class WebInstanceMessage extends Message {

        public WebInstanceMessage() {
            super();
            this.params.put("instance", instanceName);
            this.params.put("pid", pid);
        }

        public WebInstanceMessage(MessageType type) {
            super(type);
            this.params.put("instance", instanceName);
            this.params.put("pid", pid);
        }

        public WebInstanceMessage(MessageType type, String from) {
            super(type, from);
            this.params.put("instance", instanceName);
            this.params.put("pid", pid);
        }

        public WebInstanceMessage(MessageType type, String from, String to) {
            super(type, from, to);
            this.params.put("instance", instanceName);
            this.params.put("pid", pid);
        }

        public WebInstanceMessage(MessageType type, String from, String to, Map<String, Object> params) {
            super(type, from, to, params);
            this.params.put("instance", instanceName);
            this.params.put("pid", pid);
        }
    }
}
