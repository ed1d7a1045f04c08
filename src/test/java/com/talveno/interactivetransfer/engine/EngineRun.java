package com.talveno.interactivetransfer.engine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class (TransferEngine by default) as a child JVM on the test classpath, as the
 * README's start command does, and keeps its exit code and output.
 */
class EngineRun {
    final int exit;
    final String out, err;

    private EngineRun(int exit, String out, String err) {
        this.exit = exit;
        this.out = out;
        this.err = err;
    }

    static EngineRun main(Path dir, String mainClass, String... args) throws Exception {
        return main(dir, new String[0], mainClass, args);
    }

    /** As main(dir, mainClass, args), the child JVM started with these options (-Dname=value). */
    static EngineRun main(Path dir, String[] jvmOptions, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Djava.io.tmpdir=" + dir);
        for (String option : jvmOptions)
            command.add(option);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        for (String arg : args)
            command.add(arg);
        File out = Files.createTempFile(dir, "out", ".txt").toFile();
        File err = Files.createTempFile(dir, "err", ".txt").toFile();
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(out).redirectError(err).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            throw new AssertionError(mainClass + " did not end: " + Files.readString(err.toPath()));
        }
        return new EngineRun(process.exitValue(), Files.readString(out.toPath()), Files.readString(err.toPath()));
    }

    /** TransferEngine with a settings file made of the given lines (keys without their prefix). */
    static EngineRun engine(Path dir, String settings, String... options) throws Exception {
        return engine(dir, new String[0], settings, options);
    }

    /** As engine(dir, settings, options), the child JVM started with these options (-Dname=value). */
    static EngineRun engine(Path dir, String[] jvmOptions, String settings, String... options) throws Exception {
        Path file = Files.createTempFile(dir, "settings", ".properties");
        Files.writeString(file, settings(settings));
        String[] args = new String[options.length + 1];
        args[0] = file.toString();
        System.arraycopy(options, 0, args, 1, options.length);
        return main(dir, jvmOptions, TransferEngine.class.getName(), args);
    }

    /** Prefixes each key=value line with com.talveno.interactivetransfer.engine. */
    static String settings(String lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines.split("\n"))
            text.append("com.talveno.interactivetransfer.engine.").append(line).append('\n');
        return text.toString();
    }

    /** The value printed after "label:" in the summary. */
    String summary(String label) {
        for (String line : out.split("[\r\n]"))
            if (line.contains(label + ":"))
                return line.substring(line.indexOf(':') + 1).trim();
        throw new AssertionError("No " + label + " in: " + out + err);
    }

    @Override
    public String toString() {
        return "exit " + exit + "\n" + out + "\n" + err;
    }
}
