package com.pelladex.intview.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.SqlAgent;

/**
 * Batch loaders: read the display-file XMLs of a repository folder and fill intviewdb on MariaDB
 * (user intview/intview on localhost, as .ci/run sets up; intviewdb is created as the Customizer does).
 */
class GenerateLoadersTest {

	@TempDir Path home;
	@TempDir Path repo;
	@TempDir Path help;
	String oldHome;
	SqlAgent agent;

	@BeforeEach
	void setUp() throws Exception {
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		Properties p = new Properties();
		p.setProperty("sql.type", "MySQL");
		p.setProperty("sql.server", "localhost");
		p.setProperty("sql.user", "intview");
		p.setProperty("sql.password", "intview");
		p.setProperty("env.help.file.path", help.toString());
		Files.createDirectories(home.resolve("intview"));
		p.storeToXML(new FileOutputStream(home.resolve("intview/intviewexts.xml").toFile()), null);
		agent = new MySqlAgent();
		agent.loadProperties(p);
		try { agent.openConnection(true); } catch (Exception e) { agent.createDataBase(); }
		agent.executeUpdate("delete from ivfieldactions");
		agent.executeUpdate("delete from ivfieldhelp");
		Files.writeString(repo.resolve("ORDINI1.xml"), "<FILE><NAME>ORDINI1</NAME><VERSION>1</VERSION><RECORD><NAME>FMT1</NAME>"
				+ "<FIELD><NAME>CODART</NAME><TEXT><VALUE>'Docu:ART:CODART:or:CODART'</VALUE></TEXT></FIELD>"
				+ "<FIELD><NAME>DESCR</NAME><TEXT><VALUE>'Descrizione'</VALUE></TEXT></FIELD></RECORD></FILE>");
	}

	@AfterEach
	void tearDown() throws Exception {
		agent.closeConnection();
		System.setProperty("user.home", oldHome);
	}

	List<String> rows(String sql) throws Exception {
		List<String> l = new ArrayList<>();
		ResultSet rs = agent.executeSelect(sql, false);
		while (rs.next()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "|" : "").append(rs.getString(i));
			l.add(sb.toString());
		}
		agent.closeSelect(rs);
		return l;
	}

	List<String> actions() throws Exception {
		return rows("select ivafile, ivarecord, ivafield, ivaprg, ivaclass from ivfieldactions order by ivaprg");
	}

	@Test
	void generateArtActionWritesTheDocumentAndArticleActions() throws Exception {
		new GenerateArtAction(repo.toString());
		List<String> a = actions();
		assertEquals("ORDINI1|FMT1|CODART|0|ADocu", a.get(0));
		assertEquals(8, a.size(), a.toString());
		assertEquals("Docu:ART:CODART:==:CODART", rows("select ivaclassparms from ivfieldactions where ivaprg=0").get(0));
	}

	@Test
	void otherCustomersLoaders() throws Exception {
		new GenerateArtActionAstelav(repo.toString());
		assertEquals("ORDINI1|FMT1|CODART|0|ADocu", actions().get(0));
		new GenerateArtActionMiroglio(repo.toString());
		assertEquals("ORDINI1|FMT1|CODART|1|ASql", actions().get(0));
		assertEquals(80, actions().size(), "article actions for *ALL and for each user");
		agent.executeUpdate("delete from ivfieldactions");
		new GenerateArtTmp(repo.toString());
		assertEquals(List.of("ORDINI1|FMT1|CODART|12|ASql"), actions());
	}

	@Test
	void shortDocuValueDoesNotSkipTheFollowingFields() throws Exception {
		Files.writeString(repo.resolve("ORDINI1.xml"), "<FILE><NAME>ORDINI1</NAME><VERSION>1</VERSION><RECORD><NAME>FMT1</NAME>"
				+ "<FIELD><NAME>NUMORD</NAME><TEXT><VALUE>'Docu:ORD:NUMORD'</VALUE></TEXT></FIELD>"
				+ "<FIELD><NAME>CODART</NAME><TEXT><VALUE>'Docu:ART:CODART:or:CODART'</VALUE></TEXT></FIELD></RECORD></FILE>");
		new GenerateArtAction(repo.toString());
		assertEquals(8, actions().size(), "GenerateArtAction: " + actions());
		agent.executeUpdate("delete from ivfieldactions");
		new GenerateArtActionAstelav(repo.toString());
		assertEquals(8, actions().size(), "GenerateArtActionAstelav: " + actions());
		new GenerateArtActionMiroglio(repo.toString());
		assertEquals(80, actions().size(), "GenerateArtActionMiroglio");
	}

	@Test
	void aFieldWhoseActionsFailPartwayKeepsNoneOfThem() throws Exception {
		Files.writeString(repo.resolve("ORDINI1.xml"), "<FILE><NAME>ORDINI1</NAME><VERSION>1</VERSION><RECORD><NAME>FMT1</NAME>"
				+ "<FIELD><NAME>CODART</NAME><TEXT><VALUE>'Docu:ART:CODART:or:CODART'</VALUE></TEXT></FIELD>"
				+ "<FIELD><NAME>NUMORD</NAME><TEXT><VALUE>'Docu:ORD:NUMORD:or:NUMORD'</VALUE></TEXT></FIELD></RECORD></FILE>");
		// the database refuses the article's fourth action
		agent.executeUpdate("create or replace trigger refuse3 before insert on ivfieldactions for each row if new.ivaprg = 3 then signal sqlstate '45000'; end if");
		try {
			new GenerateArtAction(repo.toString());
			assertEquals(List.of("ORDINI1|FMT1|NUMORD|0|ADocu"), actions());
			agent.executeUpdate("delete from ivfieldactions");
			new GenerateArtActionAstelav(repo.toString());
			assertEquals(List.of("ORDINI1|FMT1|NUMORD|0|ADocu"), actions(), "GenerateArtActionAstelav");
		} finally {
			agent.executeUpdate("drop trigger refuse3");
		}
	}

	@Test
	void generateHelpLinksHelpPagesToDisplayFiles() throws Exception {
		Files.writeString(help.resolve("ordini.htm"), "<html/>");
		new GenerateHelp(repo.toString());
		assertEquals(List.of("ORDINI1|$ENV_HELP_FILES_PATH$\\ordini.htm"), rows("select ivhfile, ivhhelpfile from ivfieldhelp"));
	}

	@Test
	void generateDocAttributeAddsTheCreationDate() throws Exception {
		agent.executeUpdate("delete from ivdjoinda");
		agent.executeUpdate("delete from ivddocs");
		agent.executeUpdate("insert into ivddocs (dname, dcrtdate) values ('fattura.pdf', '2024-03-15')");
		new GenerateDocAttribute();
		assertEquals(List.of("DATDOC|20240315"), rows("select dattrid, dattrval from ivdjoinda"));
	}
}
