/*
 * Runs the FindSecurityBugs plugin of SpotBugs over a directory of classes and writes an XML
 * report with messages. It also resolves a data directory and turns an uploaded serial into an
 * .xml path under a given directory. Constructing the class calls doProgram, which passes only the
 * temp directory and output path to the static runner; the uploaded parts are not read there.
 */
package edu.vt.findsecuritybugsrunner;

import edu.umd.cs.findbugs.CheckBcel;
import edu.umd.cs.findbugs.FindBugs;
import edu.umd.cs.findbugs.FindBugs2;
import edu.umd.cs.findbugs.TextUICommandLine;
import edu.umd.cs.findbugs.Version;

import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

public class FindsecuritybugsRunner {


    public FindsecuritybugsRunner(Part filePart, Part customPart, Part customPartId, String tempDirectoryPath, String outputFilePath) throws IOException {
        doProgram(filePart, customPart, customPartId, tempDirectoryPath, outputFilePath);
    }

    /**
     * Any exception from the scan is printed, not thrown, so callers cannot tell a failed scan
     * from a finished one.
     */
    public void doProgram(Part filePart, Part customPart, Part customPartId,
                          String tempDirectoryPath, String outputFilePath ) {
        try {
            runFindSecurityBugs(tempDirectoryPath, outputFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public static void runFindSecurityBugs(String directory, String outputPath) {
        // Plugin and include files are expected next to this class's code source
        String targetString = FindsecuritybugsRunner.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        int lastFileSeparatorIndex = targetString.lastIndexOf(System.getProperty("file.separator"));
        // Cutting at the last separator leaves the folder holding the class location, e.g.
        // /app/lib/runner.jar becomes /app/lib.
        targetString = targetString.substring(0, lastFileSeparatorIndex);
        String pluginString = "-pluginList";
        System.out.println("Target string is " + targetString);
        String pluginPath = String.join(System.getProperty("file.separator"), Arrays.asList(targetString, "findsecbugs-plugin-1.12.0.jar"));
        String includeString = "-include";
        String includePath = String.join(System.getProperty("file.separator"), Arrays.asList(targetString, "include.xml"));
        String outputTypeString = "-xml:withMessages="+outputPath;
        System.out.println("Plugin path is " + pluginPath);
        System.out.println("Include path is " + includePath);
        // Only high-priority findings are reported, and the scanned directory comes after all
        // options.
        String args[] = {pluginString, pluginPath, includeString, includePath, "-high", outputTypeString, directory};
        // A failed CheckBcel check ends the whole JVM with status 1, not just this scan.
        if (!CheckBcel.check()) {
            System.exit(1);
        }
        ExecutorService service = new CurrentThreadExecutorService();
        try (var findBugs = new FindBugs2(service)) {
            final var commandLine = new TextUICommandLine();
            FindBugs.processCommandLine(commandLine, args, findBugs);
            final boolean justPrintConfiguration = commandLine.justPrintConfiguration();
            // When SpotBugs parses a print flag, it prints the version or configuration and no
            // analysis runs.
            if (justPrintConfiguration || commandLine.justPrintVersion()) {
                Version.printVersion(justPrintConfiguration);
                return;
            }
            FindBugs.runMain(findBugs, commandLine);
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // The executor is shut down whether the scan finishes, returns early or throws.
            service.shutdown();
        }

    }

    public String getDataDirectory() {
        // DATADIR wins; otherwise the working directory plus /data is used, e.g. /srv/app/data.
        String filePath = System.getenv("DATADIR");
        if (filePath == null) {
            filePath = System.getProperty("user.dir") + "/data";
        }
        return filePath;
    }

    public String getSerialPath(Part part, String currentPath) throws IOException {
        byte[] bytes = new byte[1024];
        int numBytesRead;
        // The stream is closed on both the normal and the exception path
        try (InputStream in = part.getInputStream()) {
            // Only one read call is made, so the serial comes from at most the first 1024 bytes it
            // returns.
            numBytesRead = in.read(bytes);
        }
        if (numBytesRead == -1) {
            throw new IOException();
        }
        // The serial ends at the first zero byte or at the end of the data read
        StringBuilder serial = new StringBuilder();
        int count = 0;
        while (count < numBytesRead && bytes[count] != 0) {
            // Each byte becomes a char one to one, with no character-set decoding.
            serial.append((char) bytes[count]);
            count++;
        }
        Path base = Paths.get(currentPath + "/").toAbsolutePath().normalize();
        currentPath = currentPath.concat("/" + serial);
        currentPath = currentPath.concat(".xml");
        Path target = Paths.get(currentPath).toAbsolutePath().normalize();
        // Normalizing both paths rejects serials that climb out: with currentPath data, serial
        // ../x gives data/../x.xml, which normalizes outside data and fails, while abc gives
        // data/abc.xml.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid serial");
        }
        return currentPath;
    }

}
