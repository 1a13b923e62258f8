package com.pelladex.intview.commons.as400;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.pelladex.intview.enums.OperationBufferType;
import com.pelladex.intview.exceptions.DataException;

class AS400GenericBufferTest {

	/**
	 * The header is 1 + 10 + 21 bytes of text, then the 4-digit packed number in 3 bytes, then 10
	 * more: 45 bytes in all.
	 */
	static byte[] header(String op, String file, String record, int rrn, String lib) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new AS400Text(1).toBytes(op));
		out.write(new AS400Text(10).toBytes(file));
		out.write(new AS400Text(21).toBytes(record));
		out.write(new AS400PackedDecimal(4, 0).toBytes(new BigDecimal(rrn)));
		out.write(new AS400Text(10).toBytes(lib));
		return out.toByteArray();
	}

	@Test
	void readsHostHeaderAndRecordData() throws Exception {
		byte[] head = header("W", "CLIENTI", "CLIENTIR", 12, "PELLALIB");
		assertEquals(45, head.length);
		// Everything after byte 45 is record data.
		byte[] data = new byte[head.length + 3];
		System.arraycopy(head, 0, data, 0, head.length);
		data[45] = 1; data[46] = 2; data[47] = 3;

		AS400GenericBuffer buffer = new AS400GenericBuffer();
		buffer.loadData(data);
		// "W" loads as INPUTWAIT and "C" as CLOSE.
		assertEquals(OperationBufferType.INPUTWAIT, buffer.getBType());
		assertEquals("CLIENTI", buffer.getFileVideoName());
		assertEquals("CLIENTIR", buffer.getRecordVideoName());
		assertEquals(12, buffer.getRrn());
		assertEquals("PELLALIB", buffer.getFileLibName());
		assertArrayEquals(new byte[] {1, 2, 3}, buffer.getRecordData());

		// a header alone carries no record data, and a new load forgets the old one
		buffer.loadData(header("C", "CLIENTI", "", 0, ""));
		assertEquals(OperationBufferType.CLOSE, buffer.getBType());
		// A header with nothing after it gives null record data, not an empty array.
		assertNull(buffer.getRecordData());
	}

	@Test
	void unreadableBufferIsADataException() {
		// Null input surfaces as DataException rather than a NullPointerException.
		assertThrows(DataException.class, () -> new AS400GenericBuffer().loadData(null));
	}
}
