package com.pelladex.intview.web;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.WebDriverWait;

import com.pelladex.intview.network.VideoNetworkServer;
import com.pelladex.stubs.ibmi.IbmiStandIn;

/**
 * The web client in its servlet container (Jetty, started around the integration tests by the web
 * pom) as a user meets it in headless Chromium: the IBM i stand-in plays stubs/ibmi/screen1.txt
 * (or screen2.txt, a subfile), the repository server serves stubs/ibmi/repository, the SQL database is the intviewdb the root
 * build's tests leave on MariaDB (intview/intview, web/resources/intview/intviewexts.xml).
 */
class IntViewWebIT {

	/**
	 * The port comes from the jetty.port system property and falls back to 8080 when it is unset.
	 */
	private static final String BASE = "http://localhost:" + System.getProperty("jetty.port", "8080");
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private static PrintStream oldOut;
	private static IbmiStandIn standIn;
	private static VideoNetworkServer repo;
	/** The script the stand-in plays to the next session. */
	private static Path script;
	private static Path stubs;

	private ChromeDriver browser;

	@BeforeAll
	static void hosts() throws Exception {
		// This path is relative to the web module's working directory, so the tests must run from
		// there to reach the sibling stubs directory.
		stubs = Path.of("../stubs/ibmi").toAbsolutePath().normalize();
		script = Files.createTempFile("screen", ".txt");
		Files.copy(stubs.resolve("screen1.txt"), script, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Properties st = new Properties();
		try (var in = Files.newInputStream(stubs.resolve("standin.properties"))) { st.load(in); }
		st.setProperty("screen.script", script.toString());
		st.setProperty("screen.xml", stubs.resolve("repository").toString());
		File settings = Files.createTempFile("standin", ".properties").toFile();
		try (OutputStream o = Files.newOutputStream(settings.toPath())) { st.store(o, null); }
		oldOut = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override public void write(int b) { synchronized (out) { out.write(b); } oldOut.write(b); }
		}, true));
		standIn = new IbmiStandIn(settings);
		standIn.start();
		repo = new VideoNetworkServer();
		repo.startServer(2201, stubs.resolve("repository").toString(), false, null);
	}

	@AfterAll
	static void stopHosts() {
		repo.closeServer();
		standIn.stop();
		// The old System.out is restored only after both hosts have stopped, so their shutdown
		// output is still captured.
		System.setOut(oldOut);
	}

	@BeforeEach
	void logOn(org.junit.jupiter.api.TestInfo test) throws Exception {
		Files.copy(stubs.resolve(test.getTags().contains("subfile") ? "screen2.txt" : "screen1.txt"), script, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		ChromeOptions options = new ChromeOptions();
		// The browser and driver paths are fixed, so Chromium and chromedriver must be installed
		// at /usr/bin.
		options.setBinary("/usr/bin/chromium");
		// A fixed window size keeps the layout and the screenshots the same from run to run.
		options.addArguments("--headless=new", "--no-sandbox", "--window-size=1200,900");
		browser = new ChromeDriver(new ChromeDriverService.Builder().usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
		browser.get(BASE + "/iw");
		// the logon form (IntViewVideoConnect): user, password, then its first tool item
		WebElement password = until(d -> d.findElement(By.cssSelector("input[type=password]")));
		browser.findElement(By.cssSelector("input[type=text][maxlength='10']")).sendKeys("IVUSER");
		password.sendKeys("secret1");
		// Clicks the parent of the first 16px-wide generated icon, which is the first tool item of
		// the logon form.
		browser.findElement(By.xpath("(//div[contains(@style,'rwt-resources/generated/') and contains(@style,'width: 16px')])[1]/..")).click();
	}

	@AfterEach
	void close() {
		browser.quit();
	}

	@Test
	void hostScreenTakesTypedValueAndF3() throws Exception {
		// Waits until the host screen shows the customer number, which means the screen has
		// arrived.
		WebElement custno = field("000123");
		functionKey("F3");
		// The field is looked up again after the key bar appears, because the relayout can replace
		// the element found before.
		custno = field("000123");
		custno.clear();
		custno.sendKeys("456");
		Files.write(Path.of("target/iw-screen.png"), browser.getScreenshotAs(OutputType.BYTES));
		pressF3();
		assertTrue(output().contains("key CF03, indicators on: 03, record FMT1"), output());
		assertTrue(output().contains("fields: CUSTNO='456'"), output());
	}

	@Test
	void printOpensThePdfOfTheScreen() throws Exception {
		field("000123");
		// the PDF PrinterHandlerWeb made
		openExport("default.print");
		((TakesScreenshot) browser).getScreenshotAs(OutputType.FILE).renameTo(new File("target/iw-print.png"));
		// The fetch runs inside the page so it uses the browser's session for /export. Only the
		// first five characters are compared.
		Object head = ((JavascriptExecutor) browser).executeAsyncScript(
				"const done = arguments[0]; fetch('/export').then(r => r.text()).then(t => done(t.substring(0, 5)));");
		assertEquals("%PDF-", head);
		// the stand-in plays one conversation at a time: F3 ends this one
		closeExport("text.exports.printthumb");
		pressF3();
	}

	@Test
	@org.junit.jupiter.api.Tag("subfile")
	void excelExportOfTheSubfile() throws Exception {
		until(d -> d.findElement(By.cssSelector("input[type=text][maxlength='1']")));
		// the workbook ExcelHandlerFile wrote
		openExport("text.manager.xlsexport");
		Object head = ((JavascriptExecutor) browser).executeAsyncScript("const done = arguments[0]; fetch('/export').then(r => r.arrayBuffer())"
				+ ".then(b => done(Array.from(new Uint8Array(b).slice(0, 4)).map(x => x.toString(16)).join(' ')));");
		assertEquals("d0 cf 11 e0", head); // an OLE2 (.xls) workbook
		closeExport("text.exports.excelthumb");
		pressF3();
	}

	/** File > the menu item: ExportDialog shows what ExportServlet serves. */
	private void openExport(String itemKey) throws Exception {
		browser.findElement(By.xpath("//div[text()='File']")).click();
		String item = menu(itemKey);
		until(d -> d.findElement(By.xpath("//div[text()='" + item + "']"))).click();
		WebElement frame = until(d -> d.findElement(By.tagName("iframe")));
		assertEquals(BASE + "/export", frame.getAttribute("src"));
	}

	/** The close button of ExportDialog, whose title is the handler's. */
	private void closeExport(String titleKey) throws Exception {
		String title = menu(titleKey);
		// The white title text marks the dialog's title bar, and the last sibling with a tabindex
		// is taken as its close button.
		browser.findElement(By.xpath("//div[text()='" + title + "' and contains(@style,'color: rgb(255, 255, 255)')]/following-sibling::div[@tabindex][last()]")).click();
	}

	/**
	 * Presses F3 on the web function-key bar (WebMgrExtension) and waits for the host to end the
	 * screen. While the browser still measures the screen's fonts, the bar is laid out again with
	 * new buttons and a click on the old one is lost: the user presses it again.
	 */
	private void pressF3() throws InterruptedException {
		int ended = sessionsEnded();
		// There are at most 12 clicks, each followed by a wait of up to 10 × 500 ms = 5 s. A stale
		// button still uses up one of the 12 attempts but skips the wait.
		for (int i = 0; i < 12 && sessionsEnded() == ended; i++) {
			try {
				functionKey("F3").click();
			} catch (org.openqa.selenium.StaleElementReferenceException e) {
				continue;
			}
			for (int w = 0; w < 10 && sessionsEnded() == ended; w++) Thread.sleep(500);
		}
		assertTrue(sessionsEnded() > ended, output());
	}

	/** The conversations the stand-in has ended (SHUTDOWN sent). */
	private static int sessionsEnded() {
		// Splitting with limit -1 keeps trailing empty parts, so the result is the number of
		// occurrences plus one. No occurrences gives 1, and only the differences matter.
		return output().split("screen: sent D", -1).length;
	}

	/** A button of the web function-key bar (WebMgrExtension), laid out once the client has measured its texts. */
	private WebElement functionKey(String text) {
		// Returning null keeps the wait polling until a displayed button exists.
		return until(d -> d.findElements(By.xpath("//div[text()='" + text + "']")).stream().filter(WebElement::isDisplayed).findFirst().orElse(null));
	}

	private WebElement field(String value) {
		return until(d -> (WebElement) ((JavascriptExecutor) d).executeScript(
				"return [...document.querySelectorAll('input')].find(i => i.value.trim() == arguments[0]);", value));
	}

	private <T> T until(java.util.function.Function<org.openqa.selenium.WebDriver, T> found) {
		// Null and NoSuchElementException both keep the wait polling. After 60 s it fails with a
		// timeout.
		return new WebDriverWait(browser, Duration.ofSeconds(60)).ignoring(org.openqa.selenium.NoSuchElementException.class).until(found);
	}

	private static String menu(String key) throws Exception {
		Properties messages = new Properties();
		// Menu and title texts come from the client's message bundle, so the XPaths follow its
		// wording. A missing key gives null.
		try (var in = IntViewWebIT.class.getResourceAsStream("/resources/Messages.properties")) { messages.load(in); }
		return messages.getProperty(key);
	}

	private static String output() {
		synchronized (out) { return out.toString(); }
	}
}
