package com.qualcomm.denali.cxsinterface;

/**
 * A daily time window in local time, from start to end inclusive; an end before the start
 * reaches over midnight.
 */
public class DenaliTimeWindow {
	public int startHour;
	public int startMinute;
	public int endHour;
	public int endMinute;

	public DenaliTimeWindow(int startHour, int startMinute, int endHour, int endMinute) {
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
	}
}
