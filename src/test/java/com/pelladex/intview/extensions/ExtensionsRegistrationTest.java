package com.pelladex.intview.extensions;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Every login walks the extensions listed in META-INF/services with ServiceLoader (ExtensionManager):
 * each one listed must load and be created, or no client can log in.
 */
class ExtensionsRegistrationTest {

	@Test
	void everyListedExtensionLoads() throws Exception {
		List<String> listed = Files.readAllLines(Path.of("src/main/resources/META-INF/services/" + GenericExtension.class.getName()));
		Set<String> names = new HashSet<>();
		int loaded = 0;
		for (GenericExtension ext : ServiceLoader.load(GenericExtension.class)) {
			// Each loaded class must be listed in the source file, so a provider that comes only
			// from another jar fails here.
			assertTrue(listed.contains(ext.getClass().getName()));
			assertFalse(ext.getName().isEmpty());
			names.add(ext.getName());
			loaded++;
		}
		// Blank lines are not providers. A listed class that cannot be created throws during the
		// loop above.
		assertEquals(listed.stream().filter(l -> !l.isBlank()).count(), loaded);
		assertTrue(names.contains("Traduttore"));
	}
}
