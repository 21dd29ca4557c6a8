/*
 * Runs a command whose output is larger than a pipe buffer and checks that execCmd reads all of
 * it; lines are joined without separators.
 */
package cad.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShellUtilsTest {

    /**
     * The timeout turns a hang on a full pipe into a failure.
     */
    @Test(timeout = 20000)
    public void anOutputLargerThanThePipeIsReadWhole() {
        ShellUtils.CommandResult result = ShellUtils.execCmd("seq 1 100000", false);
        assertEquals(0, result.result);
        assertTrue(result.successMsg.endsWith("99999100000"));
    }
}
