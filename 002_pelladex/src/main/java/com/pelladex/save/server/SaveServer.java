package com.pelladex.save.server;

import com.pelladex.common.business.PropertyManager;
import com.pelladex.save.events.SaveEvent;
import com.pelladex.save.interfaces.SaveManager;
import com.pelladex.save.network.SaveNetServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

/**
 * Permette il monitoraggio del testo a caratteri inviati a system e li spedisce
 * in automatico ai client connessi.
 *
 */
public class SaveServer implements SaveManager{
	/**
	 * Indirizzo della macchina ove è in esecuzione il server.
	 */
	private String asProp = null;

	/**
	 * Utente che permette il collegamento al server iSeries.
	 */
	private String userProp = null;

	/**
	 * Password dell'utente che permette il collegamento al server iSeries.
	 */
	private String pwdProp = null;

	/**
	 * Flag secured
	 */
	private boolean securedProp;


	/**
	 * Porta del server ove poter connetersi.
	 */
	private int serverPort = 0;

	/**
	 * Giorni trascorsi i quali i dati di saves vengono ignorati.
	 */
	private int saveDays = 0;

	/**
	 * Stringa del Path ove conservare i save eseguiti.
	 */
	private String savePath = null;

	/**
	 * Comando di start del dump.
	 */
	private String startCmd = null;

	/**
	 * Comando di end del dump.
	 */
	private String endCmd = null;

	/**
	 * Gestore delle proprietà di servizio
	 */
	private PropertyManager propMgr = null;

	/**
	 * Gestore dei eventi di saves
	 */
	private SaveNetServer pns = null;

	/**
	 * Connessioni dei clients
	 */
	private Vector<Socket> clients = new Vector<Socket>();

	/**
	 * Mainclass che esegue da linea di comando
	 * @param args
	 */
	public static void main(String args[]){
		new SaveServer();
	}

	/**
	 * Costruttore.
	 *
	 */
	public SaveServer(){
		// init() never returns while the accept loop runs; it checks the access data (loadAS)
		// before serving.
		init();
	}

	/**************************************************************************************************
					PRIVATE SECTION
	**************************************************************************************************/

	/**
	 * Carica la proprietà
	 *
	 */
	private void loadProperty(){
		try{
			propMgr = new PropertyManager(null);
			propMgr.loadProperty(false, true, true);
			asProp = propMgr.getSysname();
			userProp = propMgr.getUser();
			pwdProp = propMgr.getPassword();
			serverPort = propMgr.getSavePort();
			saveDays = propMgr.getSaveDays();
			savePath = propMgr.getSavePath();
			startCmd = propMgr.getSaveStart();
			endCmd = propMgr.getSaveEnd();
			securedProp = propMgr.isSecured();
		}catch(Exception e){
			System.err.println(e);
			System.exit(1);
		}
	}

	/**
	 * Verifica che i dati di accesso, passati via proprietà, siano stati impostati.
	 */
	private void loadAS(){
		// An empty user or password passes this check; only a null user or password, or a null or
		// empty system name, stops the process with exit code 1.
		if(asProp == null || userProp == null || pwdProp == null || asProp.isEmpty()){
			System.err.println("Non sono state settate in modo corretto le proprietà!\n Impossibile continuare");
			System.exit(1);
		}
	}

	/**
	 * Lancia i metodi per la configurazione dell'ambiente di lavoro.
	 */
	private void init(){
		loadProperty();
		loadAS();
		loadServer();
		// This call blocks the constructor in an endless accept loop; the SaveNetServer thread
		// must already be started above.
		this.runServer();
	}

	/**
	 * Carica il Server
	 */
	private void loadServer(){
		pns = new SaveNetServer(this, saveDays, savePath, startCmd, endCmd);
		// As a daemon thread it does not keep the JVM alive once the accept loop ends and main
		// returns.
		pns.setDaemon(true);
		pns.start();
	}

	/**
	 * Esegue l'avvio di un server di connessione per i clients.
	 */
	private void runServer(){
		try {
			// The listening port is the configured save port plus one, bound only to the local
			// host address; a backlog of 0 lets ServerSocket pick its default queue length.
			ServerSocket ss = new ServerSocket(this.getServerPort()+1, 0, InetAddress.getLocalHost());
			while(true){
				clients.add(ss.accept());
			}
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	/**************************************************************************************************
					PUBLIC SECTION
	**************************************************************************************************/
	/**
	 * Ritorna la porta direttamente settata sul server in ascolto.
	 */
	@Override
	public int getServerPort() {
		return serverPort;
	}

	/**
	 * Ritorna l'indirizzo sotto forma onomastica della macchina iSeries
	 */
	@Override
	public String getAs400Adr() {
		return asProp;
	}

	/**
	 * Ritorna l'utenza di iSeries
	 */
	@Override
	public String getAS400User() {
		return userProp;
	}

	/**
	 * Ritorna la password per l'utenza di iSeries
	 */
	@Override
	public String getAS400Pwd() {
		return pwdProp;
	}

	/**
	 * Evento innescato quando avviene un evento di save.
	 * @EventObj SaveEvent
	 */
	@Override
	public void saveEvent(SaveEvent sve) {
		try{
			System.out.println(sve.getSource().toString());
		}catch(Exception e){
			e.printStackTrace();
		}
		// Dispatch runs even if printing failed; it is synchronized so concurrent events do not
		// interleave on the client list.
		this.dispatch(sve.getSource().toString());
	}

	/**
	 * Invia i dati ai connessi
	 * @param msg String
	 */
	private synchronized void dispatch(String msg){
		try{
			for(int i = 0; i<clients.size(); i++){
				Socket s  = clients.get(i);
				// First pass drops sockets already closed or unconnected; i is decremented so the
				// element shifted into slot i is not skipped.
				if(s.isClosed() || !s.isConnected() || !s.isBound()){
					clients.remove(i);
					i--;
				}
			}
			for(int i = 0; i<clients.size(); i++){
				Socket s  = clients.get(i);
				try{
					OutputStream os = s.getOutputStream();
					// Each char is written as its low 8 bits only, so characters above 255 are
					// truncated.
					for(char c : msg.toCharArray()){
						os.write(c);
					}
					// A trailing 10 (line feed) ends each message, so clients can read one event
					// per line.
					os.write(10);
					os.flush();
				}catch(SocketException e1){
					// A socket that fails on write is removed and i is stepped back to keep the
					// index on the next client.
					clients.remove(s);
					i--;
				}
			}
		}catch(Exception e){
			System.err.println(e.toString());
		}
	}

	@Override
	public boolean isSecured() {
		return securedProp;
	}

}
