/*
 * Command-line entry that runs the page test method through JUnitCore, so Robolectric sets up
 * MainActivity, and feeds it page lines from standard input or from a file. Every message the
 * bridge sends back is printed one per line, failures go to standard error, and the exit code is 0
 * only when the run succeeded.
 */
package com.dalmerix.cleanlinesstts;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric, the app's host here, with the web page's part played from standard input
 * (or the file named as the first argument). Each message the bridge sends back is printed as its JSON, one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // The file path travels as a system property, because a JUnit test method takes no
        // arguments.
        if (args.length > 0) System.setProperty("page.input", args[0]);
        Result result = new JUnitCore().run(Request.method(Start.class, "page"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void page() throws Exception {
        String file = System.getProperty("page.input");
        try (BufferedReader input = new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file))) {
            Page page = new Page();
            for (String line; (line = input.readLine()) != null; ) {
                // Each trimmed line is run in order; a blank line sends nothing and only lets the
                // loopers and screens settle.
                for (String message : page.run(line.trim())) System.out.println(message);
            }
            page.close();
        }
    }
}
