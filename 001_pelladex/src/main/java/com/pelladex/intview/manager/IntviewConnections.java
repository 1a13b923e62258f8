/*
 * Keeps a list of connection entries and the name of the current one, with lookup, add and removal
 * by connection name; the current name is never checked against the list, and deleting an entry
 * does not clear it.
 */
package com.pelladex.intview.manager;

import java.util.ArrayList;
import java.util.List;

public class IntviewConnections {
	private List<IntviewConnection> connections = new ArrayList<>();
	private String currentConnection;

	public IntviewConnections() {
	}
	
    public List<IntviewConnection> getConnections() {
		return connections;
	}
	public void setConnections(List<IntviewConnection> connections) {
		this.connections = connections;
	}
	
	public List<String> getConnectionsNames() {
		return connections.stream().map(IntviewConnection::getConnectionName).toList();
	}
	
	public IntviewConnection getConnectionByName(String name) {
		// Returns the first entry whose name matches, or null when none does; an entry with a null
		// name makes this throw.
		return connections.stream()
				.filter(c -> c.getConnectionName().equals(name))
				.findFirst()
				.orElse(null);
	}

	/**
	 * @param connection the connection to add
	 */
	public void addConnection(IntviewConnection connection) {
		connections.add(connection);
	}

	public String getCurrentConnection() {
		return currentConnection;
	}

	public void setCurrentConnection(String currentConnection) {
		this.currentConnection = currentConnection;
	}
	
	public void delConnectionByName(String name) {
		if (name == null) {
			return;
		}
		// Removes every entry with this name, duplicates included.
		connections.removeIf(c -> c.getConnectionName().equals(name));
	}

}
