/*
 * Runs a single-threaded, non-blocking file server on one port for files under a base folder. A
 * selector loop accepts connections, giving each one a fresh ConnectionWorker as its key
 * attachment. On each readable event it reads into that worker's buffer and either splits out
 * header lines or streams body bytes to it. When the worker reports ready, its result text is
 * written back to the client; errors and end of stream close the connection.
 */
package com.pelladex.docs.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public class FileServer {

    private final int port;
    private final Path basePath;
    private final Logger logger = Logger.getLogger(FileServer.class.getName());

    /** Avvio: FileServer <porta> <cartella base> */
    public static void main(String[] args) {
        // args[0] is the port and args[1] the base folder. The constructor runs the endless server
        // loop, so this call returns only if that loop ends on an IOException.
        new FileServer(Integer.parseInt(args[0]), Path.of(args[1]));
    }

    public FileServer(int port, Path basePath) {
        this.port = port;
        this.basePath = basePath;
        startServer();
    }

    public void startServer() {
        // The base folder is checked before any socket is opened, so a bad folder fails at once
        // with an unchecked exception.
        if(!Files.isDirectory(basePath)) {
            throw new RuntimeException(basePath +" non è una cartella valida");
        }
        logger.info("Avvio server documenti su porta "+ port);
        //Apro ossia creo selettore e socket utilizzando try with resources
        try (Selector selector = Selector.open(); ServerSocketChannel serverSocketChannel = ServerSocketChannel.open()) {

            //Configuro ossia collego server a porta, lo metto in asincrono e lo registro per accettare nuove connessioni
            serverSocketChannel.bind(new InetSocketAddress(port));
            serverSocketChannel.configureBlocking(false);
            serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
            //Iniziamo avvio server, e riceviamo chiavi in un ciclo
            logger.info("Server pronto in attesa di connessioni");
            while (true) {
                selector.select();
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> iter = selectedKeys.iterator();
                while (iter.hasNext()) {
                    SelectionKey key = iter.next();
                    if (key.isAcceptable()) {
                        //accettiamo nuova connessione, con un worker dedicato
                        try {
                            // The error is logged and the loop continues, so one failed accept
                            // does not stop the server.
                            handleAccept(selector, serverSocketChannel);
                        } catch (IOException e) {
                            logger.warning("Errore in accettazione connessione: " + e.getMessage());
                        }
                    }
                    if (key.isReadable()) {
                        //leggiamo dalla chiave, tramite il worker associato
                        handleRead(key);
                    }
                    // The selector never clears its selected set, so without this removal the same
                    // key would be handled again on the next pass.
                    iter.remove();
                }
            }
        } catch (IOException e) {
            logger.severe("Errore "+ e.getMessage());
            e.printStackTrace();
        }
    }
    private void handleAccept(Selector selector, ServerSocketChannel serverSocketChannel)throws IOException {
        // In non-blocking mode accept returns null when no connection is actually waiting.
        SocketChannel socketChannel = serverSocketChannel.accept();
        if(socketChannel != null) {
            socketChannel.configureBlocking(false);
            // Each connection gets its own worker, so header progress and buffered bytes never mix
            // between clients.
            socketChannel.register(selector, SelectionKey.OP_READ, new ConnectionWorker(basePath, logger));
            logger.finest( "Nuova connessione da: " + socketChannel.getRemoteAddress());
        }
    }
    private void handleRead(SelectionKey key){
        SocketChannel socketChannel = (SocketChannel) key.channel();
        ConnectionWorker state = (ConnectionWorker) key.attachment();
        ByteBuffer buffer = state.buffer;
        try {
            int bytesRead = socketChannel.read(buffer);
            // A read of -1 means the client closed its side. Any open upload channel is closed as
            // it stands, and the key is cancelled so the selector stops watching it.
            if(bytesRead == -1) {//EOF
                logger.finest( "Disconnessione: " + socketChannel.getRemoteAddress());
                if(state.outChannel != null) {
                    state.outChannel.close();
                }
                socketChannel.close();
                key.cancel();
                return;
            }
            if(bytesRead > 0) {
                //se ho dati
                buffer.flip();
                handleDataRead(state, bytesRead, buffer);
                //riordino dati rimasti per prossimo giro
                buffer.compact();
            }
            if(state.ready) {
                //ho terminato il file, faccio elaborare
                var resp = state.operate(socketChannel);
                //do risposta
                var bb = ByteBuffer.wrap((resp + "\n").getBytes(StandardCharsets.UTF_8));
                // The socket is non-blocking, so the reply is written in a loop until every byte
                // is sent.
                while(bb.hasRemaining()) {
                    socketChannel.write(bb);
                }
            }
        } catch (IOException e) {
            //possibili eccezioni: lo stream si interrompe prima della fine, dati incompleti o illegali
            try {
                //Invio messaggio al client che c'e' stato un errore
                socketChannel.write(ByteBuffer.wrap(("400 Errore durante l'operazione: " + e.getMessage() + "\n")
                        .getBytes(StandardCharsets.UTF_8)));
            } catch (IOException ignored) {}
            // The error reply is sent on a best-effort basis; the connection is then always closed
            // and the key cancelled, so a failed upload cannot resume on this socket.
            logger.severe("Errore in gestione connessione: " + e.getMessage());
            e.printStackTrace();
            if(state.outChannel != null) {
                try {
                    state.outChannel.close();
                } catch (IOException ignored) {
                }
            }
            try {
                socketChannel.close();
            } catch (IOException ignored) {}
            key.cancel();
        }
    }

    private void handleDataRead(ConnectionWorker state, int bytesRead, ByteBuffer buffer) throws IOException {
        while(buffer.hasRemaining()) {
            // With an open file channel every remaining byte is body data, so the rest of the
            // buffer goes to the worker in one call.
            if(state.outChannel != null) {
                state.write(buffer);
                return;
            }
            //non ho outchannel, sono in header, uno dei primi dati
            int newlineIndex = -1;
            // Absolute get leaves the position untouched, so an incomplete line stays unconsumed
            // for the next read.
            for (int i = buffer.position(); i < buffer.limit(); i++) {
                if (buffer.get(i) == '\n') {
                    newlineIndex = i;
                    break;
                }
            }

            if (newlineIndex == -1) {
                //linea incompleta, nuovo ciclo di lettura
                if (buffer.position() == 0 && buffer.limit() == buffer.capacity()) {
                    throw new IOException("Riga di intestazione troppo lunga");
                }
                return;
            }
            // Example: with "CHECK\nx.txt\n" at position 0, the newline is at 5, so "CHECK" is
            // copied and skipping the newline moves the position to 6. The next pass yields
            // "x.txt".
            int dataLength = newlineIndex - buffer.position();
            var dataBytes = new byte[dataLength];
            buffer.get(dataBytes);//copio il dato dell'header
            buffer.get();//tolgo a capo

            // The loop continues after this call, so body bytes that arrive in the same read as
            // the WRITE size line reach the write branch above.
            state.setData(dataBytes);
        }

    }
}
