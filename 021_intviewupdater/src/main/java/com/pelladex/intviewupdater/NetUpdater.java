package com.pelladex.intviewupdater;

import com.pelladex.intviewupdater.exceptions.UpdaterException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * One instance is shared by an UpdateManager for every download, so input and output always refer
 * to the most recent retrieveFile call.
 */
public class NetUpdater
{
  /**
   * Costruttore 
   */
  public NetUpdater( )
  {
  } // costruttore
  
  
  
  private BufferedInputStream input  = null;
  private FileOutputStream    output = null;
  
  /**
   * Reperisce una risorsa dalla rete e la memorizza in locale
   * @param netUrl Il file in rete da reperire
   * @param newFile La destinazione locale
   * @return true in caso di successo
   * @throws UpdaterException
   */
  public boolean retrieveFile( URL netUrl , File newFile ) throws UpdaterException
  {
    // The destination file is only opened after the remote stream has opened, so a failed
    // connection never creates or truncates newFile.
    try
    {
      input = new BufferedInputStream( netUrl.openStream() );
    }
    catch( IOException ioe )
    {
      throw new UpdaterException( "Errore durante il reperimento del file: " + netUrl.getFile() );
    }
    try
    {
      output = new FileOutputStream( newFile );
    }
    catch( FileNotFoundException fnf )
    {
      throw new UpdaterException( "Errore durante la gestione del filefile: " + newFile.getAbsolutePath() );
    }
    int     length;
    byte[]  buffer = new byte[1024];
    try
    {
      // Copies until read reports no more bytes; the finally block closes both streams again, so
      // they are released on success and on failure.
      while( (length = input.read( buffer )) > 0 )
      {
        output.write( buffer , 0 , length );
      }
      input.close();
      output.flush();
      output.close();
      return true;
    } catch( Exception e )
    {
      throw new UpdaterException( "Errore durante la lettura del file: " + netUrl.getFile() );
    }
    finally
    {
      if( input != null )
      {
        try { input.close(); } catch (Exception e) { }
      }
      if( output != null )
      {
        try { output.close(); } catch (Exception e) { }
      }
    }
  } // retrieveFile
  
  
  
  /**
   * Closes only the download stream. UpdateManager.stopUpdate calls this from another thread to
   * end a pending download.
   */
  public boolean close() throws IOException
  {
    if( input != null ) input.close();
    return true;
  } // close
  
} // class NetUpdater
