package spry.reader.stdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import spry.input.DataRecord;
import spry.input.SaveInfo;
import spry.model.test.ParametricTest;
import spry.model.util.BitArray;

/** Records through the registry: bytes -> record -> bytes, and the flags the model reads. */
class StdfRecordsTest {

	static byte[] write(DataRecord r) {
		// 70000 is more than any record. The STDF length field is two bytes, so a body is at most
		// 65535 bytes.
		ByteBuffer bb = ByteBuffer.allocate(70000).order(ByteOrder.LITTLE_ENDIAN);
		r.writeRecord(new SaveInfo(), bb);
		return Arrays.copyOf(bb.array(), bb.position());
	}

	/** Reads a record body (after the type bytes) through the registry and writes it again. */
	static byte[] again(byte[] written) throws Exception {
		// The written bytes start with the type and subtype. & 0xFF reads them unsigned.
		DataRecord r = (DataRecord) StdfRecordTypes.getTypeClass((short) (written[0] & 0xFF), (short) (written[1] & 0xFF))
			.getDeclaredConstructor().newInstance();
		r.readRecord(ByteBuffer.wrap(Arrays.copyOfRange(written, 2, written.length)).order(ByteOrder.LITTLE_ENDIAN));
		return write(r);
	}

	@Test
	void everyFamilyRoundTripsWithArraysAndMissingOptionalFields() throws Exception {
		MIR mir = new MIR();
		mir.setLot_id("LOT");
		mir.setJob_nam("JOB");
		SDR sdr = new SDR();
		sdr.setSite_num(new short[] { 1, 2, 3 });
		sdr.setHand_id("H1");
		HBR hbr = new HBR();
		hbr.setHbin_num(7);
		hbr.setHbin_cnt(12);
		hbr.setHbin_pf("F");
		PRR prr = new PRR();
		prr.setPart_id("P1");
		// 16 bits held in two bytes.
		prr.setPart_fix(new BitArray(new byte[] { 5, 1 }, 16));
		PTR ptr = new PTR();
		ptr.setTest_num(5);
		ptr.setResult(1.25f);
		ptr.setTest_txt("T");
		ptr.setUnits("A");
		MPR mpr = new MPR();
		mpr.setTest_num(6);
		mpr.setRtn_stat(new short[] { 1, 2, 3 });
		mpr.setRtn_rslt(new float[] { 1f, 2f, 3f });
		mpr.setRtn_indx(new int[] { 10, 11, 12 });
		FTR ftr = new FTR();
		ftr.setTest_num(7);
		ftr.setRtn_indx(new int[] { 4, 5 });
		ftr.setRtn_stat(new short[] { 1, 9 });
		ftr.setFail_pin(new BitArray(new byte[] { 3 }, 8));
		PLR plr = new PLR();
		plr.setGrp_indx(new int[] { 1, 2 });
		plr.setGrp_mode(new int[] { 0, 1 });
		plr.setGrp_radx(new short[] { 2, 10 });
		plr.setPgm_char(new String[] { "A", "B" });
		DTR dtr = new DTR();
		dtr.setText_dat("COND: VDD=1.2");
		for (DataRecord r : List.of(new FAR(), mir, sdr, hbr, new PIR(), prr, ptr, mpr, ftr, plr, dtr, new MRR())) {
			byte[] bytes = write(r);
			assertArrayEquals(bytes, again(bytes), r.getRecordType());
		}
		// only the required fields: the optional ones stay missing when written back
		byte[] shortPtr = Arrays.copyOf(write(ptr), 2 + 12);
		assertArrayEquals(shortPtr, again(shortPtr));
		// Two type bytes plus FTR's 7 required bytes: test_num 4, head 1, site 1, test_flg 1.
		byte[] shortFtr = Arrays.copyOf(write(ftr), 2 + 7);
		assertArrayEquals(shortFtr, again(shortFtr));
	}

	@Test
	void gdrBitFieldHasABitCountAndTheNextFieldFollows() throws Exception {
		// GDR: two fields, D*n of 16 bits (2 bytes), then C*n "A"
		byte[] gdr = { 50, 10, 2, 0, 12, 16, 0, 5, 1, 10, 1, 'A' };
		assertArrayEquals(gdr, again(gdr));
	}

	@Test
	void ptrWithNoLowLimitFlagGivesATestWithoutLowLimit() {
		PTR ptr = new PTR();
		ptr.setLo_limit(1f);
		ptr.setHi_limit(2f);
		// 0x4E has bit 6 (0x40) set, the STDF flag for no low limit.
		ptr.setOpt_flag((short) 0x4E); // no low limit
		ParametricTest t = new ParametricTest(ptr);
		// The flag wins over the lo_limit of 1 that was set.
		assertNull(t.getLowLimit());
		assertEquals(2f, t.getHighLimit());
	}
}
