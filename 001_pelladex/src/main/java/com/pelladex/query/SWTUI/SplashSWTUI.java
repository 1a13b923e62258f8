package com.pelladex.query.SWTUI;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Clase dialog que crea un splash screen de arranque de la aplicacion y lo muestra por X tiempo.
 * Posee el tamaño de la imagen que muestra.
 * @see {@link Dialog}
 */
public class SplashSWTUI extends Dialog implements Runnable {
    /**
     * Ancho
     */
	public static final int WIDTH = 400;
	/**
	 * Alto
	 */
	public static final int HEIGHT = 400;
	
	/**
	 * Shell
	 */
	private Shell shell = null;
	
	/**
	 * Imagen a mostrar
	 */
	Image logoImage = null;
	
	/**
	 * Canvas
	 */
	private Canvas canvas = null;
	
	/**
	 * Constructor que recibe el shell de {@link QuerySWTUI}
	 * @param parent - {@link QuerySWTUI}
	 */
	public SplashSWTUI(QuerySWTUI parent) {
	    super(parent.getShell());
	}
	
	/**
	 * Metodo que muestra la ventana con una imagen de splash
	 */
	public void open() {
	    setText("Avvio applicazione");

		Shell parent = getParent();

		// SYSTEM_MODAL keeps the splash above and blocking other windows while it shows; the
		// location is fixed at 5,40 rather than centred.
		shell = new Shell(parent,SWT.SYSTEM_MODAL);
		shell.setText(getText());

		shell.setLocation(5,40);
		
		// loadImage returns null when the resource is missing or unreadable, so constructing the
		// Image here fails in that case.
		logoImage = new Image(getParent().getDisplay(), loadImage("images/logo.jpg"));
		// The shell takes the exact pixel size of the image, so the WIDTH and HEIGHT constants do
		// not size this window.
		shell.setSize(logoImage.getBounds().width, logoImage.getBounds().height);
		
		canvas = new Canvas(shell,0);
		canvas.setBounds(logoImage.getBounds());
		canvas.setLocation(0,0);
		
		// The canvas bounds are taken from the original image before it is replaced; the alpha
		// copy has the same size, so both agree.
		ImageData data = logoImage.getImageData();
		data.alpha = 200; //rango alpha 0 - 255
		// The first Image is replaced without being disposed, so its native handle stays
		// allocated.
		logoImage = new Image(getParent().getDisplay(), data);
		
		canvas.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				// The listener reads the field at paint time, so it draws whatever logoImage holds
				// then, here the alpha copy.
				event.gc.drawImage(logoImage, 0, 0);
			}
		});

		shell.open();
        
        Display display = parent.getDisplay();
        // A timer on the UI thread disposes the shell after 1.5 seconds, while the loop below
        // keeps dispatching paint events so the splash is drawn.
        display.timerExec(1500, new Runnable() {
            public void run() {
                if(!shell.isDisposed())
                    shell.dispose();
            }
        });
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
            }
		}
	}
	
	/**
	 * Setea el canvas donde se pintara la imagen.
	 */
	@SuppressWarnings("unused")
    private void setupCanvas() {
	    shell.setLocation(5,40);
        
        logoImage = new Image(getParent().getDisplay(), loadImage("images/logo.jpg"));
        shell.setSize(logoImage.getBounds().width, logoImage.getBounds().height);
        
        canvas = new Canvas(shell,0);
        canvas.setBounds(logoImage.getBounds());
        canvas.setLocation(0,0);
        
        ImageData data = logoImage.getImageData();
        data.alpha = 200; //rango alpha 0 - 255
        logoImage = new Image(getParent().getDisplay(), data);
        
        canvas.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent event) {
                event.gc.drawImage(logoImage, 0, 0);
            }
        });
	}
	
	/**
	 * Aplica transparencia (alpha 200) a la imagen
	 */
	private void applyAlpha()
	{
		ImageData data = logoImage.getImageData();
		data.alpha = 200; //rango alpha 0 - 255
		logoImage = new Image(getParent().getDisplay(), data);
	}
	
	/**
	 * Metodo de cierre del recurso
	 */
	@Override
	protected void finalize() throws Throwable {
		// Only disposes a shell that still exists; finalize runs on the finalizer thread, not the
		// UI thread.
		if(shell != null && !shell.isDisposed())
			shell.dispose();
		super.finalize();
	}
	
	/**
	 * Metodo que permite obtener la imagen que mostrar
	 * @param fileName - nombre del fichero
	 * @return objeto {@link ImageData}
	 */
	private static ImageData loadImage(String fileName) {
		ImageData imageData = null;
		try {
			// Resolves the path through the class loader of ShowSWTUI, so the image must be on
			// that loader's classpath, such as "images/logo.jpg".
			ClassLoader loader = ShowSWTUI.class.getClassLoader();
			URL url = loader.getResource(fileName);
			imageData = new ImageData(url.openStream());
		} catch(Exception e) {
			// Any failure, including a null URL, is printed and null is returned instead of
			// thrown.
			System.out.println(e.toString());
		}
		return imageData;
	}

    /**
     * Metodo heredado de {@link Runnable}, que muestra el splash por tiempo determinado.<br>
     */
    public void run() {
        try {
            // 1500 ms is how long the splash stays visible before it closes.
            Thread.sleep(1500);
        } catch(Exception e) {
            System.out.println(e.toString());
        }

        // Guards against a shell already closed by the user or by finalize.
        if(!shell.isDisposed())
            shell.dispose();
    }
    
    /**
     * Metodo que crea canvas
     */
    @SuppressWarnings("unused")
    private void createCanvas() {
        canvas = new Canvas(shell,0);
        canvas.setBounds(logoImage.getBounds());
        canvas.setLocation(0,0);
        
        ImageData data = logoImage.getImageData();
        data.alpha = 200; //rango alpha 0 - 255
        logoImage = new Image(getParent().getDisplay(), data);
        
        canvas.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent event) {
                event.gc.drawImage(logoImage, 0, 0);
            }
        });
    }
}
