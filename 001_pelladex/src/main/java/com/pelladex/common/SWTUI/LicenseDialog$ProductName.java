package com.pelladex.common.SWTUI;

public enum LicenseDialog$ProductName {
	
	/**
	 * Each product maps to a class-path resource path that LicenseDialog reads for its text.
	 */
	VELAPRINT("license/velaprint.txt"), VELADOC("license/veladoc.txt"), INTVIEW("license/intview.txt");
	
	private String licenseFile = null;

	private LicenseDialog$ProductName(String licenseFile) {
		this.licenseFile = licenseFile;
	}
	
	public final String getLicenseFile() {
		return licenseFile;
	}
}
