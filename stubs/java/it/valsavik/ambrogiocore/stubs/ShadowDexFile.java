/*
 * Stand-in for the host's dex: Sugar ORM finds its tables by listing the classes of the app's dex
 * (new DexFile(sourceDir).entries()), and under Robolectric there is no dex. This shadow lists the
 * classes of the manifest's DOMAIN_PACKAGE_NAME package from the class path instead. It is
 * registered for every test in robolectric.properties (Sugar also lists them at teardown).
 */
package it.valsavik.ambrogiocore.stubs;

import com.orm.SugarConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

import dalvik.system.DexFile;

@Implements(value = DexFile.class, isInAndroidSdk = false)
public class ShadowDexFile extends org.robolectric.shadows.ShadowDexFile {

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws IOException, URISyntaxException {
        String domain = SugarConfig.getDomainPackageName(RuntimeEnvironment.getApplication());
        Set<String> names = new LinkedHashSet<>();
        Enumeration<URL> roots = getClass().getClassLoader().getResources(domain.replace('.', '/'));
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                collect(new File(root.toURI()), domain, names);
            }
        }
        return Collections.enumeration(names);
    }

    private static void collect(File dir, String prefix, Set<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                collect(f, prefix + "." + name, names);
            } else if (name.endsWith(".class")) {
                names.add(prefix + "." + name.substring(0, name.length() - ".class".length()));
            }
        }
    }
}
