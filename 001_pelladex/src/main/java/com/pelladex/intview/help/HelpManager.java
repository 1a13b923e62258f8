/*
 * Loads and saves one help entry through a SqlAgent. An entry is a row of the ivfieldhelp table
 * keyed by field, record and file. loadHelp replaces the held HelpObj with a new one carrying the
 * key and a type: PROGRAM when there is no field, FIELD otherwise. It fills in the text and file
 * path when a row matches. saveHelp writes that same object back, so loadHelp or setHelp must come
 * first. Saving inserts, updates or deletes the row inside one transaction, depending on whether
 * the row exists and whether the object has any text or path. getHelp, setHelp, loadHelp and
 * saveHelp are synchronized on the manager. Lombok's @SneakyThrows lets checked exceptions leave
 * without a throws clause.
 */
package com.pelladex.intview.help;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.HelpException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlAgent.CloseTransactionType;

import java.sql.ResultSet;
import java.util.Objects;

import lombok.SneakyThrows;

public class HelpManager 
{
	private HelpObj help = null;

    public HelpManager()
    {
        help = null;
    }

    public synchronized HelpObj getHelp() 
    {
		return help;
	}

	public synchronized void setHelp(HelpObj help) 
	{
		this.help = help;
	}

    @SneakyThrows
	public synchronized HelpObj loadHelp(SqlAgent inAgent, String inHelpField, String inHelpRecord, String inHelpFile)
    {
        HelpObj outHO = null;
        ResultSet result = null;
        
        // Each load builds a new object, so edits made to the previous one are dropped. The key
        // fields keep null values as given, while the query below uses "" in place of a null field
        // or record.
        help = new HelpObj();

        help.setHelpField(inHelpField);
        help.setHelpRecord(inHelpRecord);
        help.setHelpFile(inHelpFile);
        help.setHelpType(inHelpField == null ? HelpObj.HelpType.PROGRAM : HelpObj.HelpType.FIELD);

        try
        { 
        	if (inHelpRecord == null)
        		inHelpRecord = "";
        	if (inHelpField == null)
        		inHelpField = "";
        	
        	// escapeQuotes doubles the quotes in each value before it goes into its literal. The
        	// file is not replaced when null, so a null file produces ivhfile='null'.
        	result = inAgent.executeSelect("select * from ivfieldhelp where ivhfield='" + escapeQuotes(inHelpField) + "' and ivhrecord='" + escapeQuotes(inHelpRecord) + "' and ivhfile='" + escapeQuotes(inHelpFile) + "'",false);
        	// On a match, text and path are read from the columns ivhtext and ivhhelpfile. With no
        	// match they stay null, and the method still returns the keyed object rather than
        	// null.
        	if (result.next())
        	{
        		outHO = help;
        		
        		outHO.setHelpType(help.getHelpType());
        		outHO.setHelpField(help.getHelpField());
        		outHO.setHelpRecord(help.getHelpRecord());
        		outHO.setHelpFile(help.getHelpFile());
        		outHO.setHelpText(result.getString("ivhtext"));
        		outHO.setHelpFilePath(result.getString("ivhhelpfile"));
        	}
        }
        catch(IntViewException inThrow)
        {
            throw inThrow;
        }
        catch(Exception excp)
        {
            throw new HelpException(ExceptionType.ERROR, Messages.getString("error.help.load"), excp);
        }
        finally
        {
            try
            {
                // Both closes share one try, so the NullPointerException from a null result (when
                // the query itself threw) is swallowed.
                inAgent.closeSelect(result);
                result.close();
            }
            catch(Exception ignore){}
        }

        return help;
    }

    @SneakyThrows
    public synchronized boolean saveHelp(SqlAgent inAgent)
    {
        boolean ret = true;
        ResultSet result = null;
        boolean ifFound = false;
        boolean committed = false;

        try
        {
            // The transaction opens before the select, so reading the row and changing it through
            // the ResultSet are committed or rolled back together.
            inAgent.openTransaction();
            String beneRecord = help.getHelpRecord();
            String beneField = help.getHelpField();
            String helpfile = help.getHelpFile();

            if (beneRecord == null)
                beneRecord = "";
            if (beneField == null)
                beneField = "";

            // This reads the held object; if neither loadHelp nor setHelp has run, help is null
            // and the resulting exception leaves as a HelpException.
            result = inAgent.executeSelect("select * from ivfieldhelp where ivhfield='" + escapeQuotes(beneField) + "' and ivhrecord='" + escapeQuotes(beneRecord) + "' and ivhfile='" + escapeQuotes(helpfile) + "'",false);
            ifFound = result.next();
            // Text and path count as absent when null or empty. No row with text "abc" gives an
            // insert. No row with both absent does nothing. A row with both absent is deleted. A
            // row with either present takes the else branch and is updated only if something
            // differs.
            if (!ifFound || ifFound && (help.getHelpText() == null || help.getHelpText().isEmpty()) && (help.getHelpFilePath() == null || help.getHelpFilePath().isEmpty()))
            {
                if (ifFound || ((help.getHelpText() != null) && (!help.getHelpText().isEmpty())) || ((help.getHelpFilePath() != null) && (!help.getHelpFilePath().isEmpty())))
                {
                    if (ifFound)
                    {
                        result.deleteRow();
                    }
                    else
                    {
                        // The new row is written through the ResultSet's insert row; null field
                        // and record have already been replaced by "" above.
                        result.moveToInsertRow();
                        result.updateString("ivhfield", beneField);
                        result.updateString("ivhrecord", beneRecord);
                        result.updateString("ivhfile",helpfile);
                        result.updateString("ivhtext", help.getHelpText());
                        result.updateString("ivhhelpfile", help.getHelpFilePath());
                        result.insertRow();
                    }
                }
            }
            else
            {
            	String currentText = result.getString("ivhtext");
            	String currentFile = result.getString("ivhhelpfile");
            	// Objects.equals treats two nulls as equal, so an unchanged row is not rewritten.
            	// When either value differs, both columns are written.
            	if (!Objects.equals(currentText, help.getHelpText()) || (!Objects.equals(currentFile, help.getHelpFilePath())))
            	{
                    result.updateString("ivhtext",help.getHelpText());
                    result.updateString("ivhhelpfile",help.getHelpFilePath());
                    result.updateRow();
            	}
            }

            result.close();

            inAgent.closeTransaction(CloseTransactionType.COMMIT);
            committed = true;
        }
        catch(IntViewException inThrow)
        {
            throw inThrow;
        }
        catch(Exception excp)
        {
            throw new HelpException(ExceptionType.ERROR, Messages.getString("error.help.save"), excp);
        }
        finally
        {
            // committed is set only after the commit returns. Any earlier failure therefore closes
            // the result and rolls back before the exception leaves.
            if (!committed)
            {
                try { if (result != null) result.close(); } catch(Exception ignore){}
                try { inAgent.closeTransaction(CloseTransactionType.ROLLBACK); } catch(Exception ignore){}
            }
        }
        
        // ret is never reassigned, so this always returns true; failures show only as the thrown
        // exception.
        return ret;
    }

	/**
	 * The manager holds no resources of its own to release here and always reports success.
	 */
	public boolean close() 
	{
		return true;
	}

	// Doubles single quotes so a value cannot end the SQL string literal it is placed in.
	private static String escapeQuotes(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
}
