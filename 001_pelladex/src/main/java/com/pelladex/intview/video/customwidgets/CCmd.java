/*
 * Turns a command-line field into buttons on a shared command toolbar, or else behaves as an
 * ordinary input widget. For constant or output fields, loadWidgetCorrelated reads the text right
 * to left, pairing each key written before a separator with the label after it. It adds one
 * ToolItem for each key that matches a send key or a function-key prefix. Pressing a ToolItem
 * builds a KeyDown event with the mapped key code and modifiers and passes it to the manager's
 * active record, as if the key had been typed. loadParameters must run first, because parsing
 * reads the separator, keys and prefixes.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

import lombok.SneakyThrows;

/**
 * Il widget CCmd interpreta il contenuto del campo come riga dei comandi:
 * le chiavi di attivazione sono racchiuse tra caratteri separatori e
 * per ogni comando riconosciuto viene aggiunto un pulsante alla barra dei comandi.
 * Il campo stesso viene visualizzato tramite un CHide.
 */
public class CCmd extends GenericCustomWidget implements ManageableWidget {

	private GenericCustomWidget innerWidget = null;
	/**
	 * True for CONSTANT and OUTPUT fields; only then is the text parsed into toolbar buttons.
	 */
	private boolean hidden = false;

	/**
	 * Upper-cased prefixes such as "F": a command made of a prefix plus a number becomes a
	 * function-key button.
	 */
	private String[] prefixes = null;
	/**
	 * Upper-cased commands that stand for Enter; each match gets an Enter button.
	 */
	private String[] keys = null;
	/**
	 * Character placed between a key and its label; defaults to a space.
	 */
	private char separator = ' ';

	public CCmd(VideoField videoField) {
		super(videoField);

		if (videoField.getScope() != VideoFieldScope.CONSTANT && videoField.getScope() != VideoFieldScope.OUTPUT){
			innerWidget = new IOCustomWidget(videoField);
			hidden = false;
		}else{
			innerWidget = new CHide(videoField);
			hidden = true;
		}
	}

	/**
	 * Ricrea il widget interno in base allo scope del campo
	 */
	private void resetDefaultWidth(){
		if (this.videoField.getScope() != VideoFieldScope.CONSTANT && this.videoField.getScope() != VideoFieldScope.OUTPUT){
			innerWidget = new IOCustomWidget(videoField);
			hidden = false;
		}else{
			innerWidget = new CHide(videoField);
			hidden = true;
		}
	}

	/**
	 * Parametri: prefissi dei tasti funzione e chiavi di invio (separati da ';')
	 * e carattere separatore.
	 */
	@Override
	public void loadParameters(String[] params) throws DataException {
		try{
			// Commands are upper-cased before comparison too, so matching ignores case. Fewer than
			// three parameters raise an index error, which is reported as malformed parameters.
			prefixes = params[0].toUpperCase().split(";");
			keys = params[1].toUpperCase().split(";");
			String sep = params[2];
			// Only the first character is used; an empty string falls back to a space.
			if (sep.length() > 0){
				separator = sep.toCharArray()[0];
			}else{
				separator = ' ';
			}
		}catch(Exception ex){
			throw new DataException(ExceptionType.ERROR, String.format(Messages.getString("error.video.parmsmalformed"), CCmd.getSymbolicName()), ex);
		}
	}

	@Override
	@SneakyThrows
	public Control loadWidgetCorrelated(Composite compo) {
		if(hidden){
			String commandString = videoField.getFieldValue().trim();

			try{
				// The toolbar belongs to the manager above the record, so every command field on
				// the screen adds to the same toolbar.
				ToolBar cmdTool = videoField.getFather().getFather().getManager().getManager().getCmdButtons();

				//Etichette e chiavi dei comandi
				String[] reverseCmd = new String[132];
				// Parallel arrays indexed by command: commands holds the keys and reverseCmd holds
				// the label text that follows each key. They are filled from the last slot
				// downward, so more than 132 commands push the index below zero and end in the
				// VideoException below.
				String[] commands = new String[132];
				char[] textText = commandString.toCharArray();
				int commCount = commands.length - 1;
				boolean onName = false;
				boolean lastIsSeparator = false;
				//Separo i carattere del testo dei comandi
				for (int i = textText.length - 1; i >= 0; i--){
					// A separator switches to reading a key. lastIsSeparator lets spaces directly
					// left of the separator be skipped without ending the key.
					if (separator == textText[i]){
						onName = !onName;
						if (onName){
							lastIsSeparator = true;
						}
						continue;
					}
					if (onName){
						if (textText[i] != ' '){
							lastIsSeparator = false;
							if (commands[commCount] != null){
								commands[commCount] = textText[i] + commands[commCount]; 
							}else{
								commands[commCount] = String.valueOf(textText[i]);
							}
						}
						else{
							// A space after key characters ends the key and moves to the next
							// slot. Example: with separator '=' and "F3=Exit  F12=Cancel", slot
							// 131 gets "F12"/"Cancel" and slot 130 gets "F3"/"Exit  ".
							if (!lastIsSeparator){
								onName = false;
								commCount--;
							}
						}
					}else{
						// Characters outside a key, including spaces, belong to the label of the
						// current slot.
						if (reverseCmd[commCount] != null){
							reverseCmd[commCount] = textText[i] + reverseCmd[commCount];
						}else{
							reverseCmd[commCount] = String.valueOf(textText[i]);
						}
					}
				}

				//Cerco se ci sono i comandi che invia sempre
				boolean cmdFound = cmdTool.getItemCount() > 0;
				// If the last slot opened got no key, as with leading text like "A F3=Exit", that
				// slot is dropped and the scan starts at the first slot that holds a key.
				if (commands[commCount] == null){
					commCount++;
				}
				int s = commCount;
				// Skipped when the toolbar already has items. Otherwise a fallback Enter button is
				// added only if none of the parsed commands is a send key.
				while (!cmdFound && s < commands.length && commands[s] != null){
					String decomCmd = commands[s].toUpperCase();
					for (int i = 0; i < keys.length; i++){
						if (decomCmd.equals(keys[i])){
							cmdFound = true;
							break;
						}
					}
					s++;
				}
				if (!cmdFound){
					addButton(cmdTool, Messages.getString("text.video.Enter"), null);
				}

				//Creo un pulsante per ogni chiave di invio o tasto funzione riconosciuto
				s=commCount;
				// Slots from commCount upward are contiguous and in left-to-right text order, so
				// buttons appear in the order the commands are written.
				while ( s < commands.length && commands[s] != null){
					String decomCmd = commands[s].toUpperCase();
					boolean found = false;
					for (int i = 0; i < keys.length; i++){
						if (decomCmd.equals(keys[i])){
							found = true;
							addButton(cmdTool, reverseCmd[s], null);
							break;
						}
					}
					if (!found){
						for (int i = 0; i < prefixes.length; i++){
							// The prefix must be followed by something. Example: prefix "F" and
							// command "F12" pass the key "12"; a bare "F" is ignored.
							if (decomCmd.startsWith(prefixes[i]) && decomCmd.length() > prefixes[i].length() ){
								addButton(cmdTool, reverseCmd[s], decomCmd.substring(prefixes[i].length()));
								break;
							}
						}
					}
					s++;
				}
				// Resize the toolbar and re-layout its parent so the new items become visible.
				cmdTool.pack(true);
				cmdTool.getParent().layout(true);
			}catch(Exception ex){
				throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.cferr"), ex);
			}
		}
		return innerWidget.loadWidgetCorrelated(compo);
	}

	@SneakyThrows
	private void addCommandButtons(String commandString){
		try{
			ToolBar cmdTool = videoField.getFather().getFather().getManager().getManager().getCmdButtons();

			//Etichette e chiavi dei comandi
			String[] reverseCmd = new String[132];
			String[] commands = new String[132];
			char[] textText = commandString.toCharArray();
			int commCount = commands.length - 1;
			boolean onName = false;
			boolean lastIsSeparator = false;
			//Separo i carattere del testo dei comandi
			for (int i = textText.length - 1; i >= 0; i--){
				if (separator == textText[i]){
					onName = !onName;
					if (onName){
						lastIsSeparator = true;
					}
					continue;
				}
				if (onName){
					if (textText[i] != ' '){
						lastIsSeparator = false;
						if (commands[commCount] != null){
							commands[commCount] = textText[i] + commands[commCount]; 
						}else{
							commands[commCount] = String.valueOf(textText[i]);
						}
					}
					else{
						if (!lastIsSeparator){
							onName = false;
							commCount--;
						}
					}
				}else{
					if (reverseCmd[commCount] != null){
						reverseCmd[commCount] = textText[i] + reverseCmd[commCount];
					}else{
						reverseCmd[commCount] = String.valueOf(textText[i]);
					}
				}
			}

			//Cerco se ci sono i comandi che invia sempre
			boolean cmdFound = cmdTool.getItemCount() > 0;
			int s = commCount;
			while (!cmdFound && s < commands.length && commands[s] != null){
				String decomCmd = commands[s].toUpperCase();
				for (int i = 0; i < keys.length; i++){
					if (decomCmd.equals(keys[i])){
						cmdFound = true;
						break;
					}
				}
				s++;
			}
			if (!cmdFound){
				addButton(cmdTool, Messages.getString("text.video.Enter"), null);
			}

			//Creo un pulsante per ogni chiave di invio o tasto funzione riconosciuto
			s=commCount;
			while ( s < commands.length && commands[s] != null){
				String decomCmd = commands[s].toUpperCase();
				boolean found = false;
				for (int i = 0; i < keys.length; i++){
					if (decomCmd.equals(keys[i])){
						found = true;
						addButton(cmdTool, reverseCmd[s], null);
						break;
					}
				}
				if (!found){
					for (int i = 0; i < prefixes.length; i++){
						if (decomCmd.startsWith(prefixes[i]) && decomCmd.length() > prefixes[i].length() ){
							addButton(cmdTool, reverseCmd[s], decomCmd.substring(prefixes[i].length()));
							break;
						}
					}
				}
				s++;
			}
			cmdTool.pack(true);
			cmdTool.getParent().layout(true);
		}catch(Exception ex){
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.cferr"), ex);
		}
	}

	/**
	 * Adds one toolbar item: a null key means Enter, and otherwise the key must be a number from 1
	 * to 24.
	 */
	private void addButton(ToolBar cmd, String name, String key){
		int style = SWT.NONE;
		int modifiers = 0;
		String text = "";
		if (key != null){
			try{
				int keyNum = Integer.parseInt(key);
				// 1 to 12 map to F1 to F12, and 13 to 24 map to Shift+F1 to Shift+F12. For
				// example, 15 becomes F3 with SHIFT.
				if (keyNum > 0 && keyNum <= 24){
					text = "F" + String.valueOf(keyNum);
					switch (keyNum) {
					case 1:
						style = SWT.F1;
						break;
					case 2:
						style = SWT.F2;
						break;
					case 3:
						style = SWT.F3;
						break;
					case 4:
						style = SWT.F4;
						break;
					case 5:
						style = SWT.F5;
						break;
					case 6:
						style = SWT.F6;
						break;
					case 7:
						style = SWT.F7;
						break;
					case 8:
						style = SWT.F8;
						break;
					case 9:
						style = SWT.F9;
						break;
					case 10:
						style = SWT.F10;
						break;
					case 11:
						style = SWT.F11;
						break;
					case 12:
						style = SWT.F12;
						break;
					case 13:
						style = SWT.F1;
						modifiers = SWT.SHIFT;
						break;
					case 14:
						style = SWT.F2;
						modifiers = SWT.SHIFT;
						break;
					case 15:
						style = SWT.F3;
						modifiers = SWT.SHIFT;
						break;
					case 16:
						style = SWT.F4;
						modifiers = SWT.SHIFT;
						break;
					case 17:
						style = SWT.F5;
						modifiers = SWT.SHIFT;
						break;
					case 18:
						style = SWT.F6;
						modifiers = SWT.SHIFT;
						break;
					case 19:
						style = SWT.F7;
						modifiers = SWT.SHIFT;
						break;
					case 20:
						style = SWT.F8;
						modifiers = SWT.SHIFT;
						break;
					case 21:
						style = SWT.F9;
						modifiers = SWT.SHIFT;
						break;
					case 22:
						style = SWT.F10;
						modifiers = SWT.SHIFT;
						break;
					case 23:
						style = SWT.F11;
						modifiers = SWT.SHIFT;
						break;
					case 24:
						style = SWT.F12;
						modifiers = SWT.SHIFT;
						break;
					default:
						break;
					}
				}else{
					// Numbers outside 1 to 24 produce no button.
					return;
				}
			}catch (Exception ex){
				// Non-numeric keys such as "3A" also produce no button.
				return;
			}
		}else{
			style = SWT.CR;
			text = "ENTER";
		}

		// Final copies so the anonymous listener can capture the chosen key and modifiers.
		final int keyCode = style;
		final int stateMask = modifiers;
		ToolItem cmdButton = new ToolItem(cmd, SWT.PUSH | SWT.LEFT);
		name = name.trim();
		String titleCmd = name;

		// With the prefix setting on, the text reads like "F3-Exit" instead of just "Exit".
		if (IntViewEnviroment.COMMAND_BUTTONS_PREFIX){
			titleCmd = text + "-" + name;
		}

		cmdButton.setText(titleCmd);
		cmdButton.setToolTipText(titleCmd);
		Listener keyFire = new Listener(){
			@Override
			public void handleEvent(Event event) {
				fireKeyEvent(event.widget, keyCode, stateMask);
			}	
		};
		cmdButton.addListener(SWT.Selection, keyFire);
	}

	/**
	 * Lancia la chiamata al metodo keyDown della form
	 * @param wid
	 */
	private void fireKeyEvent(Widget wid, int keyCode, int stateMask){
		Event event = new Event();
		event.keyCode = keyCode;
		event.stateMask = stateMask;
		// The event is attributed to the currently focused control rather than the toolbar item,
		// so the record treats it as a key pressed in the active field.
		Control focus = wid.getDisplay().getFocusControl();
		event.widget = focus;
		event.type = SWT.KeyDown;
		videoField.getFather().getFather().getManager().getActiveRecord().handleEvent(event);
	}

	public static String getSymbolicName(){
		return Messages.getString("text.video.cmdfld");
	}
}
