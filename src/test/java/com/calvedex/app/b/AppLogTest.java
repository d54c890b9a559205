/*
 * Checks that AppLog writes to a per-day file under external storage when
 * GlobalState.fileLogEnabled is set before the application starts. The custom application sets the
 * flag and then runs the normal onCreate, whose own error-level line must also reach the file. The
 * file name ends with FileNameHelper.getSuffix, so the test reads the same file the logger picked.
 */
package com.calvedex.app.b;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.calvedex.app.SharedApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs in a sandbox of its own (instrumentedPackages), so AppLog loads for the first time after
 * the application has turned file logging on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLogTest.FileLoggingApplication.class, instrumentedPackages = "com.calvedex.app.b")
public class AppLogTest {

    public static class FileLoggingApplication extends SharedApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate so the lines logged there already go to the file.
            GlobalState.fileLogEnabled = true;
            super.onCreate();
        }
    }

    @Test
    public void linesGoToTheDaysLogFile() throws Exception {
        AppLog.logInfo("AppLogTest", "####-------> written to file");

        File log = new File(Environment.getExternalStorageDirectory(), "sexoffender/SexOffender_Log_" + FileNameHelper.getSuffix());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Lines use a level letter, the tag and an opening parenthesis, as in "I/AppLogTest(".
        assertTrue(text, text.contains("I/AppLogTest("));
        assertTrue(text, text.contains("####-------> written to file"));
        // This line comes from the application's startup, so file logging was on from the first
        // line written.
        assertTrue(text, text.contains("E/SharedApplication("));
    }
}
