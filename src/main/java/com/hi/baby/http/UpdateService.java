/*
 * Checks a server for a newer build of the app and downloads it through the system
 * DownloadManager. A CHECKVERSION or CHECKVERSION_MANUAL intent starts AppInfoDownThread, which
 * posts the fetched appinfo.xml to updateHandler on the main thread. The handler parses the XML
 * with AppInfoXMLContentHandler and shows any system message as a notification. It then compares
 * versions and broadcasts UPDATE_SOFT, or NO_UPDATE only for a manual check. A DOWNLOADFILE intent
 * registers two receivers and enqueues the APK; when the download with the stored downloadId
 * completes, the file is opened for install only if it carries this app's package name and
 * signatures.
 */
package com.hi.baby.http;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.hi.baby.R;
import com.hi.baby.activity.ShowSysMessageActivity;
import com.hi.baby.activity.Utils;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateService extends Service{

	/**
	 * Last address built in onStartCommand; downloadNewApk reads it for the MIME type, so it must
	 * be set before that call.
	 */
	private String url = null;
	private String appName = null;
	private String fileName = null;
	
	/**
	 * Path between the host part from getHttpHeader and the file name, used for both appinfo.xml
	 * and the APK.
	 */
	private String middleUrl = "/jsp/download/";
	
	private String httpHeader;
	
	
	/**
	 * Element whose text becomes both the server APK name and the server version.
	 */
	private final String XML_HEAD = "apk_baby_hiflyway";
	/**
	 * Base name of the download; the server path and the local file in Downloads both use it plus
	 * .apk.
	 */
	private final String APK_NAME = "babyhiflyway";
	/**
	 * Element whose text is shown as a system message notification.
	 */
	private final String SYS_MSG_TAG = "hint";
	private AppInfoXMLContentHandler appInfoXMLContentHandler;
	
	private DownloadManager downloadManager;
	/**
	 * Id returned by enqueue; both receivers act only on broadcasts that carry this id.
	 */
	private long downloadId;
	private Request request;
	/**
	 * Set on each check from the intent action; only a manual check reports that no update exists.
	 */
	private boolean bManual = false;
	
	/**
	 * Also used as the notification id, so a new system message takes the place of the one before
	 * it.
	 */
	static private int SYS_MSG_NOTIFICATION_ID = R.layout.sys_msg_notification;
	
	private String getHttpHeader()
	{
		String http = Utils.getHttpUrl(this);
		int i = http.lastIndexOf("http");
		return http.substring(0,i-1);
	}
	
	@Override
	public void onCreate() {
		
		// Downloads go to public external storage, so without mounted storage the service stops at
		// once.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			stopSelf();
		}
		

		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent == null)
		{
			// A null intent carries no action, so nothing is started.
			return super.onStartCommand(intent, 0, 0);
		}
		String action = intent.getAction();
		if( (Utils.STOPSERVER).equals(action) )
		{
			this.stopSelf();
		}
		//检查版本
		else if( (Utils.CHECKVERSION).equals(action) || (Utils.CHECKVERSION_MANUAL).equals(action))
		{
			if((Utils.CHECKVERSION_MANUAL).equals(action))
			{
				bManual = true;
			}
			else
			{
				bManual = false;
			}
			httpHeader = getHttpHeader();
			url = httpHeader + middleUrl + "appinfo.xml";
			try{
				 AppInfoDownThread downThread = new AppInfoDownThread(url, updateHandler);
				 downThread.start();
			}
			catch(Exception e)
			{
				// Only creating or starting the thread can throw here; request errors arrive later
				// as APPINFO_ERROR.
				stopSelf();
			}
		}
		else if( (Utils.DOWNLOADFILE).equals(action) )
		{
			httpHeader = getHttpHeader();
			
			url = httpHeader + middleUrl + APK_NAME+".apk";
			appName = getApplication().getResources().getText(R.string.app_name).toString();
			if(url != null)
			{
				fileName = APK_NAME+".apk";
				// Both receivers are registered before enqueue so the completion broadcast cannot
				// be missed; each unregisters itself once it has handled this download, and
				// onDestroy removes any that are left.
				IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				IntentFilter clickFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
				registerReceiver(receiver, filter);
				registerReceiver(notifiClickReceiver, clickFilter);
				downloadNewApk(url);
			}
		}
		
		return super.onStartCommand(intent, 0, 0);
	}
	
	/**
	 * Created as a field initializer on the main thread, so messages from AppInfoDownThread are
	 * handled on the main thread. APPINFO_SUCCESS carries the XML body; APPINFO_ERROR means the request failed
	 * and the service stops, as it does when the body does not parse.
	 */
	private Handler updateHandler = new Handler(){
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case Utils.APPINFO_SUCCESS:
				// A reply that does not parse ends the check as a failed request does.
				if(!handleAppInfoXMLContent((String) msg.obj))
				{
					stopSelf();
					break;
				}
				// The message is shown whether or not an update is found; an empty message shows
				// nothing.
				showNotification(appInfoXMLContentHandler.getSys_msg());
				//检测是否需要更新程序
				if(isUpdate())
				{
					// No dialog is built here; only a delayed broadcast with this action is sent.
					showUpdateDialog(Utils.UPDATE_SOFT);
				}else {
					if(bManual)
					{
						showUpdateDialog(Utils.NO_UPDATE);
					}
				}
				break;
			
			case Utils.APPINFO_ERROR:
				stopSelf();
				break;
				
			default:
				stopSelf();
				break;
			}
		}
	};
	
	/**
	 * Runs the HTTP request off the main thread. A non-200 status or any exception sends APPINFO_ERROR.
	 */
	public class AppInfoDownThread extends Thread
	{

		private String urlStr;
		private Handler updateHandler;
		private String resultStr = null;
		public AppInfoDownThread(String urlStr,Handler updateHandler)
		{
			this.urlStr = urlStr;
			this.updateHandler = updateHandler;
		}
		
		@Override
		public void run() {
			super.run();			
			 //使用httpclient(post方式)去获取程序信息
	        try
	        {
	        	
	        	// POST with no body; a 200 reply is read whole as UTF-8 text and handed to the
	        	// handler's thread.
	        	HttpPost postMethod = new HttpPost(urlStr);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(postMethod);
				if(response.getStatusLine().getStatusCode()==200)
				{
					resultStr = EntityUtils.toString(response.getEntity(), "utf-8");
					updateHandler.obtainMessage(Utils.APPINFO_SUCCESS,resultStr).sendToTarget();
				}
				else 
				{
					
					updateHandler.obtainMessage(Utils.APPINFO_ERROR).sendToTarget();
				}
	        }
            catch (Exception e) 
            {
            	updateHandler.obtainMessage(Utils.APPINFO_ERROR).sendToTarget();
            }
		}
		
		
	}

	//处理程序信息，解析失败时返回false
	private boolean handleAppInfoXMLContent(String content)
	{
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		try 
		{
			XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
			//不解析外部实体
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Any DOCTYPE or entity reference then reads as empty input rather than being
					// loaded from its system id.
					return new InputSource(new StringReader(""));
				}
			});
			// A new handler replaces the field on each parse, so its getters report only the
			// latest reply; a SAX error leaves a partly filled handler and the method returns
			// false.
			appInfoXMLContentHandler = new AppInfoXMLContentHandler();
			xmlReader.setContentHandler(appInfoXMLContentHandler);
			xmlReader.parse(new InputSource(new StringReader(content)));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	//自定义XML文件解析类
	public class AppInfoXMLContentHandler extends DefaultHandler
	{
		/**
		 * Name of the element that is open, or "" after any element ends; characters() files text
		 * under it.
		 */
		private String tagName = null;
		private String serverApkName;
		/**
		 * Kept when the reply has no apk_baby_hiflyway element, and isUpdate then compares it as
		 * version 1.0.
		 */
		private String serverApkVersion = "v1.0";
		private String sys_msg = "";
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may split one element's text over several calls; each call overwrites, so only
			// the last piece is kept.
			String temp = new String(ch,start,length);
			if(tagName.equals(XML_HEAD))
			{
				// The same text serves as name and as version, for example "v1.3".
				serverApkName = temp;
				serverApkVersion = temp;
			}
			else if (tagName.equals(SYS_MSG_TAG))
			{
				sys_msg = temp;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException 
		{
			// Cleared so that whitespace between elements is not stored under the element just
			// closed.
			tagName = "";
		}

		@Override
		public void startDocument() throws SAXException 
		{
			super.startDocument();
		}
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// qName is used, so matching is on the element name as written, prefix included.
			tagName = qName;
		}
		
		public String getServerApkVersion() {
			return serverApkVersion;
		}
		public String getServerApkName() {
			return serverApkName;
		}
		public String getSys_msg() {
			return sys_msg;
		}
		
	}
	
	
	/**
	 * Removes an older copy at the destination path first; a failed delete is only logged and the
	 * download still starts.
	 */
	public void downloadNewApk(String downloadUrl) {
		File file = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				 fileName);
		try {
			if(file.exists()) 
			{ 
				file.delete(); 
		    } 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(downloadUrl);
		request = new Request(uri);
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// The MIME type comes from the extension of the url field; .apk maps to the Android
		// package type.
		String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
		request.setMimeType(mimeString);
		try {
			// Shows progress and a completion notification; on platforms without this method, the
			// older running-only notification is used instead.
			request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		} catch (Throwable un) {
			request.setShowRunningNotification(true);
		}

		request.setVisibleInDownloadsUi(true);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		// enqueue returns at once; completion is reported later to receiver.
		downloadId = downloadManager.enqueue(request);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// Broadcasts for other downloads are ignored and leave the receiver registered.
			if(downloadId == reference)
			{
				unregisterReceiver(this);
				Query myDownloadQuery = new Query();
				myDownloadQuery.setFilterById(reference);
				Cursor myDownload = downloadManager.query(myDownloadQuery);
				// Stays empty unless the row exists and its status is successful, which sends the
				// flow to the failure toast.
				String fileUri = "";
				if (myDownload.moveToFirst()) {
					int status = myDownload.getInt(myDownload.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if (DownloadManager.STATUS_SUCCESSFUL == status) {
						fileUri = myDownload.getString(myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					}
				}
				myDownload.close();
				// The APK is offered for install only if it names this package and is signed with
				// the installed app's signatures.
				if(!TextUtils.isEmpty(fileUri) && isSignedAsThisApp(Uri.parse(fileUri).getPath()))
				{
					Intent cIntent = new Intent(Intent.ACTION_VIEW);
					cIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					cIntent.setDataAndType(Uri.parse(fileUri),  "application/vnd.android.package-archive"); 
					startActivity(cIntent);
				}else {
					Toast.makeText(UpdateService.this, R.string.file_exist_download_failure, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * Reads the package name and signatures from the archive without installing it; a different
	 * package, an archive with no signatures, any difference in the signature array (order
	 * included) or any exception gives false.
	 */
	private boolean isSignedAsThisApp(String apkPath)
	{
		if(TextUtils.isEmpty(apkPath))
		{
			return false;
		}
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if(archiveInfo == null || !getPackageName().equals(archiveInfo.packageName))
			{
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archiveInfo.signatures != null && archiveInfo.signatures.length > 0
					&& Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 判断服务器版本是否比本地版本新
	 * */
	private boolean isUpdate()
	{
		// Stays false when storage is not mounted, so no update is offered then.
		boolean newer = false;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String serverApkVersion = null ;
			String nativeApkVersion = null;
			try {
				
				nativeApkVersion = Utils.getAppVersionName(this);
				serverApkVersion = appInfoXMLContentHandler.getServerApkVersion();
								
				// Drops the first character, the leading v, so "v1.3" becomes "1.3"; a null or
				// empty name lands in the catch and counts as an update.
				nativeApkVersion = nativeApkVersion.substring(1);
				serverApkVersion = serverApkVersion.substring(1);
			} catch (Exception e) {
				return true;
			}
			try{
				int nativeIndex1,nativeIndex2;
				int serverIndex1,serverIndex2;
				boolean bMain = false;
				boolean bSub = false;
				
				// Only the first two dot-separated numbers count: "1.2.5" against "1.2.1" compares
				// 1.2 with 1.2 and gives false. A name without a dot or with non-digits ends in
				// the empty catch with false.
				nativeIndex1 = Integer.valueOf(nativeApkVersion.split("\\.")[0]);
				nativeIndex2 = Integer.valueOf(nativeApkVersion.split("\\.")[1]);
				
				serverIndex1 = Integer.valueOf(serverApkVersion.split("\\.")[0]);
				serverIndex2 = Integer.valueOf(serverApkVersion.split("\\.")[1]);
				
				// Major number first, then minor: server 2.0 over local 1.9 is newer by major,
				// server 1.3 over local 1.2 is newer by minor, and equal versions are not newer.
				if(serverIndex1 > nativeIndex1)
				{
					bMain = true;
					bSub = true;
				}
				else if(nativeIndex1 == serverIndex1 && serverIndex2 > nativeIndex2)
				{
					bMain = true;
					bSub = true;
				}
				if(bMain && bSub)
				{
					newer = true;
				}
			}catch(Exception e){}
		}
		return newer;
	}
	
	
	@Override
	public void onDestroy() {
		// Each receiver may have unregistered itself already, so each has its own try.
		try{
			unregisterReceiver(receiver);
		}catch(Exception e){}
		try{
			unregisterReceiver(notifiClickReceiver);
		}catch(Exception e){}
		
		super.onDestroy();
	}
	
	/**
	 * 延时发送广播以显示升级对话框
	 * */
	private void showUpdateDialog(final String action)
	{		
		// The broadcast goes out about 1.5 s later on the Timer's own thread; the action is
		// UPDATE_SOFT or NO_UPDATE.
		Timer timer = new Timer();
		TimerTask tasks = new TimerTask() 
		{			
			@Override
			public void run() 
			{
				Intent intent = new Intent();
				intent.setAction(action);
				sendBroadcast(intent);
			}
		};

		timer.schedule(tasks, 1500);	
	}
	
	private void showNotification(String sys_msg)
	{
		if(TextUtils.isEmpty(sys_msg))
		{
			return;
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Any earlier system message is removed before the new one is posted.
		mNotificationManager.cancel(SYS_MSG_NOTIFICATION_ID);
		Intent intent = new Intent();
		// Messages over 50 characters open ShowSysMessageActivity with the full text under "msg";
		// for shorter ones the intent names no activity.
		if(sys_msg.length()>50)
		{
			intent.setClass(this, ShowSysMessageActivity.class);
			intent.putExtra("msg", sys_msg);
		}
		// The extras of a pending intent still held for an earlier message are replaced.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification(R.drawable.ic_launcher,getString(R.string.sys_msg),
    			System.currentTimeMillis());
        RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.sys_msg_notification);
        contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
        contentView.setTextViewText(R.id.text, sys_msg);
        notification.contentIntent = contentIntent;
        notification.contentView = contentView;
        // Plays the default sound, and auto-cancel removes the notification once it is tapped.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(SYS_MSG_NOTIFICATION_ID, notification);

	}
	
	private BroadcastReceiver notifiClickReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			// One click may cover several downloads; only this service's downloadId leads to the
			// system downloads list.
			long[] reference = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
			if(reference != null)
			{
				for(long completeDownloadId:reference)
				{
					if(completeDownloadId == downloadId)
					{
						unregisterReceiver(this);
						Intent requestIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);  
						requestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
						startActivity(requestIntent);
					}
				}
			}
		}
		
	};

}
