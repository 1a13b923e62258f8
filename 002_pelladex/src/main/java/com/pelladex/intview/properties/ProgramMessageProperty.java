package com.pelladex.intview.properties;

import com.pelladex.intview.enums.EnvironmentPropertyType;
import com.pelladex.intview.enums.VideoRecordType;

import java.util.Properties;

public class ProgramMessageProperty extends EnvironmentProperty {
  
  public ProgramMessageProperty() {
    this.localInit();
  }
  
  @Override
  protected void localInit() {
    super.localInit();
  }

  @Override
  public EnvironmentPropertyType getEnvironmentPropertyType() {
    return EnvironmentPropertyType.MESSAGE;
  }
  
  @Override
  public void loadProperties(Properties pr) throws Exception {
    super.loadProperties(pr);   
  }  
  
  @Override
  public void storeProperties(Properties pr) throws Exception {
    super.storeProperties(pr);   
  }

  @Override
  public String getCustomManager() {
    return "CMsg";
  }

  @Override
  public boolean isValid(VideoRecordType recordType) {
    if (recordType != VideoRecordType.SUBFILE) {
      return true;
    }
    
    return false;
  }

  
  
}
