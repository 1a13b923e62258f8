package com.pelladex.intview.schedulesrv.schedule.customtasks;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The job server's export task as its editor makes it, stored in scheduleserver.xml and read back at the next start. */
class ASDbExportTest {

	@Test
	void aPasswordAndSqlWithColonsAreReadBack() throws Exception {
		ASDbExport task = new ASDbExport();
		task.setAsName("localhost");
		task.setAsUser("IVUSER");
		task.setAsPassword("se:cret\\");
		task.setKeyPrefix("C");
		task.setKeyPattern("000");
		task.setOutTableName("ivexport");
		task.setExtractionSql("select clcod from mylib.clienti where clora > '10:30'");
		task.setAppendToDb(true);
		ASDbExport read = new ASDbExport();
		read.setTaskCommand(task.getTaskCommand());
		assertEquals("se:cret\\", read.getAsPassword());
		assertEquals("select clcod from mylib.clienti where clora > '10:30'", read.getExtractionSql());
		assertEquals("ivexport", read.getOutTableName());
		assertTrue(read.isAppendToDb());
	}
}
