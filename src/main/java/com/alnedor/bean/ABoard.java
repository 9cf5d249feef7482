/*
 * Talks to a remote board service. Each public method builds a JSON request from its arguments and
 * this object's fields, sends it by HTTP POST through JsonPostClient as the single form parameter
 * ServiceValue, and parses the JSON reply. Every method returns a two-element array whose first
 * slot is "true", "false" (with the server's result code in the second slot) or "error" (with a
 * reason in the second slot). An ABoard acts both as a post record and as the receiver of calls:
 * register and delete read its fields, getText writes into them, and getItems fills a caller's
 * list with new instances ordered so that replies follow their posts.
 */
package com.alnedor.bean;

import com.alnedor.net.JsonPostClient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABoard
{
	/**
	 * Server BOARD_INDEX. getText and delete send it to name the entry, and getItems sorts by it.
	 */
	public int index;
	public String title;
	public String writer;
	public String date;
	/**
	 * Index of the post this one replies to, held as a string, where "0" marks a top-level post.
	 * getItems turns a missing or empty reference into "0".
	 */
	public String indexRef;
	public String boardType;
	
	public String text;

	/**
	 * Sends this object's title and text as a new entry. indexRef must be non-null because it is
	 * compared before sending. BOARD_REF is added only when indexRef is not "0", so a top-level
	 * post carries no reference.
	 */
	public String[] register( String sessionID, String insIndex, String boardType )
	{
		String[] bResult = { "", "" };
		
		String boardUrl = "https://service.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=BOARD_WRITE";
		
		HttpRequestBase requestObject = new HttpPost( boardUrl );
		JSONObject jsonObject = new JSONObject();
				
		try
		{
			jsonObject.put( "SESSION_ID", sessionID );						
			jsonObject.put( "BOARD_TYPE", boardType );			
			jsonObject.put( "COMPANY_INDEX", insIndex );
			jsonObject.put( "BOARD_TITLE", this.title );
			jsonObject.put( "BOARD_CONTENT", this.text );
			if ( !this.indexRef.equals("0") )
			{
				jsonObject.put( "BOARD_REF", this.indexRef );
			}			
		}
		catch( JSONException e )
		{
			e.printStackTrace();
			bResult[ 0 ] = "error";
			bResult[ 1 ] = "JSONException";
			
			return bResult;
		}
		
		String jsonString = jsonObject.toString();
		List< NameValuePair > nameValuePairs = new ArrayList< NameValuePair >(); 
		
		nameValuePairs.add( new BasicNameValuePair( "ServiceValue", jsonString ) );	
		
		try 
		{
			((HttpPost)requestObject).setEntity( new UrlEncodedFormEntity( nameValuePairs, "utf-8" ) );
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			bResult[ 0 ] = "error";
			bResult[ 1 ] = "UnsupportedEncodingException";
			
			return bResult;		
		}
		
		JsonPostClient mHttpClient = new JsonPostClient ( requestObject );
		// A null result is not parsed and falls through to the "comm error" result.
		String resultFromServer = mHttpClient.getResult();
	
		String resultCode = "";
		JSONObject jObj;
		
		if ( resultFromServer != null )
		{
			try
			{
				jObj = new JSONObject( resultFromServer );

				// A reply without RESULT_CODE leaves this block and also ends in "comm error".
				if ( jObj.has( "RESULT_CODE" ) )
				{
					resultCode = jObj.getString( "RESULT_CODE" );
					// Only "0000" counts as success; any other code is handed back to the caller
					// in the second slot.
					if ( resultCode.equals( "0000" ) )
					{
						bResult[ 0 ] = "true";
						return bResult;
					}
					else
					{
						bResult[ 0 ] = "false";
						bResult[ 1 ] = resultCode;
						return bResult;
					}
				}
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
				bResult[ 0 ] = "error";
				bResult[ 1 ] = "JSONException";
				
				return bResult;		
			}
		}

		// Reached when the client returned null or the reply had no RESULT_CODE. The other three
		// methods end the same way.
		bResult[ 0 ] = "error";
		bResult[ 1 ] = "comm error";
		
		return bResult;
	}

	/**
	 * Fills items with at most limit entries of the given board. items is cleared first, so it
	 * comes back empty on any failure. A limit of zero or less yields an empty list with a "true"
	 * result.
	 */
	public String[] getItems( String sessionID, String boardType, String insIndex, ArrayList< ABoard > items, int limit )
	{
		String[] bResult = { "", "" };
		
		String boardUrl = "https://service.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=BOARD_LIST";
		
		HttpRequestBase requestObject = new HttpPost( boardUrl );
		items.clear();
		
		JSONObject jsonObject = new JSONObject();
				
		try
		{
			jsonObject.put( "SESSION_ID", sessionID );						
			jsonObject.put( "BOARD_TYPE", boardType );			
			jsonObject.put( "COMPANY_INDEX", insIndex );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
			bResult[ 0 ] = "error";
			bResult[ 1 ] = "JSONException";
			
			return bResult;
		}
		
		String jsonString = jsonObject.toString();
		List< NameValuePair > nameValuePairs = new ArrayList< NameValuePair >(); 
		
		nameValuePairs.add( new BasicNameValuePair( "ServiceValue", jsonString ) );	
		
		try 
		{
			((HttpPost)requestObject).setEntity( new UrlEncodedFormEntity( nameValuePairs, "utf-8" ) );
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			bResult[ 0 ] = "error";
			bResult[ 1 ] = "UnsupportedEncodingException";
			
			return bResult;		
		}
		
		JsonPostClient mHttpClient = new JsonPostClient ( requestObject );
		String resultFromServer = mHttpClient.getResult();
	
		String resultCode = "";
		JSONObject jObj;
		
		if ( resultFromServer != null )
		{
			try
			{
				jObj = new JSONObject( resultFromServer );

				if ( jObj.has( "RESULT_CODE" ) )
				{
					resultCode = jObj.getString( "RESULT_CODE" );
					if ( resultCode.equals( "0000" ) )
					{
						bResult[ 0 ] = "true";
					
						JSONArray arr;
						
						if ( jObj.has( "BOARD" ) )
						{ 
							arr = jObj.getJSONArray( "BOARD" );
						}
						else
						{
							// A successful reply with no BOARD array counts as an empty board and
							// skips the sorting.
							return bResult;
						}

						JSONObject aList;
						ABoard aRecord;

						for ( int i = 0; i < arr.length(); i++ )
						{
							if ( i >= limit )
							{
								break;
							}
							
							aRecord = new ABoard();
							aList = arr.getJSONObject( i );

							// Each key is read only when present, so absent keys leave the field
							// null, or 0 for index.
							if ( aList.has( "BOARD_INDEX" ) )
							{
								aRecord.index = aList.getInt( "BOARD_INDEX" );
							}
							
							if ( aList.has( "BOARD_TITLE" ) )
							{
								aRecord.title = aList.getString( "BOARD_TITLE" );
							}
							
							if ( aList.has( "BOARD_WRITER" ) )
							{
								aRecord.writer = aList.getString( "BOARD_WRITER" );
							}
							
							if ( aList.has( "BOARD_WRITE_DATE" ) )
							{
								aRecord.date = aList.getString( "BOARD_WRITE_DATE" );
							}

							if ( aList.has( "BOARD_REF" ) )
							{
								aRecord.indexRef = aList.getString( "BOARD_REF" );
							}

							// rearrange calls equals on indexRef, so a null here would throw.
							// Defaulting to "0" also makes the entry a top-level post.
							if ( aRecord.indexRef == null || aRecord.indexRef.length() < 1 )
							{
								aRecord.indexRef = "0";
							}
							
							items.add( aRecord );
						}
					}
					else
					{
						bResult[ 0 ] = "false";
						bResult[ 1 ] = resultCode;
					}

					// rearrange looks for replies only after their parent, so the list is first
					// sorted by ascending index. After a failure code items is empty and this
					// block is skipped.
					if ( items.size() > 1 )
					{
						Comparator< ABoard > comparator = new Comparator< ABoard >()
						{
							@Override
							public int compare(ABoard object1, ABoard object2)
						    {
								return object1.index - object2.index;
						    }
						};
						 
						Collections.sort( items, comparator );
						
						rearrange( items );
					}

					return bResult;
				}
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
				bResult[ 0 ] = "error";
				bResult[ 1 ] = "JSONException";
				
				return bResult;		
			}
		}

		bResult[ 0 ] = "error";
		bResult[ 1 ] = "comm error";
		
		return bResult;
	}
	
	// Moves each reply directly behind the post it refers to
	void rearrange( ArrayList< ABoard > _items )
	{
		// Example: sorted entries 1 (ref 0), 2 (ref 0), 3 (ref 1). At i=0, entry 3 matches and is
		// inserted at position 1, giving 1,3,2,3. The old copy, now at k+1=3, is removed, leaving
		// 1,3,2.
		for ( int i = 0; i < _items.size(); i++ )
		{
			// Only entries with indexRef "0" act as parents, so a reply to a reply is not moved
			// next to its target.
			if ( _items.get( i ).indexRef.equals( "0" ) )
			{
				int ndx = _items.get( i ).index;
				
				for ( int k = i + 1; k < _items.size(); k++ )
				{
					// The int index is turned into a string so it can be compared with the string
					// indexRef.
					if ( ("" + ndx).equals( _items.get( k ).indexRef ) )
					{
						// Pre-incrementing i places each further match behind the previous one, so
						// replies keep their sorted order. Because the insert shifts the original
						// up by one, that copy is removed at k+1.
						_items.add( ++i, _items.get( k ) );
						_items.remove( k + 1 );
					}
				}
			}
		}
	}

	/**
	 * Loads the detail of the entry named by this.index into this object. text becomes "" when the
	 * reply lacks BOARD_CONTENT. writer and indexRef keep their previous values when their keys
	 * are missing.
	 */
	public String[] getText( String sessionID, String boardType, String insIndex )
	{
		String[] bResult = { "", "" };
		
		String boardUrl = "https://service.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=BOARD_DETAIL";
		
		HttpRequestBase requestObject = new HttpPost( boardUrl );
		
		JSONObject jsonObject = new JSONObject();
				
		try
		{
			jsonObject.put( "SESSION_ID", sessionID );						
			jsonObject.put( "BOARD_TYPE", boardType );			
			jsonObject.put( "COMPANY_INDEX", insIndex );
			jsonObject.put( "BOARD_INDEX", this.index );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
			bResult[ 0 ] = "error";
			bResult[ 1 ] = "JSONException";
			
			return bResult;
		}
		
		String jsonString = jsonObject.toString();
		List< NameValuePair > nameValuePairs = new ArrayList< NameValuePair >(); 
		
		nameValuePairs.add( new BasicNameValuePair( "ServiceValue", jsonString ) );	
		
		try 
		{
			((HttpPost)requestObject).setEntity( new UrlEncodedFormEntity( nameValuePairs, "utf-8" ) );
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			bResult[ 0 ] = "error";
			bResult[ 1 ] = "UnsupportedEncodingException";
			
			return bResult;		
		}
		
		JsonPostClient mHttpClient = new JsonPostClient ( requestObject );
		String resultFromServer = mHttpClient.getResult();
	
		String resultCode = "";
		JSONObject jObj;
		
		if ( resultFromServer != null )
		{
			try
			{
				jObj = new JSONObject( resultFromServer );

				if ( jObj.has( "RESULT_CODE" ) )
				{
					resultCode = jObj.getString( "RESULT_CODE" );
					if ( resultCode.equals( "0000" ) )
					{
						bResult[ 0 ] = "true";
					
						if ( jObj.has( "BOARD_CONTENT" ) )
						{
							this.text = jObj.getString( "BOARD_CONTENT" );
						}
						else
						{
							this.text = "";
						}
						
						if ( jObj.has( "BOARD_WRITER" ) )
						{
							this.writer = jObj.getString( "BOARD_WRITER" );
						}

						if ( jObj.has( "BOARD_REF" ) )
						{
							this.indexRef = jObj.getString( "BOARD_REF" );
						}

						return bResult;
					}
					else
					{
						bResult[ 0 ] = "false";
						bResult[ 1 ] = resultCode;
						return bResult;
					}
				}
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
				bResult[ 0 ] = "error";
				bResult[ 1 ] = "JSONException";
				
				return bResult;		
			}
		}

		bResult[ 0 ] = "error";
		bResult[ 1 ] = "comm error";
		
		return bResult;
	}

	/**
	 * Removes the entry named by this.index. Unlike the other requests, it sends no COMPANY_INDEX.
	 */
	public String[] delete( String sessionID, String boardType )
	{
		String[] bResult = { "", "" };
		
		String boardUrl = "https://service.example/ATT2/Service.php?ServiceVersion=2.0.0.1&ServiceType=BOARD_DELETE";		
		HttpRequestBase requestObject = new HttpPost( boardUrl );
		JSONObject jsonObject = new JSONObject();
				
		try
		{
			jsonObject.put( "SESSION_ID", sessionID );						
			jsonObject.put( "BOARD_TYPE", boardType );			
			jsonObject.put( "BOARD_INDEX", this.index );			
		}
		catch( JSONException e )
		{
			e.printStackTrace();
			bResult[ 0 ] = "error";
			bResult[ 1 ] = "JSONException";
			
			return bResult;
		}
		
		String jsonString = jsonObject.toString();
		List< NameValuePair > nameValuePairs = new ArrayList< NameValuePair >(); 
		
		nameValuePairs.add( new BasicNameValuePair( "ServiceValue", jsonString ) );	
		
		try 
		{
			((HttpPost) requestObject).setEntity( new UrlEncodedFormEntity( nameValuePairs, "utf-8" ) );
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			bResult[ 0 ] = "error";
			bResult[ 1 ] = "UnsupportedEncodingException";
			
			return bResult;		
		}
		
		JsonPostClient mHttpClient = new JsonPostClient ( requestObject );
		String resultFromServer = mHttpClient.getResult();
	
		String resultCode = "";
		JSONObject jObj;
		
		if ( resultFromServer != null )
		{
			try
			{
				jObj = new JSONObject( resultFromServer );

				if ( jObj.has( "RESULT_CODE" ) )
				{
					resultCode = jObj.getString( "RESULT_CODE" );
					if ( resultCode.equals( "0000" ) )
					{
						bResult[ 0 ] = "true";
						return bResult;
					}
					else
					{
						bResult[ 0 ] = "false";
						bResult[ 1 ] = resultCode;
						return bResult;
					}
				}
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
				bResult[ 0 ] = "error";
				bResult[ 1 ] = "JSONException";
				
				return bResult;		
			}
		}

		bResult[ 0 ] = "error";
		bResult[ 1 ] = "comm error";
		
		return bResult;
	}
}
