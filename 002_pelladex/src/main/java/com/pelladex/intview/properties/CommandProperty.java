package com.pelladex.intview.properties;

import com.pelladex.intview.enums.EnvironmentPropertyType;
import com.pelladex.intview.enums.VideoRecordType;

import java.util.Properties;

public class CommandProperty extends EnvironmentProperty {
  private String cfPrefix = null;
  private String enterPrefix = null;
  private String charSeparator = null;
  
  
  public static final String CF_PREFIX = ".cfprefix";
  public static final String ENTER_PREFIX = ".enterprefix";
  public static final String CHAR_SEPARATOR = ".charseparator";

  
  public CommandProperty() {
    this.localInit();
  }
  
  @Override
  protected void localInit() {
    super.localInit();
    this.cfPrefix = null;
    this.enterPrefix = null;
    this.charSeparator = null;
  }

  @Override
  public EnvironmentPropertyType getEnvironmentPropertyType() {
    return EnvironmentPropertyType.COMMAND;
  }
  
  
  public String getCfPrefix() {
    if (this.cfPrefix == null) {
      return "";
    }
    return cfPrefix;
  }

  public void setCfPrefix(String cfPrefix) {
    this.cfPrefix = cfPrefix;
  }

  public String getEnterPrefix() {
    if (this.enterPrefix == null) {
      return "";
    }
    return enterPrefix;
  }

  public void setEnterPrefix(String enterPrefix) {
    this.enterPrefix = enterPrefix;
  }

  public String getCharSeparator() {
    if (this.charSeparator == null) {
      return "";
    }
    return charSeparator;
  }

  public void setCharSeparator(String charSeparator) {
    this.charSeparator = charSeparator;
  }

  
  
  @Override
  public void loadProperties(Properties pr) throws Exception {
    super.loadProperties(pr);  
    
    String key = this.getEnvironmentPropertyType().getPropertyDescription();
    
    if (key == null) {
      return;
    }
    
   
    this.setCfPrefix( pr.getProperty( key + CF_PREFIX) );
    this.setEnterPrefix( pr.getProperty( key + ENTER_PREFIX) );
    this.setCharSeparator( pr.getProperty(key + CHAR_SEPARATOR) );

  }  
  
  @Override
  public void storeProperties(Properties pr) throws Exception {
    super.storeProperties(pr);
    
    String key = this.getEnvironmentPropertyType().getPropertyDescription();
    
    if (key == null) {
      return;
    }

    pr.setProperty( key + CF_PREFIX, this.getCfPrefix() );
    pr.setProperty( key + ENTER_PREFIX, this.getEnterPrefix() );
    pr.setProperty( key + CHAR_SEPARATOR, this.getCharSeparator() );
  }  
  
  
  @Override
  public String getCustomManager() {
    StringBuilder sb = new StringBuilder();
    
    sb.append("CCmd");
    sb.append(":");
    sb.append( this.getCfPrefix() );
    sb.append(":");
    sb.append( this.getEnterPrefix() );
    sb.append(":");
    sb.append( this.getCharSeparator() );
    
    return sb.toString();
  }  

  
  @Override
  public boolean isValid(VideoRecordType recordType) {
    if (recordType != VideoRecordType.SUBFILE) {
      return true;
    }
    
    return false;
  }
  
}
