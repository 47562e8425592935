/*
 * Tests the runner through Example.analyse: one test analyses compiled fixture classes and checks
 * the XML report's text, the other checks how a serial part becomes a report path. Reports go
 * under JUnit's temporary directory.
 */
package edu.vt.findsecuritybugsrunner;

import edu.vt.findsecuritybugsrunner.fixture.Weak;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockPart;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class FindsecuritybugsRunnerTest {

    @TempDir
    Path dir;

    @Test
    void analysesKeepingOnlyHighPrioritySecurityBugs() throws Exception {
        Path report = dir.resolve("report.xml");
        // The input is the whole compiled folder holding Weak.class, found on the classpath, so
        // any other fixture class beside it is analysed too.
        Path classes = Paths.get(Weak.class.getResource("Weak.class").toURI()).getParent();
        Example.analyse(classes.toString(), report.toString());
        String xml = Files.readString(report);
        // The MD5 finding must be kept while the other two bug types must be absent.
        assertTrue(xml.contains("type=\"WEAK_MESSAGE_DIGEST_MD5\""));
        assertFalse(xml.contains("PREDICTABLE_RANDOM"));
        assertFalse(xml.contains("IL_INFINITE_RECURSIVE_LOOP"));

        // An empty folder: the exception is printed, not thrown, and no bug is reported
        Files.createDirectory(dir.resolve("empty"));
        // Deleting first keeps the earlier report from satisfying the check below.
        Files.delete(report);
        Example.analyse(dir.resolve("empty").toString(), report.toString());
        // Passes whether no report is written or one is written with no BugInstance.
        assertFalse(Files.exists(report) && Files.readString(report).contains("BugInstance"));
    }

    @Test
    void namesReportFromSerial() throws Exception {
        FindsecuritybugsRunner runner = Example.analyse(dir.toString(), dir.resolve("r.xml").toString());
        String base = dir.toString();
        // Reading stops at the NUL byte, so "abc\0def" gives "abc" plus ".xml" under the base.
        assertEquals(base + "/abc.xml", runner.getSerialPath(new MockPart("s", "abc\0def".getBytes()), base));
        assertThrows(IOException.class, () -> runner.getSerialPath(new MockPart("s", new byte[0]), base));
        // An empty serial and one holding ".." both throw instead of giving a path.
        assertThrows(IOException.class, () -> runner.getSerialPath(new MockPart("s", "../x".getBytes()), base));

        // The part's stream is closed after the serial is read
        boolean[] closed = {false};
        MockPart part = new MockPart("s", "abc".getBytes()) {
            @Override
            public InputStream getInputStream() throws IOException {
                return new FilterInputStream(super.getInputStream()) {
                    @Override
                    public void close() {
                        closed[0] = true;
                    }
                };
            }
        };
        runner.getSerialPath(part, base);
        assertTrue(closed[0]);

        // When DATADIR is set, the test is skipped here rather than failed.
        assumeTrue(System.getenv("DATADIR") == null);
        assertEquals(System.getProperty("user.dir") + "/data", runner.getDataDirectory());
    }
}
