/*
 * Describes one updatable item: its name, local and remote paths, target operating system,
 * current, minimum and installed versions, and commands to run before and after. checkUpd decides
 * whether the item needs updating by parsing the three version strings into three-number arrays
 * with loadVersion and comparing them with compareVersions. The nested OSType enum maps an
 * operating system's text to a constant and tests it against the running JVM's os.name.
 */
package com.pelladex.intviewupdater;

import com.pelladex.intviewupdater.exceptions.UpdaterException;

import java.io.File;
import java.util.Arrays;
import java.util.StringTokenizer;

public class UpdatableObject {

	public static enum OSType {
		WIN32("win32"), LINUX("linux"), ALL("all");

		private String osString = null;

		private OSType(String _osString) {
			osString = _osString;
		}

		/**
		 * ALL matches anywhere; LINUX needs os.name exactly "Linux", WIN32 any os.name starting
		 * with "Windows".
		 */
		public boolean isOsActive() {
			if (equals(ALL))
				return true;
			String os = System.getProperty("os.name");
			if (equals(LINUX) && os.equals("Linux"))
				return true;
			if (equals(WIN32) && os.startsWith("Windows"))
				return true;
			return false;
		}

		/**
		 * A string that matches no constant's text, including null, falls back to ALL.
		 */
		public static synchronized OSType getOsByString(String chk) {
			for (OSType t : OSType.values())
				if (t.getOsString().equals(chk))
					return t;
			return ALL;
		}

		public String getOsString() {
			return osString;
		}
	}

	private String name = null;
	private String localPath = null;
	private String remotePath = null;
	private OSType OS = null;
	private String currVersion = null;
	private String minVersion = null;
	private String localVersion = null;
	private File tmpFile = null;
	private String preCmd = null;
	private String postCmd = null;
	private boolean check = false;

	public UpdatableObject(String _name, String _localPath,
			String _remotePath, OSType _OS, String _currVersion, String _minVersion,
			String _localVersion, String _preCmd, String _postCmd, boolean _check) {
		name = _name;
		localPath = _localPath;
		remotePath = _remotePath;
		OS = _OS;
		currVersion=_currVersion;
		minVersion=_minVersion;
		localVersion = _localVersion;
		preCmd = _preCmd;
		postCmd = _postCmd;
		check = _check;
		tmpFile = null;
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		name = _name;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String _localPath) {
		localPath = _localPath;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String _remotePath) {
		remotePath = _remotePath;
	}

	public OSType getOS() {
		return OS;
	}

	public void setOS(OSType os) {
		OS = os;
	}

	public String getCurrVersion() {
		return currVersion;
	}

	public void setCurrVersion(String _currVersion) {
		currVersion = _currVersion;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean _check) {
		check = _check;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public void setMinVersion(String _minVersion) {
		minVersion = _minVersion;
	}

	public String getLocalVersion() {
		return localVersion;
	}

	public void setLocalVersion(String _localVersion) {
		localVersion = _localVersion;
	}

	/**
	 * The minimum check comes first, so an installed version below the minimum throws before the
	 * current version is looked at. A null current or minimum parses as 0.0.0. Example: local
	 * "1.2", minimum "1.0", current "1.3" become [1,2,0], [1,0,0] and [1,3,0]. Against the minimum
	 * the difference is +2, so nothing is thrown, and against current it is +1, so the result is
	 * true.
	 */
	public boolean checkUpd() throws Exception {
		if (localVersion == null)
			return true;
		int[] lv = loadVersion(localVersion);
		int[] cv = loadVersion(currVersion);
		int[] mv = loadVersion(minVersion);
		if (compareVersions(lv, mv) < 0)
			throw new UpdaterException(
					"Versione di client non aggiornabile via web, scaricare il pacchetto completo.");
		if (compareVersions(cv, lv) > 0)
			return true;
		return false;
	}

	/**
	 * Returns the difference at the first unequal position, or 0 if all match; callers use only
	 * its sign. [1,3,0] against [1,2,5] stops at index 1 and returns 1.
	 */
	private int compareVersions(int[] v1, int[] v2) {
		int diff = 0;
		for (int i = 0; i < v1.length; i++)
			if ((diff = v1[i] - v2[i]) != 0)
				break;
		return diff;
	}

	private int[] loadVersion(String version) throws Exception {
		int[] result=new int[3];
		Arrays.fill(result,0);
		if (version==null)
			return result;
		try {
			StringTokenizer tokenizer = new StringTokenizer(version, ".");
			int index=-1;
			while (tokenizer.hasMoreElements())
				result[++index] = Integer.parseInt(tokenizer.nextToken());
		} catch (Exception e) {
		}
		return result;
	}

	public File getTmpFile() {
		return tmpFile;
	}

	public void setTmpFile(File _tmpFile) {
		tmpFile = _tmpFile;
	}

	public String getPreCmd() {
		return preCmd;
	}

	public void setPreCmd(String _preCmd) {
		preCmd = _preCmd;
	}

	public String getPostCmd() {
		return postCmd;
	}

	public void setPostCmd(String _postCmd) {
		postCmd = _postCmd;
	}
}
