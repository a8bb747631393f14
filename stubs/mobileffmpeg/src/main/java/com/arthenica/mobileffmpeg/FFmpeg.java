// Stand-in for mobile-ffmpeg's FFmpeg: runs Debian's ffmpeg (no shell) with the given arguments, waits for it and returns
// its exit code (0 = success); every line it writes goes to Config's log callback with its level. cancel() stops the
// running ffmpeg, whose execute then returns 255. A command string is split on spaces, with '...' and "..." grouping
// (quotes removed).
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {

    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private static final Pattern LEVEL_PREFIX = Pattern.compile("^\\[(quiet|panic|fatal|error|warning|info|verbose|debug|trace)\\] ");
    private static final Set<Process> running = Collections.newSetFromMap(new ConcurrentHashMap<Process, Boolean>());
    private static final Set<Process> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<Process, Boolean>());

    public static int execute(String command) {
        return execute(parseArguments(command));
    }

    public static int execute(String[] arguments) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin", "-loglevel", "level+info"));
        cmd.addAll(Arrays.asList(arguments));
        Process process;
        try {
            // The stub starts an ffmpeg program found through the PATH as a child process, with
            // stderr merged into stdout, so it fails where no such program is installed, whereas
            // mobile-ffmpeg runs its own bundled native ffmpeg inside the app's process.
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            Config.log(Level.AV_LOG_ERROR, "cannot run ffmpeg: " + e.getMessage());
            return 1;
        }
        running.add(process);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n' || c == '\r') {
                    emit(line);
                } else {
                    line.append((char) c);
                }
            }
            emit(line);
            int rc = process.waitFor();
            return cancelled.remove(process) ? RETURN_CODE_CANCEL : rc;
        } catch (IOException | InterruptedException e) {
            process.destroy();
            cancelled.remove(process);
            return RETURN_CODE_CANCEL;
        } finally {
            running.remove(process);
        }
    }

    private static void emit(StringBuilder line) {
        if (line.length() == 0) return;
        String text = line.toString();
        line.setLength(0);
        Matcher m = LEVEL_PREFIX.matcher(text);
        if (m.find()) {
            Config.log(Level.fromPrefix(m.group(1)), text.substring(m.end()));
        } else {
            Config.log(Level.AV_LOG_INFO, text);
        }
    }

    /** Stops the running ffmpeg. */
    public static void cancel() {
        for (Process process : running) {
            cancelled.add(process);
            process.destroy();
        }
    }

    /** Splits on spaces; single or double quotes group a part with its spaces and are removed. */
    static String[] parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArg = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0;
                else current.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArg = true;
            } else if (c == ' ') {
                if (inArg) {
                    args.add(current.toString());
                    current.setLength(0);
                    inArg = false;
                }
            } else {
                current.append(c);
                inArg = true;
            }
        }
        if (inArg) args.add(current.toString());
        return args.toArray(new String[0]);
    }
}
