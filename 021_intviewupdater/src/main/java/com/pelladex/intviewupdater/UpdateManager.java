/*
 * Runs a self-update on its own thread. It downloads an XML descriptor over HTTPS into a temporary
 * folder, parses it into UpdatableObject entries, keeps those active for the current OS and reads
 * local jar versions for entries marked for checking. It then downloads each needed package and
 * copies it into the program directory, running optional pre and post commands around each copy.
 * Progress, errors and a final STOP event reach registered UpdaterListener objects through
 * fireUpdaterEvent, on the thread doing the update. stopUpdate sets a volatile flag, which the
 * update polls between steps, and closes the shared NetUpdater.
 */
package com.pelladex.intviewupdater;

import com.pelladex.intviewupdater.events.UpdaterEvent;
import com.pelladex.intviewupdater.events.UpdaterEvent.EventType;
import com.pelladex.intviewupdater.interfaces.UpdaterListener;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Extends Thread so that start() runs performUpdate away from the caller; listeners should be
 * added before start, since each event goes only to the listeners present when it is fired.
 */
public class UpdateManager extends Thread
{
  // il descrittore (con i comandi che esegue) e i pacchetti arrivano su un canale autenticato
  public static final String UPDATE_PROTOCOL = "https://";
  public static final String UPDATE_SITE = "www.update-host.example";
  public static final String UPDATE_DIR = "updates";
  public static final String UPDATE_FILE = "iw_upgrade.xml";
  /**
   * Folder name under java.io.tmpdir that holds the descriptor and downloaded packages;
   * cleanTmpDir empties and removes it when the manager is built and again on close.
   */
  public static final String TMP_DIR = "iwupdate";

  /**
   * Absolute temporary folder, set once in initUpdater; download paths are built by appending each
   * entry's local path to it.
   */
  private String          tmpPath     = null;
  /**
   * Working directory of the process, taken from the absolute path of an empty File; updated files
   * are copied beneath it.
   */
  private String          programPath = null;
  private Vector          listeners   = null;
  /**
   * Created lazily by getNetUpdater and also closed by stopUpdate and close, possibly from another
   * thread, so it is volatile.
   */
  private volatile NetUpdater netUpdater = null;
  /**
   * Written by stopUpdate from another thread and polled by performUpdate before each download and
   * each install.
   */
  private volatile boolean stopRequested = false;
  
  
  public UpdateManager()
  {
    initUpdater();
  } // costruttore
  
  
  
  private void initUpdater()
  {
    // The listener list is created before anything can fire an event, including the error path
    // below.
    this.listeners = new Vector();
    
    // temporary download path
    this.tmpPath = System.getProperty( "java.io.tmpdir" ) 
                 + File.separator 
                 + UpdateManager.TMP_DIR;     
    
    // elimina il contenuto della cartella temporanea
    cleanTmpDir();
    
    try
    {
      this.programPath = (new File( "" )).getAbsolutePath();
    }
    catch( Exception e )
    {
      fireUpdaterEvent( new UpdaterEvent( "Impssibile reperire la directory del programma" ,EventType.ERROR ) );
    }
  } // initUpdater

  
  
  
  public boolean close()
  {
    try
    {
      // Any error from closing the network helper is swallowed so that the temp cleanup below
      // still runs and close returns true.
      if( netUpdater != null ) netUpdater.close(); 
    } catch( Exception e )
    {
    }
    
    if( this.tmpPath != null )
    {
      // elimina il contenuto della cartella temporanea
      cleanTmpDir();
    }
    
    return true;
  } // close
  
  
  
  
  
  /**
   * Empties tmpPath and then removes it, swallowing any error, so a missing or half-deleted folder
   * is left as it is.
   */
  private void cleanTmpDir()
  {
    try
    {
      File tmpDir = new File( this.tmpPath );
      if( !tmpDir.exists() || !tmpDir.isDirectory() ) return;
      
      Vector fileQ = new Vector();
      Vector dirsQ = new Vector();
        
      dirsQ.add( tmpDir );
      // fileQ holds arrays of children still to scan, breadth first; each subdirectory found is
      // queued for scanning and recorded in dirsQ after the directory containing it.
      fileQ.add( tmpDir.listFiles() );
      while( !fileQ.isEmpty() )
      {
        File[] nextLevel = (File[])fileQ.get( 0 );
        fileQ.remove( 0 );
        for( File item : nextLevel )
        {
          if( item.isFile() ) item.delete();
          else if( item.isDirectory() )
          {
            fileQ.add( item.listFiles() );
            dirsQ.add( item );
          }
        }
      }
      // rimuovi le directory
      while( !dirsQ.isEmpty() )
      {
        // Taking the last recorded directory first deletes children before their parents, which
        // matters because File.delete removes only empty directories.
        File dir = (File)dirsQ.lastElement();
        dir.delete();
        dirsQ.remove( dir );
      }
    } catch( Exception e )
    {
    }
  } // cleanTmpDir
  

  
  
  /**
   * Esegue l'aggiornamento 
   */
  private void performUpdate()
  {
    try
    {
      fireUpdaterEvent( new UpdaterEvent( "Avvio aggiornamento" ,UpdaterEvent.EventType.START ) );
      if( this.stopRequested ) return;
      
      // One NetUpdater serves the descriptor and every package, so stopUpdate can close it to cut
      // the update short.
      NetUpdater net = getNetUpdater();

      // 1) Crea cartella temporanea
      fireUpdaterEvent( new UpdaterEvent( "Creazione cartella temporanea" ,UpdaterEvent.EventType.INFO ) );
      File tmpDir = new File( this.tmpPath );
      tmpDir.mkdirs();
      
      // 2) Reperisce descrittore pacchetti aggiornamenti
      fireUpdaterEvent( new UpdaterEvent( "Reperimento versione da remoto" ,UpdaterEvent.EventType.INFO ) );
      File descFile = new File( this.tmpPath + File.separator + UpdateManager.UPDATE_FILE );
      // The descriptor is saved as tmpPath/iw_upgrade.xml and then parsed from disk.
      net.retrieveFile( 
                        new URL( 
                                UPDATE_PROTOCOL + UPDATE_SITE + "/" + UPDATE_DIR + "/" + UPDATE_FILE 
                               )
                       ,descFile 
                      );
      
      // 3) Parse XML file
      Vector uObjects = parseDescriptor( descFile );    
      fireUpdaterEvent( new UpdaterEvent( "Ricerca files da aggiornare" ,UpdaterEvent.EventType.INFO ) );
      
      // 4) Filtra gli oggetti attivi (in base all'OS)
      Vector activeObj = filterActiveObjects( uObjects );

      // 5) Scarica i pacchetti per l'aggiornamento in tmpPath
      for( Object o : activeObj )
      {
        UpdatableObject uObj = ((UpdatableObject)o);
        // Entries marked for checking are downloaded only when checkUpd returns true; their local
        // version was set beforehand in filterActiveObjects.
        if( uObj.isCheck() )
        {
          if( uObj.checkUpd() == false ) continue;
        }
        fireUpdaterEvent( new UpdaterEvent( "Scaricamento archivio: " + uObj.getName() ,UpdaterEvent.EventType.INFO ) );
        if( stopRequested ) return; // abort
        // The sitedir value is appended with no separator before the name, e.g. sitedir "win/" and
        // name "a.jar" give .../updates/win/a.jar.
        URL remoteFile = new URL( 
          UPDATE_PROTOCOL + UPDATE_SITE + "/" + UPDATE_DIR + "/" 
         + (uObj.getRemotePath() != null ? uObj.getRemotePath() : "") + uObj.getName() ); 
        // locale
        if( uObj.getLocalPath() != null ) (new File( this.tmpPath + uObj.getLocalPath() )).mkdirs(); 
        // Without pcdir the file goes straight into tmpPath; with pcdir the value is appended to
        // tmpPath as given, so it must carry its own separators.
        File tmpFile = new File( this.tmpPath + ((uObj.getLocalPath() != null) ? uObj.getLocalPath() : File.separator )+ uObj.getName() );
        net.retrieveFile( remoteFile ,tmpFile );
        // Recording the temp file marks the entry as downloaded; step 6 installs only entries that
        // have one.
        uObj.setTmpFile( tmpFile );
      }
      
      // 6) Aggiorna il codice copiando dalla cartella temporanea
      for( Object o : activeObj )
      {
        UpdatableObject uObj = ((UpdatableObject)o);
        if( uObj.getTmpFile() != null )
        {
          // procedi all'aggiornamento solo nel caso in cui l'oggetto 
          // corrente sia stato scaricato.
          if( stopRequested ) return; // abort
          fireUpdaterEvent( new UpdaterEvent( "Aggiornamento archivio: " + uObj.getName() ,UpdaterEvent.EventType.INFO ) );
          
          // 6.1) pre-command
          if( uObj.getPreCmd() != null )
          {
            UpdaterEvent evt = new UpdaterEvent( "Esecuzione comando: " + uObj.getPreCmd() ,UpdaterEvent.EventType.INFO );
            fireUpdaterEvent( evt );
            // The pre-command runs before the file is replaced, the post-command after it.
            UpdaterCmdExecutor.execute( uObj.getPreCmd() );
          }
          
          
          // 6.2) Aggiornamento
          // crea la directory se non esiste
          if( uObj.getLocalPath() != null ) (new File( this.programPath + uObj.getLocalPath() )).mkdirs(); 
          // For example programPath "/opt/iv", pcdir "/lib" and name "x.jar" give
          // "/opt/iv/lib/x.jar"; with no pcdir the file goes to "/opt/iv/x.jar".
          File dst = new File( this.programPath + ((uObj.getLocalPath() != null) ? uObj.getLocalPath() : "") + File.separator + uObj.getName() );
          copyFile( uObj.getTmpFile() , dst );
          
          
          // 6.3) post-command
          if( uObj.getPostCmd() != null )
          {
            UpdaterEvent evt = new UpdaterEvent( "Esecuzione comando: " + uObj.getPostCmd() ,UpdaterEvent.EventType.INFO );
            fireUpdaterEvent( evt );
            UpdaterCmdExecutor.execute( uObj.getPostCmd() );
          }
          
        }
      } 
    }
    catch( Exception e )
    {
      // Any exception ends the whole update; entries already copied stay in place and later ones
      // are not touched.
      UpdaterEvent evt = new UpdaterEvent( "Errore: " + e.toString() ,UpdaterEvent.EventType.ERROR );
      fireUpdaterEvent( evt );
    }
    finally
    {
      // The finally block also runs after the early returns taken on stop, so each run ends with
      // one STOP event whose text tells a stop from a normal end.
      UpdaterEvent evt = new UpdaterEvent( this.stopRequested ? "Aggiornamento interrotto" : "Fine aggiornamento" ,UpdaterEvent.EventType.STOP );
      fireUpdaterEvent( evt );
    }
  } // performUpdate
  
  
  /**
   * Copies in 1024-byte chunks until read reports no more data, overwriting dstFile if it exists.
   */
  private static void copyFile( File srcFile , File dstFile ) throws IOException
  {
    java.io.BufferedInputStream src = new java.io.BufferedInputStream( new java.io.FileInputStream( srcFile ) );
    java.io.BufferedOutputStream dst = new java.io.BufferedOutputStream( new java.io.FileOutputStream ( dstFile ) );
    byte buffer[] = new byte[1024];
    int bufsize = -1;
    while( (bufsize = src.read( buffer )) > 0 )
    {
      dst.write( buffer , 0 , bufsize );
    }
    dst.flush();
    src.close();
    dst.close();
  } // copyFile
  
  
  /**
   * Filtra la lista passata lasciando solo gli elementi attivi per il 
   * sistema operativo corrente; per quelli da verificare reperisce la 
   * versione locale.
   * @param all Lista iniziale di files
   * @return Lista di elementi attivi
   * @throws IOException
   */
  private Vector filterActiveObjects( Vector all ) throws IOException
  {
    Vector ret = new Vector();
    for( int i = 0 ; i < all.size() ; i++ )
    {
      // Entries whose OS is not active are dropped here and never downloaded or installed.
      if( ((UpdatableObject)all.get( i )).getOS().isOsActive() )
      {
        ret.add( (UpdatableObject)all.get( i ) );
        
        // reperisci la versione locale
        if( ((UpdatableObject)all.get( i )).isCheck() )
        {
          UpdatableObject uObj = (UpdatableObject)all.get( i );
          // The local jar sits where step 6 of performUpdate would write it, so its version
          // describes the file about to be replaced.
          File f = new File( this.programPath + ((uObj.getLocalPath() != null) ? uObj.getLocalPath() : "")  + File.separator + uObj.getName() );
          if( f.exists() && f.isFile() )
          {
            java.util.jar.JarFile j = new java.util.jar.JarFile( f );
            try
            {
              Manifest m = j.getManifest();
              if( m != null )
              {
                // The version is read from the manifest section named "common", not the main
                // attributes; if the file, manifest or section is absent the local version is left
                // unset.
                Attributes a = m.getAttributes( "common" );
                if( a != null ) uObj.setLocalVersion( a.getValue( "Implementation-Version" ) );
              }
            }
            finally
            {
              j.close();
            }
          } 
        } // if isCheck  
      }
    }
    return ret;
  } // filterActiveObjects
  
  
  /**
   * Reads the same "common" manifest version as filterActiveObjects, but for a single entry.
   */
  private void readLocalVersion( UpdatableObject uObj ) throws IOException
  {
    File f = new File( this.programPath + ((uObj.getLocalPath() != null) ? uObj.getLocalPath() : "")  + File.separator + uObj.getName() );
    if( !f.exists() || !f.isFile() ) return;
    java.util.jar.JarFile j = new java.util.jar.JarFile( f );
    Manifest m = j.getManifest();
    if( m == null ) return;
    Attributes a = m.getAttributes( "common" );
    uObj.setLocalVersion( a.getValue( "Implementation-Version" ) );
  } 
  

  
  
  
  /**
   * Expects a root "intview" element holding a "version" element with "act" and "min" and a
   * "files" element with "file" children; other nodes are ignored.
   */
  private Vector parseDescriptor( File xmlDescriptor ) throws IOException ,ParserConfigurationException ,SAXException
  {
    Vector                   ret = new Vector();
    String actVer = null;
    String minVer = null;

    DocumentBuilderFactory   dbf = DocumentBuilderFactory.newInstance(); dbf.setValidating( false );
    // nessuna entità esterna né DTD esterno
    dbf.setFeature( "http://xml.org/sax/features/external-general-entities" , false );
    dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities" , false );
    dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd" , false );
    DocumentBuilder          db  = dbf.newDocumentBuilder();
    Document doc = db.parse( xmlDescriptor );
    
    // Only the document's direct children are scanned, so the update data must sit in a top-level
    // intview element.
    NodeList ex = doc.getChildNodes();
    for( int i = 0 ; i < ex.getLength() ; i++ )
    {
      Node n0 = ex.item( i );
      if( n0.getNodeName().equals( "intview" ) )
      {
        NodeList exc = n0.getChildNodes();
        for( int j = 0 ; j < exc.getLength() ; j++ )
        {
          Node n1 = exc.item( j ); 
          // Version defaults are passed to each file when it is parsed, so a version element
          // placed after files does not apply to the files before it.
          if( n1.getNodeName().equals( "version" ) )
          {
            NodeList verNodes = n1.getChildNodes();
            for( int k = 0 ; k < verNodes.getLength() ; k++ )
            {
              Node n2 = verNodes.item( k );
              if( n2.getNodeName().equals( "act" ) )
              {
                actVer = n2.getTextContent();
              }
              else if( n2.getNodeName().equals( "min" ) )
              {
                minVer = n2.getTextContent();
              }
            }
          }
          else if( n1.getNodeName().equals( "files" ) )
          {
            NodeList fileNodes = n1.getChildNodes();
            for( int k = 0 ; k < fileNodes.getLength() ; k++ )
            {
              Node n2 = fileNodes.item( k );
              if( n2.getNodeName().equals( "file" ) )
              {
                // Each file gets the act and min versions read so far as defaults; an empty files
                // list gives an empty result.
                ret.add( parseFileObject( n2.getChildNodes() ,minVer ,actVer ) );
              }
            }
            
          }
        }
      }
    }
    
    return ret;
  } // parseDescriptor
  
  
  /**
   * Builds one entry from the child elements of a file node; unknown tags and whitespace text
   * nodes fall through the name checks unused.
   */
  private static UpdatableObject parseFileObject( NodeList fileInfoNodes ,String defMinVer ,String defActVer )
  {
    Node item;
    String itemName;
    String value;
    
    UpdatableObject.OSType os = null;
    String fileName       = null;
    String actVer         = defActVer;
    String localVer       = null;
    String minVer         = defMinVer;
    String localPath      = null;
    String remotePath     = null;
    boolean check         = false;
    String preCmd         = null;
    String postCmd        = null;
    
    
    for( int j = 0 ; j < fileInfoNodes.getLength() ; j++ )
    {
      item = fileInfoNodes.item( j );

      itemName = item.getNodeName();
      // For a repeated tag the last value wins, since each match simply overwrites the variable.
      if( (value = item.getTextContent() ) == null ) continue;
      // check is true only for the text "true" in any letter case; any other text gives false.
      if( itemName.equals( "OS" ) ) os = UpdatableObject.OSType.getOsByString( value ); 
      else if( itemName.equals( "name" ) ) fileName = value;
      else if( itemName.equals( "pcdir" ) ) localPath = value;
      else if( itemName.equals( "sitedir" ) ) remotePath = value;
      else if( itemName.equals( "check" ) ) check = Boolean.parseBoolean( value );
      else if( itemName.equals( "act" ) ) actVer = value;
      else if( itemName.equals( "min" ) ) minVer = value;
      else if( itemName.equals( "precmd" ) ) preCmd = value;
      else if( itemName.equals( "postcmd" ) ) postCmd = value;
    } // for
    
    // The local version always starts as null here and is filled later by filterActiveObjects.
    return new UpdatableObject( fileName , localPath , remotePath , os ,actVer ,minVer ,localVer ,preCmd ,postCmd ,check );
  } // parseFileObject
  
  
  
  
  /**
   * Returns the same instance on every call once it has been created.
   */
  public NetUpdater getNetUpdater()
  {
    if( this.netUpdater == null ) this.netUpdater = new NetUpdater();
    return this.netUpdater;
  } // getNetUpdater
  
  
  public synchronized void stopUpdate()
  {
    // The flag is set before closing the network helper so the update thread sees the stop once
    // its current step returns.
    this.stopRequested = true;
    try
    {
      if( this.netUpdater == null ) return; 
      // Closing the helper is attempted on every stop, and any error from it is ignored.
      this.netUpdater.close();
    }
    catch( Exception e )
    {
      // silent
    }
  } // stopUpdate
  
  
  
  /**
   * Vector allows duplicates, so a listener added twice receives each event twice.
   */
  public synchronized void addUpdaterListener( UpdaterListener uListener )
  {
    this.listeners.add( uListener );
  } // addUpdaterListener
  
  
  public synchronized void removeUpdaterListener( UpdaterListener uListener )
  {
    this.listeners.remove( uListener );
  } // removeUpdaterListener
  
  
  /**
   * Called on whichever thread is running the update, so listeners must handle being called off
   * their own thread.
   */
  protected void fireUpdaterEvent( UpdaterEvent evt )
  {
    for( Object o : this.listeners )
    {
      UpdaterListener listener = (UpdaterListener)o;
      // A listener that throws breaks this loop; inside performUpdate that exception ends the
      // update through its catch block.
      listener.manageEvt( evt );
    }
  } // fireUpdaterEvent
  
  
  /**
   * Esegue performUpdate nel thread
   */
  public void run()
  {
    // Runs one whole update; a Thread cannot be started a second time, so each new update needs a
    // new manager.
    performUpdate();
  } // run
  
  
} // class UpdateManager
