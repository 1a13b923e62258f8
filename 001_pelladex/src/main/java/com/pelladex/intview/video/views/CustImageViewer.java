/*
 * Shows image files, each in its own application-modal shell sized to fit the picture. When more
 * than one file is passed, open first shows a checkbox table so the user picks which files to
 * view. It then shows the chosen ones one after another, in table order. Files ending in tiff,
 * tif, pdf or doc are handed to the system's associated program, and only if that launch fails are
 * they shown in a shell. Each shell runs a nested event loop, so open blocks until it is closed
 * and the next file appears only afterwards; the imageShell field holds the latest viewer shell,
 * which the save menu, saveImage, showImage and finalize use.
 */
package com.pelladex.intview.video.views;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.IntViewEnviroment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Uses the SWT Dialog base for its parent shell and title text; each shell built here copies its
 * title from getText right after setText.
 */
public class CustImageViewer extends Dialog
{
    /**
     * Viewer shell of the image on screen; each pass of the loop in open replaces it with a new
     * shell.
     */
    Shell imageShell = null;

    public CustImageViewer(Shell parent)
    {
        super(parent);
    }

    /**
     * Returns true once every selected file has been shown and closed, or launched; a missing
     * file, a directory or a load failure throws a VideoException, which leaves the remaining
     * files unshown.
     */
    public boolean open(File[] files) throws IntViewException
    {
        String[] images = null;

        // With exactly one file the picker is skipped, and that file's absolute path is the only
        // entry.
        if (files == null || files.length <= 1)
        {
            if (files.length > 0)
            {
                images = new String[] { files[0].getAbsolutePath() };
            }
        }
        else
        {
            Shell parent = getParent();
            File[] allFiles = files;
            final CustImageViewer viewer = this;
            // Filled by the confirm handler, which runs inside the event loop below; it is read
            // only after that loop ends.
            final List list = new ArrayList();
            viewer.setText("Scelta immagine");
            // Application-modal, so the parent window cannot be used while picking.
            Shell shell = new Shell(parent, VideoBuilder.getToolStyle() | SWT.CLOSE | SWT.APPLICATION_MODAL);
            shell.setText(viewer.getText());
            shell.setLayout(new GridLayout(1, false));

            // CHECK gives each row a checkbox; the row shows just the file name, while its data
            // keeps the absolute path used later.
            Table table = new Table(shell, SWT.MULTI | SWT.CHECK | SWT.V_SCROLL);
            TableItem ti;

            for (File file : allFiles)
            {
                ti = new TableItem(table, SWT.NONE);
                ti.setText(file.getName());
                ti.setData(file.getAbsolutePath());
            }

            // Grabs width only, with a 200-pixel height hint, so a long list scrolls inside the
            // table rather than growing the shell.
            GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, false);
            gd_table.heightHint = 200;
            table.setLayoutData(gd_table);

            Button button = new Button(shell, SWT.PUSH);
            button.setText("Conferma selezione");

            button.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent event)
                {
                    TableItem[] allItems = table.getItems();
                    TableItem[] array = allItems;
                    int max = allItems.length;
                    TableItem ti = null;

                    for (int i = 0; i < max; i++)
                    {
                        ti = array[i];

                        if (ti.getChecked())
                        {
                            // Checked paths are added in table order, which is the order the files
                            // were passed in.
                            list.add((String) ti.getData());
                        }
                    }

                    // Disposing the shell ends the wait loop below. Closing with the title bar
                    // button also ends it, but this handler never runs, so nothing is collected
                    // and no image is shown.
                    shell.dispose();
                }
            });

            shell.pack();
            shell.open();

            Display display = parent.getDisplay();

            // Nested event loop: dispatches events, and sleeps when idle, until the picker shell
            // is disposed.
            while (!shell.isDisposed())
            {
                if (!display.readAndDispatch())
                {
                    display.sleep();
                }
            }

            // Example: given a.png, b.tif and c.jpg with only a and c checked, images holds those
            // two absolute paths.
            images = (String[]) list.toArray(new String[0]);
        }

        String[] array = images;
        int length = array.length;

        for (int i = 0; i < length; i++)
        {
            String image_name = array[i];
            // le immagini di tipo TIFF NON vengono aperte dentro l'immagine
            String image_filename = image_name;
            // The extension is whatever follows the last dot of the full path, lower-cased, so
            // SCAN.TIF gives tif; a path with no dot, or ending in a dot, skips the launch check.
            int lastIndexOf = image_filename.lastIndexOf(".");

            if (lastIndexOf != -1)
            {
                if (lastIndexOf + 1 < image_filename.length())
                {
                    String extension = image_filename.substring(lastIndexOf + 1).toLowerCase();

                    if (extension.equals("tiff") || extension.equals("tif") || extension.equals("pdf")
                            || extension.equals("doc"))
                    {
                        // Program.launch opens the file in the system's associated application and
                        // returns false when it cannot; only a successful launch skips the shell
                        // view.
                        if (Program.launch(image_filename))
                        {
                            continue;
                        }
                    }
                }
            }

            // Sets the title that the new shell copies below.
            setText("Visualizzazione immagine");

            Shell parent = getParent();
            // A new shell for each image; the field now points to this one.
            imageShell = new Shell(parent, VideoBuilder.getToolStyle() | SWT.CLOSE | SWT.APPLICATION_MODAL);
            imageShell.setText(getText());

            GridLayout shellLayout = new GridLayout(1, false);
            imageShell.setLayout(shellLayout);

            try
            {
                File file = new File(image_name);

                // Missing paths and directories fail with the localized not-found message,
                // formatted with the path.
                if (!file.exists() || file.isDirectory())
                {
                    throw new VideoException(ExceptionType.ERROR,
                            String.format(Messages.getString("default.error.filenotfound"), image_name), null);
                }
                else
                {
                    Image image = VideoBuilder.loadImage(imageShell.getDisplay(), file.toURI().toURL(), image_name);
                    int height = image.getBounds().height;
                    int width = image.getBounds().width;
                    // Adds the frame size (bounds minus client area) so the client area matches
                    // the image. Example: a 640x480 image in a shell whose bounds exceed its
                    // client area by 16 by 39 pixels gives a 656x519 shell.
                    height += imageShell.getBounds().height - imageShell.getClientArea().height;
                    width += imageShell.getBounds().width - imageShell.getClientArea().width;
                    imageShell.setSize(width, height);
                    // The image is painted as the shell background rather than in a child control;
                    // INHERIT_DEFAULT lets children take the same background.
                    imageShell.setBackgroundImage(image);
                    imageShell.setBackgroundMode(SWT.INHERIT_DEFAULT);

                    // The right-click save menu is added only on clients whose type is not WEB.
                    if (IntViewEnviroment.CLIENT_TYPE != IntViewClientType.WEB)
                    {
                        imageShell.addListener(SWT.MouseDown, new Listener()
                        {
                            public void handleEvent(Event event)
                            {
                                // Only mouse button 3, usually the right button, opens the menu.
                                if (event.button != 3)
                                {
                                    return;
                                }

                                // A fresh popup menu is built on every right click.
                                Menu menu = new Menu(imageShell, SWT.POP_UP);
                                MenuItem saveItem = VideoBuilder.buildMItem(menu, SWT.PUSH,
                                        Messages.getString("text.video.saveimg"), null, 0);
                                saveItem.addListener(SWT.Selection, new Listener()
                                {
                                    public void handleEvent(Event event)
                                    {
                                        CustImageSaver saver = new CustImageSaver(imageShell);
                                        // Saves the file on screen, captured from the enclosing
                                        // block; the saver is parented to the current imageShell.
                                        saver.saveImg(file);
                                    }
                                });
                                // The two-element array from getControlPosition gives the menu's
                                // x, then y.
                                int[] pos = VideoBuilder.getControlPosition(imageShell);
                                menu.setLocation(pos[0], pos[1]);
                                menu.setVisible(true);
                            }
                        });
                    }
                }
            }
            catch (IntViewException ive)
            {
                // IntViewException instances pass through unchanged; any other exception, such as
                // a MalformedURLException from toURL, is wrapped with the generic image-view
                // message and kept as the cause.
                throw ive;
            }
            catch (Exception e)
            {
                throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.imgview"), e);
            }

            // Opening and waiting here means each image shell must be closed before the next file
            // is handled.
            imageShell.open();

            Display display = parent.getDisplay();

            while (!imageShell.isDisposed())
            {
                if (!display.readAndDispatch())
                {
                    display.sleep();
                }
            }
        }

        return true;
    }

    /**
     * Standalone form of the picker built inline in open: blocks in its own event loop and returns
     * the checked absolute paths in table order, or an empty array when the shell is closed
     * without confirming.
     */
    private String[] chooseFiles(File[] files, Shell parent)
    {
        final List list = new ArrayList();
        setText("Scelta immagine");
        final Shell shell = new Shell(parent, VideoBuilder.getToolStyle() | SWT.CLOSE | SWT.APPLICATION_MODAL);
        shell.setText(getText());
        shell.setLayout(new GridLayout(1, false));

        final Table table = new Table(shell, SWT.MULTI | SWT.CHECK | SWT.V_SCROLL);
        TableItem ti;

        for (File file : files)
        {
            ti = new TableItem(table, SWT.NONE);
            ti.setText(file.getName());
            ti.setData(file.getAbsolutePath());
        }

        GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, false);
        gd_table.heightHint = 200;
        table.setLayoutData(gd_table);

        Button button = new Button(shell, SWT.PUSH);
        button.setText("Conferma selezione");

        button.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                TableItem[] allItems = table.getItems();
                TableItem[] array = allItems;
                int max = allItems.length;
                TableItem ti = null;

                for (int i = 0; i < max; i++)
                {
                    ti = array[i];

                    if (ti.getChecked())
                    {
                        list.add((String) ti.getData());
                    }
                }

                shell.dispose();
            }
        });

        shell.pack();
        shell.open();

        Display display = parent.getDisplay();

        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }

        return (String[]) list.toArray(new String[0]);
    }

    /**
     * Returns true only for a tiff, tif, pdf or doc extension, in any case, whose system launch
     * succeeds; paths with no dot, ending in a dot or with another extension return false without
     * launching.
     */
    @SuppressWarnings("unused")
    private static boolean launchDocument(String image_name)
    {
        // le immagini di tipo TIFF NON vengono aperte dentro l'immagine
        String image_filename = image_name;
        int lastIndexOf = image_filename.lastIndexOf(".");

        if (lastIndexOf == -1)
        {
            return false;
        }

        if (lastIndexOf + 1 >= image_filename.length())
        {
            return false;
        }

        String extension = image_filename.substring(lastIndexOf + 1).toLowerCase();

        if (extension.equals("tiff") || extension.equals("tif") || extension.equals("pdf")
                || extension.equals("doc"))
        {
            return Program.launch(image_filename);
        }

        return false;
    }

    /**
     * Loads one image into imageShell and attaches the right-click save menu, with the same checks
     * and exceptions as the loop in open; imageShell must already exist, and the shell is not
     * opened or waited on here.
     */
    @SuppressWarnings("unused")
    private void showImage(String image_name) throws IntViewException
    {
        GridLayout shellLayout = new GridLayout(1, false);
        imageShell.setLayout(shellLayout);

        try
        {
            File file = new File(image_name);

            if (!file.exists() || file.isDirectory())
            {
                throw new VideoException(ExceptionType.ERROR,
                        String.format(Messages.getString("default.error.filenotfound"), image_name), null);
            }
            else
            {
                Image image = VideoBuilder.loadImage(imageShell.getDisplay(), file.toURI().toURL(), image_name);
                int height = image.getBounds().height;
                int width = image.getBounds().width;
                height += imageShell.getBounds().height - imageShell.getClientArea().height;
                width += imageShell.getBounds().width - imageShell.getClientArea().width;
                imageShell.setSize(width, height);
                imageShell.setBackgroundImage(image);
                imageShell.setBackgroundMode(SWT.INHERIT_DEFAULT);

                if (IntViewEnviroment.CLIENT_TYPE != IntViewClientType.WEB)
                {
                    imageShell.addListener(SWT.MouseDown, new Listener()
                    {
                        public void handleEvent(Event event)
                        {
                            if (event.button != 3)
                            {
                                return;
                            }

                            Menu menu = new Menu(imageShell, SWT.POP_UP);
                            MenuItem saveItem = VideoBuilder.buildMItem(menu, SWT.PUSH,
                                    Messages.getString("text.video.saveimg"), null, 0);
                            saveItem.addListener(SWT.Selection, new Listener()
                            {
                                public void handleEvent(Event event)
                                {
                                    CustImageSaver saver = new CustImageSaver(imageShell);
                                    saver.saveImg(file);
                                }
                            });
                            int[] pos = VideoBuilder.getControlPosition(imageShell);
                            menu.setLocation(pos[0], pos[1]);
                            menu.setVisible(true);
                        }
                    });
                }
            }
        }
        catch (IntViewException ive)
        {
            throw ive;
        }
        catch (Exception e)
        {
            throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.imgview"), e);
        }
    }

    /**
     * Hands the file to a CustImageSaver parented to the current imageShell.
     */
    private void saveImage(final File file)
    {
        CustImageSaver saver = new CustImageSaver(imageShell);
        saver.saveImg(file);
    }

    /**
     * On garbage collection, disposes the last viewer shell if it is still open, then runs the
     * superclass finalizer.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if (!imageShell.isDisposed())
        {
            imageShell.dispose();
        }
        super.finalize();
    }
}
