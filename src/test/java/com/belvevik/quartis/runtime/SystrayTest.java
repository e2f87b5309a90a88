/*
 * Builds a Systray for a base dir whose name has a space and checks its tray icon. The icon needs
 * the tooltip and a four-entry popup: Runtime and Install submenus, a separator and Quit. Shell
 * scripts under the batch-file names record that they ran and with what argument; install exits 1
 * while start succeeds. After install and then start are fired on the event thread, the one dialog
 * found must be the start success message.
 */
package com.belvevik.quartis.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs an X display with a system tray (DISPLAY, see README).
 */
public class SystrayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void trayMenuRunsItsScriptsInABaseDirWithSpacesAndShowsOnlySuccessDialogs() throws Exception {
        // "Program Files" puts a space into every script path and into the argument handed to
        // install.
        File baseDir = new File(tmp.getRoot(), "Program Files");
        File script = new File(baseDir, "bin/win64/start-runtime.bat");
        script.getParentFile().mkdirs();
        // The script writes ran.txt next to itself through dirname "$0", so the file appears
        // whatever the working directory is.
        Files.write(script.toPath(), "#!/bin/sh\necho ran > \"$(dirname \"$0\")/ran.txt\"\n".getBytes(StandardCharsets.UTF_8));
        // The script has no extension the platform would run, so it needs the execute bit and its
        // shebang line.
        script.setExecutable(true);
        // a failing install: it records its argument, then exits with an error code
        File failing = new File(baseDir, "bin/win64/install-runtime.bat");
        Files.write(failing.toPath(), "#!/bin/sh\nprintf %s \"$1\" > \"$(dirname \"$0\")/arg.txt\"\nexit 1\n".getBytes(StandardCharsets.UTF_8));
        failing.setExecutable(true);

        new Systray(baseDir, "monitor").start();

        // The pid file must already exist when start returns.
        assertTrue(new File(baseDir, "pids/monitor.pid").exists());
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        assertEquals(1, icons.length);
        assertEquals("Quartis Monitor", icons[0].getToolTip());
        PopupMenu menu = icons[0].getPopupMenu();
        // AWT gives a separator the label "-", which is why item 2 is checked by its label.
        assertEquals(4, menu.getItemCount());
        Menu runtime = (Menu) menu.getItem(0);
        Menu install = (Menu) menu.getItem(1);
        assertEquals("Runtime start stop", runtime.getLabel() + " " + runtime.getItem(0).getLabel() + " " + runtime.getItem(1).getLabel());
        assertEquals("Install install remove", install.getLabel() + " " + install.getItem(0).getLabel() + " " + install.getItem(1).getLabel());
        assertEquals("-", menu.getItem(2).getLabel());
        assertEquals("Quit", menu.getItem(3).getLabel());

        // install, then start, on the event thread: a dialog shown by install would come first
        final MenuItem start = runtime.getItem(0);
        final MenuItem installItem = install.getItem(0);
        // The first listener of each item is called directly with a hand-built ActionEvent, so the
        // tray menu is never opened.
        EventQueue.invokeLater(() -> {
            installItem.getActionListeners()[0].actionPerformed(new ActionEvent(installItem, ActionEvent.ACTION_PERFORMED, "install"));
            start.getActionListeners()[0].actionPerformed(new ActionEvent(start, ActionEvent.ACTION_PERFORMED, "start"));
        });

        JDialog dialog = null;
        // Polls up to 100 times at 100 ms, about 10 s, for a visible JDialog; if several are
        // visible in one pass, the last one in Window.getWindows wins.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isVisible()) {
                    dialog = (JDialog) window;
                }
            }
        }
        assertNotNull("no dialog shown", dialog);
        // The dialog's first content component is its JOptionPane, and its message must be the
        // start success text, not anything from the failed install.
        assertEquals("Runtime service started.", ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
        assertTrue(new File(baseDir, "bin/win64/ran.txt").exists());
        // arg.txt must hold the whole base dir path, space included, so install received it as a
        // single argument.
        assertEquals(baseDir.getAbsolutePath(), new String(Files.readAllBytes(new File(baseDir, "bin/win64/arg.txt").toPath()), StandardCharsets.UTF_8));
        final JDialog shown = dialog;
        // invokeAndWait makes sure the dialog is disposed on the event thread before the test
        // returns.
        EventQueue.invokeAndWait(() -> shown.dispose());
    }
}
