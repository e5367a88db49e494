package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Reuses one buffer and one stream across records, so reading many records allocates little.
 */
public final class RecordReader {
	private RecordStore store;
	private byte[] buffer;
	private int recordSize;
	private DataInputStream input;

	public RecordReader(RecordStore store) {
		this(store, 100);
	}

	private RecordReader(RecordStore store, int initialSize) {
		this.store = store;
		this.buffer = new byte[initialSize];
		this.input = new DataInputStream(new ByteArrayInputStream(buffer));
		this.recordSize = -1;
	}

	public final byte[] readRecord(int recordId)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException, IOException {
		// The buffer only grows, with 40 spare bytes, so a 150-byte record read into the 100-byte
		// buffer gives 190. Bytes past the record size keep older data.
		this.recordSize = this.store.getRecordSize(recordId);
		if (this.recordSize > this.buffer.length) {
			this.buffer = new byte[recordSize + 40];
			this.input = new DataInputStream(new ByteArrayInputStream(buffer));
		}
		this.store.getRecord(recordId, buffer, 0);
		// Rewinds to the buffer start so the typed reads begin at the new record.
		this.input.reset();
		// This is the shared buffer, and the next call overwrites it.
		return buffer;
	}

	public final boolean readBoolean() throws IOException {
		return this.input.readBoolean();
	}

	public final int readInt() throws IOException {
		return this.input.readInt();
	}

	public final String readUTF() throws IOException {
		return this.input.readUTF();
	}
}
