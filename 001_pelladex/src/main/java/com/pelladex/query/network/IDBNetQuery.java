package com.pelladex.query.network;

import java.net.InetSocketAddress;

/**
 * Classe che memorizza una dial per l'interrogazione in rete.
 */
public class IDBNetQuery {
    /**
     * One file from a remote server's list. hostAdr is the server it came from and is reused to
     * fetch the content.
     */
    private InetSocketAddress hostAdr = null;
    /**
     * Directory relative to the server's base path, with separators at both ends, e.g. "/a/", or
     * "/" for the base itself.
     */
    private String dirName = null;
	private String queryName = null;
	/**
	 * Null until IDBQueryNetClient.getQueryContent fills it.
	 */
	private StringBuffer queryContent = null;
	/**
	 * Milliseconds sent in the "modi:" field, taken from File.lastModified on the server.
	 */
	private long dateMod = 0;
	/**
	 * @return Returns the dirName.
	 */
	public String getDirName() {
		return dirName;
	}
	/**
	 * @param dirName The dirName to set.
	 */
	public void setDirName(String dirName) {
		this.dirName = dirName;
	}
	/**
	 * @return Returns the hostAdr.
	 */
	public InetSocketAddress getHostAdr() {
		return hostAdr;
	}
	/**
	 * @param hostAdr The hostAdr to set.
	 */
	public void setHostAdr(InetSocketAddress hostAdr) {
		this.hostAdr = hostAdr;
	}
	/**
	 * @return Returns the queryContent.
	 */
	public StringBuffer getQueryContent() {
		return queryContent;
	}
	/**
	 * @param queryContent The queryContent to set.
	 */
	public void setQueryContent(StringBuffer queryContent) {
		this.queryContent = queryContent;
	}
	/**
	 * @return Returns the queryName.
	 */
	public String getQueryName() {
		return queryName;
	}
	/**
	 * @param queryName The queryName to set.
	 */
	public void setQueryName(String queryName) {
		this.queryName = queryName;
	}
	/**
	 * @return Returns the dateMod.
	 */
	public long getDateMod() {
		return dateMod;
	}
	/**
	 * @param dateMod The dateMod to set.
	 */
	public void setDateMod(long dateMod) {
		this.dateMod = dateMod;
	}
}
