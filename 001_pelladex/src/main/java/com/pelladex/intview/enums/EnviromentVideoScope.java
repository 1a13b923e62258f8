/*
 * Lists video scopes whose names match their constant names.
 */
package com.pelladex.intview.enums;

public enum EnviromentVideoScope {
	NORMAL("NORMAL"), WINDOW("WINDOW"), BOTH("BOTH");

	private String videoScopeName = null;

	private EnviromentVideoScope(String videoScopeName) {
		this.videoScopeName = videoScopeName;
	}

	public final String getVideoScopeName() {
		return videoScopeName;
	}

	/**
	 * The match is case-sensitive, so "WINDOW" gives WINDOW while "window", null or any unknown
	 * name returns null.
	 */
	public static synchronized EnviromentVideoScope getVideoScopeByName(String name) {
		for (EnviromentVideoScope evscope : values()) {
			if (evscope.getVideoScopeName().equals(name)) {
				return evscope;
			}
		}
		return null;
	}
}
