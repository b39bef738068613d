/*
 * Bound Android service that posts command strings to the server over HTTP, reads the server's
 * reply string, and reports each outcome to a caller's Handler as a Message code. Callers bind,
 * get this instance through MsgBinder, then call one of the sendHttp*Cmd methods. Each of those
 * resets the push retry counter, posts through sendHttpCheckBindCmd, and passes the reply to a
 * matching handler* method. Replies starting with "#CT" are forwarded as a text SMS through
 * sendMessage and sendSMS, to either the current baby address from Utils or an explicit address.
 * sendHttpGetCmd instead works on its own thread and may poll the server on a timer.
 */
package com.hi.baby.http;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.hi.baby.R;
import com.hi.baby.activity.Utils;
import com.hi.baby.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SmsService : 后台发送HTTP命令及短信的服务
 */
public class SmsService extends Service {
	private static final String TAG = "Baby";
	
    private SmsManager mSmsManager;
    private TelephonyManager mTelephonyManager;   
    /**
     * Destination number for the next SMS. It is reloaded before each default send and set back to
     * null by clearHistoryData after a send.
     */
    private String mAddr = null;
    private String mSms = "";
    private long mTime;
    /**
     * Set to 1 in onCreate and passed to sendSMS. clearHistoryData sets it to 0, so every send
     * after the first successful one passes 0.
     */
    private int mMsgType;
    // 是否为真实SIM卡，或者模拟器。若为模拟器，则不发送真实短信到运营商。缺省为true
    // TODO 模拟器调试时修改为false
    private boolean bRealSIM = true;
    private Context mContext = null;
    private boolean  retBoolean = true ;
    /**
     * Counts push start attempts during the current command. It is shared by all calls, reset by
     * setBindZero and capped at 5 by sendHttpCheckBindCmd.
     */
    private int counter = 0;
    
	/**
	 * Cleared at the start of sendHttpGetCmd and set only by its one-shot branch. The timer task
	 * keeps its own field of the same name.
	 */
	String retResult = null;
	
    @Override
	public IBinder onBind(Intent intent) {
		// Every bind returns a new MsgBinder, but each one's getService returns this same
		// instance, so all clients share its fields.
		return new MsgBinder();
	}

	@Override
	public void onCreate() {
		mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		mAddr = Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this));
		mMsgType = 1;
		mContext = this;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an intent with no action gives START_NOT_STICKY. Only a start that
		// carries an action asks the system to recreate the service after it is killed.
		int startMode = Service.START_NOT_STICKY; 
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				startMode = Service.START_STICKY;
			}
		}
		return startMode;
    }
	    
	/**
	 * 发送HTTP协议的同步、设置类等命令，返回服务器结果
	 */
	public String sendHttpCmd(String httpContent) {
		LogUtil.log("send to server:" + httpContent);
		
		String url = Utils.getHttpUrl(this);
		String result = HttpUtil.PostData(httpContent, url);
		// The reply is passed through Utils.encodeUTF8 before it is logged and returned, so every
		// handler* method sees the re-encoded text.
		result = Utils.encodeUTF8(result);
	    	
		LogUtil.log("server return:" + result);
		return result;
	}
	
	// 未绑定推送时先尝试启动推送服务，最多5次，仍未绑定则返回 no_push_bind
	private String sendHttpCheckBindCmd(String httpContent) {
		// Each unbound pass starts push work and recurses. Example: counter 0 and no bind ever
		// appears gives five startWork calls; the sixth pass sees counter 5 and returns NOPUSHBIND
		// without posting. If the bind appears after the second attempt, the next pass falls
		// through to sendHttpCmd instead.
		if(Utils.hasBind(this) == false){
			if (counter < 5){
				PushManager.startWork(mContext, PushConstants.LOGIN_TYPE_API_KEY, Utils.getMetaValue(mContext, "api_key"));
				counter ++;
				return sendHttpCheckBindCmd(httpContent);
			}else if(counter == 5) {
				return Utils.NOPUSHBIND;
			}
		}
		// 接下来就直接向服务器发送信息了
		return sendHttpCmd(httpContent);
	}
    /**
	  * 发送HTTP协议的设置命令，结果通过handler回调
	  * @param handler 接收处理结果的handler
	  * @param httpContent 发送的内容
	  * @return 服务器返回结果
	  */
    public String sendHttpSetCmd( Handler handler, String httpContent) {
    	// Needed because counter outlives the call. Without the reset, one failed command would
    	// leave counter at 5, and every later command would get NOPUSHBIND at once.
    	setBindZero();
    	String result = sendHttpCheckBindCmd(httpContent);
    	// The same reply is both posted to the handler and returned, so the caller can use either.
    	handlerSetResult(handler, result);
		return result;
	}
	    
	/**
	 * Registration replies go to handlerResult_Reg, which recognises fewer reply strings than the
	 * set and sync path.
	 */
	public String sendHttpRegCmd( Handler handler, String httpContent) {
		setBindZero();
    	String result = sendHttpCheckBindCmd(httpContent);
    	handlerRegResult(handler, result);
		return result;
	}
    
    public String sendHttpSyncCmd( Handler handler, String httpContent) {
    	setBindZero();
    	String result = sendHttpCheckBindCmd(httpContent);
    	handlerSyncResult(handler, result);
		return result;
	}
	    
    /**	 发送HTTP协议的设置命令 ：只负责发送， 不进行本地回调        */
	public String sendHttpSetBackCmd(String httpContent) {
		// Skips the bind check, the logging, the UTF-8 re-encoding and the handler, and returns
		// the raw reply of HttpUtil.PostData.
		String url = Utils.getHttpUrl(this);
		return HttpUtil.PostData(httpContent, url);
	}
	
    /**
     * Same flow as the set command, except that a sent "#CT" SMS is reported as
     * HANDLER_WHAT_WAIT_PUSH_LOCATION.
     */
    public String sendHttpGetLocationCmd( Handler handler, String httpContent) {
    	setBindZero();
    	String result = sendHttpCheckBindCmd(httpContent);
    	handlerGetLocationResult(handler, result);
		return result;
	}
    
    //位置守护添加地址
    public String sendHttpAddFenceCmd( Handler handler, String httpContent) {
    	setBindZero();
    	String result = sendHttpCheckBindCmd(httpContent);
    	handlerResult_Fence(handler, result);
		return result;
	}
    
    //激活
    public String sendHttpActiveCmd( Handler handler, String httpContent, String smsAddress) {
    	// Unlike the other commands, a "#CT" reply here is texted to smsAddress rather than to the
    	// stored baby address.
    	setBindZero();
    	String result = sendHttpCheckBindCmd(httpContent);
    	handlerActiveResult( handler,  result,  smsAddress);
    	return result;
	}
    
    public void setBindZero(){
    	counter = 0;
    }
    
    // 上报坐标,处理设置返回值
    private void handlerGetLocationResult(Handler handler, String result){
        // null is tested first so the later startsWith calls cannot see null. "#CT" is tested
        // before the fixed error strings. A successful SMS posts HANDLER_WHAT_WAIT_PUSH_LOCATION
        // with no text, and a failed one posts the SMS error.
        if (null == result) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_NULL, getString(R.string.http_fail)).sendToTarget();
        } else if(result.startsWith("#CT")) {
            if(false == sendMessage(result)) {
                handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_SMS_ERROR, getString(R.string.sms_send_err_exception)).sendToTarget();
            } else {
                handler.obtainMessage(Utils.HANDLER_WHAT_WAIT_PUSH_LOCATION).sendToTarget();
            }
        } else if (Utils.NOPUSHBIND.equals(result)) {
       		handler.obtainMessage(Utils.HANDLER_WHAT_NO_PUSH, getString(R.string.push_service_error)).sendToTarget();
        } else if ("TerminalPowerOff".equalsIgnoreCase(result) || "终端已关机".equals(result)) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_TERMINAL_OFF, getString(R.string.terminal_poweroff)).sendToTarget();
        } else if ("Command Format Error".equals(result)) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_FOMAT_ERR, getString(R.string.error2)).sendToTarget();
        } else if ("User Unreg".equals(result)) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_USER_UNREG, getString(R.string.error3)).sendToTarget();
        } else if ("ERROR".equals(result)) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_OTHER_ERR, getString(R.string.http_err)).sendToTarget();
        } else{
        	if (result.startsWith("FAIL")){
	    		// The message object is the segment after the first colon. Example: "FAIL:no
	    		// device" posts "no device", and "FAIL:a:b" posts only "a".
	    		handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_SERVER_ERROR, result.split(":")[1]).sendToTarget();
        	} else {
        		handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_SERVER_ERROR, getString(R.string.http_fail)).sendToTarget();
        	}
        } 
    }
	    
    // 处理同步返回的值
	private void handlerSyncResult(Handler handler, String result){
		// Sync and set replies share handlerResult, so they are reported identically.
		handlerResult(handler, result);
	}
	
	// 处理设置返回的值
	private void handlerSetResult(Handler handler, String result){
		handlerResult(handler, result);
	}
    
	// 处理  register 返回的值
	private void handlerRegResult(Handler handler, String result){
		handlerResult_Reg(handler, result);
	}
    
    /*  激活：服务器返回 #CT 指令时，通过短信发送到指定号码
     *   */
    private void handlerActiveResult(Handler handler, String result, String smsAddress) {
        handlerResult_CT(handler, result, smsAddress);
    }
    
    // 处理注册返回值
    private void handlerResult_Reg(Handler handler, String result) {
        // Only null, NOPUSHBIND, a "SUCCESS" prefix and a "FAIL" prefix are told apart here.
        // Strings such as "User Unreg" or "TerminalPowerOff" end in the generic http_fail message,
        // and a "SUCCESS..." reply is posted whole.
        if (null == result) {
          	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_NULL, getString(R.string.http_fail)).sendToTarget();
        } else if (Utils.NOPUSHBIND.equals(result)) {
       		handler.obtainMessage(Utils.HANDLER_WHAT_NO_PUSH, getString(R.string.push_service_error)).sendToTarget();
        } else if (result.startsWith("SUCCESS")) { 
        	// 注册成功
      		handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_SUCCESS, result).sendToTarget();
        } else{
        	if (result.startsWith("FAIL")) {
        		handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_SERVER_ERROR, result.split(":")[1]).sendToTarget();
        	} else {
        		handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_SERVER_ERROR, getString(R.string.http_fail)).sendToTarget();
        	}
        } 
    }
    
	// 绑定,同步,指令下发  处理设置返回值
	private void handlerResult(Handler handler, String result) {
		// Same order as handlerGetLocationResult, but a successfully sent "#CT" SMS posts
		// HANDLER_WHAT_WAIT_PUSH.
		if (null == result) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_NULL, getString(R.string.http_fail)).sendToTarget();
        } else if(result.startsWith("#CT")) {
            if(false == sendMessage(result)) {
                handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_SMS_ERROR, getString(R.string.sms_send_err_exception)).sendToTarget();
            } else {
                handler.obtainMessage(Utils.HANDLER_WHAT_WAIT_PUSH).sendToTarget();
            }
        } else if (Utils.NOPUSHBIND.equals(result)) {
       		handler.obtainMessage(Utils.HANDLER_WHAT_NO_PUSH, getString(R.string.push_service_error)).sendToTarget();
        } else if ("TerminalPowerOff".equalsIgnoreCase(result) || "终端已关机".equals(result)) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_TERMINAL_OFF, getString(R.string.terminal_poweroff)).sendToTarget();
        } else if ("Command Format Error".equals(result)) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_FOMAT_ERR, getString(R.string.error2)).sendToTarget();
        } else if ("User Unreg".equals(result)) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_USER_UNREG, getString(R.string.error3)).sendToTarget();
        } else if ("ERROR".equals(result)) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_OTHER_ERR, getString(R.string.http_err)).sendToTarget();
        } else{
        	if (result.startsWith("FAIL")){
	    		handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_SERVER_ERROR, result.split(":")[1]).sendToTarget();
        	} else {
        		handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_SERVER_ERROR, getString(R.string.http_fail)).sendToTarget();
        	}
        }
	}
	
    /**
     * Here the "FAIL" prefix is tested before NOPUSHBIND and the fixed error strings, and a "#CT"
     * reply is texted to smsAddress.
     */
    private void handlerResult_CT(Handler handler, String result, String smsAddress){
        if (null == result) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_NULL, getString(R.string.http_fail)).sendToTarget();
        } else if(result.startsWith("#CT")) {
            if(false == sendMessage(result, smsAddress)) {
                handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_SMS_ERROR, getString(R.string.sms_send_err_exception)).sendToTarget();
            } else {
                handler.obtainMessage(Utils.HANDLER_WHAT_WAIT_PUSH).sendToTarget();
            }
        } else {
        	if (result.startsWith("FAIL")) {
        		handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_SERVER_ERROR, result.split(":")[1]).sendToTarget();
        	} else if (Utils.NOPUSHBIND.equals(result)) {
        		handler.obtainMessage(Utils.HANDLER_WHAT_NO_PUSH, getString(R.string.push_service_error)).sendToTarget();
        	} else if ("TerminalPowerOff".equalsIgnoreCase(result) || "终端已关机".equals(result)) {
            	handler.obtainMessage(Utils.HANDLER_WHAT_TERMINAL_OFF, getString(R.string.terminal_poweroff)).sendToTarget();
            } else if ("Command Format Error".equals(result)) {
            	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_FOMAT_ERR, getString(R.string.error2)).sendToTarget();
            } else if ("User Unreg".equals(result)) {
            	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_USER_UNREG, getString(R.string.error3)).sendToTarget();
            } else if ("ERROR".equals(result)) {
            	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_OTHER_ERR, getString(R.string.http_err)).sendToTarget();
            } else{
            	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_SERVER_ERROR, getString(R.string.http_fail)).sendToTarget();
            }
        } 
	}
	
	// 位置守护 处理返回值
	private void handlerResult_Fence(Handler handler, String result) {
        // Only an exact "SUCCESS" counts as success here, and it posts HANDLER_HTTP_RET_FENCE with
        // the success string rather than the reply.
        if (null == result) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_NULL, getString(R.string.http_fail)).sendToTarget();
        } else if (Utils.NOPUSHBIND.equals(result)) {
       		handler.obtainMessage(Utils.HANDLER_WHAT_NO_PUSH, getString(R.string.push_service_error)).sendToTarget();
        } else if ("TerminalPowerOff".equalsIgnoreCase(result) || "终端已关机".equals(result)) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_TERMINAL_OFF, getString(R.string.terminal_poweroff)).sendToTarget();
        } else if ("Command Format Error".equals(result)) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_FOMAT_ERR, getString(R.string.error2)).sendToTarget();
        } else if ("User Unreg".equals(result)) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_USER_UNREG, getString(R.string.error3)).sendToTarget();
        } else if ("ERROR".equals(result)) {
        	handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_OTHER_ERR, getString(R.string.http_err)).sendToTarget();
        } else if ("SUCCESS".equals(result)) {
            	handler.obtainMessage(Utils.HANDLER_HTTP_RET_FENCE, getString(R.string.success)).sendToTarget();
        } else{
        	if (result.startsWith("FAIL")){
	    		handler.obtainMessage(Utils.HANDLER_WHAT_HTTP_SERVER_ERROR, result.split(":")[1]).sendToTarget();
        	} else {
        		//电子围栏只判断结果是不是数字 
        		Pattern pattern = Pattern.compile("[0-9]*");
                // matches() needs the whole reply to be digits. "42" posts HANDLER_HTTP_RET_FENCE
                // with "42", and an empty reply posts "". A reply like "4a" posts no message at
                // all, so the handler hears nothing.
                Matcher isNum = pattern.matcher(result);
                if (isNum.matches() == true){
                	handler.obtainMessage(Utils.HANDLER_HTTP_RET_FENCE, result).sendToTarget();
                }
        	}
        } 
    }
	
    /**
     * The address is looked up again on every call because a successful send clears mAddr. Empty
     * content or an empty address returns false without sending, which the handlers report as an
     * SMS error.
     */
    public boolean sendMessage(String strContent) {
        mSms = strContent;
        retBoolean = true;
        mAddr = Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this));
        if (!TextUtils.isEmpty(mSms) && !TextUtils.isEmpty(mAddr)) {
        	retBoolean = sendSMS(mAddr, mSms, mMsgType);
        } else{
        	LogUtil.log("Addr Empty, return");
        	return false;
        }
        return retBoolean;
    }
    
    // 向指定号码发送短信，用于激活
    public boolean sendMessage(String strContent, String address) {
        mSms = strContent;
        retBoolean = true;
        mAddr = address;
        if (!TextUtils.isEmpty(mSms) && !TextUtils.isEmpty(mAddr)) {
        	retBoolean = sendSMS(mAddr, mSms, mMsgType);
        } else{
        	LogUtil.log("Addr Empty, return");
        	return false;
        }
        return retBoolean;
    }
    
    /* Http Service，静默执行
     *  bSendOK 为真时，每2秒向服务器发送一次，直到得到有效返回，最多尝试18次；
     *  每次调用各有自己的定时器和计数，得到结果或用完次数时结束；
     *  否则只发送一次 内容,0,短信，不用定时器
     */
    public void sendHttpGetCmd(Handler handler, String httpGetContent, 
    		String smsContent, boolean bSendOK) {
    	retResult = null;
    	final String url = Utils.getHttpUrl(this);
    	// A timer is created only for polling mode; the one-shot path never touches it.
    	final Timer timer = bSendOK ? new Timer() : null;
    	// 在新线程执行
    	Runnable tr = new Runnable(){
    		@Override
    		public void run() {
    			if(bSendOK){
	    			// The first tick runs after 1000 ms and later ticks every 2000 ms, all on the
	    			// timer's own thread. timerCounter and retResult belong to this task, so
	    			// separate calls do not share counts.
	    			timer.schedule(new TimerTask() {
	    			    int timerCounter = 0;
	    			    String retResult = null;
	    			    public void run() {
	    		    		Message message;
	    			        // 首次发送 内容,1,短信 ；之后发送 内容,2,
	    			        StringBuilder stBuilder = new StringBuilder();
	    			        stBuilder.append(httpGetContent);
	    			        // Example with content "A" and SMS "B": the first post is "A,1,B", and
	    			        // every later post is "A,2,".
	    			        if(timerCounter==0){
	    			        	stBuilder.append(",1,");
	    						stBuilder.append(smsContent);
	    			        }else {
	    			        	stBuilder.append(",2,");
	    			        }
	     			        retResult = HttpUtil.PostData(stBuilder.toString(), url);
	    			        // A reply is valid when it is non-empty and not exactly "ERROR". Any
	    			        // valid reply stops polling, even one that contains none of the three
	    			        // keywords, and such a reply posts no message.
	    			        if( !"ERROR".equals(retResult) && !TextUtils.isEmpty(retResult) ){
	    			        	timer.cancel();
	    			        	if(retResult.contains("SUCCESS")) {
			    			       	message = handler.obtainMessage(Utils.HTTP_RET_SUCCESS);
			    		            handler.sendMessage(message);
	    			            } else if(retResult.contains("Command Format Error")) {
			    			        message = handler.obtainMessage(Utils.HTTP_RET_FOMAT_ERR);
			    		            handler.sendMessage(message);
	    			            } else if(retResult.contains("User Unreg")) {
			    			        message = handler.obtainMessage(Utils.HTTP_RET_USER_UNREG);
			    		            handler.sendMessage(message);
	    			            }
	    			        } else{
	    			        	// Each invalid reply counts one try. After
	    			        	// Utils.HTTP_WAITING_TIMES tries the timer stops.
	    			        	timerCounter ++;
	    			        	if(timerCounter >= Utils.HTTP_WAITING_TIMES) {
	    			        		timer.cancel();
		    			  			// Because retResult is set to "ERROR" just before these tests,
		    			  			// a timeout always ends by posting HTTP_RET_OTHER_ERR.
		    			  			retResult ="ERROR";
		    						if (retResult == null){
		    					    	message = handler.obtainMessage(Utils.HTTP_RET_CONNECT_ERR);
		    				            handler.sendMessage(message);
		    						}else if(retResult.contains("ERROR")) {
		    							message = handler.obtainMessage(Utils.HTTP_RET_OTHER_ERR);
		    				            handler.sendMessage(message);
		    						} 
	    			        	}
	    			  		}
	    			    }
	    			}, 1000, 2*1000);	
    			} else{
    				// One-shot mode posts "content,0,sms" once and stores the reply in the field;
    				// no handler message is sent.
    				retResult = HttpUtil.PostData(httpGetContent + ",0," +smsContent, url);
    			}
    		}
    	};
    	// Each call starts its own thread, so the method returns before any request is made, and
    	// results arrive only through the handler.
    	new Thread(tr).start();
    }
    
    @Override
    public void onDestroy() {
        // Only logs; no timers or threads started by sendHttpGetCmd are stopped here.
        LogUtil.log("SmsService Stop");
    }


    public boolean sendSMS(String addr, String msg, int msgType ) {
        mSmsManager =  SmsManager.getDefault();
        Intent sendIntent = new Intent("lab.sodino.sms.send");
        // Both PendingIntents use request code 0 with fixed actions, so each send reuses the same
        // sent and delivery broadcasts.
        PendingIntent sendPI = PendingIntent.getBroadcast(this, 0, sendIntent, 0);
        Intent deliveryIntent = new Intent("lab.sodino.sms.delivery");
        PendingIntent deliveryPI = PendingIntent.getBroadcast(this, 0, deliveryIntent, 0);
        // When bRealSIM is false, nothing is sent and the call is still treated as a success.
        if (bRealSIM) {
	        LogUtil.log("SmsService start send SMS to:" + addr + " : " + msg);
	        try {
	        	mSmsManager.sendTextMessage(addr, null, msg, sendPI, deliveryPI);
	        } catch(Exception e) {
	            // An exception returns false before clearHistoryData runs, so mAddr and mSms keep
	            // the failed values.
	            return false;
	        }
        } else { // 调试模拟器时开启
        	LogUtil.log("send_sms_success " );
        }
        // Returning true means the message was handed to SmsManager, not that it was delivered.
        clearHistoryData();
        return true;
    }

    private void clearHistoryData() {
        // Clears the per-send state so the next sendMessage call has to supply content and address
        // again.
        mAddr = null;
        mSms  = null;
        mTime = 0;
        mMsgType = 0;
    }

    /**
     * Lets bound clients call the public send methods on the running service instance directly.
     */
    public class MsgBinder extends Binder {
        public SmsService getService() {
            return SmsService.this;
        }
    }
}
