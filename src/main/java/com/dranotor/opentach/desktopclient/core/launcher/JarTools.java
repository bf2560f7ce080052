package com.dranotor.opentach.desktopclient.core.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilidades de jars para el lanzamiento
 */
public class JarTools {

	private static final Logger logger = LoggerFactory.getLogger(JarTools.class);

	private JarTools() {
		super();
	}

	/**
	 * Crea un jar que solo contiene un manifest con el Class-Path indicado
	 * 
	 * @param targetJarFile jar a crear
	 * @param classPath rutas separadas por espacios, relativas al directorio del jar
	 * @throws IOException
	 */
	public static void createJarWithClassPath(File targetJarFile, String classPath) throws IOException {

		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);

		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(targetJarFile), manifest)) {
			logger.debug("Classpath jar {}: {}", targetJarFile, classPath);
		}
	}
}
