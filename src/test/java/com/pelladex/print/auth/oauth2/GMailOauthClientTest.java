package com.pelladex.print.auth.oauth2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.print.auth.AuthUser;
import com.pelladex.stubs.oauth.OAuthProviderStandIn;

/**
 * The Gmail OAuth2 sign-in of the mail settings (AuthEditor, level GMAIL_OAUTH2): the PKCE flow of
 * GMailOauthClient against the sign-in provider stand-in on this machine. The program runs in its own
 * JVM whose host names accounts.google.com and oauth2.googleapis.com lead to this machine and which
 * trusts the stand-in's certificate; its "browser" (the desktop's https handler) is curl, which follows
 * the provider's redirect back to the program's callback on port 9090.
 */
class GMailOauthClientTest {

	@TempDir
	Path dir;

	/** The program side: what AuthEditor does for a new GMAIL_OAUTH2 user, then a token refresh. */
	public static class Login {
		public static void main(String[] args) {
			Display display = new Display();
			AuthUser user = new AuthUser();
			user.setOauthUsername(args[0]);
			user.setPassword(args[1]);
			new GMailOauthClient().generateToken(user);
			System.out.println("TOKEN " + user.getOauthToken());
			System.out.println("REFRESH " + user.getOauthRefreshToken());
			System.out.println("DUE " + user.getOauthDue());
			String first = user.getOauthToken();
			new GMailOauthClient().refreshToken(user);
			// True only when the refresh left a non-null token different from the first.
			System.out.println("REFRESHED " + (user.getOauthToken() != null && !user.getOauthToken().equals(first)));
			display.dispose();
		}
	}

	private static String classPath(Class<?>... classes) throws Exception {
		List<String> cp = new ArrayList<>();
		for (Class<?> c : classes)
			cp.add(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		return String.join(File.pathSeparator, cp);
	}

	/**
	 * Fails with the command's output on a non-zero exit. keytool.log is overwritten by each
	 * command.
	 */
	private void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("keytool.log").toFile()).start();
		assertEquals(0, p.waitFor(), Files.readString(dir.resolve("keytool.log")));
	}

	@Test
	void signInGetsATokenThroughThePkceFlowAndRefreshesIt() throws Exception {
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		String ks = dir.resolve("standin.p12").toString();
		String trust = dir.resolve("trust.p12").toString();
		// A self-signed key pair valid 2 days. Its names cover both provider hosts, so the
		// program's TLS host name check passes.
		run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=accounts.google.com",
				"-ext", "SAN=dns:accounts.google.com,dns:oauth2.googleapis.com", "-validity", "2",
				"-keystore", ks, "-storepass", "changeit", "-storetype", "PKCS12");
		run(keytool, "-exportcert", "-alias", "standin", "-keystore", ks, "-storepass", "changeit",
				"-file", dir.resolve("standin.cer").toString());
		// The trust store the child JVM uses holds only this certificate.
		run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", dir.resolve("standin.cer").toString(),
				"-keystore", trust, "-storepass", "changeit", "-storetype", "PKCS12");
		// jdk.net.hosts.file makes the child JVM resolve these names from this file instead of
		// DNS.
		Path hosts = Files.writeString(dir.resolve("hosts"),
				"127.0.0.1 localhost accounts.google.com oauth2.googleapis.com\n");

		// the desktop's https handler: curl, sent to this machine for the provider's host name
		Path apps = Files.createDirectories(dir.resolve("share/applications"));
		// -k skips certificate checks and --resolve sends the host to 127.0.0.1. -L follows the
		// redirect to the callback on port 9090.
		Files.writeString(apps.resolve("standin-browser.desktop"), String.join("\n", "[Desktop Entry]", "Type=Application",
				"Name=Stand-in browser",
				"Exec=curl -s -k -L --resolve accounts.google.com:443:127.0.0.1 -o /dev/null %u",
				"MimeType=x-scheme-handler/https;", ""));
		Path config = Files.createDirectories(dir.resolve("config"));
		Files.writeString(config.resolve("mimeapps.list"),
				"[Default Applications]\nx-scheme-handler/https=standin-browser.desktop\n");

		OAuthProviderStandIn provider = new OAuthProviderStandIn(Map.of("vela-print.apps.test", "segreto-client"));
		// Port 443, so the https URLs need no port number. Binding it may need privileges.
		provider.start(443, ks, "changeit");
		try {
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Djdk.net.hosts.file=" + hosts, "-Djavax.net.ssl.trustStore=" + trust,
					"-Djavax.net.ssl.trustStorePassword=changeit",
					"-cp", classPath(Login.class, GMailOauthClient.class, Display.class, com.google.gson.Gson.class),
					Login.class.getName(), "vela-print.apps.test", "segreto-client");
			// The XDG folders make standin-browser.desktop the child's https handler.
			pb.environment().put("XDG_DATA_HOME", dir.resolve("share").toString());
			pb.environment().put("XDG_CONFIG_HOME", config.toString());
			Process login = pb.redirectErrorStream(true).redirectOutput(dir.resolve("login.log").toFile()).start();
			boolean ended = login.waitFor(60, TimeUnit.SECONDS);
			// Killed after 60 s so the test cannot hang. The log is read afterwards so the failure
			// message shows it.
			if (!ended)
				login.destroyForcibly();
			String out = Files.readString(dir.resolve("login.log"));
			assertTrue(ended, out);
			// The token must be 32 characters of the URL-safe base64 alphabet.
			assertTrue(out.matches("(?s).*TOKEN [A-Za-z0-9_-]{32}\n.*"), out);
			assertTrue(out.matches("(?s).*REFRESH [A-Za-z0-9_-]{32}\n.*"), out);
			assertTrue(out.contains("REFRESHED true"), out);
		} finally {
			provider.stop();
		}
	}
}
