/*
 * A SpooledFileList that can present its spooled files in the order of one chosen PrintSortOrder
 * field without moving the library's own items. sort builds one string key per spooled file and
 * insertion-sorts those keys. A parallel int array records each key's original position as it
 * moves. getObject then maps a requested position through that array. The list must already hold
 * its items when sort runs, and sort must run before getObject, because only setArr creates the
 * index array.
 */
package com.pelladex.print;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.PrintObject;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.SpooledFileList;
import com.pelladex.pdf.enumerations.PrintSortOrder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;

/**
 * Class for sorting print lists
 */
public class SortedSpoolList extends SpooledFileList
{
  private static final long serialVersionUID = 1L;

  /**
   * sortIndex[p] is the original list position of the item shown at position p.
   */
  private int[] sortIndex;

  /**
   * Constructor of the class
   * @param system AS/400 Object
   */   
  public SortedSpoolList(AS400 system)
  {
    super(system);
  }

  /**
   * Method for initializing the sort index with the identity order
   * @param s Dimension
   */
  public void setArr(int s)
  {
    // Creates a new array each time, so calling it discards any earlier sort order.
    sortIndex = new int[s];
    for (int j=0 ; j < s ; j++)
    {
      sortIndex[j] = j;    
    }
  }
  
  /**
   * Method for sorting
   * @param aSortOrder sort type
   */
  public void sort(PrintSortOrder aSortOrder)
  {
    // Zero-padding to eight digits makes text order match numeric order: 7 becomes "00000007",
    // which sorts before "00000012".
    DecimalFormat form =new DecimalFormat("00000000");
    // The index array and the key array below are both sized from size(), so arr[k] and
    // sortIndex[k] refer to the same item before sorting starts.
    setArr(size());
    Enumeration iter  =super.getObjects();
    int         i     =0;
    String[]    arr   =new String[size()];
    //Array forming
    while (iter.hasMoreElements())
    {
        // Items are enumerated in the list's own order, so arr[i] is the key of original item i,
        // matching the identity sortIndex[i]=i.
        SpooledFile voiceSFL=(SpooledFile)iter.nextElement();
        switch (aSortOrder)
        {
            case printEN:
            {
                arr[i]=voiceSFL.getName();
                break;
            }
            case jobEN:
            {
                arr[i]=voiceSFL.getJobName();
                break;
            }
            case jobNumberEN:
            {
                arr[i]=voiceSFL.getJobNumber();
                break;
            }
            case userEN:
            {
                arr[i]=voiceSFL.getJobUser();
                break;
            }
            case dateEN:
            {
                try
                {
                    // If reading the attribute fails, the key falls back to an empty string.
                    arr[i]=voiceSFL.getStringAttribute(PrintObject.ATTR_DATE);
                }
                catch (Exception err)
                {
                    arr[i]="";
                }
                break;
            }
            case holdEN:
            {
                try
                {
                    String holdStr=voiceSFL.getStringAttribute(PrintObject.ATTR_HOLD);
                    // Only "*YES" maps to "si"; every other value, and a failed read, maps to
                    // "no". Since "no" sorts before "si", files that are not held come first.
                    if (holdStr.equals("*YES"))
                    {
                        arr[i]="si";
                    }
                    else
                    {
                        arr[i]="no";
                    }
                }
                catch (Exception err)
                {
                    arr[i]="no";
                }
                break;
            }
            case queueEN:
            {
                try
                {
                    String outQueueStr  =voiceSFL.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE);
                    arr[i]              =outQueueStr;
                }
                catch (Exception err)
                {
                    arr[i]              ="";
                }
                break;
            }
            case printNumberEN:
            {
                try
                {
                    // The number is padded to at least ten integer digits, with the default
                    // locale's grouping. In an English locale, 42 becomes "0,000,000,042", so
                    // numbers of up to ten digits give keys of equal length whose text order
                    // matches their numeric order.
                    String nbrStr   =Integer.toString(voiceSFL.getNumber());
                    long   nbr      =Long.parseLong(nbrStr);
                    NumberFormat fm =NumberFormat.getInstance();
                    fm.setMinimumIntegerDigits(10);
                    arr[i] = fm.format(nbr);
                }
                catch (Exception err)
                {
                    arr[i] ="";
                }
                break;
            }
            case dataEN:
            {
                try
                {
                    String dataStr  =voiceSFL.getStringAttribute(PrintObject.ATTR_USERDATA);
                    arr[i]          =dataStr;
                }
                catch (Exception err)
                {
                    arr[i]          ="";
                }
                break;
            }
            case pageEN:
            {
                try
                {
                   // Page counts use the same eight-digit padding as form, so they also sort
                   // numerically.
                   int pages=voiceSFL.getIntegerAttribute(PrintObject.ATTR_PAGES);
                   arr[i]     =form.format(pages);
                }
                catch (Exception err)
                {
                    arr[i]="";
                }
                break;
            }
            case messageEN:
            {
                try
                {
                    arr[i]=voiceSFL.getMessage().getText();
                }
                catch (Exception err)
                {
                    arr[i]="";
                }
                break;
            }
        }
        i++;
    }
    
    //Insertion sort, keeping the index array in step
    for (int k=1; k < sortIndex.length ; k++)
    {
        String key =arr[k];
        int keyidx =sortIndex[k];
        int j;
        // The strict > keeps equal keys in their original relative order. For example, keys
        // ["c","a","b"] with index [0,1,2] end as ["a","b","c"] with index [1,2,0].
        for (j=k-1 ; ((j >= 0) && (arr[j].compareTo(key) > 0)) ; j--)
        {
            arr[j+1]       = arr[j];
            sortIndex[j+1] = sortIndex[j];
        }
        arr[j+1]       = key;
        sortIndex[j+1] = keyidx;
    }
  }
  
  

  /* 
   * Returns the object at the given position in sorted order.
   */
  public PrintObject getObject(int idx)
  {
    // Maps the sorted position to the library's position. After the example sort, getObject(0)
    // returns super.getObject(1).
    return super.getObject(sortIndex[idx]);
  }

}
