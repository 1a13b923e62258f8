/*
 * Runs on the UI thread to append one server message to the log; lines are separated by "\n" only
 * once the log has text.
 */
package com.pelladex.intview.videosrv;

class VideosrvUI$4 implements Runnable {
	private VideosrvUI owner;
	
	private final String message;
	
	VideosrvUI$4(VideosrvUI sub, String msg){
		owner = sub;
		message = msg;
	}
	
	public void run() {
		try{
			if (owner.logText.getCharCount() > 0){
				owner.logText.append("\n");
			}
			owner.logText.append(message);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
