/*
 * Builds the SWT form for an ASDbExport task and moves its settings between the form and the task.
 * getVideo must run first: it creates the widgets as label and field pairs in two columns and
 * fills them from an existing ASDbExport when one is passed. checkTask then requires the system
 * name, user, password, output table and SQL to be non-empty, showing an error box and focusing
 * the first empty field. getNewTask copies the field values into a new task; prefix, pattern and
 * the append flag may stay empty.
 */
package com.pelladex.intview.schedulesrv.schedule.customtasks;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ScheduleException;
import com.pelladex.intview.schedulesrv.schedule.Task;
import com.pelladex.intview.schedulesrv.schedule.TaskEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public class ASDbExportEditor implements TaskEditor{
	private Text nameField = null;
	private Text userField = null;
	private Text passwordField = null;
	private Text prefixField = null;
	private Text patternField = null;
	private Text tableField = null;
	private Text sqlField = null;
	private Button appendButton = null;
	
	
	@Override
	public Task getNewTask() {
		// Builds a new instance and does not update the task shown by getVideo; each value is
		// copied as typed, without trimming, and line breaks in the SQL are removed only when the
		// task runs.
		ASDbExport tsk = new ASDbExport();

		tsk.setAsName(nameField.getText());
		tsk.setAsUser(userField.getText());
		tsk.setAsPassword(passwordField.getText());
		tsk.setKeyPrefix(prefixField.getText());
		tsk.setKeyPattern(patternField.getText());
		tsk.setOutTableName(tableField.getText());
		tsk.setExtractionSql(sqlField.getText());
		tsk.setAppendToDb(appendButton.getSelection());
		
		return tsk;
	}

	@Override
	public Composite getVideo(Composite cmpParent, Task tskOrigin) {
		Label lblLabel = null;
		
		Canvas canMain = new Canvas(cmpParent, SWT.NONE);
		// With two columns, each label and the widget created after it share a row.
		GridLayout lytMain = new GridLayout(2, false);
		canMain.setLayout(lytMain);
		
		lblLabel = new Label(canMain, SWT.NONE);
		lblLabel.setText("Nome del sistema");
		
		nameField = new Text(canMain, SWT.BORDER);
		GridData grdData = new GridData(GridData.FILL_HORIZONTAL);
		nameField.setLayoutData(grdData);
		
		lblLabel = new Label(canMain, SWT.NONE);
		lblLabel.setText("Nome utente di collegamento");
		
		userField = new Text(canMain, SWT.BORDER);
		// User and password take at most 10 characters each.
		userField.setTextLimit(10);
		grdData = new GridData(GridData.FILL_HORIZONTAL);
		grdData.widthHint = 80;
		userField.setLayoutData(grdData);
		
		lblLabel = new Label(canMain, SWT.NONE);
		lblLabel.setText("Password");
		
		passwordField = new Text(canMain, SWT.BORDER);
		passwordField.setEchoChar('*');
		passwordField.setTextLimit(10);
		grdData.widthHint = 80;
		passwordField.setLayoutData(grdData);
		
		lblLabel = new Label(canMain, SWT.NONE);
		lblLabel.setText("Prefisso campo chiave");
		
		prefixField = new Text(canMain, SWT.BORDER);
		grdData = new GridData(GridData.FILL_HORIZONTAL);
		prefixField.setLayoutData(grdData);
		
		lblLabel = new Label(canMain, SWT.NONE);
		lblLabel.setText("Pattern campo chiave (solo se numerico)");
		
		patternField = new Text(canMain, SWT.BORDER);
		grdData = new GridData(GridData.FILL_HORIZONTAL);
		patternField.setLayoutData(grdData);
		
		lblLabel = new Label(canMain, SWT.NONE);
		lblLabel.setText("Tabella di output");
		
		tableField = new Text(canMain, SWT.BORDER);
		grdData = new GridData(GridData.FILL_HORIZONTAL);
		tableField.setLayoutData(grdData);
		
		// An empty label fills the left cell so that the checkbox lands in the right column.
		new Label(canMain, SWT.NONE);
		
		appendButton = new Button(canMain, SWT.CHECK);
		appendButton.setText("Aggiunta dati a tabella");
		
		lblLabel = new Label(canMain, SWT.NONE);
		lblLabel.setText("Sql di selezione");
		
		// The SQL field takes several lines and scrolls vertically, with a height of 60 pixels.
		sqlField = new Text(canMain, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		grdData = new GridData(GridData.FILL_HORIZONTAL);
		grdData.heightHint = 60;
		sqlField.setLayoutData(grdData);
		
		
	
		//carico i valori del task esistente
		if (tskOrigin != null){
			// A task of any other type leaves every field empty.
			if (tskOrigin instanceof ASDbExport){
				ASDbExport tskLoaded = (ASDbExport)tskOrigin;
				nameField.setText(tskLoaded.getAsName());
				userField.setText(tskLoaded.getAsUser());
				passwordField.setText(tskLoaded.getAsPassword());
				prefixField.setText(tskLoaded.getKeyPrefix());
				patternField.setText(tskLoaded.getKeyPattern());
				tableField.setText(tskLoaded.getOutTableName());
				sqlField.setText(tskLoaded.getExtractionSql());
				appendButton.setSelection(tskLoaded.isAppendToDb());
			}
		}
		
		return canMain;
	}

	@Override
	public String getDescription() {
		return "Esportazione da DB AS400 a DB locale";
	}

	@Override
	public boolean checkTask() {
		MessageBox msgBox = null;
		
		try{
			// The checks run in form order and return at the first empty field, so one call shows
			// at most one message.
			if (nameField.getText().isEmpty()){
				msgBox = new MessageBox(nameField.getShell(), SWT.ICON_ERROR | SWT.OK);
				msgBox.setMessage("Indicare il nome del sistema");
				msgBox.setText("Attenzione!");
				msgBox.open();
				nameField.setFocus();
				return false;
			}
			
			if (userField.getText().isEmpty()){
				msgBox = new MessageBox(userField.getShell(), SWT.ICON_ERROR | SWT.OK);
				msgBox.setMessage("Indicare il nome dell'utente");
				msgBox.setText("Attenzione!");
				msgBox.open();
				userField.setFocus();
				return false;
			}
			
			if (passwordField.getText().isEmpty()){
				msgBox = new MessageBox(passwordField.getShell(), SWT.ICON_ERROR | SWT.OK);
				msgBox.setMessage("Indicare la password dell'utente");
				msgBox.setText("Attenzione!");
				msgBox.open();
				passwordField.setFocus();
				return false;
			}
			
			if (tableField.getText().isEmpty()){
				msgBox = new MessageBox(tableField.getShell(), SWT.ICON_ERROR | SWT.OK);
				msgBox.setMessage("Indicare il nome della tabella di output");
				msgBox.setText("Attenzione!");
				msgBox.open();
				tableField.setFocus();
				return false;
			}
			
			if (sqlField.getText().isEmpty()){
				msgBox = new MessageBox(sqlField.getShell(), SWT.ICON_ERROR | SWT.OK);
				msgBox.setMessage("Indicare l'sql di estrazione");
				msgBox.setText("Attenzione!");
				msgBox.open();
				sqlField.setFocus();
				return false;
			}
		} catch(Exception e){
			// A failure while checking is wrapped in a ScheduleException and thrown through
			// sneakyThrow, because checkTask's signature declares no checked exception.
			throw sneakyThrow(new ScheduleException(ExceptionType.ERROR, "Errore in fase di verifica dei valori del task", e));
		}
		return true;
	}

	//lancia l'eccezione controllata senza doverla dichiarare nella firma
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, so no throws clause is needed there;
		// under erasure the cast checks nothing, so the original ScheduleException itself is
		// thrown. The RuntimeException return type only lets callers write throw sneakyThrow(...)
		// so the compiler sees the branch end.
		throw (T) thrown;
	}

	
}
