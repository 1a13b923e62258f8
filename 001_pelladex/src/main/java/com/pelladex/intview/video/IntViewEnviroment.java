/*
 * Builds the SWT controls of one screen record on a new canvas and styles them from two static
 * maps, one keyed by VideoAttributeType and one by EnviromentPropertyType. setProperties must run
 * before buildVideo or setControlProperty, because both read the maps without a null check.
 * buildVideo walks the field grid twice. The first pass picks a custom widget for each field, the
 * extension manager then receives the grid, and the second pass creates the controls, applies
 * attribute properties and colours, and collects the tab order and focus. The two static focus
 * fields are shared by buildVideo and setControlProperty. unloadVideo removes the key filter that
 * buildVideo adds.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.commons.CustomLoader;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.EnviromentPropertyType;
import com.pelladex.intview.enums.EnviromentVideoScope;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.ClassException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.layout.IntViewLayout;
import com.pelladex.intview.layout.IntViewLayoutData;
import com.pelladex.intview.manager.IntViewVideoWindow;
import com.pelladex.intview.properties.EnviromentProperty;
import com.pelladex.intview.properties.VideoProperty;
import com.pelladex.intview.video.customactions.CustomActionVideo;
import com.pelladex.intview.video.customwidgets.CCombo;
import com.pelladex.intview.video.customwidgets.GenericCustomWidget;
import com.pelladex.intview.video.customwidgets.IOCustomWidget;
import com.pelladex.intview.video.customwidgets.LabelCustomWidget;
import com.pelladex.intview.video.customwidgets.SubfileDecoration;
import com.pelladex.intview.video.views.CustButtonBase;
import com.pelladex.intview.video.views.CustCComboCli;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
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

import lombok.SneakyThrows;

public class IntViewEnviroment {

	// Client type
	public static IntViewClientType CLIENT_TYPE = null;

	// Global parameters
	public static final int VIDEO_ROW_SPACING = 3;
	public static final int VIDEO_MARGIN = 1;
	public static final int DECORATION_COLS = 2;
	public static boolean ONLINE_VIDEO_EVENT = true;
	public static boolean COMMAND_BUTTONS_PREFIX = true;

	/**
	 * First control in grid order that qualifies for focus in buildVideo's second pass; it is used
	 * only when no position control was found.
	 */
	private static Control defaultFocusControl = null;
	/**
	 * First control whose video property has the position flag, set in setControlProperty; it
	 * takes precedence over defaultFocusControl when the focus is set.
	 */
	private static Control positionControl = null;

	// Video properties
	private static LinkedHashMap videoProperties = null;

	// Device properties

	private static LinkedHashMap enviromentProperties = null;

	/**
	 * Set only through setClientLocale, which also passes the locale to Messages.
	 */
	private static Locale clientLocale = null;
	
	////////////////////////////////////////////////////////////////
	//
	// buildVideo()
	// @explanation	:	Creates the video
	// @param allVideo	:	true to build only the fields of the record's file and relayout the canvas
	//
	////////////////////////////////////////////////////////////////
	
	@SneakyThrows
	public static synchronized void buildVideo(Composite father, VideoRecord recIO, Font dftFont, boolean allVideo) {

		VideoField[][] videoFields;
		Control control;
		VideoCoordinate coordinate;

		Canvas actControl;
		GenericCustomWidget customWidget;
		GridData layoutData;
		VideoFile actFile = null;

		String customName;

		int i, j;

		VideoRecord rec;
		SubfileDecoration sflDecoration;

		Control[] tabControls;
		List tabList;
		// Cleared once a default focus control is chosen, so the focus check stops for the rest of
		// the build.
		boolean firstFocus = true;

		try {

			// Both are reset so that a control from an earlier build is not focused, and so the
			// "positionControl == null" test in setControlProperty lets the first position control
			// of this build win.
			defaultFocusControl = null;
			positionControl = null;

			// add message filter
			father.getDisplay().addFilter(SWT.KeyDown, recIO);

			// create the video canvas
			actControl = new Canvas(father, SWT.NONE);
			// If setting the font fails, the error is ignored and the canvas keeps its own font.
			try {
				actControl.setFont(father.getFont());
			} catch (Exception exc) {
			}
			
			// Asks the parent's layout to stretch the canvas in both directions.
			layoutData = new GridData(GridData.FILL_BOTH);
			actControl.setLayoutData(layoutData);

			

			rec = recIO;
			// The grid is indexed [row][col] and is read over videoRow rows by videoCol columns,
			// so it must be at least that large.
			videoFields = rec.getFather().getManager().getVideoFields();
			if (allVideo)
				actFile = rec.getFather();
			// When the record's file has no subfile decoration this is null, and no wrapper
			// control is created.
			sflDecoration = rec.getFather().getSflDecoration();

			// For example, a 24 by 80 record makes both passes visit 1920 grid cells, most of them
			// null or disabled and skipped.
			int videoRow = rec.getVideoRow();
			int videoCol = rec.getVideoCol();

			// Every EnviromentPropertyType value needs an entry in the map. A missing entry makes
			// ep null, and the resulting NullPointerException is rethrown as a VideoException.
			EnviromentPropertyType[] epts = EnviromentPropertyType.values();
			for (EnviromentPropertyType ept : epts) {

				// init the video for the enviroment property
				EnviromentProperty ep = (EnviromentProperty) enviromentProperties
						.get(ept);
				ep.initVideo(videoRow, videoCol);
			}

			// The canvas layout receives the same grid size and default font that the environment
			// properties were initialised with.
			actControl.setLayout(new IntViewLayout(videoRow, videoCol, dftFont));

			// load subfile wrapper
			if (sflDecoration != null) {
				// The subfile wrapper is created before any field control and placed at the
				// decoration's own coordinate.
				control = sflDecoration.loadWidgetCorrelated(actControl);
				sflDecoration.activateWidget(control);
				control.setLayoutData(new IntViewLayoutData(sflDecoration
						.getCoordinate()));
			}

			// controls reachable by tab
			tabList = new ArrayList();

			// create all fields
			for (i = 0; i < videoRow; i++)
				for (j = 0; j < videoCol; j++) {

					// control must be enable
					if (videoFields[i][j] == null
							|| !videoFields[i][j].isFieldEnabled())
						continue;

					// when doing windows video the field must belong to the same file
					if (allVideo)
						if (actFile == videoFields[i][j].getFather()
								.getFather()) {
						} else
							continue;

					// get coordinates
					coordinate = videoFields[i][j].getFieldCoordinates();

					// reset the field default value
					videoFields[i][j].setFieldDftValue(null);

					// acquire customWidgetManager
					customName = null;
					// The custom manager is resolved in this order: the field's own manager, then
					// the first environment property, in enum order, whose scope fits and whose
					// area contains the field's coordinates. If neither gives one, a default
					// widget is used.
					customWidget = null;
					if ((customName = videoFields[i][j].getCustomManager()) == null) {

						// search enviroment property
						EnviromentPropertyType[] epts2 = EnviromentPropertyType
								.values();
						for (EnviromentPropertyType ept2 : epts2) {

							EnviromentProperty ep = (EnviromentProperty) enviromentProperties
									.get(ept2);
							// Properties with NORMAL scope apply only to full-screen builds
							// (allVideo false), and those with WINDOW scope only to window builds.
							// Any other scope applies to both.
							if (ep.getVideoScope() == EnviromentVideoScope.NORMAL
									&& allVideo == true)
								continue;

							if (ep.getVideoScope() == EnviromentVideoScope.WINDOW
									&& allVideo == false)
								continue;

							// contains the environment property the control ?
							if (ep.contains(videoFields[i][j]
									.getFieldCoordinates())) {
								customName = ep.getCustomManager();
								break;
							}
						}
					}

					// set customWidget the customManager
					if (customName != null) {
						// If the named class fails to load, the error is swallowed and the field
						// falls through to the default widgets below.
						try {
							customWidget = CustomLoader.loadCustomWidget(
									videoFields[i][j], customName);
						} catch (ClassException exc) {

						}
					}

					// default (no custom behaviour)
					if (customWidget == null
							&& (videoFields[i][j].getScope() == VideoFieldScope.CONSTANT || videoFields[i][j]
									.getScope() == VideoFieldScope.OUTPUT))
						customWidget = new LabelCustomWidget(videoFields[i][j]);
					else if (customWidget == null
							&& videoFields[i][j].getFixedValues() != null) {
						// Constant and output fields have already become labels, so only input
						// fields with fixed values become a combo, which is filled with those
						// values.
						customWidget = new CCombo(videoFields[i][j]);
						customWidget.loadParameters(videoFields[i][j]
								.getFixedValues());
					} else if (customWidget == null)
						customWidget = new IOCustomWidget(videoFields[i][j]);

					// set the custom behavior
					videoFields[i][j].setCustomWidgetAttached(customWidget);
				}

			// the extensions open the format with the custom widgets of this screen (the
			// translator's combos), before their controls are made
			rec.getFather().getManager().getManager().getManager().getExtensionMgr().openVideoFormat(videoFields);

			// This second pass uses the same filter as the first, so each field that received a
			// widget there gets exactly one control here. The widget is read back from the field,
			// not kept from pass one.
			for (i = 0; i < videoRow; i++)
				for (j = 0; j < videoCol; j++) {

					if (videoFields[i][j] == null || !videoFields[i][j].isFieldEnabled()
							|| allVideo && actFile != videoFields[i][j].getFather().getFather())
						continue;
					customWidget = videoFields[i][j].getCustomWidgetAttached();

					// The widget creates its control on the canvas and activates it before any
					// actions or styling are applied.
					control = customWidget.loadWidgetCorrelated(actControl);
					customWidget.activateWidget(control);
					
					// connect actions
					if (videoFields[i][j].getActions() != null) {
						customWidget
								.connectActions(new CustomActionVideo(
										videoFields[i][j]));

						// Every field that has actions gets a fresh pop-up menu on its control's
						// shell.
						control.setMenu(new Menu(control.getShell(), SWT.POP_UP));
					}

					// by default, use actControl font
					control.setFont(actControl.getFont());
					control.setForeground(actControl.getForeground());

					// set layout data, before the attributes: a font that they force is flagged on it
					IntViewLayoutData l = customWidget.getLayoutData();
					// The default width comes from the widget itself and is stored on its layout
					// data.
					l.setDefaultWidth(customWidget.getDefaultWidth());
					control.setLayoutData(l);

					// change the forecolor according to the attributes

					Iterator it;
					VideoAttribute attribute;
					VideoAttributeType attrType;

					// Active attributes are applied in map iteration order. When two attributes
					// set the same colour or font, the later one wins.
					it = videoFields[i][j].getAttributes().values().iterator();
					while (it.hasNext()) {

						attribute = (VideoAttribute) it.next();
						if (!attribute.isActive())
							continue;

						// contemplate the case that the attribute have not
						// associated information into the enviroment
						attrType = attribute.getAttrType();

						// by video-properties priority
						IntViewEnviroment.setControlProperty(control, attrType);
					}

					// special custom attributes
					Collection customAttributes;
					// Attributes supplied by the custom widget are applied after the field's own
					// attributes, so they override those.
					if ((customAttributes = customWidget
							.getCustomVideoAttributes()) != null) {
						Iterator itC = customAttributes.iterator();
						while (itC.hasNext()) {
							VideoAttributeType vat = (VideoAttributeType) itC
									.next();

							IntViewEnviroment.setControlProperty(control, vat);
						}
					}

					// field colours of the extended attributes (system colour ids) win over the
					// attributes' own
					if (videoFields[i][j].getBackground() != 0)
						control.setBackground(control.getDisplay().getSystemColor(videoFields[i][j].getBackground()));
					// A value of 0 means no colour was set. Any other value is used as an SWT
					// system colour id.
					if (videoFields[i][j].getForeground() != 0)
						control.setForeground(control.getDisplay().getSystemColor(videoFields[i][j].getForeground()));
					// and so does the tooltip of the field's rule (its translation, when the translator set one)
					if (videoFields[i][j].getTooltip(true) != null)
						control.setToolTipText(videoFields[i][j].getTooltip(true));

					// add control to the tab list
					if (!(control instanceof Label) && control.isEnabled()
							&& control.isVisible()
							&& !(control instanceof Text && !((Text) control)
									.getEditable()))
						tabList.add(control);

					// first focusable control gets the default focus
					if (defaultFocusControl == null && firstFocus) {

						// verify control precondition
						if (control instanceof Label
								|| control instanceof CustButtonBase
								|| control instanceof Link
								|| (control instanceof Button && ((((Button) control)
										.getStyle() & SWT.PUSH) > 0))
								|| !control.isVisible()
								|| !control.isEnabled()
								|| (control instanceof Text && !((Text) control)
										.getEditable()))
							continue;

						// Labels, custom buttons, links, push buttons, hidden or disabled controls
						// and read-only Text controls are skipped, so the first remaining control
						// in row-major order gets the default focus.
						defaultFocusControl = control;
						firstFocus = false;
					}
				}

			// init focus
			if (positionControl != null) {

				// A position control found while applying attributes is focused instead of the
				// default one.
				positionControl.setFocus();

			} else if (defaultFocusControl != null) {

				defaultFocusControl.setFocus();
			}

			// create tab controls
			tabControls = (Control[]) tabList.toArray(new Control[tabList
					.size()]);
			// The tab order follows row-major grid order, leaving out labels, hidden or disabled
			// controls and read-only Text controls.
			actControl.setTabList(tabControls);

			// tree refresh
			if (allVideo)
				actControl.layout(true);

		} catch (IntViewException exc) {

			// IntViewException is rethrown unchanged. Any other failure is wrapped with the
			// "error.video.layout" message.
			throw exc;
		} catch (Exception exc) {
			throw new VideoException(ExceptionType.ERROR, Messages
					.getString("error.video.layout"), exc);
		}
	}

	////////////////////////////////////////////////////////////////
	//
	// unloadVideo()
	// @explanation	:	Removes the key filter of the video record
	// @param Composite f
	//
	////////////////////////////////////////////////////////////////

	@SneakyThrows
	public static synchronized void unloadVideo(Composite f, VideoRecord rec) {

		// rec must be the same object that was passed to buildVideo, because the display removes
		// the filter by listener instance.
		try {

			// remove filter
			f.getDisplay().removeFilter(SWT.KeyDown, rec);
		} catch (Exception exc) {
			throw new VideoException(ExceptionType.ERROR, Messages
					.getString("error.video.layout"), exc);
		}
	}

	/**
	 * Applies the video property mapped to attrType to one control. If no property is mapped,
	 * nothing changes. Each call only sets values, so it can be called repeatedly and the last
	 * call wins.
	 */
	@SneakyThrows
	public static synchronized void setControlProperty(Control control,
			VideoAttributeType attrType) {

		try {

			VideoProperty videoProperty = (VideoProperty) videoProperties
					.get(attrType);

			if (videoProperty == null)
				return;

			// control must get foucs at the initial of the video
			if (videoProperty.isPosition() && positionControl == null)
				positionControl = control;

			// A disabled Text control is made read-only rather than disabled, and every other
			// control type is disabled.
			if (!videoProperty.isEnabled())
				if (control instanceof Text)
					((Text) control).setEditable(false);
				else
					control.setEnabled(false);

			if (!videoProperty.isVisible())
				control.setVisible(false);

			// The background colour is skipped when a gradient colour is set, because the gradient
			// is painted as an image by the client resize listener.
			if (videoProperty.getBackgroundColor() != null
					&& videoProperty.getGradientColor() == null)
				control.setBackground(videoProperty.getBackgroundColor());

			if (videoProperty.getForegroundColor() != null)
				control.setForeground(videoProperty.getForegroundColor());

			if (videoProperty.getTextFont() != null) {
				control.setFont(videoProperty.getTextFont());

				// font forced
				if (control.getLayoutData() != null)
					if (control.getLayoutData() instanceof IntViewLayoutData)
						((IntViewLayoutData) control.getLayoutData())
								.setForcedFont(true);
			}

			// A border is added only to Text, Label, Link, Combo and CustCComboCli controls. Other
			// control types ignore the flag.
			if (videoProperty.isBorder())
				// depending the class
				if (control instanceof Text || control instanceof Label
						|| control instanceof Link
						|| control instanceof CustCComboCli
						|| control instanceof Combo)
					VideoBuilder.setWidgetBorder(control);

		} catch (Exception exc) {
			throw new VideoException(ExceptionType.ERROR, Messages
					.getString("error.video.attrerr"), exc);
		}
	}

	// add the client the default listener attributes
	public static synchronized void setUpVideoDefault(Control control) {

		// The RECORD_DEFAULT property is applied first, and then the client-specific resize
		// listener is added. If CLIENT_TYPE is null, only the property is applied.
		setControlProperty(control, VideoAttributeType.RECORD_DEFAULT);
		
		if (CLIENT_TYPE == IntViewClientType.CLIENT)
			IntViewEnviromentCli.setUpVideoDefault(control);
		else if (CLIENT_TYPE == IntViewClientType.WEB)
			IntViewEnviromentWeb.setUpVideoDefault(control);
	}

	/**
	 * Creates a modal window with a title bar, plus the tool style taken from VideoBuilder.
	 */
	public static synchronized IntViewVideoWindow getDftWindow(Shell s) {

		return new IntViewVideoWindow(s, SWT.APPLICATION_MODAL | SWT.TITLE
				| VideoBuilder.getToolStyle());
	}

	/**
	 * Both maps are stored as given and replace any earlier ones for all later builds.
	 */
	public static synchronized void setProperties(LinkedHashMap videoProperties,
			LinkedHashMap enviromentProperties) {

		IntViewEnviroment.videoProperties = videoProperties;
		IntViewEnviroment.enviromentProperties = enviromentProperties;
	}

	public static synchronized VideoProperty getVideoProperty(
			VideoAttributeType vatType) {

		// Unlike the other readers of the map, this method returns null when setProperties has not
		// run yet.
		if (videoProperties == null)
			return null;
		else
			return (VideoProperty) videoProperties.get(vatType);
	}

	/**
	 * Returns the raw map that the client resize listeners read on every resize.
	 */
	protected static LinkedHashMap getVideoProperties() {
		return videoProperties;
	}

	public static Locale getClientLocale() {
		return clientLocale;
	}

	public static void setClientLocale(Locale clientLocale) {
		
		IntViewEnviroment.clientLocale = clientLocale;
		
		// The locale is also passed to Messages, so later message lookups use it.
		Messages.setActLocale(clientLocale);
	}
}
