/*
 * A modal SWT dialog that edits one AuthUser in place. open builds the shell, loadUI creates the
 * SMTP fields and the Ok/Annulla buttons, initUI copies the user's current values into the fields,
 * and open then runs the event loop until the shell is disposed. Ok runs checkData and, only if
 * every check passes, storeData writes the fields back into the same AuthUser object, sets ok and
 * closes the shell. Annulla just closes it and leaves the object untouched. The returned flag
 * tells the caller whether the object was changed.
 */
package com.pelladex.common.SWTUI;

import com.pelladex.print.auth.AuthUser;
import com.pelladex.print.auth.oauth2.GMailOauthClient;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AuthEditor extends Dialog 
  {
    // oggetto gestito dalla maschera
    private final AuthUser user; 

    // Shell singola della maschera
    private Shell shell;

    /**
     * Set to true only by the Ok handler after storeData has run, so closing the dialog any other
     * way makes open return false.
     */
    private boolean ok = false;

    /**
     * Input widgets created by loadUI; initUI, checkData and storeData all read them, so they hold
     * nothing until open has run.
     */
    Text symbolicName;
    Text sender;
    Text server;
    Button smtpAuth;
    Text username;
    Text oauthUsername;
    Text password;
    Combo encLevel;


    /**
     * The reference is kept, not copied, so a confirmed edit changes the caller's object directly.
     */
    public AuthEditor(Shell shlParent, AuthUser user)
    {
      super(shlParent);
      this.user = user;
    }

    public boolean open()
    {
      this.setText("Gestione parametri autenticazione");

      Shell parent = getParent();

      this.shell = new Shell(parent,SWT.DIALOG_TRIM | SWT.MODELESS |  SWT.APPLICATION_MODAL );
      this.shell.setText(getText());
      this.shell.setImage(parent.getImage());

      loadUI();

      this.shell.pack();
      this.shell.open();
      
      Display display = parent.getDisplay();
	  // Local event loop: open does not return until Ok, Annulla or the window close disposes the
	  // shell, which is why the caller can read the result right after the call.
	  while (!shell.isDisposed()) 
	  {
	   if (!display.readAndDispatch()) display.sleep();
	  }

      return this.ok;
    }

    private void loadUI()
    {
      GridLayout layout = new GridLayout(1,false);
      this.shell.setLayout(layout); 

      Group g = new Group(this.shell,SWT.NONE);
      g.setLayout(new GridLayout(2,false));
      g.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,1,1));
      g.setText("Parametri SMTP");
      
      Label l = new Label(g,SWT.NONE);      
      l.setText("Nome connessione");
      this.symbolicName = new Text(g,SWT.BORDER);
      this.symbolicName.setToolTipText("Indicare il nome simbolico della connessione");
      applyLayout(this.symbolicName);

      l = new Label(g,SWT.NONE);      
      l.setText("Mittente (*) default");
      this.sender = new Text(g,SWT.BORDER);
      this.sender.setToolTipText("Indicare l'indirizzo mail per cui è valida questa connessione, in alternativa indicare * per indicare la connessione di default");
      applyLayout(this.sender);

      l = new Label(g,SWT.NONE);      
      l.setText("Nome del server");      
      this.server = new Text(g,SWT.BORDER);
      this.server.setToolTipText("Inserire il nome del server, indicare l'eventuale porta con la convenzione [nome server]:[numero porta]");
      applyLayout(this.server);

      // Empty label fills the left grid column so the check box lines up under the text fields.
      l = new Label(g,SWT.NONE);   
      this.smtpAuth = new Button(g, SWT.CHECK);
      this.smtpAuth.setText("Necessaria autenticazione");   

      l = new Label(g,SWT.NONE);
      l.setText("Utente");      
      this.username = new Text(g,SWT.BORDER);
      applyLayout(this.username);

      l = new Label(g,SWT.NONE);
      l.setText("Id Oauth");      
      this.oauthUsername = new Text(g,SWT.BORDER);
      applyLayout(this.oauthUsername);

      l = new Label(g,SWT.NONE);
      l.setText("Password");      
      this.password = new Text(g,SWT.BORDER|SWT.PASSWORD);
      applyLayout(this.password);

      l = new Label(g,SWT.NONE);
      l.setText("Tipo di crittografia");
      this.encLevel = new Combo(g, SWT.DROP_DOWN | SWT.READ_ONLY);
      // Items follow the enum declaration order, so a combo index equals the constant's ordinal;
      // initUI relies on this when it selects by ordinal.
      this.encLevel.setItems(Arrays.asList(AuthUser.EncryptionLvl.values()).stream().map(e -> e.name()).toArray(i -> new String[i]));
      
      // The check box toggles only username and password; the OAuth id field is driven by the
      // encryption combo instead.
      this.smtpAuth.addListener(SWT.Selection, list -> {
        this.username.setEnabled(this.smtpAuth.getSelection());
        this.password.setEnabled(this.smtpAuth.getSelection());
      });

      this.encLevel.addListener(SWT.Selection, li -> {
        this.oauthUsername.setEnabled(AuthUser.EncryptionLvl.valueOf(this.encLevel.getText()) == AuthUser.EncryptionLvl.GMAIL_OAUTH2 );
      });

      Canvas c = new Canvas(this.shell,SWT.NONE);
      c.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,1,1));
      c.setLayout(new GridLayout(2,true));
      Button bOk = new Button(c,SWT.PUSH);
      bOk.setText("Ok");
      bOk.setToolTipText("Conferma le modifiche effettuate");
      GridData gd = new GridData();
      gd.widthHint = 150;
      bOk.setLayoutData(gd);      
      
      Button bCancel = new Button(c,SWT.PUSH);
      bCancel.setText("Annulla");
      bCancel.setToolTipText("Annulla le modifiche");
      gd = new GridData();
      gd.widthHint = 150;
      bCancel.setLayoutData(gd);      

      bOk.addListener(SWT.Selection, ls -> { 

        // When a check fails the shell stays open with focus on the offending field, so the user
        // can correct it and press Ok again.
        if (checkData()) 
        { storeData();
          this.ok = true;               
          this.shell.dispose();
        }
      });

      bCancel.addListener(SWT.Selection, ls -> { this.shell.dispose(); });

      initUI();
    }


    /**
     * Checks fields in screen order and stops at the first problem, focusing that field and
     * showing its message. Username and password are required only when the authentication box is
     * ticked, and the OAuth id only for GMAIL_OAUTH2.
     */
    private boolean checkData()
    {
      if (this.symbolicName.getText().isBlank())
      { this.symbolicName.setFocus();
        showErr("Indicare il nome simbolico");
        return false; 
      } 

      if (!this.sender.getText().matches("^\\*|(?:[\\w-\\.]+@([\\w-]+\\.)+[\\w-]{2,4})$"))
      { this.sender.setFocus();
        showErr("Indicare un indirizzo mail valido oppure il carattere *");
        return false; 
      }

      if (this.server.getText().isBlank())
      { this.server.setFocus();
        showErr("Indicare il server");
        return false; 
      }

      
      if (this.smtpAuth.getSelection() && this.username.getText().isBlank())
      { this.username.setFocus();
        showErr("Indicare il nome utente");
        return false; 
      }


      
      if (this.smtpAuth.getSelection() && this.password.getText().isBlank())
      { 
        this.password.setFocus();
        showErr("Indicare la password");
        return false; 
      }

      if (AuthUser.EncryptionLvl.valueOf(this.encLevel.getText())==AuthUser.EncryptionLvl.GMAIL_OAUTH2)
      { 
        if (this.oauthUsername.getText().isBlank())
        { 
          this.oauthUsername.setFocus();
          showErr("Indicare l'id oauth dell'applicazione");
          return false; 
        }
      }

      return true;
    }

    private void showErr(String err)
    {
      MessageBox mb = new MessageBox(this.shell, SWT.ICON_ERROR | SWT.OK);
      mb.setText("Errore");
      mb.setMessage(err);
      mb.open();
    }

    /**
     * Every field is copied even when unchanged, so the object ends up matching exactly what the
     * dialog shows.
     */
    private void storeData()
    { 
      AuthUser.EncryptionLvl lvl = AuthUser.EncryptionLvl.valueOf(this.encLevel.getText());

      // A change to username, OAuth id, password or encryption level clears the OAuth expiry and
      // both tokens, so tokens obtained with the old values are not kept; changing only name,
      // sender or server keeps them. A null stored value counts as a change, because getText never
      // returns null.
      if (!this.username.getText().equals(this.user.getUsername()) ||
          !this.oauthUsername.getText().equals(this.user.getOauthUsername()) ||
          !this.password.getText().equals(this.user.getPassword())    || 
          lvl!=this.user.getEncLevel()
         ) 
      {
        this.user.setOauthDue(null);
        this.user.setOauthRefreshToken(null);
        this.user.setOauthToken(null);
      }   
      
      this.user.setSymbolicName(this.symbolicName.getText());
      this.user.setSender(this.sender.getText());
      this.user.setServer(this.server.getText());
      this.user.setUsername(this.username.getText());
      this.user.setOauthUsername(this.oauthUsername.getText());            
      this.user.setPassword(this.password.getText());
      this.user.setSmtpAuth(this.smtpAuth.getSelection());
      
      this.user.setEncLevel(lvl);

      // After the reset above, any credential change under GMAIL_OAUTH2 leaves the refresh token
      // null and triggers generation; unchanged credentials with an existing token skip it.
      if (lvl==AuthUser.EncryptionLvl.GMAIL_OAUTH2)
      { if (this.user.getOauthRefreshToken()==null || this.user.getOauthRefreshToken().isBlank())
        { MessageBox mb = new MessageBox(this.shell, SWT.ICON_INFORMATION | SWT.OK);
          mb.setText("Impostato livello oauth");
          mb.setMessage("E' stato impostato oauth, viene avviata la procedura di generazione del token");
          mb.open();
          GMailOauthClient gmailClient = new GMailOauthClient();
          // Called from the Ok handler before ok is set and the shell is disposed.
          gmailClient.generateToken(this.user);
        }
      }
    }

    /**
     * Null values become empty strings; a null sender becomes * and a null level selects index 0,
     * the first enum constant.
     */
    private void initUI()
    { this.sender.setText(this.user.getSender()!=null ? this.user.getSender() : "*");
      this.symbolicName.setText(notNull(this.user.getSymbolicName()));
      this.server.setText(notNull(this.user.getServer()));
      this.username.setText(notNull(this.user.getUsername()));
      this.oauthUsername.setText(notNull(this.user.getOauthUsername()));
      this.password.setText(notNull(this.user.getPassword()));
      this.encLevel.select(this.user.getEncLevel()!=null ? this.user.getEncLevel().ordinal() : 0);
      this.smtpAuth.setSelection(this.user.isSmtpAuth());
      this.username.setEnabled(this.smtpAuth.getSelection());
      this.password.setEnabled(this.smtpAuth.getSelection());   
      // Enable states are set here as well because the listeners react only to user input, not to
      // these programmatic setSelection and select calls.
      this.oauthUsername.setEnabled(AuthUser.EncryptionLvl.valueOf(this.encLevel.getText()) == AuthUser.EncryptionLvl.GMAIL_OAUTH2);   
    }

    private String notNull(String source)
    {
      if (source==null) return "";
      return source;
    }

    /**
     * Gives each input the same 300-pixel width hint so the two columns line up.
     */
    private void applyLayout(Control c)
    {
      GridData gd = new GridData();
      gd.widthHint = 300;
      c.setLayoutData(gd);
    }

    @Override
    protected void finalize() throws Throwable 
    {
      // Disposes the shell if the object is collected while the dialog is still showing.
      if (!this.shell.isDisposed()) this.shell.dispose();
      super.finalize();
    }
  }
