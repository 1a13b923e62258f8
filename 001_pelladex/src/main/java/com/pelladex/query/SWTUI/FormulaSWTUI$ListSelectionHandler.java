/*
 * Loads the selected formula into the editor and switches the buttons between add mode and edit
 * mode as the list selection changes.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBFormulaField;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class FormulaSWTUI$ListSelectionHandler implements SelectionListener {
    private FormulaSWTUI owner;

    FormulaSWTUI$ListSelectionHandler(FormulaSWTUI owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // An index of -1 means no list item is selected, so only Add is enabled, the same state
        // the button listener leaves after each click.
        if(this.owner.formulaList.getSelectionIndex() == -1) {
            this.owner.addButton.setEnabled(true);
            this.owner.modifyButton.setEnabled(false);
            this.owner.deleteButton.setEnabled(false);
        } else {
            this.owner.addButton.setEnabled(false);
            this.owner.modifyButton.setEnabled(true);
            this.owner.deleteButton.setEnabled(true);
            // List index i is used on the vector, relying on the button listener keeping both in
            // step.
            IDBFormulaField field = (IDBFormulaField)this.owner.formulaFields.elementAt(this.owner.formulaList.getSelectionIndex());
            this.owner.nameText.setText(field.getFName());
            this.owner.descriptionText.setText(field.getFDes());
            this.owner.formulaText.setText(field.getFFormula());
            // Maps the stored type back to a combo index, the reverse of the button listener's
            // mapping; any type other than CHAR or NUMERIC selects index 2.
            if(field.getFType().equals("CHAR")) {
                this.owner.typeCombo.select(0);
            } else if(field.getFType().equals("NUMERIC")) {
                this.owner.typeCombo.select(1);
            } else {
                this.owner.typeCombo.select(2);
            }
        }

    }

    public void widgetDefaultSelected(SelectionEvent event) {
    }
}
