package spry.stdf;

import java.io.IOException;

public class ByteCache extends FixedRecordCache {
    /**
     * Constructor; create a cache of bytes of given size
     * @param numElementsToAllocate Amount of RAM (bytes)
     * @param sourceFileName Name of the source STDF file
     * @param cacheName Name of the cache
     * @throws IOException if the cache cannot be set up
     */
    public ByteCache(
            final int numElementsToAllocate,
            final String sourceFileName,
            final String cacheName) throws IOException {
        super(1, numElementsToAllocate, sourceFileName, cacheName, true);
    }
    /**
     * Populate a buffer with a record of bytes from the cache
     *
     * The algorithm is:
     * 1. If the record is not in the current cached range, retrieve it from the file.
     *    Throw an error if the record is too long to fit into the cache
     * 2. Copy the record into the destination buffer using arraycopy
     *
     * @param recordIndex index in source file of the first byte to be retrieved
     * @param recordLength number of bytes to retrieve
     * @param dest buffer receiving the record
     * @return True if successful, False otherwise
     */
    public boolean getRecord(
            final long recordIndex,
            final int recordLength,
            final byte[] dest) {

        // Checked before any retrieval, so a record longer than the whole cache throws instead of
        // returning false.
        if (recordLength > cache.length){
            throw new ArrayIndexOutOfBoundsException(
                    "Record of length " + recordLength + " at offset " + recordIndex +
                    " too large for cache of size " + cache.length);
        }

        //Test for record in cache
        int cacheIndex = getRecordIndexInCache(recordIndex, recordLength);
        // The record could not be brought into the cache; dest is left untouched.
        if (cacheIndex == -1) { return false; }

        //Transfer record from cache to destination buffer
        try {
            // dest must hold at least recordLength bytes, or this throws.
            System.arraycopy(cache, cacheIndex, dest, 0, recordLength);
        } catch(ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
        return true;
    }
    /**
     * Test whether a record is in the cached range of the file partition.
     * If not, attempt to cache its range.
     * @param recordIndex Index of first byte of the record
     * @param recordLength Length of the record in bytes
     * @return  The index in the cache of the requested record; -1 if not found
     */
    protected int getRecordIndexInCache(final long recordIndex, final int recordLength){
        boolean retrieved = true;
        //Test for out of range
        if (firstIndexCached > recordIndex
                || lastIndexCached < recordIndex + recordLength - 1){
            // Refetch unless both the first byte and the last byte (recordIndex + recordLength -
            // 1) are already cached. With 100..199 cached, a 60-byte record at 150 ends at 209, so
            // it is refetched.
            retrieved = retrieveData(recordIndex, recordIndex, recordLength);
        }
        if (retrieved == true && recordIndex >= firstIndexCached && recordIndex <= lastIndexCached){
            // Offset from the start of the cached range, e.g. record 1024 with firstIndexCached
            // 1000 gives 24.
            return (int) (recordIndex - firstIndexCached);
        }
        return -1;
    }
}
