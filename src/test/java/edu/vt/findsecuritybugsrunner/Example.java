package edu.vt.findsecuritybugsrunner;

import jakarta.servlet.http.Part;
import org.springframework.mock.web.MockPart;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

// Does the servlet's part: java Example <folder of compiled classes> <serial>
public class Example {

    public static void main(String[] args) throws Exception {
        Part serialPart = new MockPart("serial", args[1].getBytes(StandardCharsets.UTF_8));
        // The constructor already writes the report, before a runner exists to name it, so it goes
        // to a temporary file and is moved.
        Path report = Files.createTempFile("report", ".xml");
        // The runner reads no part but the serial, and that only through getSerialPath
        FindsecuritybugsRunner runner = analyse(args[0], report.toString());
        Path kept = Paths.get(runner.getSerialPath(serialPart, runner.getDataDirectory()));
        Files.createDirectories(kept.getParent());
        // Rerunning with the same serial replaces the earlier report.
        Files.move(report, kept, StandardCopyOption.REPLACE_EXISTING);
        System.out.println(kept);
    }

    static FindsecuritybugsRunner analyse(String folder, String reportPath) throws Exception {
        return new FindsecuritybugsRunner(null, null, null, folder, reportPath);
    }
}
