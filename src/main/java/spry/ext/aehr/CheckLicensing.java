package spry.ext.aehr;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class CheckLicensing {
    private static final String DEFAULT_LICENSE_PATH = "/home/op/AehrSystemFeatureLicenses";
    private static final String CHECK_LICENSING_EXE = "/home/local/abts_sw/current/check_licensing_current";
    private static final long CHECK_TIMEOUT_SECONDS = 15;

    public CheckLicensing() {
    }

    public CheckLicensing(String licensePath) {
    }

    public String getLicensePath() {
        return DEFAULT_LICENSE_PATH;
    }

    /**
     * Returns true only when the checker exits with status 0 within the timeout. A blank option, a
     * timeout, a failed start or an interrupt all give false.
     */
    public boolean isOptionEnable(String licensingOption) {
        if (licensingOption == null || licensingOption.trim().isEmpty()) {
            return false;
        }

        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(CHECK_LICENSING_EXE, licensingOption);
            pb.redirectErrorStream(true);
            process = pb.start();
            // Closing stdin gives the checker end-of-file at once if it reads input.
            process.getOutputStream().close();

            // Drain the merged output so the child cannot block on a full OS buffer.
            drainOutput(process);

            // drainOutput returns only at end of stream, so this timeout counts only from then.
            if (!process.waitFor(CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return false;
            }

            int status = process.exitValue();
            if (status == 0) {
                return true;
            } else {
                return false;
            }
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
        } catch (InterruptedException iee) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
            System.out.println(iee.getMessage());
        }
        return false;
    }

    private void drainOutput(Process process) throws IOException {
        InputStream out = process.getInputStream();
        try {
            byte[] buf = new byte[4096];
            while (out.read(buf) != -1) {
                // discard
            }
        } finally {
            try { out.close(); } catch (IOException ignore) { }
        }
    }
}
