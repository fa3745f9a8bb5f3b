package spry;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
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
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

import spry.input.DataRecord;
import spry.input.RecordSaver;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.reader.stdf.FAR;
import spry.reader.stdf.HBR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PCR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfReader;
import spry.ui.QuickEditApp;

/** Writes small STDF files and runs the programs' mains in a child JVM as a new user. */
public final class TestSupport {
	/**
	 * Every child JVM uses this home and preferences root, so settings saved by one run are seen
	 * by the next.
	 */
	public static final File HOME = new File("target/test-home");

	public static final class Result {
		public final int code;
		public final String out;

		Result(int code, String out) {
			this.code = code;
			this.out = out;
		}
	}

	/** Three parts of one test on sites 1 and 2; summaries only when asked. */
	public static DataRecord[] records(boolean summaries) {
		MIR mir = new MIR();
		mir.setLot_id("L1");
		mir.setJob_nam("PROG");
		List<DataRecord> list = new ArrayList<>(List.of(new FAR(), mir));
		// The second part, on site 2, is the failing one. It has result 2.5 above the high limit
		// of 2.0, flags 0x80 and 0x08, hard bin 2 and soft bin 5.
		float[] results = { 1.5f, 2.5f, 2.0f };
		for (int i = 0; i < 3; i++) {
			short site = (short) (i == 1 ? 2 : 1);
			PIR pir = new PIR();
			pir.setHead_num((short) 1);
			pir.setSite_num(site);
			PTR ptr = new PTR();
			ptr.setTest_num(100);
			ptr.setHead_num((short) 1);
			ptr.setSite_num(site);
			ptr.setResult(results[i]);
			ptr.setTest_flg((short) (i == 1 ? 0x80 : 0));
			ptr.setTest_txt("VDD");
			ptr.setParm_flg((short) 0x80);
			ptr.setOpt_flag((short) 0x0E);
			ptr.setRes_scal((short) 3);
			ptr.setLo_limit(1.0f);
			ptr.setHi_limit(2.0f);
			ptr.setUnits("V");
			PRR prr = new PRR();
			prr.setHead_num((short) 1);
			prr.setSite_num(site);
			prr.setNum_test(1);
			prr.setPart_flg((short) (i == 1 ? 0x08 : 0));
			prr.setHard_bin(i == 1 ? 2 : 1);
			prr.setSoft_bin(i == 1 ? 5 : 1);
			prr.setPart_id(String.valueOf(i + 1));
			list.addAll(List.of(pir, ptr, prr));
		}
		if (summaries) {
			for (int bin : new int[] { 1, 2 }) {
				HBR hbr = new HBR();
				// Head 255 marks these STDF records as summaries over all heads.
				hbr.setHead_num((short) 255);
				hbr.setHbin_num(bin);
				// Counts match the parts: two in bin 1 pass, one in bin 2 fails, and three in all.
				hbr.setHbin_cnt(bin == 1 ? 2 : 1);
				hbr.setHbin_pf(bin == 1 ? "P" : "F");
				list.add(hbr);
			}
			PCR pcr = new PCR();
			pcr.setHead_num((short) 255);
			pcr.setPart_cnt(3);
			list.add(pcr);
		}
		list.add(new MRR());
		return list.toArray(new DataRecord[0]);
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
		// Closing the child's input means a main reading it sees end of input instead of waiting.
		p.getOutputStream().close();
		// Output is read before waiting, so the child never blocks on a full pipe. This returns
		// when the child closes its output.
		byte[] out = p.getInputStream().readAllBytes();
		// If the child still runs after five minutes, exitValue throws
		// IllegalThreadStateException.
		p.waitFor(5, TimeUnit.MINUTES);
		return new Result(p.exitValue(), new String(out, StandardCharsets.UTF_8));
	}

	/** Starts a main (a watcher, say) in a child JVM as a new user, in folder dir, its output going to file out. */
	public static Process start(File dir, File out, Class<?> main, String... args) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "-Duser.home=" + HOME.getAbsolutePath(),
			"-Djava.util.prefs.userRoot=" + new File(HOME, "prefs").getAbsolutePath(), main.getName()));
		cmd.addAll(List.of(args));
		// Output goes to a file, so a long running child never blocks on an unread pipe. Callers
		// read the file.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		p.getOutputStream().close();
		return p;
	}

	/** c and the components of the type inside it (a menu's items too), depth first. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> find(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c)) {
			found.add((T) c);
		}
		// A menu's items sit in its popup, not in getComponents, so getMenuComponents is used.
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) {
			found.addAll(find(child, type));
		}
		return found;
	}

	/** Starts QuickEdit in this JVM unless its window is showing already, and waits for its window. */
	public static void startQuickEdit() throws Exception {
		// Tests share this JVM, so main runs only once while the window is showing.
		if (!Stream.of(Frame.getFrames()).anyMatch(f -> f.isShowing() && f.getTitle().startsWith("QuickEdit by"))) {
			QuickEditApp.main(new String[0]);
		}
		// Waits at most 300 × 100 ms, which is 30 s, and then returns even if the window is not
		// showing.
		for (int i = 0; i < 300 && !QuickEditApp.getInstance().getFrame().isShowing(); i++) {
			Thread.sleep(100);
		}
	}

	public static AbstractButton button(Container c, String text) {
		// Throws NoSuchElementException when no button has exactly this text.
		return find(c, AbstractButton.class).stream().filter(x -> text.equals(x.getText())).findFirst().get();
	}
}
