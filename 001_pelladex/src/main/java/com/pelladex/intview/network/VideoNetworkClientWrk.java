/*
 * Downloads one named file from a video server over a plain TCP socket and saves it under a local
 * repository URL. getVideo sends a single request line, reads a one-line status header, and lets
 * chkAns decide between an error, a gzip body or a raw body. The body is then streamed into the
 * target file, which is deleted if copying does not finish.
 */
package com.pelladex.intview.network;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.NetworkException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Worker per la comunicazione con il server
 *
 */
public class VideoNetworkClientWrk {
    /**
     * Protocollo locale di accesso al server di video
     * 
     * Il server risponde "FLAT" oppure "GZIP" e manda i dati, se 5XX errore. 
     * 
     * Al momento dell'errore il client lancia un'eccezione
     * @param file nome del file da scaricare
     * @param lib nome della directory
     * @param version versione della libreria
     * @param server nome del server
     * @param port porta del server
     * @param repository indirizzo locale dove salvare il file
     * @throws IntViewException eccezione
     */
    public void getVideo(final String file, final String lib, final String version, final String server, final int port, final URL repository) throws IntViewException {
        Socket sock = null;
        PrintWriter out = null;
        
        try {
            sock = new Socket(server, port);
            out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));
            
            // The request is the file name, followed by ":lib" and ":version" when present; a
            // version without a library is not sent at all.
            if (lib!=null && version!=null)
                out.println(file + ":" + lib + ":" + version);
            else if (lib!=null)
                out.println(file + ":" + lib);
            else
                out.println(file);
            
            out.flush();
            
            String type = "";
            
            int i = 0;
            // The header is read one byte at a time straight from the socket stream, so no
            // buffered reader can swallow body bytes that follow the newline; each byte is treated
            // as one character.
            while ((i=sock.getInputStream().read()) != -1) {
                char c = (char) i;
                if (c=='\n')
                    break;
                type = type + c;
            }
            
            // If the stream ends before a newline, whatever was read is checked as the header; an
            // empty header counts as a raw body.
            final boolean isZip = chkAns(type, file);

            // The file name is resolved relative to the repository URL, so the repository normally
            // ends with a slash.
            final URI fName = (new URL(repository, file)).toURI();
            File fo = new File(fName);
            
            if (fo.exists())
                fo.delete();
            
            FileOutputStream fos = new FileOutputStream(fo);
            boolean done = false;
            try {
                InputStream is = null;
                
                if (isZip)
                    is = new GZIPInputStream(sock.getInputStream());
                else 
                    is = sock.getInputStream();

                byte[] b = new byte[1024];
                int bl = 0;
                
                while ((bl = is.read(b)) != -1)
                    fos.write(b, 0, bl);
                            
                fos.flush();
                done = true;
            }
            finally {
                try { fos.close(); }
                finally {
                    // A partial file is removed when reading or writing fails, so an incomplete
                    // download is not left behind.
                    if (!done)
                        fo.delete();
                }
            }
        }
        catch (IntViewException e) {
            throw e;
        }
        catch (Exception e) {
            throw new NetworkException(ExceptionType.ERROR, Messages.getString("error.network.video"), e);
        }
        finally {
            if (sock != null)
                try { sock.getInputStream().close(); } 
                catch (IOException e) { e.printStackTrace(); }
            
            if (out != null)
                out.close();
            
            if (sock != null)
                if (!sock.isClosed())
                    try { sock.close(); } 
                    catch (IOException e) { e.printStackTrace(); }
        }
    }

    private boolean chkAns(final String line, final String file) throws NetworkException {
        if (line==null)
            throw new NetworkException(ExceptionType.ERROR, Messages.getString("error.network.server"), null);
        
        // Any header starting with "5" is an error, and any header other than exactly "GZIP" means
        // a raw body, for example "FLAT".
        if (line.startsWith("5"))
            throw new NetworkException(ExceptionType.ERROR, Messages.getString("error.network.filenotfound") + " " + file, null);
        
        return line.equals("GZIP");
    }
}
