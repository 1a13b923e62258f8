package com.pelladex.print;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.OutputQueue;
import com.ibm.as400.access.OutputQueueList;

import java.util.Enumeration;

/**
 * Class for managing output queues
 */
public class QueueManager
{
    /**
     * List of output queues
     */
    private OutputQueueList        queueList     =null;
    /**
     * AS/400 System
     */
    private AS400                  system        =null;
            
    /**
     * Costruttore della classe
     * @param aSystem AS400
     */
    public QueueManager(AS400 aSystem)
    {
        super();
        system=aSystem;
    }    
    
    /**
     * Method for extracting output queues from system
     * @return the String array with queue names, or null if there are none
     */
    public String[] getQueueList() throws Exception
    {
        if (queueList==null)
        {
            queueList=new OutputQueueList(system);
            queueList.setQueueFilter("*ALL");
            // Blocks until the full list of output queues has been retrieved.
            queueList.openSynchronously();
        }
        String[] voices=null;
        int idx=0;
        // An empty list gives null rather than an empty array, so callers must check for null.
        if (queueList.size()>0)
        {
            voices=new String[queueList.size()];
            for (Enumeration<?> iter=queueList.getObjects();iter.hasMoreElements();)
            {
                voices[idx++]=((OutputQueue)iter.nextElement()).getName();
            }
        }
        return voices;
    }

    /**
     * Method for extracting a single queue by index
     * @param aIndex queue index
     * @return output queue, or null if the list was not loaded
     */
    public OutputQueue getQueue(int aIndex)
    {
        // Indexes match the order of getQueueList(); the index must lie within the loaded list.
        if (queueList==null) return null;
        return (OutputQueue)queueList.getObject(aIndex);
    }

}
