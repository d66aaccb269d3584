/*
 * Wraps each server endpoint in a static call that posts form fields through HttpHelper and folds
 * the reply into a SimpleResult. Every method follows the same path: build the name/value list,
 * call postPage, then parse the JSON body. A ConnectException never escapes; it becomes result
 * "fail" with code 11. Any JSONException, including a reply lacking the required "result" key,
 * becomes "fail" with code 12. What lands in data and data2 depends on the call, so callers must
 * know which method filled the object.
 */
package com.obrafen.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {
	private static final String tag = "ApiHelper";
	
	// The system property "notes.api.domain" points the app at another server
	private static final String domain = System.getProperty("notes.api.domain", "http://notes-api.example/");
	
	/**
	 * The URLs are built once when the class loads, so the property must be set before ApiHelper
	 * is first touched.
	 */
	private static final String loginURL = domain + "api/1.0/login";
	private static final String logoutURL = domain + "api/1.0/logout";
	private static final String registerURL = domain + "api/1.0/register";
	private static final String syncURL = domain + "api/1.0/sync";
	private static final String sync2URL = domain + "api/1.0/sync2";
	private static final String addshareURL = domain + "api/1.0/addshare";
	private static final String removeshareURL = domain + "api/1.0/removeshare";
	private static final String allownoteURL = domain + "api/1.0/allownote";
	
	/**
	 * Plain holder returned by every call; fields that a given call does not read from the reply
	 * keep their Java defaults (null strings, 0 ints).
	 */
	static public class SimpleResult {
		public String result;
		public String result_msg;
		public int result_code;
		public String data; // apikey or unspecified as in other operations
		public String data2; // unspecified data
		/**
		 * Filled only by sync2Api, from the reply's timestamp, and 0 when absent.
		 */
		public int timestamp = 0;
		/**
		 * Only sync2Api sets this, defaulting to 60 when the reply omits wait_time; every other
		 * call leaves 0.
		 */
		public int wait_time;
	}
	
	/**
	 * Sends the credentials together with the OS release, the app version and a device string made
	 * of "android:" followed by Build.MODEL; on success data holds the reply's apikey, or an empty
	 * string if it is absent.
	 */
	static public SimpleResult loginApi(String email, String password, String app_ver) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("os_ver", android.os.Build.VERSION.RELEASE));
		nameValuePairs.add(new BasicNameValuePair("app_ver", app_ver));
		nameValuePairs.add(new BasicNameValuePair("device", "android:" 
			+ android.os.Build.MODEL));
		
		HttpHelper http = new HttpHelper();
		
		SimpleResult result = new SimpleResult();
		String s;
		
		try {
			// The network call and the parsing sit in separate try blocks so that connection and
			// parse failures map to the distinct codes 11 and 12.
			s = http.postPage(loginURL, nameValuePairs);
		} catch (HttpHelper.ConnectException e) {
			Log.e(tag, "ConnectException");
			result.result = "fail";
			result.result_msg = "No internet connection";
			result.result_code = 11;
			return result;
		}
		
		try {
			// the response carries the apikey, so it is not logged
			Log.i(tag, "login response received");
			JSONObject json = new JSONObject(s);
			
			// getString throws when "result" is missing, which sends the reply down the code 12
			// path; the other keys are optional and fall back to empty or 0.
			result.result = json.getString("result");
			result.result_msg = json.optString("result_msg", "");
			result.result_code = json.optInt("result_code", 0);
			// Login and register read only apikey into data; data2 stays null.
			result.data = json.optString("apikey", "");
		} catch (JSONException e) {
			Log.e(tag, "JSONException with: " + s);
			result.result = "fail";
			result.result_msg = "server message jammed";
			result.result_code = 12;
			return result;
		}
		
		return result;
	}
	
	/**
	 * Same flow as loginApi with an added name field; the new account's apikey comes back in data.
	 */
	static public SimpleResult registerApi(String email, String name, String password, String app_ver) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("name", name));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("os_ver", android.os.Build.VERSION.RELEASE));
		nameValuePairs.add(new BasicNameValuePair("app_ver", app_ver));
		nameValuePairs.add(new BasicNameValuePair("device", "android:" 
			+ android.os.Build.MODEL));
		
		HttpHelper http = new HttpHelper();
		
		SimpleResult result = new SimpleResult();
		String s;
		
		try {
			s = http.postPage(registerURL, nameValuePairs);
		} catch (HttpHelper.ConnectException e) {
			Log.e(tag, "ConnectException");
			result.result = "fail";
			result.result_msg = "No internet connection";
			result.result_code = 11;
			return result;
		}
		
		try {
			// the response carries the apikey, so it is not logged
			Log.i(tag, "register response received");
			JSONObject json = new JSONObject(s);
			
			result.result = json.getString("result");
			result.result_msg = json.optString("result_msg", "");
			result.result_code = json.optInt("result_code", 0);
			result.data = json.optString("apikey", "");
		} catch (JSONException e) {
			Log.e(tag, "JSONException with: " + s);
			result.result = "fail";
			result.result_msg = "server message jammed";
			result.result_code = 12;
			return result;
		}
		
		return result;
	}

	/**
	 * Sends the apikey, the caller's timestamp string and its deleted_items payload as given; the
	 * reply's deleted_items go to data and upserted_items to data2, each empty when absent.
	 */
	static public SimpleResult syncApi(String apikey, String timestamp, String deleted_items) {
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("apikey", apikey));
		nameValuePairs.add(new BasicNameValuePair("timestamp", timestamp));
		nameValuePairs.add(new BasicNameValuePair("deleted_items", deleted_items));
		
		HttpHelper http = new HttpHelper();
		
		SimpleResult result = new SimpleResult();
		String s;
		
		try {
			s = http.postPage(syncURL, nameValuePairs);
		} catch (HttpHelper.ConnectException e) {
			Log.e(tag, "ConnectException");
			result.result = "fail";
			result.result_msg = "No internet connection";
			result.result_code = 11;
			return result;
		}
		
		try {
			Log.i(tag, s);
			JSONObject json = new JSONObject(s);
			
			result.result = json.getString("result");
			result.result_msg = json.optString("result_msg", "");
			result.result_code = json.optInt("result_code", 0);
			result.data = json.optString("deleted_items", "");
			result.data2 = json.optString("upserted_items", "");
		} catch (JSONException e) {
			Log.e(tag, "JSONException with: " + s);
			result.result = "fail";
			result.result_msg = "server message jammed";
			result.result_code = 12;
			return result;
		}
		
		return result;
		
	}
	
	/**
	 * Mirrors syncApi but uploads upserted_items instead of deleted_items, and also reads the
	 * server's timestamp and wait_time into the result.
	 */
	static public SimpleResult sync2Api(String apikey, String timestamp, String upserted_items) {
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("apikey", apikey));
		nameValuePairs.add(new BasicNameValuePair("timestamp", timestamp));
		nameValuePairs.add(new BasicNameValuePair("upserted_items", upserted_items));
		
		HttpHelper http = new HttpHelper();
		
		SimpleResult result = new SimpleResult();
		String s;
		
		try {
			s = http.postPage(sync2URL, nameValuePairs);
		} catch (HttpHelper.ConnectException e) {
			Log.e(tag, "ConnectException");
			
			result.result = "fail";
			result.result_msg = "No internet connection";
			result.result_code = 11;
			return result;
		}
		
		try {
			Log.i(tag, s);
			JSONObject json = new JSONObject(s);
			
			result.result = json.getString("result");
			result.result_msg = json.optString("result_msg", "");
			result.result_code = json.optInt("result_code", 0);
			result.data = json.optString("deleted_items", "");
			result.data2 = json.optString("upserted_items", "");
			// Example: a reply without wait_time gives 60, while one with "wait_time":5 gives 5;
			// timestamp also uses optInt, so a missing or non-numeric value gives 0.
			result.wait_time = json.optInt("wait_time", 60);
			result.timestamp = json.optInt("timestamp", 0);
		} catch (JSONException e) {
			Log.e(tag, "JSONException with: " + s);
			result.result = "fail";
			result.result_msg = "server message jammed";
			result.result_code = 12;
			return result;
		}
		
		return result;
		
	}
	
	/**
	 * Posts remote_id and email along with the apikey; data receives the reply's shared_list as a
	 * string, empty when absent.
	 */
	static public SimpleResult addShareApi(String apikey, String remote_id, String email) {
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("apikey", apikey));
		nameValuePairs.add(new BasicNameValuePair("remote_id", remote_id));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		
		HttpHelper http = new HttpHelper();
		
		SimpleResult result = new SimpleResult();
		String s;
		
		try {
			s = http.postPage(addshareURL, nameValuePairs);
		} catch (HttpHelper.ConnectException e) {
			Log.e(tag, "ConnectException");
			
			result.result = "fail";
			result.result_msg = "No internet connection";
			result.result_code = 11;
			return result;
		}
		
		try {
			Log.i(tag, s);
			JSONObject json = new JSONObject(s);
			
			result.result = json.getString("result");
			result.result_msg = json.optString("result_msg", "");
			result.result_code = json.optInt("result_code", 0);
			// shared_list is taken as text even when the server sends it as an array or object,
			// since optString converts the value to its string form.
			result.data = json.optString("shared_list", "");
		} catch (JSONException e) {
			Log.e(tag, "JSONException with: " + s);
			result.result = "fail";
			result.result_msg = "server message jammed";
			result.result_code = 12;
			return result;
		}
		
		return result;
		
	}
	
	/**
	 * Same shape as addShareApi but names the other party by user_id instead of email; data again
	 * holds shared_list.
	 */
	static public SimpleResult removeShareApi(String apikey, String remote_id, String user_id) {
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("apikey", apikey));
		nameValuePairs.add(new BasicNameValuePair("remote_id", remote_id));
		nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
		
		HttpHelper http = new HttpHelper();
		
		SimpleResult result = new SimpleResult();
		String s;
		
		try {
			s = http.postPage(removeshareURL, nameValuePairs);
		} catch (HttpHelper.ConnectException e) {
			Log.e(tag, "ConnectException");
			
			result.result = "fail";
			result.result_msg = "No internet connection";
			result.result_code = 11;
			return result;
		}
		
		try {
			Log.i(tag, s);
			JSONObject json = new JSONObject(s);
			
			result.result = json.getString("result");
			result.result_msg = json.optString("result_msg", "");
			result.result_code = json.optInt("result_code", 0);
			result.data = json.optString("shared_list", "");
		} catch (JSONException e) {
			Log.e(tag, "JSONException with: " + s);
			result.result = "fail";
			result.result_msg = "server message jammed";
			result.result_code = 12;
			return result;
		}
		
		return result;
		
	}
	
	/**
	 * The boolean travels as the literal text "true" or "false"; the reply is read exactly as in
	 * the share calls, so data holds any shared_list it carries.
	 */
	static public SimpleResult allowNoteApi(String apikey, boolean allow) {
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("apikey", apikey));
		nameValuePairs.add(new BasicNameValuePair("allow", allow ? "true" : "false"));
		
		HttpHelper http = new HttpHelper();
		
		SimpleResult result = new SimpleResult();
		String s;
		
		try {
			s = http.postPage(allownoteURL, nameValuePairs);
		} catch (HttpHelper.ConnectException e) {
			Log.e(tag, "ConnectException");
			
			result.result = "fail";
			result.result_msg = "No internet connection";
			result.result_code = 11;
			return result;
		}
		
		try {
			Log.i(tag, s);
			JSONObject json = new JSONObject(s);
			
			result.result = json.getString("result");
			result.result_msg = json.optString("result_msg", "");
			result.result_code = json.optInt("result_code", 0);
			result.data = json.optString("shared_list", "");
		} catch (JSONException e) {
			Log.e(tag, "JSONException with: " + s);
			result.result = "fail";
			result.result_msg = "server message jammed";
			result.result_code = 12;
			return result;
		}
		
		return result;
		
	}
}
