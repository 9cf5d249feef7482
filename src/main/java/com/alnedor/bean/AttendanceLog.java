/*
 * One attendance record filled by AUser.getAttendances; missing keys leave fields null.
 */
package com.alnedor.bean;

public class AttendanceLog {
	public String index;
	public String date;
	public String time;
	public String type;
	public String companyName;
	public String cardName;
}
