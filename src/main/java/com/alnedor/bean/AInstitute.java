/*
 * Holds one place record and the network calls that fill it, either from a JSON service reached by
 * form-encoded POST or from the Google Places text search and details web services. Every call
 * builds a request, hands it to JsonPostClient, parses the reply and returns a two-element String
 * array: "true", "false" or "error" in slot 0 and a result code, exception name or message in slot
 * 1. The list searches create new records and append them to a caller-supplied list. The detail
 * and card calls instead overwrite fields of the instance they are called on. Unknown coordinates
 * and distances are marked with -999.0, and the device position is read from the static
 * MyApplication.latitude and MyApplication.longitude.
 */
package com.alnedor.bean;

import android.graphics.Bitmap;
import android.location.Location;

import com.alnedor.net.JsonPostClient;
import com.alnedor.visittag.MyApplication;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mutable record with public fields and network methods that read or write them. getDetail and
 * getGoogleDetail need index or place_id to be set first, usually on a record produced by a list
 * search.
 */
public class AInstitute {

	private final String TAG = "AInstitute";

	/**
	 * A preset call to getMyInstitutes with search type "searchWord", fixed location and category
	 * strings and an empty parameter. Because "searchWord" takes the first branch there, only the
	 * session and the location string reach the request, and the category is never checked.
	 */
	public String[] getAds(String sServerSession, ArrayList<AInstitute> ads) {

		return getMyInstitutes(false, sServerSession, "searchWord", "\uc5ed", "\uc804\uccb4", "", ads);
	}

	/**
	 * Fills institutes from the service's company search and reports the outcome in a String[2].
	 * bGoogle is not read. sSearchType and sCategory must be non-null, because equals is called on
	 * them. A null session and a non-"searchWord" type allows only the category "전체".
	 */
	public String[] getMyInstitutes(boolean bGoogle, String sServerSession,
			String sSearchType, String sSearchLocation, String sCategory,
			String sParam, ArrayList<AInstitute> institutes) {

		// The list is cleared before any check, so on every error return the caller gets an empty
		// list, or a partial one if parsing fails part way through.
		institutes.clear();

		// Slot 0 stays "" and slot 1 stays "" until a branch sets them, so an empty slot 1 after
		// "true" means no extra detail.
		String[] bResult = new String[2];
		bResult[0] = "";
		bResult[1] = "";

		// The service name travels in the query string. The JSON payload goes in the POST body.
		HttpRequestBase requestObject = new HttpPost("https://api.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_COMPANY_SEARCH");
		JSONObject jsonObject = new JSONObject();
		try {

			// "searchWord" sends type "01" with SEARCH_VALUE1 taken from sSearchLocation. All
			// other search types put sParam into SEARCH_VALUE1 instead.
			if (sSearchType.equals("searchWord")) {
				jsonObject.put("SEARCH_TYPE", "01");
				// 세션ID 있으면;
				if (sServerSession != null)
					jsonObject.put("SESSION_ID", sServerSession);
				jsonObject.put("SEARCH_VALUE1", sSearchLocation);
				jsonObject.put("SEARCH_SORT", "02");
			} else {
				// Without a session, only the "전체" category can search, as type "04". Any other
				// category returns "error" with a fixed message and sends no request.
				if (sServerSession == null) {
					// 세션ID 없고;
					if (sCategory.equals("전체")) {
						jsonObject.put("SEARCH_TYPE", "04");
						jsonObject.put("SEARCH_VALUE1", sParam);
						jsonObject.put("SEARCH_SORT", "02");
					} else {
						bResult[0] = "error";
						bResult[1] = "회원만 이용할 수 있습니다.";
						return bResult;
					}
				} else {
					// 세션ID 있고;
					if (sCategory.equals("친구")) {
						jsonObject.put("SEARCH_TYPE", "06");
						jsonObject.put("SESSION_ID", sServerSession);
						jsonObject.put("SEARCH_VALUE1", sParam);
						jsonObject.put("SEARCH_SORT", "02");
					} else if (sCategory.equals("즐겨찾기")) {
						jsonObject.put("SEARCH_TYPE", "07");
						jsonObject.put("SESSION_ID", sServerSession);
						jsonObject.put("SEARCH_VALUE1", sParam);
						jsonObject.put("SEARCH_SORT", "02");
					} else {
						jsonObject.put("SESSION_ID", sServerSession);
						jsonObject.put("SEARCH_TYPE", "04");
						jsonObject.put("SEARCH_VALUE1", sParam);
						jsonObject.put("SEARCH_SORT", "02");
					}
				}
			}

			// The device position is attached in every branch as decimal strings, longitude first
			// and latitude second. This matches the service's X for longitude and Y for latitude.
			// When no position is known, the strings carry the -999.0 marker.
			jsonObject.put("SEARCH_SORT_VALUE1", ""+MyApplication.longitude);
			jsonObject.put("SEARCH_SORT_VALUE2", ""+MyApplication.latitude);

		} catch (JSONException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}

		// The whole JSON object is sent as the single form field ServiceValue, URL-encoded as
		// UTF-8. The service reads it only from this field.
		String jsonString = jsonObject.toString();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", jsonString));

		try {
			((HttpPost) requestObject).setEntity(new UrlEncodedFormEntity(
					nameValuePairs, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}

		// JsonPostClient performs the request. A null result is treated as a communication failure
		// and falls through to the "comm error" return at the end.
		JsonPostClient mHttpClient = new JsonPostClient(requestObject);
		String resultFromServer = mHttpClient.getResult();
		if (resultFromServer != null) {
			try {
				JSONObject jObj = new JSONObject(resultFromServer);

				// A reply without RESULT_CODE is not an error here. It leaves the try block and
				// ends in the same "comm error" return as a null reply.
				if (jObj.has("RESULT_CODE")) {

					String sResultCode = jObj.getString("RESULT_CODE");

					// "0000" is the only success code. Any other code is returned as-is in slot 1
					// with "false" in slot 0, and the list stays empty.
					if (sResultCode.equals("0000")) {

						bResult[0] = "true";

						// A successful reply without a COMPANY array still returns "true" with an
						// empty list.
						if (jObj.has("COMPANY")) {
							JSONArray jsonArray = jObj.getJSONArray("COMPANY");

							for (int i = 0; i < jsonArray.length(); i++) {
								// Each array element becomes a new record. String fields whose
								// keys are absent stay null, apart from the phone fields, which
								// default to "".
								AInstitute aRecord = new AInstitute();

								// The position and distance are read as strings first, so that
								// missing, empty and unparseable values can all fall back to
								// -999.0.
								String sLatitude = null;
								String sLongitude = null;
								String sDistance = null;

								JSONObject aList = jsonArray.getJSONObject(i);

								if (aList.has("COMPANY_INDEX"))
									aRecord.index = aList
											.getString("COMPANY_INDEX");
								if (aList.has("COMPANY_NAME"))
									aRecord.name = aList
											.getString("COMPANY_NAME");
								if (aList.has("COMPANY_TYPE"))
									aRecord.category = aList
											.getString("COMPANY_TYPE");
								if (aList.has("COMPANY_PHOTO"))
									aRecord.photoUrl = aList
											.getString("COMPANY_PHOTO");
								if (aList.has("COMPANY_ADDRESS1"))
									aRecord.address = aList
											.getString("COMPANY_ADDRESS1");

								if (aList.has("COMPANY_POSITION_Y")) {
									sLatitude = aList
											.getString("COMPANY_POSITION_Y");
								}
								if (aList.has("COMPANY_POSITION_X")) {
									sLongitude = aList
											.getString("COMPANY_POSITION_X");
								}
								if (aList.has("COMPANY_DISTANCE")) {
									sDistance = aList
											.getString("COMPANY_DISTANCE");
								}

								// Empty, missing or non-numeric values all become -999.0. For
								// example, "37.5" parses to 37.5, "" gives -999.0, and "abc"
								// prints a stack trace and gives -999.0.
								if (sLatitude != null && sLatitude.length() > 0) {
									try {
										aRecord.latitude = Double
												.parseDouble(sLatitude);
									} catch (NumberFormatException e) {
										e.printStackTrace();
										aRecord.latitude = -999.0;
									}
								} else {
									aRecord.latitude = -999.0;
								}
								if (sLongitude != null
										&& sLongitude.length() > 0) {
									try {
										aRecord.longitude = Double
												.parseDouble(sLongitude);
									} catch (NumberFormatException e) {
										e.printStackTrace();
										aRecord.longitude = -999.0;
									}
								} else {
									aRecord.longitude = -999.0;
								}
								// The distance keeps whatever unit the server uses. Only the
								// fallback -999.0F is set here.
								if (sDistance != null && sDistance.length() > 0) {
									try {
										aRecord.distance = Float
												.parseFloat(sDistance);
									} catch (NumberFormatException e) {
										e.printStackTrace();
										aRecord.distance = -999.0F;
									}
								} else {
									aRecord.distance = -999.0F;
								}
								
								// Without a known own position, positions and distances are invalid
								if (MyApplication.latitude == -999.0) {
									aRecord.latitude = -999.0;
									aRecord.longitude = -999.0;
									aRecord.distance = -999.0F;
								}
								
								// latLng is built after the override above, so when the own
								// position is unknown the marker is made from the -999.0 values.
								aRecord.latLng = new LatLng(aRecord.latitude,
										aRecord.longitude);

								// COMPANY_JOIN equal to "01" means membership. Any other value or
								// a missing key gives false.
								if (aList.has("COMPANY_JOIN")) {
									String sMembership = aList
											.getString("COMPANY_JOIN");
									if (sMembership != null
											&& sMembership.equals("01"))
										aRecord.bMembership = true;
									else
										aRecord.bMembership = false;
								} else
									aRecord.bMembership = false;

								// Follows the same "01" rule as membership, applied to the
								// favourite flag.
								if (aList.has("COMPANY_FAVORITES")) {
									String sFavorite = aList
											.getString("COMPANY_FAVORITES");
									if (sFavorite != null
											&& sFavorite.equals("01"))
										aRecord.bFavorite = true;
									else
										aRecord.bFavorite = false;
								} else
									aRecord.bFavorite = false;

								// Records are appended in server order. A JSONException on a later
								// element leaves the earlier ones in the list.
								institutes.add(aRecord);
							}
						}
						return bResult;
					} else {
						bResult[0] = "false";
						bResult[1] = sResultCode;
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

		// Reached only when the reply was null or had no RESULT_CODE.
		bResult[0] = "error";
		bResult[1] = "comm error";
		return bResult;
	}

	/**
	 * Requests details for this.index and writes them into this instance, overwriting fields
	 * already present. distance, bMembership and bFavorite are not touched, so values from the
	 * list search remain.
	 */
	public String[] getDetail() {

		String[] bResult = new String[2];
		bResult[0] = "";
		bResult[1] = "";

		HttpRequestBase requestObject;
		requestObject = new HttpPost("https://api.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_COMPANY_DETAIL");

		JSONObject jsonObject = new JSONObject();
		try {
			// The lookup key is the instance's own index, which is normally set earlier by
			// getMyInstitutes.
			jsonObject.put("COMPANY_INDEX", this.index);
		} catch (JSONException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}

		String sJsonString1 = jsonObject.toString();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", sJsonString1));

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
		String resultFromServer = mHttpClient.getResult();

		if (resultFromServer != null) {
			try {
				JSONObject jObj = new JSONObject(resultFromServer);

				if (jObj.has("RESULT_CODE")) {

					String sResultCode = jObj.getString("RESULT_CODE");

					if (sResultCode.equals("0000")) {

						bResult[0] = "true";

						// Unlike the list search, the detail reply is flat. The company fields sit
						// at the top level next to RESULT_CODE.
						String sLatitude = null;
						String sLongitude = null;
						String sAbsence = null;

						// Each field is replaced only when its key is present. Absent keys keep
						// the previous value, so a list record gains detail without losing data.
						if (jObj.has("COMPANY_INDEX"))
							this.index = jObj.getString("COMPANY_INDEX");
						if (jObj.has("COMPANY_NAME"))
							this.name = jObj.getString("COMPANY_NAME");
						if (jObj.has("COMPANY_DESCRIPTION"))
							this.description = jObj
									.getString("COMPANY_DESCRIPTION");
						if (jObj.has("COMPANY_PHONE1"))
							this.phoneMobile1 = jObj.getString("COMPANY_PHONE1");
						if (jObj.has("COMPANY_PHONE2"))
							this.phoneMobile2 = jObj.getString("COMPANY_PHONE2");
						if (jObj.has("COMPANY_PHONE3"))
							this.phoneMobile3 = jObj.getString("COMPANY_PHONE3");
						if (jObj.has("COMPANY_TEL1"))
							this.phoneNumber1 = jObj.getString("COMPANY_TEL1");
						if (jObj.has("COMPANY_TEL2"))
							this.phoneNumber2 = jObj.getString("COMPANY_TEL2");
						if (jObj.has("COMPANY_TEL3"))
							this.phoneNumber3 = jObj.getString("COMPANY_TEL3");
						if (jObj.has("COMPANY_TYPE"))
							this.category = jObj.getString("COMPANY_TYPE");
						if (jObj.has("COMPANY_POSITION_X")) {
							sLongitude = jObj.getString("COMPANY_POSITION_X");
						}
						if (jObj.has("COMPANY_POSITION_Y")) {
							sLatitude = jObj.getString("COMPANY_POSITION_Y");
						}

						// This applies the same -999.0 fallback as the list parsing, but there is
						// no check on the device position here.
						if (sLatitude != null && sLatitude.length() > 0) {
							try {
								latitude = Double.parseDouble(sLatitude);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								latitude = -999.0;
							}
						} else {
							latitude = -999.0;
						}
						if (sLongitude != null && sLongitude.length() > 0) {
							try {
								longitude = Double.parseDouble(sLongitude);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								longitude = -999.0;
							}
						} else {
							longitude = -999.0;
						}

						// latLng is rebuilt from the freshly parsed latitude and longitude, so it
						// always matches them.
						latLng = new LatLng(latitude, longitude);

						if (jObj.has("COMPANY_ADDRESS1"))
							this.address = jObj.getString("COMPANY_ADDRESS1");
						if (jObj.has("COMPANY_PHOTO"))
							this.photoUrl = jObj.getString("COMPANY_PHOTO");

						// bAbsence is set to true only when the code is "02". Any other code
						// leaves the field at its earlier value.
						if (jObj.has("COMPANY_ABSENCE"))
							sAbsence = jObj.getString("COMPANY_ABSENCE");
						if (sAbsence != null && sAbsence.equals("02"))
							this.bAbsence = true;
						if (jObj.has("COMPANY_ABSENCE_MESSAGE"))
							this.absenceMsg = jObj
									.getString("COMPANY_ABSENCE_MESSAGE");
						if (jObj.has("MANAGER_ID"))
							this.managerId = jObj.getString("MANAGER_ID");

						return bResult;
					} else {
						bResult[0] = "false";
						bResult[1] = sResultCode;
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
	 * Looks up one company by sUnique and fills this instance with the same fields as getDetail,
	 * plus card name, card use type, distance, membership and favourite. A null or empty session
	 * is left out of the request instead of being sent.
	 */
	public String[] getUniqueInstitute(String sServerSession, String sUnique) {

		String[] bResult = new String[2];
		bResult[0] = "";
		bResult[1] = "";

		HttpRequestBase requestObject;
		requestObject = new HttpPost("https://api.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_COMPANY_CARD");
		JSONObject jsonObject = new JSONObject();
		try {

			jsonObject.put("CARD_UNIQUE", sUnique);
			if (sServerSession != null && sServerSession.length() > 0)
				jsonObject.put("SESSION_ID", sServerSession);
			// This request names the position MEMBER_POSITION_X/Y, while the search request uses
			// SEARCH_SORT_VALUE1/2. The pairing of X with longitude and Y with latitude is the
			// same.
			jsonObject.put("MEMBER_POSITION_X", ""+MyApplication.longitude);
			jsonObject.put("MEMBER_POSITION_Y", ""+MyApplication.latitude);

		} catch (JSONException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}

		String sJsonString1 = jsonObject.toString();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", sJsonString1));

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
		String resultFromServer = mHttpClient.getResult();

		if (resultFromServer != null) {
			try {
				JSONObject jObj = new JSONObject(resultFromServer);

				if (jObj.has("RESULT_CODE")) {

					String sResultCode = jObj.getString("RESULT_CODE");

					if (sResultCode.equals("0000")) {

						bResult[0] = "true";

						String sLatitude = null;
						String sLongitude = null;
						// These locals hold the raw strings. The membership and favourite
						// decisions below then handle missing keys and other codes the same way.
						String sDistance = null;
						String sAbsence = null;
						String sMembership = null;
						String sFavorite = null;

						if (jObj.has("COMPANY_INDEX"))
							this.index = jObj.getString("COMPANY_INDEX");
						if (jObj.has("COMPANY_NAME"))
							this.name = jObj.getString("COMPANY_NAME");
						if (jObj.has("COMPANY_DESCRIPTION"))
							this.description = jObj
									.getString("COMPANY_DESCRIPTION");
						if (jObj.has("COMPANY_PHONE1"))
							this.phoneMobile1 = jObj.getString("COMPANY_PHONE1");
						if (jObj.has("COMPANY_PHONE2"))
							this.phoneMobile2 = jObj.getString("COMPANY_PHONE2");
						if (jObj.has("COMPANY_PHONE3"))
							this.phoneMobile3 = jObj.getString("COMPANY_PHONE3");
						if (jObj.has("COMPANY_TEL1"))
							this.phoneNumber1 = jObj.getString("COMPANY_TEL1");
						if (jObj.has("COMPANY_TEL2"))
							this.phoneNumber2 = jObj.getString("COMPANY_TEL2");
						if (jObj.has("COMPANY_TEL3"))
							this.phoneNumber3 = jObj.getString("COMPANY_TEL3");
						if (jObj.has("COMPANY_TYPE"))
							this.category = jObj.getString("COMPANY_TYPE");
						if (jObj.has("CARD_USE_TYPE"))
							this.cardUseType = jObj.getString("CARD_USE_TYPE");
						if (jObj.has("COMPANY_POSITION_X")) {
							sLongitude = jObj.getString("COMPANY_POSITION_X");
						}
						if (jObj.has("COMPANY_POSITION_Y")) {
							sLatitude = jObj.getString("COMPANY_POSITION_Y");
						}
						if (jObj.has("COMPANY_DISTANCE")) {
							sDistance = jObj.getString("COMPANY_DISTANCE");
						}

						if (sLatitude != null && sLatitude.length() > 0) {
							try {
								latitude = Double.parseDouble(sLatitude);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								latitude = -999.0;
							}
						} else {
							latitude = -999.0;
						}
						if (sLongitude != null && sLongitude.length() > 0) {
							try {
								longitude = Double.parseDouble(sLongitude);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								longitude = -999.0;
							}
						} else {
							longitude = -999.0;
						}
						// The distance falls back to 0 here, not -999.0, so callers cannot tell
						// "no distance" apart from a real zero distance.
						if (sDistance != null && sDistance.length() > 0) {
							try {
								distance = Float.parseFloat(sDistance);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								distance = 0;
							}
						} else {
							distance = 0;
						}
						latLng = new LatLng(latitude, longitude);

						if (jObj.has("COMPANY_PHOTO"))
							this.photoUrl = jObj.getString("COMPANY_PHOTO");

						if (jObj.has("COMPANY_ABSENCE"))
							sAbsence = jObj.getString("COMPANY_ABSENCE");
						// As in getDetail, absence is only ever set to true, and absenceMsg
						// changes only when its key is present.
						if (sAbsence != null && sAbsence.equals("02"))
							this.bAbsence = true;
						if (jObj.has("COMPANY_ABSENCE_MESSAGE"))
							this.absenceMsg = jObj
									.getString("COMPANY_ABSENCE_MESSAGE");

						if (jObj.has("CARD_NAME"))
							this.cardName = jObj.getString("CARD_NAME");
						if (jObj.has("MANAGER_ID"))
							this.managerId = jObj.getString("MANAGER_ID");

						// Unlike absence, membership and favourite are reset to false whenever the
						// code is not "01", including when the key is missing.
						if (jObj.has("COMPANY_JOIN"))
							sMembership = jObj.getString("COMPANY_JOIN");
						if (sMembership != null && sMembership.equals("01"))
							this.bMembership = true;
						else
							this.bMembership = false;

						if (jObj.has("COMPANY_FAVORITES"))
							sFavorite = jObj.getString("COMPANY_FAVORITES");
						if (sFavorite != null && sFavorite.equals("01"))
							this.bFavorite = true;
						else
							this.bFavorite = false;

						return bResult;
					} else {
						bResult[0] = "false";
						bResult[1] = sResultCode;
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
	 * Asks the service to add a membership for the session on company sIndex. Only RESULT_CODE is
	 * read. No field of this instance changes, so the caller must update bMembership itself.
	 */
	public String[] addMembership(String sServerSession, String sIndex) {
		String[] bResult = new String[2];
		bResult[0] = "";
		bResult[1] = "";

		HttpRequestBase requestObject;
		requestObject = new HttpPost("https://api.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_COMPANY_JOIN");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("SESSION_ID", sServerSession);
			jsonObject.put("COMPANY_INDEX", sIndex);
		} catch (JSONException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}

		String sJsonString1 = jsonObject.toString();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", sJsonString1));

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
		String resultFromServer = mHttpClient.getResult();
		if (resultFromServer != null) {
			try {
				JSONObject jObj = new JSONObject(resultFromServer);

				if (jObj.has("RESULT_CODE")) {

					String sResultCode = jObj.getString("RESULT_CODE");

					// This shares its result handling with the other status-only calls: "0000"
					// gives "true", another code gives "false" plus the code, and anything else
					// gives "error".
					if (sResultCode.equals("0000")) {
						bResult[0] = "true";
						return bResult;
					} else {
						bResult[0] = "false";
						bResult[1] = sResultCode;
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
	 * The counterpart of addMembership for the delete service. It sends the same two keys and uses
	 * the same status-only result handling.
	 */
	public String[] delMembership(String sServerSession, String sIndex) {
		String[] bResult = new String[2];
		bResult[0] = "";
		bResult[1] = "";

		HttpRequestBase requestObject;
		requestObject = new HttpPost("https://api.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_COMPANY_DELETE");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("SESSION_ID", sServerSession);
			jsonObject.put("COMPANY_INDEX", sIndex);
		} catch (JSONException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}

		String sJsonString1 = jsonObject.toString();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", sJsonString1));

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
		String resultFromServer = mHttpClient.getResult();
		if (resultFromServer != null) {
			try {
				JSONObject jObj = new JSONObject(resultFromServer);

				if (jObj.has("RESULT_CODE")) {

					String sResultCode = jObj.getString("RESULT_CODE");

					if (sResultCode.equals("0000")) {
						bResult[0] = "true";
						return bResult;
					} else {
						bResult[0] = "false";
						bResult[1] = sResultCode;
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
	 * Adds company sIndex to the session's favourites. The local bFavorite flag is left to the
	 * caller.
	 */
	public String[] addFavorite(String sServerSession, String sIndex) {
		String[] bResult = new String[2];
		bResult[0] = "";
		bResult[1] = "";

		HttpRequestBase requestObject;
		requestObject = new HttpPost("https://api.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_FAVORITES_INSERT");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("SESSION_ID", sServerSession);
			jsonObject.put("COMPANY_INDEX", sIndex);
		} catch (JSONException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}

		String sJsonString1 = jsonObject.toString();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", sJsonString1));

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
		String resultFromServer = mHttpClient.getResult();
		if (resultFromServer != null) {
			try {
				JSONObject jObj = new JSONObject(resultFromServer);

				if (jObj.has("RESULT_CODE")) {

					String sResultCode = jObj.getString("RESULT_CODE");

					if (sResultCode.equals("0000")) {
						bResult[0] = "true";
						return bResult;
					} else {
						bResult[0] = "false";
						bResult[1] = sResultCode;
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
	 * Removes company sIndex from the session's favourites. Its communication-failure message
	 * differs from the other service calls.
	 */
	public String[] delFavorite(String sServerSession, String sIndex) {

		String[] bResult = new String[2];
		bResult[0] = "";
		bResult[1] = "";

		HttpRequestBase requestObject;
		requestObject = new HttpPost("https://api.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=MEMBER_FAVORITES_DELETE");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("SESSION_ID", sServerSession);
			jsonObject.put("COMPANY_INDEX", sIndex);
		} catch (JSONException e1) {
			e1.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "JSONException";
			return bResult;
		}

		String sJsonString1 = jsonObject.toString();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ServiceValue", sJsonString1));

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
		String resultFromServer = mHttpClient.getResult();
		if (resultFromServer != null) {
			try {
				JSONObject jObj = new JSONObject(resultFromServer);

				if (jObj.has("RESULT_CODE")) {

					String sResultCode = jObj.getString("RESULT_CODE");

					if (sResultCode.equals("0000")) {
						bResult[0] = "true";
						return bResult;
					} else {
						bResult[0] = "false";
						bResult[1] = sResultCode;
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
		bResult[1] = "comm error. Try again.";
		return bResult;
	}

	/**
	 * The service's company index, used as the key by getDetail. Records from a Google search
	 * leave it null.
	 */
	public String index;
	public String name;
	public String description;
	/**
	 * The phone fields start as "" rather than null, so the three-part split in getGoogleDetail
	 * and missing service keys both leave printable values.
	 */
	public String phoneMobile1 = "";
	public String phoneMobile2 = "";
	public String phoneMobile3 = "";
	public String phoneNumber1 = "";
	public String phoneNumber2 = "";
	public String phoneNumber3 = "";
	public String category;
	public String photoUrl;
	public String address;
	/**
	 * Uses -999.0 as the unknown marker in the service parsing. Google results that lack lat or
	 * lng leave the default 0.0.
	 */
	public double latitude;
	public double longitude;
	public String managerId;
	/**
	 * Holds -999.0F when unknown in list results, 0 when unknown in card results, and metres when
	 * computed by getGooglePlace.
	 */
	public float distance;
	/**
	 * Always built from latitude and longitude by the parser that set them. Where a marker is
	 * applied, it is applied before or after this point depending on the method.
	 */
	public LatLng latLng;
	public boolean bMembership;
	public boolean bFavorite;
	/**
	 * Set to true only when the service returns absence code "02".
	 */
	public boolean bAbsence; // 결석;
	/**
	 * Filled only by getUniqueInstitute, together with cardName.
	 */
	public String cardUseType;
	public String cardName;
	public String absenceMsg;
	public Bitmap photoBitmap;
	/**
	 * Google place identifier, filled by getGooglePlace and required by getGoogleDetail.
	 */
	public String place_id;

	/**
	 * Runs a Google Places text search for sSearchWord and appends one record per result to
	 * institutesGoogle. The list is not cleared first. The latitude and longitude parameters hide
	 * the fields of the same names and give the origin for distances, with -999.0 meaning unknown.
	 */
	public String[] getGooglePlace(String sSearchWord, double latitude, double longitude, ArrayList<AInstitute> institutesGoogle) {

		String[] bResult = new String[2];
		bResult[0] = "";
		bResult[1] = "";

		HttpRequestBase requestObject;
        String sQueryUrl;
		try {
            // With a known origin, the query adds a location bias and a 5000 m radius. Without
            // one, only the text and language are sent. The language follows the device locale,
            // for example "en".
            if(latitude!=-999.0) {
                sQueryUrl = "https://maps.googleapis.com/maps/api/place/textsearch/json?key="
                        + "YOUR_GOOGLE_API_KEY"
                        + "&location="+latitude+","+longitude
                        + "&language="+Locale.getDefault().getLanguage()
                        + "&radius=5000"
                        + "&query="
                        + URLEncoder.encode(sSearchWord, "utf-8");
            }
            else{
                // URLEncoder.encode can throw UnsupportedEncodingException, and that is the only
                // failure caught around the URL building.
                sQueryUrl = "https://maps.googleapis.com/maps/api/place/textsearch/json?key="
                        + "YOUR_GOOGLE_API_KEY"
                        + "&language="+Locale.getDefault().getLanguage()
                        + "&query="
                        + URLEncoder.encode(sSearchWord, "utf-8");
            }
			// The query is carried entirely in the URL. The POST has no body, unlike the service
			// calls.
			requestObject = new HttpPost(sQueryUrl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bResult[0] = "error";
			bResult[1] = "UnsupportedEncodingException";
			return bResult;
		}

		JsonPostClient mHttpClient = new JsonPostClient(requestObject);
		String resultFromServer = mHttpClient.getResult();

		if (resultFromServer != null) {
			try {

				JSONObject jObj = new JSONObject(resultFromServer);

				// A missing status field throws JSONException and yields "error"/"JSONException".
				// Statuses other than OK and ZERO_RESULTS fall through to the generic failure
				// message.
				if (jObj.getString("status").equals("OK")) {

					bResult[0] = "true";

					JSONArray jsonArray = jObj.getJSONArray("results");

					for (int i = 0; i < jsonArray.length(); i++) {
						AInstitute aRecord = new AInstitute();

						JSONObject aList = jsonArray.getJSONObject(i);

						if (aList.has("geometry")) {
							JSONObject jsonGeometry = aList.getJSONObject("geometry");
							if (jsonGeometry.has("location")) {
								JSONObject jsonLocation = jsonGeometry.getJSONObject("location");
								// A location without lat or lng leaves that coordinate at 0.0, not
								// at the -999.0 marker.
								if(jsonLocation.has("lat"))
									aRecord.latitude = jsonLocation.getDouble("lat");
								if(jsonLocation.has("lng"))
					            	aRecord.longitude = jsonLocation.getDouble("lng");
				            	// latLng is set from the place's coordinates before the check
				            	// below, so it keeps the real position even when latitude is then
				            	// marked -999.0.
				            	aRecord.latLng = new LatLng(aRecord.latitude, aRecord.longitude);

                                // distanceBetween writes the distance into fResult[0] and, when
                                // the array is large enough, the bearings into the later slots.
                                // Only slot 0 is read.
                                float fResult[] = new float[5];
                                try{
                                    // With no origin, only latitude and distance are marked as
                                    // -999. longitude and latLng keep the place's values.
                                    if(latitude==-999.0){
                                        aRecord.latitude = -999.0;
                                        aRecord.distance = -999.0F;
                                    }else {
                                        // For example, an origin of 37.0,127.0 and a place at
                                        // 37.01,127.0 give roughly 1100 metres in fResult[0].
                                        Location.distanceBetween(latitude, longitude, aRecord.latitude, aRecord.longitude, fResult);
                                        aRecord.distance = fResult[0];
                                    }
                                } catch (IllegalArgumentException e){
                                    e.printStackTrace();
                                    aRecord.distance = -999.0F;
                                }
							}
						}
						// A result without a name shows the search word in quotes, for example
						// cafe becomes "cafe" with the quote marks included.
						if (aList.has("name")) {
							aRecord.name = aList.getString("name");
						} else
							aRecord.name = "\"" + sSearchWord + "\"";
						if (aList.has("place_id")) {
							aRecord.place_id = aList.getString("place_id");
						}
						// vicinity is preferred over formatted_address when both exist. When
						// neither exists, address stays null.
						if (aList.has("vicinity")) {
							aRecord.address = aList
									.getString("vicinity");
						} else if (aList.has("formatted_address")) {
							aRecord.address = aList
									.getString("formatted_address");
						}
						// All Google type strings are handed to ACategory.getCodeMappedGoogle.
						// Without a types array, an array holding one empty string is passed, so
						// category is still set from that method.
						if (aList.has("types")) {
							JSONArray arrTypes = aList.getJSONArray("types");
							String[] sTypes = new String[arrTypes.length()];
							for (int j = 0; j < arrTypes.length(); j++) {
								sTypes[j] = arrTypes.getString(j);
							}
							aRecord.category = ACategory.getCodeMappedGoogle(sTypes);
						} else {
							aRecord.category = ACategory.getCodeMappedGoogle(new String[]{""});
						}
						// The first photo gives a 200-pixel-wide photo URL. Otherwise the result's
						// icon URL is used, and with neither, photoUrl stays null.
						if (aList.has("photos")) {
							JSONArray arrPhotos = aList.getJSONArray("photos");
							if (arrPhotos.length() > 0) {
								JSONObject objPhotos = arrPhotos.getJSONObject(0);
								aRecord.photoUrl = "https://maps.googleapis.com/maps/api/place/photo?key="
										+ "YOUR_GOOGLE_API_KEY"
										+ "&maxwidth=200"
										+ "&photoreference="
										+ objPhotos.getString("photo_reference");
							}
						} else if (aList.has("icon")) {
							aRecord.photoUrl = aList.getString("icon");
						}
						
						// A JSONException part way through leaves the earlier records in the
						// caller's list.
						institutesGoogle.add(aRecord);
					}
					return bResult;
				}else if(jObj.getString("status").equals("ZERO_RESULTS")){
                    // No matches is reported as success, with "ZERO_RESULTS" in slot 1 and nothing
                    // added to the list.
                    bResult[0] = "true";
                    bResult[1] = "ZERO_RESULTS";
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
		bResult[1] = "GooglePlace search fail. Try again.";
		return bResult;
	}
	
	/**
	 * Fetches Google place details for this.place_id and overwrites this instance's fields.
	 * place_id must already be set, since a null value is concatenated into the URL as text. The
	 * language is fixed to "ko", unlike the locale-based search.
	 */
	public String[] getGoogleDetail() {

		String[] bResult = new String[2];
		bResult[0] = "";
		bResult[1] = "";

		HttpRequestBase requestObject;
			String sQueryUrl = "https://maps.googleapis.com/maps/api/place/details/json?key="
					+ "YOUR_GOOGLE_API_KEY"
					+ "&placeid="
					+ this.place_id
					+"&language=ko";
			requestObject = new HttpPost(sQueryUrl);
		JsonPostClient mHttpClient = new JsonPostClient(requestObject);
		String resultFromServer = mHttpClient.getResult();

		if (resultFromServer != null) {
			try {

				JSONObject jObj = new JSONObject(resultFromServer);

				// Any status other than OK, including a missing result, ends at the generic
				// failure message below. A missing status throws and returns "JSONException".
				if (jObj.getString("status").equals("OK")) {

					bResult[0] = "true";

					JSONObject jsonResult = jObj.getJSONObject("result");
					
					if (jsonResult.has("geometry")) {
						JSONObject jsonGeometry = jsonResult.getJSONObject("geometry");
						if (jsonGeometry.has("location")) {
							JSONObject jsonLocation = jsonGeometry.getJSONObject("location");
							// latLng is rebuilt only when a location object exists. distance is
							// never recomputed here, so it keeps the value from the search.
							if(jsonLocation.has("lat"))
								latitude = jsonLocation.getDouble("lat");
							if(jsonLocation.has("lng"))
								longitude = jsonLocation.getDouble("lng");
							this.latLng = new LatLng(this.latitude, this.longitude);
						}
					}
					if (jsonResult.has("name")) {
						this.name = jsonResult.getString("name");
					}
					if (jsonResult.has("website")) {
						// The website URL is stored in description, the field the service calls
						// fill with the company description.
						this.description = jsonResult.getString("website");
					}
					if (jsonResult.has("formatted_address")) {
						this.address = jsonResult.getString("formatted_address");
					} 
					if (jsonResult.has("formatted_phone_number")) {
						String sNumber = jsonResult.getString("formatted_phone_number");
						// Splitting on "-" fills the three phone parts when there are at least
						// three. For example, "02-123-4567" gives "02", "123" and "4567", and any
						// parts past the third are dropped.
						String[] aNumber = sNumber.split("-");
						if(aNumber.length>=3) {
							this.phoneNumber1 = aNumber[0];
							this.phoneNumber2 = aNumber[1];
							this.phoneNumber3 = aNumber[2];
						} else {
							// Otherwise the whole number goes into phoneNumber1 with spaces turned
							// into hyphens, so "031 123 4567" becomes "031-123-4567" and the other
							// two parts are cleared.
							this.phoneNumber1 = sNumber.replaceAll(" ", "-");
							this.phoneNumber2 = "";
							this.phoneNumber3 = "";
						}
					}
					if (jsonResult.has("types")) {
						JSONArray arrTypes = jsonResult.getJSONArray("types");
						String[] sTypes = new String[arrTypes.length()];
						for (int j = 0; j < arrTypes.length(); j++) {
							sTypes[j] = arrTypes.getString(j);
						}
						// category changes only when types exist, so the value from the search
						// result stays otherwise.
						this.category = ACategory.getCodeMappedGoogle(sTypes);
					}
					if (jsonResult.has("photos")) {
						JSONArray arrPhotos = jsonResult.getJSONArray("photos");
						if (arrPhotos.length() > 0) {
							JSONObject objPhotos = arrPhotos.getJSONObject(0);
							// The detail view asks for an 800-pixel-wide photo, compared with 200
							// in the search list. Without photos, the earlier photoUrl is kept.
							this.photoUrl = "https://maps.googleapis.com/maps/api/place/photo?key="
									+ "YOUR_GOOGLE_API_KEY"
									+ "&maxwidth=800"
									+ "&photoreference="
									+ objPhotos.getString("photo_reference");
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
		bResult[1] = "GooglePlace search fail. Try again.";
		return bResult;
	}

}
