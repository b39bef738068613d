/*
 * Debug logging helper. While isDebug is true, each message goes to logcat and is also appended,
 * with its tag and a timestamp, as one line to baby/baby.log on external storage. clearLog deletes
 * that file. While isDebug is false, log and logErr do nothing.
 */
package com.hi.baby.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
	public static boolean isDebug = false;
	public static void  log(Object msg){
		log("BabyLog", msg.toString());
	}
	public static void log(String tag, Object msg){
		if(isDebug){
			Log.d(tag, msg.toString());
			// Each file line is the tag, two spaces and a colon, the time, then the message, e.g.
			// BabyLog  :<time>  :hello.
			saveToSDCard(tag + "  :" + getDate() + "  :" + msg.toString());
		}
	}
	public static void logErr(Throwable t){
		if(isDebug){
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			t.printStackTrace(printWriter);
			// The stack trace is rendered into a string first, so it goes through the same tag,
			// logcat and file path as other messages.
			log("Exception:" + writer.toString());
			printWriter.close();
		}
	}
	
	private static String getDate() {
		// Month-day and millisecond time with no year, built with a new formatter on each call.
		SimpleDateFormat dateFormat=new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		return dateFormat.format(new Date());
	}
	
	 private static void saveToSDCard(String msg) {
		  try { 
		   String status = Environment.getExternalStorageState(); 
		   // Nothing is written when external storage is not mounted.
		   if (status.equals(Environment.MEDIA_MOUNTED)) { 
		    String path = Environment.getExternalStorageDirectory()+"/baby/baby.log"; 
		   
		    File file = new File(path); 
		    // Parent directories are made first, since createNewFile fails when the baby folder
		    // does not exist.
		    if (!file.exists() || file.isDirectory()) { 
		     // 先创建目录，再创建文件 
		     file.getParentFile().mkdirs(); 
		    	 file.createNewFile(); 
		    } 
		    FileWriter fileWriter = new FileWriter(path, true); // 后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
		    try {
		    	fileWriter.write(msg + "\n"); 
		    } finally {
		    	fileWriter.close(); 
		    }
		 } 
		  }catch (IOException e) { 
		   e.printStackTrace(); 
		  } 
	 }	
	/**
	 * clean the log file
	 */
	public static void clearLog(){
		   String status = Environment.getExternalStorageState(); 
		   if (status.equals(Environment.MEDIA_MOUNTED)) { 
		    String path = Environment.getExternalStorageDirectory()+"/baby/baby.log"; 
		   
			File logFile = new File(path);
			if(logFile.exists()){
				logFile.delete();
			}
		   }
	}
}
