/*
 * Holds one card's details as public string fields and turns them into a masked, comma-separated
 * text. getCards returns a new empty list whatever the id, deleteThis always returns true, and
 * addTestCard builds a throwaway card with random values.
 */
package com.alnedor.bean;

import java.util.ArrayList;

public class ACard
{
	public String id;
	public String type;
	public String unique;
	public String number;
	public String validDate;
	public String cvc;
	public String data;
	public String nickname;
	public String location;
	public String holderName;
	public String addDate;
	public String regDate;
	public String supervisorId;
	public String index;
	public String msg;
	
	public static final String TYPE_CREDIT_CHECK = "01"; 
	public static final String TYPE_TMONEY_TRANS = "02"; 
	public static final String TYPE_BLANK = "03";
	public static final String TYPE_ETC = "04";

	public ArrayList< ACard > getCards( int _id )
	{
		ArrayList< ACard > cards = new ArrayList< ACard >();
		
		return cards;
	}
	
	@Override
	public String toString()
	{
		String result = "";

		result += "nickname=" + ( this.nickname == null ? "null" : this.nickname ) + ",";
		result += "type=" + ( this.type == null ? "null" : this.type ) + ",";
		result += "unique=" + ( this.unique == null ? "null" : this.unique ) + ",";
		// Keeps at most the last four characters behind "****". For example, "1234567890" gives
		// "****7890", and "12" gives "****12" because the start index is clamped at 0.
		result += "number=" + ( this.number == null ? "null" : "****" + this.number.substring( Math.max( 0, this.number.length() - 4 ) ) ) + ",";
		result += "validDate=" + ( this.validDate == null ? "null" : this.validDate ) + ",";
		// The cvc value is never printed; only its presence shows as "***".
		result += "cvc=" + ( this.cvc == null ? "null" : "***" ) + ",";
		result += "holderName=" + ( this.holderName == null ? "null" : this.holderName ) + ",";
		result += "msg=" + ( this.msg == null ? "null" : this.msg );
		
		return result;
	}

	public boolean deleteThis()
	{
		return true;
	}

	String[] locations = { "현관", "출입구", "카운터", "외벽", "아무도 모르는 곳", "미스터리 공간" }; 

	/**
	 * Sets only id, addDate and location on a fresh card. The id is 0 to 999999, the month 01 to
	 * 12 and the day 01 to 30, each zero-padded after a fixed year prefix, and the location is
	 * picked from locations.
	 */
	public ACard addTestCard()
	{
		ACard aCard = new ACard();
		aCard.id = "" + (int)( 1000000 * Math.random() );
		aCard.addDate = "2014-" + String.format( "%02d", (int) ( 1 + 12 * Math.random() ) ) + "-" + String.format( "%02d", (int) ( 1 + 30 * Math.random() ) );
		aCard.location = locations[ (int)( locations.length * Math.random() ) ];
		
		return aCard;
	}
}
