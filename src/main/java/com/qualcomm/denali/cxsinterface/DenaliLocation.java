package com.qualcomm.denali.cxsinterface;

/**
 * A point of interest, by its coordinates in degrees.
 */
public class DenaliLocation {
	public double latitude;
	public double longitude;

	public DenaliLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
