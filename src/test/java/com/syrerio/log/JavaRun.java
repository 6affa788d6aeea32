package com.syrerio.log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in a new JVM on the test class path, as a user starts it, and keeps its exit
 * status, standard output and standard error.
 */
public final class JavaRun {
    public final int status;
    public final String out;
    public final String err;

    private JavaRun(int status, String out, String err) {
        this.status = status;
        this.out = out;
        this.err = err;
    }

    /** jvmOptions such as "-DSHOWTITLE=false" go before the class name. */
    public static JavaRun run(File dir, List<String> jvmOptions, String mainClass, String... args)
            throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(jvmOptions);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        File errFile = File.createTempFile("err", ".txt");
        Process p = new ProcessBuilder(command).directory(dir)
            .redirectError(errFile).start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("no end within 60 s: " + command);
        }
        String err = new String(java.nio.file.Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
        errFile.delete();
        return new JavaRun(p.exitValue(), out, err);
    }
}
