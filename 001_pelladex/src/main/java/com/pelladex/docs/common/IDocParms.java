/*
 * Holds the size, in bytes, of the server's transfer buffers.
 */
package com.pelladex.docs.common;

public interface IDocParms {

    int BUFFER_SIZE = 8192;//dimensione buffer

}
