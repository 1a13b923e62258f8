/*
 * Serves one print-request session per thread: requests arrive as text lines over a TCP socket, or
 * as records from a keyed data queue on an IBM i system. Each command sets one job parameter in
 * fields shared for the whole session. "go" sends an optional SMS, then converts the named spooled
 * file through SpoolManager and can store, mail, zip, upload by FTP or delete the result. "quit"
 * ends the session. Replies start with "200" or "500", and progress goes out as PrintNetEvents to
 * listeners that are registered for the session only.
 */
package com.pelladex.print.network;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.ConnectionDroppedException;
import com.ibm.as400.access.KeyedDataQueue;
import com.ibm.as400.access.RecordFormat;
import com.ibm.as400.access.SpooledFile;
import com.nexmo.messaging.sdk.NexmoSmsClient;
import com.nexmo.messaging.sdk.SmsSubmissionResult;
import com.nexmo.messaging.sdk.messages.TextMessage;
import com.pelladex.common.business.SignatureManager;
import com.pelladex.email.EmailSender;
import com.pelladex.email.events.MailSendEvent;
import com.pelladex.email.interfaces.MailEventListener;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.extensions.documents.DocsManager;
import com.pelladex.intview.extensions.documents.Document;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.extensions.documents.save.DocSaveCntrl;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.pdf.enumerations.PrintDocType;
import com.pelladex.print.PrintParameter;
import com.pelladex.print.SpoolManager;
import com.pelladex.print.events.PrintConversionEvent;
import com.pelladex.print.events.PrintNetEvent;
import com.pelladex.print.exceptions.FtpSpoolException;
import com.pelladex.print.interfaces.PrintConversionListener;
import com.pelladex.print.interfaces.PrintEventListener;
import com.pelladex.print.interfaces.PrintServerManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each instance handles one connection or one queue key on its own thread. applyCommand writes the
 * job fields and processSpoolJob reads them on that same thread, so only the listener list is
 * synchronized.
 */
public class PrintNetMajordomo extends Thread implements
    MailEventListener, DocSaveCntrl,PrintConversionListener {

  /**
   * Supplies the spooled-file connection, the event listener, the SQL log, the properties, the
   * signature source and the mail retry settings.
   */
  private PrintServerManager serverManager = null;
  /**
   * Set only by the socket constructor and null in queue mode, which is why the log messages test
   * it before reading the host address.
   */
  private Socket socket = null;
  /**
   * When this is not null, run uses queue mode; it is also the key for reading requests and
   * writing replies.
   */
  private String queueKey = null;
  /**
   * Used only to open the data queues; spooled files are fetched through serverManager.getAs400()
   * instead.
   */
  private AS400 as400 = null;

  /**
   * Created on the first signature lookup and reused for later jobs in the same session.
   */
  private SignatureManager signatureManager = null;
  /**
   * Untyped Vector of PrintEventListener; every access synchronizes on the vector itself.
   */
  private Vector printEventListeners = null;

  //Parametri di stampa
  private String spoolFileName = null;
  private String jobName = null;
  private String userName = null;
  private String jobNumber = null;
  /**
   * Appended to the output path to name the converted file, and also used as the document name and
   * as the base name of the zip.
   */
  private String outputFileName = null;
  private int spoolNumber = 0;
  private int pageLength = 0;
  private int pageWidth = 0;
  private String resolution = null;
  private String charsPerInch = null;
  private String mailSender = null;
  private String mailRecipient = null;
  private String mailSubject = null;
  private String mailText = null;
  private String smtpServer = null;
  /**
   * Semicolon-separated paths, added after the converted files when the mail attachment list is
   * built.
   */
  private String extraAttachments = null;
  private boolean compressAttachments = false;
  private String mailAuthType = null;
  private String authUser = null;
  private String authPassword = null;
  private String outputDir = null;
  private String signatureKey = null;
  private String smsFrom=null;
  private String smsNumber=null;
  private String smsText=null;
  private String smsApiKey = null;
  private String smsApiSecret = null;
  //Queste variabili se valorizzate indicano se il documento può essere salvato sulla gestione documentale
  private boolean saveToDocs = false;
  private boolean deleteExistingDoc = false;
  /**
   * Defaults to true, so a signature is appended whenever "sin" supplies a key, unless "sig" is
   * set to anything other than "*YES".
   */
  private boolean applySignature = true;
  /**
   * Passed unchanged to SpoolManager.getPcSpoolFile.
   */
  private boolean localSpool = false;
  
  //Queste sono relative alla gestione documentale
  private String documentDescription = null;
  private String[] documentAttributeNames = null;
  private String[] documentAttributeValues = null;
  /**
   * resetJobState sets this to -1; "datt" pre-increments it, so the first attribute lands in slot
   * 0.
   */
  private int attributeIndex = 0;
  private boolean confirmReceipt = false;
  private boolean printCopy = false;
  private String printerName = null;
  private String htmlBody= null;
  /**
   * PDF unless "type" asks for TIF, GIF or PDE.
   */
  private PrintDocType documentType = null;


  public PrintNetMajordomo(PrintServerManager serverManager,Socket socket,boolean localSpool) {
    this.serverManager = serverManager;
    this.socket = socket;
    this.localSpool = localSpool;
    printEventListeners = new Vector();
  }

  public PrintNetMajordomo(PrintServerManager serverManager,AS400 as400,String key,boolean localSpool) {
    this.serverManager = serverManager;
    this.as400 = as400;
    this.queueKey = key;
    this.localSpool = localSpool;
    printEventListeners = new Vector();
  }

  /**
   * Picks queue mode when a key was given, otherwise socket mode. Any exception ends the session;
   * the stack trace is printed and the socket is closed, so the client sees the connection drop.
   */
  @Override
  public void run () {
    super.run();
    try{
      if(queueKey != null){
        this.handleQueueSession();
      }else{
        this.handleSocketSession();
      }
    }catch(Exception e){
      e.printStackTrace();
      if(socket != null){
        try{socket.close();}catch(Exception oe){}
      }
    }

  }

  private void handleSocketSession () throws IOException{
    // 100000 ms is a 100 second idle limit. When it runs out, readLine throws
    // SocketTimeoutException, which reaches run and closes the socket.
    socket.setSoTimeout(100000);
    String command = null;

    // Resets the fields once per session, not after each "go". Later commands on the same
    // connection therefore build on the values already set.
    this.resetJobState();

    this.addPrintEventListener(this.serverManager.getEventListener());
    if(this.serverManager.getSqlLog() != null){
      this.addPrintEventListener(this.serverManager.getSqlLog());
    }

    firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
        .format(new Date())+" Apertura connessione con host "+ socket.getInetAddress().getHostAddress(),true));

    // Requests are decoded with the IBM850 code page, while replies use the platform default
    // encoding.
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),"IBM850"));
    PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));

    // readLine returns null when the client closes its output, and the loop ends without a reply.
    while ((command = in.readLine()) != null){
      // Passwords and SMS secrets are masked before the command reaches any listener.
      firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
          .format(new Date())+" "+maskSecrets(command)+" "+socket.getInetAddress().getHostAddress(),false));

      if(command.trim().equals("quit")){
        out.write("200 See you\n");
        out.flush();
        break;
      }else if(command.trim().equals("go")){
        try{
          this.sendSmsNotification(socket.getInetAddress().getHostAddress());
          //Avvio della esportazione dello spooled file in formato pdf
          this.processSpoolJob(socket.getInetAddress().getHostAddress());
          out.write("200 OK\n");
          out.flush();
        }catch(Exception e){
          e.printStackTrace();
          firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
              .format(new Date())+" Errore comunicazioni con host "+ socket.getInetAddress().getHostAddress()+e.toString() +" - 500",true));

          out.write("500 BAD REQUEST:"+e.toString()+"\n");
          out.flush();
        }
      }else {
        //Esegue il comando e registra il risultato
        if(this.applyCommand(command)){
          out.write("200 OK\n");
        }else{
          out.write("500 BAD REQUEST\n");
        }
        out.flush();
      }

    }

    // Closing the reader and writer also closes the socket streams, so the isClosed test below
    // guards the explicit close.
    out.close();
    in.close();
    firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
        .format(new Date())+" Fine connessione con host "+ socket.getInetAddress().getHostAddress(),true));
    if(!socket.isClosed()){
      socket.close();
    }

    // Removes the listeners added at session start, so this thread stops sending events to them.
    this.removePrintEventListener(this.serverManager.getEventListener());
    if(this.serverManager.getSqlLog() != null){
      this.removePrintEventListener(this.serverManager.getSqlLog());
    }
    // anche dopo una conversione fallita
    SpoolManager.removeConversionEventListener(this);
  }

  /**
   * Nasconde password e chiavi segrete contenute nel comando prima di scriverlo nel log.
   */
  private static String maskSecrets(String command) {
    // Masks the argument of "apwd" and "smsp" only at the start of the text or right after a "§".
    // Example: "§apwd secret§dest a@b" becomes "§apwd*****§dest a@b". Spaces before the keyword
    // are dropped as well.
    return command.replaceAll("(^|§)\\s*(apwd|smsp)[^§]*", "$1$2*****");
  }

  /**
   * Matches keyword prefixes in this order, so the order matters: "job " carries a trailing space
   * so that "jobn" is not caught by it. The argument offset is the keyword length plus one
   * separator character; for example, "prtf QSYSPRT" yields "QSYSPRT". Only the sms values are
   * trimmed, so trailing blanks in other arguments are kept.
   */
  private boolean applyCommand(String command) {
    String str = command.trim();
    // Example: "§prtf A§prtn 1" splits into "", "prtf A" and "prtn 1". The empty part is skipped,
    // and the first failing part stops the batch.
    if(str.startsWith("§")){
      //invece del comunicato standard di istruzioni vengono mandati più comandi su una sola istruzione
      for(String st : str.split("§")){
        if(!st.isEmpty()){
          if(!this.applyCommand(st)){
            return false;
          }
        }
      }
    } else if (str.trim().startsWith("prtf")) {
      this.spoolFileName = extractArgument(str,5);
    } else if (str.trim().startsWith("type")) {
      String typestr=extractArgument(str,5);
      if(typestr.trim().equals("TIF")){
        this.documentType=PrintDocType.TIF;
      }else if(typestr.trim().equals("GIF")){
        this.documentType=PrintDocType.GIF;
      }else if(typestr.trim().equals("PDE")){
        this.documentType=PrintDocType.PDFE;
      }else{
        this.documentType=PrintDocType.PDF;
      }
    } else if (str.trim().startsWith("job ")) {
      this.jobName = extractArgument(str,4);
    } else if (str.trim().startsWith("usr")) {
      this.userName = extractArgument(str,4);
    } else if (str.trim().startsWith("jobn")) {
      this.jobNumber = extractArgument(str,5);
    } else if (str.trim().startsWith("prtn")) {
      // A value that is not numeric throws NumberFormatException. It is not caught here, so in
      // socket mode it ends the session through run.
      this.spoolNumber = Integer.parseInt(extractArgument(str,5));
    } else if (str.trim().startsWith("len")) {
      this.pageLength = Integer.parseInt(extractArgument(str,4));
    } else if (str.trim().startsWith("width")){
      this.pageWidth = Integer.parseInt(extractArgument(str,6));
    } else if (str.trim().startsWith("nomf")){
      this.outputFileName = extractArgument(str,5);
    }else if (str.trim().startsWith("res")){
      this.resolution = extractArgument(str,4);
    }else if (str.trim().startsWith("cpi")){
      this.charsPerInch = extractArgument(str,4);
    }else if (str.trim().startsWith("mitt")){
      this.mailSender = extractArgument(str,5);
    }else if (str.trim().startsWith("dest")){
      this.mailRecipient = extractArgument(str,5);
    }else if (str.trim().startsWith("sogg")){
      this.mailSubject = extractArgument(str,5);
      // extractArgument returns null for a bare "sogg", so the subject becomes empty instead.
      if(this.mailSubject == null) this.mailSubject = "";
    }else if (str.trim().startsWith("text")){
      this.mailText = extractArgument(str,5);
      if(this.mailText == null) this.mailText = "";
    }else if (str.trim().startsWith("smtp")){
      this.smtpServer = extractArgument(str,5);
    }else if (str.trim().startsWith("all")){
      this.extraAttachments = extractArgument(str,4);
    }else if (str.trim().startsWith("al1")){
      //più files per l'invio
      String all = extractArgument(str,4);
      if(this.extraAttachments == null || this.extraAttachments.trim().isEmpty()){
        this.extraAttachments = all;
      }else{
        this.extraAttachments = this.extraAttachments.trim()+";"+all;
      }
    }else if (str.trim().startsWith("dir")){
      this.outputDir = extractArgument(str,4);
    }else if (str.trim().startsWith("cpr")){
      // Only the exact text "*YES" enables compression; "*yes" or "*YES " disables it.
      String pippo=extractArgument(str,4);
      if(pippo.equals("*YES"))
        this.compressAttachments = true;
      else
        this.compressAttachments = false;
    }else if (str.trim().startsWith("sig")){
      String pippo=extractArgument(str,4);
      if(pippo.equals("*YES"))
        this.applySignature = true;
      else
        this.applySignature = false;
    }else if (str.trim().startsWith("sin")){
      this.signatureKey = extractArgument(str,4);
    }else if (str.trim().startsWith("tipa")){
      this.mailAuthType = extractArgument(str,5);
    }else if (str.trim().startsWith("ausr")){
      this.authUser = extractArgument(str,5);
    }else if (str.trim().startsWith("apwd")){
      this.authPassword = extractArgument(str,5);
    }else if (str.trim().startsWith("conf")){
      String pippo=extractArgument(str,5);
      if(pippo.equals("*YES")){
        this.confirmReceipt=true;
      }else{
        this.confirmReceipt=false;
      }
    }else if (str.trim().startsWith("html")){
      this.htmlBody = extractArgument(str,5);
    }else if (str.trim().startsWith("print")){
      String pippo=extractArgument(str,6);
      this.printCopy=false;
      if(pippo.equals("*YES")){
        this.printCopy=true;
      }
    }else if (str.trim().startsWith("prnam")){
      this.printerName = extractArgument(str,6);
    }else if (str.trim().startsWith("ddoc")){
      this.saveToDocs = extractArgument(str,5).equals("*YES");
    }else if (str.trim().startsWith("ddel")){
      this.deleteExistingDoc = extractArgument(str,5).equals("*YES");
    }else if (str.trim().startsWith("ddes")){
      this.documentDescription = extractArgument(str,5);
    }else if (str.trim().startsWith("datt")){
      String attr=extractArgument(str,5);
      // The first 10 characters are the attribute name, trimmed, and the rest is the value.
      // Example: "datt CUSTOMER  12345" gives the name "CUSTOMER" and the value "12345". Ten slots
      // exist.
      this.documentAttributeNames[++this.attributeIndex]=attr.substring(0, 10).trim();
      this.documentAttributeValues[this.attributeIndex]=attr.substring(10);
    }else if (str.trim().startsWith("smsf")){
      this.smsFrom = extractArgument(str,5).trim();
    }else if (str.trim().startsWith("smsn")){
      this.smsNumber = extractArgument(str,5).trim();
    }else if (str.trim().startsWith("smst")){
      this.smsText = extractArgument(str,5).trim();
    }else if (str.trim().startsWith("smsu")){
      this.smsApiKey = extractArgument(str,5).trim();
    }else if (str.trim().startsWith("smsp")){
      this.smsApiSecret = extractArgument(str,5).trim();
    }else {
      //comando di controllo in errore
      firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
          .format(new Date())+" Errore comunicazioni con host "+ (socket != null ? socket.getInetAddress().getHostAddress() : "") +" - 500",true));
      return false;
    }
    return true;
  }

  /**
   * Queue counterpart of handleSocketSession. Each request is read by key with a wait of -1 (no
   * time limit) and the "EQ" key comparison, and is parsed into the single 10240-character field.
   * Replies go to the answer queue under the same key. The trimmed field text is never null, so
   * only "quit" or an exception ends the loop.
   */
  private void handleQueueSession() throws Exception {
    RecordFormat recordFormat = createRecordFormat(as400);
    KeyedDataQueue inQueue = new KeyedDataQueue(as400,"/QSYS.LIB/SAGAGEN.LIB/UT298DTA.DTAQ");
    KeyedDataQueue outQueue = new KeyedDataQueue(as400,"/QSYS.LIB/SAGAGEN.LIB/UT298ANS.DTAQ");
    String command = null;

    this.resetJobState();

    this.addPrintEventListener(this.serverManager.getEventListener());
    if(this.serverManager.getSqlLog() != null){
      this.addPrintEventListener(this.serverManager.getSqlLog());
    }

    firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
        .format(new Date())+" Apertura connessione con sistema ",true));

    while ((command = recordFormat.getNewRecord(inQueue.read(this.queueKey,-1,"EQ").getData())
        .getField("data").toString().trim()) != null){
      firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
          .format(new Date())+" "+maskSecrets(command),false));


      if(command.trim().equals("quit")){
        outQueue.write(this.queueKey,"200 See you\n");
        break;
      }else if(command.trim().equals("go")){
        try{
          // Queue mode has no host address, so an empty string is passed as the log suffix.
          this.sendSmsNotification("");
          //Avvio della esportazione dello spooled file in formato pdf
          this.processSpoolJob("");
          outQueue.write(this.queueKey,"200 OK\n");
        }catch(Exception e){
          firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
              .format(new Date())+" Errore comunicazioni con host "+ (socket != null ? socket.getInetAddress().getHostAddress() : "")+e.toString()+" - 500",true));
          outQueue.write(this.queueKey,"500 BAD REQUEST:"+e.toString()+"\n");
        }
      }else {
        //Esegue il comando e registra il risultato
        if(this.applyCommand(command)){
          outQueue.write(this.queueKey,"200 OK\n");
        }else{
          outQueue.write(this.queueKey,"500 BAD REQUEST");
        }
      }

    }

    firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
        .format(new Date())+" Fine connessione con sistema ",true));

    this.removePrintEventListener(this.serverManager.getEventListener());
    if(this.serverManager.getSqlLog() != null){
      this.removePrintEventListener(this.serverManager.getSqlLog());
    }
    // anche dopo una conversione fallita
    SpoolManager.removeConversionEventListener(this);
  }

  /**
   * Sets every job field to its default, including fresh ten-slot attribute arrays, the PDF type
   * and signing turned on.
   */
  private void resetJobState() {
    this.spoolFileName = null;
    this.jobName = null;
    this.userName = null;
    this.jobNumber = null;
    this.outputFileName = null;
    this.spoolNumber = 0;
    this.pageLength = 0;
    this.pageWidth = 0;
    this.resolution = null;
    this.charsPerInch = null;
    this.mailSender = null;
    this.mailRecipient = null;
    this.mailSubject = null;
    this.mailText = null;
    this.smtpServer = null;
    this.extraAttachments = null;
    this.compressAttachments = false;
    this.mailAuthType = null;
    this.authUser = null;
    this.authPassword = null;
    this.outputDir = null;
    this.signatureKey = null;
    this.smsFrom = null;
    this.smsNumber = null;
    this.smsText = null;
    this.smsApiKey = null;
    this.smsApiSecret = null;
    this.saveToDocs = false;
    this.deleteExistingDoc = false;
    this.applySignature = true;
    this.documentDescription=null;
    this.documentAttributeNames=new String[10];
    this.documentAttributeValues=new String[10];
    // -1 so that the pre-increment in "datt" fills slot 0 first.
    this.attributeIndex=-1;
    this. confirmReceipt = false;
    this.printCopy = false;
    this.printerName = null;
    this.htmlBody = null;
    this.documentType=PrintDocType.PDF;
  }

  /**
   * One character field named "data", 10240 long, converted with the CCSID of the given system.
   */
  private static RecordFormat createRecordFormat(AS400 pSystem) {
    RecordFormat format = new RecordFormat();
    format.addFieldDescription(new CharacterFieldDescription(new AS400Text(10240, pSystem),"data"));
    return format;
  }

  /**
   * Estrae l'argomento partendo dal cmdStart, restituisce null se la stringa
   * non e' abbastanza lunga.
  */
  private static String extractArgument(String cmdText, int cmdStart) {
    if(cmdText.length() > cmdStart) return cmdText.substring(cmdStart);
    return null;
  }

  /**
   * Converts the spooled file into one or more files, stores them in the document manager when
   * asked, mails them, then deletes, zips or uploads them depending on outputDir,
   * compressAttachments and mailSender.
   */
  private void processSpoolJob(String logHostName) throws Exception{
    boolean ftpOut = false;
    if(this.outputDir != null && this.outputDir.toLowerCase().startsWith("ftp://")) ftpOut = true;

    String outputFilesPath = null;
    if(this.outputDir == null || ftpOut){
      // The thread id keeps concurrent sessions apart. Example: thread 42 writes to
      // tmpdir/VelaPDF_42/.
      outputFilesPath = System.getProperty("java.io.tmpdir")+File.separator+"VelaPDF_"+new Long(this.getId()).toString()+File.separator;
    }else{
      outputFilesPath = this.outputDir+File.separator;
    }

    File outputDir = null;
    File[] outputFiles = null;

    // Without "prtf" no conversion runs and outputFiles stays null. Mail can still go out with the
    // extra attachments only.
    if(this.spoolFileName != null){

      outputDir = new File(outputFilesPath);
      if(!outputDir.exists()){
        outputDir.mkdirs();
      }

      // Deletes any file left under the same name before converting.
      File outPdf = new File(outputFilesPath+this.outputFileName);
      if(outPdf.exists()){
        outPdf.delete();
      }

      // Registers for conversion progress, which printConversionEvent relays to the print
      // listeners.
      SpoolManager.addConversionEventListener(this);
      PrintParameter printParam = new PrintParameter();
      printParam.setJobName(this.jobName);
      printParam.setJobNumber(this.jobNumber);
      printParam.setJobUser(this.userName);
      printParam.setName(this.spoolFileName);
      printParam.setNumber(this.spoolNumber);
      printParam.setPageLen(this.pageLength);
      printParam.setPageWidth(this.pageWidth);
      printParam.setSpoolFile(null);
      try{
        //reperimento dati da spooler e generazione pdf
        firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
            .format(new Date())+" Reperimento informazioni spool file "+ logHostName,false));
        // These three types need a SpooledFile object built on the server manager's current
        // connection.
        if(this.documentType==PrintDocType.TIF || this.documentType==PrintDocType.GIF || this.documentType==PrintDocType.PDFE){
          printParam.setSpoolFile(new SpooledFile(this.serverManager.getAs400(),this.spoolFileName,
              this.spoolNumber,this.jobName,this.userName,this.jobNumber));
        }
        outputFiles = SpoolManager.getPcSpoolFile(printParam,this.serverManager.getAs400(),
            outPdf,this.documentType,this.resolution,this.charsPerInch, false,this.serverManager.getPropMgr(),null,this.printCopy,this.printerName,this.localSpool);

      }catch(SocketException se){
        firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
            .format(new Date())+" Reperimento informazioni spool file (retry)"+ logHostName,false));
        this.serverManager.reloadAS();
        if(this.documentType==PrintDocType.TIF || this.documentType==PrintDocType.GIF || this.documentType==PrintDocType.PDFE){
          printParam.setSpoolFile(new SpooledFile(this.serverManager.getAs400(),this.spoolFileName,
              this.spoolNumber,this.jobName,this.userName,this.jobNumber));
        }
        outputFiles = SpoolManager.getPcSpoolFile(printParam,this.serverManager.getAs400(),
            outPdf,this.documentType,this.resolution,this.charsPerInch, false,this.serverManager.getPropMgr(),null,this.printCopy,this.printerName,this.localSpool);
      }catch(ConnectionDroppedException cde){
        firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
            .format(new Date())+" Reperimento informazioni spool file (retry)"+ logHostName,false));
        this.serverManager.reloadAS();
        if(this.documentType==PrintDocType.TIF || this.documentType==PrintDocType.GIF || this.documentType==PrintDocType.PDFE){
          printParam.setSpoolFile(new SpooledFile(this.serverManager.getAs400(),this.spoolFileName,
              this.spoolNumber,this.jobName,this.userName,this.jobNumber));
        }
        outputFiles = SpoolManager.getPcSpoolFile(printParam,this.serverManager.getAs400(),
            outPdf,this.documentType,this.resolution,this.charsPerInch, false,this.serverManager.getPropMgr(),null,this.printCopy,this.printerName,this.localSpool);
      }catch(AS400SecurityException ase){
        firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
            .format(new Date())+" Reperimento informazioni spool file (retry)"+ logHostName,false));
        this.serverManager.reloadAS();
        if(this.documentType==PrintDocType.TIF || this.documentType==PrintDocType.GIF || this.documentType==PrintDocType.PDFE){
          printParam.setSpoolFile(new SpooledFile(this.serverManager.getAs400(),this.spoolFileName,
              this.spoolNumber,this.jobName,this.userName,this.jobNumber));
        }
        outputFiles = SpoolManager.getPcSpoolFile(printParam,this.serverManager.getAs400(),
            outPdf,this.documentType,this.resolution,this.charsPerInch, false,this.serverManager.getPropMgr(),null,this.printCopy,this.printerName,this.localSpool);
      }
    }

    // Stores every produced file under the same document name and attribute set.
    if(this.saveToDocs && outputFiles != null){
      firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
          .format(new Date())+" Inizio memorizzazione su gestione documentale "+ logHostName,false));
      for(File f : outputFiles){
        this.saveToDocumentManager(f,this.outputFileName,this.deleteExistingDoc,
            this.documentDescription,this.documentAttributeNames,this.documentAttributeValues,this.userName,logHostName);
      }
      firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
          .format(new Date())+" Fine memorizzazione su gestione documentale "+ logHostName,false));
    }

    // conversione finita: non ne riceve piu' gli eventi
    SpoolManager.removeConversionEventListener(this);
    // Mail is sent only when "mitt" set a sender.
    if(this.mailSender != null){
      String attachements = null;
      if(outputFiles != null){
        // Joins paths with ";". Example: a.pdf and b.pdf plus extra "x.txt" give
        // ".../a.pdf;.../b.pdf;x.txt"; File's string form is its path.
        for(int i=0;i<outputFiles.length;i++){
          if(i == 0){
            attachements = outputFiles[i].getPath();
          }else{
            attachements += ";"+outputFiles[i]+"";
          }
        }
      }
      if(attachements != null && this.extraAttachments != null){
        attachements += ";"+this.extraAttachments;
      }else if(this.extraAttachments != null){
        attachements = this.extraAttachments;
      }

      String signature = null;
      // The signature is looked up by the "sin" key and appended to the text after a newline.
      if(this.applySignature && this.signatureKey != null) signature = this.getSignature(this.signatureKey);

      EmailSender mailSender = new EmailSender(this.mailSender,
          this.mailRecipient,
          this.mailSubject,
          (signature == null)?this.mailText:this.mailText+"\n"+signature,
          attachements,
          this.compressAttachments,
          this.smtpServer,
          this.mailAuthType,
          this.authUser,
          this.authPassword,
          this.confirmReceipt,
          this.serverManager.getHonorDsn(),
          null,
          this.htmlBody,
          ";",
          this.serverManager.getMailRetryNbr(),
          this.serverManager.getMailRetryTime(),
          true);
      // Listens only while sending, so mail events are relayed for this job alone.
      mailSender.addMailEventListener(this);
      mailSender.sendMail();
      mailSender.removeMailEventListener(this);

      //Attesa dopo l'invio della mail
      int mailTimeout = this.serverManager.getPropMgr().getMailTimeout();
      if(mailTimeout > 0){
        sleep(mailTimeout*1000);
      }
    }

    if(this.spoolFileName != null){
      // Any exception in cleanup or upload is discarded, so the caller still replies 200.
      try{
        for(int i=0;i<outputFiles.length;i++){
          //cancellazione del pdf dal filesystem
          if(this.outputDir == null){
            if(outputFiles[i].exists()){
              outputFiles[i].delete();
            }
          }

          // Removes the zip that mail compression may have left next to each attachment.
          if(this.mailSender != null && this.compressAttachments){
            try{
              File zipFile = new File(outputFiles[i].getPath()+".zip");
              zipFile.delete();
            }catch(Exception e){;}
          }

          if(this.outputDir == null){
            // This is the local File, not the outputDir field; File.delete on a directory succeeds
            // only when it is empty.
            if(outputDir.exists()){
              outputDir.delete();
            }
          }
        }

        // Applies to a local directory with compression and no mail. Example: outputDir "/out" and
        // name "INV01 " give "/out/INV01.zip", after which the originals are deleted.
        if(this.outputDir != null && !ftpOut && this.compressAttachments && this.mailSender == null){
          zipFiles(outputFiles,this.outputDir+File.separator+this.outputFileName.trim()+".zip");
          for(int i=0;i<outputFiles.length;i++){
            if(outputFiles[i].exists()){
              outputFiles[i].delete();
            }
          }
        }


        if(ftpOut){
          sendFilesToFtp(outputFiles,this.outputDir,logHostName);
        }
      }catch(Exception e){

      }
    }
  }

  /**
   * Builds the signature manager from the server's mail signature setting on first use, then
   * returns the signature for the given key.
   */
  private String getSignature(String recipient){
    if(this.signatureManager == null){
      this.signatureManager = new SignatureManager();
      this.signatureManager.loadSignatures(this.serverManager.getMailSignature());
    }
    return this.signatureManager.getSignature(recipient);
  }

  /**
   * Wraps the file in a Document and finds intviewexts.xml, first under the user's home and then
   * under the working directory. It picks an SQL agent from the sql.type property, optionally
   * deletes the existing document of the same name, and inserts the new one. Errors are reported
   * as events and never thrown.
   */
  private void saveToDocumentManager(File file, String documentName, boolean deleteExisting,
      String documentDescription,String[]attributeNames,String[]attributeValues,String userProfile,String logHostName){
    try{
      Document doc=new Document();
      doc.setCreationDate(new Date());
      doc.setModifyDate(doc.getCreationDate());
      doc.setDescription(documentDescription);
      doc.setCrtUser(userProfile);
      doc.setDocName(documentName);
      doc.setModUser(userProfile);
      // The file length is cast to int and filled by a single read call.
      byte[] bytes=new byte[(int)file.length()];
      FileInputStream fis= new FileInputStream(file);
      fis.read(bytes);
      fis.close();
      doc.setFileData(bytes);
      // Skips slots that "datt" never filled.
      for(int i=0;i<attributeNames.length;i++){
        if(attributeNames[i]!=null && !attributeNames[i].isEmpty()){
          doc.setAttribute(attributeNames[i], attributeValues[i]);
        }
      }
      String INTV_HOME = System.getProperty("user.home")+File.separator+"intview"+File.separator;
      String INTV_EXTENSION_PATH = INTV_HOME+"intviewexts.xml";
      Properties props = new Properties() ;
      File propertyFile= new File(INTV_EXTENSION_PATH);
      if(!propertyFile.exists()){
        INTV_HOME=new File("").getCanonicalPath()+File.separator+"intview"+File.separator;
        INTV_EXTENSION_PATH = INTV_HOME+"intviewexts.xml";
        propertyFile= new File(INTV_EXTENSION_PATH);
      }
      if(!propertyFile.exists()){
        firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
            .format(new Date())+" il file delle proprietà "+INTV_EXTENSION_PATH+
            " non esiste impossibile salvare su gestione documentale!"+logHostName,true));
        return;
      }
      props.loadFromXML(new FileInputStream(propertyFile));
      String sqlType=props.getProperty("sql.type");
      SqlAgent agent = null;
      // Compares sql.type exactly with each server type's name.
      for(SqlServerType sst:SqlServerType.values()){
        if(sqlType.equals(sst.getServerName())){
          switch (sst) {
            case MYSQL:
              agent=new MySqlAgent();
              break;
            case POSTGRESQL:
              agent=new PostgreSqlAgent();
              break;
            case DB2400:
              agent=new DB2400SqlAgent();
              break;
            default:
              break;
          }
        }
      }
      agent.loadProperties(props);
      agent.openConnection(true);
      EnvironmentManager envManager = new EnvironmentManager(agent,null);
      DocsManager docsManager=new DocsManager(agent,envManager,userProfile);
      envManager.setDocsManager(docsManager);
      //controllo se la versione del documento deve essere cancellata prima del suo inserimento come nuova versione
      if(deleteExisting){
        // Passes this object as DocSaveCntrl; its warning callbacks below accept everything.
        Document oldVersion=docsManager.getDocumentByName(documentName, this, false, true);
        if(oldVersion!=null){
          docsManager.deleteDocument(oldVersion, this);
        }
      }
      docsManager.insertDocument(doc, (DocSaveCntrl)this);
      docsManager.close();
      envManager.close();
      agent.closeConnection();
    }catch(Exception e){
      firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
          .format(new Date())+" Gestione documentale "+e.toString()+" "+logHostName, true));
      return;
    }
  }

  /**
   * Uploads to the URL in outputDir. The local files are deleted only when sendFiles returns
   * normally; on FtpSpoolException the error is logged and the files stay.
   */
  private void sendFilesToFtp(File[] outputFiles, String outputDir,
      String logHostName) {
    firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
        .format(new Date())+" Inizio trasferimento file verso server FTP "+ logHostName,false));
    try {
      PrintFtpServer pfs = new PrintFtpServer(outputDir);
      pfs.sendFiles(outputFiles);
      for(int i=0;i<outputFiles.length;i++){
        if(outputFiles[i].exists()){
          outputFiles[i].delete();
        }
      }
    } catch (FtpSpoolException e) {
      firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
          .format(new Date())+" Errore durante la connessione verso ftp server: "+e.toString()+" "+ logHostName+" - 500",true));
    }
    firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
        .format(new Date())+" Fine trasferimento file verso server FTP "+ logHostName,false));
  }

  /**
   * Each existing file becomes an entry named by its file name only, and missing files are
   * skipped. Data is written through the checked stream into the zip stream, and closing it closes
   * the zip.
   */
  private static void zipFiles(File[] filesToZip, String zipDocument) throws IOException {
    int BUFFER = 1024;
    byte[] data = new byte[BUFFER];

    // Any previous zip with the same name is replaced.
    File zipFile = new File(zipDocument);
    if(zipFile.exists()){
      zipFile.delete();
    }
    zipFile.createNewFile();

    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
    CheckedOutputStream cop = new CheckedOutputStream(out, new CRC32());
    int count;
    for (int i = 0; i < filesToZip.length; i++) {
      if(!filesToZip[i].exists()){
        continue;
      }
      FileInputStream fi = new FileInputStream(filesToZip[i]);
      DataInputStream origin = new DataInputStream(fi);
      ZipEntry entry = new ZipEntry(filesToZip[i].getName());
      out.putNextEntry(entry);
      while ((count = origin.read(data)) != -1){
        cop.write(data, 0, count);
      }
      cop.flush();
      out.closeEntry();
      origin.close();
    }
    cop.close();
  }

  /* (non-Javadoc)
   * @see com.pelladex.email.interfaces.MailEventListener#mailSendEvent(com.pelladex.email.events.MailSendEvent)
   */
  @Override
  public void mailSendEvent(MailSendEvent event) {
    // Relays mail progress with the flag set to true, like the session open and close messages;
    // conversion progress below goes out with false.
    firePrintEvent(new PrintNetEvent(event.getSource(),true));
  }

  @Override
  public void printConversionEvent(PrintConversionEvent event) {
    firePrintEvent(new PrintNetEvent(event.getSource(),false));
  }

  public void addPrintEventListener(PrintEventListener pel) {
    synchronized(printEventListeners){
      printEventListeners.add(pel);
    }
  }

  public void removePrintEventListener(PrintEventListener pel) {
    synchronized(printEventListeners){
      printEventListeners.remove(pel);
    }
  }

  /**
   * Calls the listeners while holding the list lock. An exception from one listener is discarded
   * and skips the remaining listeners for that event.
   */
  protected void firePrintEvent(PrintNetEvent pne) {
    synchronized(this.printEventListeners){
      try{
        Iterator i = this.printEventListeners.iterator();
        while (i.hasNext()) {
          PrintEventListener proplis = (PrintEventListener) i.next();
          proplis.printNetEvent(pne);
        }
      }catch(Exception e){
        ;
      }
    }
  }

  /**
   * DocSaveCntrl callback that accepts every warning by returning true, as do the two below.
   */
  public boolean addWarning(String warning) {
    return true;
  }

  public boolean delWarning(String warning) {
    return true;
  }

  public boolean loadWarning(String warning) {
    return true;
  }

  /**
   * Runs only when "smsf" set a sender. "&n" in the text becomes a newline, so "Line1&nLine2" is
   * sent on two lines. Any nonzero status is logged as an error. An exception is logged and
   * rethrown, so "go" replies 500 and the conversion is skipped.
   */
  private void sendSmsNotification(String logHostName) throws Exception {
    if(smsFrom==null) return;
    try{
      firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
          .format(new Date())+" Inizio procedura invio SMS "+ logHostName,false));
      NexmoSmsClient client = new NexmoSmsClient(smsApiKey,smsApiSecret);
      SmsSubmissionResult[] results = client.submitMessage(new TextMessage(smsFrom, smsNumber, smsText.replaceAll("&n", "\n")));
      boolean error=false;
      String msg="SMS: invio messaggio a: "+smsNumber+" con testo "+smsText+" in data "+DateFormat.getDateTimeInstance().format(new Date());
      for (SmsSubmissionResult result : results) {
        if (result.getStatus() != 0) {
          error=true;
          msg+=" "+(result.getTemporaryError() ? "Errore temporaneo" : result.getErrorText());
        }
      }
      if(!error){
        msg+=" Messaggio inviato correttamente";
      }
      firePrintEvent(new PrintNetEvent(msg+" "+ logHostName,true));
      firePrintEvent(new PrintNetEvent(DateFormat.getDateTimeInstance()
          .format(new Date())+" Fine procedura invio SMS "+ logHostName,false));
    }catch(Exception ex){
      firePrintEvent(new PrintNetEvent("SMS: errore durante l'invio del messaggio a "+smsNumber+" con testo "+smsText+" errore: "+
          ex.toString()+DateFormat.getDateTimeInstance().format(new Date())
          +" Fine procedura invio SMS "+ logHostName,false));
      throw ex;
    }
  }

}
