/*
 * Supervises one web instance from the server side. run() launches a separate JVM with the
 * instance's arguments, then reads the child's merged stdout and stderr line by line and handles
 * each parsed message until the stream ends. send() writes to the child's stdin through out, which
 * run() sets after the process starts and clears in its finally block. Each parsed message
 * refreshes the ref's lastCheck, and a STARTED message records the child's pid on it.
 */
package com.belvevik.quartis.runtime;

import com.belvevik.quartis.runtime.msg.Message;
import com.belvevik.quartis.runtime.msg.MessageFormat;
import com.belvevik.quartis.runtime.msg.MessageType;
import com.belvevik.quartis.runtime.util.Utils;
import com.belvevik.quartis.runtime.xml.XmlServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class WebInstanceThread extends Thread {

    protected final File baseDir;
    protected final String serverName;
    protected final XmlServer xmlServer;
    protected final XmlServer.WebInstanceRef webInstanceRef;
    private Process process;
    /**
     * Volatile because send() may run on other threads while run() sets and clears it; autoflush
     * pushes each message to the child at once.
     */
    private volatile PrintWriter out;
    private MessageFormat messageFormat = new MessageFormat();

    public WebInstanceThread(File baseDir, String serverName, XmlServer xmlServer, XmlServer.WebInstanceRef webInstanceRef) {
        this.baseDir = baseDir;
        this.serverName = serverName;
        this.xmlServer = xmlServer;
        this.webInstanceRef = webInstanceRef;
    }

    public XmlServer.WebInstanceRef getWebInstanceRef() {
        return this.webInstanceRef;
    }

    public void send(Message msg) {
        // The field is read once so a concurrent clear cannot null it between the check and the
        // write. Messages sent before the process starts or after it ends are dropped, and the
        // interrupt check applies to the calling thread.
        PrintWriter writer = out;
        if (!Thread.currentThread().isInterrupted() && writer != null) {
            writer.println(messageFormat.format(msg));
        }
    }

    @Override
    public void run() {
        try {
            // Each path is tried as given first, then relative to baseDir; the JRE directory and
            // config file below resolve the same way.
            File mainJar = new File(this.webInstanceRef.getMainJar());
            if (!mainJar.exists()) {
                mainJar = new File(this.baseDir, this.webInstanceRef.getMainJar());
            }
            File jreDir = null;
            if (this.xmlServer.getJreDir() != null) {
                jreDir = new File(this.xmlServer.getJreDir());
                if (!jreDir.exists()) {
                    jreDir = new File(this.baseDir, this.xmlServer.getJreDir());
                }
            }
            File configFile = null;
            if (this.webInstanceRef.getConfigPath() != null) {
                configFile = new File(this.webInstanceRef.getConfigPath());
                if (!configFile.exists()) {
                    configFile = new File(baseDir, this.webInstanceRef.getConfigPath());
                }
            }
            // jreDir/bin/java.exe is used only when that directory exists, otherwise
            // Utils.findJavaExe().
            String javaExe = (jreDir != null && jreDir.exists()) ? new File(jreDir, "bin/java.exe").getAbsolutePath() : Utils.findJavaExe();
            List<String> commands = new ArrayList<>();
            commands.add(javaExe);
            commands.addAll(this.webInstanceRef.getJvmOptions());
            commands.add("-jar");
            commands.add(mainJar.getAbsolutePath());
            // After -WI come baseDir, server name, instance name, port and config path, in the
            // order of WebInstance's constructor parameters; the path is an empty string when none
            // is configured.
            commands.add("-WI");
            commands.add(baseDir.getAbsolutePath());
            commands.add(this.serverName);
            commands.add(this.webInstanceRef.getName());
            commands.add(String.valueOf(webInstanceRef.getPort()));
            commands.add(configFile != null ? configFile.getAbsolutePath() : "");
            this.baseDir.mkdirs();

            ProcessBuilder pb = new ProcessBuilder(commands);
            pb.directory(this.baseDir);
            // Merged so the child's log lines arrive on the same stream as its messages; each line
            // is logged at FINE and only those that parse are handled.
            pb.redirectErrorStream(true);
            this.process = pb.start();
            out = new PrintWriter(this.process.getOutputStream(), true);
            Server.logger.log(Level.INFO, "Web Instance '" + this.webInstanceRef.getName() + "' process starting...");
            InputStream is = this.process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            // Ends at EOF, when the child closes its output or exits, or when this thread is found
            // interrupted before the next read.
            while (!Thread.currentThread().isInterrupted() && (line = br.readLine()) != null) {
                Server.logger.log(Level.FINE, "Process line receive =" + line);
                Message message = messageFormat.parse(line);
                if (message != null) {
                    // Any parsed message, even one addressed elsewhere, counts as a sign of life.
                    this.webInstanceRef.setLastCheck(System.currentTimeMillis());
                    try {
                        MessageType type = message.getType();
                        String from = message.getFrom();
                        String to = message.getTo();
                        String instance = (String) message.getParam("instance");
                        // A missing or non-numeric pid throws here; the inner catch logs it and
                        // only that message is skipped.
                        int pid = Integer.parseInt(String.valueOf(message.getParam("pid")));
                        if (serverName.equals(to) || to == null) {
                            switch (type) {
                                case MSG_WEBINSTANCE_WARNING_MESSAGE:
                                    Server.logger.log(Level.WARNING, instance + " - " + pid + " > " + message.getParam("message"));
                                    break;
                                case MSG_WEBINSTANCE_INFO_MESSAGE:
                                    Server.logger.log(Level.INFO, instance + " - " + pid + " > " + message.getParam("message"));
                                    break;
                                case MSG_WEBINSTANCE_ERROR_MESSAGE:
                                    Server.logger.log(Level.SEVERE, instance + " - " + pid + " > " + message.getParam("message"));
                                    break;
                                case MSG_WEBINSTANCE_STARTED_MESSAGE:
                                    Server.logger.log(Level.INFO, "Web Instance '" + instance + "' [" + pid + "] started.");
                                    this.webInstanceRef.setPid(pid);
                                    break;
                                case MSG_WEBINSTANCE_STOPPED_MESSAGE:
                                    Server.logger.log(Level.INFO, "Web Instance '" + instance + "' [" + pid + "] stopped.");
                                    break;
                                case MSG_WEBINSTANCE_ENQ_MESSAGE:
                                    // Answers the child's watchdog ping back to its sender;
                                    // without these replies the child stops itself after about 10
                                    // s.
                                    send(new Message(MessageType.MSG_SERVER_ACQ_MESSAGE, serverName, from));
                                    break;
                            }
                        }
                    } catch (Exception ex) {
                        Server.logger.log(Level.SEVERE, null, ex);
                    }
                }
            }
            // Reaps the child once its output has ended; the finally block then closes stdin and
            // destroys the process whatever the outcome.
            this.process.waitFor();
        } catch (IOException ex) {
            Server.logger.log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            Server.logger.log(Level.SEVERE, null, ex);
        } finally {
            Server.logger.log(Level.INFO, "Web Instance '" + this.webInstanceRef.getName() + "' [" + this.webInstanceRef.getPid() + "] process stopped.");
            if (out != null) {
                out.close();
                out = null;
            }
            if (this.process != null) {
                this.process.destroy();
                this.process = null;
            }
        }
    }
}
