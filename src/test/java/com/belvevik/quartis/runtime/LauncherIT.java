/*
 * Runs the built jar three times: with no arguments, with an unknown mode flag, and with the
 * server flag but too few arguments. Each run must exit with status 1 and print the usage text on
 * stderr.
 */
package com.belvevik.quartis.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingOrUnknownModePrintsUsageOnStderrAndExits1() throws Exception {
        for (String[] args : new String[][] { {}, { "-X", tmp.getRoot().getPath() }, { "-S", tmp.getRoot().getPath(), "main" } }) {
            // This undoes the stream merge set by ItSupport.runtime, so the assertions see only
            // what the launcher wrote to stderr.
            Process process = ItSupport.runtime(tmp.getRoot(), args).redirectErrorStream(false).start();
            // Reading stderr to its end before waitFor drains the pipe, so the child cannot block
            // on a full buffer.
            String err = IOUtils.toString(process.getErrorStream(), StandardCharsets.UTF_8);

            assertEquals(1, process.waitFor());
            assertTrue(err, err.startsWith("Launcher args invalid!"));
            assertTrue(err.contains("-WI baseDir serverName instanceName instancePort instanceConfigPath"));
        }
    }
}
