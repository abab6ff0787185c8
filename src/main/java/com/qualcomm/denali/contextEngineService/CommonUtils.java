package com.qualcomm.denali.contextEngineService;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.qualcomm.denali.cxsinterface.DenaliLocation;
import com.qualcomm.denali.cxsinterface.DenaliTimeWindow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conversions that the plugins' queries share.
 */
public class CommonUtils {
	public static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);

	/**
	 * @return the cluster whose point of interest has the POI's coordinates, or -1 when none has
	 * them or there is no POIToClusterTable
	 */
	public static int POIToClusterId(DenaliDBAdapter dba, DenaliLocation poi) {
		int clusterId = -1;
		try {
			Cursor cur = dba._database.query("POIToClusterTable", new String[] { "clusterId" },
					"latitude=? AND longitude=?",
					new String[] { String.valueOf(poi.latitude), String.valueOf(poi.longitude) },
					null, null, null);
			if (cur.moveToFirst())
				clusterId = cur.getInt(0);
			cur.close();
		} catch (SQLiteException se) {
			LOG.warn("No POI to cluster table: " + se.getMessage());
		}
		return clusterId;
	}

	/**
	 * Puts the window's first and last second of the day into nWindowSeconds[0] and [1].
	 */
	public static void DenaliTimeWindowToSeconds(DenaliTimeWindow window, long[] nWindowSeconds) {
		nWindowSeconds[0] = window.startHour * 3600 + window.startMinute * 60;
		nWindowSeconds[1] = window.endHour * 3600 + window.endMinute * 60 + 59;
	}

	/**
	 * @return the condition that the column lies in the range; a range whose end is before its
	 * start reaches over midnight
	 */
	public static String GetQueryStringDBIsInRange(String column, long[] range) {
		String join = (range[0] <= range[1]) ? " AND " : " OR ";
		return column + ">=" + range[0] + join + column + "<=" + range[1];
	}
}
