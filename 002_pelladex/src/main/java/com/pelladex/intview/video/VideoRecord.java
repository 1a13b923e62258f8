package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.commons.as400.AS400GenericBuffer;
import com.pelladex.intview.commons.as400.AS400RecordBuffer;
import com.pelladex.intview.enums.AS400PostType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.MoveCursorType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoBufferType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.events.PostEvent;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.listeners.PostListener;
import com.pelladex.intview.video.customwidgets.GenericCustomWidget;
import com.pelladex.intview.video.customwidgets.IOCustomWidget;
import com.pelladex.intview.video.views.CustCComboCli;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Slider;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An object representation of an AS400 video record. 
 *
 */
public class VideoRecord implements Listener {

	//Attributi semi-parsati
	private String recordName = null;
	private int initialRow = 1 ;
	private int rowsToDelete = 0 ;
	private VideoFile father = null;
	private VideoRecordType recordType = null;
	private VideoRecord subfileCorrelated = null;
	private VideoRecord subfileControlCorrelated = null;
	private int subfileRecordPerPage = 0;	//numero di righe per pagina
	private boolean inWindow = false;
	private boolean sflDrop = false;
	private VideoCoordinate windowCoor = null;

	//Valori di ingresso e di uscita:
	private AS400RecordBuffer asRecBuf = null;	//record buffer

	public final static int CLEAR_ALL_RECORD = -1;	//cancella tutte le righe (*ALL)
	public final static int CLEAR_TO_END = -2;	//cancella fino alla fine (*END)
	public final static int NO_CLEAR_SET = -3;	//non vi è la clausola CLRL

	public final static int SFL_MAX_RECORDS = 9999;

	private boolean[] indResp = null;		//indicatori da settare a seconda del tasto premuto da masterizzare sul response list
	private VideoField rrnManager = null;	//campo che gestisce il numero relativo di record del subfile
	private int internalRrn = 0;		//contiene il RRN interno al subfile, relativo alla prima riga visualizzata del subfile medesimo (poi riportato nel rrnManager)

	private int lastSflRead = 0;

	//Elenco dei vari oggetti xml che scandiscono il record:
	private Vector<VideoField> fields = null;
	private LinkedHashMap<VideoAttributeType, VideoAttribute> attributes = null;
	private Vector<VideoAttribute> ausiliaryAttributes = null;
	private Vector<PostListener> postList = null;

	//Righe effettivamente utilizzate dal file
	private int firstUsedRow = 0;		//prima riga effettivamente utilizzata, non traslato
	private int lastUsedRow = 0;		//ultima riga effettivamente utilizzata, non traslato
	private int firstUsedRowTranslated = 0;		//prima riga effettivamente utilizzata, traslato (con esclusione di NOVID e HIDDEN)
	private int lastUsedRowTranslated = 0;		//ultima riga effettivamente utilizzata, traslato (con esclusione di NOVID e HIDDEN)

	//elenco dei campi record + subfile, aggiornato tramite la getFields()
	private Vector<VideoField> recordPlusSfl = null;
	
	/**
	 * Creates a new video record belonging to the given video file.
	 */
	protected VideoRecord( VideoFile father ) {
		this.father = father;
		localInit();
	}

	/**
	 * Factory
	 */
	public static VideoRecord loadFromXML( NodeList input, VideoFile father ) throws IntViewException {
		VideoRecord vr = new VideoRecord(father);
		vr.loadRecordData(input);
		return vr;
	}

	/**
	 * Inizializza il record e popola gli attributi del record con dati reperiti dal file XML
	 */
	private void loadRecordData(NodeList input) throws IntViewException {

		for(int i=0; i<input.getLength(); i++) {

			Node n = input.item(i);

			if (n.getNodeName().equals("NAME")) {				//qui si ha il nome del record
				recordName = n.getFirstChild().getNodeValue();
			} else
				if ( n.getNodeName().equals("RECORDTYPE")) {	//qui si ha il nome del record associato al subfile (o record stesso)
					String nv = n.getFirstChild().getNodeValue();
					recordType = VideoRecordType.getRecordTypeFromString(nv) ;

					//in caso di subfile control check degli attributi che indicano quale subfile serve...
					if (recordType==VideoRecordType.SUBFILE_CONTROL){
						try {
							// The related subfile name is the text between the parentheses of the
							// RECORDTYPE value; the subfile record must be loaded in the father
							// before this control record, or loading fails.
							subfileCorrelated = this.father.getRecordByString(nv.substring(nv.indexOf("(") + 1,nv.indexOf(")")));
							if (subfileCorrelated==null){
								throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.sfl0"),null);
							}
						} catch (IntViewException e) {
							throw e;
						} catch (Exception e) {
							throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.sfl1"),e);
						}
					}
				} else
					if (n.getNodeName().equals("SFLPAG")){			//numero di record per pagina (del subfile)
						try {
							this.subfileRecordPerPage = Integer.parseInt(getNodeValue(n.getChildNodes()));
						} catch (Exception e) {}
					} else
						if (n.getNodeName().equals("SFLDROP")){			//sfl drop record...
							this.sflDrop = true;
							try {
								String indCorr = getNodeValue(n.getChildNodes()) ;
								VideoAttributeType fat = VideoAttributeType.getAttributeByString(indCorr, 1) ;
								VideoAttribute vfa = this.attributes.get(fat);
								if (vfa==null){
									vfa = new VideoAttribute() ;
									vfa.setAttrType(fat) ;
									vfa.setAttrInd(null) ;
									vfa.setIndResp(null) ;
									vfa.setSflDrop(true) ;
									this.attributes.put(vfa.getAttrType(), vfa);
								} else
									vfa.setSflDrop(true) ;
							} catch (IntViewException e) {
								throw e;
							} catch (Exception e) {
								throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.sfl2"),e);
							}
						} else
							if (n.getNodeName().equals("FIELD")){			//qui si ha un nuovo campo
								//costruisco il recordBuffer corretto...
								if (this.asRecBuf==null){
									if (this.recordType==VideoRecordType.SUBFILE)
										this.asRecBuf = new AS400RecordBuffer(VideoBufferType.SUBFILE) ;
									else
										this.asRecBuf = new AS400RecordBuffer(VideoBufferType.RECORD) ;
								}
								
								VideoField vf = VideoField.loadFromXML(n.getChildNodes(),this);
								this.fields.add(vf);
								this.asRecBuf.addField(vf) ;
								// The first field carrying SFLRCDNBR holds the subfile RRN; later
								// ones are ignored.
								if (this.rrnManager==null && vf.getAttributes().containsKey(VideoAttributeType.FIELD_SFLRCDNBR))
									this.rrnManager = vf ;

								//si monitorano le righe della videata usate dai campi visibili (esclusi HIDDEN e NOVID)
								if(vf.getScope()!=VideoFieldScope.HIDDEN && !vf.isNoVideo()){
									if (!vf.isNoVideo()) {
										if (this.firstUsedRowTranslated==0)
											this.firstUsedRowTranslated = vf.getFieldCoordinates().getRowIni(true) ;
										else
											this.firstUsedRowTranslated = Math.min(vf.getFieldCoordinates().getRowIni(true),this.firstUsedRowTranslated) ;

										this.lastUsedRowTranslated = Math.max(vf.getFieldCoordinates().getRowIni(true)+vf.getFieldCoordinates().getNumOfRows()-1,this.lastUsedRowTranslated) ;
									}

									if (this.firstUsedRow==0)
										this.firstUsedRow = vf.getFieldCoordinates().getRowIni(false) ;
									else
										this.firstUsedRow = Math.min(vf.getFieldCoordinates().getRowIni(false), this.firstUsedRow) ;

									this.lastUsedRow = Math.max(vf.getFieldCoordinates().getRowIni(false)+vf.getFieldCoordinates().getNumOfRows()-1,this.lastUsedRow) ;
								}
							}
							else
								if (n.getNodeName().equals("SLNO")){			//numero di riga (di inizio del record)
									try {
										this.initialRow = Integer.parseInt(getNodeValue(n.getChildNodes()));
									} catch (Exception e) {}
								} else
									if (n.getNodeName().equals("WINDOW")){
										try {
											String r1 = new String() ;
											String c1 = new String() ;
											String r2 = new String() ;
											String c2 = new String() ;
											short v = 0 ;
											char temp[] = null ;
											// WINDOW holds four space-separated numbers: start
											// row, start column, rows, columns. The start values
											// are 1-based and stored 0-based; any parse failure
											// leaves the record outside a window.
											temp = getNodeValue(n.getChildNodes()).toCharArray() ;
											for(char element : temp){
												if (element==' '){
													v++ ;
													continue ;
												}

												switch (v) {
												case 0: r1 += element ; break ;
												case 1: c1 += element ; break ;
												case 2: r2 += element ; break ;
												case 3: c2 += element ; break ;
												}
											}
											this.windowCoor = new VideoCoordinate() ;
											this.windowCoor.setRowIni(Integer.parseInt(r1)-1) ;
											this.windowCoor.setColIni(Integer.parseInt(c1)-1) ;
											this.windowCoor.setNumOfRows(Integer.parseInt(r2)) ;
											this.windowCoor.setNumOfCols(Integer.parseInt(c2)) ;
											this.inWindow = true ;
										} catch (Exception e) {}
									} else
										if (n.getNodeName().equals("CLRL")){			//numero di righe da cancellare (record inside window)
											try {
												String v = getNodeValue(n.getChildNodes());
												// *ALL and *END map to the negative CLEAR_
												// constants; any other value must be a row count,
												// and a bad one keeps NO_CLEAR_SET.
												if (v.equals("*ALL"))			//clear to all
													this.rowsToDelete = CLEAR_ALL_RECORD;
												else
													if (v.equals("*END"))			//clear all record to end
														this.rowsToDelete = CLEAR_TO_END;
										else
											this.rowsToDelete = Integer.parseInt(v);
											} catch (Exception e) {}
										} else
											if (n.getNodeName().equals("KEY")) {	//key
												NodeList nl = n.getChildNodes();
												VideoAttributeType fat = null;				//che attributo: ENTER, CFxx, ROLLUP, ROLLDOWN, ecc.
												String ind = null;					//eventuale indicatore
												String indR = null;					//eventuale indicatore da settare
												for(int j=0; j<nl.getLength(); j++) {
													Node n1 = nl.item(j);
													if (n1.getNodeName().equals("VALUE")) {		//abbiamo il valore dell'attributo
														fat = VideoAttributeType.getAttributeByString(n1.getFirstChild().getNodeValue(),1);
													} else
														if ( n1.getNodeName().equals("INDI")) {	//eventuale attributo presente?
															ind = n1.getFirstChild().getNodeValue();
														} else
															if ( n1.getNodeName().equals("INDRESP")) {	//eventuale indicatore (da settare) presente?
																indR = n1.getFirstChild().getNodeValue();
															}
												}
												if (fat!=null) {
													VideoAttribute vfa = new VideoAttribute();
													vfa.setAttrType(fat);
													vfa.setAttrInd(ind);
													vfa.setIndResp(indR);
													if (fat.isAusiliaryAttribute())			//attributi ausiliari del tasto logico (SFLMSG, UNDERLINE, ecc.)
														this.ausiliaryAttributes.add(vfa);
													else
														attributes.put(vfa.getAttrType(), vfa);	//attributo principale
													// The INDRESP value is 1-based, so indicator 1 is
													// slot 0; a value outside the father's indicator
													// array throws.
													if (indR!=null)							//se serve indicatore da settare, lo metto nel response list
														this.indResp[Integer.parseInt(indR)-1] = true;
												}
											} else			//attributi ausiliari non gestiti direttamente dal tasto
												if (n.getNodeName().equals("SFLMSG")){	//sfl msg
													VideoAttribute vfa = new VideoAttribute() ;
													vfa.setAttrType(VideoAttributeType.RECORD_SFLMSG);
													NodeList nl = n.getChildNodes();
													for(int j=0; j<nl.getLength(); j++) {
														Node n1 = nl.item(j);
														if (n1.getNodeName().equals("VALUE"))		//abbiamo il valore dell'attributo
															vfa.setAttrText(n1.getFirstChild().getNodeValue()) ;
														else
															if ( n1.getNodeName().equals("INDI"))	//eventuale attributo presente?
																vfa.setAttrInd(n1.getFirstChild().getNodeValue()) ;
													}
													this.ausiliaryAttributes.add(vfa);
												}
			}

		//in caso di record senza campi si controlla di aver creato un AS400RecordBuffer
		if (this.asRecBuf==null){
			if (this.recordType==VideoRecordType.SUBFILE)
				this.asRecBuf = new AS400RecordBuffer(VideoBufferType.SUBFILE) ;
			else
				this.asRecBuf = new AS400RecordBuffer(VideoBufferType.RECORD) ;
		}

		// Linking back lets the subfile find its control record, and clearing starts the subfile
		// empty with RRN 0.
		if (this.recordType==VideoRecordType.SUBFILE_CONTROL){
			this.subfileCorrelated.setSubfileControlCorrelated(this) ;
			this.clearSubfile() ;
		}
	}

	/**
	 * Azzera le informazioni del record, preparandolo al loading di un nuovo file XML
	 */
	private void localInit() {
		this.fields = new Vector<VideoField>();
		this.postList = new Vector<PostListener>();
		this.asRecBuf = null;

		// Each record starts from a copy of the file-level attributes and response indicators, so
		// record-level KEY entries override them without changing the file's own map.
		this.attributes = (LinkedHashMap<VideoAttributeType,VideoAttribute>) father.getAttributes().clone();		//fotografia degli attributi globali del file

		this.indResp = (boolean[]) father.getIndResp().clone();	//indicatori da settare se presenti
		this.ausiliaryAttributes = new Vector<VideoAttribute>();	//attr ausiliari di uno specifico key (es. SFLMSG)

		//dispatcher del record stesso (comune a tutti i record)
		VideoAttribute vfa = new VideoAttribute();
		vfa.setAttrInd(null);
		vfa.setAttrType(VideoAttributeType.RECORD_DEFAULT);
		this.attributes.put(VideoAttributeType.RECORD_DEFAULT, vfa);

		vfa = new VideoAttribute();
		vfa.setAttrInd(null);
		vfa.setAttrType(VideoAttributeType.RECORD_ENTER);
		this.attributes.put(VideoAttributeType.RECORD_ENTER, vfa);

		this.recordName = null;
		this.initialRow = 1 ;
		this.rowsToDelete = NO_CLEAR_SET;
		this.recordType = VideoRecordType.RECORD ;
		this.subfileCorrelated = null;
		this.subfileRecordPerPage = 0;
		this.rrnManager = null;
		this.firstUsedRow = 0;
		this.lastUsedRow = 0;
		this.firstUsedRowTranslated = 0;
		this.lastUsedRowTranslated = 0;
		this.recordPlusSfl = null;
		this.internalRrn = 0;
		this.inWindow = false;
		this.windowCoor = null;
		this.sflDrop = false;
		this.lastSflRead = 0;
	}

	/**
	 * Chiude le classi associate agli elementi di videata (widget). Da farsi prima di chiudere una videata.
	 */
	protected void close() {
		try {
			for(VideoField f:this.fields)
				f.close() ;
		} catch (Exception e) {}
	}

	/**
	 * Carica i dati del record appena letto nel Record Buffer. I dati nel Record Buffer vengono quindi passati ai campi.
	 */
	public void loadRecord(AS400GenericBuffer buffer) throws IntViewException {

		asRecBuf.loadData(buffer.getRecordData(), buffer.getRrn());

		// setta gli indicatori degli attributi pari a se stessi e riempe la mappa di 99 della response list
		for (VideoAttribute fa : this.attributes.values())
			fa.setActive(fa.getAttrInd()==null || asRecBuf.getInd0199(buffer.getRrn()).evaluate(fa.getAttrInd()));	//settaggio dell'indicatore

		for (VideoAttribute fa : this.ausiliaryAttributes)
			fa.setActive(fa.getAttrInd()==null || asRecBuf.getInd0199(buffer.getRrn()).evaluate(fa.getAttrInd()));	//settaggio dell'indicatore

		//in caso di record subfile, check del DS IV$$RECMOD
		if (this.recordType==VideoRecordType.SUBFILE) {
			VideoAttribute va = this.attributes.get(VideoAttributeType.RECORD_SFLNXTCHG) ;
			if (va!=null && va.isActive())
				asRecBuf.setFieldValue("IV$$RECMOD", "1", buffer.getRrn());	//imposta l'indicatore di subfile modificato
			return ;
		}
		else //altrimenti se è un sfl control, controlla se c'è il *CLEAR per resettare e inizializza il last sfl
			if (this.recordType==VideoRecordType.SUBFILE_CONTROL){
				VideoAttribute va = this.attributes.get(VideoAttributeType.RECORD_SFLCLR) ;
				if (va!=null && va.isActive())
					this.clearSubfile() ;
				this.setLastSflRead(0) ;
			}

		// carica i dati nei rispettivi campi
		for(VideoField f:this.fields){
			f.setOutput(asRecBuf) ;

			try {
				// The RRN field's value drives the internal RRN; a non-numeric value is ignored.
				if (f==this.rrnManager) this.setInternalRrn(Integer.parseInt(f.getFieldValue())) ;
			} catch (Exception e) {}
		}
	}

	/**
	 * Ottiene il prossimo record del subfile, finito il caricamento restituisce un EOF
	 */
	public byte[] getSubfileRecord(int rrn) throws IntViewException {
		try {

			//si cicla nel sfl alla ricerca di un record «modificato» quando si chiede il -1
			//un ulteriore modifica farebbe slittare la ricerca del record «modificato» all'indietro
			//quindi bisogno considerare 1 posizione consecutiva dopo quella appena considerata
			if(rrn==-1)
				for(int i = this.subfileControlCorrelated.getLastSflRead(); i<SFL_MAX_RECORDS; i++){
					Object o = this.asRecBuf.getFieldValue("IV$$RECMOD", i+1) ;
					if (o==null) break ;

					if (o.equals("1")){
						rrn = i+1 ;
						break;
					}
				}

			// Reaching EOF also resets the control record's read position, so the next -1 sequence
			// starts again from the first record.
			if (rrn == -1 || !this.asRecBuf.chkRecordExist(rrn)){
				this.subfileControlCorrelated.setLastSflRead(0) ;	//azzera l'ultima lettura del subfile
				return asRecBuf.getEOF() ;	//manda fuori l'EOF
			} else {
				//imposta il RRN num
				this.subfileControlCorrelated.setRrnNumber(rrn) ;

				//imposta il DSRRN
				this.father.setDsNumrrn(rrn) ;

				this.setDsValues(rrn) ;		//imposta i valori dei DS
				// The flag is reset once the record is returned, so each changed record is
				// delivered only once until it is marked again.
				this.asRecBuf.setFieldValue("IV$$RECMOD", "0", rrn);	//resetta l'indicatore di subfile modificato
				return this.asRecBuf.getData(rrn) ;	//manda fuori il prossimo record del subfile
			}
		} catch (IntViewException ive){
			throw ive ;
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR,Messages.getString("error.video.sfl3"),e) ;
		}
	}

	private int getLastSflRead(){
		return this.lastSflRead ;
	}

	/**
	 * Imposta il Relative Record Number del subfile.
	 */
	private void setRrnNumber(int rrn) {
		this.setInternalRrn(rrn);	//settaggio interno
		if (this.rrnManager!=null)			//open interna non sono presenti rrn
			this.rrnManager.setFieldValue(Integer.toString(rrn));	//settaggio sul campo

		this.setLastSflRead(rrn) ;	//settaggio ultimo sfl letto.
	}

	private void setLastSflRead(int rrn){
		this.lastSflRead = rrn ;
	}

	/**
	 * Azzera il subfile.
	 */
	private void clearSubfile(){
		// Clearing empties the related subfile's buffer, so it is valid only on a subfile control
		// record.
		this.subfileCorrelated.asRecBuf.initRecords() ;
		this.setInternalRrn(0) ;
		this.setRrnNumber(0) ;
		this.setLastSflRead(0) ;
	}

	/*
	 * PUBLISHERS
	 */

	/**
	 * Invia, ad eventuali ascoltatori registrati, il tasto che è stato premuto.
	 */
	protected void postRecord(VideoAttributeType at, int counter) throws IntViewException {

		VideoAttribute va = this.attributes.get(at);

		//se l'attributo esiste (se non nullo) ed è stato impostato l'indicatore procede con la post
		if ((va!=null && va.isActive()) || (this.recordType==VideoRecordType.SUBFILE_CONTROL && (at==VideoAttributeType.RECORD_ROLLDOWN || at==VideoAttributeType.RECORD_ROLLUP))){

			//aggiorna i campi a partire dai widget
			this.updateFields(false) ;

			if (this.recordType==VideoRecordType.SUBFILE_CONTROL && at==VideoAttributeType.RECORD_ROLLDOWN){
				int recPerPag = this.getSubfileRecordPerPage() ;
				if (counter == 0) counter = 1;
				// Rolldown moves back by one page per repeat: with 10 records per page, internal
				// RRN 25 and counter 2 gives 25 - 20 = 5; a result below 1 is clamped to 1, and a
				// counter of 0 still counts as one page.
				this.setInternalRrn(this.getInternalRrn() - recPerPag*counter) ;	//tolgo dall'attuale numero relativo un numero di record/riga pari al record/riga per pagina
				if (this.getInternalRrn()<1) this.setInternalRrn(1) ;	//se va al negativo si imposta a 1
				this.firePostEvent(new PostEvent("Post del subfile Pg.in.",this,AS400PostType.SUBFILE_POST)) ;		//si lancia un evento solo di pager in/out
				return ;
			}

			if (this.recordType==VideoRecordType.SUBFILE_CONTROL && at==VideoAttributeType.RECORD_ROLLUP){
				int recPerPag = this.getSubfileRecordPerPage() ;
				if (counter == 0) counter = 1;
				// The rollup target is snapped to the first RRN of its page, and the move happens
				// only if that record exists within SFL_MAX_RECORDS; otherwise control falls
				// through so the key reaches the program as a normal post, and only if the record
				// defines it.
				int i = this.calcFirstRrnPerPage(this.getInternalRrn()+recPerPag*counter) ;
				if (i<=9999 && this.subfileCorrelated.asRecBuf.chkRecordExist(i)){
					this.setInternalRrn(i) ;	//prima riga della pagina successiva
					this.firePostEvent(new PostEvent("Post del subfile Pg.in.",this,AS400PostType.SUBFILE_POST)) ;		//si lancia un evento solo di pager in/out
					return ;
				}
				//fine del subfile: il ROLLUP passa al programma, se il tasto è definito
			}

			if (va==null)
				return ;

			if (this.recordType==VideoRecordType.SUBFILE_CONTROL && this.attributes.get(at).isSflDrop()){
				//se il subfile è vuoto è inutile fare un controllo!
				if ((this.subfileCorrelated.getLastUsedRow(true)-this.subfileCorrelated.getFirstUsedRow(true))==0) {
					this.firePostEvent(new PostEvent("Post del subfile sfldrop",this,AS400PostType.SUBFILE_POST)) ;	//lancia un evento di post del sub-file
					return ;
				}

				// Before the flag is toggled, a folded subfile realigns the internal RRN to a page
				// start, since the page size changes with the toggle.
				if (this.sflDrop)
					this.setInternalRrn(this.calcFirstRrnPerPage(this.getInternalRrn())) ;

				this.sflDrop = !this.sflDrop ;
				this.firePostEvent(new PostEvent("Post del subfile sfldrop",this,AS400PostType.SUBFILE_POST)) ;	//lancia un evento di post del sub-file
				return ;
			}

			//resetta l'elenco dei 99 della response list
			for (byte i=0; i<this.indResp.length; i++)
				if (this.indResp[i])
					this.asRecBuf.getInd0199(0).setInd('0',i);

			//imposta il CFxx...
			String cmd = at.getStringValue() ;
			if (cmd!=null && cmd.startsWith("CF"))
				this.asRecBuf.getIndCF(0).setInd('1',cmd);			//imposta l'indicatore del CFxx

			if(va.getIndResp()!=null)		//eventuale indicatore specifico per il KEY (tasto) impostato
				this.asRecBuf.getInd0199(0).setInd('1',va.getIndResp());

			// se l'attributo originario non è RECORD_ENTER, il validation command-key deve essere il master
			if (at!=VideoAttributeType.RECORD_ENTER){
				VideoAttribute vld = this.attributes.get(VideoAttributeType.RECORD_VLDCMDKEY) ;

				if (vld!=null && vld.isActive() && vld.getIndResp()!=null)
					this.asRecBuf.getInd0199(0).setInd('1',vld.getIndResp());
			}

			this.firePostEvent(new PostEvent(Messages.getString("text.video.recordpost"),this,AS400PostType.REAL_POST)) ;	//lancia un evento di post del record
		}
	}

	/**
	 * Commuta tutti i campi in modalità di scrittura del recordBuffer e li aggiorna.
	 */
	private void updateFields(boolean onlySfl) throws IntViewException {

		Vector<VideoField> vff = (this.recordPlusSfl!=null) ? this.recordPlusSfl : this.fields ;
		for(VideoField f:vff){
			// Fields with an RRN belong to the subfile and write into its buffer; with onlySfl
			// set, record fields are skipped.
			if (f.getNumRrn()!=0 && this.subfileCorrelated!=null)
				f.setInput(this.subfileCorrelated.asRecBuf) ;
			else
				if (!onlySfl)
					f.setInput(asRecBuf) ;
		}
	}

	/**
	 * Ottiene il nome del record (VideoRecord).
	 */
	public String getRecordName() {
		return this.recordName;
	}

	/**
	 * Ottiene la riga iniziale del record (VideoRecord).
	 */
	public int getInitialRow(boolean mergeSubfile) {

		if (this.recordType==VideoRecordType.SUBFILE_CONTROL && mergeSubfile){		//se è richiesta una risultante con merge del subfile bisogna allinenare le iniziali...
			int f1 = this.subfileCorrelated.getFirstUsedRow(true) ;
			int f2 = this.getFirstUsedRow(true) ;
			// A first row of 0 means the record has no visible fields, so 9999 is used to keep it
			// out of the minimum.
			if (f1==0) f1=9999 ;
			if (f2==0) f2=9999 ;
			return Math.min(f1, f2) ;
		}

		return this.initialRow;
	}

	/**
	 * Ottiene il numero di righe da cancellare (VideoRecord).
	 */
	public int getRowsToDelete() {

		//per ora fa solo il merge del subfile (non si è sicuri che dia il risultato giusto)
		if (this.recordType==VideoRecordType.SUBFILE_CONTROL) {
			// Merged clear range: the subfile starts at its first used row and spans its row
			// height times the records per page. A subfile on rows 5-6 with 4 per page gives 5 +
			// 2*4 - 1 = 12; the larger of that and the control record's last row is returned.
			int f1 = this.subfileCorrelated.getFirstUsedRow(false) + ((this.subfileCorrelated.getLastUsedRow(false) - this.subfileCorrelated.getFirstUsedRow(false)) + 1) * this.subfileRecordPerPage - 1 ;
			int f2 = this.getLastUsedRow(false) ;
			return Math.max(f1, f2) ;
		}

		return this.rowsToDelete;
	}

	/**
	 * Ottiene la mappa degli attributi del record.
	 */
	public LinkedHashMap<VideoAttributeType,VideoAttribute> getAttributes() {
		return this.attributes;
	}

	/**
	 * Ottiene la massima riga contenente il record.
	 */
	public int getVideoRow() {
		if (this.inWindow)
			return this.windowCoor.getNumOfRows();
		else
			return this.father.getVideoRow();
	}

	/**
	 * Ottiene la massima colonna contenente il record.
	 */
	public int getVideoCol() {
		if (this.inWindow)
			return this.windowCoor.getNumOfCols();
		else
			return this.father.getVideoCol();
	}

	/**
	 * Ottiene la "videata" di cui questo record fa parte.
	 */
	public VideoFile getFather(){
		return this.father ;
	}

	/**
	 * Ottiene tutti i campi presenti nel record (inclusi quelli ereditati dal subfile correlato).
	 */
	public Vector<VideoField> getFields() throws IntViewException {

		if (this.recordType==VideoRecordType.SUBFILE_CONTROL &&
				this.attributes.get(VideoAttributeType.RECORD_SFLDSPCTL)!=null &&
				this.attributes.get(VideoAttributeType.RECORD_SFLDSPCTL).isActive()){	//se ci sono delle righe dinamiche in sfl (priorità)...

			// recordPlusSfl is rebuilt on every call; updateFields, synchronizeVideoFields and
			// getFieldByName use it instead of fields while it is not null.
			this.recordPlusSfl = new Vector<VideoField>() ;		//azzera la lista di campi + righe dinamiche

			for(VideoField f:this.fields)
				this.recordPlusSfl.add(f) ;						//aggiunge i campi normali del sfl control...

			int _rrn = this.calcFirstRrnPerPage(this.getInternalRrn()) ;
			int _sflHeight = (this.subfileCorrelated.getLastUsedRow(true) - this.subfileCorrelated.getFirstUsedRow(true)) +1 ;

			int _page = _rrn + this.getSubfileRecordPerPage() ;
			//per comodità qui compaiono tutte le righe del record (utilizzate) ma quando succede un changed il campo fa se stesso...

			//imposta un contatore per la resization della cordinate di un sfl in base alla presenza del SFLDROP
			int conta = 0 ;

			// Builds one page of dynamic rows from the first RRN of the current page, stopping at
			// the page end, at SFL_MAX_RECORDS or at the first missing record.
			for(int i=_rrn; i<=9999 && i<_page && this.subfileCorrelated.asRecBuf.chkRecordExist(i); i++){
				for(VideoField vf:this.subfileCorrelated.fields) {

					// Under SFLDROP only fields on the subfile's first row are shown, and each
					// record takes one screen row; otherwise each record is offset by the full
					// subfile height.
					if (this.sflDrop && vf.getFieldCoordinates().getRowIni(true)!=this.subfileCorrelated.getFirstUsedRow(true))
						continue ;

					VideoField _v = vf.cloneField(i,conta,0) ;
					_v.setOutput(this.subfileCorrelated.asRecBuf) ;		//legge i dati dal record buffer del sfl
					this.recordPlusSfl.add(_v) ;
				}

				if (this.sflDrop) conta ++ ;
				else conta += _sflHeight ;
			}

			return this.addSflHeaders(this.recordPlusSfl) ;

		} else
			this.recordPlusSfl = null ;

		return this.addSflHeaders(this.fields) ;
	}

	/**
	 * Aggiunge i campi della testata di sfl.
	 */
	private Vector<VideoField> addSflHeaders(Vector<VideoField> flds) throws IntViewException {
		if (this.recordType==VideoRecordType.SUBFILE_CONTROL && this.subfileCorrelated!=null){
			Vector<VideoField> fields1 = new Vector<VideoField>(flds) ;
			for(VideoField vf:this.subfileCorrelated.getFields()){
		    	if (vf.getSflTitleField()!=null) fields1.add(vf.getSflTitleField()) ;
		    }

			return fields1 ;
		} else
			return flds ;
	}

	/**
	 * Calcola il RRN del record relativo alla prima pagina in base al RRN corrente.
	 */
	protected int calcFirstRrnPerPage(int rrn){
		// An RRN of 0 means an empty or just-cleared subfile and maps to 0 rather than to a page
		// start.
		if (rrn==0) return 0 ;
		int _page = this.getSubfileRecordPerPage() ;
		try {
			// Returns the first RRN of the page holding rrn. With 10 per page: rrn 25 gives t = 1,
			// remainder 5 so t = 2, result 21; rrn 20 gives t = 1, remainder 0, result 11. A page
			// size of 0 throws, is caught, and yields 1.
			int t = ((rrn/_page)-1);
			int t1 = rrn%_page ;
			if (t1>0) t++ ;
			return (t*this.getSubfileRecordPerPage())+1 ;
		} catch (Exception e) {}
		return 1 ;
	}

	/*****************************
	 * ALTRI METODI DI UTILITY
	 *****************************/

	/**
	 * Ottiene un valore di un NodeList
	 */
	private String getNodeValue(NodeList nl) throws Exception {
		for(int x=0; x<nl.getLength(); x++) {
			Node n1 = nl.item(x);
			if (n1.getNodeName().equals("VALUE")) {		//abbiamo trovato il VALUE
				return n1.getFirstChild().getNodeValue();
			}
		}
		return null;
	}

	/*****************************
	 * GESTIONE DEGLI EVENTS
	 *****************************/

	/**
	 * Gestisce una key press su un campo.
	 * Manda al record la relativa gestione di una key press.
	 */
	public void handleEvent( Event event ) {

		try {
			//attributi di interesse (key)
			int c = event.keyCode ;
			int m = event.stateMask ;

			//se è enter su un widget multi-line allora default
			if (c==SWT.CR && (event.widget.getStyle() & SWT.MULTI) != 0 && event.detail!=30) return ;

			boolean movement = false ;

			if (c==0 && m==0)
				c = VideoBuilder.cnvNullKeyCode(c) ;	//conversione del keycode nullo

			VideoAttributeType at = null ;
			MoveCursorType mc = null;
			int counter = event.count;

			switch (c) {
			case SWT.CR:
				if (m==SWT.SHIFT) {		//SHIFT+ENTER
					mc = MoveCursorType.ROW_DOWN; movement=true;
					break;
				}
				at = VideoAttributeType.RECORD_ENTER ;
				break;
			case SWT.PAGE_UP: at = VideoAttributeType.RECORD_ROLLDOWN ; break ;
			case SWT.PAGE_DOWN: at = VideoAttributeType.RECORD_ROLLUP ; break ;
			case SWT.F1: if (event.stateMask==SWT.SHIFT) at = VideoAttributeType.RECORD_CF13 ; else if (event.stateMask==0) at = VideoAttributeType.RECORD_CF01 ; break;
			case SWT.F2: if (event.stateMask==SWT.SHIFT) at = VideoAttributeType.RECORD_CF14 ; else if (event.stateMask==0) at = VideoAttributeType.RECORD_CF02 ; break;
			case SWT.F3: if (event.stateMask==SWT.SHIFT) at = VideoAttributeType.RECORD_CF15 ; else if (event.stateMask==0) at = VideoAttributeType.RECORD_CF03 ; break;
			case SWT.F4: if (event.stateMask==SWT.SHIFT) at = VideoAttributeType.RECORD_CF16 ; else if (event.stateMask==0) at = VideoAttributeType.RECORD_CF04 ; break;
			case SWT.F5: if (event.stateMask==SWT.SHIFT) at = VideoAttributeType.RECORD_CF17 ; else if (event.stateMask==0) at = VideoAttributeType.RECORD_CF05 ; break;
			case SWT.F6: if (event.stateMask==SWT.SHIFT) at = VideoAttributeType.RECORD_CF18 ; else if (event.stateMask==0) at = VideoAttributeType.RECORD_CF06 ; break;
			case SWT.F7: if (event.stateMask==SWT.SHIFT) at = VideoAttributeType.RECORD_CF19 ; else if (event.stateMask==0) at = VideoAttributeType.RECORD_CF07 ; break;
			case SWT.F8: if (event.stateMask==SWT.SHIFT) at = VideoAttributeType.RECORD_CF20 ; else if (event.stateMask==0) at = VideoAttributeType.RECORD_CF08 ; break;
			case SWT.F9: if (event.stateMask==SWT.SHIFT) at = VideoAttributeType.RECORD_CF21 ; else if (event.stateMask==0) at = VideoAttributeType.RECORD_CF09 ; break;
			case SWT.F10: if (event.stateMask==SWT.SHIFT) at = VideoAttributeType.RECORD_CF22 ; else if (event.stateMask==0) at = VideoAttributeType.RECORD_CF10 ; break;
			case SWT.F11: if (event.stateMask==SWT.SHIFT) at = VideoAttributeType.RECORD_CF23 ; else if (event.stateMask==0) at = VideoAttributeType.RECORD_CF11 ; break;
			case SWT.F12: if (event.stateMask==SWT.SHIFT) at = VideoAttributeType.RECORD_CF24 ; else if (event.stateMask==0) at = VideoAttributeType.RECORD_CF12 ; break;

			case SWT.KEYPAD_CR: at = VideoAttributeType.RECORD_ENTER ; break; // riconoscimento della pressione tasto enter
			default:
				return ;
			}

			if (at==null && mc==null)	// se il tasto premuto non è valido, allora dflt
				return ;

			//se il gestore non è attivo il tasto non viene gestito
			if (!this.getFather().getManager().getManager().isActive())
				return;

			//verifica se la video è sospesa e quindi non disponibile...
			if (this.getFather().getManager().getManager().getManager().isVideoSuspended()){
				return;
			}

			//blocca l'azione di default del tasto F10
			if (c==SWT.F10)
				event.doit = false ;

			if(!this.synchronizeVideoFields((Control)event.widget))	//se sync non ok allora dflt
				return ;

			if (movement)			//se spostamento del cursore, allora niente record
				VideoCursorManager.moveCursor(mc,event.widget,this.getFather().getManager().getVideoFields()) ;
			else
				this.postRecord(at,counter)	;	 //altrimenti posta il record

		}
		catch (Exception e) {
			MessageBox mb = new MessageBox(event.widget.getDisplay().getActiveShell(),SWT.ICON_ERROR | SWT.OK);
			mb.setText(Messages.getString("default.error"));
			String msg = e.getMessage();
			if (msg == null)
				msg = e.toString();
			mb.setMessage(msg);
			mb.open();
		}
	}

	/**
	 * Sincronizza tutti i widget della videata facendo forzare le logiche di enablingEvent...
	 */
	public boolean synchronizeVideoFields(Control actCntrl) throws IntViewException {

		Vector<VideoField> vf = (this.recordPlusSfl!=null) ? this.recordPlusSfl : this.fields ;

		//per la combo a cascata...
		if (actCntrl!=null && actCntrl.getParent() instanceof CustCComboCli)
			actCntrl = actCntrl.getParent() ;	//se parent è un CustCComboCli è come ci fosse lo stesso widget interno della custom

		for(VideoField f:vf){
			GenericCustomWidget gcw = f.getCustomWidgetAttached() ;

			if (gcw==null) continue ;					//se non c'è, continue
			if (gcw.getInternalWidget()==null) continue ;		//se non c'è widget interno allora è un elemento grafico -> continua!

			//se il controllo che ha lanciato l'evento non è lo stesso widget all'interno della custom...
			if (actCntrl != null && !(actCntrl instanceof Slider)) {
				if (gcw.getInternalWidget()!=actCntrl) {	//non è il widget che ha lanciato l'evento, non serve continuare...
					if(IntViewEnvironment.ONLINE_VIDEO_EVENT)
						continue ;
				}
			}

			if (gcw instanceof IOCustomWidget && !((IOCustomWidget)gcw).checkWidgetValue(gcw.getInternalWidget()))
				return false ;
			if(IntViewEnvironment.ONLINE_VIDEO_EVENT && !(actCntrl instanceof Slider))
				break ;
		}
		return true ;
	}

	/*****************************
	 * GESTIONE DEI POST EVENTS
	 *****************************/

	public synchronized void addPostListener(PostListener listener) {
		this.postList.add(listener) ;
	}

	public synchronized void removePostListener(PostListener listener) {
		this.postList.remove(listener) ;
	}

	/**
	 * Scatena un post event per la gestione del programma AS400.
	 */
	protected void firePostEvent(PostEvent postEvent) {

		for (PostListener i : this.postList)
			i.videoPost(postEvent);
	}

	/**
	 * Ottiene il record buffer del record. 
	 */
	public AS400RecordBuffer getAsRecBuf(boolean isPost) throws DataException{	//imposta se è una post i dati o se è solo un recupero di dati per il subfile...
		if (isPost)
			this.setDsValues(0) ;
		return this.asRecBuf;
	}

	/**
	 * Imposta i valori alle strutture dati IV$$...
	 */
	private void setDsValues(int rrn) throws DataException {
		this.asRecBuf.setFieldValue("IV$$DSROWCOL", (short)this.father.getDsRowCol(),rrn) ;
		this.asRecBuf.setFieldValue("IV$$DSRRN", (short)this.father.getDsNumrrn(),rrn) ;
		// IV$$DSRRNL carries the subfile's used record count on a control record and 0 otherwise;
		// values are cast to short.
		this.asRecBuf.setFieldValue("IV$$DSRRNL", ((this.recordType==VideoRecordType.SUBFILE_CONTROL) ? (short)this.subfileCorrelated.asRecBuf.getUsedRecords() : (short) 0),rrn) ;
		this.asRecBuf.setFieldValue("IV$$DSNOMF", this.father.getVideoName(),rrn) ;
		this.asRecBuf.setFieldValue("IV$$DSNOMR", this.father.getActualRecord().getRecordName(),rrn) ;
	}

	/**
	 * Ottiene il tipo di record.
	 */
	public VideoRecordType getRecordType() {
		return recordType;
	}

	/**
	 * Ottiene il record del subfile correllato.
	 */
	public VideoRecord getSubfileCorrelated() {
		return this.subfileCorrelated;
	}

	/**
	 * Ottiene il numero di record per pagina.
	 */
	public int getSubfileRecordPerPage() {
		if (this.sflDrop){
			// With SFLDROP set, each record counts as one row per line of its height: 5 records
			// two rows high give 10 as the page size used for paging.
			int _sflHeight = (this.subfileCorrelated.getLastUsedRow(false) - this.subfileCorrelated.getFirstUsedRow(false)) +1 ;
			return this.subfileRecordPerPage * _sflHeight ;
		}
		return this.subfileRecordPerPage;	//ritorna i record per pagina
	}

	/**
	 * Ottiene il subfilecontrol correllato in caso di subfile.
	 */
	public VideoRecord getSubfileControlCorrelated() {
		return subfileControlCorrelated;
	}

	/**
	 * Imposta il subfilecontrol correlato nel caso di videata.
	 */
	public void setSubfileControlCorrelated(VideoRecord subfileControlCorrelated) {
		this.subfileControlCorrelated = subfileControlCorrelated;
	}

	/**
	 * Ottiene la prima riga effettivamente utilizzata.
	 */
	protected int getFirstUsedRow(boolean translated){
		return (translated) ? this.firstUsedRowTranslated : this.firstUsedRow ;
	}

	/**
	 * Ottiene l'ultima riga effettivamente utilizzata.
	 */
	protected int getLastUsedRow(boolean translated){
		return (translated) ? this.lastUsedRowTranslated : this.lastUsedRow ;
	}

	/**
	 * Indica se il record è inserito in una finestra.
	 */
	public boolean isInWindow(){
		if (this.recordType==VideoRecordType.SUBFILE && this.subfileControlCorrelated!=null)
			return this.subfileControlCorrelated.inWindow ;
		else
			return this.inWindow ;
	}

	/**
	 * Ottiene le coordinate della finestra associata al record.
	 */
	public VideoCoordinate getWindowCoor(){
		if (this.recordType==VideoRecordType.SUBFILE && this.subfileControlCorrelated!=null)
			return this.subfileControlCorrelated.windowCoor ;
		else
			return this.windowCoor ;
	}

	/**
	 * Ottiene il rrn interno associato al sfl control.
	 */
	protected int getInternalRrn(){
		// An internal RRN of 0 is reported as 1, so paging always starts from a valid record.
		return (this.internalRrn==0) ? 1 : this.internalRrn ;
	}

	protected void setInternalRrn(int inR){
		this.internalRrn = inR ;
		// Every change also publishes the first RRN of its page to the file as its DS RRN.
		this.father.setDsNumrrn(this.calcFirstRrnPerPage(inR)) ;
	}

	/**
	 * Imposta gli indicatori di risposta sul record.
	 */
	public void setInds(char[] buffer) throws IntViewException {
		this.asRecBuf.loadInds(buffer,0) ;
	}

	/**
	 * Imposta gli indicatori di CFxx sul record.
	 */
	public void setCFInds(char[] buffer) throws IntViewException {
		this.asRecBuf.loadCFInds(buffer,0) ;
	}

	/**
	 * Ottiene gli indicatori di risposta associati al record
	 */
	public boolean[] getIndResp(){
		return this.indResp ;
	}

	/**
	 * Ritorna le coordinate per dipingere i decorators dello SFLFIL...
	 */
	public SflDecorationVideoCoordinate getSflDecorationCoordinates(int oRow, int oCol){
		if (this.recordType!=VideoRecordType.SUBFILE_CONTROL)
			return null ;

		SflDecorationVideoCoordinate sc = new SflDecorationVideoCoordinate() ;
		sc.setRowIni(this.subfileCorrelated.getFirstUsedRow(true)) ;
		int ini = oCol ;

		// Decorations sit two columns right of the wider of the screen or window width and the
		// given column.
		if (this.isInWindow()) ini = Math.max(this.windowCoor.getNumOfCols(),ini) ;
		else ini = Math.max(this.father.getVideoCol(),ini) ;
		sc.setColIni(ini+2) ;
		sc.setNumOfCols(1) ;
		sc.setRowOffset(0) ;
		// The height is the subfile's row span times records per page.
		sc.setNumOfRows((this.subfileCorrelated.getLastUsedRow(false)-sc.getRowIni()+1) * this.subfileRecordPerPage) ;

		sc.setSflRowsPerPage(this.getSubfileRecordPerPage()) ;
		sc.setSflIniRow(this.calcFirstRrnPerPage(this.getInternalRrn())) ;

		sc.setSflTotRows(this.subfileCorrelated.asRecBuf.getUsedRecords()) ;

		return sc ;
	}

	/**
	 * Ottiene un elenco campi a partire dal nome
	 */
	public VideoField[] getFieldByName(String name, boolean withSubfile) throws IntViewException {

		List<VideoField> flds = new ArrayList<VideoField>() ;

		try {
			Vector<VideoField> vf = (withSubfile && this.recordPlusSfl!=null) ? this.recordPlusSfl : this.fields ;

			for(VideoField f:vf){
				if (f.getScope()!=VideoFieldScope.CONSTANT && f.getFieldName().equals(name))
					flds.add(f) ;
			}

			if (!flds.isEmpty())
				return flds.toArray(new VideoField[0]) ;
			else
				return null ;

		} catch (Exception e){
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.fieldnotfound"),e) ;
		}
	}

	/**
	 * Ottiene la constanta a partire dalla posizione, in caso di multiriga...
	 */
	public VideoField[] getConstantByPosition(String position) throws IntViewException {

		ArrayList<VideoField> consts = null ;
		boolean found = false ;

		try{
			for(VideoField f:this.fields){
				if (f.getScope()==VideoFieldScope.CONSTANT && f.getTextPosition().equals(position)){
					if (!found) {
						found = true ;
						consts = new ArrayList<VideoField>() ;
					}
					consts.add(f) ;
				}
			}
			return (found) ? consts.toArray(new VideoField[consts.size()]) : null ;

		} catch (Exception e){
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.fieldnotfound"),e) ;
		}
	}

	/**
	 * Ottiene l'elenco di attributi ausiliari (specificati nel KEY del tasto)
	 */
	public Vector<VideoAttribute> getAusiliaryAttributes(){
		return this.ausiliaryAttributes ;
	}
}
