/*
 * Event holding a chat user name, address and port, fixed at construction and read back by
 * getters. The name is also the event source, so EventObject rejects a null name with
 * IllegalArgumentException.
 */
package com.pelladex.intview.events;

import java.net.InetAddress;
import java.util.EventObject;

public class ChatPresenceEvent extends EventObject {

	private String user = null;
	private InetAddress address = null;
	private int port = 0;
	private static final long serialVersionUID = 1L;

	public ChatPresenceEvent(String userName, InetAddress userAddress, int userPort)
	{
		super(userName);
		user = userName;
		address = userAddress;
		port = userPort;
	}
	
	public String getUser()
	{
		return user;
	}
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	public int getPort()
	{
		return port;
	}
}
