/*
 * Handles the Add, Modify and Delete buttons of the formula editor. It keeps the owner's
 * formulaList and its formulaFields vector in step, so list item i always shows the description of
 * vector element i. Each click reads the text fields and the type combo into an IDBFormulaField.
 * It then clears the editor, returns the buttons to add mode and passes the vector back to the
 * query. Modify and Delete act on the list's current selection, which the list selection handler
 * has already loaded into the editor.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBFormulaField;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class FormulaSWTUI$ButtonListener implements SelectionListener {
    /**
     * Panel whose package-private widgets and vector this listener reads and changes directly.
     */
    private FormulaSWTUI owner;

    FormulaSWTUI$ButtonListener(FormulaSWTUI owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // One listener serves all three buttons, so the event source picks the action.
        if(event.getSource().equals(this.owner.addButton)) {
            IDBFormulaField field = new IDBFormulaField();
            field.setFName(this.owner.nameText.getText());
            field.setFDes(this.owner.descriptionText.getText());
            // The description is appended to the list in the same click that appends the field to
            // the vector below, so both grow by one and their indexes stay aligned.
            this.owner.formulaList.add(this.owner.descriptionText.getText());
            field.setFFormula(this.owner.formulaText.getText());
            // Combo index picks the column type: 0 gives CHAR of length 256, 1 gives NUMERIC of 30
            // digits, and any other index, including -1 when no combo item is selected, gives
            // DECIMAL of 30 digits with 9 decimals.
            if(this.owner.typeCombo.getSelectionIndex() == 0) {
                field.setFType("CHAR");
                field.setMaxLen(256);
                field.setMaxDec(0);
            } else if(this.owner.typeCombo.getSelectionIndex() == 1) {
                field.setFType("NUMERIC");
                field.setMaxLen(30);
                field.setMaxDec(0);
            } else {
                field.setFType("DECIMAL");
                field.setMaxLen(30);
                field.setMaxDec(9);
            }

            this.owner.formulaFields.add(field);
        }

        if(event.getSource().equals(this.owner.modifyButton)) {
            // The list's selection index addresses the vector too, relying on their alignment; the
            // field is changed in place, so nothing is re-added.
            int selectionIndex = this.owner.formulaList.getSelectionIndex();
            IDBFormulaField field = (IDBFormulaField)this.owner.formulaFields.elementAt(selectionIndex);
            field.setFName(this.owner.nameText.getText());
            field.setFDes(this.owner.descriptionText.getText());
            // Replaces the visible entry so the list shows the edited description.
            this.owner.formulaList.setItem(selectionIndex, this.owner.descriptionText.getText());
            field.setFFormula(this.owner.formulaText.getText());
            if(this.owner.typeCombo.getSelectionIndex() == 0) {
                field.setFType("CHAR");
                field.setMaxLen(256);
                field.setMaxDec(0);
            } else if(this.owner.typeCombo.getSelectionIndex() == 1) {
                field.setFType("NUMERIC");
                field.setMaxLen(30);
                field.setMaxDec(0);
            } else {
                field.setFType("DECIMAL");
                field.setMaxLen(30);
                field.setMaxDec(9);
            }
        }

        if(event.getSource().equals(this.owner.deleteButton)) {
            int selectionIndex = this.owner.formulaList.getSelectionIndex();
            // Removing the same index from both keeps the rest aligned: deleting index 1 of three
            // moves old item 2 to index 1 in each.
            this.owner.formulaFields.removeElementAt(selectionIndex);
            this.owner.formulaList.remove(selectionIndex);
        }

        // reset the editor to its initial state
        this.owner.addButton.setEnabled(true);
        this.owner.modifyButton.setEnabled(false);
        this.owner.deleteButton.setEnabled(false);
        this.owner.nameText.setText("");
        this.owner.descriptionText.setText("");
        this.owner.formulaText.setText("");
        this.owner.typeCombo.select(0);
        // With the selection cleared, the next Modify or Delete needs a fresh list selection,
        // which reloads the editor.
        this.owner.formulaList.deselectAll();
        // The vector goes back to the query after every click, so the query sees additions, edits
        // and removals.
        this.owner.query.setFormulaFields(this.owner.formulaFields);
    }

    public void widgetDefaultSelected(SelectionEvent event) {
    }

    /**
     * Appends a field built from the editor to both list and vector with the Add branch's type
     * mapping, without resetting the editor.
     */
    private void addFormula() {
        IDBFormulaField field = new IDBFormulaField();
        field.setFName(this.owner.nameText.getText());
        field.setFDes(this.owner.descriptionText.getText());
        this.owner.formulaList.add(this.owner.descriptionText.getText());
        field.setFFormula(this.owner.formulaText.getText());
        if(this.owner.typeCombo.getSelectionIndex() == 0) {
            field.setFType("CHAR");
            field.setMaxLen(256);
            field.setMaxDec(0);
        } else if(this.owner.typeCombo.getSelectionIndex() == 1) {
            field.setFType("NUMERIC");
            field.setMaxLen(30);
            field.setMaxDec(0);
        } else {
            field.setFType("DECIMAL");
            field.setMaxLen(30);
            field.setMaxDec(9);
        }

        this.owner.formulaFields.add(field);
    }

    /**
     * Copies the editor into the selected field in place and updates its list text, as the Modify
     * branch does.
     */
    private void updateSelectedFormula() {
        int selectionIndex = this.owner.formulaList.getSelectionIndex();
        IDBFormulaField field = (IDBFormulaField)this.owner.formulaFields.elementAt(selectionIndex);
        field.setFName(this.owner.nameText.getText());
        field.setFDes(this.owner.descriptionText.getText());
        this.owner.formulaList.setItem(selectionIndex, this.owner.descriptionText.getText());
        field.setFFormula(this.owner.formulaText.getText());
        if(this.owner.typeCombo.getSelectionIndex() == 0) {
            field.setFType("CHAR");
            field.setMaxLen(256);
            field.setMaxDec(0);
        } else if(this.owner.typeCombo.getSelectionIndex() == 1) {
            field.setFType("NUMERIC");
            field.setMaxLen(30);
            field.setMaxDec(0);
        } else {
            field.setFType("DECIMAL");
            field.setMaxLen(30);
            field.setMaxDec(9);
        }

    }

    /**
     * Drops the selected entry from vector and list at the same index.
     */
    private void removeSelectedFormula() {
        int selectionIndex = this.owner.formulaList.getSelectionIndex();
        this.owner.formulaFields.removeElementAt(selectionIndex);
        this.owner.formulaList.remove(selectionIndex);
    }
}
