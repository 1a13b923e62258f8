/*
 * Builds PDF objects that all share one PDFParms: buildPDFClass finds the target class's public
 * constructor taking a PDFFactory and passes itself to it.
 */
package com.pelladex.pdf;

import java.lang.reflect.Constructor;

public class PDFFactory {
    
    private final PDFParms parms;

    private PDFFactory(PDFParms parms) {
        this.parms = parms;
    }

    public static PDFFactory getFactory(PDFClass baseClass) {
        return baseClass.getInnerFactory();
    }

    public static PDFFactory getFactory(PDFParms parms) {
        return new PDFFactory(parms);
    }
    
    public <A> A buildPDFClass(Class<A> baseClass) {
        try {
            // A class lacking that constructor, or one whose constructor throws, surfaces as an
            // unchecked RuntimeException.
            Constructor<A> c = baseClass.getConstructor(PDFFactory.class);
            return c.newInstance(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    protected PDFParms getParms() {
        return parms;
    }

}
