/*
 * Shows a modal SWT dialog for editing document authorizations per user, laid out as an 11-column
 * grid: a "*DEFAULT" row first, then one row per account. Accounts come from the AS400 system when
 * one is given, otherwise from the agent's SQL users. Each row has an enable checkbox, four
 * permission checkboxes (read, insert, modify, delete) each followed by an events button, and a
 * details button; rows are kept in editMap by account. Events buttons open DocsEventEditor for the
 * row's key and operation, and details opens UserAuthDetailEditor and stores the returned edits on
 * the row. The save toolbar item writes every row through the auth manager and then disposes the
 * shell, which ends the event loop in open.
 */
package com.pelladex.intview.extensions.documents.auths;

import com.ibm.as400.access.AS400;
import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.GenericUser;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.commons.as400.AS400UsersUtils;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.enums.DocOperationType;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.extensions.documents.events.DocEventKey;
import com.pelladex.intview.extensions.documents.events.DocsEventEditor;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public class UserAuthEditor extends Dialog implements Listener {
    /**
     * Created in open and disposed by save or finalize; its disposal is what lets open return.
     */
    private Shell shell = null;

    /**
     * When non-null, accounts are read from this AS400 system; when null, they come from the
     * environment agent's SQL users.
     */
    private AS400 system = null;

    private EnvironmentManager envMgr = null;

    /**
     * Grid composite inside the scrolled area that receives every widget; not the same object as
     * the Dialog's own getParent shell.
     */
    private Composite parent = null;

    /**
     * Compared by identity in handleEvent to tell a save request apart from an events button
     * click.
     */
    private ToolItem tiSave = null;

    private ScrolledComposite scrollComposite = null;

    /**
     * Maps each account to its row, built by loadUsers. A repeated account replaces the earlier
     * entry, so only the last row for that account is saved or found.
     */
    private HashMap<String, AttributeRow> editMap = null;

    /**
     * Dati di una riga utente: bottoni a video e autorizzazioni
     */
    private class AttributeRow {
        /**
         * Nine buttons: index 0 is the enable checkbox, 1 to 4 the read, insert, modify and delete
         * checkboxes, 5 to 8 the matching events buttons; the details button is not included.
         */
        private Button[] videoFields = null;
        /**
         * The "*DEFAULT"/"*DEFAULT" authorization as it was loaded. It is null when the account
         * had no authorizations or no default entry, and it is passed as the old value on save.
         */
        private UserAuth oldMainAttrib = null;
        /**
         * Pairs returned by the detail editor, where [i][0] is the old entry and [i][1] the new
         * one, or null to delete; stays null until the details dialog returns a result.
         */
        private UserAuth[][] editedAttribs = null;

        public AttributeRow() {
            super();
        }

        /**
         * @return the videoFields
         */
        public Button[] getVideoFields() {
            return videoFields;
        }
        /**
         * @param videoFields
         *            the videoFields to set
         */
        public void setVideoFields(Button[] videoFields) {
            this.videoFields = videoFields;
        }
        /**
         * @return the oldMainAttrib
         */
        public UserAuth getOldMainAttrib() {
            return oldMainAttrib;
        }
        /**
         * @param oldMainAttrib
         *            the oldMainAttrib to set
         */
        public void setOldMainAttrib(UserAuth oldMainAttrib) {
            this.oldMainAttrib = oldMainAttrib;
        }
        /**
         * @return the editedAttribs
         */
        public UserAuth[][] getEditedAttribs() {
            return editedAttribs;
        }
        /**
         * @param editedAttribs
         *            the editedAttribs to set
         */
        public void setEditedAttribs(UserAuth[][] editedAttribs) {
            this.editedAttribs = editedAttribs;
        }

    }

    /**
     * The system may be null, in which case users are taken from envMgr's agent.
     */
    public UserAuthEditor(Shell shlParent, EnvironmentManager envMgr, AS400 system) {
        super(shlParent);

        this.system = system;
        this.envMgr = envMgr;
    }

    /**
     * Blocks in the SWT event loop until the shell is disposed, then returns true; exceptions from
     * loadUI propagate to the caller.
     */
    public boolean open() throws Exception {
        setText(Messages.getString("text.extensions.documents.autheditor"));

        Shell parent = getParent();
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shell.setText(getText());
        shell.setImage(parent.getImage());

        // Widgets are built before open so the shell is shown already sized to its content.
        loadUI();

        shell.open();
        Display display = parent.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }

        return true;
    }

    /**
     * Carica la UI complessiva
     * 
     * @throws IntViewException
     */
    private void loadUI() throws IntViewException {
        // buildCanvas must run first because it creates parent; the later calls then fill the grid
        // left to right, so their order decides the row placement.
        buildCanvas();
        loadToolBar();
        loadHeader();
        loadUsers();

        // Width follows the content's preferred size while height is fixed at 400 pixels; -1 is
        // SWT.DEFAULT.
        shell.setSize(shell.computeSize(-1, 400));
    }

    /**
     * Carica la toolbar
     */
    private void loadToolBar() {
        ToolBar tb = new ToolBar(parent, SWT.HORIZONTAL);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        // A span of 11 makes the toolbar occupy the whole first grid row.
        gd.horizontalSpan = 11;
        tb.setLayoutData(gd);

        FileSystemFinder fsf = new FileSystemFinder();
        tiSave = new ToolItem(tb, SWT.PUSH);

        tiSave.setToolTipText(Messages.getString("tooltip.extensions.authsave"));
        String imagePath = "resources/savebig.gif";
        URL url = fsf.getURL(imagePath);
        // When the image resource is not found the item gets neither image nor text; only a failed
        // image load falls back to the text label.
        if (url != null) {
            try {
                tiSave.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
            } catch (Exception e) {
                tiSave.setText(Messages.getString("default.save"));
            }
        }

        // The dialog itself handles the event; handleEvent routes it to save.
        tiSave.addListener(SWT.Selection, this);
    }

    /**
     * Carica l' intestazione della videata
     */
    private void loadHeader() {
        // Builds two header rows of 11 cells each. The first is blank, user, authorizations over 8
        // columns, blank; the second holds one caption per column.
        Label l = new Label(parent, SWT.NONE);
        l = new Label(parent, SWT.NONE);

        GridData gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        l.setText(Messages.getString("default.user"));
        l = new Label(parent, SWT.NONE);
        l.setText(Messages.getString("default.autorizations"));
        gd = new GridData();
        gd.horizontalSpan = 8;
        gd.horizontalAlignment = SWT.CENTER;
        l.setLayoutData(gd);

        l = new Label(parent, SWT.NONE);

        // First cell of the second header row, above the account labels.
        l = new Label(parent, SWT.NONE);
        l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
        l.setText(Messages.getString("default.user"));

        l = new Label(parent, SWT.NONE);
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        gd.widthHint = 80;
        l.setLayoutData(gd);
        l.setText(Messages.getString("default.enabled"));

        l = new Label(parent, SWT.NONE);
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        // A span of 2 covers a permission checkbox together with its events button.
        gd.horizontalSpan = 2;
        gd.widthHint = 80;
        l.setLayoutData(gd);
        l.setText(Messages.getString("text.extensions.documents.show"));

        l = new Label(parent, SWT.NONE);
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        gd.horizontalSpan = 2;
        gd.widthHint = 80;
        l.setLayoutData(gd);
        l.setText(Messages.getString(Messages.getString("text.extensions.documents.9")));

        l = new Label(parent, SWT.NONE);
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        gd.horizontalSpan = 2;
        gd.widthHint = 80;
        l.setLayoutData(gd);
        l.setText(Messages.getString("default.modify"));

        l = new Label(parent, SWT.NONE);
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        gd.horizontalSpan = 2;
        gd.widthHint = 80;
        l.setLayoutData(gd);
        l.setText(Messages.getString("default.delete"));

        // Last of the 11 columns, above each row's details button.
        l = new Label(parent, SWT.NONE);
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        gd.widthHint = 80;
        l.setLayoutData(gd);
        l.setText(Messages.getString("default.details"));
    }

    /**
     * Carica gli utenti
     * 
     * @throws IntViewException
     */
    private void loadUsers() throws IntViewException {
        // Recreated on every call, so rows from an earlier load are not kept.
        editMap = new HashMap<String, UserAuthEditor.AttributeRow>();

        GenericUser[] users = null;
        if (system != null)
            users = AS400UsersUtils.getUsers(system);
        else
            users = envMgr.getAgent().getSqlUsers();

        // The "*DEFAULT" row is always added before the real accounts and is handled like any
        // other account.
        loadRow("*DEFAULT");

        for (GenericUser gu : users)
            loadRow(gu.getAccount());
    }

    /**
     * Carica la riga
     * 
     * @param account
     *            utente
     * @throws IntViewException
     */
    private void loadRow(String account) throws IntViewException {
        // Adds exactly 11 widgets in column order, so each call fills one complete grid row.
        Button[] w = new Button[9];
        // A null result means the account has no authorizations, and the row starts unchecked and
        // disabled.
        Vector<UserAuth> uas = envMgr.getAuthMgr().getAuths(account);

        Label l = new Label(parent, SWT.NONE);
        l.setText(account);

        Button enabled = new Button(parent, SWT.CHECK);
        GridData gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        enabled.setLayoutData(gd);
        Button view = new Button(parent, SWT.CHECK);
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        view.setLayoutData(gd);
        Button eView = new Button(parent, SWT.PUSH);
        eView.setText(Messages.getString("default.evt"));
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        eView.setLayoutData(gd);
        Button insert = new Button(parent, SWT.CHECK);
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        insert.setLayoutData(gd);
        Button eInsert = new Button(parent, SWT.PUSH);
        eInsert.setText(Messages.getString("default.evt"));
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        eInsert.setLayoutData(gd);
        Button modify = new Button(parent, SWT.CHECK);
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        modify.setLayoutData(gd);
        Button eModify = new Button(parent, SWT.PUSH);
        eModify.setText(Messages.getString("default.evt"));
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        eModify.setLayoutData(gd);
        Button delete = new Button(parent, SWT.CHECK);
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        delete.setLayoutData(gd);
        Button eDelete = new Button(parent, SWT.PUSH);
        eDelete.setText(Messages.getString("default.evt"));
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        eDelete.setLayoutData(gd);
        Button details = new Button(parent, SWT.PUSH);
        gd = new GridData();
        gd.horizontalAlignment = SWT.CENTER;
        details.setLayoutData(gd);
        details.setText(Messages.getString("default.dtl"));

        UserAuth ua = null;

        // Every control except the enable checkbox is disabled, and the enable checkbox stays
        // unchecked.
        if (uas == null) {
            view.setEnabled(false);
            insert.setEnabled(false);
            modify.setEnabled(false);
            delete.setEnabled(false);
            details.setEnabled(false);
            eView.setEnabled(false);
            eInsert.setEnabled(false);
            eModify.setEnabled(false);
            eDelete.setEnabled(false);
        } else {
            // The checkboxes copy the default entry. Without one, they stay unchecked and
            // oldMainAttrib stays null.
            enabled.setSelection(true);
            ua = envMgr.getAuthMgr().getSpecificAuth(account, "*DEFAULT", "*DEFAULT");
            if (ua != null) {
                view.setSelection(ua.isAuthRead());
                insert.setSelection(ua.isAuthAdd());
                modify.setSelection(ua.isAuthModify());
                delete.setSelection(ua.isAuthDelete());
            }
        }

        // Toggling enable turns all other controls in the row on or off, but keeps their current
        // selections.
        enabled.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                Button b = (Button) event.widget;
                view.setEnabled(b.getSelection());
                insert.setEnabled(b.getSelection());
                modify.setEnabled(b.getSelection());
                delete.setEnabled(b.getSelection());
                details.setEnabled(b.getSelection());
                eView.setEnabled(b.getSelection());
                eInsert.setEnabled(b.getSelection());
                eModify.setEnabled(b.getSelection());
                eDelete.setEnabled(b.getSelection());
            }
        });

        // This index order is relied on by save (indices 0 to 4) and by manageEvent (indices 5 to
        // 8).
        w[0] = enabled;
        w[1] = view;
        w[2] = insert;
        w[3] = modify;
        w[4] = delete;
        w[5] = eView;
        w[6] = eInsert;
        w[7] = eModify;
        w[8] = eDelete;

        AttributeRow ar = new AttributeRow();
        ar.setOldMainAttrib(ua);
        ar.setVideoFields(w);

        editMap.put(account, ar);

        // The details button carries the account string, while the events buttons carry the row,
        // because manageEvent casts the data to AttributeRow.
        details.setData(account);
        eView.setData(ar);
        eInsert.setData(ar);
        eModify.setData(ar);
        eDelete.setData(ar);

        eView.addListener(SWT.Selection, this);
        eInsert.addListener(SWT.Selection, this);
        eModify.addListener(SWT.Selection, this);
        eDelete.addListener(SWT.Selection, this);

        // Passes the row's current edits so a reopened detail dialog continues from them; a null
        // result leaves the earlier edits in place.
        details.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                try {
                    UserAuthDetailEditor uade = new UserAuthDetailEditor(shell, envMgr);
                    String user = (String) event.widget.getData();
                    UserAuth[][] actAuth = uade.open(user, ar.getEditedAttribs());

                    if (actAuth != null)
                        ar.setEditedAttribs(actAuth);

                } catch (Exception e) {
                    // Errors from the detail dialog are shown in a message box and leave the row
                    // unchanged.
                    showErrMsgBox(e);
                }
            }
        });
    }

    /**
     * Costruisce il canvas
     */
    private void buildCanvas() {
        // FillLayout makes the scrolled area fill the whole shell.
        shell.setLayout(new FillLayout());
        scrollComposite = new ScrolledComposite(shell, SWT.BORDER | SWT.V_SCROLL);
        parent = new Composite(scrollComposite, SWT.NONE);

        GridLayout layout = new GridLayout(11, false);
        parent.setLayout(layout);

        scrollComposite.setContent(parent);
        scrollComposite.setExpandVertical(true);
        scrollComposite.setExpandHorizontal(true);

        // On each resize the minimum size is recomputed at the current width. When the rows need
        // more height than the 400-pixel shell gives, a vertical scrollbar appears instead of the
        // content being clipped.
        scrollComposite.addControlListener(new ControlAdapter() {

            /*
             * (non-Javadoc)
             * 
             * @see
             * org.eclipse.swt.events.ControlAdapter#controlResized(org.eclipse.swt.events.ControlEvent)
             */
            @Override
            public void controlResized(ControlEvent e) {
                Rectangle r = scrollComposite.getClientArea();
                scrollComposite.setMinSize(parent.computeSize(r.width, SWT.DEFAULT));
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Disposes the dialog shell if the object is collected while the shell is still open.
        if (!shell.isDisposed())
            shell.dispose();

        super.finalize();
    }

    /**
     * Visualizza il messaggio di errore
     * 
     * @param exerr
     *            errore
     */
    private void showErrMsgBox(Exception exerr) {
        IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
        ivm.open(exerr);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
     */
    @Override
    public void handleEvent(Event event) {
        // Any widget other than the save item that reaches this listener is one of the four events
        // buttons registered in loadRow.
        if (event.widget == tiSave)
            save();
        else
            manageEvent(event.widget);
    }

    /**
     * Gestisce gli eventi
     * 
     * @param butt
     *            bottone di origine
     */
    private void manageEvent(Widget butt) {
        // Finds which events button was clicked by its position in the row's button array and maps
        // it to an operation. The event editor is then opened for the row's key.
        try {
            AttributeRow ar = (AttributeRow) butt.getData();
            DocOperationType dot = null;

            // Starts at 5 because only indices 5 to 8 are events buttons. For example, eModify
            // sits at index 7 and yields MODIFY.
            for (int i = 5; i < ar.getVideoFields().length; i++) {
                if (butt == ar.getVideoFields()[i]) {
                    switch (i) {
                    case 5:
                        dot = DocOperationType.READ;
                        break;
                    case 6:
                        dot = DocOperationType.INSERT;
                        break;
                    case 7:
                        dot = DocOperationType.MODIFY;
                        break;
                    case 8:
                        dot = DocOperationType.DELETE;
                        break;
                    }

                }

                // Stops scanning once the clicked button is found; if none matches, dot stays
                // null.
                if (dot != null)
                    break;
            }

            // The event key comes from the authorization as it was loaded, not from unsaved edits.
            // A row loaded without a default entry uses its account with the default property.
            DocEventKey docKey = null;
            if (ar.getOldMainAttrib() != null)
                docKey = new DocEventKey(ar.getOldMainAttrib().getAuthUser(),
                        ar.getOldMainAttrib().getAuthProp(), ar.getOldMainAttrib().getAuthPropValue());
            else {
                String account = null;
                // Recovers the account by a reverse lookup on row identity, scanning every entry
                // of the map.
                for (String k : editMap.keySet())
                    if (editMap.get(k) == ar)
                        account = k;
                docKey = new DocEventKey(account, "*DEFAULT", "*DEFAULT");
            }

            DocsEventEditor dee = new DocsEventEditor(shell, envMgr);
            // The editor receives the key and the operation chosen above.
            dee.open(docKey, dot);
        } catch (Exception e) {
            showErrMsgBox(e);
        }
    }

    /**
     * Salva le autorizzazioni
     */
    private void save() {
        // Deletes every stored authorization of a row whose enable box is unchecked, ignoring any
        // detail edits for that row. Checked rows get their default entry rebuilt from the four
        // checkboxes, followed by their detail edits.
        try {
            if (editMap == null)
                return;

            Set<String> set = editMap.keySet();

            for (String k : set) {
                AttributeRow ar = editMap.get(k);

                if (ar.getVideoFields()[0].getSelection() == false) {
                    // Authorizations are reloaded from the auth manager here, so this also removes
                    // entries added since the dialog opened.
                    Vector<UserAuth> uas = envMgr.getAuthMgr().getAuths(k);
                    if (uas != null) {
                        for (UserAuth ua : uas)
                            envMgr.getAuthMgr().deleteAuth(ua);
                    }
                } else {
                    UserAuth ua = new UserAuth();
                    ua.setAuthRead(ar.getVideoFields()[1].getSelection());
                    ua.setAuthAdd(ar.getVideoFields()[2].getSelection());
                    ua.setAuthModify(ar.getVideoFields()[3].getSelection());
                    ua.setAuthDelete(ar.getVideoFields()[4].getSelection());
                    ua.setAuthProp("*DEFAULT");
                    ua.setAuthPropValue("*DEFAULT");
                    ua.setAuthUser(k);

                    // The loaded default entry is the old value, null when none was loaded; the
                    // new value always uses "*DEFAULT" for both property and value.
                    envMgr.getAuthMgr().updateAuth(ar.getOldMainAttrib(), ua);

                    // Detail edits are applied after the default entry, one pair at a time.
                    if (ar.getEditedAttribs() != null) {
                        for (int i = 0; i < ar.getEditedAttribs().length; i++) {
                            // A null new value means the old entry is deleted rather than updated.
                            if (ar.getEditedAttribs()[i][1] != null)
                                envMgr.getAuthMgr().updateAuth(ar.getEditedAttribs()[i][0], ar.getEditedAttribs()[i][1]);
                            else
                                envMgr.getAuthMgr().deleteAuth(ar.getEditedAttribs()[i][0]);
                        }
                    }
                }

            }

            // Closing only after every row is written ends open's loop. If any row fails, rows
            // already written stay written and the dialog remains open showing the error.
            shell.dispose();
        } catch (Exception e) {
            showErrMsgBox(e);
        }
    }
}
