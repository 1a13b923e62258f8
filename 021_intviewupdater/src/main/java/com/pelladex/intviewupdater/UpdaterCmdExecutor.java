/*
 * Runs a command through the platform shell by wrapping it in quotes: sh on Linux, command /c on
 * Windows 95/98/Me, and cmd /c on other Windows; on any other system it runs the command
 * unchanged, and it returns true once the process starts, without waiting for it or reading its
 * exit status.
 */
package com.pelladex.intviewupdater;

import java.io.IOException;

public class UpdaterCmdExecutor
{

  public static synchronized boolean execute( String command ) throws IOException
  {
    String cmd = command; // default
    String os = System.getProperty( "os.name" ); 
    if( os.equals( "Linux" ) )
    {
      cmd = "sh \"" + command + "\"";
    }
    else if( os.equals( "Windows 95" ) || os.equals( "Windows 98" ) || os.equals( "Windows Me" ) )
    {
      cmd = "command /c \"" + command + "\"";
    }
    else if( os.startsWith( "Windows" ) )
    {
      cmd = "cmd /c \"" + command + "\"";
    }
    Runtime r = Runtime.getRuntime();
    r.exec( cmd );
    return true;
  } // execute
  
} // class UpdaterCmdExecutor
