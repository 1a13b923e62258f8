/*
 * Finds the jar files in the "ext" subdirectory of a program directory that declare a
 * service-provider entry for a given base type, and returns their URLs. It returns null for a web
 * client or when that directory is absent. Jars that cannot be opened are logged and skipped.
 */
package com.pelladex.intview.discover;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnviroment;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExtensionFinder<A> {
    
    public ExtensionFinder() {
    }

    public URL[] findExtensionsJar(String pgmDir, Class<A> base) throws Exception {
        if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
            return null;
        }
        
        Vector<URL> found = new Vector<URL>();
        
        File dir = new File(pgmDir + File.separator + "ext");
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        
        File[] files = dir.listFiles(new FileFilter() {
            
            @Override
            public boolean accept(File file) {
                return file.getName().toLowerCase().endsWith(".jar");
            }
        });
        
        for (File file : files) {
            try {
                ZipFile zip = new ZipFile(file);
                Enumeration<? extends ZipEntry> e = zip.entries();
                while (e.hasMoreElements()) {
                    ZipEntry entry = e.nextElement();
                    // A jar matches only if it contains an entry named exactly META-INF/services/
                    // followed by the base type's canonical name, such as
                    // META-INF/services/com.example.Plugin.
                    if (entry.getName().equals("META-INF/services/" + base.getCanonicalName())) {
                        found.add(file.toURI().toURL());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // An empty array means the directory was searched and no jar matched, unlike the null
        // returns above.
        URL[] urls = new URL[found.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = found.get(i);
        }

        return urls;
    }
}
