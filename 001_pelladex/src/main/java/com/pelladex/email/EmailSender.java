package com.pelladex.email;

import com.sun.mail.smtp.SMTPMessage;
import com.pelladex.email.events.MailSendEvent;
import com.pelladex.email.interfaces.MailEventListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Questa classe permette l'invio di un messaggio di posta elettronica MIME
 * 1.0 tramite SMTP. Il programma permette agevolmente l'inserimento di Mail 
 * in formato HTML con eventuali immagini incorporate, l'allegare file, 
 * la ricevuta di lettura e di inviare messaggi Mail a destinatari
 * multipli.
**/
public class EmailSender extends Thread {
	/**
 	* Porta SMTP su SSL: con questa porta viene usato il protocollo "smtps".
 	**/
	public static final int SSL_SMTP=465;

	/**
 	* Indirizzo mittente.
 	**/	
	private String sender= null;
	/**
 	* Indirizzo destinatario (Indirizzo dell' utente di posta).
 	**/
	private String recipients = null;
	/**
 	* Oggetto del messaggio.
 	**/
	private String subject = null;
	/**
 	* Testo del messaggio.
 	**/
	private String body=null;

	/**
 	* File da allegare al messaggio (separati da fileSeparator).
 	**/
	private String attachments=null;

	/**
 	* Richiesta di comprimere il file allegato.
 	**/
	private boolean zipAttachments=false;

	/**
 	* Server ed eventuale porta SMTP (opzionale).
 	**/
	private String smtpServer=null;
	/**
 	* Tipo di autenticazione SMTP.
 	**/
	private String authType=null;
	/**
 	* Utente SMTP.
 	**/
	private String authUser=null;
	/**
 	* Password SMTP.
 	**/
	private String authPassword=null;
	/**
 	* Nome e percorso del file di LOG (opzionale).
 	**/
	private String logFile=null;
	/**
 	* File HTML da allegare al messaggio (opzionale).
 	**/
	private String htmlFile=null;
	/**
 	* Indica se richiedere la conferma di invio (DSN).
 	**/ 
	private boolean dsnRequested=false;
	/**
 	* Numero di tentativi di invio dopo un fallimento (default 3).
 	**/
	private int retryCount=0;
	/**
 	* Tempo di attesa in secondi tra due invii (default 30).
 	**/
	private int retryDelay=0;
	/**
 	* Lista degli ascoltatori degli eventi di invio.
 	**/
	private Vector listeners=null;
	/**
 	* Indica se richiedere l' invio della ricevuta di lettura (default true).
 	**/
	private boolean readReceipt=true;
	/**
 	* Carattere di separazione dei files multipli (default ":").
 	**/
	private String fileSeparator=":";

	/**
 	* Indica se stampare l'esito positivo dell'invio quando non e' impostato un file di log.
 	**/
   	private boolean verbose=false;


	/**
	* Questo costruttore crea un'istanza di <code>EmailSender</code> con i parametri
	* ricevuti.
	*
	* @param sender Indirizzo mittente.
	* @param recipients Indirizzo destinatario (Indirizzo dell' utente di posta).
	* @param subject Oggetto del messaggio.
	* @param body Testo del messaggio.
	* @param attachments File da allegare al messaggio.
	* @param zipAttachments Indica se comprimere l'allegato.
	* @param smtpServer Server ed eventuale porta SMTP (opzionale).
	* @param authType Tipo di autenticazione SMTP.
	* @param authUser Utente SMTP.
	* @param authPassword Password SMTP.
	* @param readReceipt Indica se richiedere la ricevuta di lettura.
	* @param dsnRequested Indica se richiedere la conferma di invio.
	* @param logFile Nome e percorso del file di LOG (opzionale).
	* @param htmlFile File HTML da allegare al messaggio (opzionale).
	* @param fileSeparator Carattere separatore dei files multipli.
	* @param retryCount Numero di tentativi di invio dopo un fallimento (default 3).
	* @param retryDelay Tempo di attesa in secondi tra due invii (default 30).
	* @param verbose Indica se stampare l'esito positivo dell'invio.
	**/
	public EmailSender(String sender, String recipients, String subject, String body, String attachments,
	                   boolean zipAttachments, String smtpServer, String authType, String authUser, String authPassword,
	                   boolean readReceipt, boolean dsnRequested, String logFile, String htmlFile, String fileSeparator,
	                   int retryCount, int retryDelay, boolean verbose) {
	        this.retryCount=retryCount;
	        this.retryDelay=retryDelay;
	        this.fileSeparator=fileSeparator;
		this.sender=sender;
		this.recipients=recipients;
		this.subject=subject;
		this.body=body;
		this.attachments=attachments;
		this.zipAttachments=zipAttachments;
		this.smtpServer=smtpServer;
		this.logFile=logFile;
		this.authType=authType;
		this.authUser=authUser;
		this.authPassword=authPassword;
		this.readReceipt=readReceipt;
		this.htmlFile=htmlFile;
		this.dsnRequested=dsnRequested;
		this.verbose=verbose;
		// Each instance starts with an empty listener list. Listeners are added later through
		// addMailEventListener.
		listeners=new Vector();
	}

	/**
	* Questo costruttore crea un'istanza di <code>EmailSender</code> con i parametri
	* ricevuti.
	*
	* @param sender Indirizzo mittente.
	* @param recipients Indirizzo destinatario (Indirizzo dell' utente di posta).
	* @param subject Oggetto del messaggio.
	* @param body Testo del messaggio.
	* @param attachments File da allegare al messaggio.
	* @param zipAttachments Indica se comprimere l'allegato.
	* @param smtpServer Server ed eventuale porta SMTP (opzionale).
	* @param authType Tipo di autenticazione SMTP.
	* @param authUser Utente SMTP.
	* @param authPassword Password SMTP.
	* @param readReceipt Indica se richiedere la ricevuta di lettura.
	* @param dsnRequested Indica se richiedere la conferma di invio.
	* @param logFile Nome e percorso del file di LOG (opzionale).
	* @param htmlFile File HTML da allegare al messaggio (opzionale).
	* @param fileSeparator Carattere separatore dei files multipli.
	**/
	public EmailSender(String sender, String recipients, String subject, String body, String attachments,
	                   boolean zipAttachments, String smtpServer, String authType, String authUser, String authPassword,
	                   boolean readReceipt, boolean dsnRequested, String logFile, String htmlFile, String fileSeparator) {
		// Uses 3 retries, 30 seconds between attempts and verbose true.
		this(sender,recipients,subject,body,attachments,zipAttachments,smtpServer,authType,authUser,authPassword,readReceipt,dsnRequested,logFile,htmlFile,fileSeparator,3,30,true);
	}

	/**
	* Questo costruttore crea un'istanza di <code>EmailSender</code> con i parametri
	* ricevuti.
	*
	* @param sender Indirizzo mittente.
	* @param recipients Indirizzo destinatario (Indirizzo dell' utente di posta).
	* @param subject Oggetto del messaggio.
	* @param body Testo del messaggio.
	* @param attachments File da allegare al messaggio.
	* @param zipAttachments Indica se comprimere l'allegato.
	* @param smtpServer Server ed eventuale porta SMTP (opzionale).
	* @param authType Tipo di autenticazione SMTP.
	* @param authUser Utente SMTP.
	* @param authPassword Password SMTP.
	* @param readReceipt Indica se richiedere la ricevuta di lettura.
	* @param dsnRequested Indica se richiedere la conferma di invio.
	* @param logFile Nome e percorso del file di LOG (opzionale).
	* @param htmlFile File HTML da allegare al messaggio (opzionale).
	* @param verbose Indica se stampare l'esito positivo dell'invio.
	**/
	public EmailSender(String sender, String recipients, String subject, String body, String attachments,
	                   boolean zipAttachments, String smtpServer, String authType, String authUser, String authPassword,
	                   boolean readReceipt, boolean dsnRequested, String logFile, String htmlFile, boolean verbose) {
		// Uses ":" as the separator, 3 retries and 30 seconds.
		this(sender,recipients,subject,body,attachments,zipAttachments,smtpServer,authType,authUser,authPassword,readReceipt,dsnRequested,logFile,htmlFile,":",3,30,verbose);
	}       

	/**
	* Questo metodo formatta il testo aggiungendo un ritorno a capo
	* nei punti indicati dal delimitatore &n.
	*
	* @param mp Oggetto cui aggiungere una parte (testo). 
	* @param text Testo da formattare. 
	**/
	protected void formattaTesto(javax.mail.Multipart mp,String text) {
		try {
		int ind=0;
		int newind=0;
		StringBuffer temp= new StringBuffer();

/* Sostituisce il delimitatore &n con un fine riga */
		while (ind < text.length()) {
			// Each segment gets its own "\n", and the index skips the 2-char "&n". For example,
			// "a&nb" gives "a\nb\n". text must not be null.
			newind=text.indexOf("&n",ind);
			if (newind==-1) newind=text.length();
			temp.append(text.substring(ind,newind)+"\n");
			ind=newind+2;
		}
/* Aggiunge il testo al messaggio */
		MimeBodyPart tmb=new MimeBodyPart();
		// Empty text still adds an empty text/plain part.
		if (temp.length()!=0) {
			tmb.setContent(temp.toString(),"text/plain");
		} else tmb.setContent("","text/plain");
		mp.addBodyPart(tmb);
		} catch (MessagingException e) {
			throw rethrow(e);
		}
	}



	/**
	* Questo metodo restituisce un array di indrizzi Mail ricevendo tramite un parametro una
	* lista di Mail separate da ":".
	*
	* @param email La lista di Mail (separate da ':') da scomporre (Indirizzi destinatari). 
	* @return Un array di tipo <code>InternetAddress</code> contenente gli indirizzi Internet dei destinatari.
	**/
	protected InternetAddress[] getAddress(String email) {
		Vector addr = new Vector();
		int ind = 0; // Indice dell'indirizzo successivo
		int newInd; // Valore precedente l'indirizzo successivo	

		// Addresses are always split on ':', not on fileSeparator. "a@x:b@y" gives two addresses.
		// An empty string gives none, and a trailing ':' adds no empty entry.
		while (ind < email.length()) {
			newInd=email.indexOf(":",ind);
			if (newInd==-1) newInd=email.length();
			addr.add(email.substring(ind,newInd));
			ind=newInd+1;
		}

		InternetAddress[]  iAddr = new InternetAddress[addr.size()];

		try {
		for (int count=0; count<addr.size();count++) {
			iAddr[count] = new InternetAddress((String)addr.get(count));
		}
		} catch (MessagingException e) {
			throw rethrow(e);
		}
		return iAddr;
	}


	/**
	* Questo metodo restituisce la parte di dominio di un indirizzo email.
	* @param address Indirizzo email
	* @return La parte di dominio
	**/
	private static String getDomain(String address) {
		// Without an '@', indexOf gives -1 and the whole address is returned.
		return address.substring(address.indexOf("@") + 1, address.length());
	}

	/**
	* Questo metodo restituisce un array con i files da allegare ricevendo sotto 
	* forma di stringa separati da ":"; (fileSeparator).
	*
	* @param am La lista dei files (separati da fileSeparator) da scomporre. 
	* @return Un array di tipo <code>String</code> contenente i nomi (completi percorso) dei files.
	**/
	protected String[] getFiles(String am) {
		Vector addr = new Vector();
		int ind = 0; // Indice dell'ultimo file di inizio file
		int newInd; // Indice di inizio file

		// fileSeparator is found as a string, but the index moves past only one character, so the
		// separator is meant to be a single character.
		while (ind < am.length()) {
			newInd=am.indexOf(fileSeparator,ind);
			if (newInd==-1) newInd=am.length();
			addr.add(am.substring(ind,newInd));
			ind=newInd+1;
		}

		String[] iaddr = new String[addr.size()];
		for (int count=0; count<addr.size();count++) {
			iaddr[count] = (String)addr.get(count);
		}
		return iaddr;
	}



	/**
	* Questo metodo permette di utilizzare il programma da linea di comando
	* passando i dati richiesti autonomamente.
	*/
	public static void main(String[] args) {

/* Indirizzo mittente del messaggio */
		String sender=new String();
/* Indirizzo destinatario (Indirizzo dell' utente di posta). */
		String recipients = new String();
/* Oggetto del messaggio. */
		String subject = new String();
/* Testo del messaggio. */
		String body= new String();

/* File da allegare al messaggio. */
		String attachments= null;

/* Indica se comprimere gli allegati. */
		boolean zipAttachments=false;

/* Server ed eventuale porta SMTP (opzionale). */
		String smtpServer= null;

/* Tipo di autenticazione SMTP. */
		String authType= null;

/* Utente SMTP. */
		String authUser= null;

/* Password SMTP. */
		String authPassword= null;

/* Nome e percorso del file di LOG (opzionale). */
		String logFile= null;

/* File HTML da allegare al messaggio. */
		String htmlFile= null;

/* Da richiedere la ricevuta di lettura */
		boolean readReceipt=false;

/* Da richiedere la conferma di invio */
		boolean dsnRequested=false;


		try {
			// A flag with no value after it makes args[i+1] throw. That is caught below, the usage
			// is printed and the program exits with 1.
			for(int i=0;i<args.length; i++) {
				// -m, -d, -s and -t append to the current value, so a repeated flag concatenates
				// its values.
				if (args[i].equals("-m")) sender += args[i+1];
				else if (args[i].equals("-d")) recipients += args[i+1];
					else if (args[i].equals("-s")) subject += args[i+1];
							else if (args[i].equals("-t") || args[i].equals("-t1")) body += args[i+1];
								else if (args[i].equals("-a")) { if (!args[i+1].equals("null")) attachments = args[i+1]; }
									else if (args[i].equals("-c")) zipAttachments = Boolean.valueOf(args[i+1]).booleanValue();
										else if (args[i].equals("--smtp")) smtpServer = args[i+1];
											else if (args[i].equals("--auth")) authType = args[i+1];
												else if (args[i].equals("--authu")) authUser = args[i+1];
													else if (args[i].equals("--authp")) authPassword = args[i+1];
														else if (args[i].equals("-o")) readReceipt = Boolean.valueOf(args[i+1]).booleanValue();
															else if (args[i].equals("-l")) logFile = args[i+1];
																else if (args[i].equals("--html")) htmlFile = args[i+1];
																	else if (args[i].equals("--dsn")) dsnRequested = Boolean.valueOf(args[i+1]).booleanValue();
			}
		}	catch(Exception e) {
			System.out.println("I parametri passati non sono corretti! \nI parametri richiesti sono:");
			System.out.println("-m indirizzo e-mail mittente");
			System.out.println("-d indirizzo e-mail destinatario (Indirizzi multipli separati da ':')");
			System.out.println("-s soggetto");
			System.out.println("-t testo del messaggio");
			System.out.println("--t1 testo del messaggio (agg))");
			System.out.println("-a file da allegare (nessuno 'null') (file multipli separati da ':'");
			System.out.println("-c comprimere il file true/false");
			System.out.println("--smtp smtp server[:porta]");
			System.out.println("--auth Tipo di autenticazione 'NONE' o 'AUTH'");
			System.out.println("--authu Utente per AUTH");
			System.out.println("--authp Password per AUTH");
			System.out.println("-o richiesta conferma lettura true/false");
			System.out.println("--dsn richiesta conferma invio true/false");
			System.out.println("-l file di log (opzionale)");
			System.out.println("--html file html da allegare (opzionale)");

			System.exit(1);
		}
		// Command-line runs use verbose false and the default separator ":", 3 retries and 30
		// seconds.
		EmailSender es=new EmailSender(sender,recipients,subject,body,attachments,zipAttachments,smtpServer,authType,authUser,authPassword,readReceipt,dsnRequested,logFile,htmlFile,false);
		es.sendMail();
		System.exit(0);
	}



	/**
	* Questo metodo invia una Mail tramite il server SMTP indicato.
	*/
	public void sendMail() {
		
		String host=smtpServer;
		String port="25";
		// smtpServer is "host" or "host:port", split at the first colon. With no colon the port is
		// 25. A non-numeric port makes parseInt throw before any sending starts.
		if (smtpServer!=null && smtpServer.indexOf(":")!=-1) {
			host=smtpServer.substring(0,smtpServer.indexOf(":"));
			port=smtpServer.substring(smtpServer.indexOf(":")+1);
		}
		// Only port 465 selects "smtps". Every property below is keyed by this protocol name, so
		// host, port and timeouts follow the choice.
		String prot=Integer.parseInt(port)==SSL_SMTP?"smtps":"smtp";

/* Proprieta' per definire l'ambiente di lavoro. */
		Properties props = new Properties(System.getProperties());
		if (host!=null) props.put("mail."+prot+".host", host);
		props.put("mail."+prot+".port",port);
		// Read, write and connect timeouts are each 120000 ms, that is 2 minutes.
		props.put("mail."+prot+".timeout","120000");
		props.put("mail."+prot+".writetimeout","120000");
		props.put("mail."+prot+".connectiontimeout","120000");
		props.put("mail.transport.protocol",prot);
		// DSN options are set only when the read receipt and DSN are both requested. dsnRequested
		// alone has no effect.
		if (readReceipt && dsnRequested) {
			props.put("mail."+prot+".dsn.notify","SUCCESS,FAILURE");
			props.put("mail."+prot+".dsn.ret","FULL");
		}
		// authType must not be null. Any value other than "AUTH" sends without authentication.
		if (authType.equals("AUTH")) props.put("mail."+prot+".auth","true");
		Session session = null;

/* Impostazione di una nuova sessione. */
		session = Session.getInstance(props);

		// This prefix is shared by the success and failure messages, and the status text is
		// appended after "Stato:".
		String logString="Destinatario:"+recipients+";Soggetto:"+subject+";inviato il:"+
			DateFormat.getDateInstance().format(new java.util.Date())+";alle:"+
			DateFormat.getTimeInstance().format(new java.util.Date())+";Stato:";


		try {
/* Messaggio del tipo MimeMessage. */
       			SMTPMessage msg = new SMTPMessage(session);
/* Invio ricevuta di lettura. */
			if (readReceipt) msg.addHeaderLine("Disposition-Notification-To: \""+sender.trim()+"\" <"+sender.trim()+">");
/* Imposta il mittente. */
			msg.setFrom(new InternetAddress(sender));
			msg.setRecipients(Message.RecipientType.TO,getAddress(recipients));
			if (subject != null) msg.setSubject(subject);
			else msg.setSubject("");
			MimeMultipart mp = new MimeMultipart();

			// The plain text part is added only when there is no HTML file. With an HTML file,
			// body is not used.
			if (htmlFile == null)  formattaTesto(mp, body);
			if (attachments!=null)  {
				String am[]=getFiles(attachments);
				for (int count=0; count<am.length;count++)  {
            			    // A missing attachment is reported and skipped, and the message is
            			    // still sent without it.
            			    if (!(new File(am[count])).exists())  {
					    if (logFile == null) System.out.println("Il file "+am[count]+" non esiste");
					    else appendToLog("Il file "+am[count]+" non esiste");
					    fireMailEvent(new MailSendEvent("MERR - Il file "+am[count]+" non esiste"));
            			    } else {
					MimeBodyPart mbp = new MimeBodyPart();
					// zipAttachment returns either the original path or the path of a new .zip
					// file, so the part name follows whichever was attached.
					FileDataSource fds = new FileDataSource(zipAttachment(am[count]));
					mbp.setDataHandler(new DataHandler(fds));
					mbp.setFileName(fds.getName());
					mp.addBodyPart(mbp);
				    }
				}
			}
			if (htmlFile != null) 	{
           		  // A missing HTML file is reported and the message still goes out, with neither
           		  // the text body nor the HTML part.
           		  if (!(new File(htmlFile)).exists())  {
					if (logFile == null) System.out.println("Il file "+htmlFile+" non esiste");
					else appendToLog("Il file "+htmlFile+" non esiste");
					fireMailEvent(new MailSendEvent("MERR - Il file "+htmlFile+" non esiste"));
			    	} else {
					embedImages(htmlFile, mp);
				}
			}
/* Imposta l'elemento di cui è composto il messaggio. */
			msg.setContent(mp);
/* Imposta la data */
			msg.setSentDate(new java.util.Date());
			int countRetry=0;
			boolean done=false;
			while (!done) {
				try {
					// With AUTH the connection is opened explicitly with the credentials.
					// saveChanges must come before sendMessage so that the headers are up to date.
					// Transport.send does this step itself.
					if (authType.equals("AUTH")) {
/* Prende un oggetto che realizza il protocollo d'instradamento del protocollo specificato */
						Transport tr =session.getTransport(prot);
/* Stabilisce la connessione.                  */
						tr.connect(host, Integer.parseInt(port), authUser, authPassword);
/* salva le modifiche. */
						msg.saveChanges();  
						tr.sendMessage(msg, msg.getAllRecipients());
						tr.close();
					}   else Transport.send(msg);
					done=true;
				} catch (Exception e) {
					// The first attempt is not counted, so retryCount 3 allows up to 4 attempts.
					// sleep takes milliseconds, so retryDelay 30 means a 30000 ms pause. Once
					// retries run out, the last exception goes to the outer handlers, which log it
					// and fire an event instead of propagating it.
					if (countRetry++ < retryCount) sleep(retryDelay*1000); else throw e;
				}
			}
			// When there is no log file, success goes to the console only if verbose is set. The
			// event is fired in either case.
			if (logFile == null) { if (verbose) System.out.println(logString+"Messaggio inviato correttamente");
			} else appendToLog(logString+"Messaggio inviato correttamente");
				fireMailEvent(new MailSendEvent(logString+"Messaggio inviato correttamente"));
		} catch (MessagingException mex) {
			String msgMail = mex.getMessage();
			if (logFile == null) System.out.println(logString+msgMail);
			else appendToLog(logString+msgMail);
			fireMailEvent(new MailSendEvent(logString+msgMail));
		} catch (Exception ex) {
			if (logFile == null) System.out.println(logString+ex.toString());
			else appendToLog(logString+ex.toString());
			fireMailEvent(new MailSendEvent(logString+ex.toString()));
		}
	}

    /**
    	* Incorpora le immagini nel testo HTML
		* @param htmlFile File HTML
		* @param mp Oggetto cui aggiungere l' immagine codificata        */
    private static void embedImages(String htmlFile, MimeMultipart mp) 	{
    try {
    StringBuffer tag=null;
    int c;

			Vector multi=new Vector();
		String baseDir=new File(htmlFile).getAbsoluteFile().getParent();
	boolean insideTag=false;
    BufferedInputStream bin=new BufferedInputStream(new FileInputStream(htmlFile));
    StringBuffer resultBuffer=new StringBuffer();
			// Reads one byte at a time and turns each byte into one char, so the rewritten HTML
			// has as many chars as the file has bytes.
			while ((c=bin.read())!=-1) {
				char ch=(char)c;
					if (ch=='<') {
						insideTag=true;
						tag=new StringBuffer();
				}
				if (insideTag) {
					tag.append(ch);
					if (ch=='>')  {
						insideTag=false;
						String t=tag.toString();
						int srcIndex=t.indexOf("src=");
						// Only img and v:imagedata tags whose src value starts with '.' right
						// after src=" are embedded. The value must be in double quotes. Other tags
						// are copied unchanged.
						if (((t.startsWith("<img")) || (t.startsWith("<v:imagedata")))  && (srcIndex!=-1) && (t.substring(srcIndex+5,srcIndex+6).equals("."))) {
							int quote2=t.indexOf("\"",srcIndex+5);
							String sx=t.substring(0,srcIndex+5);
							// The path is resolved against the HTML file's folder. For example,
							// src="./img/a.png" under /x becomes
							// /x/./img/a.png.
							String filename=new File(baseDir,t.substring(srcIndex+5,quote2)).getPath();
							String dx=t.substring(quote2);
							FileDataSource fds=new FileDataSource(filename);
							MimeBodyPart mbp =new MimeBodyPart();
	        	   	                	mbp.setDataHandler(new DataHandler(fds));
        			                	// The same mbp.toString() string is used as the Content-ID
        			                	// and in the cid: reference at 570, so the two always
        			                	// match within one message.
        			                	mbp.setHeader("Content-ID", "<"+mbp.toString()+">");
						    		multi.add(mbp);
							resultBuffer.append(sx+"cid:"+mbp.toString()+dx);
						} else {
							resultBuffer.append(t);
						}

					}
				} else {
					resultBuffer.append(ch);
				}
			}
			bin.close();
			MimeMultipart mpp = new MimeMultipart();
			MimeMultipart mpc = new MimeMultipart();
			MimeBodyPart mpt = new MimeBodyPart();
			mpt.setContent(resultBuffer.toString(), "text/html");
			mpp.addBodyPart(mpt);
			BodyPart messageBodyPart = new MimeBodyPart();
			// The HTML part is wrapped in its own "alternative" multipart, and the embedded images
			// sit beside it in the outer multipart.
			mpp.setSubType("alternative");
			messageBodyPart.setContent(mpp);
			mpc.addBodyPart(messageBodyPart);
			for (int i=0; i < multi.size(); i++) {
				mpc.addBodyPart((BodyPart)multi.elementAt(i));
			}
			mpc.setSubType("alternative");
/* Carica il testo in un oggetto BodyPart */
        		MimeBodyPart mpb = new MimeBodyPart();
			mpb.setContent(mpc);
/* Aggiunge l'oggetto BodyPart al messaggio */
        		mp.addBodyPart(mpb);
    } catch (Throwable t) {
        throw rethrow(t);
    }

    }

    
    /**
     * Questo metodo si occupa di aggiungere al fondo di un file di log 
     * stringe specificata
	     * @param s Stringa da aggiungere.
     **/
    private synchronized void appendToLog(String s) {
        // Rewrites the log through a ".old" copy. The old lines are copied back with "\r\n", then
        // s is added and the copy is deleted. Errors are only printed, so sending goes on. It is
        // synchronized on the instance only.
        try {
	    File fl = new File(logFile);
	    File flO = new File(logFile+".old");
          if (flO.exists()) flO.delete();
            if (!fl.exists()) fl.createNewFile();
            // A new empty log file is created first, so that the rename and the read below always
            // find a file.
            fl.renameTo(new File(logFile+".old"));
            RandomAccessFile raf = new RandomAccessFile(logFile+".old","r");
            File flN = new File(logFile);
            if (!flN.exists()) flN.createNewFile();
            FileWriter fw = new FileWriter(logFile);
	    String buf;
            while ((buf=raf.readLine())!=null) fw.write(new String(buf.getBytes("ISO-8859-1"))+"\r\n");
            fw.write(s+"\r\n");
            fw.flush();
            fw.close();
            raf.close();
            new File(logFile+".old").delete();
        } catch (Exception ex) {
	    ex.printStackTrace();
        }
    }
    
    private String zipAttachment(String s) throws IOException {
if (!zipAttachments) return s;
else {
		// The zip is written next to the source as name.zip and replaces any earlier file with
		// that name.
		String outFilename =s.trim()+".zip";

		File in=new File(s);
		// The whole file is read into memory. The length is cast to int.
		byte data[] = new byte[(int) in.length()];
		File out=new File(outFilename);
		if (!out.exists()) out.createNewFile();
		DataInputStream in1 = new DataInputStream(new FileInputStream(in));
		ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(out));
		CheckedOutputStream cos = new CheckedOutputStream(zipout, new CRC32());
		// The entry holds only the file name, not the folder path.
		zipout.putNextEntry(new ZipEntry(in.getName()));
/* Copia dati */
		in1.readFully(data);
		cos.write(data);
		cos.flush();
		zipout.closeEntry();
		// Closing cos also closes zipout, which writes the zip's central directory.
		cos.close();
		in1.close();
		return outFilename;
	}
}

    public synchronized void addMailEventListener(MailEventListener listener) {
        listeners.add(listener);
    }
    
    public synchronized void removeMailEventListener(MailEventListener listener) {
        listeners.remove(listener);
    }
    
    protected void fireMailEvent(MailSendEvent e) {
        // Uses a copy of the list, so a listener may add or remove listeners while events are
        // being sent.
        Object l[] = listeners.toArray();
        for (int i = 0; i < l.length; i++) ((MailEventListener)l[i]).mailSendEvent(e);
    }

    /**
     * Rilancia un'eccezione controllata senza doverla dichiarare.
     **/
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Never returns normally. The unchecked cast to T is erased at run time, so any Throwable,
        // checked or not, leaves undeclared. The RuntimeException return type lets callers write
        // "throw rethrow(e)" so the compiler sees the branch end.
        throw (T) thrown;
    }
}
