package com.qualcomm.denali.contextEngineService;

/**
 * Column definitions of the Denali database's tables. Times are unix milliseconds unless named
 * otherwise.
 */
public class DenaliContextEngineConstants
{
   /**
    * One row per component; timestamp is the second of its last computation, -1 until then.
    */
   public static final String DataLoggerInfoTableSchema = "component_name TEXT NOT NULL, "
         + "version TEXT, timestamp INTEGER DEFAULT -1";

   /**
    * One row per call or message. contactId is 0 and lookupKey empty for a number that is no
    * contact; type is the query bit (incoming call 1, outgoing 2, missed 4, message received 8,
    * sent 16); normalizedTime is the second of the local day. number has no declared type, so it
    * keeps its text and the queries' "number>0" holds for it (a TEXT column would compare it
    * with '0' as text, and drop every number that starts with '+').
    */
   public static final String ContactsInteractionsTableSchema = "contactId INTEGER, "
         + "lookupKey TEXT, number, type INTEGER, timestamp INTEGER, normalizedTime INTEGER";

   /**
    * Table VUInferenceEngineDurations: the spans of time spent at each place cluster.
    */
   public static final String VUInferenceEngineDurationsSchema = "clusterId INTEGER, "
         + "startTime INTEGER, endTime INTEGER";

   /**
    * Table POIToClusterTable: the coordinates of each place cluster's point of interest.
    */
   public static final String POIToClusterTableSchema = "clusterId INTEGER, latitude REAL, "
         + "longitude REAL";
}
