/*
 * Stand-in for the app's native FFmpeg library (libffmpeg): runs Debian's ffmpeg or
 * ffprobe binary as a process, hands each output line to a listener (progress) and
 * can be cancelled. The real work is done by those programs.
 */
package libffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FFmpegRunner {

    public interface LineListener {
        void onLine(String line);
    }

    private volatile Process process;
    private volatile boolean cancelled;

    /**
     * Runs the command (program name first); stdout and stderr are read together. A zero exit
     * code gives commandResult 1, anything else a value <= 0. The message is the whole output.
     */
    public CommandResult execute(LineListener listener, String... command) {
        StringBuilder out = new StringBuilder();
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            if (cancelled) {
                process.destroy();
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append('\n');
                    if (listener != null) {
                        listener.onLine(line);
                    }
                }
            }
            int code = process.waitFor();
            return new CommandResult(code == 0 && !cancelled ? 1 : -Math.abs(code), out.toString().trim());
        } catch (IOException | InterruptedException e) {
            return new CommandResult(-1, e.getMessage());
        }
    }

    /** Ends the running command; its result then counts as failed. */
    public void cancel() {
        cancelled = true;
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }
}
