/*
 * Reports the library version as read from the package manifest, along with the project URL.
 */
package com.ellevik.player.mp3agic;

public class Version {

	private static final String URL = "http://github.com/mpatric/mp3agic";

	private static final String VERSION;

	static {
		String version = Version.class.getPackage().getImplementationVersion();
		// When the manifest gives no implementation version, as when running from unpacked
		// classes, a fixed placeholder is used.
		if (version == null) version = "UNKNOWN-SNAPSHOT";
		VERSION = version;
	}

	public static String asString() {
		return getVersion() + " - " + getUrl();
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getUrl() {
		return URL;
	}

}
