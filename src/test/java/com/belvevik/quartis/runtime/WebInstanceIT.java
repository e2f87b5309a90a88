/*
 * Starts the jar in web-instance mode with a given config and plays the server over its pipes. A
 * daemon thread parses each stdout line with MessageFormat and queues the messages, dropping lines
 * that are not messages; send writes formatted messages to the instance's stdin. Tests wait on the
 * queue by message type to check command replies and a clean stop, a self-stop when no server
 * enquiry arrives, and a stop after the Tomcat thread fails. start must run before next or send,
 * since it creates the process, the writer and the reader.
 */
package com.belvevik.quartis.runtime;

import static com.belvevik.quartis.runtime.ItSupport.read;
import static com.belvevik.quartis.runtime.ItSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.belvevik.quartis.runtime.msg.Message;
import com.belvevik.quartis.runtime.msg.MessageFormat;
import com.belvevik.quartis.runtime.msg.MessageType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A web instance (-WI) run by hand from the built jar, this test playing its server on its stdin
 * and stdout.
 */
public class WebInstanceIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MessageFormat messageFormat = new MessageFormat();
    /**
     * Filled only by the reader thread and drained by next; the blocking queue lets the test
     * thread poll with a timeout while the reader adds.
     */
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    private Process instance;
    private PrintWriter toInstance;

    @After
    public void kill() {
        // A forcible kill, so a test that fails before the stop message leaves no instance JVM
        // running.
        instance.destroyForcibly();
    }

    private void start(String config) throws Exception {
        File base = tmp.getRoot();
        write(new File(base, "conf/web1.xml"), config);
        // The config path stays relative, and the instance resolves it against the base dir passed
        // just before it.
        instance = ItSupport.runtime(base, "-WI", base.getAbsolutePath(), "main", "web1", String.valueOf(ItSupport.freePort()), "conf/web1.xml").start();
        // Autoflush on println sends each message to the instance at once, as one line.
        toInstance = new PrintWriter(instance.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(instance.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // parse gives null for lines that are not messages, such as Tomcat log output,
                    // and those lines are skipped.
                    Message message = messageFormat.parse(line);
                    if (message != null) {
                        received.add(message);
                    }
                }
            } catch (Exception ex) {
                // the instance is gone
            }
        });
        // Daemon, so a reader still blocked on readLine never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** The next message of that type, skipping others (such as the instance's own ENQs). */
    private Message next(MessageType type, int seconds) throws InterruptedException {
        // With seconds = 5 the deadline is now + 5000 ms, and each poll waits only the time left.
        // Messages of other types are discarded, not requeued, so a later next call cannot see
        // them.
        long end = System.currentTimeMillis() + seconds * 1000L;
        Message message;
        do {
            // Math.max(1, …) keeps the timeout positive past the deadline, so that last poll
            // returns null and ends the loop.
            message = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } while (message != null && message.getType() != type);
        assertNotNull("no " + type + " within " + seconds + " s", message);
        return message;
    }

    private void send(MessageType type, String from) {
        // The recipient is always web1, and from names whom the instance should answer.
        toInstance.println(messageFormat.format(new Message(type, from, "web1")));
    }

    @Test
    public void answersCommandsAndStopsOnStopAction() throws Exception {
        // A minimal config with no web apps.
        start("<web-instance name='web1'/>");

        Message started = next(MessageType.MSG_WEBINSTANCE_STARTED_MESSAGE, 20);
        // String.valueOf compares the pid param with the file text, whatever type parse gave the
        // param.
        assertEquals(read(new File(tmp.getRoot(), "pids/web1.pid")), String.valueOf(started.getParam("pid")));
        // A plain ENQ and a server ENQ must each be answered with an ACQ addressed back to their
        // sender.
        send(MessageType.MSG_ENQ_MESSAGE, "probe");
        assertEquals("probe", next(MessageType.MSG_WEBINSTANCE_ACQ_MESSAGE, 5).getTo());
        send(MessageType.MSG_SERVER_ENQ_MESSAGE, "main");
        assertEquals("main", next(MessageType.MSG_WEBINSTANCE_ACQ_MESSAGE, 5).getTo());
        send(MessageType.MSG_WEBINSTANCE_PID_MESSAGE, "probe");
        assertEquals(started.getParam("pid"), next(MessageType.MSG_WEBINSTANCE_PID_MESSAGE, 5).getParam("pid"));
        // After the stop action the instance must announce STOPPED, exit 0 and have written its
        // log.
        send(MessageType.MSG_WEBINSTANCE_STOP_ACTION_MESSAGE, "main");

        next(MessageType.MSG_WEBINSTANCE_STOPPED_MESSAGE, 5);
        assertEquals(0, instance.waitFor());
        assertTrue(new File(tmp.getRoot(), "logs/WI-web1-0.log").exists());
    }

    /**
     * Nothing is sent after start, so no server enquiry arrives. The instance must send an info
     * message ending "will be stopped.", then STOPPED, then exit 0.
     */
    @Test
    public void stopsItselfWhenTheServerDoesNotAnswer() throws Exception {
        start("<web-instance name='web1'/>");
        next(MessageType.MSG_WEBINSTANCE_STARTED_MESSAGE, 20);
        long startedAt = System.currentTimeMillis();

        String info = (String) next(MessageType.MSG_WEBINSTANCE_INFO_MESSAGE, 20).getParam("message");
        next(MessageType.MSG_WEBINSTANCE_STOPPED_MESSAGE, 5);

        assertTrue(info, info.endsWith("will be stopped."));
        // startedAt is taken on receiving STARTED, so at least 10,000 ms from then shows the
        // instance waited out its window.
        assertTrue(System.currentTimeMillis() - startedAt >= 10000);
        assertEquals(0, instance.waitFor());
    }

    @Test
    public void stopsWhenItsTomcatThreadDies() throws Exception {
        // a directory given as the WAR file ends the Tomcat thread with an exception
        start("<web-instance name='web1'><web-app context-path='/app' war-file='conf'/></web-instance>");
        next(MessageType.MSG_WEBINSTANCE_STARTED_MESSAGE, 20);

        // STOPPED must follow within 8 s of STARTED, with exit 0 and the failure logged as a web
        // engine error.
        next(MessageType.MSG_WEBINSTANCE_STOPPED_MESSAGE, 8);
        assertEquals(0, instance.waitFor());
        assertTrue(read(new File(tmp.getRoot(), "logs/WI-web1-0.log")).contains("[WEB_ENGINE_ERROR]"));
    }
}
