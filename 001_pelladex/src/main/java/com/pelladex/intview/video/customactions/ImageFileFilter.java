package com.pelladex.intview.video.customactions;

import java.io.File;
import java.io.FileFilter;

// filtro per le immagini: FileFilter
class ImageFileFilter implements FileFilter
{
    /**
     * Costruttore
     */
    ImageFileFilter( AImg imageAction )
    {
    }

    /**
     * Entry 0 of SUPPORTED_IMAGES is skipped because it is the automatic label, not an extension.
     */
    @Override
    public boolean accept( File file )
    {
        // value test
        if( !file.isFile() )
            return false;

        // Lowercasing makes the extension match case-insensitive.
        String fileName = file.getName().toLowerCase();

        // cerco tra le estensioni possibili e vedo la prima che ritrovo
        for( int extensionCount = 1; extensionCount < AImg.SUPPORTED_IMAGES.length; extensionCount++ )
            if( fileName.endsWith( "." + AImg.SUPPORTED_IMAGES[extensionCount] ) )
                return true;

        return false;
    }
}
