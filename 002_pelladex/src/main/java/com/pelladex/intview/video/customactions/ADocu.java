package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.DocumentsMgrExtension;
import com.pelladex.intview.manager.ExtensionManager;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.customwidgets.IOCustomWidget;

/** 
 * Document manager visualisation MO for VideoField.<br><br>
 * It is implemented with:<br>
 * {@link DocumentsMgrExtension} module<br><br>
 * 
 * It permits to do a search into system documents.<br><br>
 * 
 * Parameters saved are the filter string used by VideoRecord
 *
 */
public class ADocu extends GenericCustomAction {
	/** Document filter string */
	private String docuStr = null;
	
	
	/**
	 * @param videoField
	 */
	public ADocu(VideoField videoField) {
		// The filter starts unset; it stays null until loadParameters runs and is passed to the
		// document manager as it is.
		super(videoField);
		docuStr = null;
	}

	@Override
	public void loadParameters(String parms) throws IntViewException {
		// The parameter is the searching string
		docuStr = parms;		
	}

	@Override
	public boolean startAction() throws IntViewException {
		
		try {
			// The extension manager is reached through five owner levels above the field; a null
			// link anywhere is wrapped as an ActionException below.
			ExtensionManager em = videoField.getFather().
										getFather().
											getManager().
												getManager().
													getManager().getExtensionMgr();
			DocumentsMgrExtension de = (DocumentsMgrExtension) em.getExtension(DocumentsMgrExtension.class);
			// A missing or inactive documents extension stops the action with an error instead of
			// applying a filter nobody can use.
			if (de == null)
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.video.docsnotfound"), null);
			else if (!de.isActive())
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.video.docsnotactive"), null);

			// First check the check controls
			if (videoField.getCustomWidgetAttached() instanceof IOCustomWidget) {
				// Focus moves to the widget before its value is checked, so a failed check leaves
				// the cursor on the field to correct.
				videoField.getCustomWidgetAttached().getInternalWidget().setFocus();
				if  (!((IOCustomWidget) videoField.getCustomWidgetAttached()).
						checkWidgetValue(videoField.getCustomWidgetAttached().getInternalWidget())) {
					// A value that fails the widget check aborts quietly with false, and no filter
					// is set.
					return false;
				}
			}
			
			
			de.setManualFilter(docuStr, videoField);
			return true;
		}
		catch (IntViewException e) {
			// Errors already typed by the application pass through unchanged; only others are
			// wrapped.
			throw e;
		}
		catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.video.actionerror"), e);
		}

	}

	/**
	 * @return document filter action name.
	 */
	public static String getSymbolicName() {
		return "Filtro gestione documentale";
	}

	
	/**
	 * @return the created action editor for this custom action.
	 */
	public static synchronized GenericCustomActionEditor getEditor() {
		return new ADocuEditor();
	}

}
