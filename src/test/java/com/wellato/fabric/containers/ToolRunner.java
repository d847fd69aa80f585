package com.wellato.fabric.containers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs a main class in a forked JVM on the test class path, as the tools' users run them.
 */
public final class ToolRunner {

    public static final class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        public String lastLine() {
            String[] lines = output.trim().split("\\R");
            return lines[lines.length - 1];
        }
    }

    /**
     * Starts the main class with stderr merged into stdout; the caller reads its output and ends it.
     */
    public static Process start(Map<String, String> env, String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().keySet().removeIf(name -> name.startsWith("DB_"));
        builder.environment().putAll(env);
        builder.redirectErrorStream(true);
        return builder.start();
    }

    /**
     * Runs the main class to its end and returns its exit code and output.
     */
    public static Result run(Map<String, String> env, String mainClass, String... args) throws Exception {
        Process process = start(env, mainClass, args);
        process.getOutputStream().close();
        byte[] out = process.getInputStream().readAllBytes();
        return new Result(process.waitFor(), new String(out, StandardCharsets.UTF_8));
    }

    private ToolRunner() {
        // to prevent initialization
    }
}
