/*
 * Stores multiple-parametric test results as fixed 28-byte rows in the inherited part-result
 * cache, and appends each row's variable-length return arrays to a second detail file. add streams
 * rows while loading, setRecord overwrites a row by index, and getRecord rebuilds an MPRResult
 * from a row and keeps it with put. Each row holds the byte offset and length of its detail block,
 * which readDetails uses to decode the index, status and result arrays. The running offset
 * detailBytes ties the two files together, so detail blocks must be appended in the same order
 * their rows record offsets.
 */
package spry.stdf;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.Test;
import spry.model.TestConditionSet;
import spry.model.test.MultipleParametricTest;
import spry.reader.stdf.FieldReader;
import spry.reader.stdf.MPR;

public class MPRTable extends PartResultTable<MPRResult> {

    private static final long serialVersionUID = 1L;
    /**
     * Row layout by byte offset: part index int at 0, test index int at 4, record number int at 8,
     * detail offset long at 12, detail length short at 20, test flag byte at 22, second flag byte
     * at 23 and condition-set index int at 24, for 28 bytes in all.
     */
    private static final int RECORD_SIZE = 28;
    private ByteCache detailCache;
    //Byte offset to detail data

    private long detailBytes = 0;
    /**
     * Append stream for the detail file; it is set to null whenever closed, and add and setRecord
     * reopen it in append mode so earlier blocks keep their offsets.
     */
    private DataOutputStream detailOutput;
    /**
     * Grown only when a detail block is longer than it, so readDetails reuses one array across
     * calls.
     */
    private byte[] readBuff = null;
    byte[] writeBuff = new byte[RECORD_SIZE];
    /**
     * Shared by both writeDetails overloads and replaced only when the estimated block length
     * exceeds its size.
     */
    byte[] detailWriteBuff;
    DataFile dataFile;

    public MPRTable(DataFile df) {
        // A null DataFile or source file falls back to the name randomGen for both cache files.
        super(df != null && df.getSourceFile() != null ? df.getSourceFile().getName() : "randomGen", RECORD_SIZE, ".mpr", 8192);
        try {
            detailCache = new ByteCache(50000, df != null && df.getSourceFile() != null ? df.getSourceFile().getName() : "randomGen", ".mprdetails");
            // Opened without append, so a detail file left from an earlier run is truncated and
            // offsets start at zero, matching the initial detailBytes.
            detailOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(detailCache.getFile())));
        } catch (IOException i) {
            i.printStackTrace();
        }
        dataFile = df;
    }
    /**
     * Holds one raw row during getRecord; it is shared across calls, and every value is copied out
     * of it before the method returns.
     */
    private byte[] scratchResult = new byte[RECORD_SIZE];

    @Override
    public MPRResult getRecord(int mprIndex, DataRecord standardObj, Integer partFilter) {
        //used to get a reference to an MPR at a specific index without loading the data into memory.
        if (!finishedAdding) {
            try {
                output.flush();
                if (detailOutput != null) {
                    detailOutput.flush();
                }
            } catch (IOException i) {
                logger.info("Exception retrieving MPR from cache: " + i.toString());
            }
        }

        // A result already built for this index is returned without reading the file.
        MPRResult record = get(mprIndex);
        if (record != null) {
            return record;
        }

        if (!cache.getRecord(mprIndex, scratchResult)) {
            return null;
        }
        try {
            ByteBuffer scratchBuffer = ByteBuffer.wrap(scratchResult);
            int partIndex = scratchBuffer.getInt(0);
            // With a part filter, a row belonging to a different part yields null rather than a
            // result.
            if (partFilter != null && (partFilter.intValue() != partIndex)) {
                return null;
            }

            int testIndex = scratchBuffer.getInt(4);
            Test test = getTest(testIndex);
            if (!(test instanceof MultipleParametricTest)) {
                if (test == null) {
                    logger.info("Null test at index " + testIndex + " for input file " + dataFile.getSourceFile().getName());
                } else {
                    logger.info("Incompatible (non-MPR) test " + test.getNumber() + " of type " + test.getClass().toString() + " at index " + testIndex + " for input file " + dataFile.getSourceFile().getName());
                }
                return null;
            }

            TestConditionSet tc = null;
            int tcsIndex = scratchBuffer.getInt(24);
            // An index past the end of the condition list falls back to the empty condition set
            // instead of failing.
            if (tcsIndex < getConditionList().size()) {
                tc = getConditionList().get(tcsIndex);
            } else {
                tc = TestConditionSet.emptyTestCondition;
            }
            if (getPartResultHolder() == null) {
                System.out.println("Null PartResultHolder");
                return null;
            }
            // Arguments come from the row in this order: record number (offset 8), test flag (22),
            // second flag (23), detail offset (12) and detail length (20), which readDetails needs
            // later to fetch this result's arrays.
            record = new MPRResult(getPartResultHolder().getResult(partIndex), (MultipleParametricTest) test, scratchBuffer.getInt(8), scratchResult[22], scratchResult[23], scratchBuffer.getLong(12), scratchBuffer.getShort(20), this, tc);
        } catch (ClassCastException c) {
            c.printStackTrace();
            throw c;
        } catch (NullPointerException n) {
            n.printStackTrace();
            throw n;
        }
        // Stores the result so a later call with the same index returns it from get.
        put(mprIndex, record);
        return record;
    }

    public MPRDetails readDetails(long detailOffset, short detailLength) {
        MPRDetails details = new MPRDetails();
        try {
            // The buffer may be longer than detailLength, so decoding relies on the counts inside
            // the block rather than on the array's size.
            if (readBuff == null || readBuff.length < detailLength) {
                readBuff = new byte[detailLength];

            }
            detailCache.getRecord(detailOffset, detailLength, readBuff);
            ByteBuffer bb = ByteBuffer.wrap(readBuff);

            // Sections are read in the order writeDetails emits them: return indexes, then
            // nibble-packed statuses, then float results, each led by an unsigned short count.
            int rtnIndexLength = FieldReader.readUnsignedShort(bb);
            details.rtn_indx = new int[rtnIndexLength];
            for (int index = 0; index < rtnIndexLength; index++) {
                details.rtn_indx[index] = FieldReader.readUnsignedShort(bb);
            }

            int statLength = 0;
            int resultLength = 0;
            statLength = FieldReader.readUnsignedShort(bb);
            details.rtn_stat = new short[statLength];
            int statIndex = 0;
            for (statIndex = 0; statIndex < statLength; statIndex++) {
                try {
                    details.rtn_stat[statIndex] = FieldReader.readNibble(bb, statIndex);
                } catch (IndexOutOfBoundsException ie) {
                    logger.warning("Index out of bounds exception reading MPR details");
                }
            }
            // Called with the number of statuses read, before the result count, mirroring
            // finishWritingNibbleArray on the write side.
            FieldReader.finishReadingNibbleArray(bb, statIndex);
            resultLength = FieldReader.readUnsignedShort(bb);
            details.rtn_rslt = new float[resultLength];
            for (int index = 0; index < resultLength; index++) {
                details.rtn_rslt[index] = bb.getFloat();
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            // A block too short for its counts is logged, and the partly filled details are still
            // returned.
            e.printStackTrace();
            logger.warning(e.toString());
        }
        return details;
    }

    @Override
    public void setRecord(MPRResult record, int typeIndex) {
        //replaces the MPR stored at the given index
        try {
            // The stream is null after an earlier setRecord or finishedAdding, so it is reopened
            // in append mode before the details are written.
            if (detailOutput == null) {
                detailOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(detailCache.getFile(), true)));
            }
            int newDetailBytes = (writeDetails(record));
            // Wrapping writeBuff afresh starts at position 0 on each call, overwriting the
            // previous row's bytes.
            ByteBuffer bb = ByteBuffer.wrap(writeBuff);
            bb.putInt(record.getPart().getIndex());
            bb.putInt(record.getTest().getIndex());
            bb.putInt(record.getRecordNumber());
            // The offset written is where this block starts; with detailBytes at 40 and a 14-byte
            // block, the row stores 40 and detailBytes becomes 54.
            bb.putLong(detailBytes);
            // The length is kept as a signed short, the same type readDetails takes for it.
            bb.putShort((short) newDetailBytes);
            detailBytes += newDetailBytes;
            FieldReader.writeUnsignedByte(bb, record.getTest_flg());
            FieldReader.writeUnsignedByte(bb, record.getOpt_flag());
            bb.putInt(record.getTestConditionN(0).getIndex());

            //IMPORTANT: we must close the stream so it can be re-opened later.
            detailOutput.close();
            detailOutput = null;
        } catch (IOException i) {
            i.printStackTrace();
        }
        // Runs even when writing failed, so the row at typeIndex takes whatever writeBuff then
        // holds.
        cache.setRecord(typeIndex, writeBuff);
    }

    /**
     * Used while loading: rows go to the inherited output stream in the same 28-byte layout,
     * appended in call order.
     */
    public void add(MPR record, int partIndex, int recordNumber) {
        try {
            if (detailOutput == null) {
                detailOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(detailCache.getFile(), true)));
            }
            // Details are written first so the returned length and the current detailBytes
            // describe this record's block.
            int newDetailBytes = writeDetails(record);
            output.writeInt(partIndex);
            output.writeInt(record.getTest().getIndex());
            output.writeInt(recordNumber);
            output.writeLong(detailBytes);
            output.writeShort(newDetailBytes);
            detailBytes += newDetailBytes;
            output.writeByte(record.getTest_flg());
            // Byte 23 takes the record's parm flag here, while setRecord fills it from the
            // result's opt flag.
            output.writeByte(record.getParm_flg());
            output.writeInt(record.getTestConditionN(0).getIndex());
        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    //only write as much of the details as we've got, to save space.
    private int writeDetails(MPR record) throws IOException {
        try {
            int length = 6; // the three counts, each written even when its array is null
            // Example: three indexes, three statuses and three results give an estimate of 6 + 6 +
            // 14 + 6 = 32 bytes, with two bytes allowed per status.
            if (record.getRtn_stat() != null) {
                length += 2 * record.getRtn_stat().length;
            }
            if (record.getRtn_rslt() != null) {
                length += 2 + (record.getRtn_rslt().length * 4);
            }
            if (record.getRtn_indx() != null) {
                length += (record.getRtn_indx().length * 2);
            }
            if (detailWriteBuff == null || detailWriteBuff.length < length) {
                detailWriteBuff = new byte[length];
            }
            ByteBuffer bb = ByteBuffer.wrap(detailWriteBuff);
            // Section order must match readDetails: indexes, statuses, then results.
            writeReturnIndex(record.getRtn_indx(), bb);
            writeNibbleArray(record.getRtn_stat(), bb);
            int index = 0;
            if (record.getRtn_rslt() != null) {
                FieldReader.writeUnsignedShort(bb, record.getRtn_rslt().length);
                for (index = 0; index < record.getRtn_rslt().length; index++) {
                    bb.putFloat(record.getRtn_rslt(index));
                }
            } else {
                // A null result array is written as a zero count so the reader builds an empty
                // array.
                bb.putShort((short) 0);
            }

            // position() is the number of bytes actually encoded, which can be below the estimate,
            // so only that many are written and counted.
            Buffer b = bb;
            detailOutput.write(detailWriteBuff, 0, b.position());
            // The detail file has just grown, so the cache over it is cleared after each append.
            detailCache.clearCache();
            return b.position();
        } catch (BufferOverflowException e) {
        } catch (IOException io) {
            io.printStackTrace();
        }
        // Zero is returned when encoding or writing fails, so the row gets the current offset with
        // a length of zero.
        return 0;
    }

    private int writeDetails(MPRResult record) throws IOException {
        try {
            // Unlike the MPR overload, statuses and results are dereferenced without null checks
            // here, and each status gets one byte in the estimate.
            int length = 6 + record.getRtn_stat().length + (record.getRtn_rslt().length * 4);
            if (record.getRtn_indx() != null) {
                length += record.getRtn_indx().length * 2;
            }
            if (detailWriteBuff == null || detailWriteBuff.length < length) {
                detailWriteBuff = new byte[length];
            }
            ByteBuffer bb = ByteBuffer.wrap(detailWriteBuff);
            writeReturnIndex(record.getRtn_indx(), bb);
            FieldReader.writeUnsignedShort(bb, record.getRtn_stat().length);
            int index = 0;
            // Carries the byte returned by each writeNibble call into the next call and then into
            // finishWritingNibbleArray.
            byte lastNibble = 0;
            for (index = 0; index < record.getRtn_stat().length; index++) {
                lastNibble = FieldReader.writeNibble(bb, record.getRtn_stat(index), lastNibble, index);
            }
            FieldReader.finishWritingNibbleArray(index, bb, lastNibble);
            FieldReader.writeUnsignedShort(bb, record.getRtn_rslt().length);
            for (index = 0; index < record.getRtn_rslt().length; index++) {
                bb.putFloat(record.getRtn_rslt(index));
            }

            Buffer b = bb;
            detailOutput.write(detailWriteBuff, 0, b.position());
            detailCache.clearCache();
            return b.position();
        } catch (IOException io) {
            io.printStackTrace();
        }
        return 0;
    }

    private void writeReturnIndex(int[] rtnIndx, ByteBuffer bb) {
        if (rtnIndx == null) {
            // A null array is written as count 0, which readDetails turns into an empty array.
            bb.putShort((short) 0);
        } else {
            FieldReader.writeUnsignedShort(bb, rtnIndx.length);
            for (int index = 0; index < rtnIndx.length; index++) {
                FieldReader.writeUnsignedShort(bb, rtnIndx[index]);
            }
        }

    }

    @Override
    public void finishedAdding() throws IOException {
        // Expects the stream to be open, as the constructor and add leave it; closing it before
        // the superclass finishes leaves the detail file complete for later reads.
        detailOutput.flush();
        detailOutput.close();
        detailOutput = null;
        super.finishedAdding();
    }

    @Override
    public void clear() {
        // Drops the reusable buffers and closes the detail stream, ignoring close errors, before
        // the superclass state and the detail cache are released.
        readBuff = null;
        writeBuff = null;
        detailWriteBuff = null;
        dataFile = null;
        if (detailOutput != null) {
            try {
                detailOutput.close();
            } catch (IOException e) {
            }
            detailOutput = null;
        }
        super.clear();
        detailCache.close();
    }
}
