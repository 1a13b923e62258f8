/*
 * Reads the JSON text of a QR code entered into a text field, looks up customers whose fiscal code
 * matches it, and lists them in a table; when none match, it offers to create one. open builds the
 * widgets through loadUI and then runs the modal event loop. Pressing Enter in the field resets
 * the view, parses the JSON in verificoDb and hands the rows to aggiornaUI. The parsed JSON stays
 * in qrObj, so the add button can later build the new customer's rows from it in aggiungiCliente.
 * Background threads change widgets only through display.asyncExec.
 */
package com.pelladex.intview.extensions.qrcode;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class QrCodeDialog extends Dialog {
    private Shell shell = null;
    private Display display ;
    /**
     * Runs every query and update; setAgent must be called before the first Enter, or each query
     * fails on a null agent.
     */
    private SqlAgent agent;
    /**
     * Library or schema name put in front of every table name, as curLib + "." + table.
     */
    private String curLib;
    /**
     * JSON object from the last successful verificoDb call; aggiungiCliente reads the customer's
     * data from it, so a customer can be added only after a scan has been parsed.
     */
    private JsonObject qrObj;
    private Table table = null;
    private Label spaceLabel ;
    private Label resultLabel;
    private Label resultLabel3;
    private Button padd ;
    private Composite comp;
    private Text qrText;
    /**
     * Read-only list of mastro prefixes filled by aggiornaUI from recuperoMastro when no customer
     * matches; its selected text is the prefix passed to aggiungiCliente.
     */
    private Combo mastrolist;

    public QrCodeDialog(Shell parent) {
        super(parent);
    }

    public void setAgent(SqlAgent sqlAgent, String lib) {
        agent = sqlAgent;
        this.curLib = lib;
    }

    /**
     * Blocks until the shell is disposed and then returns true in every case; exceptions from
     * loadUI propagate before the shell opens.
     */
    public boolean open() throws IntViewException {
        setText("Leggi QrCode");

        Shell parent = getParent();
        shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.SHELL_TRIM);
        shell.setMinimumSize(new Point(450, 300));
        shell.setSize(290, 254);
        shell.setText(getText());
        shell.setImage(parent.getImage());
        display = parent.getDisplay();
        loadUI() ;
        // pack replaces the size set above with the computed preferred size, still bounded by the
        // 450x300 minimum.
        shell.pack();
        new Label(shell, 0);
        shell.open();

        // Standard SWT modal loop: dispatch pending events, and sleep when none are queued, until
        // the dialog is closed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return true;
    }

    /**
     * Builds a one-column grid: input field, waiting label, no-match label, a three-column row
     * with combo and add button, result label and customer table. Only the field and labels start
     * visible.
     */
    private void loadUI() throws IntViewException {
        GridLayout gl_shell = new GridLayout(1, false) ;
        this.shell.setLayout(gl_shell);

        qrText = new Text(shell, SWT.WRAP) ;
        Color backcolor = new Color(Display.getCurrent(), 240, 240, 240);
        qrText.setBackground(backcolor);
        qrText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        qrText.setText("");
        qrText.setFocus();

        // Only Enter acts; every other key goes into the field as normal typing.
        qrText.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.CR) {
                    // Hides all result widgets and the input field first; each branch below either
                    // shows the field again or leaves it to aggiornaUI.
                    ripristinaUI();
                    // Only truly empty text lands here; whitespace-only text is not empty and
                    // falls through to the shape check.
                    if (qrText.getText().isEmpty()==true) {
                        int style = SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_WARNING;
                        MessageBox messageBox = new MessageBox(shell, style);
                        messageBox.setText("");
                        messageBox.setMessage("Nessun testo recuperato");
                        // doit becomes true only when the user confirms the box with OK.
                        e.doit = messageBox.open() == SWT.OK;
                        qrText.setVisible(true);
                        qrText.setFocus();
                    }
                    else  if (qrText.getText().contains("domFisc") && qrText.getText().contains("}")) {
                        try {
                            List<QrCodeDB> result = verificoDb(qrText.getText());
                            // The row count serves as the mode flag: nonzero shows the table, zero
                            // shows the create-customer controls.
                            aggiornaUI(result.size(), result);
                            // Clears the field so the next code can be entered into an empty
                            // field.
                            qrText.setText("");
                        } catch (Exception ex) {
                            int style = SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR;
                            MessageBox messageBox = new MessageBox(shell, style);
                            messageBox.setText("");
                            messageBox.setMessage("Errore: " + ex.getMessage());
                            e.doit = messageBox.open() == SWT.OK;
                            qrText.setVisible(true);
                            qrText.setFocus();
                            ex.printStackTrace();
                        }
                    }
                    else {
                        int style = SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_WARNING;
                        MessageBox messageBox = new MessageBox(shell, style);
                        messageBox.setText("");
                        messageBox.setMessage("QrCode con contenuto diverso da quello atteso");
                        e.doit = messageBox.open() == SWT.OK;
                        qrText.setVisible(true);
                        qrText.setFocus();
                    }

                }
            }
        });
        spaceLabel = new Label(shell, 0) ;
        spaceLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        spaceLabel.setText("In attesa di lettura..");
        resultLabel = new Label(shell, 0) ;
        // Shared bold font for both result labels.
        Font boldFont = new Font(shell.getDisplay(), new FontData("Segoe UI", 11, SWT.BOLD));
        resultLabel.setFont(boldFont);
        resultLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        // Shown by aggiornaUI only when the lookup returned no rows.
        resultLabel.setText("Non sono stati trovati clienti con questi dati!");
        this.comp = new Composite(shell, 0);
        comp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        GridLayout gl_comp = new GridLayout(3, false) ;
        comp.setLayout(gl_comp);
        Label mastroLabel = new Label(comp, 0) ;
        mastroLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        mastroLabel.setText("Creare cliente con mastro:");
        mastrolist = new  Combo(comp, SWT.READ_ONLY);
        mastrolist.setBounds(60, 130, 160, 25);
        padd = new Button(comp, SWT.PUSH);
        padd.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        padd.setText("Aggiungi Cliente");
        this.resultLabel3 = new Label(shell, 0) ;
        resultLabel3.setFont(boldFont);
        resultLabel3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        resultLabel3.setText("");

        resultLabel.setVisible(false);
        comp.setVisible(false);
        padd.setVisible(false);

        // An empty combo text means no mastro was chosen, so no insert is attempted. A code of 0
        // from aggiungiCliente skips the success message, though failures there arrive as
        // exceptions, not as 0.
        padd.addListener(SWT.Selection, event -> {
            if ( (mastrolist.getText().equals(""))==false) {
                try {
                    int codice = aggiungiCliente(mastrolist.getText());
                    if (codice != 0) {
                        aggiornaUI2(codice);
                    }
                }
                catch (Exception e1) {
                    int style = SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR;
                    MessageBox messageBox = new MessageBox(shell, style);
                    messageBox.setText("");
                    messageBox.setMessage("Errore: " + e1.getMessage());
                    event.doit = messageBox.open() == SWT.OK;
                    e1.printStackTrace();
                }
            }
            else {
                int style = SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_INFORMATION;
                MessageBox messageBox = new MessageBox(shell, style);
                messageBox.setText("");
                messageBox.setMessage("Selezionare un mastro");
                event.doit = messageBox.open() == SWT.OK;
            }
        });

        table = new Table(shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        table.setHeaderVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        table.setBounds(25, 25, 220, 200);
        table.setVisible(false);

        // Columns follow the order aggiornaUI writes: code, name, address, then place with
        // province in brackets.
        String[] titles = {"Cod Cliente", "Ragione Sociale", "Indirizzo", "Luogo"};
        for (String title: titles) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText(title);
            column.setWidth(150);
        }
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal.
    private static String escapeSql(String value) {
        return value.replace("'", "''");
    }

    /**
     * Parses the text with Gson and takes anag.cf as the match key. It selects rows of PIANO02F
     * joined to PIANO01E on PCODIC, keeping only PTIPCO = 1 whose PCODFI equals that value. A
     * missing anag or cf member makes Gson return null, which throws a NullPointerException that
     * the Enter handler reports.
     */
    private List<QrCodeDB> verificoDb(String result) throws IntViewException, SQLException {
        JsonObject obj = new JsonParser().parse(result).getAsJsonObject();
        // Saved before the query runs, so qrObj holds this scan even if the query then fails.
        this.qrObj = obj;
        String piva =  obj.get("anag").getAsJsonObject().get("cf").getAsString();
        String SQL =
                "SELECT P2.PCODIC, P2.PINDIR, P2.PLOCAL, P2.PPRVIN, P2.PRICAL, P2.PCODFI, P2.PPARIV, P1.PTIPCO FROM " + curLib + "." + "PIANO02F as P2 INNER JOIN " + curLib + "." + "PIANO01E AS P1 ON P1.PCODIC = P2.PCODIC WHERE P1.PTIPCO=1 AND PCODFI =  '" + escapeSql(piva) + "'";

        ResultSet rs = null;
        List<QrCodeDB> elenco = new ArrayList<>();
        rs = agent.executeSelect(SQL, false);
        int i = 0;
        while (rs.next()) {
            i++;
            QrCodeDB r = new QrCodeDB();
            // Column positions match the SELECT list: 1 code, 2 address, 3 place, 4 province, 5
            // name, 6 fiscal code, 7 VAT number, 8 type.
            r.setCodice(rs.getInt(1));
            r.setIndirizzo(rs.getString(2));
            r.setLuogo(rs.getString(3));
            r.setProvincia(rs.getString(4));
            r.setNome(rs.getString(5));
            r.setCodfiscale(rs.getString(6));
            r.setPiva(rs.getBigDecimal(7));
            r.setTipo(rs.getInt(8));
            elenco.add(r);
        }
        // Releases the result set through the agent once all rows are read; it is not reached if a
        // read throws.
        agent.closeSelect(rs);
        return elenco;

    }

    /**
     * tipo is the number of matching rows. With two matches the table gets two rows and the input
     * field is shown again for the next scan. With zero matches the mastro list is loaded, the
     * create controls appear and the input field stays hidden until aggiornaUI2 or an error shows
     * it.
     */
    private void aggiornaUI(int tipo, List<QrCodeDB> result){
        this.resultLabel.setVisible(false);
        this.comp.setVisible(false);
        this.padd.setVisible(false);
        this.table.setVisible(false);
        this.spaceLabel.setVisible(false);
        // Retries the update on the UI thread every second until it has completed
        final Thread thread = new Thread(new Runnable() {
            // Cleared by the posted UI runnable, which ends the loop; until then the thread posts
            // a fresh runnable about once per second.
            boolean flag = true;
            @Override
            public void run() {
                while (flag) {
                    display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing first means that if a second runnable was queued before
                            // flag changed, it rebuilds the same rows instead of appending
                            // duplicates.
                            if (table.getItems().length > 0) {
                                table.removeAll();
                            }
                            if (mastrolist.getItemCount() > 0){
                                mastrolist.removeAll();
                            }
                            if(tipo!=0) {
                                for (QrCodeDB element : result) {
                                    TableItem item = new TableItem(table, SWT.NONE);
                                    item.setText(0, "" + element.getCodice());
                                    item.setText(1, element.getNome());
                                    item.setText(2, element.getIndirizzo());
                                    item.setText(3, element.getLuogo() + " (" + element.getProvincia() + ")");
                                }
                                table.setVisible(true);
                                qrText.setVisible(true);
                                qrText.setFocus();
                                flag = false;
                            } else {
                                try {
                                    // Runs on the UI thread, so the database read for the mastro
                                    // list happens there as well.
                                    List<String> listatend= recuperoMastro();
                                    String[] itemsArray = new String[listatend.size()];
                                    itemsArray = listatend.toArray(itemsArray)  ;
                                    mastrolist.setItems(itemsArray);
                                    resultLabel.setVisible(true);
                                    comp.setVisible(true);
                                    padd.setVisible(true);
                                    qrText.setVisible(false);
                                    flag = false;
                                }
                                catch (IntViewException | SQLException e) {
                                    flag = false;
                                    qrText.setVisible(true);
                                    qrText.setFocus();
                                    MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
                                    messageBox.setText("");
                                    messageBox.setMessage("Errore: " + e.getMessage());
                                    messageBox.open();
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Reports the new customer code in the bottom label and gives the input field back for the
     * next scan; the same hide-then-post pattern as aggiornaUI is used.
     */
    private void aggiornaUI2(int codice){
        this.resultLabel.setVisible(false);
        this.comp.setVisible(false);
        this.padd.setVisible(false);
        this.table.setVisible(false);
        this.spaceLabel.setVisible(false);
        // Retries the update on the UI thread every second until it has completed
        final Thread thread = new Thread(new Runnable() {
            boolean flag = true;
            @Override
            public void run() {
                while (flag) {
                    display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            resultLabel3.setText("E' stato creato il cliente con codice: "+codice);
                            flag = false;
                            qrText.setVisible(true);
                            qrText.setFocus();
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Reads the highest PCODIC that starts with the mastro prefix and adds one to make the new
     * code. If the first row of the descending list is 10100045, the new code is 10100046. It then
     * inserts that code into four tables in one transaction. With no existing code under the
     * prefix it throws instead of inventing a first code.
     */
    private int aggiungiCliente(String mastro) throws Exception {
        String SQL =
                "SELECT PCODIC FROM " + curLib + "." + "piano02f WHERE PCODIC like '"+mastro+"%' order by PCODIC desc ";

        ResultSet rs = null;
        List<QrCodeDB> elenco = new ArrayList<>();
        rs = agent.executeSelect(SQL, false);
        int tot = 0;
        int codice = 0 ;
        // next() runs before the tot check, so the loop keeps only the first row of the descending
        // order, which is the largest code.
        while (rs.next() && tot<1) {
            tot++;
            codice = rs.getInt(1);
        }
        agent.closeSelect(rs);
        if (tot ==0) {
            throw new Exception("Nessun cliente trovato con il mastro indicato");
        }
        //Ora aggiungo
        int codnew = codice + 1;
        String ragioneSociale = qrObj.get("anag").getAsJsonObject().get("denom").getAsString();
        // Short name is the first 13 characters plus two dots, escaped after cutting: "ROSSI
        // COSTRUZIONI SRL" becomes "ROSSI COSTRUZ..". Names of 13 characters or fewer keep their
        // full text and still get "..".
        String denom = escapeSql(ragioneSociale.substring(0, Math.min(13, ragioneSociale.length())))+"..";
        BigDecimal zero = new BigDecimal(0);

        // Row for piano02f built from qrObj: address, town and province from anag.domFisc, fiscal
        // code, VAT number, postal code and SDI.cod. All other columns get constants. The numeric
        // values piva and cap go in unquoted through getAsBigDecimal, so a non-numeric value
        // throws before any insert runs.
        final String SQL2 = "INSERT INTO " + curLib + "." + "piano02f " +
                "(PFIL01, PCODIC, PINDIR, PLOCAL, PPRVIN, PRICAL, PCODFI, PPARIV, PTIPRC, PCODAP, PRAGSN, PPERSF, PTRASN, PIMBSN, PLEGSN, PSTATO, PSICON, PCDFOR, PSPEIN, PABIES, PCABES, PSTPRE, " +
                "PEVASI, PINFAX, PSTCOC, PCONVA, PGGTOL, PSPLSN, PASSSN, PGESEM, PBLOCL, PREGPR, PACCPR, PDESFE, PESCFE) " +
                "VALUES ('N', " + codnew + ", '" + escapeSql(qrObj.get("anag").getAsJsonObject().get("domFisc").getAsJsonObject().get("ind").getAsString()) + "', '" +
                "" + escapeSql(qrObj.get("anag").getAsJsonObject().get("domFisc").getAsJsonObject().get("com").getAsString()) + "', '" + escapeSql(qrObj.get("anag").getAsJsonObject().get("domFisc").getAsJsonObject().get("prov").getAsString()) + "', '" +
                "" + denom + "', '" +
                "" + escapeSql(qrObj .get("anag").getAsJsonObject().get("cf").getAsString()) +  "', " +
                "" + qrObj .get("anag").getAsJsonObject().get("piva").getAsBigDecimal() +  ", '" +
                "" + "2" +  "', " +
                "" + qrObj .get("anag").getAsJsonObject().get("domFisc").getAsJsonObject().get("cap").getAsBigDecimal() +  ", '" +
                "" + "S" +  "', '" +
                "" + "N" +  "', '" +
                "" + "N" +  "', '" +
                "" + "N" +  "', '" +
                "" + "N" +  "', " +
                "" + 0 +  ", '" +
                "" + "N" +  "', " +
                "" + zero +  ", " +
                "" + zero +  ", " +
                "" + zero +  ", " +
                "" + zero +  ", '" +
                "" + "N" +  "', '" +
                "" + "N" +  "', '" +
                "" + "N" +  "', '" +
                "" + "N" +  "', '" +
                "" + "N" +  "', " +
                "" + zero +  ", '" +
                "" + "N" +  "', '" +
                "" + "N" +  "', '" +
                "" + "N" +  "', '" +
                "" + "N" +  "', '" +
                "" + "1" +  "', '" +
                "" + "N" +  "', '" +
                "" + escapeSql(qrObj.get("SDI").getAsJsonObject().get("cod").getAsString()) +  "', '" +
                "" + "N" +
                "" + "') ";
        // Row for piano01e with PTIPCO set to 1, which matches the PTIPCO = 1 filter in
        // verificoDb; the short name fills PRAGSO and PRICAL.
        final String SQL3 = "INSERT INTO " + curLib + "." + "piano01e " +
                "(PSCCON, PCODIC, PRAGSO, PCDPAG, PCHKCE, PPRGAG, PNUTEL, PRGDAR, PRGAVE, PRGPDA, PRGPAV, PRICAL, PTIPRC, PCDLIN, PTIPRI, PTIPCO, PPAECO, PDOGSN, " +
                "PSTATO, PBONUS, PAGTEC, PGRIBA, PCOMAG, PFI101, PCIMPU, PCOSAZ, PSETSN, PRGVDA, PRGVAV, PRGPVD, PRGPVA, PCLIRI, PPRZQT, PCLIFA, PRGDA1, PRGAV1, PRGPD1, PRGPA1, PDTCTL, " +
                "PCONOB, PMINFA, PSEPFO, PDTRID, PCASPA, PPERRIT, PPERRID, PATTIV, PDATAT) " +
                "VALUES (1, " + codnew + ", '" + denom + "', '" +
                "" + "000" + "', '" +
                "" + "2" + "', " +
                "" + zero + ", '" +
                "" + "0" + "', " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ", '" +
                "" + denom + "', '" +
                "" + "1" + "', '" +
                "" + "" + "', " +
                "" + "1" + " , " +
                "" + "1" + " , '" +
                "" + "P" + "', '" +
                "" + "N" + "', " +
                "" + 0 + ", '" +
                "" + "N" + "', '" +
                "" + "N" + "', '" +
                "" + "N" + "', '" +
                "" + "" + "', '" +
                "" + "0" + "' , " +
                "" + 0 + ", " +
                "" + zero + ", " +
                "" + "'N', " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ", '" +
                "" + "N" + "', " +
                "" + zero + ", '" +
                "" + "0" + "', " +
                "" + zero + ", '" +
                "" + "N" + "', " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ") ";

        // Row for piano03f carrying the new code, the short name and constant defaults.
        final String SQL4 = "INSERT INTO " + curLib + "." + "piano03f " +
                "(PFIL01, PCODIC, PTIPRC, PCDVE2, PPERSC, PNUMLI, PRICAL, PCOPIE, PBOLFI, PBOLSN, PINCSN, PFIL04, PSTATO, PTELFA, PSTATA, PTMPAP, PDTCRE, PCCGCU, PLDTDP) " +
                "VALUES ('N', " + codnew + ", '" +
                "" + "3" + "', " +
                "" + 0 + ", " +
                "" + zero + ", " +
                "" + 0 + ", '" +
                "" + denom + "', " +
                "" + 1 + ", '" +
                "" + "N" + "', '" +
                "" + "N" + "', '" +
                "" + "N" + "', '" +
                "" + "0" + "', " +
                "" + "0" + ", '" +
                "" + "N" + "', '" +
                "" + "N" + "', " +
                "" + zero + ", " +
                "" + 0 + ", '" +
                "" + "N" + "', " +
                "" + zero + ") ";

        // Row for piano04f carrying the new code, the short name and zero or constant values.
        final String SQL5 = "INSERT INTO " + curLib + "." + "piano04f " +
                "(PCODIC, PTIPRC, PNUINT, PDTINT, PNOME1, PNOME2, PNOME3, PNOMED, PGFISS, PCDVE2, PCDABI, PCDCAB, PRICAL, PCDBAN, PSTATO, PNUMIN, PDATIN, PSCAIN) " +
                "VALUES (" + codnew + ", '" +
                "" + "4" + "', " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + 0 + ", " +
                "" + 0 + ", " +
                "" + 0 + ", " +
                "" + 0 + ", " +
                "" + 0 + ", " +
                "" + 0 + ", " +
                "" + zero + ", " +
                "" + zero + ", '" +
                "" + denom + "', " +
                "" + zero + ", " +
                "" + 0 + ", " +
                "" + zero + ", " +
                "" + zero + ", " +
                "" + zero + ") ";
        // All four inserts commit together or not at all. Once committed, the same scan matches in
        // verificoDb, because that join needs rows in both piano01e and piano02f.
        try {
            agent.openTransaction();
            agent.executeUpdate(SQL3);
            agent.executeUpdate(SQL2);
            agent.executeUpdate(SQL4);
            agent.executeUpdate(SQL5);
            agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
	   	    return codnew;
        } catch (Exception e) {
            // Any failure, including one from the commit, rolls back and rethrows with only the
            // message kept, which the add button shows in an error box.
            this.agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK);
            throw new Exception("Errore: " + e.getMessage());
        }

    }

    /**
     * Reads the five integer columns of the first PARAM02e row as strings, in column order, and
     * drops repeats while keeping the first occurrence: 101, 101, 102, 0, 0 gives "101", "102",
     * "0". A SQL NULL reads as 0 through getInt, and an empty table gives an empty list and so an
     * empty combo.
     */
    private List<String> recuperoMastro() throws IntViewException, SQLException {
        String SQL =
                "SELECT PCLIN1, PCLIN2, PCLIN3, PCLIN4, PCLIN5 FROM " + curLib + "." + "PARAM02e" +
                        " FETCH FIRST 1 ROWS ONLY                                   ";
        ResultSet rs = null;
        List<String> elenco = new ArrayList<>();
        rs = agent.executeSelect(SQL, false);
        while (rs.next()) {
            elenco.add(""+rs.getInt(1));
            elenco.add(""+rs.getInt(2));
            elenco.add(""+rs.getInt(3));
            elenco.add(""+rs.getInt(4));
            elenco.add(""+rs.getInt(5));
        }
        agent.closeSelect(rs);

        List<String> elenco2 = elenco.stream().distinct().collect(Collectors.toList());
        return elenco2;
    }

    /**
     * Runs at every Enter, before validation: it hides every result widget and the input field at
     * once, then clears table rows, combo items and the result text on the UI thread through the
     * same retry-until-done thread pattern.
     */
    private void ripristinaUI(){
        this.resultLabel.setVisible(false);
        this.comp.setVisible(false);
        this.padd.setVisible(false);
        this.table.setVisible(false);
        this.spaceLabel.setVisible(false);
        this.qrText.setVisible(false);

        final Thread thread = new Thread(new Runnable() {
            boolean flag = true;
            @Override
            public void run() {
                while (flag) {
                    display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            if (table.getItems().length > 0) {
                                table.removeAll();
                            }
                            if (mastrolist.getItemCount() > 0){
                                mastrolist.removeAll();
                            }
                            resultLabel3.setText("");
                            flag = false;
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

}
