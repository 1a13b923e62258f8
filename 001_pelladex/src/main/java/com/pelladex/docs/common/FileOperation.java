package com.pelladex.docs.common;

/**
 * GESTIONE FILE
 */

public enum FileOperation {
    /**
     * The first header line is parsed by name with valueOf, so renaming a constant changes the
     * protocol.
     */
    READ,//LETTURA
    WRITE,//SCRITTURA
    DELETE,//CANCELLAZIONE
    CHECK//VERIFICA ESISTENZA
}
