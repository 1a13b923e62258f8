package com.pelladex.intview.pccmd;

import com.pelladex.intview.commons.as400.AS400GenericPcCmdBuffer;

import java.io.IOException;
import java.io.InputStream;

public class PcCmdExecutor {
 

  public static void runCmd(byte[] pcCmdBufferData) {
    try {

      AS400GenericPcCmdBuffer pcCmdBuffer = new AS400GenericPcCmdBuffer();
      pcCmdBuffer.loadData(pcCmdBufferData);

      runCmd(pcCmdBuffer.getCmd());

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public synchronized static void runCmd(String cmd) {
    try {
      // wrap the command in the shell of the current operating system
      String dir = System.getProperty("os.name");
      if (dir.equals("Linux")) {
        cmd = "sh \"" + cmd + "\"";
      } else if ( 
        (dir.equals("Windows 95")) ||
        (dir.equals("Windows 98")) ||
        (dir.equals("Windows Me"))) {
        cmd = "command /c \"" + cmd + "\"";
      } else if (dir.startsWith("Windows")) {
        cmd = "cmd /c \"" + cmd + "\"";
      }
      
      Runtime rt = Runtime.getRuntime();
      try (InputStream is = rt.exec(cmd).getInputStream()){
        int car;
        while ((car=is.read())!=-1)
          System.out.print((char)car);
      }catch (IOException e) {
        rt.exec(cmd);
      }

      rt.exec(cmd);

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
