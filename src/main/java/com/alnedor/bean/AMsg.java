/*
 * Client-side messaging: each method builds a JSON request, posts it to one service endpoint
 * through JsonPostClient, and turns the JSON reply into a two-element String array. Slot 0 is
 * "true", "false" or "error"; slot 1 holds the server's result code or an error label. The same
 * class is also the record type: getChats and getChatList fill caller-supplied lists with new AMsg
 * instances. The box fields those records carry are what deleteThis later sends back to delete
 * that one message.
 */
package com.alnedor.bean;

import android.os.Environment;

import com.alnedor.net.JsonPostClient;
import com.alnevo.v234.SimpleJava;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

public class AMsg {
	/**
	 * Display fields, filled by getChats and getChatList from MESSAGE_SEND_DATE and
	 * MESSAGE_SEND_TIME after formatting through SimpleJava; date may later be blanked to "" to
	 * group rows.
	 */
	public String date;
	public String time;
	/**
	 * Set by getChats only: true when the message's receiver equals the partner passed in, so the
	 * message was sent to the partner rather than received from them.
	 */
	public boolean isMe;
	public String senderId;
	public String receiverId;
	public String message;
	public String imageUrl;

	/**
	 * Identify one stored message on the server; getChats fills them and deleteThis sends them
	 * unchanged, so a record must come from getChats before it can be deleted.
	 */
	public String boxType;
	public String boxIndex;
	public String boxDate;

	/**
	 * Partner details filled by getChatList; id is the value getChats and deleteBox expect as
	 * their talk id.
	 */
	public String id;
	public String name;
	public String affiliation;

	/**
	 * Sends this record's message text to every partner in one request. The JSON goes in a
	 * multipart "ServiceValue" part. When bImageAttached is true, the fixed file VisitTagPhoto.jpg
	 * under external storage is added as a "MESSAGE_FILE" part.
	 */
	public String[] sendThisToPartners(String sessionId, String[] partnerIds, boolean bImageAttached) {
		String[] bResult = { "", "" };
		HttpRequestBase httpRequest = new HttpPost("https://api.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MESSAGE_SEND");
		JSONObject aJson;
		JSONObject aParent;
		JSONArray anArray;
		JSONObject aChild;
		String aSendingStr;

		aParent = new JSONObject();
		try {
			aParent.put("SESSION_ID", sessionId);
			aParent.put("MESSAGE_CONTENT", message);
			aParent.put("MESSAGE_TYPE", "02");

			// The empty-partner check sits after the first puts but returns before any network
			// call, so a null or empty array yields {"error", "No partner Ids."}.
			if (partnerIds == null || partnerIds.length < 1) {
				bResult[0] = "error";
				bResult[1] = "No partner Ids.";
				return bResult;
			}

			anArray = new JSONArray();

			// One child object per partner, so three ids produce a MESSAGE array of three objects.
			for (int i = 0; i < partnerIds.length; i++) {
				aChild = new JSONObject();
				aChild.put("MESSAGE_RECVIVER", partnerIds[i]);
				anArray.put(aChild);
			}
			aParent.put("MESSAGE", anArray);
		} catch (JSONException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		aSendingStr = aParent.toString();

		MultipartEntity reqEntity = new MultipartEntity();

		// Only the path is built here; whether the file exists is not checked before it is
		// attached.
		if (bImageAttached) {
			String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File file = new File(sdPath + "/VisitTagPhoto.jpg");
			FileBody bin = new FileBody(file, "application/octet-stream");
			reqEntity.addPart("MESSAGE_FILE", bin);
		}
		StringBody sb = null;

		try {
			sb = new StringBody(aSendingStr, Charset.forName("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}
		reqEntity.addPart("ServiceValue", sb);
		((HttpPost) httpRequest).setEntity(reqEntity);
		JsonPostClient mHttpClient = new JsonPostClient(httpRequest);
		// A null result is treated as a communication failure and reaches the "comm error" return
		// at the end.
		String aResult = mHttpClient.getResult();
		if (aResult != null) {
			try {
				aJson = new JSONObject(aResult);
				if (aJson.has("RESULT_CODE")) {
					String localResultCode = aJson.getString("RESULT_CODE");
					// Only the exact code "0000" counts as success; any other code is returned in
					// slot 1 with "false".
					if (localResultCode.equals("0000")) {
						bResult[0] = "true";
						return bResult;
					} else {
						bResult[0] = "false";
						bResult[1] = localResultCode;
						return bResult;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				bResult[0] = "error";
				bResult[1] = "JSONException";
				return bResult;
			}
		}
		// Also reached when the reply parses but has no RESULT_CODE key.
		bResult[0] = "error";
		bResult[1] = "comm error";
		return bResult;
	}

	/**
	 * Deletes the single message identified by this instance's boxType, boxIndex and boxDate, sent
	 * as a url-encoded "ServiceValue" form field. The reply is handled like the other calls.
	 */
	public String[] deleteThis(String sessionId) {
		String[] bResult = { "", "" };
		HttpRequestBase httpRequest = new HttpPost("https://api.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MESSAGE_DELETE");
		JSONObject aParent;
		String aSendingStr;

		aParent = new JSONObject();
		try {
			aParent.put("SESSION_ID", sessionId);
			aParent.put("BOX_TYPE", boxType);
			aParent.put("BOX_INDEX", boxIndex);
			aParent.put("BOX_DATE", boxDate);
		} catch (JSONException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		aSendingStr = aParent.toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", aSendingStr));
		try {
			((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}
		JsonPostClient mHttpClient = new JsonPostClient(httpRequest);
		String aResult = mHttpClient.getResult();

		JSONObject aJson;
		if (aResult != null) {
			try {
				aJson = new JSONObject(aResult);
				if (aJson.has("RESULT_CODE")) {
					String localResultCode = aJson.getString("RESULT_CODE");
					if (localResultCode.equals("0000")) {
						bResult[0] = "true";
						return bResult;
					}

					else {
						bResult[0] = "false";
						bResult[1] = localResultCode;
						return bResult;
					}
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
	 * Loads the conversation with partnerId into items, which is cleared first. On any failure the
	 * list stays empty, or is left partly filled if parsing fails midway.
	 */
	public String[] getChats(String sessionId, String partnerId, final ArrayList<AMsg> items) {
		String[] bResult = { "", "" };
		HttpRequestBase httpRequest = new HttpPost("https://api.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MESSAGE_TALK");
		String aSendingStr;
		JSONObject aParent;
		AMsg aRecord;
		JSONArray anArray;
		JSONObject aList;

		items.clear();

		aParent = new JSONObject();
		try {
			aParent.put("SESSION_ID", sessionId);
			aParent.put("TALK_ID", partnerId);
		} catch (JSONException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		aSendingStr = aParent.toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", aSendingStr));
		try {
			((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}
		JsonPostClient mHttpClient = new JsonPostClient(httpRequest);
		String aResult = mHttpClient.getResult();

		JSONObject aJson;
		if (aResult != null) {
			try {
				aJson = new JSONObject(aResult);
				if (aJson.has("RESULT_CODE")) {
					String localResultCode = aJson.getString("RESULT_CODE");
					if (localResultCode.equals("0000")) {
						bResult[0] = "true";
						// A success reply without MESSAGE leaves items empty but still returns
						// "true".
						if (aJson.has("MESSAGE")) {
							anArray = aJson.getJSONArray("MESSAGE");
							for (int i = 0; i < anArray.length(); i++) {
								aRecord = new AMsg();
								aList = anArray.getJSONObject(i);
								// Each key is optional; a missing key leaves the field null on the
								// new record.
								if (aList.has("BOX_TYPE")) {
									aRecord.boxType = aList.getString("BOX_TYPE");
								}
								if (aList.has("BOX_INDEX")) {
									aRecord.boxIndex = aList.getString("BOX_INDEX");
								}
								if (aList.has("BOX_DATE")) {
									aRecord.boxDate = aList.getString("BOX_DATE");
								}
								if (aList.has("MESSAGE_SEND_DATE")) {
									aRecord.date = SimpleJava.formatDateWeekday(aList.getString("MESSAGE_SEND_DATE"));
								}
								if (aList.has("MESSAGE_SEND_TIME")) {
									aRecord.time = SimpleJava.formatTime(aList.getString("MESSAGE_SEND_TIME"));
								}
								if (aList.has("MESSAGE_CONTENT")) {
									aRecord.message = aList.getString("MESSAGE_CONTENT");
								}
								if (aList.has("MESSAGE_FILE")) {
									aRecord.imageUrl = aList.getString("MESSAGE_FILE");
								}
								if (aList.has("MESSAGE_SENDER")) {
									aRecord.senderId = aList.getString("MESSAGE_SENDER");
								}
								if (aList.has("MESSAGE_RECEIVER")) {
									aRecord.receiverId = aList.getString("MESSAGE_RECEIVER");
								}

								// receiverId must be set here, because it is compared without a
								// null check.
								if (aRecord.receiverId.equals(partnerId)) {
									aRecord.isMe = true;
								} else {
									aRecord.isMe = false;
								}

								items.add(aRecord);
							}
						}
					} else {
						bResult[0] = "false";
						bResult[1] = localResultCode;
					}
					// Show each date only on the first message of that date
					String aString = "";
					for (int x = 0; x < items.size(); x++) {
						if (items.get(x).date != null && aString.equals(items.get(x).date)) {
							items.get(x).date = "";
						} else {
							aString = items.get(x).date;
						}
					}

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
	 * Loads the list of conversations, one entry per partner, into items, which is cleared first.
	 * It sorts them newest first and blanks the date on the leading entries dated today.
	 */
	public String[] getChatList(String sessionId, final ArrayList<AMsg> items) {
		String[] bResult = { "", "" };
		// Today's date is passed through the same formatDateWeekday as the message dates, so the
		// strings can be compared directly in the loop at the end.
		String now = SimpleJava.formatDateWeekday(SimpleJava.getNowFormed().replace("-", ""));
		HttpRequestBase httpRequest = new HttpPost("https://api.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MESSAGE_TALK_LIST");
		String aSendingStr;
		JSONObject aParent;
		AMsg aRecord;
		JSONArray anArray;
		JSONObject aList;

		items.clear();

		aParent = new JSONObject();
		try {
			aParent.put("SESSION_ID", sessionId);
		} catch (JSONException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		aSendingStr = aParent.toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", aSendingStr));
		try {
			((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}
		JsonPostClient mHttpClient = new JsonPostClient(httpRequest);
		String aResult = mHttpClient.getResult();

		JSONObject aJson;
		if (aResult != null) {
			try {
				aJson = new JSONObject(aResult);
				if (aJson.has("RESULT_CODE")) {
					String localResultCode = aJson.getString("RESULT_CODE");
					if (localResultCode.equals("0000")) {
						bResult[0] = "true";
						if (aJson.has("MESSAGE")) {
							anArray = aJson.getJSONArray("MESSAGE");
							for (int i = 0; i < anArray.length(); i++) {
								aRecord = new AMsg();
								aList = anArray.getJSONObject(i);

								if (aList.has("USER_ID")) {
									aRecord.id = aList.getString("USER_ID");
								}

								if (aList.has("USER_NAME")) {
									aRecord.name = aList.getString("USER_NAME");
								}

								if (aList.has("USER_AFFILIATION")) {
									aRecord.affiliation = aList.getString("USER_AFFILIATION");
								}

								if (aList.has("USER_PHOTO")) {
									aRecord.imageUrl = aList.getString("USER_PHOTO");
								}

								if (aList.has("MESSAGE_SEND_DATE")) {
									aRecord.date = SimpleJava.formatDateWeekday(aList.getString("MESSAGE_SEND_DATE"));
								}

								if (aList.has("MESSAGE_SEND_TIME")) {
									aRecord.time = SimpleJava.formatTime(aList.getString("MESSAGE_SEND_TIME"));
								}

								if (aList.has("MESSAGE_CONTENT")) {
									aRecord.message = aList.getString("MESSAGE_CONTENT");
								}

								items.add(aRecord);
							}

						}
					} else {
						bResult[0] = "false";
						bResult[1] = localResultCode;
					}

					// Sorting is skipped for zero or one entry.
					if (items.size() > 1) {
						// Newest first: by date, then by time
						Comparator<AMsg> comparator = new Comparator<AMsg>() {

							@Override
							public int compare(AMsg object1, AMsg object2) {
								// Dates and times are compared as strings in reverse order, so
								// newest first holds only if the formatted strings sort in time
								// order.
								if (object2.date.compareTo(object1.date) == 0) {
									return object2.time.compareTo(object1.time);
								} else {
									return object2.date.compareTo(object1.date);
								}
							}

						};
						Collections.sort(items, comparator);
					}

					// Hide the date on the leading entries dated today
					String aString = now;
					for (int x = 0; x < items.size(); x++) {
						// Because the list is newest first, today's entries come first. Example:
						// today, today, yesterday become "", "", yesterday, and the loop stops at
						// the first entry with another date.
						if (items.get(x).date != null && aString.equals(items.get(x).date)) {
							items.get(x).date = "";
						} else {
							break;
						}
					}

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
	 * Deletes the whole conversation with the given talk id, the same id getChats takes and
	 * getChatList returns as id. It uses the same form encoding and reply handling as deleteThis.
	 */
	public String[] deleteBox(String sessionId, String id) {
		String[] bResult = { "", "" };
		HttpRequestBase httpRequest = new HttpPost("https://api.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MESSAGE_TALK_DELETE");
		JSONObject aParent;
		String aSendingStr;

		aParent = new JSONObject();
		try {
			aParent.put("SESSION_ID", sessionId);
			aParent.put("TALK_ID", id);
		} catch (JSONException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		aSendingStr = aParent.toString();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", aSendingStr));
		try {
			((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}
		JsonPostClient mHttpClient = new JsonPostClient(httpRequest);
		String aResult = mHttpClient.getResult();
		JSONObject aJson;
		if (aResult != null) {
			try {
				aJson = new JSONObject(aResult);
				if (aJson.has("RESULT_CODE")) {
					String localResultCode = aJson.getString("RESULT_CODE");
					if (localResultCode.equals("0000")) {
						bResult[0] = "true";
						return bResult;
					}

					else {
						bResult[0] = "false";
						bResult[1] = localResultCode;
						return bResult;
					}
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
}
