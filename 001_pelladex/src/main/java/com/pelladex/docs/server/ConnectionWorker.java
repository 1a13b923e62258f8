/*
 * Keeps one connection's state for a line-based file protocol and carries out the requested
 * action. The server passes each header line to setData, which fills operation, then filename,
 * then (for writes) size, opening the target file at that point. Body bytes then arrive through
 * write. Once ready turns true the server calls operate, which reads, closes, deletes or checks
 * the file and returns the status text for the client.
 */
package com.pelladex.docs.server;

import com.pelladex.docs.common.FileOperation;
import com.pelladex.docs.common.IDocParms;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Logger;

class ConnectionWorker {
    private final Path basePath;
    private final Logger logger;
    /**
     * Opened only for WRITE when the size line arrives; once it is non-null the server stops
     * parsing header lines and passes every further byte to write.
     */
    SeekableByteChannel outChannel;
    Path filename;
    /**
     * Expected body length from the third header line; stays -1 until that line arrives.
     */
    int size = -1;
    int written = 0;
    FileOperation operation;
    /**
     * Set by setData for non-write operations after the path line, and by write once the body is
     * complete.
     */
    boolean ready = false;

    /**
     * Receives this connection's incoming bytes and survives between reads, so a header line split
     * across reads can be completed.
     */
    ByteBuffer buffer = ByteBuffer.allocate(IDocParms.BUFFER_SIZE);

    ConnectionWorker(Path basePath, Logger logger){
        this.basePath = basePath;
        this.logger = logger;
    }

    public void setData(byte[] dataBytes) throws IOException {
        var data = new String(dataBytes, StandardCharsets.UTF_8);

        // Which field a line fills depends only on which fields are still null, so lines must
        // arrive in the order operation, path, size.
        if(operation == null) {//primo
            operation = FileOperation.valueOf(data);
        } else if(filename == null) {//secondo
            // Example: with base /srv/docs, "../etc/x" normalizes to /srv/etc/x and fails the
            // prefix check. An absolute path replaces the base in resolve, so it passes only if it
            // lies inside the base. Path.startsWith compares whole name elements.
            var resolved = basePath.resolve(data).normalize();
            //il file deve restare dentro la cartella base
            if(!resolved.startsWith(basePath.normalize())) {
                throw new IOException("Percorso non valido: " + data);
            }
            filename = resolved;
            //Se l'operazione non e' scrittura attendo un a capo
            if(operation != FileOperation.WRITE) {
                ready = true;
            }
            //posso aggiungere facilmente altri campi semplicemente
            //contando gli a capo
        } else {//terzo
            this.size = Integer.parseInt(data);
            //sono in scrittura di file
            var path = filename.getParent();
            if(!Files.exists(path)) {
                Files.createDirectories(path);//crea dir intermedie
            }
            // Existing content is truncated, so a shorter upload leaves no old trailing bytes.
            this.outChannel = Files.newByteChannel(
                    filename,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );//apro file
        }

    }

    public void write(ByteBuffer buf) throws IOException {
        // Example: size 10 arriving as 6 then 4 bytes gives written 6 (not ready), then 10
        // (ready).
        written += buf.remaining();
        this.outChannel.write(buf);
        ready = written >= size;
    }

    public String operate(SocketChannel socketChannel) {
        try {
            switch (operation) {
                case READ -> {
                    if (Files.exists(filename) && !Files.isDirectory(filename)) {
                        return readFile(socketChannel);
                    } else {
                        logger.warning("File non trovato: " + filename.toString());
                        return "404 File non trovato\n";
                    }
                }
                case WRITE -> {//completa il file
                    outChannel.close();
                    logger.fine("File scritto correttamente " + filename.toString());
                    return "200 File scritto correttamente\n";
                }
                case DELETE -> {
                    Files.deleteIfExists(filename);
                    logger.fine("File rimosso correttamente " + filename.toString());
                    return "200 File rimosso correttamente\n";
                }
                case CHECK -> {
                    logger.fine("Verifica esistenza file:  " + filename.toString());
                    if (Files.exists(filename)) {
                        return "200 File esistente\n";
                    } else {
                        return "300 File inesistente\n";
                    }
                }
                default -> {
                    return "400 Operazione non valida\n";
                }
            }
        } catch (IOException e){
            logger.severe("Errore in gestione file: " + operation + " " + e.getMessage());
            return "400 Errore durante l'operazione: " + e.getMessage() + "\n";
        }
    }

    private String readFile(SocketChannel socketChannel) throws IOException{
        // The size line is sent first so the client knows how many raw bytes follow before the
        // status line.
        final String size = Long.toString(Files.size(filename))+"\n";
        socketChannel.write(ByteBuffer.wrap(size.getBytes(StandardCharsets.UTF_8)));
        //invio il file
        try(var fileChannel = Files.newByteChannel(filename, StandardOpenOption.READ)) {
            ByteBuffer buffer = ByteBuffer.allocate(IDocParms.BUFFER_SIZE);
            while (fileChannel.read(buffer) > 0) {
                buffer.flip();
                // The socket is non-blocking, so one write may send only part of the chunk;
                // repeating until nothing remains keeps the chunks whole and in order.
                do {
                    socketChannel.write(buffer);
                } while (buffer.hasRemaining());
                buffer.clear();
            }
        }
        logger.fine("File letto correttamente " + filename.toString());
        // handleRead appends a newline to this text before sending it.
        return "200 File letto correttamente";
    }
}
