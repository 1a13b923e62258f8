/*
 * Talks to a file server over TCP, opening a new connection for each request and speaking a
 * newline-delimited text protocol. Each public operation calls connect and then sendHeader to send
 * the operation name and file name. It then either streams file bytes or reads a status line,
 * which checkResponseString turns into true, false or an exception. read parses a size line,
 * copies that many bytes into a temporary file and then expects a status line. I/O errors are
 * printed and reported as false or null, and only the host and port are kept between calls.
 */
package com.pelladex.docs.client;

import com.pelladex.docs.common.FileOperation;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class DocServerClient
{
/* ___________________________________________________Message formats
 * 
 * WRITE file 
 * OUT: operation \n fileName \n fileSize \n fileData
 * IN: 200 ... \n | 300 + msg \n | other code + msg \n
 * 
 * READ file
 * OUT: operation \n fileName \n
 * IN: fileSize \n fileData response \n (200 ... | 300 + msg | other code + msg)
 * 
 * DELETE file
 * OUT: operation \n fileName \n
 * IN: 200 ... \n | 300 + msg \n | other code + msg \n
 * 
 * CHECK file
 * OUT: operation \n fileName \n
 * IN: 200 ... \n | 300 + msg \n | other code + msg \n
 */
	
	
	private final String serverAddress;
	private final int serverPort;

	public DocServerClient(String address)
	{
		// Valido l'indirizzo del server
		if(!address.startsWith("fs://") || address.length() < 6)
			throw(new RuntimeException("Indirizzo del server non valido"));
		// Rimuove tutto ciò dopo una / 
		int i = 0;
		if((i=address.indexOf('/',6))>=0)
			address = address.substring(0, i);
		// Rimuove tutto ciò dopo il separatore di sistema
		if((i=address.indexOf(File.separatorChar,6))>=0)
			address = address.substring(0, i);
		// Separo host e porta
		i=address.indexOf(':',6);
		// Searching from index 6 skips the prefix, and a missing colon means no port was given.
		if(i<0) throw(new RuntimeException("Indirizzo fs non valido"));
		serverAddress = address.substring(5,i);
		serverPort = Integer.parseInt(address.substring(i+1));
	}

	/**
	 * Host and port are stored as given, with no checks.
	 */
	public DocServerClient(final String serverAddress, final int serverPort)
	{
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
	}

	public Path read(final String fileName)
	{
		Path tempFile = null;
		try (SocketChannel socketChannel = connect())
		{
			
			sendHeader(socketChannel, FileOperation.READ, fileName);

			// Init reading dati variables
			boolean header = true, footer = false;
			int size = -1, written = 0;
			ByteBuffer contentBuffer = ByteBuffer.allocate(1024 * 8);
			// Runs of characters that are illegal in file names become underscores, so the
			// requested name can serve as the temp-file suffix.
			tempFile = Files.createTempFile("tmp", fileName.replaceAll("[\\\\/:\"*?<>|]+", "_"));
			try (SeekableByteChannel file = Files.newByteChannel(tempFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE))
			{
				// Runs a three-phase parser: a header line holding the size, then exactly size
				// body bytes, then a footer status line. The phases may span or share reads, so
				// compact at the end of the loop keeps unconsumed bytes for the next pass.
				for (int reads = 0; (reads = socketChannel.read(contentBuffer)) > -1; )
				{
					if ( reads == 0 ) continue;
					contentBuffer.flip();
					if (header)
						for (int i = contentBuffer.position(); i < contentBuffer.limit(); i++)
							if (contentBuffer.get(i) == '\n')
							{
								// The bytes before the newline are the decimal size, and the extra
								// get() consumes the newline itself.
								byte[] dataBytes = new byte[(i - contentBuffer.position())];
								contentBuffer.get(dataBytes);
								contentBuffer.get();
								header = false;
								size = Integer.parseInt(new String(dataBytes, StandardCharsets.UTF_8).trim());
								break;
							}

					if (!header && !footer && contentBuffer.hasRemaining())
					{
						int length = contentBuffer.remaining();
						// Stops the copy at the body boundary. For example, with size 100, written
						// 90 and 30 bytes buffered, only 10 are written and 20 stay for the
						// footer.
						if ((length + written) >= size)
						{
							byte[] dataBytes = new byte[(length - ((length + written) - size))];
							contentBuffer.get(dataBytes);
							file.write(ByteBuffer.wrap(dataBytes));
							written += dataBytes.length;
						}
						else
						{
							file.write(contentBuffer);
							written += length;
						}

						// Once size bytes are written, the remaining buffered bytes belong to the
						// status line.
						footer = size <= written;
					}

					if (!header && footer && contentBuffer.hasRemaining())
						for (int i = contentBuffer.position(); i < contentBuffer.limit(); i++)
							if (contentBuffer.get(i) == '\n')
							{
								byte[] dataBytes = new byte[(i - contentBuffer.position())];
								contentBuffer.get(dataBytes);
								contentBuffer.get();
								// A 200 status returns the finished temp file. A 300 status or a
								// short line keeps the loop reading, and other codes throw.
								if (checkResponseString(new String(dataBytes, StandardCharsets.UTF_8)))
									return tempFile;
							}

					contentBuffer.compact();
				}
			}
		}
		catch (IOException e)

		{
			// After an I/O failure the partly written temp file is deleted and null is returned.
			e.printStackTrace();
			if (tempFile != null) try
			{
				Files.deleteIfExists(tempFile);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		return null;
	}

	public boolean write(final Path filePath, final String fileName)
	{
		try (SocketChannel socketChannel = connect())
		{
			sendHeader(socketChannel, FileOperation.WRITE, fileName);
			// Sends the byte count as a text line before the raw bytes, as the WRITE format
			// requires.
			socketChannel.write(ByteBuffer.wrap((Long.toString(Files.size(filePath))+"\n").getBytes(StandardCharsets.UTF_8)));
			
			ByteBuffer contentBuffer = ByteBuffer.allocate(1024 * 8);
			try (SeekableByteChannel fileChannel = Files.newByteChannel(filePath))
			{
				// Sends the file in 8 KB chunks, and clear() readies the buffer for the next
				// chunk.
				while (fileChannel.read(contentBuffer) > 0)
				{
					contentBuffer.flip();
					socketChannel.write(contentBuffer);
					contentBuffer.clear();
				}
			}
			return checkResponse(socketChannel);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private boolean checkResponse(SocketChannel socketChannel) throws IOException
	{

		ByteBuffer contentBuffer = ByteBuffer.allocate(1024 * 8);

		StringBuilder sb = new StringBuilder();
		// Gathers chunks until one ends with a newline, then passes the trimmed text on. If the
		// stream ends first, the result is false.
		while (socketChannel.read(contentBuffer) >= 0)
		{
			contentBuffer.flip();
			if (!contentBuffer.hasRemaining()) continue;

			boolean complete = contentBuffer.get(contentBuffer.limit() - 1) == '\n';
			sb.append(new String(contentBuffer.array(), contentBuffer.position(), contentBuffer.limit() - contentBuffer.position(), StandardCharsets.UTF_8));
			contentBuffer.clear();
			if (complete) return checkResponseString(sb.toString().trim());
		}
		return false;
	}

	/**
	 * "200…" gives true, text under five characters gives false, and "300…" gives false. Any other
	 * code throws with the text after the first four characters, so "500 disk full" becomes "disk
	 * full".
	 */
	private boolean checkResponseString(String resp)
	{
		if (resp.startsWith("200"))
		{
			return true;
		}
		else if (resp.length() < 5)
			return false;
		else if (resp.startsWith("300"))
			return false;

		throw (new RuntimeException(resp.substring(4)));
	}

	public boolean delete(final String fileName)
	{
		try (SocketChannel socketChannel = connect())
		{
			sendHeader(socketChannel, FileOperation.DELETE, fileName);
			return checkResponse(socketChannel);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean check(final String fileName)
	{
		try (SocketChannel socketChannel = connect())
		{
			sendHeader(socketChannel, FileOperation.CHECK, fileName);
			return checkResponse(socketChannel);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	private SocketChannel connect() throws IOException
	{
		SocketChannel socketChannel;
		// Opens in blocking mode, so the reads and writes elsewhere wait for data instead of
		// returning early.
		socketChannel = SocketChannel.open(new InetSocketAddress(serverAddress, serverPort));
		return socketChannel;
	}

	private void sendHeader(SocketChannel socketChannel, final FileOperation operation, final String fileName) throws IOException
	{
		// Send operation and file name
		socketChannel.write(ByteBuffer.wrap((operation.name() + "\n").getBytes(StandardCharsets.UTF_8)));
		socketChannel.write(ByteBuffer.wrap((fileName + "\n").getBytes(StandardCharsets.UTF_8)));
		
	}
	
	
	
	/**
	 * Does the same as the Path overload but takes the content from memory, writing the whole
	 * array with a single write call.
	 */
	public boolean write(final byte[] fileData, final String fileName)
	{
		try (SocketChannel socketChannel = connect())
		{
			sendHeader(socketChannel, FileOperation.WRITE, fileName);
			socketChannel.write(ByteBuffer.wrap((Long.toString(fileData.length)+"\n").getBytes(StandardCharsets.UTF_8)));
			
			ByteBuffer contentBuffer = ByteBuffer.wrap(fileData);
			socketChannel.write(contentBuffer);
			return checkResponse(socketChannel);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

}
