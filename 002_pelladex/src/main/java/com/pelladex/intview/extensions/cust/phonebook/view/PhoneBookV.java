/*
 * Builds an SWT phone book panel and fills its tree from data events. buildVideo lays out a
 * five-column grid: a position field, a code field and a search button on the first row, and a
 * tree spanning all five columns below them. The button passes both field values to the PhoneBook
 * model given by setModel. initData clears the tree, and each loadData call appends one top-level
 * row plus child rows for its internals. In CLIENT mode, input is filtered and clicks on a
 * selected row's e-mail or Skype cell open a mailto link or place a Skype call. Errors appear in a
 * modal message box.
 */
package com.pelladex.intview.extensions.cust.phonebook.view;

import com.skype.Skype;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.extensions.cust.phonebook.PhoneBook;
import com.pelladex.intview.extensions.cust.phonebook.data.DataEvent;
import com.pelladex.intview.extensions.cust.phonebook.data.LoadDataInterface;
import com.pelladex.intview.extensions.cust.phonebook.data.PhoneBookRow;
import com.pelladex.intview.extensions.cust.phonebook.exceptions.PhoneBookException;
import com.pelladex.intview.video.IntViewEnviroment;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class PhoneBookV implements LoadDataInterface<PhoneBookRow>, Listener{
    /**
     * Created only in buildVideo, so this and tCod stay null until that method has run.
     */
    Text tPos = null;
    Text tCod = null;
    /**
     * While null, the search button does nothing.
     */
    PhoneBook model = null;
    /**
     * loadData, initData and handleError all use this tree, so buildVideo must run before any of
     * them.
     */
    private Tree tree1 = null;
    
    /**
     * Returns true on success; any exception thrown while building widgets is wrapped in a
     * PhoneBookException of type ERROR.
     */
    public boolean buildVideo(Composite parent) throws PhoneBookException {
        try {
            // Five columns fit the first row exactly (label, text, label, text, button), so the
            // tree starts on a new row.
            parent.setLayout(new GridLayout(5, false));
            
            Label l = new Label(parent, SWT.NONE);
            l.setText("Posizionamento da:");
            
            tPos = new Text(parent, SWT.BORDER);
            GridData gd = new GridData();
            gd.widthHint = 120;
            tPos.setLayoutData(gd);
            // Only CLIENT mode converts inserted text to upper case, whether typed or pasted.
            if(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT){
                tPos.addVerifyListener( new VerifyListener(){
                    public void verifyText(VerifyEvent e) {
                        e.text = e.text.toUpperCase();
                    }
                });
            }
            
            l = new Label(parent, SWT.NONE);
            l.setText("oppure codice:");

            tCod = new Text(parent, SWT.BORDER);
            if(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT){
                tCod.addVerifyListener( new VerifyListener(){
                    public void verifyText(VerifyEvent e) {
                        // Inserted text loses every non-digit, so pasting "12-34" enters "1234".
                        e.text = cleanNumber(e.text);
                    }
                });
            }
            gd = new GridData();
            gd.widthHint = 100;
            tCod.setLayoutData(gd);
            
            Button bFind = new Button( parent, SWT.PUSH );
            bFind.setText("Posizionamento");
            bFind.setToolTipText("Posizionamento per campo");
            
            bFind.addSelectionListener(new SelectionListener(){
                public void widgetDefaultSelected(SelectionEvent event) {}
               
                public void widgetSelected(SelectionEvent event) {
                    if(model!=null){
                        try {
                            // The code is cleaned again here because, outside CLIENT mode, no
                            // verify listener filters the field.
                            model.loadData(tPos.getText(), cleanNumber(tCod.getText()));
                        } catch (Exception e) {
                           // Errors from the model are reported to the user rather than propagated
                           // out of the SWT event loop.
                           handleError(e);
                        } 
                    }
                        
                }
            });
            
            buildTree(parent);
            
            return true;
            
        } catch (Exception e){
            throw new PhoneBookException(ExceptionType.ERROR, "Errore in fase si gestione del video", e);
        }
    }
    
    /**
     * Keeps only the ASCII digits 0 to 9, in their order. For example, "A1 b2" becomes "12", and
     * input with no digits becomes "".
     */
    String cleanNumber(String text){
        char []c = text.toCharArray();
        text = "";
        for (int i = 0; i < c.length; i++){
            if(c[i]>='0' && c[i] <='9')
                text = text + c[i];
        }
        return text;
    }
    
    private void buildTree(Composite parent){
        // SINGLE selection allows at most one selected item, which is why handleEvent reads only
        // ti[0].
        int style = SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL;
        tree1 = new Tree(parent, style);
        tree1.setLinesVisible(true);
        tree1.setHeaderVisible(true);
        GridData gd = new GridData(GridData.FILL_BOTH);
        // Spanning all five columns makes the tree take the full width below the search controls.
        gd.horizontalSpan = 5;
        tree1.setLayoutData(gd);
        // Column order fixes the cell indices used elsewhere: index 6 is the Skype user and index
        // 7 is the e-mail, both in loadData and in handleEvent.
        TreeColumn column = new TreeColumn(tree1, SWT.LEFT);
        column.setText("Codice");
        column.setWidth(150);
        column = new TreeColumn(tree1, SWT.LEFT);
        column.setText("Nome");
        column.setWidth(150);
        column = new TreeColumn(tree1, SWT.LEFT);
        column.setText("Telefono 1");
        column.setWidth(150);
        column = new TreeColumn(tree1, SWT.LEFT);
        column.setText("Telefono 2");
        column.setWidth(150);
        column = new TreeColumn(tree1, SWT.LEFT);
        column.setText("Fax");
        column.setWidth(150);
        column = new TreeColumn(tree1, SWT.LEFT);
        column.setText("Note");
        column.setWidth(100);
        column = new TreeColumn(tree1, SWT.LEFT);
        column.setText("Utente skype");
        column.setWidth(150);
        column = new TreeColumn(tree1, SWT.LEFT);
        column.setText("E-mail");
        column.setWidth(250);
        column = new TreeColumn(tree1, SWT.LEFT);
        column.setText("Localit\u00e0");
        column.setWidth(150);
        column = new TreeColumn(tree1, SWT.LEFT);
        column.setText("Tipo");
        column.setWidth(100);
        
        // Click handling for e-mail and Skype cells is attached only in CLIENT mode.
        if(IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT)
            tree1.addListener(SWT.MouseDown, this);
    }


    public void setModel(PhoneBook model) {
        this.model = model;
    }
    
    /**
     * Each event adds one top-level item, and a null field shows as an empty cell.
     */
    public void loadData(DataEvent<PhoneBookRow> de) {
        TreeItem ti = new TreeItem(tree1, SWT.NONE);
        // Array positions match the ten columns created in buildTree.
        String []v = new String[10];
        
        v[0] = de.getData().getCode()  != null ? de.getData().getCode() : "";
        v[1] = de.getData().getName()  != null ? de.getData().getName() : "";
        v[2] = de.getData().getTel1()  != null ? de.getData().getTel1() : "";
        v[3] = de.getData().getTel2()  != null ? de.getData().getTel2() : "";
        v[4] = de.getData().getFax()   != null ? de.getData().getFax() : "";
        v[5] = de.getData().getNote()  != null ? de.getData().getNote() : "";
        v[6] = de.getData().getSkype() != null ? de.getData().getSkype() : "";
        v[7] = de.getData().getEmail() != null ? de.getData().getEmail() : "";
        v[8] = de.getData().getPlace() != null ? de.getData().getPlace() : "";
        v[9] = de.getData().getType()  != null ? de.getData().getType() : "";
        
        ti.setText(v);
        
        // Internals become child items of the row just added; a null vector adds no children.
        Vector<PhoneBookRow> internals = de.getData().getInternals();
        
        if(internals!=null){
            
            for(PhoneBookRow pbr : internals)
            {
                TreeItem ti1 = new TreeItem(ti, SWT.NONE);
                v = new String[10];
                v[0] = pbr.getCode()  != null ? pbr.getCode() : "";
                v[1] = pbr.getName()  != null ? pbr.getName() : "";
                v[2] = pbr.getTel1()  != null ? pbr.getTel1() : "";
                v[3] = pbr.getTel2()  != null ? pbr.getTel2() : "";
                v[4] = pbr.getFax()   != null ? pbr.getFax() : "";
                v[5] = pbr.getNote()  != null ? pbr.getNote() : "";
                v[6] = pbr.getSkype() != null ? pbr.getSkype() : "";
                v[7] = pbr.getEmail() != null ? pbr.getEmail() : "";
                v[8] = pbr.getPlace() != null ? pbr.getPlace() : "";
                v[9] = pbr.getType()  != null ? pbr.getType() : "";
                ti1.setText(v);
                
                // highlight clickable e-mail and skype cells
                if(!v[7].isEmpty() && v[7].indexOf('@')>=0 )
                    ti1.setForeground(7, tree1.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
                
                // A Skype cell is highlighted whenever it is non-empty, unlike the e-mail cell,
                // which also needs an '@'. Top-level rows are never highlighted.
                if(!v[6].isEmpty())
                    ti1.setForeground(6, tree1.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
            }
            
        }
    }
    
    /**
     * Uses the tree's shell as the dialog parent, so it needs tree1 to exist.
     */
    void handleError(Exception e){
        MessageBox mb = new MessageBox(tree1.getShell(), SWT.OK | SWT.ICON_ERROR);
        mb.setText("Errore!");
        mb.setMessage(e.toString());
        mb.open();
    }

    /**
     * Needs no action after a load, since each row was added as it arrived.
     */
    public void endData(DataEvent<PhoneBookRow> de) {}

    /**
     * Clears earlier results so that a new search does not append to the old rows.
     */
    public void initData(DataEvent<PhoneBookRow> de) {
        tree1.removeAll();
    }

    public void handleEvent(Event event){
        try{
            // Only mouse-down events from a Tree are handled.
            if(!(event.widget instanceof Tree) || event.type != SWT.MouseDown ) return;
            
            Tree t = (Tree)event.widget;
            
            // The target row is the selected item, not one looked up from the click point; the
            // click point is then tested against that item's cell bounds.
            TreeItem[] ti = t.getSelection();
            if(ti.length < 1) return;
            
            // click on the e-mail cell opens the mail client
            Rectangle r = ti[0].getBounds(7);
            
            // If the point falls in the e-mail cell, a value that is empty or lacks '@' ends
            // handling. A valid address launches mail and then falls through to the Skype test
            // below.
            if(r.contains(event.x, event.y)){
                String txt = ti[0].getText(7);
                if(txt.isEmpty() || txt.indexOf('@')<0) return;
                Program.launch("mailto:" + txt);
            }
            
            // click on the skype cell starts a call
            r = ti[0].getBounds(6);
            
            // Clicks outside the Skype cell stop here, including those already handled as e-mail
            // clicks.
            if(!r.contains(event.x, event.y)) return;
            
            String txt = ti[0].getText(6);
            if(!txt.isEmpty()){
                // The cell text is passed unchanged as the Skype user to call.
                Skype.call(txt);
            }
            
        }catch(Exception e){
            // Failures from Program.launch or Skype.call are shown in the error dialog instead of
            // escaping the listener.
            handleError(e);
        }
        
    }
}
