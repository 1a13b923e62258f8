/*
 * Holds static, process-wide environment state for building SWT screens: the client type, layout
 * constants, the video and environment property maps, and the focus widgets. setProperties must
 * run before buildVideo or setControlProperty, because these read the maps and multisessProp
 * without null checks. buildVideo collects a record's enabled fields, sizes a layout from their
 * outer coordinates, and lets environment properties assign a custom manager by position. It then
 * creates each widget, applies colours and attributes through setControlProperty, and sets the tab
 * order and focus. The public methods that read or write shared state are synchronized on the
 * class, because focusWid and forcedWid are shared between calls.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.EnvironmentPropertyType;
import com.pelladex.intview.enums.EnvironmentVideoScope;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.layout.IntViewLayout;
import com.pelladex.intview.layout.IntViewLayoutData;
import com.pelladex.intview.layout.IntViewLayoutFixed;
import com.pelladex.intview.manager.IntViewVideoWindow;
import com.pelladex.intview.properties.EnvironmentProperty;
import com.pelladex.intview.properties.MultiSessProperty;
import com.pelladex.intview.properties.VideoProperty;
import com.pelladex.intview.video.customactions.CustomActionVideo;
import com.pelladex.intview.video.customwidgets.SubfileDecoration;
import com.pelladex.intview.video.views.CustButtonBase;
import com.pelladex.intview.video.views.CustCComboCli;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Classe Statica di gestione dell'ambiente
 */
public class IntViewEnvironment 
{
	/**
	 * Chooses which client-specific setUpVideoDefault runs; if it is null, neither runs.
	 */
	public static IntViewClientType CLIENT_TYPE=null;
	
	public static int VIDEO_ROW_SPACING=3;
	
	public static int FONT_ADDITIONAL_HEIGHT=0; // Incremento altezza font
	
	public static final int VIDEO_MARGIN=1; // Margine video!
	
	public static final int DECORATION_COLS=2; // Spazio per decoratori
	
	public static boolean ONLINE_VIDEO_EVENT=true;
	
	public static boolean COMMAND_BUTTONS_PREFIX=true;
	
	static
	{
		// On Mac the font height grows by 2 and row spacing drops from 3 to 1.
		if(System.getProperty("os.name").startsWith("Mac"))
		{
			FONT_ADDITIONAL_HEIGHT+=2;
			VIDEO_ROW_SPACING-=2;
		}
	}
	
	/**
	 * Reset at each buildVideo; set to the first widget that qualifies for focus.
	 */
	private static Control focusWid=null; // Widget di default per il focus
	
	/**
	 * Set by setControlProperty from the first attribute marked as position; it takes precedence
	 * over focusWid.
	 */
	private static Control forcedWid=null; // Widget forzato per il focus
	
	private static LinkedHashMap<VideoAttributeType,VideoProperty> videoProperties=null; // Proprietà dei video
	
	private static LinkedHashMap<EnvironmentPropertyType,EnvironmentProperty> envProperties=null; // Property di ambiente
	
	protected static MultiSessProperty multisessProp=null;
	
	private static Locale clientLocale=null; // Locale del client
	
	/**
	 * Copied from the RECORD_DEFAULT property in setProperties; it selects IntViewLayoutFixed in
	 * buildVideo.
	 */
	private static boolean fixedLayout=false; // Layout a pixel non abilitato
	
	private static boolean statsPanel=false; // Pannello delle statische non abilitato
	
	public static synchronized void buildVideo(Composite video,VideoRecord videoRec,Font videoFont,boolean inWindow) throws IntViewException
	{
		try
		{	
			// Both fields are static, so values from the previous screen must be cleared before
			// this one is built.
			focusWid=null;
			forcedWid=null;
			
			boolean firstWid=true;
			
			// Adds the record as a key-down filter on the whole Display; unloadVideo removes it,
			// so the two calls must be paired or the record keeps receiving keys.
			video.getDisplay().addFilter(SWT.KeyDown,videoRec);
							
			Canvas c=null;

			c=new Canvas(video,SWT.NONE);
			// A failure to copy the font is ignored, and the canvas keeps its own default font.
			try
			{
				c.setFont(video.getFont());
			}
			catch(Exception e)
			{
				
			}
			GridData videoData=new GridData(GridData.FILL_BOTH);
			c.setLayoutData(videoData);
			Map<Integer,VideoField>[] vf=videoRec.getFather().getManager().getVideoFields();
			
			VideoFile winfile=null;
			// winfile is set only for window screens; it restricts the fields kept to those whose
			// grandparent is this file.
			if(inWindow)winfile=videoRec.getFather();
			SubfileDecoration sflDec=videoRec.getFather().getSflDecoration();
			int row=videoRec.getVideoRow();
			int col=videoRec.getVideoCol();
										
			// Impostazione comportamenti sulle posizioni
			for(EnvironmentPropertyType ept:EnvironmentPropertyType.values())
			{
				// envProperties must hold an entry for every EnvironmentPropertyType, or this call
				// throws NullPointerException and the screen fails with VideoException.
				EnvironmentProperty ep=envProperties.get(ept);
				ep.initVideo(row,col);
			}
			// oRow and oCol start at the record origin and grow to the largest third and fourth
			// out-coordinate values of the kept fields. For example, origin 1,1 and a field whose
			// out coordinates end in 24 and 80 give 24 and 80.
			int oRow=row;
			int oCol=col;	
			
			List<VideoField> fields=new ArrayList<VideoField>();
			for(Map<Integer,VideoField> element:vf)
			{
				if(element!=null)
				{
					for(Map.Entry<Integer,VideoField> entry:element.entrySet())
					{
						VideoField field=entry.getValue();
						if(field!=null && field.isFieldEnabled())
						{
							// Outside a window, every enabled field is kept.
							if(!inWindow || (inWindow && winfile==field.getFather().getFather()))
							{
								fields.add(field);
								// Prescelta del layout migliore
								IntViewLayoutData coor=field.getCustomWidgetAttached().getLayoutData();
								int[] cout=coor.getCoor().getOutCoordinates();
								oRow=Math.max(oRow, cout[2]);
								oCol=Math.max(oCol, cout[3]);
							}
						}
					}
				}
			}
			// Creazione layout video
			IntViewLayout iwl=fixedLayout?new IntViewLayoutFixed(row,col,oRow,oCol,videoFont):new IntViewLayout(row,col,oRow,oCol,videoFont);
			c.setLayout(iwl);
			// Creazione eventuale decoratore
			if(sflDec!=null)
			{
				// The subfile decorator gets its position from the screen's outer extent oRow and
				// oCol.
				Control dec=sflDec.loadWidgetCorrelated(c);
				sflDec.activateWidget(dec);
				IntViewLayoutData iwld=new IntViewLayoutData(sflDec.getCoordinate(oRow,oCol));
				dec.setLayoutData(iwld);
			}
			
			List<Control> traverse=new ArrayList<Control>();
			for(VideoField field:fields)
			{
				Control wid=null;
				// Clears the default value before the widget is recreated.
				field.setFieldDftValue(null);
				
				// Selezione del Custom Manager
				if(field.getCustomManager()==null)
				{
					// Only fields without their own manager are matched. The first environment
					// property in enum order wins if its scope fits, it is valid for the record
					// type and it contains the field's coordinates. NORMAL scope applies only
					// outside windows, WINDOW scope only inside, and other scopes apply to both.
					for(EnvironmentPropertyType ept:EnvironmentPropertyType.values())
					{
						EnvironmentProperty ep=envProperties.get(ept);
						if(
								(ep.getVideoScope()!=EnvironmentVideoScope.NORMAL || !inWindow) &&
								(ep.getVideoScope()!=EnvironmentVideoScope.WINDOW || inWindow)
						  )
						{
							if(ep.isValid(field.getFather().getRecordType()))
							{
								if(ep.contains(field.getFieldCoordinates()))
								{
									field.setCustomWidgetAttached(ep.getCustomManager());
									break;
								}
							}
						}
					}
				}
				wid=field.getCustomWidgetAttached().loadWidgetCorrelated(c);
				field.getCustomWidgetAttached().activateWidget(wid);
				field.getCustomWidgetAttached().connectActions(new CustomActionVideo(field));
				// Definizione del menu
				Menu rklmenu = new Menu (wid.getShell (), SWT.POP_UP);
				wid.setMenu (rklmenu);
				// Assegnazione font e colori
				wid.setFont(c.getFont());
				wid.setForeground(c.getForeground());
				// Impostazione dei comportamenti
				boolean forcedBack=false;
				boolean forcedFore=false;
				//
				// colore di sfondo e colore di riga
				//
				if(field.getBackground()!=0)
				{
					forcedBack=true;
					wid.setBackground(c.getDisplay().getSystemColor(field.getBackground()));
				}
				//
				// Colore dei caratteri
				//
				if(field.getForeground()!=0)
				{
					forcedFore=true;
					wid.setForeground(c.getDisplay().getSystemColor(field.getForeground()));
				}
				// Il posizionatore prima degli attributi, che vi segnano il font forzato
				IntViewLayoutData iwld=field.getCustomWidgetAttached().getLayoutData();
				iwld.setDefaultWidth(field.getCustomWidgetAttached().getDefaultWidth());
				wid.setLayoutData(iwld);
				for(VideoAttribute attribute:field.getAttributes().values())
				{
					if(attribute.isActive())setControlProperty(wid,attribute.getAttrType(),forcedBack,forcedFore);
				}
				// Impostazioni da custom widget
				Collection<VideoAttributeType> attCol=field.getCustomWidgetAttached().getCustomVideoAttributes();
				// Attributes supplied by the custom widget are applied after the field's active
				// ones, so they can override them.
				if(attCol!=null)
					for(VideoAttributeType vat:attCol)setControlProperty(wid,vat,forcedBack,forcedFore);
				// The tab order includes visible, enabled widgets other than labels; Text and
				// StyledText widgets are included only if they are editable.
				if(
					!(wid instanceof Label) && 
					wid.isEnabled() && 
					wid.isVisible() &&
					(
							!(wid instanceof Text) ||
							(wid instanceof Text) && ((Text)wid).getEditable()
					)&&
					(
							!(wid instanceof StyledText) ||
							(wid instanceof StyledText) && ((StyledText)wid).getEditable()
					)	
				  ){
					// Valutare il discorso verticale
					traverse.add(wid);
				}
				// Individuare il widget per il focus di default
				if(		
					 (focusWid==null) &&
					 (firstWid) && 
					 !(wid instanceof Label) && 
					 !(wid instanceof CustButtonBase) && 
					 !(wid instanceof Link) && 
					 (!(wid instanceof Button) || (wid instanceof Button) && (wid.getStyle()&SWT.PUSH)<=0) &&
					 wid.isVisible() &&
					 wid.isEnabled() &&
					 (
							!(wid instanceof Text) ||
							(wid instanceof Text) && ((Text)wid).getEditable()
					 ) &&
					 (
							!(wid instanceof StyledText) ||
							(wid instanceof StyledText) && ((StyledText)wid).getEditable()
					 )	
				 )
				{
					// Occorre considerare la prima sola sul primo recup
					focusWid=wid;
					firstWid=false;
				}
			}
			// A widget given focus by a position attribute wins over the default focus widget.
			if(forcedWid!=null)forcedWid.setFocus();
			else if(focusWid!=null)focusWid.setFocus();
			//Applico il traverse
			c.setTabList(traverse.toArray(new Control[traverse.size()]));
			// Only window screens are laid out again at once.
			if(inWindow)c.layout(true);
		}
		catch(IntViewException e)
		{
			// IntViewException subclasses pass through unchanged; any other error becomes a layout
			// VideoException.
			throw e;
		}
		catch(Exception e)
		{
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.layout"),e);
		}
	}
	
	/**
	 * Eliminazione del filtro eventi sul video
	 * @param video
	 * @param videoRec
	 * @throws IntViewException	
	 */
	public static synchronized void unloadVideo(Composite video,VideoRecord videoRec) throws IntViewException
	{
		try
		{
			video.getDisplay().removeFilter(SWT.KeyDown, videoRec);
		}
		catch(Exception e)
		{
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.layout"),e);
		}
	}
	
	/**
	 * Impostazione proprietà di un controllo a partire dall'attributo
	 * @param wid
	 * @param attr
	 * @throws IntViewException
	 */
	public static synchronized void setControlProperty(Control wid,VideoAttributeType attr,boolean forcedBack,boolean forcedFore) throws IntViewException
	{
		try
		{
			boolean dft=attr==VideoAttributeType.RECORD_DEFAULT;
			VideoProperty vp=videoProperties.get(attr);
			// An attribute with no configured property leaves the widget as it is.
			if(vp==null)return;
			if(vp.isPosition() && forcedWid==null)forcedWid=wid;
			// Text widgets are made read-only rather than disabled; every other widget is
			// disabled.
			if(!vp.isEnabled())
			{
				if(wid instanceof Text)
					((Text)wid).setEditable(false);
				else if(wid instanceof StyledText)
					((StyledText)wid).setEditable(false);
				else
					wid.setEnabled(false);
			}
			if(!vp.isVisible())wid.setVisible(false);
			if(!forcedBack)
			{
				if(dft)
				{
					// For RECORD_DEFAULT, the multisession background comes first. It applies only
					// when its gradient is off; the property's own colour applies only when it has
					// no gradient colour. For example, with no multisession colour, a blue
					// background and no gradient, blue is set; if a gradient colour exists,
					// nothing is set.
					Color c=Optional.ofNullable(multisessProp.getBackgroundColor()).orElse(vp.getBackgroundColor());
					if(		
							c!=null &&
							(
								(multisessProp.getBackgroundColor()==null || !multisessProp.isEnableGradient()) &&
								(multisessProp.getBackgroundColor()!=null || vp.getGradientColor()==null)
							)
					  )wid.setBackground(c);
				}	
				else if(vp.getBackgroundColor()!=null)wid.setBackground(vp.getBackgroundColor());
			}	
			if(!forcedFore && vp.getForegroundColor()!=null)wid.setForeground(vp.getForegroundColor());
			if(vp.getTextFont()!=null)
			{
				wid.setFont(vp.getTextFont());
				// Il font si forza sul posizionatore
				if(wid.getLayoutData()!=null && wid.getLayoutData() instanceof IntViewLayoutData)
				{
					((IntViewLayoutData)wid.getLayoutData()).setForcedFont(true);
				}
			}
			// Borders are drawn only on text, label, link and combo types; other widgets ignore
			// the flag.
			if(vp.isBorder())
			{
				if(
						(wid instanceof Text) || 
						(wid instanceof StyledText) || 
						(wid instanceof Label) || 
						(wid instanceof Link) || 
						(wid instanceof CustCComboCli) || 
						(wid instanceof Combo)
				  )VideoBuilder.setWidgetBorder(wid);
			}
		}
		catch(Exception e)
		{
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.attrerr"),e);
		}
	}
	
	/**
	 * Impostazione dei parametri dello schermo
	 * @param c
	 * @throws IntViewException 
	 */
	public static synchronized void setUpVideoDefault(Control c) throws IntViewException
	{
		// The record defaults are applied first, then any client-specific setup, which runs after
		// them.
		setControlProperty(c,VideoAttributeType.RECORD_DEFAULT,false,false);
		if(CLIENT_TYPE==IntViewClientType.CLIENT)
		{
			IntViewEnvironmentCli.setUpVideoDefault(c);
		}
		else if(CLIENT_TYPE==IntViewClientType.WEB)
		{
			IntViewEnvironmentWeb.setUpVideoDefault(c);
		}
	}
	
	/**
	 * Generazione di una finestra in base alle variabili di ambiente
	 * @param parent
	 * @return 
	 */
	public static synchronized IntViewVideoWindow getDftWindow(Shell parent)
	{
		// Creates a modal, resizable, titled window with the tool style from VideoBuilder.
		IntViewVideoWindow intViewVideoWindow=new IntViewVideoWindow(parent,SWT.TITLE|SWT.RESIZE|SWT.APPLICATION_MODAL|VideoBuilder.getToolStyle());
		return intViewVideoWindow;
	}
	
	/**
	 * Impostazione delle properties
	 * @param videoProperties
	 * @param envProperties
	 */
	public static synchronized void setProperties(LinkedHashMap<VideoAttributeType,VideoProperty> videoProperties,LinkedHashMap<EnvironmentPropertyType,EnvironmentProperty> envProperties,MultiSessProperty multisessProp)
	{
		IntViewEnvironment.videoProperties=videoProperties;
		IntViewEnvironment.envProperties=envProperties;
		IntViewEnvironment.multisessProp=multisessProp;
		// Without a RECORD_DEFAULT entry, fixedLayout and statsPanel keep their previous values.
		VideoProperty vp=videoProperties.get(VideoAttributeType.RECORD_DEFAULT);
		if(vp!=null)
		{
			fixedLayout=vp.isFixedLayout();
			statsPanel=vp.isStatsPanel();
		}
	}
	
	/**
	 * Restituzione proprietà video
	 * @param attrType
	 * @return
	 */
	public static synchronized VideoProperty getVideoProperty(VideoAttributeType attrType)
	{
		// Returns null until setProperties has been called.
		if(IntViewEnvironment.videoProperties==null)return null;
		return IntViewEnvironment.videoProperties.get(attrType);
	}
	
	protected static LinkedHashMap<VideoAttributeType, VideoProperty> getVideoProperties() 
	{
		return videoProperties;
	}

	
	/**
	 * @return the clientLocale
	 */
	public static Locale getClientLocale() {
		return clientLocale;
	}

	/**
	 * @param clientLocale the clientLocale to set
	 */
	public static void setClientLocale(Locale clientLocale) 
	{
		IntViewEnvironment.clientLocale = clientLocale;
		// Also switches the locale used for message lookup.
		Messages.setActLocale(clientLocale);
	}

	/**
	 * @return the statsPanel
	 */
	public static boolean isStatsPanel() {
		return statsPanel;
	}

}
