package com.pelladex.intview.video.customwidgets;

/**
 * Marker interface with no methods; the widgets that implement it are the ones IntView can manage.
 */
public interface ManageableWidget {
     // Nada por implementar
    // Define este objeto como manejable por IntView
}
