package com.pelladex.intview.properties;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * <p>Title: CommandPropertyGUI </p>
 */
public class CommandPropertyGUI extends EnviromentPropertyGUI
{
	private Text cfPrefixText = null;
	private Text enterPrefixText = null;
	private Text charSeparatorText = null;
	
	/**
	 * constructor.
	 * @param cmd
	 */
	public CommandPropertyGUI(EnviromentProperty cmd)
	{
		super(cmd);
	}//Ends the constructor.

	/**
	 * @see com.pelladex.intview.properties.EnviromentPropertyGUI#getUI(org.eclipse.swt.widgets.Composite)
	 */
	public Composite getUI(Composite parent) 
	{
		Composite panel = super.getUI(parent);
		Label lb = null;
		
	//CF prefix text:
		//Adds the legend of the CF prefix text:
		lb = new Label(panel, SWT.NONE);
		lb.setText(Messages.getString("text.properties.cmdprefix"));
		
		//Adds the text for the CF prefix:
		this.cfPrefixText = new Text(panel, SWT.NONE);
		GridData g12 = new GridData(GridData.FILL_HORIZONTAL);
		this.cfPrefixText.setLayoutData(g12);
		
	//Enter prefix text:
		//Adds the legend of the enter prefix text:
		lb = new Label(panel,SWT.NONE);
		lb.setText(Messages.getString("text.properties.enterprefix"));
		
		//Adds the text for the enter prefix:
		this.enterPrefixText = new Text(panel,SWT.NONE);
		GridData g13 = new GridData(GridData.FILL_HORIZONTAL);
		this.enterPrefixText.setLayoutData(g13);
		
	//Character separator text:
		//Adds the legend of the character separator text:
		lb = new Label(panel,SWT.NONE);
		lb.setText(Messages.getString("text.properties.sepchar"));
		//Adds the text for the character separator:
		this.charSeparatorText = new Text(panel,SWT.NONE);
		this.charSeparatorText.setTextLimit(1);
		
		lb = new Label(panel,SWT.NONE);
		lb.setText(Messages.getString("text.properties.multipleprefixsep"));
		
	//Refresh the contents of the dialog:
		refreshControls();
		
		return panel;
	}//Ends the method getUI(Composite parent).

	
	/**
	 * This method refresh the contents of the dialog with the values of the 
	 * Properties object.
	 */
	private void refreshControls()
	{
		if (!(this.getProps() instanceof CommandProperty))
			return;
		
		CommandProperty cmd = (CommandProperty)this.getProps();
		String temp = null;

		//Refreshes the cf-prefix:
		temp = cmd.getCfPrefix();
		if (temp != null)
			this.cfPrefixText.setText(temp);

		//Refreshes the enter prefix:
		temp = cmd.getEnterPrefix();
		if (temp != null)
			this.enterPrefixText.setText(temp);
		
		//Refreshes the character separator:
		temp = cmd.getCharSeparator();
		if (temp != null)
			this.charSeparatorText.setText(temp);
	}//Ends the method refreshControls().
	
	
	/**
	 * @see com.pelladex.intview.properties.EnviromentPropertyGUI#saveData()
	 */
	public void saveData() 
	{
		super.saveData();
		
		if (!(this.getProps() instanceof CommandProperty))
			return;
		
		CommandProperty cmd = (CommandProperty)this.getProps();
		
		cmd.setCfPrefix(this.cfPrefixText.getText());
		cmd.setEnterPrefix(this.enterPrefixText.getText());
		cmd.setCharSeparator(this.charSeparatorText.getText());
		
	}//Ends the method saveData().
	

}//Ends the class CommandPropertyGUI.
