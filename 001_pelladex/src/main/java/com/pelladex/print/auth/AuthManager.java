/*
 * Keeps one manager per configuration directory, each backed by smtpauth.json in that directory.
 * Gson reads and writes the file pretty-printed, with an adapter for LocalDateTime fields. Callers
 * get a manager with get and read accounts with getAuthUser or getAuthUsers. After changing an
 * account they call storeData to write every account back, or reloadData to reread the file.
 */
package com.pelladex.print.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthManager {

	/**
	 * Keyed by the path object as given, so two different spellings of one directory give two
	 * separate managers.
	 */
	private static final Map<Path, AuthManager> _instances = new HashMap<>();

	public static final String AUTH_CONFIG_FILE = "smtpauth.json";

	private final Path configFile;
	private AuthData innerData;

	private Gson gson = new GsonBuilder().setPrettyPrinting()
			.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter()).create();

	private AuthManager(Path configDirectory) throws IOException {
		configFile = configDirectory.resolve(AUTH_CONFIG_FILE);
		loadData();
	}

	/**
	 * An empty file makes Gson return null, which leaves a fresh empty AuthData. On reload with
	 * the file gone, the data loaded earlier stays in place.
	 */
	private synchronized void loadData() throws IOException {
		if (Files.exists(configFile)) {
			try (BufferedReader reader = Files.newBufferedReader(configFile);) {
				innerData = gson.fromJson(reader, AuthData.class);
			}
		}
		if (innerData == null) {
			innerData = new AuthData();
		}
	}

	public synchronized void storeData() throws IOException {
		try (BufferedWriter writer = Files.newBufferedWriter(configFile);) {
			gson.toJson(innerData, writer);
		}
	}

	public static AuthManager get(Path path) {
		return _instances.computeIfAbsent(path, t -> {
			try {
				return new AuthManager(t);
			} catch (IOException e) {
				// computeIfAbsent's function cannot throw checked exceptions, so the failure is
				// wrapped. No entry is cached, so a later get for the same path tries again.
				throw new RuntimeException(e);
			}
		});
	}

	public AuthUser getAuthUser(String sender) {
		return innerData.getAuthUser(sender);
	}

	public List<AuthUser> getAuthUsers() {
		return innerData.getAuthUsers();
	}

	public synchronized void reloadData() throws IOException {
		loadData();
	}

}
