/*
 * Builds custom widgets and custom actions by reflection from a colon-separated text. The first
 * part names a class in a fixed package, and the class is created through its public constructor
 * that takes a VideoField. Any remaining parts are handed to the new object's loadParameters. The
 * two class lookups resolve the simple name and check it against the expected base type. All four
 * methods are static synchronized, so they share one lock on the CustomLoader class.
 */
package com.pelladex.intview.commons;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ClassException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.customactions.GenericCustomAction;
import com.pelladex.intview.video.customwidgets.GenericCustomWidget;

import java.lang.reflect.Constructor;
import java.util.Arrays;

/**
 * 
 * class CustomLoader
 *
 **/
public class CustomLoader {

	public static final String CUSTOM_WIDGETS_PACKAGE = "com.pelladex.intview.video.customwidgets";
	public static final String CUSTOM_ACTIONS_PACKAGE = "com.pelladex.intview.video.customactions";
	/** Custom widgets offered by the attribute editors; the empty first entry means none */
	public static final String[] LOADABLE_CLASSES = new String[] { "", "CAppName", "CButton", "CCheck", "CCmd", "CCombo", "CComboBig", "CDate", "CLnk", "CSkype", "CHide", "CMsg",
			"CPgmTitle", "CSql", "CIOSqlTt", "CLabelSqlTt", "CDocLnk", "CDocMgr" };
	
	// begin custom widget related
	
	public static synchronized GenericCustomWidget loadCustomWidget(VideoField vf, String widgetRepresentation) throws IntViewException{
		
		GenericCustomWidget ret = null;
		
		try{
			
			Constructor customConstructor;
			
			// "CCombo:a:b" gives the class name CCombo and the parameters {"a", "b"}. A null
			// representation throws NullPointerException, which ends up wrapped in a
			// ClassException.
			String[] widgetRepr = widgetRepresentation.split(":");
			Class widgetClass = getCustomWidgetClass(widgetRepr[0]);
			customConstructor = widgetClass.getConstructor(new Class[]{VideoField.class});
			// The class needs a public constructor with exactly one VideoField parameter. Without
			// one, NoSuchMethodException is raised and wrapped below.
			ret = (GenericCustomWidget) customConstructor.newInstance(new Object[]{vf});
			
			if(widgetRepr.length>1)
				ret.loadParameters(Arrays.copyOfRange(widgetRepr, 1, widgetRepr.length));
			
		}catch(IntViewException e){
			
			// An IntViewException thrown inside the try is passed on unchanged instead of being
			// wrapped.
			throw(e);
			
		}catch(Exception e){
			
			// Class not found, wrong base type, missing constructor and failing construction all
			// end up here under the same message key.
			throw new ClassException(ExceptionType.ERROR, Messages.getString("error.commons.classnotfound"), e);
			
		}
		
		return ret;
		
	}
	
	@SuppressWarnings("unchecked")
	public static synchronized Class getCustomWidgetClass(String customName) throws ClassNotFoundException{
		
		Class customReflectedClass = null;
		String customClassName = CUSTOM_WIDGETS_PACKAGE + "." + customName;
		// An empty name yields the package name followed by a dot, which matches no class, so
		// ClassNotFoundException follows.
		customReflectedClass = Class.forName(customClassName);
		// asSubclass throws ClassCastException when the class does not extend GenericCustomWidget.
		customReflectedClass = customReflectedClass.asSubclass(GenericCustomWidget.class); //subclass of GenericCustomWidgets
		
		return customReflectedClass;
		
	}
	
	// end of custom widget related
	
	// begin custom action related
	
	public static synchronized GenericCustomAction loadCustomAction(VideoField vf, String actionRepresentation) throws IntViewException{
		
		GenericCustomAction ret = null;
		
		try{
			
			Constructor customConstructor;
			
			String[] actionRepr = actionRepresentation.split(":");
			Class actionClass = getCustomActionClass(actionRepr[0]);
			customConstructor = actionClass.getConstructor(new Class[]{VideoField.class});
			ret = (GenericCustomAction) customConstructor.newInstance(new Object[]{vf});
			
			// Actions get their parameters as one string with the colons dropped, unlike widgets:
			// "X:a:b" passes "ab".
			if(actionRepr.length>1){
				
				String parameters = "";
				
				for(int i = 1; i < actionRepr.length; i++){
					
					parameters+=actionRepr[i];
					
				}
				
				ret.loadParameters(parameters);
				
			}
			
		}catch(IntViewException e){
			
			throw(e);
			
		}catch(Exception e){
			
			throw new ClassException(ExceptionType.ERROR, Messages.getString("error.commons.classnotfound"), e);
			
		}
		
		return ret;
		
	}
	
	@SuppressWarnings("unchecked")
	public static synchronized Class getCustomActionClass(String customName) throws ClassNotFoundException{
		
		Class customReflectedClass = null;
		String customClassName = CUSTOM_ACTIONS_PACKAGE + "." + customName;
		customReflectedClass = Class.forName(customClassName);
		// asSubclass throws ClassCastException when the class does not extend GenericCustomAction.
		customReflectedClass = customReflectedClass.asSubclass(GenericCustomAction.class);
		
		return customReflectedClass;
		
	}
	
	// end of custom action related
	
}
