/*
 * Starts one of three process modes picked by the first argument: -S for a server, -WI for a web
 * instance, or -M for a tray monitor. Each mode moves its earlier log files into a timestamped
 * archive. It then builds a java.util.logging configuration from the bundled classpath properties,
 * with its own handlers and file pattern, merges in a JRE logging.properties and applies the
 * result before starting its component. A daemon timer deletes week-old archives once a day. The
 * custom LogManager, installed before any logger exists, keeps handlers open during shutdown so
 * the server's stop messages are still written.
 */
package com.belvevik.quartis.runtime;

import com.belvevik.quartis.runtime.xml.XmlServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.FileUtils;

public class Launcher {
	static {
		// Set before the first logger below makes the LogManager.
		System.setProperty("java.util.logging.manager", ShutdownLogManager.class.getName());
	}
	static final Logger logger = Logger.getLogger(Launcher.class.getName());

	/**
	 * Leaves the log handlers open while the JVM shuts down, so that what the shutdown hooks log
	 * (Server.stop) is still written: the JVM's own logging hook would close them at the same time.
	 * Each record is flushed as it is published.
	 */
	public static class ShutdownLogManager extends LogManager {
		@Override
		public void reset() {
			// Runtime.addShutdownHook throws IllegalStateException once the JVM has begun shutting
			// down, so the hook probe tells whether this reset comes from shutdown. Outside
			// shutdown the probe is removed straight away and the normal reset runs, which
			// readConfiguration needs.
			try {
				Thread probe = new Thread();
				Runtime.getRuntime().addShutdownHook(probe);
				Runtime.getRuntime().removeShutdownHook(probe);
			} catch (IllegalStateException shuttingDown) {
				return;
			}
			super.reset();
		}
	}

	public static final String JRE_32_DIR_PATH = "/bin/win64/jre/lib"; // FIXME : handle win32
	public static final String JRE_64_DIR_PATH = "/bin/win64/jre/lib";
	public static final String LOGGING_FILE_PATH = "/logging.properties";

	/**
	 * Merges the JRE's logging.properties into the given properties and applies the result to the
	 * LogManager. Keys read from the file replace same-named keys the caller set, except handlers
	 * and the FileHandler pattern. Config and logging-file errors are only printed to stderr.
	 */
	public static void loadLoggingProperties(Properties properties, File baseDir, String serverConfigPath) throws IOException {
		File jreDir = null;
		File loggingFile = null;
		// The JRE directory is looked up in two steps: first the jreDir from the server XML, then
		// the bundled JRE under baseDir. A config that is missing, unreadable or gives no jreDir
		// leaves jreDir null, so the second step is used.
		if (serverConfigPath != null) {
			File configFile = new File(serverConfigPath);
			if (!configFile.exists()) {
				configFile = new File(baseDir, serverConfigPath);
			}
			try {
				// JAXB utilities
				JAXBContext jaxbContext = JAXBContext.newInstance(XmlServer.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				XmlServer xmlServer = (XmlServer) jaxbUnmarshaller.unmarshal(configFile);
				if (xmlServer.getJreDir() != null) {
					jreDir = new File(xmlServer.getJreDir());
					if (jreDir.exists()) {
						// For example, a jreDir of C:/jre gives C:/jre/lib/logging.properties.
						loggingFile = new File(xmlServer.getJreDir() + "/lib" + LOGGING_FILE_PATH);
					}
				}
			} catch (Exception ex) {
				System.err.println("loadLoggingProperties - error loading config file : " + ex.getMessage());
			}
		}
		// Also taken when the configured jreDir does not exist. For example, a baseDir of D:/rt
		// gives D:/rt/bin/win64/jre/lib/logging.properties.
		if (jreDir == null || !jreDir.exists()) {
			String jreDirPath = baseDir.getAbsolutePath() + JRE_64_DIR_PATH;
			File jreFileTest = new File(jreDirPath);
			if (!jreFileTest.exists()) {
				jreDirPath = baseDir.getAbsolutePath() + JRE_64_DIR_PATH;
			}
			String loggingFilePath = jreDirPath + LOGGING_FILE_PATH;
			loggingFile = new File(loggingFilePath);
		}
		// If no logging file is found, the caller's properties are applied unchanged.
		if (loggingFile != null && loggingFile.exists()) {
			try (InputStream in = new FileInputStream(loggingFile)) {
				Properties fileProperties = new Properties();
				fileProperties.load(in);
				// The mode's handlers and log file pattern stay, so its own log file is written.
				fileProperties.remove("handlers");
				fileProperties.remove("java.util.logging.FileHandler.pattern");
				properties.putAll(fileProperties);
			} catch (Exception ex) {
				System.err.println("loadLoggingProperties - error loading logging file : " + ex.getMessage());
			}
		}

		// Properties are written out as text and read back because readConfiguration only accepts
		// a stream. That call replaces the whole LogManager configuration, so every key must
		// already be in properties here.
		StringWriter sw = new StringWriter();
		properties.store(sw, "");
		LogManager logManager = LogManager.getLogManager();
		try (InputStream is = new ByteArrayInputStream(sw.toString().getBytes())) {
			logManager.readConfiguration(is);
		} catch (Exception ex) {
			System.err.println("An exception occured during properties loading : " + ex.getMessage());
		}
	}
	
	/**
	 * Checks for administrator rights by writing, removing and flushing a key in the system-root
	 * preferences, which needs write access. Any exception counts as no rights. System.err is
	 * swapped out during the probe and put back in finally. Locking on the original stream makes
	 * concurrent callers take turns.
	 */
	public static boolean isAdmin() {
		Preferences prefs = Preferences.systemRoot();
		PrintStream systemErr = System.err;
		synchronized (systemErr) {
			System.setErr(null);
			try {
				prefs.put("foo", "bar");
				prefs.remove("foo");
				prefs.flush();
				return true;
			} catch (Exception e) {
				return false;
			} finally {
				System.setErr(systemErr);
			}
		}
	}
	

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s  - %5$s%6$s%n"); // adding trailing spaces
																											// to get messages alignment

		final String launcher = args.length > 0 ? args[0] : null; // FIXME : create as enum
		File baseDir = null;
		if (args.length > 1) {
			baseDir = new File(args[1]);
			if (!baseDir.exists()) {
				throw new FileNotFoundException("Base dir not found!");
			}
		}

		String serverConfigPath = null;
		// Only -S uses this value as its config path. In -WI, args[3] is the instance name, and
		// that mode passes null to loadLoggingProperties. -M passes it along when a fourth
		// argument is given.
		if (args.length > 3) {
			serverConfigPath = args[3];
		}

		final File logsDir = new File(baseDir, "logs");
		logsDir.mkdirs();
		// A daemon timer does not keep the JVM alive. The task runs at once and then every
		// 86,400,000 ms (24 h).
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if ("-S".equalsIgnoreCase(launcher)) {
					clearOldLogs(logsDir, "servers");
				} else if ("-WI".equalsIgnoreCase(launcher)) {
					clearOldLogs(logsDir, "webinstances");
				} else if ("-AI".equalsIgnoreCase(launcher)) {
					// nothing
				} else if ("-M".equalsIgnoreCase(launcher)) {
					clearOldLogs(logsDir, "monitors");
				}
			}
		}, 0, 24 * 3600 * 1000);

		if ("-S".equalsIgnoreCase(launcher) && args.length > 3) {
			String serverName = args[2];
			// Archiving has to happen before loadLoggingProperties creates the FileHandler.
			// Otherwise the new log file would be opened and then swept into the archive along
			// with the old ones.
			archiveLogs(logsDir, "S-", "servers");
			Properties properties = new Properties();
			// The bundled logging.properties on the classpath is the base. The handlers and
			// pattern set next are kept over the JRE file's.
			properties.load(Launcher.class.getResourceAsStream(LOGGING_FILE_PATH));
			properties.put("handlers", "java.util.logging.FileHandler, java.util.logging.ConsoleHandler");
			// %u is the FileHandler's unique number for files already in use. For example,
			// serverName "main" gives logs/S-main-0.log, or S-main-1.log when the first is locked.
			properties.put("java.util.logging.FileHandler.pattern", logsDir.getAbsolutePath() + "/S-" + serverName + "-%u.log");
			loadLoggingProperties(properties, baseDir, serverConfigPath);
			final Server srv = new Server(baseDir, serverName, serverConfigPath);
			// A service stop ends this process: the server stops with it.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					srv.stop();
				}
			});
			// The hook is registered before start, so a stop during startup still runs srv.stop.
			srv.start();
		} else if ("-WI".equalsIgnoreCase(launcher) && args.length > 5) {
			String serverName = args[2];
			String instanceName = args[3];
			// A port that is not numeric throws NumberFormatException before any logging is set
			// up.
			int instancePort = Integer.parseInt(args[4]);
			String instanceConfigPath = args[5];
			archiveLogs(logsDir, "WI-", "webinstances");
			Properties properties = new Properties();
			properties.load(Launcher.class.getResourceAsStream(LOGGING_FILE_PATH));
			// Only a file handler is used here, with no console output.
			properties.put("handlers", "java.util.logging.FileHandler");
			properties.put("java.util.logging.FileHandler.pattern", logsDir.getAbsolutePath() + "/WI-" + instanceName + "-%u.log");
			loadLoggingProperties(properties, baseDir, null);
			WebInstance wi = new WebInstance(baseDir, serverName, instanceName, instancePort, instanceConfigPath);
			wi.start();
		} else if ("-AI".equalsIgnoreCase(launcher) && args.length > 3) {
			// FIXME : implement
		} else if ("-M".equalsIgnoreCase(launcher) && args.length > 2) {
			
			// The check runs before anything is archived or logged, so a refused start leaves
			// earlier monitor logs in place.
			if (!isAdmin()) {
				JOptionPane.showMessageDialog(null, "You must run the application as Administrator!");
				System.exit(0);
			}
			
			String systrayName = args[2];
			archiveLogs(logsDir, "M-", "monitors");
			Properties properties = new Properties();
			properties.load(Launcher.class.getResourceAsStream(LOGGING_FILE_PATH));
			properties.put("handlers", "java.util.logging.FileHandler, java.util.logging.ConsoleHandler");
			properties.put("java.util.logging.FileHandler.pattern", logsDir.getAbsolutePath() + "/M-" + systrayName + "-%u.log");
			loadLoggingProperties(properties, baseDir, serverConfigPath);
			Systray sys = new Systray(baseDir, systrayName);
			sys.start();
		} else {
			System.err.println("Launcher args invalid!");
			System.err.println("Launcher can be called the following ways: ");
			System.err.println("-S baseDir serverName serverConfigPath");
			System.err.println("    to launch as a Windows service.");
			System.err
					.println("    where: baseDir is the directory to Quartis-Pro-runtime (for example, D:\\Osys\\QuartisTools\\Quartis-Pro-runtime)");
			System.err.println("           serverName is a name that can be used to separate multiple servers");
			System.err
					.println("           serverConfigPath is the path to Quartis-Pro-runtime's config file, within baseDire (for example, conf/Quartis-Pro-runtime.xml)");
			System.err
					.println("     complete example: jre\\bin\\javaw.exe -jar ..\\..\\jars\\Quartis-Pro-runtime.jar -S D:\\Osys\\Quartis-Pro-runtime Quartis-Pro-runtime conf/Quartis-Pro-runtime.xml");

			System.err.println("-WI baseDir serverName instanceName instancePort instanceConfigPath");
			System.err.println("    to launch as a webservice instance.");
			System.err
					.println("    where: baseDir is the directory to Quartis-Pro-runtime (for example, D:\\Osys\\QuartisTools\\Quartis-Pro-runtime)");
			System.err.println("           serverName is a name that can be used to separate multiple servers");
			System.err.println("           instanceName is a name that can be used to separate multiple instances (for example, Quartis-Pro-auth)");
			System.err.println("           instancePort is the port on which the instance will listen");
			System.err.println("           instanceConfigPath is the path to the instance's config file (for example, conf/Quartis-Pro-auth.xml)");

			System.err.println("-M baseDir systrayName");
			System.err.println("    to launch as a system tray (systray) instance.");
			System.err
					.println("    where: baseDir is the directory to Quartis-Pro-runtime (for example, D:\\Osys\\QuartisTools\\Quartis-Pro-runtime)");
			System.err.println("           systrayName is a name that can be used to separate multiple instances");

			// Exit status 1 marks invalid arguments. A refused -M start exits with 0.
			System.exit(1);
		}
	}

	private static void archiveLogs(File logsDir, final String prefix, String dirName) {
		// Matches every name with the prefix, including the FileHandler's .lck lock files.
		File[] files = logsDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix);
			}
		});
		if (files.length > 0) {
			// Each run gets its own folder, logs/archives/<dirName>/<ddMMyyyy-HHmmss>, so earlier
			// archives are never overwritten.
			SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy-HHmmss");
			File archiveDir = new File(logsDir, "archives/" + dirName + "/" + dateFormat.format(new Date()));
			archiveDir.mkdirs();
			for (File file : files) {
				// A file can disappear between listing and moving. A failure is printed for that
				// file, and the rest are still moved.
				if (file.exists()) {
					try {
						// true creates archiveDir if the mkdirs above did not.
						FileUtils.moveFileToDirectory(file, archiveDir, true);
					} catch (IOException ex) {
						System.err.println("Unable to archive logs files!");
						ex.printStackTrace();
					}
				}
			}
		}
	}

	private static void clearOldLogs(File logsDir, String dirName) {
		File archiveDir = new File(logsDir, "archives/" + dirName);
		if (archiveDir.exists()) {
			File[] files = archiveDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File dir) {
					// Keeps only archive folders last modified more than 604,800,000 ms (7 days)
					// ago. Loose files are left alone.
					return dir.isDirectory() && (System.currentTimeMillis() - dir.lastModified()) > (7 * 24 * 3600 * 1000);
				}
			});
			if (files.length > 0) {
				for (File dir : files) {
					try {
						FileUtils.deleteDirectory(dir);
					} catch (IOException ex) {
						System.err.println("Unable to delete archive logs dir '" + dir.getAbsolutePath() + "'!");
						ex.printStackTrace();
					}
				}
			}
		}
	}
}
