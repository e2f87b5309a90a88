package com.belvevik.quartis.runtime;

import com.belvevik.quartis.runtime.msg.Message;
import com.belvevik.quartis.runtime.msg.MessageType;
import com.belvevik.quartis.runtime.xml.XmlServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.FileUtils;

/**
 * This class is responsible to:
 * - check if other web instances are running: 
 * - start/stop web instances
 * - restart web instances, if they are dead
 */
public class Server {
	static final Logger logger = Logger.getLogger(Server.class.getName());

	private final File        baseDir;
	private final String      serverName;
	private final String      serverConfigPath;
	private final File        pidsDir;
	private       int         pid = -1;
	private       XmlServer   xmlServer;

	private       Timer       timer;

	/**
	 * Maps each config entry to its running thread. Every access synchronizes on this map: the
	 * timer task, send and cleanRunningThreads. Lookups depend on WebInstanceRef's equals and
	 * hashCode.
	 */
	protected final Map<XmlServer.WebInstanceRef, WebInstanceThread> runningThreads = new HashMap<XmlServer.WebInstanceRef, WebInstanceThread>();

	public Server(File baseDir, String serverName, String serverConfigPath) {
		this.serverName = serverName;
		this.baseDir = baseDir;
		this.serverConfigPath = serverConfigPath;
		this.pidsDir = new File(baseDir, "pids");
	}


	/**
	 * Starts server:
	 * - check if currently running, for synchro
	 * - start server if necessary
	 * - start Timer Task to:
	 *   - iterate on configured running Web Instances:
	 *     - check if running
	 *     - start any Web Instance
	 */
	public void start() {
		// A non-null timer marks a started server, so a second call only logs a warning. A failed
		// start leaves timer null, so start can be called again.
		if (timer == null) {
			try {
				final com.jezhumble.javasysmon.JavaSysMon sysMon = new com.jezhumble.javasysmon.JavaSysMon();
				this.pid = sysMon.currentPid();

				logger.log(Level.INFO, "-----------------------------------------------------------");
				logger.log(Level.INFO, "--- base-dir:\t" + this.baseDir.getAbsolutePath());
				logger.log(Level.INFO, "--- server-name:\t" + this.serverName);
				logger.log(Level.INFO, "--- server-config-path:\t" + this.serverConfigPath);
				logger.log(Level.INFO, "-----------------------------------------------------------");
				logger.log(Level.INFO, "Java path: " + com.belvevik.quartis.runtime.util.Utils.findJavaExe());
				logger.log(Level.INFO, "Process PID: " + this.pid);

				try {
					// clean all previous tracking services before starting them. if we can't delete a previous running pid, just log a warning message
					FileUtils.deleteDirectory(pidsDir);
				} catch (IOException ex) {
					logger.log(Level.WARNING, "Server '" + serverName + "' [" + this.pid + "] can't delete pids directory !", ex);
				}

				// write the current pid
				pidsDir.mkdirs();
				File pidFile = new File(pidsDir, serverName + ".pid");
				FileWriter fileWriter = null;
				try {
					// The file is overwritten and holds only the pid digits, e.g. "4312".
					fileWriter = new FileWriter(pidFile, false);
					fileWriter.write(this.pid + "");
				} catch (IOException ex) {
					logger.log(Level.WARNING, "Server '" + serverName + "' [" + this.pid + "] can't write pid to '" + pidFile.getAbsolutePath()
							+ "' !", ex);
				} finally {
					if (fileWriter != null) {
						try {
							fileWriter.close();
						} catch (IOException ex) {
						}
					}
				}

				// server configuration file must exist
				File configFile = null;
				if (this.serverConfigPath != null) {
					configFile = new File(this.serverConfigPath);
					if (!configFile.exists()) {
						configFile = new File(baseDir, this.serverConfigPath);
					}
				}
				// A missing config aborts start through the outer catch, after the pid file has
				// already been written.
				if (configFile == null || !configFile.exists()) {
					throw new FileNotFoundException("Server config file not found !");
				}

				// JAXB utilities

				JAXBContext jaxbContext = JAXBContext.newInstance(XmlServer.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

				this.xmlServer = (XmlServer) jaxbUnmarshaller.unmarshal(configFile);

				// and we can finaly startup timer task
				this.timer = new Timer(false);
				timer.schedule(new java.util.TimerTask() {
					@Override
					public void run() {

						// send ping message to allow runtimes refresh themselves
						send(new Message(MessageType.MSG_ENQ_MESSAGE, serverName));

						// then, iterate on web instances
						synchronized (runningThreads) {
							// iterating on suites/instances to be started
							for (XmlServer.WebInstanceRef webInstanceRef : xmlServer.getWebInstances().getWebInstanceRefs()) {
								// Each entry has its own try, so one failing instance neither
								// skips the others nor escapes run(). An uncaught exception would
								// cancel the Timer.
								try {
									WebInstanceThread webInstanceThread = runningThreads.get(webInstanceRef);
									// An active entry with no tracked thread gets a new one.
									// Inactive entries are never started.
									if (webInstanceRef.isActive() && webInstanceThread == null) {
										logger.log(Level.INFO, "Starting Web Instance '" + webInstanceRef.getName() + "'...");

										// start web instance
										webInstanceThread = new WebInstanceThread(baseDir, serverName, xmlServer, webInstanceRef);
										webInstanceThread.setDaemon(true);
										webInstanceThread.start();
										webInstanceRef.setLastCheck(System.currentTimeMillis());
										runningThreads.put(webInstanceRef, webInstanceThread);

										// add this new instance to the instances map so message can be sent to it
									} else if (webInstanceRef.isActive() && System.currentTimeMillis() - webInstanceRef.getLastCheck() >= 60000) {
										logger.log(Level.WARNING, "Restarting Web Instance '" + webInstanceRef.getName() + "' [" + webInstanceRef.getPid() + "]...");

										// just stop?
										webInstanceThread.interrupt();
										runningThreads.remove(webInstanceRef);
									}
								} catch (Exception ex) {
									logger.log(Level.SEVERE, "Unable to start Web Instance '" + webInstanceRef.getName() + "' !", ex);
								}
							}
						}

						// now cleaning both stopped threads
						cleanRunningThreads();
					}
				}, 2000, 10000);

				send(new Message(MessageType.MSG_SERVER_STARTED_MESSAGE, serverName));
				logger.log(Level.INFO, "Server '" + this.serverName + "' [" + this.pid + "] started.");
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Server '" + this.serverName + "' can't be started !", ex);
			}
		} else {
			logger.log(Level.WARNING, "Server '" + this.serverName + "' [" + this.pid + "] already started");
		}
	}


	/**
	 * Safe to call without a prior start: the pid directory is deleted and a stop message sent
	 * either way.
	 */
	public void stop() {
		try {
			FileUtils.deleteDirectory(pidsDir);
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Server '" + this.serverName + "' [" + this.pid + "] can't delete pids directory !", ex);
		}

		// just stop timer
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		send(new Message(MessageType.MSG_SERVER_STOPPED_MESSAGE, serverName));
		logger.log(Level.INFO, "Server '" + this.serverName + "' [" + this.pid + "] stopped.");
	}


	/**
	 * A null recipient broadcasts to every tracked thread. Otherwise only threads whose configured
	 * name equals the recipient get the message. Interrupted threads are always skipped.
	 */
	public void send(Message message) {
		synchronized (runningThreads) {
			if (message.getTo() == null) {
				// send to all instances
				for (WebInstanceThread webInstanceThread : runningThreads.values()) {
					if (webInstanceThread != null && !webInstanceThread.isInterrupted()) {
						webInstanceThread.send(message);
					}
				}
			} else {
				// send to matching instances only
				for (XmlServer.WebInstanceRef webInstanceRef : runningThreads.keySet()) {
					WebInstanceThread webInstanceThread = runningThreads.get(webInstanceRef);
					if (webInstanceThread != null && !webInstanceThread.isInterrupted() && webInstanceRef.getName().equals(message.getTo())) {
						webInstanceThread.send(message);
					}
				}
			}
		}// synchronized
	}


	private void cleanRunningThreads() {
		synchronized (runningThreads) {
			// and removing stopped web instance to allow restart
			for (XmlServer.WebInstanceRef webInstanceRef : new ArrayList<XmlServer.WebInstanceRef>(runningThreads.keySet())) {
				WebInstanceThread webInstanceThread = runningThreads.get(webInstanceRef);
				// Dead, interrupted and now-inactive entries are removed. Those still active are
				// restarted on the next tick.
				if (webInstanceThread != null && (!webInstanceThread.isAlive() || webInstanceThread.isInterrupted() || !webInstanceRef.isActive())) {
					// better ensure this thread is interrupted in any case
					webInstanceThread.interrupt();
					runningThreads.remove(webInstanceRef);
				}
			}
		}// synchronized
	}
}
