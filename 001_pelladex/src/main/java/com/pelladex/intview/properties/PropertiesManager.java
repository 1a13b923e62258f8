/*
 * Keeps the display settings of each video attribute and a fixed set of environment settings, and
 * moves them to and from a java.util.Properties object. The constructor fills two LinkedHashMaps
 * keyed by enum constant, so every later pass runs in enum declaration order. loadFromProperties
 * reads the video keys with the SWT Device to build colors, fonts and images, then asks each
 * environment property to read its own keys. storeToProperties writes the same keys back the same
 * way. close releases what the properties hold, so it belongs after the last load or store.
 */
package com.pelladex.intview.properties;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.EnviromentPropertyType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.exceptions.DataException;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class PropertiesManager {
	// Properties
	private LinkedHashMap videoProperties = null;
	/**
	 * Maps each EnviromentPropertyType to its property object; each of these objects loads, stores
	 * and closes its own keys.
	 */
	private LinkedHashMap enviromentProperties = null;
	
	/**
	 * The maps are filled here, so every other method can iterate them without a null check.
	 */
	public PropertiesManager(){
		// Init properties
		initProperties();
	}

	/**
	 * Builds both maps from scratch, one entry per enum constant for the environment map and one
	 * per accepted attribute for the video map.
	 */
	private void initProperties(){
		// Enviroment properties
		enviromentProperties = new LinkedHashMap();
		// Iterating values() and putting into a LinkedHashMap keeps enum declaration order, which
		// later sets the load, store, close and array order.
		for(EnviromentPropertyType propertyType : EnviromentPropertyType.values()){
			EnviromentProperty property = null;			
			// Each environment type is paired with its own property class.
			switch (propertyType) {
			case COMMAND:
				property = new CommandProperty();
				break;
			case APPNAME:
				property = new ApplicationNameProperty();
				break;
			case PGMTITLE:
				property = new ProgramTitleProperty();
				break;
			case MESSAGE:
				property = new ProgramMessageProperty();
				break;
			default:
				break;
			}
			// The entry is added even when the switch matched nothing, so the map size equals the
			// number of environment enum constants.
			this.enviromentProperties.put(propertyType, property);
		}
		// Video properties
		videoProperties = new LinkedHashMap();
		// Only attributes accepted by isVideoProperty get a VideoProperty; the rest have no entry
		// and are never loaded, stored or returned.
		for(VideoAttributeType attributeType : VideoAttributeType.values()) {
			if (VideoAttributeType.isVideoProperty(attributeType)) {
				VideoProperty property = new VideoProperty(attributeType);
				// The attribute type is both the map key and the value's own attribute type, so a
				// lookup by type always finds the property for that type.
				videoProperties.put(attributeType, property);
			}			
		}
	}

	/**
	 * Load properties from the given properties
	 * 
	 * @param properties
	 * @param device
	 */
	public void loadFromProperties(Properties properties, Device device) throws DataException {
		// One try covers the whole load, so a NumberFormatException from a bad number, or any
		// other failure, becomes a DataException. Properties already applied before the failure
		// keep their new values.
		try {
			// Load video properties
			for (Iterator iterator = videoProperties.values().iterator(); iterator.hasNext();) {
				VideoProperty property = (VideoProperty) iterator.next();
				// This description is the prefix of every key for the attribute: for a description
				// d the keys are d.background.color.r, d.font.name, d.enabled and so on. An
				// attribute with no description is skipped completely.
				String attributeType = VideoAttributeType.getPropertyDescription(property.getAttributeType());
				if (attributeType != null) {
					// Background
					String backgroundColorRStr = properties.getProperty(attributeType + ".background.color.r"); //$NON-NLS-1$
					String backgroundColorGStr = properties.getProperty(attributeType + ".background.color.g"); //$NON-NLS-1$
					String backgroundColorBStr = properties.getProperty(attributeType + ".background.color.b"); //$NON-NLS-1$
					// Foreground
					String foregroundColorRStr = properties.getProperty(attributeType + ".foreground.color.r"); //$NON-NLS-1$
					String foregroundColorGStr = properties.getProperty(attributeType + ".foreground.color.g"); //$NON-NLS-1$
					String foregroundColorBStr = properties.getProperty(attributeType + ".foreground.color.b"); //$NON-NLS-1$
					// Gradient
					String gradientColorRStr = properties.getProperty(attributeType + ".gradient.color.r"); //$NON-NLS-1$
					String gradientColorGStr = properties.getProperty(attributeType + ".gradient.color.g"); //$NON-NLS-1$
					String gradientColorBStr = properties.getProperty(attributeType + ".gradient.color.b"); //$NON-NLS-1$
					// Font
					String fontNameStr = properties.getProperty(attributeType + ".font.name"); //$NON-NLS-1$
					String fontHeightStr = properties.getProperty(attributeType + ".font.height"); //$NON-NLS-1$
					String fontStyleStr = properties.getProperty(attributeType + ".font.style"); //$NON-NLS-1$
					// Additional
					String enabledStr = properties.getProperty(attributeType + ".enabled"); //$NON-NLS-1$
					String visibleStr = properties.getProperty(attributeType + ".visible"); //$NON-NLS-1$
					String borderStr = properties.getProperty(attributeType + ".border"); //$NON-NLS-1$
					String positionStr = properties.getProperty(attributeType + ".position"); //$NON-NLS-1$
					// Background image
					String backgroundImage = properties.getProperty(attributeType + ".background.image"); //$NON-NLS-1$
					// Process properties
					// Backgound color
					if(backgroundColorRStr != null && backgroundColorGStr != null && backgroundColorBStr != null) {
						// A color is set only when all three channels are present; if one channel
						// is missing the old color stays. For example r=10, g=20 and no b changes
						// nothing.
						property.setBackgroundColor(VideoBuilder.getColor(device, Integer.parseInt(backgroundColorRStr), Integer.parseInt(backgroundColorGStr), Integer.parseInt(backgroundColorBStr)));
					}
					// Foreground color
					if(foregroundColorRStr != null && foregroundColorGStr != null && foregroundColorBStr != null) {
						property.setForegroundColor(VideoBuilder.getColor(device, Integer.parseInt(foregroundColorRStr), Integer.parseInt(foregroundColorGStr), Integer.parseInt(foregroundColorBStr)));
					}
					// Gradient color
					if(gradientColorRStr != null && gradientColorGStr != null && gradientColorBStr != null) {
						property.setGradientColor(VideoBuilder.getColor(device, Integer.parseInt(gradientColorRStr), Integer.parseInt(gradientColorGStr), Integer.parseInt(gradientColorBStr)));
					}
					// Font
					if(fontNameStr != null && fontHeightStr != null && fontStyleStr != null) {
						// A font needs name, height and style together; height and style are
						// parsed as integers and passed to FontData in that order.
						property.setTextFont(VideoBuilder.getFont(device, new FontData(fontNameStr, Integer.parseInt(fontHeightStr), Integer.parseInt(fontStyleStr))));
					}
					// Additional
					if (backgroundImage != null && !backgroundImage.isEmpty()) {
						// The path is recorded before loading is tried, so it is kept and written
						// back by storeToProperties even when the image cannot be loaded.
						property.setBackgroundImageUrl(backgroundImage);
						try {
							// The path is looked up first as a resource on the system class path
							// and only then as a file path relative to the working directory.
							URL url = ClassLoader.getSystemResource(backgroundImage);
							if (url == null) {
								url = new File(backgroundImage).toURI().toURL();
							}
							if (url != null) {
								// Any exception from building the URL or loading the image is
								// caught just below, so a bad image path does not stop the rest of
								// the load.
								property.setBackgroundImage(VideoBuilder.loadImage(device, url, backgroundImage));
							}
						} 
						catch (Exception e) {
							// Image could not be loaded, keep only its url
						}
					}
					if (enabledStr != null) {
						// Boolean.parseBoolean gives true only for "true" in any letter case; any
						// other value such as "yes" or "1" sets false, not the old value.
						property.setEnabled(Boolean.parseBoolean(enabledStr));
					}
					if (visibleStr != null) {
						property.setVisible(Boolean.parseBoolean(visibleStr));
					}
					if (borderStr != null) {
						property.setBorder(Boolean.parseBoolean(borderStr));
					}					
					if (positionStr != null) {
						property.setPosition(Boolean.parseBoolean(positionStr));
					}
				}
			}
			// Load enviroment properties 
			this.loadEnviromentProperties(properties);
		}
		catch (Exception e) {
			// The message comes from the Messages bundle and the original exception is kept as the
			// cause.
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.properties.load"), e);  //$NON-NLS-1$
		}
	}

	/**
	 * Load video properties
	 * 
	 * @param properties
	 * @param device
	 */
	private void loadVideoProperties(Properties properties, Device device) {
		// Reads the same keys with the same rules as the loop in loadFromProperties, but has no
		// try, so a parse error is thrown to the caller as is.
		for (Iterator iterator = videoProperties.values().iterator(); iterator.hasNext();) {
			VideoProperty property = (VideoProperty) iterator.next();
			String attributeType = VideoAttributeType.getPropertyDescription(property.getAttributeType());
			if (attributeType != null) {
				// Background
				String backgroundColorRStr = properties.getProperty(attributeType + ".background.color.r"); //$NON-NLS-1$
				String backgroundColorGStr = properties.getProperty(attributeType + ".background.color.g"); //$NON-NLS-1$
				String backgroundColorBStr = properties.getProperty(attributeType + ".background.color.b"); //$NON-NLS-1$
				// Foreground
				String foregroundColorRStr = properties.getProperty(attributeType + ".foreground.color.r"); //$NON-NLS-1$
				String foregroundColorGStr = properties.getProperty(attributeType + ".foreground.color.g"); //$NON-NLS-1$
				String foregroundColorBStr = properties.getProperty(attributeType + ".foreground.color.b"); //$NON-NLS-1$
				// Gradient
				String gradientColorRStr = properties.getProperty(attributeType + ".gradient.color.r"); //$NON-NLS-1$
				String gradientColorGStr = properties.getProperty(attributeType + ".gradient.color.g"); //$NON-NLS-1$
				String gradientColorBStr = properties.getProperty(attributeType + ".gradient.color.b"); //$NON-NLS-1$
				// Font
				String fontNameStr = properties.getProperty(attributeType + ".font.name"); //$NON-NLS-1$
				String fontHeightStr = properties.getProperty(attributeType + ".font.height"); //$NON-NLS-1$
				String fontStyleStr = properties.getProperty(attributeType + ".font.style"); //$NON-NLS-1$
				// Additional
				String enabledStr = properties.getProperty(attributeType + ".enabled"); //$NON-NLS-1$
				String visibleStr = properties.getProperty(attributeType + ".visible"); //$NON-NLS-1$
				String borderStr = properties.getProperty(attributeType + ".border"); //$NON-NLS-1$
				String positionStr = properties.getProperty(attributeType + ".position"); //$NON-NLS-1$
				// Background image
				String backgroundImage = properties.getProperty(attributeType + ".background.image"); //$NON-NLS-1$
				// Process properties
				// Backgound color
				if(backgroundColorRStr != null && backgroundColorGStr != null && backgroundColorBStr != null) {
					property.setBackgroundColor(VideoBuilder.getColor(device, Integer.parseInt(backgroundColorRStr), Integer.parseInt(backgroundColorGStr), Integer.parseInt(backgroundColorBStr)));
				}
				// Foreground color
				if(foregroundColorRStr != null && foregroundColorGStr != null && foregroundColorBStr != null) {
					property.setForegroundColor(VideoBuilder.getColor(device, Integer.parseInt(foregroundColorRStr), Integer.parseInt(foregroundColorGStr), Integer.parseInt(foregroundColorBStr)));
				}
				// Gradient color
				if(gradientColorRStr != null && gradientColorGStr != null && gradientColorBStr != null) {
					property.setGradientColor(VideoBuilder.getColor(device, Integer.parseInt(gradientColorRStr), Integer.parseInt(gradientColorGStr), Integer.parseInt(gradientColorBStr)));
				}
				// Font
				if(fontNameStr != null && fontHeightStr != null && fontStyleStr != null) {
					property.setTextFont(VideoBuilder.getFont(device, new FontData(fontNameStr, Integer.parseInt(fontHeightStr), Integer.parseInt(fontStyleStr))));
				}
				// Additional
				if (backgroundImage != null && !backgroundImage.isEmpty()) {
					property.setBackgroundImageUrl(backgroundImage);
					try {
						URL url = ClassLoader.getSystemResource(backgroundImage);
						if (url == null) {
							url = new File(backgroundImage).toURI().toURL();
						}
						if (url != null) {
							property.setBackgroundImage(VideoBuilder.loadImage(device, url, backgroundImage));
						}
					} 
					catch (Exception e) {
						// Image could not be loaded, keep only its url
					}
				}
				if (enabledStr != null) {
					property.setEnabled(Boolean.parseBoolean(enabledStr));
				}
				if (visibleStr != null) {
					property.setVisible(Boolean.parseBoolean(visibleStr));
				}
				if (borderStr != null) {
					property.setBorder(Boolean.parseBoolean(borderStr));
				}					
				if (positionStr != null) {
					property.setPosition(Boolean.parseBoolean(positionStr));
				}
			}
		}		
	}

	/**
	 * Load enviroment properties
	 * 
	 * @param properties
	 */
	private void loadEnviromentProperties(Properties properties) {
		// Each environment property reads its own keys from the same Properties object, in enum
		// order.
		for (Iterator iterator = this.enviromentProperties.values().iterator(); iterator.hasNext();) {
			EnviromentProperty property = (EnviromentProperty) iterator.next();
			property.loadProperties(properties);
		}		
	}

	/**
	 * Store properties to the given properties
	 * 
	 * @param properties
	 */
	public void storeToProperties(Properties properties) throws DataException {
		// The Properties object is changed in place; as in loading, a failure partway leaves the
		// keys already written and turns the exception into a DataException.
		try {
			for (Iterator iterator = videoProperties.values().iterator(); iterator.hasNext();) {
				VideoProperty property = (VideoProperty) iterator.next();
				// Uses the same key prefix as loading, so a store followed by a load gives back
				// the same settings.
				String attributeType = VideoAttributeType.getPropertyDescription(property.getAttributeType());
				if (attributeType != null) {
					// Background
					Color color = property.getBackgroundColor();
					// A null color removes its three keys instead of leaving old values, so a
					// later load keeps the property's color as it is rather than restoring a stale
					// one.
					if (color != null) {
						properties.setProperty(attributeType + ".background.color.r", Integer.toString(color.getRed()));  //$NON-NLS-1$
						properties.setProperty(attributeType + ".background.color.g", Integer.toString(color.getGreen()));  //$NON-NLS-1$
						properties.setProperty(attributeType + ".background.color.b", Integer.toString(color.getBlue()));  //$NON-NLS-1$
					}
					else {
						// remove on a key that is not present does nothing, so this branch also
						// works when the keys were never written.
						properties.remove(attributeType + ".background.color.r");  //$NON-NLS-1$
						properties.remove(attributeType + ".background.color.g");  //$NON-NLS-1$
						properties.remove(attributeType + ".background.color.b");  //$NON-NLS-1$
					}
					// Gradient
					color = property.getGradientColor();
					if (color != null) {
						properties.setProperty(attributeType + ".gradient.color.r", Integer.toString(color.getRed()));  //$NON-NLS-1$
						properties.setProperty(attributeType + ".gradient.color.g", Integer.toString(color.getGreen()));  //$NON-NLS-1$
						properties.setProperty(attributeType + ".gradient.color.b", Integer.toString(color.getBlue()));  //$NON-NLS-1$
					}
					else {
						properties.remove(attributeType + ".gradient.color.r");  //$NON-NLS-1$
						properties.remove(attributeType + ".gradient.color.g");  //$NON-NLS-1$
						properties.remove(attributeType + ".gradient.color.b");  //$NON-NLS-1$
					}
					// Foreground
					color = property.getForegroundColor();
					if (color != null) {
						properties.setProperty(attributeType + ".foreground.color.r", Integer.toString(color.getRed()));  //$NON-NLS-1$
						properties.setProperty(attributeType + ".foreground.color.g", Integer.toString(color.getGreen()));  //$NON-NLS-1$
						properties.setProperty(attributeType + ".foreground.color.b", Integer.toString(color.getBlue()));  //$NON-NLS-1$
					}
					else {
						properties.remove(attributeType + ".foreground.color.r");  //$NON-NLS-1$
						properties.remove(attributeType + ".foreground.color.g");  //$NON-NLS-1$
						properties.remove(attributeType + ".foreground.color.b");  //$NON-NLS-1$
					}
					// Font
					Font font = property.getTextFont();
					if (font != null) {
						// Only the first FontData entry of the font is saved; name, height and
						// style all come from that same entry.
						properties.setProperty(attributeType + ".font.name", font.getFontData()[0].getName());  //$NON-NLS-1$
						properties.setProperty(attributeType + ".font.height", Integer.toString(font.getFontData()[0].getHeight()));  //$NON-NLS-1$
						properties.setProperty(attributeType + ".font.style", Integer.toString(font.getFontData()[0].getStyle()));  //$NON-NLS-1$
					}
					else {
						properties.remove(attributeType + ".font.name");  //$NON-NLS-1$
						properties.remove(attributeType + ".font.height");  //$NON-NLS-1$
						properties.remove(attributeType + ".font.style");  //$NON-NLS-1$						
					}
					// Additional
					properties.setProperty(attributeType + ".enabled", Boolean.toString(property.isEnabled())); //$NON-NLS-1$				
					// The four flags are always written as "true" or "false", so after a store
					// every flag key is present and a load always sets them.
					properties.setProperty(attributeType + ".visible", Boolean.toString(property.isVisible())); //$NON-NLS-1$				
					properties.setProperty(attributeType + ".border", Boolean.toString(property.isBorder())); //$NON-NLS-1$				
					properties.setProperty(attributeType + ".position", Boolean.toString(property.isPosition())); //$NON-NLS-1$				
					// Background image
					properties.setProperty(attributeType + ".background.image", property.getBackgroundImageUrl() != null ? property.getBackgroundImageUrl() : ""); //$NON-NLS-1$ //$NON-NLS-2$
				}				
			}
			// Process enviroment properties
			storeEnviromentProperties(properties);
		}
		catch (Exception e) {
			// Failures while saving use a different message key from loading, so callers can tell
			// the two apart.
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.properties.save"), e);  //$NON-NLS-1$
		}		
	}

	/**
	 * Store video properties
	 * 
	 * @param properties
	 */
	private void storeVideoProperties(Properties properties) {
		// Writes the same keys as the loop in storeToProperties, and removes the color and font
		// keys when those values are null.
		for (Iterator iterator = videoProperties.values().iterator(); iterator.hasNext();) {
			VideoProperty property = (VideoProperty) iterator.next();
			String attributeType = VideoAttributeType.getPropertyDescription(property.getAttributeType());
			if (attributeType != null) {
				// Background
				Color color = property.getBackgroundColor();
				if (color != null) {
					properties.setProperty(attributeType + ".background.color.r", Integer.toString(color.getRed()));  //$NON-NLS-1$
					properties.setProperty(attributeType + ".background.color.g", Integer.toString(color.getGreen()));  //$NON-NLS-1$
					properties.setProperty(attributeType + ".background.color.b", Integer.toString(color.getBlue()));  //$NON-NLS-1$
				}
				else {
					properties.remove(attributeType + ".background.color.r");  //$NON-NLS-1$
					properties.remove(attributeType + ".background.color.g");  //$NON-NLS-1$
					properties.remove(attributeType + ".background.color.b");  //$NON-NLS-1$
				}
				// Gradient
				color = property.getGradientColor();
				if (color != null) {
					properties.setProperty(attributeType + ".gradient.color.r", Integer.toString(color.getRed()));  //$NON-NLS-1$
					properties.setProperty(attributeType + ".gradient.color.g", Integer.toString(color.getGreen()));  //$NON-NLS-1$
					properties.setProperty(attributeType + ".gradient.color.b", Integer.toString(color.getBlue()));  //$NON-NLS-1$
				}
				else {
					properties.remove(attributeType + ".gradient.color.r");  //$NON-NLS-1$
					properties.remove(attributeType + ".gradient.color.g");  //$NON-NLS-1$
					properties.remove(attributeType + ".gradient.color.b");  //$NON-NLS-1$
				}
				// Foreground
				color = property.getForegroundColor();
				if (color != null) {
					properties.setProperty(attributeType + ".foreground.color.r", Integer.toString(color.getRed()));  //$NON-NLS-1$
					properties.setProperty(attributeType + ".foreground.color.g", Integer.toString(color.getGreen()));  //$NON-NLS-1$
					properties.setProperty(attributeType + ".foreground.color.b", Integer.toString(color.getBlue()));  //$NON-NLS-1$
				}
				else {
					properties.remove(attributeType + ".foreground.color.r");  //$NON-NLS-1$
					properties.remove(attributeType + ".foreground.color.g");  //$NON-NLS-1$
					properties.remove(attributeType + ".foreground.color.b");  //$NON-NLS-1$
				}
				// Font
				Font font = property.getTextFont();
				if (font != null) {
					properties.setProperty(attributeType + ".font.name", font.getFontData()[0].getName());  //$NON-NLS-1$
					properties.setProperty(attributeType + ".font.height", Integer.toString(font.getFontData()[0].getHeight()));  //$NON-NLS-1$
					properties.setProperty(attributeType + ".font.style", Integer.toString(font.getFontData()[0].getStyle()));  //$NON-NLS-1$
				}
				else {
					properties.remove(attributeType + ".font.name");  //$NON-NLS-1$
					properties.remove(attributeType + ".font.height");  //$NON-NLS-1$
					properties.remove(attributeType + ".font.style");  //$NON-NLS-1$						
				}
				// Additional
				properties.setProperty(attributeType + ".enabled", Boolean.toString(property.isEnabled())); //$NON-NLS-1$				
				properties.setProperty(attributeType + ".visible", Boolean.toString(property.isVisible())); //$NON-NLS-1$				
				properties.setProperty(attributeType + ".border", Boolean.toString(property.isBorder())); //$NON-NLS-1$				
				properties.setProperty(attributeType + ".position", Boolean.toString(property.isPosition())); //$NON-NLS-1$				
				// Background image
				properties.setProperty(attributeType + ".background.image", property.getBackgroundImageUrl() != null ? property.getBackgroundImageUrl() : ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}		
	}

	/**
	 * Store enviroment properties
	 * 
	 * @param properties
	 */
	private void storeEnviromentProperties(Properties properties) {
		// Each environment property writes its own keys, after all video keys, in enum order.
		for (Iterator iterator = this.enviromentProperties.values().iterator(); iterator.hasNext();) {
			EnviromentProperty property = (EnviromentProperty) iterator.next();
			property.storeProperties(properties);
		}		
	}

	/**
	 * Return video properties array
	 * 
	 * @return
	 */
	public VideoProperty[] getVideoPropertiesArray() {
		// The array follows the map's order. For example, with three video properties it has
		// length 3 and index 0 holds the one for the first accepted enum constant.
		VideoProperty[] videoPropertiesArray = new VideoProperty[this.videoProperties.size()];
		int i = 0;
		for (Iterator iterator = this.videoProperties.values().iterator(); iterator.hasNext();) {
			videoPropertiesArray[i] = (VideoProperty) iterator.next();
			i++;
		}
		return videoPropertiesArray;
	}
	
	/**
	 * Return enviroment properties
	 */
	public LinkedHashMap getEnviromentProperties() {
		// Returns the field itself, so changes made by the caller change this manager's state.
		return this.enviromentProperties;
	}

	/**
	 * Close resources
	 */
	public void close() {
		// Video properties are closed before environment ones; both loops share one try, so an
		// exception ends the method at once and is ignored.
		try {
			// Close video properties
			for(Iterator iterator = this.videoProperties.values().iterator(); iterator.hasNext(); ) {
				VideoProperty property = (VideoProperty) iterator.next();
				property.close();
			}
			// Close enviroment properties 
			for(Iterator iterator = this.enviromentProperties.values().iterator(); iterator.hasNext(); ) {
				EnviromentProperty property = (EnviromentProperty) iterator.next();
				property.close();
			}
		} catch (Exception e) { /* Silent */
		}
	}
	
	
	/**
	 * Return video properties
	 * 
	 * @return
	 */
	public LinkedHashMap getVideoProperties() {
		// Returns the live map, not a copy; the keys are VideoAttributeType and the values are
		// VideoProperty.
		return this.videoProperties;
	}

}
