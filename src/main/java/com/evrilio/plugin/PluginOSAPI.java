/*
 * Bridges a native game layer to Android services: incoming JSON strings name a function in their
 * "CallFunction" field, and results go back as JSON strings through
 * PluginManager.nativeOnMessageResult, each tagged with a "CallFunctionKey". The stored context is
 * used for dialogs, intents, telephony, connectivity and the cache directory, and several calls
 * cast it to Activity, so it must be one. init runs first and in order: it reports app version and
 * signing hash, then refreshes the country code, and only then calls AsyncUTC, because the NTP
 * pool host is picked from that code. The time query runs on its own thread and answers
 * asynchronously with a "ReceiveUTC" message.
 */
package com.evrilio.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.evrilio.apx2048.R;
import com.evrilio.pluginmgr.PluginManager;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginOSAPI implements PluginListener {
	
	/**
	 * An NTP request and reply are both 48 bytes; the same buffer is reused for sending and
	 * receiving.
	 */
	private static final int NTP_PACKET_SIZE = 48;

    private static final int NTP_PORT = 123;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_VERSION = 3;

    /**
     * Byte offset of the reply's receive timestamp; its first four bytes are whole seconds counted
     * from 1900, as NTP defines them.
     */
    private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int GAMESTART_PERMISSION = 41000;
	private static final int STORAGE_PERMISSION = 41001;
	/**
	 * Static, so one loading dialog is shared by every instance; ShowLoading creates it and
	 * HideLoading clears it back to null.
	 */
	private static Dialog m_loadingDialog = null;
	
	Context	_context = null;
	/**
	 * Defaults to "us" until updateISO3166Code finds a two-letter SIM or network country; AsyncUTC
	 * uses it to pick an NTP region.
	 */
	String ISO3166Code = "us";
	/**
	 * Holds the network country only and stays "unknown" when the network reports none.
	 */
	String RealISO3166Code = "unknown";
	
	int OBBVersion = -1;
	
	public PluginOSAPI(Context context) {
		_context = context;
	}
	
	public void init(Context context, String strData) {
		if (_context != null) {
			_context = context;	
		}
		
		JSONObject json_send = new JSONObject();
		try {
			// Read without flags for versionName and versionCode; a second lookup below asks for
			// signatures.
			PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Hashes only the first signing certificate with SHA-1, which gives 20 bytes.
			Signature certSignature = packageInfo.signatures[0];
		    MessageDigest msgDigest = MessageDigest.getInstance("SHA1");
		    msgDigest.update(certSignature.toByteArray());
		    
		    String cert = Base64.encodeToString(msgDigest.digest(), Base64.DEFAULT);
		    // Base64.DEFAULT ends the 28-character output with a newline, so it is stripped to
		    // send a single-line value.
		    cert = cert.replaceAll("\n",""); 
			json_send.put("CallFunctionKey", "AppVersion");
			json_send.put("VersionName", packageinfo.versionName);
			json_send.put("OSVersionName", Integer.toString(android.os.Build.VERSION.SDK_INT));
			json_send.put("VersionCode", packageinfo.versionCode);
			json_send.put("SHA1", cert);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Sent even when a step above threw, so native code may get a message with only some of
		// its fields set.
		PluginManager.nativeOnMessageResult(json_send.toString());
		// Must come before AsyncUTC, because the NTP host region is chosen from ISO3166Code.
		updateISO3166Code();
		
		AsyncUTC();

		String phoneDeviceID = null;
		try
		{
			TelephonyManager tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
			// The telephony device id is tried first; any exception, such as a denied permission,
			// leaves the value null so ANDROID_ID is used.
			phoneDeviceID = tm.getDeviceId();
		}catch(Exception e)
		{
		}

		if(phoneDeviceID==null)
		{
			try
			{
				phoneDeviceID = android.provider.Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			catch(Exception e)
			{
			}
		}

		// When neither source gives an id, no "AndroidID" message is sent.
		if(phoneDeviceID!=null)
		{
			JSONObject json_send1 = new JSONObject();
			try {
				json_send1.put("CallFunctionKey", "AndroidID");
				json_send1.put("AndroidID", phoneDeviceID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			PluginManager.nativeOnMessageResult(json_send1.toString());
		}
	}

	public void onDestroy() {
		
	}

	public void onResume() {
	}
	
	public void onPause() {
	}
	
	public void onStart() {
	}
	
	public void onStop() {
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public String getSDKVersion() {
		return null;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void ReceiveMessageProcess(String strData) {
				
		try {
			JSONObject json = new JSONObject(strData);
			// optString returns an empty string rather than null when the key is absent, so a
			// missing name matches no branch and nothing happens.
			String callFunc = json.optString("CallFunction"); 
			if(callFunc!=null)
			{
				if(callFunc.equals("agreeInfo")){
					agreeInfo();
				}
				else if(callFunc.equals("ShowLoading")) {
					ShowLoading();
				}
				else if(callFunc.equals("HideLoading")) {
					HideLoading();
				}
				else if( callFunc.equals("CallHome")) {
					CallHome();
				}
				else if( callFunc.equals("GetUTC")) {
					GetUTC(json.optString("URL"));
				}
				else if( callFunc.equals("AsyncUTC")) {
					AsyncUTC();
				}
				else if( callFunc.equals("OpenURL")) {
					// Branches that read "Param" need that object in the message; without it
					// optJSONObject returns null and the next call throws NullPointerException,
					// which the JSONException handler does not catch.
					OpenURL(json.optJSONObject("Param").optString("URL"));
				}
				else if( callFunc.equals("OpenBanner")) {
					OpenBanner(json.optJSONObject("Param").optString("URL"));
				}
				else if( callFunc.equals("SendBillLog")) {
					SendBillLog(json.optJSONObject("Param").optString("DeviceID"), json.optJSONObject("Param").optString("GameID"),json.optJSONObject("Param").optString("Message"),
							json.optJSONObject("Param").optInt("Money"),
							json.optJSONObject("Param").optInt("Platform"),
							json.optJSONObject("Param").optBoolean("Debug")
					);
				}
				else if( callFunc.equals("Toast")) {
					if (_context != null){ 
					}
				}
				else if( callFunc.equals("SelectDialLog")) {
					SelectDialLog(json.optJSONObject("Param").optString("Title"),json.optJSONObject("Param").optString("Message"),json.optJSONObject("Param").optString("OK"),
							json.optJSONObject("Param").optString("NO")
					);
				}
				else if(callFunc.equals("RemoveAllData")) {
					RemoveAllData();
				}
				else if( callFunc.equals("LowProfileOff")) {
					keepScreenOn();
				}
				else if( callFunc.equals("LowProfileOn")) {
					stopKeepingScreenOn();
				}
				else if(callFunc.equals("Permission")) {
					int currentapiVersion = Build.VERSION.SDK_INT;
					   // From API 23 the player must press OK before "PermissionSelectOK" is sent;
					   // on older versions it is sent at once with no dialog.
					   if (currentapiVersion >= Build.VERSION_CODES.M){
						      AlertDialog.Builder alt_bld = new AlertDialog.Builder(_context);
							  alt_bld.setMessage("Test Permission").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
							  {
							   public void onClick(DialogInterface dialog, int id)
							   {
								   	JSONObject json_send = new JSONObject();
									try {
										json_send.put("CallFunctionKey", "PermissionSelectOK");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									PluginManager.nativeOnMessageResult(json_send.toString());
									dialog.dismiss();
							   }
							  });
							  
							  AlertDialog alert = alt_bld.create();
							  alert.show();
					   }
					   else
					   {	
						   	JSONObject json_send = new JSONObject();
							try {
								json_send.put("CallFunctionKey", "PermissionSelectOK");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							PluginManager.nativeOnMessageResult(json_send.toString());
					   }
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Both screen flag methods need _context to be an Activity, since the flag lives on its
	 * window.
	 */
	void keepScreenOn() {
		((Activity) _context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
	
	void stopKeepingScreenOn() {
		((Activity) _context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	@Override
	public boolean ReceiveMessageProcessBool(String strData) {
		try {
			JSONObject json = new JSONObject(strData);
			String callFunc = json.optString("CallFunction"); 
			if(callFunc!=null)
			{
				if( callFunc.equals("isOnline")) {
					return isOnline();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public String ReceiveMessageProcessString(String strData) {
		String retStr = "";
		try {
			JSONObject json = new JSONObject(strData);
			String callFunc = json.optString("CallFunction"); 
			if( callFunc.equals("GetCountryCode")) {
				// Refreshes first, so the answer reflects the current SIM and network, and this
				// also sends a "CountryCode" message as a side effect.
				updateISO3166Code();
				retStr = getISO3166Code();
			}
			else if( callFunc.equals("DeviceID")) {
				String phoneDeviceID = null;
				try
				{
					TelephonyManager tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
					phoneDeviceID = tm.getDeviceId();
				}catch(Exception e)
				{
				}
			
				if(phoneDeviceID==null)
				{
					try
					{
						phoneDeviceID = android.provider.Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
					}
					catch(Exception e)
					{
					}
				}
			
				if(phoneDeviceID!=null)
				{
					return phoneDeviceID;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retStr;
	}

	@Override
	public int ReceiveMessageProcessInt(String strData) {
		try {
			JSONObject json = new JSONObject(strData);
			String callFunc = json.optString("CallFunction");
			if(callFunc.equals("GetSystemUptime")) {
				return GetSystemUptime();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public String getName() {
		return null;
	}
	
	/**
	 * elapsedRealtime counts milliseconds since boot, including deep sleep, and the division
	 * truncates. For example 3,725,400 ms gives 3725.
	 */
	public int GetSystemUptime(){
   		return (int)(SystemClock.elapsedRealtime() / 1000L);
 	}
	
	public String getISO3166Code() {
		return ISO3166Code;
	}
	
	void agreeInfo() {
	} 
	
	/**
	 * Opens the developer page: with the Play Store installed, its launch intent is turned into a
	 * browsable VIEW of that page; otherwise a plain VIEW intent lets any handler open the link.
	 */
	public void CallHome() {
		Intent intent;
		
		try {
			// Throws NameNotFoundException when the store package is absent, which leads to the
			// catch branch below.
			ApplicationInfo info = _context.getPackageManager().getApplicationInfo("com.android.vending", 0);
			if(info.packageName.equals("com.android.vending"))
			{
				intent = _context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				Uri uri = Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID");
				intent.setData(uri);
			}
			else
			{
				Uri uri = Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID");
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
		}
		catch(PackageManager.NameNotFoundException e){
			Uri uri = Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID");
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		
		if(intent!=null) {
			_context.startActivity(intent);
		}
	}
	
	/**
	 * The SIM country wins, so "KR" on the SIM gives "kr" even when roaming. Without a usable SIM
	 * code, the network country is used, except on CDMA phones, where network country data is left
	 * out and the previous value stays.
	 */
	public void updateISO3166Code() {
		try {
			// Any failure here, including _context not being an Activity, is swallowed and the
			// previous codes are kept; the message below is still sent.
			TelephonyManager tm = (TelephonyManager)((Activity) _context).getSystemService(Context.TELEPHONY_SERVICE);
			String code = tm.getSimCountryIso(); 
			if (code != null && code.length() == 2) {
				ISO3166Code = code.toLowerCase(Locale.US);   
				code = tm.getNetworkCountryIso(); 
				if (code != null && code.length() == 2) {
					RealISO3166Code = code.toLowerCase(Locale.US);  
				}
			} else {
				if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				} else {
					code = tm.getNetworkCountryIso(); 
					if (code != null && code.length() == 2) {
						ISO3166Code = code.toLowerCase(Locale.US); 
					}
				}
			}
			// Runs on every path, so RealISO3166Code always tracks the current network country
			// when it has two letters.
			code = tm.getNetworkCountryIso(); 
			if (code != null && code.length() == 2) {
				RealISO3166Code = code.toLowerCase(Locale.US); 
			}
		} catch (Exception e) {
			
		}
		
		JSONObject json_send = new JSONObject();
		try {
			json_send.put("CallFunctionKey", "CountryCode");
			json_send.put("Code", ISO3166Code);
			json_send.put("RealCode", RealISO3166Code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("Country", ISO3166Code);
		PluginManager.nativeOnMessageResult(json_send.toString());
	}
	
	/**
	 * No check is made that an app can handle the URI; startActivity throws
	 * ActivityNotFoundException when none can.
	 */
	public void OpenURL(String url) {
		Intent urlIntent = new Intent(Intent.ACTION_VIEW);
		urlIntent.setData(Uri.parse(url));
		_context.startActivity(urlIntent);
	}
	
	/**
	 * packageName is trimmed before lookup. It must not be null. A NameNotFoundException means the
	 * package is not installed.
	 */
	public boolean checkInstallPackage(String packageName) {
		Activity activity = (Activity) _context;
		final PackageManager pm = activity.getPackageManager();
		boolean result = false;
		try {
			pm.getPackageInfo(packageName.trim(), PackageManager.GET_META_DATA);
			result = true;
		} catch (final PackageManager.NameNotFoundException e) {

		}
		return result;
	}
	
	public void OpenBanner(String url) {
		// The argument is a package name, not a web address. If the package is installed it is
		// launched, and then this process is killed straight away, so nothing after the launch in
		// this app runs.
		if(checkInstallPackage(url)) 
		{
			Intent 	selectedAppIntent = ((Activity) _context).getPackageManager().getLaunchIntentForPackage(url);
			((Activity) _context).startActivity(selectedAppIntent);
			android.os.Process.killProcess(android.os.Process.myPid());
			
		} else
		{
			OpenURL("market://details?id=" + url);
		}
	}
	
	/**
	 * The network work runs on a new thread so the caller is not blocked; url is an NTP host name
	 * resolved on that thread.
	 */
	public void GetUTC(String url) {
		Thread thread = new Thread(new Runnable()
		{
			public void run() {
				DatagramSocket socket = null;
				try {
					
				    socket = new DatagramSocket();
				    // The receive call waits at most 30 seconds; a timeout throws, and the catch
				    // below closes the socket and sends nothing.
				    socket.setSoTimeout(30000);

				    InetAddress address = InetAddress.getByName(url);
				    byte[] buffer = new byte[NTP_PACKET_SIZE];
				    DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

				    // The first byte sets leap indicator 0, version 3 and mode 3 (client): 3 | (3
				    // << 3) = 3 | 24 = 27, or 0x1B.
				    buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

				    socket.send(request);

				    // read the response
				    DatagramPacket response = new DatagramPacket(buffer, buffer.length);
				    socket.receive(response);

				    socket.close();

					// extract the result
					long seconds = read32(buffer, RECEIVE_TIME_OFFSET);

					Log.d("utc get", "utc : " + seconds);
					
					JSONObject json_send = new JSONObject();
					try {
						json_send.put("CallFunctionKey", "ReceiveUTC");
						json_send.put("UTC", seconds);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					PluginManager.nativeOnMessageResult(json_send.toString());
				} catch (Exception e) {
					if (socket != null) socket.close();
				} 
			}
		});

		thread.start();
		
	}
	
	public void AsyncUTC() {
		
		// Math.random is in [0, 1), so times 3 and truncated gives pool number 0, 1 or 2; for
		// example 0.7 becomes 2.1, then 2.
		double host = Math.random();
		
		host *= 3;
		int shost = (int)host;
		
		String nURL = "";
		nURL += shost;
		nURL += ".";
		// Codes are matched by prefix into a pool region. For example "jp" with pool 2 gives
		// "2.asia.pool.ntp.org", and a code in no list, such as "unknown", gives "2.pool.ntp.org".
		if(ISO3166Code.startsWith("tz") || ISO3166Code.startsWith("za") || ISO3166Code.startsWith("ao") || ISO3166Code.startsWith("mg") || ISO3166Code.startsWith("ug") || ISO3166Code.startsWith("eg") 
				|| ISO3166Code.startsWith("ly") || ISO3166Code.startsWith("tn") || ISO3166Code.startsWith("ma") || ISO3166Code.startsWith("bw")
				){
			nURL += "africa";
			nURL += ".";
		}
		else if(ISO3166Code.startsWith("ph") || ISO3166Code.startsWith("my") || ISO3166Code.startsWith("tr") || ISO3166Code.startsWith("sg") || ISO3166Code.startsWith("in") || ISO3166Code.startsWith("hk")
				|| ISO3166Code.startsWith("ae") || ISO3166Code.startsWith("jp") || ISO3166Code.startsWith("bd") || ISO3166Code.startsWith("il") || ISO3166Code.startsWith("kr") || ISO3166Code.startsWith("th") 
				|| ISO3166Code.startsWith("ir") || ISO3166Code.startsWith("tw") || ISO3166Code.startsWith("cn") || ISO3166Code.startsWith("id") || ISO3166Code.startsWith("vn") || ISO3166Code.startsWith("pk")
				|| ISO3166Code.startsWith("om") || ISO3166Code.startsWith("uz") || ISO3166Code.startsWith("lk") || ISO3166Code.startsWith("kg") || ISO3166Code.startsWith("kh") || ISO3166Code.startsWith("qa")
				|| ISO3166Code.startsWith("sa") || ISO3166Code.startsWith("iq") || ISO3166Code.startsWith("kz") || ISO3166Code.startsWith("mv") || ISO3166Code.startsWith("kw") || ISO3166Code.startsWith("jo")

				){
			nURL += "asia";
			nURL += ".";
		}
		else if(ISO3166Code.startsWith("at") || ISO3166Code.startsWith("ch") || ISO3166Code.startsWith("de") || ISO3166Code.startsWith("dk") || ISO3166Code.startsWith("es") || ISO3166Code.startsWith("fr") 
				|| ISO3166Code.startsWith("it") || ISO3166Code.startsWith("lu") || ISO3166Code.startsWith("nl") || ISO3166Code.startsWith("no") || ISO3166Code.startsWith("pl") || ISO3166Code.startsWith("se") 
				|| ISO3166Code.startsWith("si") || ISO3166Code.startsWith("uk") || ISO3166Code.startsWith("fi") || ISO3166Code.startsWith("ie") || ISO3166Code.startsWith("ru") || ISO3166Code.startsWith("be") 
				|| ISO3166Code.startsWith("pt") || ISO3166Code.startsWith("gr") || ISO3166Code.startsWith("hu") || ISO3166Code.startsWith("bg") || ISO3166Code.startsWith("ro") || ISO3166Code.startsWith("cz") 
				|| ISO3166Code.startsWith("yu") || ISO3166Code.startsWith("ee") || ISO3166Code.startsWith("by") || ISO3166Code.startsWith("sk") || ISO3166Code.startsWith("ua") || ISO3166Code.startsWith("lt") 
				|| ISO3166Code.startsWith("mk") || ISO3166Code.startsWith("md") || ISO3166Code.startsWith("lv") || ISO3166Code.startsWith("hr") || ISO3166Code.startsWith("rs") || ISO3166Code.startsWith("ba") 
				|| ISO3166Code.startsWith("am") || ISO3166Code.startsWith("is") || ISO3166Code.startsWith("li") || ISO3166Code.startsWith("al") || ISO3166Code.startsWith("me") || ISO3166Code.startsWith("gi") 
				|| ISO3166Code.startsWith("az") || ISO3166Code.startsWith("im") || ISO3166Code.startsWith("cy")
				){
			nURL += "europe";
			nURL += ".";
		}
		else if(ISO3166Code.startsWith("ca") || ISO3166Code.startsWith("us") || ISO3166Code.startsWith("mx") || ISO3166Code.startsWith("gt") || ISO3166Code.startsWith("pa") || ISO3166Code.startsWith("bs") 
				|| ISO3166Code.startsWith("cr") || ISO3166Code.startsWith("sv") || ISO3166Code.startsWith("gu")
				){
			nURL += "north-america";
			nURL += ".";
		}
		else if(ISO3166Code.startsWith("au") || ISO3166Code.startsWith("nz") || ISO3166Code.startsWith("nc") || ISO3166Code.startsWith("vu")
				){
			nURL += "oceania";
			nURL += ".";
		}
		else if(ISO3166Code.startsWith("br") || ISO3166Code.startsWith("cl") || ISO3166Code.startsWith("ar") || ISO3166Code.startsWith("ve") || ISO3166Code.startsWith("pe") || ISO3166Code.startsWith("uy") 
				|| ISO3166Code.startsWith("co") || ISO3166Code.startsWith("ec")
				){
			nURL += "south-america";
			nURL += ".";
		}
		nURL += "pool";
		nURL += ".ntp.org";
		GetUTC(nURL);
	}
	
	/** 
	 * Reads an unsigned 32 bit big endian number from the given offset in the buffer.
	 */
	private static long read32(byte[] buffer, int offset) {
	    // The bytes are in network order, most significant first, and offset + 3 must lie inside
	    // the buffer.
	    byte b0 = buffer[offset];
	    byte b1 = buffer[offset+1];
	    byte b2 = buffer[offset+2];
	    byte b3 = buffer[offset+3];
	    
	    // convert signed bytes to unsigned values
	    int i0 = ((b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0);
	    int i1 = ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1);
	    int i2 = ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2);
	    int i3 = ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);

	    // The top byte is widened to long before shifting so values at or above 2^31 stay
	    // positive; the lower three fit in int because each is at most 255.
	    return (((long) i0 << 24) + (i1 << 16) + (i2 << 8) + i3);
	}

	public void SendBillLog(String device_id, String game_id, String Message, int pMoney, int Platform, boolean bTest) {
	}

	void ShowLoading() {
		// Builds the dialog only once and reuses it for later calls until HideLoading clears it,
		// so repeated ShowLoading calls show the same dialog.
		if(m_loadingDialog == null){
			// The dialog is not cancelable and its only content is a spinner wrapped to its own
			// size.
			m_loadingDialog = new Dialog(_context, R.style.TransDialog); 
			ProgressBar pb = new ProgressBar(_context);    
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(   
				    ViewGroup.LayoutParams.WRAP_CONTENT,     
				    ViewGroup.LayoutParams.WRAP_CONTENT); 
			m_loadingDialog.addContentView(pb, params); 
			m_loadingDialog.setCancelable(false);
		}
		m_loadingDialog.show();
	}

	void HideLoading() {
		if(m_loadingDialog != null){
			try{
				if(m_loadingDialog.isShowing()) {
					m_loadingDialog.dismiss();
				}
			}catch( IllegalArgumentException e) {
			}catch( Exception e){
			}finally {
				// Reset even when dismiss throws, so the next ShowLoading always builds a new
				// dialog with the current context.
				m_loadingDialog = null;
			}
		}
	}

	void SelectDialLog(String title, String message, String positiveString, String negativeString) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(_context);
		// The dialog cannot be dismissed by back or an outside tap, so native code always gets
		// either "CloseSelectDialOK" or "CloseSelectDialNo".
		alt_bld.setMessage(message).setCancelable(false).setPositiveButton(positiveString, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				JSONObject json_send = new JSONObject();
				try {
					json_send.put("CallFunctionKey", "CloseSelectDialOK");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PluginManager.nativeOnMessageResult(json_send.toString());
				dialog.dismiss();
			}
		}).setNegativeButton(negativeString, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				JSONObject json_send = new JSONObject();
				try {
					json_send.put("CallFunctionKey", "CloseSelectDialNo");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PluginManager.nativeOnMessageResult(json_send.toString());
				dialog.dismiss();
			}
		});

		AlertDialog alert = alt_bld.create();
		alert.setTitle(title);
		alert.show();
	}

	@Override
	public void ReceiveMessageFastProcess(byte[] data) {
		
	}

	/**
	 * Walks the tree depth first and deletes only files; directories, including the root, are kept
	 * but emptied. A failed delete is ignored.
	 */
	private void clearSubCacheFiles(File cacheDirFile)
	{
		if(cacheDirFile!=null && cacheDirFile.isFile()==false)
		{
		      for (File cacheFile : cacheDirFile.listFiles())
		      {
		           if(cacheFile.isFile()){
		        	   if (cacheFile.exists()) {
		        	   cacheFile.delete();
		        	   }
		           }
		           else
		           {
		        	   clearSubCacheFiles(cacheFile);
		           }
		      }
		}
		
	}
	private void clearCache()
	{
      // Only the app's internal cache directory is cleared; other app data stays as it is.
      File cacheDirFile = _context.getCacheDir();
      if (cacheDirFile != null && cacheDirFile.isDirectory())
      {
    	  clearSubCacheFiles(cacheDirFile);
      }
	}
	public void RemoveAllData () {
		clearCache();
	}
	
	/**
	 * Counts only a connected Wi-Fi or mobile network as online; any other active network type
	 * gives false.
	 */
	private boolean isOnline() {
		boolean bRet = false;
		
		ConnectivityManager conMan = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
		if ( activeNetwork != null )
		{
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected() )
				bRet = true;
			if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork.isConnected() )
				bRet = true;
		}
		return bRet;
	}

	@Override
	@SuppressLint("NewApi")	
	public boolean onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
		return false;
	}
}
