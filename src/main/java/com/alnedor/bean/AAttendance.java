/*
 * Maps attendance status labels to two-digit codes and back through two parallel static arrays,
 * where position i in names pairs with position i in codes.
 */
package com.alnedor.bean;

public class AAttendance
{
	public static String[] names = { "출석", "퇴석", "조퇴", "외출", "복귀", "출장" };
	public static String[] codes = { "01", "02", "03", "04", "05", "06" };

	public String name;
	public String code;

	public String[] getNames()
	{
		return names;
	}
	
	/**
	 * Scans from the last entry; an unmatched or null name gives an empty string, and getName
	 * behaves the same way for codes.
	 */
	public static String getCode( String _name )
	{
		for( int i = names.length - 1; i >= 0; i-- )
		{
			if( names[ i ].equals( _name ) )
			{
				return codes[ i ];
			}
		}

		return "";
	}

	public static String getName( String _code )
	{
		for( int i = codes.length - 1; i >= 0; i-- )
		{
			if( codes[ i ].equals( _code ) )
			{
				return names[ i ];
			}
		}

		return "";
	}
}
