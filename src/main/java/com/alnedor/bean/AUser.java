/*
 * Each method builds a JSON object from this member's fields or its arguments, posts it to one
 * service type of a remote endpoint, and turns the JSON reply into a two-element String array.
 * Element 0 is "true" when RESULT_CODE is exactly "0000", "false" with the code in element 1 for
 * any other code, or "error" with a short label for local or communication failures. login stores
 * the session id, member name and photo in static MyApplication fields, and changePassword later
 * reads memberName from there, so login must succeed first. Every request goes through
 * JsonPostClient, and a null result from it is treated as a communication failure.
 */
package com.alnedor.bean;

import android.content.Context;
import android.os.Environment;

import com.alnedor.net.JsonPostClient;
import com.alnedor.visittag.MyApplication;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AUser {
	/**
	 * The id and password are sent as MEMBER_ID and MEMBER_PASSWORD by addThis and login;
	 * isDuplicatedId sends the id alone.
	 */
	public String id;
	public String name;
	public String password;
	/**
	 * The three phone fields are sent only by addThis, as MEMBER_PHONE1 to MEMBER_PHONE3.
	 */
	public String phone3;
	public String category;
	public String phone1;
	public String phone2;
	public String userKind;
	public boolean bSelected;
	public String photoUrl;
	public String date;
	public boolean bGcmAllow;
	/**
	 * The push id is sent only by login, as MEMBER_GCMID.
	 */
	public String gcmId;
	
	private final String TAG = "AUser";
	
	
	/**
	 * Registers this member through MEMBER_REGISTER. A reply without RESULT_CODE gives "code
	 * error.". An unparseable reply is only logged by its catch, so it ends in "comm error."
	 * rather than "JSONException".
	 */
	public String[] addThis() {
		String[] bResult = {"", ""};
		HttpRequestBase requestObject = new HttpPost("https://attendance.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_REGISTER");
		
		// org.json removes a key when its value is null, so unset fields are left out of the
		// request instead of being sent as null.
		JSONObject j = new JSONObject();
		try {
			j.put("MEMBER_NAME", name);
			j.put("MEMBER_ID", id);
			j.put("MEMBER_PASSWORD", password);
			j.put("MEMBER_PHONE1", phone1);
			j.put("MEMBER_PHONE2", phone2);
			j.put("MEMBER_PHONE3", phone3);
		} catch (JSONException e) {
			// Each local failure returns early with "error" and the exception's class name as the
			// label.
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		String json = j.toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// The server gets the whole request as one JSON string in the ServiceValue form field,
		// encoded as UTF-8. Every method here wraps its request this way except changePhoto.
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", json));
		try {
			((HttpPost) requestObject).setEntity(new UrlEncodedFormEntity(
					nameValuePairs, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}

		JsonPostClient mHttpClient = new JsonPostClient(requestObject);
		String result = mHttpClient.getResult();
		// A null from getResult skips parsing and falls through to the "comm error." result at the
		// end.
		if (result != null) {
			JSONObject jObj;
			try {
				jObj = new JSONObject(result);
				
				String code;
				if (jObj.has("RESULT_CODE")) {
					code = jObj.getString("RESULT_CODE");
					// Only the exact string "0000" counts as success, and element 1 then stays the
					// empty string it was given at the start. For example, RESULT_CODE "1001"
					// yields {"false", "1001"}.
					if (code.equals("0000")) {
						bResult[0] = "true";
						return bResult;
					}
					bResult[0] = "false";
					bResult[1] = code;
					return bResult;
				} else {
					bResult[0] = "error";
					bResult[1] = "code error.";
					return bResult;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		bResult[0] = "error";
		bResult[1] = "comm error.";
		return bResult;
	}

	
	
	/**
	 * Logs in with id, password and gcmId through MEMBER_LOGIN. A reply that parses but has no
	 * RESULT_CODE falls through to "comm error", since there is no else branch. A parse failure
	 * here returns "JSONException".
	 */
	public String[] login(Context context) {
		String[] bResult = {"", ""};
		HttpRequestBase requestObject = new HttpPost("https://attendance.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_LOGIN");
		
		JSONObject j = new JSONObject();
		try {
			j.put("MEMBER_ID", id);
			j.put("MEMBER_PASSWORD", password);
			j.put("MEMBER_GCMID", gcmId);
		} catch (JSONException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		String json = j.toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", json));
		try {
			((HttpPost) requestObject).setEntity(new UrlEncodedFormEntity(
					nameValuePairs, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}

		JsonPostClient mHttpClient = new JsonPostClient(requestObject);
		String result = mHttpClient.getResult();
		if (result != null) {
			JSONObject jObj;
			try {
				jObj = new JSONObject(result);
				
				String code;
				if (jObj.has("RESULT_CODE")) {
					code = jObj.getString("RESULT_CODE");
					if (code.equals("0000")) {
						bResult[0] = "true";
						// These statics are shared across the process, and changePassword reads
						// memberName from them. A key missing from the reply leaves the previous
						// value in place, for example one left by an earlier login.
						if (jObj.has("SESSION_ID")) {
							MyApplication.SESSION_ID = jObj.getString("SESSION_ID");
						}
						if (jObj.has("MEMBER_NAME")) {
							MyApplication.memberName = jObj.getString("MEMBER_NAME");
						}
						if (jObj.has("MEMBER_PHOTO")) {
							MyApplication.memberPhoto = jObj.getString("MEMBER_PHOTO");
						}
						return bResult;
					}
					bResult[0] = "false";
					bResult[1] = code;
					return bResult;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				bResult[0] = "error";
				bResult[1] = "JSONException";
				return bResult;
			}

		}
		bResult[0] = "error";
		bResult[1] = "comm error";
		return bResult;
	}
	
	
	/**
	 * Sends only the id to MEMBER_ID_SEARCH. Element 0 is "true" exactly when the server answers
	 * "0000", so what "true" means is decided by the server's code, not by this method.
	 */
	public String[] isDuplicatedId() {
		String[] bResult = {"", ""};
		HttpRequestBase requestObject = new HttpPost("https://attendance.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_ID_SEARCH");
		
		JSONObject j = new JSONObject();
		try {
			j.put("MEMBER_ID", id);
		} catch (JSONException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		String json = j.toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", json));
		try {
			((HttpPost) requestObject).setEntity(new UrlEncodedFormEntity(
					nameValuePairs, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}

		JsonPostClient mHttpClient = new JsonPostClient(requestObject);
		String result = mHttpClient.getResult();
		if (result != null) {
			try {
				JSONObject jObj = new JSONObject(result);
				
				if (jObj.has("RESULT_CODE")) {
					String code = jObj.getString("RESULT_CODE");
					if (code.equals("0000")) {
						bResult[0] = "true";
						return bResult;
					}
					bResult[0] = "false";
					bResult[1] = code;
					return bResult;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				bResult[0] = "error";
				bResult[1] = "JSONException";
				return bResult;
			}

		}
		bResult[0] = "error";
		bResult[1] = "comm error";
		return bResult;
	}
	
	
	
	/**
	 * Sends this object's name field with the caller's session id to MEMBER_MODIFY, so the name
	 * field must be set before calling.
	 */
	public String[] changeName(String sessionId) {
		String[] bResult = {"", ""};
		HttpRequestBase requestObject = new HttpPost("https://attendance.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_MODIFY");
		
		JSONObject j = new JSONObject();
		try {
			j.put("SESSION_ID", sessionId);
			j.put("MEMBER_NAME", name);
		} catch (JSONException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		String json = j.toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", json));
		try {
			((HttpPost) requestObject).setEntity(new UrlEncodedFormEntity(
					nameValuePairs, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}

		JsonPostClient mHttpClient = new JsonPostClient(requestObject);
		String result = mHttpClient.getResult();
		if (result != null) {
			JSONObject jObj;
			try {
				jObj = new JSONObject(result);
				
				String code;
				if (jObj.has("RESULT_CODE")) {
					code = jObj.getString("RESULT_CODE");
					if (code.equals("0000")) {
						bResult[0] = "true";
						return bResult;
					}
					bResult[0] = "false";
					bResult[1] = code;
					return bResult;
				} else {
					bResult[0] = "error";
					bResult[1] = "code error.";
					return bResult;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		bResult[0] = "error";
		bResult[1] = "comm error.";
		return bResult;
	}
	
	

	/**
	 * Also goes to MEMBER_MODIFY, but the name comes from MyApplication.memberName rather than
	 * this object's field, so it depends on login having filled that static. A null memberName
	 * drops MEMBER_NAME from the request.
	 */
	public String[] changePassword(String sessionId) {
		String[] bResult = {"", ""};
		HttpRequestBase requestObject = new HttpPost("https://attendance.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_MODIFY");
		
		JSONObject j = new JSONObject();
		try {
			j.put("SESSION_ID", sessionId);
			j.put("MEMBER_NAME", MyApplication.memberName);
			j.put("MEMBER_PASSWORD", password);
		} catch (JSONException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		String json = j.toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", json));
		try {
			((HttpPost) requestObject).setEntity(new UrlEncodedFormEntity(
					nameValuePairs, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}

		JsonPostClient mHttpClient = new JsonPostClient(requestObject);
		String result = mHttpClient.getResult();
		if (result != null) {
			JSONObject jObj;
			try {
				jObj = new JSONObject(result);
				
				String code;
				if (jObj.has("RESULT_CODE")) {
					code = jObj.getString("RESULT_CODE");
					if (code.equals("0000")) {
						bResult[0] = "true";
						return bResult;
					}
					bResult[0] = "false";
					bResult[1] = code;
					return bResult;
				} else {
					bResult[0] = "error";
					bResult[1] = "code error.";
					return bResult;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		bResult[0] = "error";
		bResult[1] = "comm error.";
		return bResult;
	}
	
	
	/**
	 * The name parameter shadows the field, so the field is ignored here. The request is
	 * multipart: an optional MEMBER_PHOTO file part plus the same JSON as a UTF-8 ServiceValue
	 * text part, with no form encoding.
	 */
	public String[] changePhoto(String sessionId, String name, String tempPhoto) {
		String[] bResult = {"", ""};
		HttpRequestBase requestObject = new HttpPost("https://attendance.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_MODIFY");
		
		JSONObject j = new JSONObject();
		try {
			j.put("SESSION_ID", sessionId);
			j.put("MEMBER_NAME", name);
		} catch (JSONException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		String json = j.toString();
		
		MultipartEntity entity = new MultipartEntity();
		// With a null tempPhoto, only the ServiceValue part is sent.
		if(tempPhoto != null) {
			// tempPhoto is a path relative to the external storage root
			File newFile = new File(new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append(tempPhoto).toString());
			FileBody fileBody = new FileBody(newFile,
					"application/octet-stream");
			entity.addPart("MEMBER_PHOTO", fileBody);
		}

		StringBody body = null;
		try {
			body = new StringBody(json, Charset.forName("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}
		entity.addPart("ServiceValue", body);

		((HttpPost) requestObject).setEntity(entity);

		JsonPostClient mHttpClient = new JsonPostClient(requestObject);
		String result = mHttpClient.getResult();
		if (result != null) {
			JSONObject jObj;
			try {
				jObj = new JSONObject(result);
				
				String code;
				if (jObj.has("RESULT_CODE")) {
					code = jObj.getString("RESULT_CODE");
					if (code.equals("0000")) {
						bResult[0] = "true";
						return bResult;
					}
					bResult[0] = "false";
					bResult[1] = code;
					return bResult;
				} else {
					bResult[0] = "error";
					bResult[1] = "code error.";
					return bResult;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		bResult[0] = "error";
		bResult[1] = "comm error.";
		return bResult;
	}

	
	/**
	 * Posts a card scan to MEMBER_ATTENDANCE. Besides "true", "false" and "error", element 0 can
	 * be "-8000", the only case where element 1 holds server text instead of a code.
	 */
	public String[] registerAttendance(String sessionId, String unique, String attendanceType, String phoneNumber) {
		String[] bResult = {"", ""};
		HttpRequestBase requestObject = new HttpPost("https://attendance.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_ATTENDANCE");
		
		JSONObject j = new JSONObject();
		try {
			j.put("SESSION_ID", sessionId);
			j.put("CARD_UNIQUE", unique);
			j.put("ATTENDANCE_TYPE", attendanceType);
			j.put("PHONE_NUMBER", phoneNumber);
		} catch (JSONException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		String json = j.toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", json));
		try {
			((HttpPost) requestObject).setEntity(new UrlEncodedFormEntity(
					nameValuePairs, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}

		JsonPostClient mHttpClient = new JsonPostClient(requestObject);
		String result = mHttpClient.getResult();
		if (result != null) {
			JSONObject jObj;
			try {
				jObj = new JSONObject(result);
				if (jObj.has("RESULT_CODE")) {
					String code = jObj.getString("RESULT_CODE");
					if (code.equals("0000")) {
						bResult[0] = "true";
						return bResult;
					} else if (code.equals("-8000")) {
						// code -8000 comes with its own message from the server
						bResult[0] = "-8000";
						// getString throws if RESULT_MESSAGE is absent, and the catch below only
						// logs it, so the caller then gets "comm error.".
						bResult[1] = jObj.getString("RESULT_MESSAGE");
						return bResult;
					}
					
					bResult[0] = "false";
					bResult[1] = code;
					return bResult;
				} else {
					bResult[0] = "error";
					bResult[1] = "code error.";
					return bResult;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		bResult[0] = "error";
		bResult[1] = "comm error.";
		return bResult;
	}
	
	
	/**
	 * Fetches records from startDate to endDate through MEMBER_ATTENDANCE_LIST and writes them
	 * into the caller's list. That list is the real output; the returned array only reports
	 * status. The dates are passed through unchanged.
	 */
	public String[] getAttendances(String sessionId, String startDate, String endDate, ArrayList<AttendanceLog> attendances) {
		String[] bResult = {"", ""};
		HttpRequestBase requestObject = new HttpPost("https://attendance.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_ATTENDANCE_LIST");
		
		JSONObject j = new JSONObject();
		try {
			j.put("SESSION_ID", sessionId);
			j.put("ATTENDANCE_START_DATE", startDate);
			j.put("ATTENDANCE_END_DATE", endDate);
		} catch (JSONException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		String json = j.toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", json));
		try {
			((HttpPost) requestObject).setEntity(new UrlEncodedFormEntity(
					nameValuePairs, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}

		JsonPostClient mHttpClient = new JsonPostClient(requestObject);
		String result = mHttpClient.getResult();
		if (result != null) {
			JSONObject jObj;
			try {
				jObj = new JSONObject(result);
				
				String code;
				if (jObj.has("RESULT_CODE")) {
					code = jObj.getString("RESULT_CODE");
					if (code.equals("0000")) {
						bResult[0] = "true";
						if (jObj.has("ATTENDANCE")) {
							JSONArray arr = jObj.getJSONArray("ATTENDANCE");
							// The list is cleared only when ATTENDANCE is present, so a success
							// reply without it leaves the caller's old entries. An exception
							// part-way through leaves the list partly filled while the method
							// returns "JSONException".
							attendances.clear();
							for (int i = 0; i < arr.length(); i++) {
								AttendanceLog aRecord = new AttendanceLog();
								JSONObject aList = arr.getJSONObject(i);
								// A missing key leaves the matching AttendanceLog field null.
								if (aList.has("ATTENDANCE_INDEX")) {
									aRecord.index = aList.getString("ATTENDANCE_INDEX");
								}
								if (aList.has("ATTENDANCE_DATE")) {
									aRecord.date = aList.getString("ATTENDANCE_DATE");
								}
								if (aList.has("ATTENDANCE_TIME")) {
									aRecord.time = aList.getString("ATTENDANCE_TIME");
								}
								
								// Type codes "01" to "06" become single-character labels, and any
								// other code or a missing key becomes "??". For example, "02"
								// gives 퇴 and "07" gives "??".
								String type = new String();
								if (aList.has("ATTENDANCE_TYPE")) {
									type = aList.getString("ATTENDANCE_TYPE");
									if (type == null) {
										type = "??";
									} else if (type.equals("01")) {
										type = "출";
									} else if (type.equals("02")) {
										type = "퇴";
									} else if (type.equals("03")) {
										type = "조";
									} else if (type.equals("04")) {
										type = "외";
									} else if (type.equals("05")) {
										type = "귀";
									} else if (type.equals("06")) {
										type = "장";
									} else {
										type = "??";
									}
								} else {
									type = "??";
								}
								aRecord.type = type;
								
								if (aList.has("COMPANY_NAME")) {
									aRecord.companyName = aList.getString("COMPANY_NAME");
								}
								if (aList.has("CARD_NAME")) {
									aRecord.cardName = aList.getString("CARD_NAME");
								}
								attendances.add(aRecord);
							}
							return bResult;
						}
						return bResult;
					}
					bResult[0] = "false";
					bResult[1] = code;
					return bResult;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				bResult[0] = "error";
				bResult[1] = "JSONException";
				return bResult;
			}

		}
		// Reached on a null result, or on a reply that parses but has no RESULT_CODE.
		bResult[0] = "error";
		bResult[1] = "comm error";
		return bResult;
	}
	
}
