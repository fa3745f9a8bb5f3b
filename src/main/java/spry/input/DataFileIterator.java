/*
 * Opens a data file on construction and hands out its STDF input streams one at a time, each
 * paired with the DataFile naming where it came from. A zip file yields one stream per selected
 * STDF entry, opened in next() from the still-open ZipFile. A non-zip source yields the single
 * stream the constructor opened. close() releases what the iterator still holds, and for a zip
 * this also ends the entry streams, so they must be read first.
 */
package spry.input;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import spry.model.DataStoreFactory;
import spry.util.FileUtils;
import spry.util.Pair;

/**
 * Gives the STDF streams of a data file: one for a plain or gzipped file,
 * one per STDF entry for a zip file. Each stream is closed by the caller.
 */
public class DataFileIterator implements Iterator<Pair<DataFile, InputStream>>, Closeable {

	private DataFile dataFile;
	private ZipFile zipFile = null;
	private List<ZipEntry> entries = ImmutableList.of();
	private int entryIndex = 0;
	private InputStream singleStream = null;

	public DataFileIterator(DataFile df) throws IOException {
		this.dataFile = df;
		File source = df.getSourceFile();
		if (source != null && "zip".equalsIgnoreCase(Files.getFileExtension(source.getName()))) {
			zipFile = new ZipFile(source);
			List<ZipEntry> stdfEntries = FileUtils.getZipStdfEntries(zipFile);
			if (stdfEntries != null) {
				ZipEntry named = df.getStdfFile() == null ? null : zipFile.getEntry(df.getStdfFile());
				// When the DataFile names an entry that is one of the zip's STDF entries, only
				// that entry is read. Otherwise, including a missing or unknown name, all STDF
				// entries are read, and a null list from FileUtils leaves none.
				entries = named != null && stdfEntries.contains(named) ? ImmutableList.of(named) : stdfEntries;
			}
		} else if (source != null) {
			singleStream = DataStoreFactory.openStream(source);
		}
	}

	@Override
	public boolean hasNext() {
		return singleStream != null || entryIndex < entries.size();
	}

	@Override
	public Pair<DataFile, InputStream> next() {
		if (singleStream != null) {
			InputStream is = singleStream;
			// Clearing the field passes the stream to the caller: hasNext turns false, and close()
			// no longer closes it.
			singleStream = null;
			return new Pair<>(dataFile, is);
		}
		if (entryIndex >= entries.size()) {
			throw new NoSuchElementException();
		}
		ZipEntry entry = entries.get(entryIndex++);
		try {
			InputStream is = zipFile.getInputStream(entry);
			String suffix = Files.getFileExtension(entry.getName());
			// Entries compressed inside the zip are recognised only by a gz or stdgz suffix; any
			// other entry is read as is.
			if (suffix.equalsIgnoreCase("gz") || suffix.equalsIgnoreCase("stdgz")) {
				is = new GZIPInputStream(is);
			}
			return new Pair<>(new DataFile(dataFile.getSourceFile(), entry.getName()),
				new BufferedInputStream(is));
		} catch (IOException io) {
			// Iterator.next cannot throw a checked exception, so the I/O failure is wrapped.
			throw new UncheckedIOException(io);
		}
	}

	@Override
	public void close() throws IOException {
		if (singleStream != null) {
			singleStream.close();
			singleStream = null;
		}
		if (zipFile != null) {
			zipFile.close();
			zipFile = null;
		}
	}
}
