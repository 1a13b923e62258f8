package com.pelladex.intview.video.customactions;

import java.io.File;
import java.io.FilenameFilter;

// filtro per le immagini: FilenameFilter
class ImageNameFilter implements FilenameFilter
{
    // nome del file senza estensione
    private final String suffix;

    /**
     * Costruttore
     */
    ImageNameFilter( AImg imageAction,
                     String suffix )
    {
        // This holds the base file name, with no extension, matched exactly apart from case.
        this.suffix = suffix;
    }

    /**
     * The name must equal the base name plus one supported extension. For example, base "A12"
     * matches "a12.PNG" but not "A123.png".
     */
    @Override
    public boolean accept( File dir,
                           String name )
    {
        // cerco tra le estensioni possibili e vedo la prima che ritrovo
        for( int extensionCount = 1; extensionCount < AImg.SUPPORTED_IMAGES.length; extensionCount++ )
            if( name.equalsIgnoreCase( suffix + "." + AImg.SUPPORTED_IMAGES[extensionCount] ) )
                return true;

        return false;
    }
}
