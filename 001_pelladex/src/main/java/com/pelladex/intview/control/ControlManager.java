/*
 * Runs as a background thread that logs on to an IBM i host, waits on a keyed data queue for
 * entries keyed "C", decodes each one through a control buffer and hands its message text and type
 * to every registered listener. closeDaemon is the stop path: it sets the flag the loop checks
 * between reads and disconnects the host, and run disconnects again on exit if still connected.
 */
package com.pelladex.intview.control;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.ConnectionDroppedException;
import com.ibm.as400.access.KeyedDataQueue;
import com.ibm.as400.access.KeyedDataQueueEntry;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.as400.AS400GenericControlBuffer;
import com.pelladex.intview.events.CtrlMessagelEvent;
import com.pelladex.intview.listeners.CtrlMessageListener;

import java.util.Vector;

public class ControlManager extends Thread
{
    private String host = null;
    private String userId = null;
    private String password = null;
    private String queueName = null;
    /**
     * Written by closeDaemon on another thread and read by the loop in run, hence volatile; it is
     * checked only between reads, never during one.
     */
    private volatile boolean closed = false;
    
    /**
     * Stays null until run creates it, so closeDaemon called before the thread starts has nothing
     * to disconnect.
     */
    private volatile AS400 connection = null;

    private Vector listeners = null;
    
    public ControlManager( String aHost,
                           String aUserId,
                           String aPassword,
                           String aQueueName )
    {
        host = aHost;
        userId = aUserId;
        password = aPassword;
        queueName = aQueueName;
        closed = false;
        listeners = new Vector();
    }
    
    public void run()
    {
        connection = null;
        
        try
        {
            connection = new AS400( host );
            connection.setUserId( userId );
            connection.setPassword( password );
            KeyedDataQueue queue = new KeyedDataQueue( connection, queueName );
            
            // One buffer is reused for every entry; each loadData replaces what the previous entry
            // left in it.
            AS400GenericControlBuffer buffer = new AS400GenericControlBuffer();

            while( !closed )
            {
                // A wait of -1 blocks with no time limit and "EQ" matches only keys equal to "C",
                // so setting closed alone cannot end a read that is already waiting.
                KeyedDataQueueEntry entry = queue.read( "C", -1, "EQ" );
                byte[] content = entry.getData();
                buffer.loadData( content );
                fireCtrlMessageEvent( new CtrlMessagelEvent( Messages.getString( "default.message" ), buffer.getMessag().trim(), buffer.getBType() ) );
            }
        }
        catch( InterruptedException inte )
        {
        }
        catch( ConnectionDroppedException cdrde )
        {
        }
        catch( Exception exc )
        {
            // Any other failure is printed and ends the thread; reading is not retried.
            System.out.println( exc.toString() );
        }
        finally
        {
            try
            {
                if( (connection != null) && ( connection.isConnected() ) )
                {
                    connection.disconnectAllServices();
                }
            }
            catch( Exception exc )
            {
            }
        }
    }
    
    public synchronized void closeDaemon()
    {
        closed = true;
        try
        {
             if( (connection != null) && ( connection.isConnected() ) )
             {
                 connection.disconnectAllServices();
             }
        }
        catch( Exception exc )
        {
        }
    }
   
    public synchronized void addCtrlMessageListener( CtrlMessageListener listener )
    {
        listeners.add( listener );
    }
    
    public synchronized void removeCtrlMessageListener( CtrlMessageListener listener )
    {
        listeners.remove( listener );
    }
    
    protected void fireCtrlMessageEvent( CtrlMessagelEvent event )
    {
       // Iterates over a snapshot so listeners added or removed during dispatch do not disturb
       // this pass; handlers run on this queue thread, not on a UI thread.
       for( Object item : listeners.toArray() )
       {
          CtrlMessageListener listener = ( CtrlMessageListener ) item;
          listener.handleMessage( event );
       }
    }
}
