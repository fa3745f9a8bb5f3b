package spry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import spry.input.DataRecord;
import spry.input.RecordSaver;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.reader.stdf.StdfReader;

/** Writes small STDF files and runs the programs' mains in a child JVM as a new user. */
public final class TestSupport {
	public static final File HOME = new File("target/test-home");

	public static final class Result {
		public final int code;
		public final String out;

		Result(int code, String out) {
			this.code = code;
			this.out = out;
		}
	}

	public static File write(File f, DataRecord... records) throws IOException {
		f.getParentFile().mkdirs();
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(f))) {
			RecordSaver saver = new RecordSaver(os);
			for (DataRecord r : records) {
				saver.processRecord(r, 0);
			}
			saver.finish();
		}
		return f;
	}

	/** Loads a file as the STDF tools do (they set the reader's key themselves). */
	public static RecordBasedDataStore load(File f) throws IOException {
		StdfReader.setApiKey(new BigInteger("000000000000000"));
		return DataStoreFactory.getInstance().loadDataFile(f);
	}

	public static Result run(Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "-Duser.home=" + HOME.getAbsolutePath(),
			"-Djava.util.prefs.userRoot=" + new File(HOME, "prefs").getAbsolutePath(), main.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().close();
		byte[] out = p.getInputStream().readAllBytes();
		p.waitFor(5, TimeUnit.MINUTES);
		return new Result(p.exitValue(), new String(out, StandardCharsets.UTF_8));
	}
}
