/*
 * Describes one updatable item: its local and remote paths, target operating system, remote,
 * minimum and installed versions, commands to run before and after, a check flag and a temporary
 * file slot that starts null. checkUpd decides whether an update is due by parsing the version
 * strings into three-part integer arrays and comparing them part by part. It throws an exception
 * when the installed version is below the minimum. OSType maps a lowercase string to an
 * operating-system family and tests it against the JVM's os.name property.
 */
package com.pelladex.intviewupdater;

import com.pelladex.intviewupdater.exceptions.UpdaterException;

import java.io.File;
import java.util.Arrays;
import java.util.StringTokenizer;

public class UpdatableObject
{
  public enum OSType
  {
    WIN32( "win32" ) ,LINUX( "linux" ) ,ALL( "all" );

    private String osString = null;
    private OSType( String strosString )
    {
      this.osString = strosString;
    } // OSType
    
    
    /**
     * ALL matches any system; LINUX needs os.name to be exactly "Linux", while WIN32 accepts any
     * name beginning with "Windows", such as "Windows 10".
     */
    public final boolean isOsActive()
    {
      if( this.equals( ALL ) ) return true;
      String os = System.getProperty( "os.name" );
      if( this.equals( LINUX ) && os.equals( "Linux" ) )
      {
        return true;
      }
      else if( this.equals( WIN32 ) && os.startsWith( "Windows" ) )
      {
        return true;
      }
      else
        return false;
    } // isOsActive
    
    public static synchronized OSType getOsByString( String osString )
    {
      for( OSType os : OSType.values() )
      {
        if( os.getOsString().equals( osString ) ) return os;
      } 
      // An unknown or null string falls back to ALL, so the item counts as valid on every system.
      return OSType.ALL; // default
    } // getOsByString

    
    public final String getOsString()
    {
      return osString;
    } // getOsString
  } // class OSType
  
  
  
  /**
   * Costruttore
   * @param name Nome del file da aggiornare
   * @param localPath Percorso al file da aggiornare su disco locale
   * @param remotePath Percorso al file da aggiornare su sito
   * @param os Sistema operativo
   * @param currVersion Versione attuale
   */
  public UpdatableObject
  (
    String name
   ,String localPath
   ,String remotePath
   ,OSType os
   ,String currVersion
   ,String minVersion
   ,String localVersion
   ,String preCmd
   ,String postCmd
   ,boolean check
  )
  {
    this.name = name;
    this.localPath = localPath;
    this.remotePath = remotePath;
    this.os = os;
    this.currVersion = currVersion;
    this.minVersion = minVersion;
    this.localVersion = localVersion;
    this.preCmd = preCmd;
    this.postCmd = postCmd;
    this.check = check;
    this.tmpFile = null;
  } // costruttore

  
  
  private String name;  
  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }


  

  private String localPath;
  public String getLocalPath()
  {
    return localPath;
  }
  public void setLocalPath( String localPath )
  {
    this.localPath = localPath;
  }
  
  
  
  
  private String remotePath;
  public String getRemotePath()
  {
    return remotePath;
  }
  public void setRemotePath( String remotePath )
  {
    this.remotePath = remotePath;
  }

  
  
  
  private OSType os;
  public OSType getOS()
  {
    return os;
  }
  public void setOS( OSType os )
  {
    this.os = os;
  }
  
  
  
  
  private String currVersion;
  public String getCurrVersion()
  {
    return currVersion;
  }
  public void setCurrVersion( String currVersion )
  {
    this.currVersion = currVersion;
  }
  
  
  
  
  private boolean check;
  public boolean isCheck()
  {
    return check;
  }
  public void setCheck( boolean check )
  {
    this.check = check;
  }

  

  private String minVersion;

  public String getMinVersion()
  {
    return minVersion;
  }
  public void setMinVersion( String minVersion )
  {
    this.minVersion = minVersion;
  }

  

  private String localVersion;
  
  public String getLocalVersion()
  {
    return localVersion;
  }
  public void setLocalVersion( String localVers )
  {
    this.localVersion = localVers;
  }
  
  
  public boolean checkUpd() throws UpdaterException
  {
    // With no installed version recorded, the item is always reported as needing an update, and
    // the minimum check is skipped.
    if( localVersion == null ) return true;
    
    int[] l = parseVersion( localVersion );
    int[] a = parseVersion( currVersion );

    // A null minimum parses to 0.0.0, so the check below cannot fail. Example: local "1.4" against
    // minimum "1.5" gives [1,4,0] vs [1,5,0], a result of -1, and the exception.
    int[] m =  parseVersion( minVersion );
    int cm = compare( l , m );
    if( cm < 0 )
    {
      // la versione locale è più vecchia di quella minima richiesta: errore
      throw new UpdaterException( "Versione di client non aggiornabile via web, scaricare il pacchetto completo." );
    }
    
    // Example: remote "2.0.1" against local "2.0" is [2,0,1] vs [2,0,0], giving 1 and true; equal
    // versions give 0 and false.
    int ret = compare( a , l );
    if( ret > 0 ) 
      return true; // la versione remota è superiore
    else
      return false;
  }
  
  /**
   * Returns the difference at the first position where the arrays differ, so only its sign
   * matters; both arrays are expected to have the same length, three here.
   */
  private static int compare( int n[]  , int m []  )
  {
      int i = 0;     
      int ret = 0;
      for( i = 0 ; i < n.length ; i++ )
      {
         if( (ret = n[i] - m[i] ) != 0 ) break; 
      }
      return ret;
  }
  
  private static int[] parseVersion( String v )
  {
      int ret [] = new int[3];
      Arrays.fill( ret , 0 ); // azzera l'array
      if( v == null ) return ret;
      
      try
      {
         StringTokenizer st = new StringTokenizer( v , "." );      
         int i = -1;
         while( st.hasMoreElements() )
         {
            ret[++i] = Integer.parseInt( st.nextToken() ); 
         }       
      } catch( Exception e )
      {
      }

      return ret;
  }
  
  
  private File tmpFile;
  public File getTmpFile()
  {
    return tmpFile;
  }
  public void setTmpFile( File tmpFile )
  {
    this.tmpFile = tmpFile;
  }
  
  
  private String preCmd;
  public String getPreCmd()
  {
    return preCmd;
  }
  public void setPreCmd( String preCmd )
  {
    this.preCmd = preCmd;
  }
  
  
  private String postCmd;
  public String getPostCmd()
  {
    return postCmd;
  }
  public void setPostCmd( String postCmd )
  {
    this.postCmd = postCmd;
  }
  
  
} // class UpdatableObject
