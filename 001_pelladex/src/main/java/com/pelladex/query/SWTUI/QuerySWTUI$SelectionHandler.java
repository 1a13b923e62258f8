/*
 * Rebuilds the page of whichever query-editor tab the user has just selected, so that each editing
 * page reads the current query state when it is shown. The handler reads and replaces the owner's
 * package-private tab and panel fields directly. Every new panel is given the owner's shared query
 * and owner reference. Nothing happens until the owner's confirmed flag is true. Any exception
 * raised while a page is rebuilt is shown in an error dialog instead of escaping into the SWT
 * event loop.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.MessageBox;

class QuerySWTUI$SelectionHandler implements SelectionListener {

    /**
     * Editor whose tab items are compared against the event and whose panel fields are disposed
     * and reassigned.
     */
    private QuerySWTUI owner;

    QuerySWTUI$SelectionHandler( QuerySWTUI app ) {
        this.owner = app;
    }

    /**
     * A default selection, such as a double-click or Enter on a tab, is ignored, so only a plain
     * selection rebuilds a page.
     */
    public void widgetDefaultSelected( SelectionEvent selectionevent ) {
    }

    public void widgetSelected( SelectionEvent selectionevent ) {
        // While confirmed is false, switching tabs leaves every page as it is. Tabs other than the
        // list and manage tabs therefore stay without a control until fileConfirm or setConferma
        // sets the flag.
        if( !owner.confirmed ) {
            return;
        }

        try {
            // The list tab keeps its panel and only refreshes its tree. Every other editing tab
            // below instead gets a brand-new panel.
            if( selectionevent.item == this.owner.showTab ) {
                owner.showPanel.reloadTree();
            }

            if( selectionevent.item == owner.joinTab ) {
                // The old panel is disposed before a new one is built, so composites do not pile
                // up under the tab folder. The null check covers the first visit, and isDisposed
                // covers a panel already disposed elsewhere. The same dispose-then-recreate steps
                // repeat for each editing tab below.
                if( owner.joinPanel != null && !owner.joinPanel.isDisposed() ) {
                    owner.joinPanel.dispose();
                    owner.joinPanel = null;
                }
                // The panel is built from the current query, so changes made on other tabs since
                // the last visit are reflected here.
                owner.joinPanel = new JoinSWTUI( owner.query, owner.owner );
                owner.joinTab.setControl( owner.joinPanel );
            }

            if( selectionevent.item == owner.formulaTab ) {
                if( owner.formulaPanel != null && !owner.formulaPanel.isDisposed() ) {
                    owner.formulaPanel.dispose();
                    owner.formulaPanel = null;
                }
                owner.formulaPanel = new FormulaSWTUI( owner.query, owner.owner );
                owner.formulaTab.setControl( owner.formulaPanel );
            }

            if( selectionevent.item == owner.columnTab ) {
                if( owner.fieldSelectPanel != null && !owner.fieldSelectPanel.isDisposed() ) {
                    owner.fieldSelectPanel.dispose();
                    owner.fieldSelectPanel = null;
                }
                owner.fieldSelectPanel = new FieldSelectSWTUI( owner.query, owner.owner );
                owner.columnTab.setControl( owner.fieldSelectPanel );
            }

            if( selectionevent.item == owner.selectionTab ) {
                if( owner.selectionPanel != null && !owner.selectionPanel.isDisposed() ) {
                    owner.selectionPanel.dispose();
                    owner.selectionPanel = null;
                }
                owner.selectionPanel = new SelectionSWTUI( owner.query, owner.owner );
                owner.selectionTab.setControl( owner.selectionPanel );
            }

            if( selectionevent.item == owner.sortTab ) {
                if( owner.sortOrderPanel != null && !owner.sortOrderPanel.isDisposed() ) {
                    owner.sortOrderPanel.dispose();
                    owner.sortOrderPanel = null;
                }
                owner.sortOrderPanel = new SortOrderSWTUI( owner.query, owner.owner );
                owner.sortTab.setControl( owner.sortOrderPanel );
            }

            if( selectionevent.item == owner.totalsTab ) {
                if( owner.totalPanel != null && !owner.totalPanel.isDisposed() ) {
                    owner.totalPanel.dispose();
                    owner.totalPanel = null;
                }
                owner.totalPanel = new TotalSWTUI( owner.query, owner.owner );
                owner.totalsTab.setControl( owner.totalPanel );
            }

            if( selectionevent.item == owner.formatTab ) {
                if( owner.formatPanel != null && !owner.formatPanel.isDisposed() ) {
                    owner.formatPanel.dispose();
                    owner.formatPanel = null;
                }
                owner.formatPanel = new FormatSWTUI( owner.query, owner.owner );
                owner.formatTab.setControl( owner.formatPanel );
            }

            if( selectionevent.item == owner.optionsTab ) {
                if( owner.optionsPanel != null && !owner.optionsPanel.isDisposed() ) {
                    owner.optionsPanel.dispose();
                    owner.optionsPanel = null;
                }
                owner.optionsPanel = new OptionsSWTUI( owner.query, owner.owner );
                owner.optionsTab.setControl( owner.optionsPanel );
            }

            if( selectionevent.item == owner.outputTab ) {
                if( owner.outputPanel != null && !owner.outputPanel.isDisposed() ) {
                    owner.outputPanel.dispose();
                    owner.outputPanel = null;
                }
                owner.outputPanel = new TypeOutputSWTUI( owner.query, owner.owner );
                owner.outputTab.setControl( owner.outputPanel );
            }

            // The result tab has no stored panel. showResult may first open the launch-parameter
            // dialog and then builds a new result view.
            if( selectionevent.item == owner.resultTab ) {
                owner.showResult(true);
            }
        } catch( Exception ex ) {
            // The catch covers every panel constructor and showResult. toString includes the
            // exception class, so the dialog text is not empty even when the message is null.
            MessageBox messageBox = new MessageBox( owner.container.getShell(), SWT.ICON_ERROR | SWT.OK );
            messageBox.setMessage( ex.toString() );
            messageBox.open();
        }
    }
}
