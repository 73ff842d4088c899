package com.valvorio.mobileoptimizerlite;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs shell commands and hands back what they print.
 */
public class ShellUtils {

    /**
     * Runs cmd as a process and returns its standard output, a line each. Returns null when the
     * process cannot start or exits non-zero. Error output is discarded.
     */
    public static ArrayList<String> runCommand(String[] cmd) {
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder.redirectError(new File("/dev/null"));
            Process process = builder.start();
            ArrayList<String> output = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
            }
            reader.close();
            if (process.waitFor() != 0) {
                return null;
            }
            return output;
        } catch (Exception e) {
            return null;
        }
    }
}
