/*
 * Builds and drives an SWT panel where the user picks how many sessions (1 to 5) to configure. For
 * each shown session row, the user chooses whether it has a background color, which color, and
 * whether a gradient is used. The panel is rebuilt from scratch whenever the session count
 * changes: disposeUI destroys the canvas and clears the row widget fields, getUI creates the
 * header plus as many rows as selectedIndx, and loadData copies stored colors and gradient flags
 * from the props array into the new rows. saveData goes the other way, writing each row's color,
 * gradient flag and the chosen count into all five MultiSessProperty entries. The props array is
 * indexed 0 to 4 directly, so it must hold at least five elements.
 */
package com.pelladex.intview.properties;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Listens to the session-count combo itself; each row's widgets get their own anonymous listeners
 * inside getUI.
 */
public class MultiSessPropertyGUI implements SelectionListener,VideoGUI
{
    /**
     * Settings for sessions 1 to 5 at indices 0 to 4; read by loadData and overwritten by
     * saveData, and only props[0] supplies the starting session count.
     */
    private MultiSessProperty[] props=null;
    
    private Combo combo=null;
    /**
     * Row widget fields numbered N belong to session N; rows above selectedIndx stay null, and the
     * null checks in loadData and saveData rely on that to tell which rows exist.
     */
    private Button bBckEnabled1=null;
    private Button bBckEnabled2=null;
    private Button bBckEnabled3=null;
    private Button bBckEnabled4=null;
    private Button bBckEnabled5=null;
    private Canvas bBckExample1=null;
    private Canvas bBckExample2=null;
    private Canvas bBckExample3=null;
    private Canvas bBckExample4=null;
    private Canvas bBckExample5=null;
    private Button bBckChoice1=null;
    private Button bBckChoice2=null;
    private Button bBckChoice3=null;
    private Button bBckChoice4=null;
    private Button bBckChoice5=null;
    private Button bEnableGradient1=null;
    private Button bEnableGradient2=null;
    private Button bEnableGradient3=null;
    private Button bEnableGradient4=null;
    private Button bEnableGradient5=null;
    /**
     * Colors currently shown per row, set either from props in loadData or from a color dialog
     * pick, and read by saveData only when that row's choice button is enabled.
     */
    private Color bckCol1=null;
    private Color bckCol2=null;
    private Color bckCol3=null;
    private Color bckCol4=null;
    private Color bckCol5=null;
    
    /**
     * Session count to build, 1-based, so the matching combo index is selectedIndx - 1; the
     * initial 1 is replaced in the constructor.
     */
    private int selectedIndx=1;

    /**
     * Root of everything getUI creates; disposing it also disposes the combo and every row widget.
     */
    private Canvas cVideoProps=null;
    /**
     * Parent remembered from the latest getUI call so the panel can be rebuilt in place.
     */
    private Composite cMain=null;
    /**
     * True until the first getUI call starts the initial rebuild; cleared before that rebuild so
     * the nested getUI does not start another.
     */
    private boolean primogiro=true;

    /**
     * Takes the session count from the first entry; for example getNumSess() returning 3 makes the
     * first build show rows 1 to 3.
     */
    public MultiSessPropertyGUI(MultiSessProperty[] props)
    {
        this.props=props;
        selectedIndx=props[0].getNumSess();
    }

    /**
     * Builds a five-column grid: a header of a label plus the combo spanning four columns, then
     * one row per session of label, enable checkbox, 30x30 color sample, choice button and
     * gradient checkbox. Every row widget starts disabled and loadData later enables them from
     * stored data. On the first call the returned cVideoProps is the rebuilt canvas, because
     * cambioTendina reassigns the field before this call returns.
     */
    @Override
    public Composite getUI(Composite parent)
    {
        cMain=parent;
        cVideoProps = new Canvas(parent, SWT.NONE);
        GridData gd=new GridData(GridData.FILL_BOTH);
        // Keeps the panel at least 300 pixels tall when the parent lays it out.
        gd.minimumHeight=300;
        cVideoProps.setLayoutData(gd);
        GridLayout layout=new GridLayout(5, false);
        cVideoProps.setLayout(layout);
        
        Label l=new Label(cVideoProps, SWT.NONE);
        l.setText(Messages.getString("text.properties.numsess"));
        
        // Item i holds the text of i+1, so selection index plus one equals the session count.
        int maxsess=5;
        String[] des=new String[maxsess];
        for (int i=1;i<=maxsess;i++)
        {
            des[i-1]=i+"";
        }
        combo = new Combo(cVideoProps, SWT.READ_ONLY);
        combo.setItems(des);
        combo.addSelectionListener(this);
        gd=new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan=4;
        gd.grabExcessHorizontalSpace=true;
        combo.setLayoutData(gd);
        
        l=new Label(cVideoProps, SWT.NONE);
        l.setText(Messages.getString("text.properties.bkcolor"));
        // The row for session 1 is built on every call, whatever selectedIndx is.
        bBckEnabled1=new Button(cVideoProps, SWT.CHECK);
        bBckEnabled1.addSelectionListener(new SelectionListener(){
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }

            @Override
            public void widgetSelected(SelectionEvent e)
            {
               // Toggling the checkbox only changes enabled state; saveData later treats a
               // disabled choice button as no color for this row.
               boolean b=bBckEnabled1.getSelection();
               bBckExample1.setEnabled(b);
               bBckChoice1.setEnabled(b);
               bEnableGradient1.setEnabled(b);
            }}); 
        bBckExample1=new Canvas(cVideoProps,SWT.NONE);
        gd=new GridData();
        gd.widthHint=30;
        gd.heightHint=30;
        bBckExample1.setLayoutData(gd);
        bBckChoice1=new Button(cVideoProps,SWT.PUSH);
        bBckChoice1.setText(Messages.getString("text.properties.colorchoice"));
        bBckChoice1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        bBckChoice1.addSelectionListener(new SelectionListener(){
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                ColorDialog cd=new ColorDialog(cVideoProps.getShell());
                // open blocks until the dialog closes and returns null on cancel, leaving the
                // previous color and sample untouched.
                RGB col=cd.open();
                if (col!=null)
                {
                    // Kept in bckCol1 so saveData can read the pick; nothing reaches props until
                    // saveData runs.
                    bckCol1=new Color(cVideoProps.getShell().getDisplay(),col);
                    bBckExample1.setBackground(bckCol1);
                }
            }});
        bEnableGradient1=new Button(cVideoProps, SWT.CHECK);
        bEnableGradient1.setText(Messages.getString("text.properties.colorgradient"));
        
        // Even the enable checkbox starts disabled, so nothing in the row is editable until
        // loadData runs with a combo selection.
        bBckEnabled1.setEnabled(false);
        bBckExample1.setEnabled(false);
        bBckChoice1.setEnabled(false);
        bEnableGradient1.setEnabled(false);
        
        // Rows 2 to 5 are built only while selectedIndx exceeds the previous row number; for
        // example selectedIndx 3 builds rows 2 and 3 and leaves the row 4 and 5 fields null.
        if (selectedIndx>1)
        {
            l=new Label(cVideoProps, SWT.NONE);
            l.setText(Messages.getString("text.properties.bkcolor"));
            bBckEnabled2=new Button(cVideoProps, SWT.CHECK);
            bBckEnabled2.addSelectionListener(new SelectionListener(){
                @Override
                public void widgetDefaultSelected(SelectionEvent e)
                {
                }

                @Override
                public void widgetSelected(SelectionEvent e)
                {
                   boolean b=bBckEnabled2.getSelection();
                   bBckExample2.setEnabled(b);
                   bBckChoice2.setEnabled(b);
                   bEnableGradient2.setEnabled(b);
                }}); 
            bBckExample2=new Canvas(cVideoProps,SWT.NONE); 
            gd=new GridData();
            gd.widthHint=30;
            gd.heightHint=30;
            bBckExample2.setLayoutData(gd);
            bBckChoice2=new Button(cVideoProps,SWT.PUSH);
            bBckChoice2.setText(Messages.getString("text.properties.colorchoice"));
            bBckChoice2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            bBckChoice2.addSelectionListener(new SelectionListener(){
                @Override
                public void widgetDefaultSelected(SelectionEvent e)
                {
                }
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    ColorDialog cd=new ColorDialog(cVideoProps.getShell());
                    RGB col=cd.open();
                    if (col!=null)
                    {
                        bckCol2=new Color(cVideoProps.getShell().getDisplay(),col);
                        bBckExample2.setBackground(bckCol2);
                    }
                }});

            bEnableGradient2=new Button(cVideoProps, SWT.CHECK);
            bEnableGradient2.setText(Messages.getString("text.properties.colorgradient"));
            bBckEnabled2.setEnabled(false);
            bBckExample2.setEnabled(false);
            bBckChoice2.setEnabled(false);
            bEnableGradient2.setEnabled(false);
        }
        // Same layout and listeners as row 2, bound to the third-row fields and bckCol3.
        if (selectedIndx>2)
        {
            l=new Label(cVideoProps, SWT.NONE);
            l.setText(Messages.getString("text.properties.bkcolor"));
            bBckEnabled3=new Button(cVideoProps, SWT.CHECK);
            bBckEnabled3.addSelectionListener(new SelectionListener(){
                @Override
                public void widgetDefaultSelected(SelectionEvent e)
                {
                }

                @Override
                public void widgetSelected(SelectionEvent e)
                {
                   boolean b=bBckEnabled3.getSelection();
                   bBckExample3.setEnabled(b);
                   bBckChoice3.setEnabled(b);
                   bEnableGradient3.setEnabled(b);
                }}); 
            bBckExample3=new Canvas(cVideoProps,SWT.NONE); 
            gd=new GridData();
            gd.widthHint=30;
            gd.heightHint=30;
            bBckExample3.setLayoutData(gd);
            bBckChoice3=new Button(cVideoProps,SWT.PUSH);
            bBckChoice3.setText(Messages.getString("text.properties.colorchoice"));
            bBckChoice3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            bBckChoice3.addSelectionListener(new SelectionListener(){
                @Override
                public void widgetDefaultSelected(SelectionEvent e)
                {
                }
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    ColorDialog cd=new ColorDialog(cVideoProps.getShell());
                    RGB col=cd.open();
                    if (col!=null)
                    {
                        bckCol3=new Color(cVideoProps.getShell().getDisplay(),col);
                        bBckExample3.setBackground(bckCol3);
                    }
                }});

            bEnableGradient3=new Button(cVideoProps, SWT.CHECK);
            bEnableGradient3.setText(Messages.getString("text.properties.colorgradient"));
            bBckEnabled3.setEnabled(false);
            bBckExample3.setEnabled(false);
            bBckChoice3.setEnabled(false);
            bEnableGradient3.setEnabled(false);
        }
        // Same layout and listeners as row 2, bound to the fourth-row fields and bckCol4.
        if (selectedIndx>3)
        {
            l=new Label(cVideoProps, SWT.NONE);
            l.setText(Messages.getString("text.properties.bkcolor"));
            bBckEnabled4=new Button(cVideoProps, SWT.CHECK);
            bBckEnabled4.addSelectionListener(new SelectionListener(){
                @Override
                public void widgetDefaultSelected(SelectionEvent e)
                {
                }

                @Override
                public void widgetSelected(SelectionEvent e)
                {
                   boolean b=bBckEnabled4.getSelection();
                   bBckExample4.setEnabled(b);
                   bBckChoice4.setEnabled(b);
                   bEnableGradient4.setEnabled(b);
                }}); 
            bBckExample4=new Canvas(cVideoProps,SWT.NONE); 
            gd=new GridData();
            gd.widthHint=30;
            gd.heightHint=30;
            bBckExample4.setLayoutData(gd);
            bBckChoice4=new Button(cVideoProps,SWT.PUSH);
            bBckChoice4.setText(Messages.getString("text.properties.colorchoice"));
            bBckChoice4.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            bBckChoice4.addSelectionListener(new SelectionListener(){
                @Override
                public void widgetDefaultSelected(SelectionEvent e)
                {
                }
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    ColorDialog cd=new ColorDialog(cVideoProps.getShell());
                    RGB col=cd.open();
                    if (col!=null)
                    {
                        bckCol4=new Color(cVideoProps.getShell().getDisplay(),col);
                        bBckExample4.setBackground(bckCol4);
                    }
                }});

            bEnableGradient4=new Button(cVideoProps, SWT.CHECK);
            bEnableGradient4.setText(Messages.getString("text.properties.colorgradient"));
            bBckEnabled4.setEnabled(false);
            bBckExample4.setEnabled(false);
            bBckChoice4.setEnabled(false);
            bEnableGradient4.setEnabled(false);
        }
        // Built only when the maximum count of 5 is selected.
        if (selectedIndx>4)
        {
            l=new Label(cVideoProps, SWT.NONE);
            l.setText(Messages.getString("text.properties.bkcolor"));
            bBckEnabled5=new Button(cVideoProps, SWT.CHECK);
            bBckEnabled5.addSelectionListener(new SelectionListener(){
                @Override
                public void widgetDefaultSelected(SelectionEvent e)
                {
                }

                @Override
                public void widgetSelected(SelectionEvent e)
                {
                   boolean b=bBckEnabled5.getSelection();
                   bBckExample5.setEnabled(b);
                   bBckChoice5.setEnabled(b);
                   bEnableGradient5.setEnabled(b);
                }}); 
            bBckExample5=new Canvas(cVideoProps,SWT.NONE); 
            gd=new GridData();
            gd.widthHint=30;
            gd.heightHint=30;
            bBckExample5.setLayoutData(gd);
            bBckChoice5=new Button(cVideoProps,SWT.PUSH);
            bBckChoice5.setText(Messages.getString("text.properties.colorchoice"));
            bBckChoice5.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            bBckChoice5.addSelectionListener(new SelectionListener(){
                @Override
                public void widgetDefaultSelected(SelectionEvent e)
                {
                }
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    ColorDialog cd=new ColorDialog(cVideoProps.getShell());
                    RGB col=cd.open();
                    if (col!=null)
                    {
                        bckCol5=new Color(cVideoProps.getShell().getDisplay(),col);
                        bBckExample5.setBackground(bckCol5);
                    }
                }});

            bEnableGradient5=new Button(cVideoProps, SWT.CHECK);
            bEnableGradient5.setText(Messages.getString("text.properties.colorgradient"));
            bBckEnabled5.setEnabled(false);
            bBckExample5.setEnabled(false);
            bBckChoice5.setEnabled(false);
            bEnableGradient5.setEnabled(false);
        }
        
        try
        {
            // on the first build, rebuild once with the stored session count selected and its data loaded
            if (primogiro)
            {  
                // Cleared before the call because cambioTendina calls getUI again; leaving it true
                // would recurse without end.
                primogiro=false;
                cambioTendina();
            }
        } catch (Exception ex) {
            // Errors from the initial rebuild are shown in a dialog instead of being thrown to the
            // caller.
            showErrMsgBox(ex);
        }            
                
        return cVideoProps;
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    /**
     * Handles a combo change; for example picking the item "4" (index 3) sets selectedIndx to 4,
     * rebuilds with rows 1 to 4, then refills those rows from props.
     */
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        try
        {
            selectedIndx=combo.getSelectionIndex()+1;
            
            disposeUI();
            getUI(cMain);
            cMain.layout(true);

            // The combo that raised this event was disposed with the old canvas, so the new one
            // created by getUI has no selection until this line.
            combo.select(selectedIndx-1);
            
            // loadData rereads every color from props, so picks made since the last saveData are
            // replaced by the stored values.
            loadData();
            
        } catch (Exception ex) {
            showErrMsgBox(ex);
        }   
    }
    
    /**
     * Rebuilds the panel for the current selectedIndx instead of reading the combo; the first
     * getUI call uses it to select the stored count and load data. Unlike widgetSelected, it loads
     * data before laying out the parent.
     */
    public void cambioTendina()
    {
        disposeUI();
        getUI(cMain);
        
        combo.select(selectedIndx-1);
        loadData();
        cMain.layout(true);
    } 

    /**
     * Copies stored settings into whichever rows exist. It returns early when the combo has no
     * selection, which happens when selectedIndx lies outside 1 to 5 and select(selectedIndx-1)
     * therefore chooses no item.
     */
    private void loadData()
    {
        int index=combo.getSelectionIndex();
        if (index<0)
            return;
       
        // All five colors are read even for rows not shown, so props must have five entries.
        bckCol1=props[0].getBackgroundColor();
        bckCol2=props[1].getBackgroundColor();
        bckCol3=props[2].getBackgroundColor();
        bckCol4=props[3].getBackgroundColor();
        bckCol5=props[4].getBackgroundColor();

        // The null check skips rows not built for the current count.
        if (bBckEnabled1!=null && bBckChoice1!=null)
        {
            // A stored non-null color means the row is on; the checkbox mirrors that and is made
            // editable.
            bBckEnabled1.setSelection(bckCol1!=null);
            bBckEnabled1.setEnabled(true);
            // The gradient checkbox is enabled whether or not a color is stored.
            bEnableGradient1.setEnabled(true);
            bEnableGradient1.setSelection(props[0].isEnableGradient());
            
            if (bckCol1!=null)
            {
                bBckExample1.setEnabled(true);
                bBckExample1.setBackground(bckCol1);
                
                bBckChoice1.setEnabled(true);
            }
            else
            {
                bBckExample1.setEnabled(false);
                // With no color the sample takes the shell background, so it appears empty.
                bBckExample1.setBackground(cVideoProps.getShell().getBackground());
                
                // A disabled choice button here makes saveData write null for this row unless the
                // user ticks the checkbox first.
                bBckChoice1.setEnabled(false);
            }
        }
        if (bBckEnabled2!=null && bBckChoice2!=null)
        {
            bBckEnabled2.setSelection(bckCol2!=null);
            bBckEnabled2.setEnabled(true);
            bEnableGradient2.setEnabled(true);
            bEnableGradient2.setSelection(props[1].isEnableGradient());
            
            if (bckCol2!=null)
            {
                bBckExample2.setEnabled(true);
                bBckExample2.setBackground(bckCol2);
                
                bBckChoice2.setEnabled(true);
            }
            else
            {
                bBckExample2.setEnabled(false);
                bBckExample2.setBackground(cVideoProps.getShell().getBackground());
                
                bBckChoice2.setEnabled(false);
            }
        }
        if (bBckEnabled3!=null && bBckChoice3!=null)
        {
            bBckEnabled3.setSelection(bckCol3!=null);
            bBckEnabled3.setEnabled(true);
            bEnableGradient3.setEnabled(true);
            bEnableGradient3.setSelection(props[2].isEnableGradient());
            
            if (bckCol3!=null)
            {
                bBckExample3.setEnabled(true);
                bBckExample3.setBackground(bckCol3);
                
                bBckChoice3.setEnabled(true);
            }
            else
            {
                bBckExample3.setEnabled(false);
                bBckExample3.setBackground(cVideoProps.getShell().getBackground());
                
                bBckChoice3.setEnabled(false);
            }
        }
        if (bBckEnabled4!=null && bBckChoice4!=null)
        {
            bBckEnabled4.setSelection(bckCol4!=null);
            bBckEnabled4.setEnabled(true);
            bEnableGradient4.setEnabled(true);
            bEnableGradient4.setSelection(props[3].isEnableGradient());
            
            if (bckCol4!=null)
            {
                bBckExample4.setEnabled(true);
                bBckExample4.setBackground(bckCol4);
                
                bBckChoice4.setEnabled(true);
            }
            else
            {
                bBckExample4.setEnabled(false);
                bBckExample4.setBackground(cVideoProps.getShell().getBackground());
                
                bBckChoice4.setEnabled(false);
            }
        }
        if (bBckEnabled5!=null && bBckChoice5!=null)
        {
            bBckEnabled5.setSelection(bckCol5!=null);
            bBckEnabled5.setEnabled(true);
            bEnableGradient5.setEnabled(true);
            bEnableGradient5.setSelection(props[4].isEnableGradient());
            
            if (bckCol5!=null)
            {
                bBckExample5.setEnabled(true);
                bBckExample5.setBackground(bckCol5);
                
                bBckChoice5.setEnabled(true);
            }
            else
            {
                bBckExample5.setEnabled(false);
                bBckExample5.setBackground(cVideoProps.getShell().getBackground());
                
                bBckChoice5.setEnabled(false);
            }
        }
    }
    /**
     * Writes panel state into all five props, not only the shown rows. A row's color is kept only
     * if the row exists and its choice button is enabled; otherwise null is written. When the
     * combo has no selection, nothing is written at all.
     */
    @Override
    public void saveData()
    {
        int index=combo.getSelectionIndex();
        if (index<0)
            return;
        
        Color c1=null;
        Color c2=null;
        Color c3=null;
        Color c4=null;
        Color c5=null;

        // The choice button's enabled state, not the checkbox selection, decides; both are changed
        // together by the checkbox listener and by loadData.
        if (bBckEnabled1!=null && bBckChoice1!=null && bBckChoice1.isEnabled())
            c1=bckCol1;
        if (bBckEnabled2!=null && bBckChoice2!=null && bBckChoice2.isEnabled())
            c2=bckCol2;
        if (bBckEnabled3!=null && bBckChoice3!=null && bBckChoice3.isEnabled())
            c3=bckCol3;
        if (bBckEnabled4!=null && bBckChoice4!=null && bBckChoice4.isEnabled())
            c4=bckCol4;
        if (bBckEnabled5!=null && bBckChoice5!=null && bBckChoice5.isEnabled())
            c5=bckCol5;

        props[0].setBackgroundColor(c1);
        props[1].setBackgroundColor(c2);
        props[2].setBackgroundColor(c3);
        props[3].setBackgroundColor(c4);
        props[4].setBackgroundColor(c5);
        
        // Rows that were not built (null checkbox) always get gradient false.
        props[0].setEnableGradient(bEnableGradient1!=null?bEnableGradient1.getSelection():false);
        props[1].setEnableGradient(bEnableGradient2!=null?bEnableGradient2.getSelection():false);
        props[2].setEnableGradient(bEnableGradient3!=null?bEnableGradient3.getSelection():false);
        props[3].setEnableGradient(bEnableGradient4!=null?bEnableGradient4.getSelection():false);
        props[4].setEnableGradient(bEnableGradient5!=null?bEnableGradient5.getSelection():false);
        
        // Every entry receives the same count; for example combo index 2 stores 3 in all five, and
        // the constructor later reads it back from props[0].
        props[0].setNumSess(index+1);
        props[1].setNumSess(index+1);
        props[2].setNumSess(index+1);
        props[3].setNumSess(index+1);
        props[4].setNumSess(index+1);
    }

    /**
     * Parents the error dialog on the shell of the panel canvas, so the canvas must have been
     * created first.
     */
    private void showErrMsgBox(Exception exc)
    {
        IntViewErrorMessage iwem=new IntViewErrorMessage(cVideoProps.getShell());
        iwem.open(exc);
    }

    /**
     * Disposes the panel canvas, which takes the combo and every row widget with it, then nulls
     * the row fields so the null checks treat those rows as absent until getUI recreates them.
     * Nothing happens if the canvas was never built or is already disposed, and any exception
     * during disposal is ignored.
     */
    @Override
    public void disposeUI() 
    {
        try {
            if (cVideoProps!=null && !cVideoProps.isDisposed()) 
            {
                cVideoProps.dispose();
                
                // Without clearing these, a rebuild with fewer rows would leave references to
                // disposed widgets that loadData and saveData would still try to use.
                bBckEnabled1 = null;
                bBckEnabled2 = null;
                bBckEnabled3 = null;
                bBckEnabled4 = null;
                bBckEnabled5 = null;
                bBckExample1 = null;
                bBckExample2 = null;
                bBckExample3 = null;
                bBckExample4 = null;
                bBckExample5 = null;
                bBckChoice1 = null;
                bBckChoice2 = null;
                bBckChoice3 = null;
                bBckChoice4 = null;
                bBckChoice5 = null;
                bEnableGradient1 = null;
                bEnableGradient2 = null;
                bEnableGradient3 = null;
                bEnableGradient4 = null;
                bEnableGradient5 = null;
            }
        } catch (Exception e) {}
    }
}
