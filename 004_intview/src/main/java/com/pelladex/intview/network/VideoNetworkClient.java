package com.pelladex.intview.network;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.EnvironmentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.IntViewEnviroment;

import java.net.URL;

/**
 * Permette la gestione dei video al client in rete
 */
public class VideoNetworkClient {

	/**
	 * One worker is reused for all requests. It holds no state between calls.
	 */
	private final VideoNetworkClientWrk worker = new VideoNetworkClientWrk();
	
	/**
	 * Richiede al server un video
	 * 
	 * @param file
	 * @param lib
	 * @param version
	 * @param server
	 * @param port
	 * @param repository
	 * @throws IntViewException
	 */
	public void getVideo(String file, String lib, String version, String server, int port, URL repository) throws IntViewException {
		// Blocca le richieste se non e' in ambiente client
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT || 
				IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
			worker.getVideo(file, lib, version, server, port, repository);
		}
		else {
			// null is passed as originalException, so only the type and message describe the
			// failure.
			throw new EnvironmentException(ExceptionType.ERROR, Messages.getString("error.network.enverror"), null);
		}
	}
}
