/*
 * Runs the chat listener as a thread. A non-blocking selector on CHAT_PORT accepts connections and
 * reads incoming bytes, which manageData feeds into the sender's read buffer; once a whole message
 * comes back, it is shown in the view and recorded in history. A PresenceServer started in the
 * constructor reports peers through userPresent, filling users keyed by host address. Once the
 * port binds, a timer broadcasts presence and pushes the buddy list every 10 seconds. The users
 * map is shared by the selector thread, the presence callbacks and the timer, so each access locks
 * on it. close ends the loop by setting stopThread and waking the selector.
 */
package com.pelladex.intview.extensions.chat;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.events.ChatPresenceEvent;
import com.pelladex.intview.exceptions.ChatException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.chat.presence.PresenceDispatcher;
import com.pelladex.intview.extensions.chat.presence.PresenceServer;
import com.pelladex.intview.extensions.chat.presence.PresenceSocketMgr;
import com.pelladex.intview.interfaces.ChatView;
import com.pelladex.intview.listeners.ChatPresenceListener;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ChatServer extends Thread implements ChatPresenceListener {
  public static final int CHAT_PORT = 2203;
  private PresenceServer presenceSrv = null;  
  private PresenceDispatcher presenceDisp = null;
  private Timer timer = null;
  private String user = null;
  /**
   * Known peers keyed by host address text, guarded by synchronizing on the map itself.
   */
  private LinkedHashMap<String, ChatUser> users = null;
  private volatile boolean stopThread = false;
  private ChatNetClient chatClient = null;
  private PresenceSocketMgr psm = null;
  private Selector selector = null;
  /**
   * A single 1024-byte buffer reused for every read, so each read takes at most that many bytes.
   */
  private ByteBuffer readBuffer = null;
  private ChatView chatView = null;
  /**
   * Set only after the chat port binds. It gates the dispatcher and the selector wakeup.
   */
  private boolean active = false;
  
  public ChatServer(String user, ChatView chatView) {
  	this.user = user;
  	this.chatView = chatView;
  	businessInit();
  }
 
  private void businessInit() {
  	chatClient = new ChatNetClient();
		users = new LinkedHashMap<String, ChatUser>();
	  readBuffer = ByteBuffer.allocate(1024);
	  psm = new PresenceSocketMgr();
	  presenceSrv = new PresenceServer(psm);
	  presenceSrv.addPresenceListener(this);
	  presenceSrv.start();
  }

  @Override
  public void run() {  	
  	try {
  		// When the port is already bound elsewhere, selector is null and active is false, so run
  		// ends here.
  		selector = buildSelector();
  		// The chat port could not be bound: the server stays inactive
  		if (!active)
  			return;
  		startDispatcher();
	  	while(!stopThread) {
	  		selector.select();
	  		// close wakes select, so the flag is checked again before any keys are handled.
	  		if (stopThread)
	  			return;
    		Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
  		  while(keys.hasNext()) {
    		  SelectionKey key = keys.next();
    		  // Selected keys must be removed by hand, otherwise the same key is seen again on the
    		  // next select.
    		  keys.remove();
    		  if (!key.isValid())
    		    continue;
    		  if (key.isAcceptable()) {
    		    acceptKey(key);
    		  } else if (key.isReadable()) {
    		    readKey(key);
    		  }
    		}
  		}
  	} catch (Exception e) {
  		// Exceptions raised after close are expected and are not printed.
  		if (!stopThread)
  			e.printStackTrace();
  	}
  }
  
  /**
   * Periodically announces presence and refreshes the buddy list.
   */
	private void startDispatcher() {
    if (active) {
	  	presenceDisp = new PresenceDispatcher(user, psm);
      timer = new Timer();
      // The first run happens at once, then one every 10000 ms.
      timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						presenceDisp.dispatch();
	  				// The view iterates the users while the lock is held, so presence updates
	  				// cannot change the map during that copy.
	  				synchronized(users) {
	  					chatView.updateBuddies(users.values());  					
	  				}
					} catch (IntViewException e) {
						e.printStackTrace();
					}
				}
      }, 0L, 1000L * 10);
    }
	}

  private void acceptKey(SelectionKey key) {
  	try {
	    ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
	    SocketChannel socketChannel = serverSocketChannel.accept();
	    // Accepted channels are made non-blocking and registered for reads. Failures are ignored.
	    socketChannel.configureBlocking(false);
	    socketChannel.register(selector, SelectionKey.OP_READ);
  	} catch (Exception e) {		
  	}
  }

	private void readKey(SelectionKey key) throws IOException {
	  SocketChannel socketChannel = (SocketChannel) key.channel();
	  readBuffer.clear();
	  int numRead;
	  try {
	    numRead = socketChannel.read(readBuffer);
	  } catch (IOException e) {
			key.cancel();
	    socketChannel.close();
	    return;
	  }
	  // A result of -1 means the peer closed its side, so the channel is closed and its key
	  // dropped.
	  if (numRead == -1) {
	    key.channel().close();
	    key.cancel();
	    return;
	  }
	  // Each chunk is passed on separately, so a message longer than the buffer arrives over
	  // several calls.
	  manageData(socketChannel.socket(), readBuffer.array(), numRead);
	}

	private Selector buildSelector() throws Exception {
	  Selector socketSelector = SelectorProvider.provider().openSelector();
	  ServerSocketChannel serverChannel = ServerSocketChannel.open();
	  serverChannel.configureBlocking(false);
	  try {
		  // Binds on all local addresses. A BindException leaves active false, and other errors
		  // reach the catch in run.
		  serverChannel.socket().bind(new InetSocketAddress(CHAT_PORT));
	  } catch (BindException be) {
	  	return null;
	  }
	  serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
	  active = true;
	  return socketSelector;
	}
	
	public synchronized boolean close() {
		chatClient.close();
		stopThread = true;
  	// The selector exists only when active, so wakeup is skipped otherwise.
  	if (active)
  	  selector.wakeup();
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception e) {
			}
		}
		if (presenceDisp != null) {
			try {
				presenceDisp.close();
			} catch (Exception e) {
			}
		}
		if (presenceSrv != null) {
			try {
				presenceSrv.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	@Override
	public void userPresent(ChatPresenceEvent ce) {
		String key = ce.getAddress().getHostAddress();
		synchronized(users) {
			ChatUser cu = users.get(key);
			if (cu == null) {
				cu = new ChatUser();
				// The port is taken from the first presence event only. Name, address and
				// last-seen time are refreshed on every event.
				cu.setIpPort(ce.getPort());
				users.put(key, cu);
			}
			cu.setUser(ce.getUser());
			cu.setAddress(ce.getAddress());
			cu.setLastSee();
		}
	}

	private void manageData(Socket socket, byte[] data, int numRead) {
		InetAddress ia = socket.getInetAddress();
		ChatMessage cm = null;
		synchronized(users) {
			// Senders are matched by host address, the same key userPresent uses.
			ChatUser cu = users.get(ia.getHostAddress());
			// Unknown sender: register it using its address as user name
			if (cu == null) {
				cu = new ChatUser();
				cu.setAddress(ia);
				cu.setIpPort(CHAT_PORT);
				cu.setUser(ia.getHostAddress());
				cu.setLastSee();
				users.put(ia.getHostAddress(), cu);
			}
			cm = cu.updateReadBuffer(new String(data, 0, numRead));
			if (cm != null) {
				// The view is updated before the history. If this opens a new window, the window
				// replays the old history and then appends this message, so the message shows only
				// once.
				chatView.writeMessage(cu, cm);
				cu.updateHistory(cm);
			}				
		}			
	}	

	public synchronized void sendMessage(ChatUser cu, String message) throws IntViewException {
		try {
			ChatMessage cm = cu.updateWriteBuffer(message);
			// A null from updateWriteBuffer means nothing is sent or shown.
			if (cm == null)
				return;
			if (chatClient.sendMessage(cu, cm)) {
				// As in manageData, the message is displayed before being added to history, so a
				// freshly built window does not show it twice.
				chatView.writeMessage(cu, cm);
				cu.updateHistory(cm);
			}
		} catch (IntViewException e) {
			throw e;
 		} catch (Exception e) {
 			throw new ChatException(ExceptionType.ERROR, Messages.getString("error.extensions.msgsnd"), e);
 		}
	}

	public boolean isActive() {
		return active;
	}
}
