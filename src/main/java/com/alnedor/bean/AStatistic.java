/*
 * Fetches attendance records between two dates and fills a caller-supplied list with display-ready
 * AStatistic rows. The reply is a two-element String array: slot 0 is "true", "false" or "error",
 * and slot 1 holds the server code or an error label. The date, time and type are reformatted
 * while parsing. checkDate marks the first row of each date, which supports grouped display.
 */
package com.alnedor.bean;

import com.alnedor.net.JsonPostClient;
import com.alnevo.v234.SimpleJava;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AStatistic {
	public String date;
	public String time;
	public String name;
	public String type;
	/**
	 * checkDate holds the formatted date on the first record of each date and "" otherwise.
	 */
	public String card;
	public String checkDate;

	/**
	 * The statistics list is cleared before the request, so failures leave it empty, or partly
	 * filled if parsing fails midway. startDate and endDate are sent unchanged.
	 */
	public String[] getStatistics(String sessionId, String startDate, String endDate, ArrayList<AStatistic> statistics) {
		String[] bResult = { "", "" };
		HttpRequestBase httpRequest = new HttpPost("https://api.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_ATTENDANCE_LIST");
		AStatistic aRecord;
		JSONObject ajson;
		JSONObject aParent;

		statistics.clear();

		aParent = new JSONObject();
		try {
			aParent.put("SESSION_ID", sessionId);
			aParent.put("ATTENDANCE_START_DATE", startDate);
			aParent.put("ATTENDANCE_END_DATE", endDate);
		} catch (JSONException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}
		String aSendingStr = aParent.toString();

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
		if (aResult != null) {
			try {
				ajson = new JSONObject(aResult);
				if (ajson.has("RESULT_CODE")) {
					String localResultCode = ajson.getString("RESULT_CODE");
					if (localResultCode.equals("0000")) {
						bResult[0] = "true";
						if (ajson.has("ATTENDANCE")) {
							JSONArray anArray = ajson.getJSONArray("ATTENDANCE");
							JSONObject aList;
							String aString = "";
							for (int i = 0; i < anArray.length(); i++) {
								aRecord = new AStatistic();
								aList = anArray.getJSONObject(i);

								// checkDate is set only on the first record of each date
								if (aList.has("ATTENDANCE_DATE")) {
									aRecord.date = aList.getString("ATTENDANCE_DATE");
									aRecord.date = SimpleJava.formatDateWeekday(aRecord.date);
									// Example: dates D1, D1, D2 give checkDate D1, "", D2. Only
									// consecutive duplicates are blanked, so the server's order
									// decides the grouping.
									if (aRecord.date.equals(aString)) {
										aRecord.checkDate = "";
									} else {
										aRecord.checkDate = aRecord.date;
										aString = aRecord.checkDate;
									}
								} else {
									// A record without a date gets "" and leaves aString
									// unchanged, so the next dated record still compares against
									// the last date seen.
									aRecord.checkDate = "";
								}

								if (aList.has("ATTENDANCE_TIME")) {
									aRecord.time = aList.getString("ATTENDANCE_TIME");
								}
								aRecord.time = SimpleJava.formatTime(aRecord.time);

								if (aList.has("ATTENDANCE_TYPE")) {
									aRecord.type = aList.getString("ATTENDANCE_TYPE");
								}
								if (aRecord.type != null) {
									// The raw type code is replaced by the name returned from
									// AAttendance.getName.
									aRecord.type = AAttendance.getName(aRecord.type);
								}

								if (aList.has("COMPANY_NAME")) {
									aRecord.name = aList.getString("COMPANY_NAME");
								}

								if (aList.has("CARD_NAME")) {
									aRecord.card = aList.getString("CARD_NAME");
								}

								statistics.add(aRecord);
							}
						}
					} else {
						bResult[0] = "false";
						bResult[1] = localResultCode;
					}
					// Unlike the message calls, a non-success code still returns here with "false"
					// and the code, and the list stays empty.
					return bResult;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				bResult[0] = "error";
				bResult[1] = "JSONException";
				return bResult;
			}
		}

		// Reached on a null response, or on a reply without RESULT_CODE.
		bResult[0] = "error";
		bResult[1] = "comm error";
		return bResult;
	}
}
