package com.qualcomm.denali.cxsinterface;

/**
 * Constants shared by the context engine and its clients.
 */
public class DenaliContextEngineServiceConstants {
	/** Pass this very object to query interactions at any place. */
	public static final DenaliLocation AnyPOI = new DenaliLocation(0, 0);
	/** Pass this very object to query interactions at any time of day. */
	public static final DenaliTimeWindow AnyTimeWindow = new DenaliTimeWindow(0, 0, 23, 59);

	/** Broadcast when a component's data changed; the component name is in ExtraComponent. */
	public static final String ActionDatabaseChanged = "com.qualcomm.denali.DATABASE_CHANGED";
	public static final String ExtraComponent = "component";
}
