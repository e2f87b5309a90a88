/*
 * Shows a desktop tray icon whose menu runs Windows batch scripts under baseDir to start, stop,
 * install and remove a runtime service. It also records the current process id in a pid file.
 * start() does all setup in one pass: it reads the PID through JavaSysMon, logs the configuration,
 * writes pids/<systrayName>.pid, builds a popup menu with "Runtime" and "Install" submenus plus
 * "Quit", and adds the icon to the tray. Each script handler picks the win64 or win32 folder
 * through Utils.isOS64Bit(), waits for the script to exit, and logs a non-zero exit as a failure.
 * Quit calls stop(), which ends the JVM.
 */
package com.belvevik.quartis.runtime;

import com.jezhumble.javasysmon.JavaSysMon;
import com.belvevik.quartis.runtime.util.Utils;

import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Holds no tray state after start(); the icon and menu live only in the tray and in the listeners
 * that capture baseDir.
 */
public class Systray
{
    /**
     * Shared by start(), stop() and every menu listener, so script failures are reported only
     * through this logger and never to the user.
     */
    static final Logger logger = Logger.getLogger(Systray.class.getName());

    private final String systrayName;
    /**
     * Root of every script path (bin/win32, bin/win64) and of the pids folder. Paths are made
     * absolute, so a relative baseDir resolves against the working directory.
     */
    private final File baseDir;
    private final File pidsDir;
    /**
     * Stays -1 until start() reads the real process id, so calling stop() before start() logs
     * "[-1]".
     */
    private int pid = -1;

    /**
     * Only stores the values and derives pidsDir; nothing touches the file system until start().
     */
    public Systray(File baseDir, String systrayName)
    {
        this.systrayName = systrayName;
        this.baseDir = baseDir;
        this.pidsDir = new File(baseDir, "pids");
    }

    /**
     * Every step sits in one try block, and any exception ends in the SEVERE log at the bottom
     * without being rethrown, so the caller cannot tell whether the icon was added. The pid file
     * is written before the tray is touched, so it can exist even when startup later fails.
     */
    public void start()
    {
        try
        {
            final JavaSysMon sysMon = new JavaSysMon();
            // Read once here and reused by the pid file, the log lines and stop().
            this.pid = sysMon.currentPid();

            logger.log(Level.INFO, "-----------------------------------------------------------");
            logger.log(Level.INFO, "--- base-dir:\t" + baseDir.getAbsolutePath());
            logger.log(Level.INFO, "--- systray-name:\t" + systrayName);
            logger.log(Level.INFO, "-----------------------------------------------------------");

            logger.log(Level.INFO, "Java path: " + Utils.findJavaExe());
            logger.log(Level.INFO, "Process PID: " + pid);

            // Write the pid file
            pidsDir.mkdirs();
            // With systrayName "monitor" this gives baseDir/pids/monitor.pid. If mkdirs() above
            // failed, the FileWriter below throws, and the catch only logs a warning.
            File pidFile = new File(pidsDir, systrayName + ".pid");
            FileWriter fileWriter = null;
            try
            {
                // Passing false truncates any existing file, so a pid from an earlier run is
                // replaced. The next line writes just the decimal digits, for example "4312", with
                // no newline.
                fileWriter = new FileWriter(pidFile, false);
                fileWriter.write("" + pid);
            }
            catch (IOException ex)
            {
                // Failing to write the pid is not fatal; startup goes on to build the tray icon.
                logger.log(Level.WARNING, "Systray '" + systrayName + "' [" + pid + "] can't write pid to '" + pidFile.getAbsolutePath() + "' !", ex);
            }
            finally
            {
                if (fileWriter != null)
                {
                    try
                    {
                        // Errors on close are ignored, because the pid has either been written
                        // already or its failure was logged above.
                        fileWriter.close();
                    }
                    catch (IOException ex)
                    {
                        // nothing
                    }
                }
            }

            // SystemTray.getSystemTray() throws UnsupportedOperationException when the platform
            // has no tray; the outer catch turns that into the "can't be started" log.
            final SystemTray tray = SystemTray.getSystemTray();
            // The icon is loaded from the root of the classpath, not from baseDir.
            final Image img = new ImageIcon(Systray.class.getResource("/tray-icon.png")).getImage();

            // create a popup menu
            final PopupMenu menu = new PopupMenu();

            final Menu runtimeMenu = new Menu("Runtime");
            menu.add(runtimeMenu);

            final MenuItem startItem = new MenuItem("start");
            startItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        // The script runs on the event thread and waitFor() blocks until it ends,
                        // so the menu does not respond until then. A non-zero exit code is logged
                        // as a failure, and the dialog below appears only on success.
                        if (Utils.isOS64Bit())
                        {
                            // The array form of exec passes the script path as one token, so a
                            // baseDir that contains spaces still names a single file.
                            final Process p = Runtime.getRuntime().exec(new String[] { new File(baseDir, "bin/win64/start-runtime.bat").getAbsolutePath() });
                            if (p.waitFor() != 0)
                            {
                                // Throwing here sends a script failure to the same catch as a
                                // launch failure, so the success dialog is skipped and only a log
                                // entry is left.
                                throw new IOException("Runtime service script exited with " + p.exitValue());
                            }
                            logger.log(Level.INFO, "Start Runtime service on Windows 64bit.");
                        }
                        else
                        {
                            final Process p = Runtime.getRuntime().exec(new String[] { new File(baseDir, "bin/win32/start-runtime.bat").getAbsolutePath() });
                            if (p.waitFor() != 0)
                            {
                                throw new IOException("Runtime service script exited with " + p.exitValue());
                            }
                            logger.log(Level.INFO, "Start Runtime service on Windows 32bit.");
                        }

                        JOptionPane.showMessageDialog(null, "Runtime service started.");
                    }
                    catch (IOException ex)
                    {
                        // Logged with a null message, so the stack trace is the only detail of
                        // which script failed.
                        logger.log(Level.SEVERE, null, ex);
                    }
                    catch (InterruptedException ex)
                    {
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
            });
            runtimeMenu.add(startItem);

            final MenuItem stopItem = new MenuItem("stop");
            stopItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        if (Utils.isOS64Bit())
                        {
                            // Mirrors the start handler with the stop-runtime.bat scripts,
                            // including the blocking wait and the exit-code check.
                            final Process p = Runtime.getRuntime().exec(new String[] { new File(baseDir, "bin/win64/stop-runtime.bat").getAbsolutePath() });
                            if (p.waitFor() != 0)
                            {
                                throw new IOException("Runtime service script exited with " + p.exitValue());
                            }
                            logger.log(Level.INFO, "Stop Runtime service on Windows 64bit.");
                        }
                        else
                        {
                            final Process p = Runtime.getRuntime().exec(new String[] { new File(baseDir, "bin/win32/stop-runtime.bat").getAbsolutePath() });
                            if (p.waitFor() != 0)
                            {
                                throw new IOException("Runtime service script exited with " + p.exitValue());
                            }
                            logger.log(Level.INFO, "Stop Runtime service on Windows 32bit.");
                        }

                        JOptionPane.showMessageDialog(null, "Runtime service stopped.");
                    }
                    catch (IOException ex)
                    {
                        logger.log(Level.SEVERE, null, ex);
                    }
                    catch (InterruptedException ex)
                    {
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
            });
            runtimeMenu.add(stopItem);

            final Menu installMenu = new Menu("Install");
            menu.add(installMenu);

            final MenuItem installItem = new MenuItem("install");
            installItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        if (Utils.isOS64Bit())
                        {
                            // The install script also gets baseDir as its single argument.
                            final Process p = Runtime.getRuntime().exec(new String[] { new File(baseDir, "bin/win64/install-runtime.bat").
                                                                        getAbsolutePath(), baseDir.getAbsolutePath() });
                            // The 64-bit branch runs only install-runtime.bat, while the 32-bit
                            // branch below runs two scripts.
                            if (p.waitFor() != 0)
                            {
                                throw new IOException("Runtime service script exited with " + p.exitValue());
                            }
                            logger.log(Level.INFO, "Install Runtime service on Windows 64bit.");
                        }
                        else
                        {
                            // In the 32-bit branch install-runtime.bat runs first, and
                            // setup-runtime.bat runs only if it exits with 0. Both scripts receive
                            // baseDir as their argument.
                            Process p = Runtime.getRuntime().exec(new String[] { new File(baseDir, "bin/win32/install-runtime.bat").
                                                                  getAbsolutePath(), baseDir.getAbsolutePath() });
                            if (p.waitFor() != 0)
                            {
                                throw new IOException("Runtime service script exited with " + p.exitValue());
                            }
                            // The variable p is reused for the second script; the first process
                            // has already ended, since waitFor() returned.
                            p = Runtime.getRuntime().exec(new String[] { new File(baseDir, "bin/win32/setup-runtime.bat").
                                                          getAbsolutePath(), baseDir.getAbsolutePath() });
                            if (p.waitFor() != 0)
                            {
                                throw new IOException("Runtime service script exited with " + p.exitValue());
                            }
                            logger.log(Level.INFO, "Install Runtime service on Windows 32bit.");
                        }

                        JOptionPane.showMessageDialog(null, "Runtime service installed.");
                    }
                    catch (IOException ex)
                    {
                        logger.log(Level.SEVERE, null, ex);
                    }
                    catch (InterruptedException ex)
                    {
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
            });
            installMenu.add(installItem);

            final MenuItem removeItem = new MenuItem("remove");
            removeItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        if (Utils.isOS64Bit())
                        {
                            // Unlike install, the remove scripts get no arguments.
                            final Process p = Runtime.getRuntime().exec(new String[] { new File(baseDir, "bin/win64/remove-runtime.bat").getAbsolutePath() });
                            if (p.waitFor() != 0)
                            {
                                throw new IOException("Runtime service script exited with " + p.exitValue());
                            }
                            logger.log(Level.INFO, "Remove Runtime service on Windows 64bit.");
                        }
                        else
                        {
                            final Process p = Runtime.getRuntime().exec(new String[] { new File(baseDir, "bin/win32/remove-runtime.bat").getAbsolutePath() });
                            if (p.waitFor() != 0)
                            {
                                throw new IOException("Runtime service script exited with " + p.exitValue());
                            }
                            logger.log(Level.INFO, "Remove Runtime service on Windows 32bit.");
                        }

                        JOptionPane.showMessageDialog(null, "Runtime service removed.");
                    }
                    catch (IOException ex)
                    {
                        logger.log(Level.SEVERE, null, ex);
                    }
                    catch (InterruptedException ex)
                    {
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
            });
            installMenu.add(removeItem);

            // Separates the two submenus from Quit.
            menu.addSeparator();

            final MenuItem closeItem = new MenuItem("Quit");
            closeItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Systray.this names the enclosing instance, because inside the anonymous
                    // listener a bare "this" would be the ActionListener.
                    Systray.this.stop();
                }
            });
            menu.add(closeItem);

            // construct a TrayIcon
            final TrayIcon icon = new TrayIcon(img, "Quartis Monitor", menu);
            // Scales the image to whatever size the platform's tray slot uses.
            icon.setImageAutoSize(true);

            // add the tray image
            tray.add(icon);

            // Reached only after tray.add succeeds, so this line marks a fully started tray.
            logger.log(Level.INFO, "Systray '" + systrayName + "' [" + pid + "] started.");
        }
        catch (Exception ex)
        {
            // Catches every Exception from the steps above, including a tray that is not supported
            // and a failing tray.add; the pid is not included, unlike the success message.
            logger.log(Level.SEVERE, "Systray '" + systrayName + "' can't be started !", ex);
        }
    }

    /**
     * Called from the Quit item, and it can also be called directly.
     */
    public void stop()
    {
        logger.log(Level.INFO, "Systray '" + systrayName + "' [" + pid + "] stopped.");

        // Exits the entire JVM with status 0, not just the tray. The pid file written by start()
        // is left in place.
        System.exit(0);
    }
}
