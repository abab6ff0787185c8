/*
 * Runs a context-engine plugin that keeps a recurring compute task on a configurable schedule and
 * answers queries that rank contacts or phone numbers by how many interactions they have in
 * ContactsInteractionsTable. init must come first, because it stores the DB adapter and creates
 * the task that start, stop, setConfig and process all use. start copies the configuration into
 * the task, starts its scheduler and creates both query services, so the getters return null until
 * then. Each query method builds SQL through QueryBuilder, runs it on the adapter's database and
 * copies the ranked rows into a ContactsQueryResult with a status code.
 */
package com.qualcomm.denali.contextEngineService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.qualcomm.denali.cxsinterface.ContactsQueryInterface;
import com.qualcomm.denali.cxsinterface.ContactsQueryResult;
import com.qualcomm.denali.cxsinterface.DenaliContextEngineServiceConstants;
import com.qualcomm.denali.cxsinterface.DenaliLocation;
import com.qualcomm.denali.cxsinterface.DenaliTimeWindow;
import com.qualcomm.denali.cxsinterface.PhoneNumbersQueryInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactsPluginImpl implements DenaliContextEnginePlugin {

	// Plugin Services
	private ContactsQueryService _contactsQueryService;
	/**
	 * Holds null until start() has run; each later start() replaces it with a new instance.
	 */
	public ContactsQueryService getContactsQueryService() { return _contactsQueryService; }

	private PhoneNumbersQueryService _phoneNumbersQueryService;
	public PhoneNumbersQueryService getPhoneNumbersQueryService() { return _phoneNumbersQueryService; }

	// Constants
	public static final Logger LOG = LoggerFactory.getLogger(ContactsPluginImpl.class);

	// Recurring tasks
	private ContactsComputeTask _computeTask;

	// The DB Adapter
	private DenaliDBAdapter _dbAdapter;
	
	// Data Members
	Context context;
	/**
	 * Class.toString() prefixes the type name with "class ", and this exact string is the key for
	 * both recordComponentVersion and getComponentTimestamp.
	 */
	final String componentName = getClass().toString();
	/**
	 * Starts with Integer defaults from init; setConfig later stores trimmed Strings under the
	 * same keys, which start() reads back through getAsInteger's conversion.
	 */
	private final ContentValues configValues = new ContentValues();

	@Override
	public void init(Context context, DenaliDBAdapter adapter) {
		LOG.debug("init()");
		this.context = context;
		// set default configuration
		configValues.put("computeIntervalMS", Integer.valueOf(24*3600*1000));
		// The task reads this as milliseconds after midnight, so 0 schedules runs at midnight; -1
		// would make the first run immediate.
		configValues.put("computeRunTime", Integer.valueOf(0));
		// 2*60*1000 = 120,000 ms, a two-minute retry after a failed run, shorter than the task's
		// own two-hour default.
		configValues.put("computeRetryIntervalMS", Integer.valueOf(2*60*1000));
		// 30*24*3600 = 2,592,000 seconds, a 30-day window.
		configValues.put("dataLoggerWindowSeconds", Integer.valueOf(30*24*3600));
		
		_dbAdapter = adapter;
		_dbAdapter.recordComponentVersion(componentName, "1.0.0a1");
		// The task receives this plugin and the adapter here, so every later lifecycle call relies
		// on init having run.
		_computeTask = new ContactsComputeTask(this);
		_computeTask.dbAdapter = _dbAdapter;
	}

	@Override
	public void start() {
		LOG.debug("start()");		
		// set configuration
		_computeTask._taskRunIntervalMS = configValues.getAsInteger("computeIntervalMS").intValue();
		_computeTask._taskRunTimeParam = configValues.getAsInteger("computeRunTime").intValue();
		_computeTask._taskRetryDelayMS = configValues.getAsInteger("computeRetryIntervalMS").intValue();
		_computeTask.dataLoggerWindowSeconds = configValues.getAsInteger("dataLoggerWindowSeconds");
		
		// ...and run
		_computeTask.Start();

		// Instantiate the query services
		_contactsQueryService = new ContactsQueryService();
		_phoneNumbersQueryService = new PhoneNumbersQueryService();
	}

	@Override
	public void stop() {
		LOG.debug("stop()");
		// Only stops the scheduler; the query services built in start() stay usable.
		_computeTask.Stop();
	}

	@Override
	public void setConfig(String[][] config) {
		LOG.debug("setConfig()");
	
		// Each row is a key/value pair; both are trimmed and the value is stored as a String,
		// overwriting any default with the same key.
		for (int i = 0, n = config.length; i < n; i++) {
			configValues.put(config[i][0].trim(), config[i][1].trim());
		}
	
		// restart if necessary
		if (_computeTask.isRunning()) {
			LOG.debug("Restarting plugin ...");
			// start() reads the new configuration into the task
			stop();
			start();
		}
	}

	@Override
	public long process() {
		// Returns the task's next scheduled run in Unix milliseconds, or -1 when the task is
		// stopped.
		return _computeTask.ProcessTask();
	}

	/**
	 * Contacts query that returns contact info, phone number and interactions count,
	 * grouped by contact id.
	 */
	public class ContactsQueryService implements ContactsQueryInterface {
		@Override
		public ContactsQueryResult GetTopContactsByNumberOfCalls(int typeBitmask, DenaliLocation poi,
				DenaliTimeWindow window, int resultLimit) {
			LOG.debug("GetTopContactsByNumberOfCalls()");
			ContactsQueryResult result = new ContactsQueryResult();
			result.nTimeStamp = _dbAdapter.getComponentTimestamp(componentName);
			// Confidence is 1 when the adapter has a timestamp for this component and 0 when it
			// reports -1.
			result.nConfidence = (result.nTimeStamp != -1) ? 1:0;
			// Status 1 is provisional: it ends as 3 if no query could be built, 0 after the query
			// runs, or 4 on a SQLite error.
			result.nStatus = 1;
			result.setResultCount(0);
			
			// filter all call type bitmasks
			typeBitmask &= 7;
			String queryString = null;
			if (typeBitmask != 0)
				queryString = QueryBuilder.buildQuery(_dbAdapter, "contactId",  typeBitmask, poi, window, resultLimit);
			if (queryString == null) {
				result.nStatus = 3;
					LOG.error("Query string could not be built.");
				return result;
			}

			LOG.debug("Running query: " + queryString);
			// try-with-resources closes the cursor on every return and on the SQLiteException
			// path.
			try (Cursor cur = _dbAdapter._database.rawQuery(queryString, null)) {
				
				result.nStatus = 0;
				if (cur.moveToFirst()) {
					// The SQL already carries a LIMIT when resultLimit > 0; here the row count is
					// also capped, so 25 rows with limit 10 gives 10, and limit -1 keeps all 25.
					int count = cur.getCount();
					if (resultLimit != -1)
						count = Math.min(count, resultLimit);	// throw out results
					result.setResultCount(count);
					for (int i = 0; i < count; i++) {
						// Column positions follow QueryBuilder.columns: contactId, lookupKey,
						// number, then the COUNT(*) interaction total.
						result.results[i].nContactId = cur.getLong(0);
						result.results[i].lookupKey = new String(cur.getString(1));
						result.results[i].phoneNumber = new String(cur.getString(2));
						result.results[i].nNumInteractions = cur.getInt(3);
						cur.moveToNext();
					}
	 			}
	 			return result;
			} catch (SQLiteException se) {
				result.nStatus = 4;
				LOG.error("Error in ContactsPhoneNumber query", se);
				return result;
			}		
		}

		@Override
		public ContactsQueryResult GetTopContactsByNumberOfMessages(int typeBitmask, DenaliLocation poi,
				DenaliTimeWindow window, int resultLimit) {
			
			LOG.debug("GetTopContactsByNumberOfMessages()");
			ContactsQueryResult result = new ContactsQueryResult();
			result.nTimeStamp = _dbAdapter.getComponentTimestamp(componentName);
			result.nConfidence = (result.nTimeStamp != -1) ? 1:0;
			result.nStatus = 1;
			result.setResultCount(0);
			
			// filter all SMS type bitmasks
			typeBitmask &= 0x18;
			String queryString = null;
			if (typeBitmask != 0)
				queryString = QueryBuilder.buildQuery(_dbAdapter, "contactId", typeBitmask, poi, window, resultLimit);
			if (queryString == null) {
				result.nStatus = 3;
				LOG.error("Query string could not be built.");
				return result;
			}
			LOG.debug("Running query: " + queryString);
	
			try (Cursor cur = _dbAdapter._database.rawQuery(queryString, null)) {
				
				result.nStatus = 0;
				if (cur.moveToFirst()) {
					int count = cur.getCount();
					if (resultLimit != -1)
						count = Math.min(count, resultLimit);	// throw out results
					result.setResultCount(count);
					for (int i = 0; i < count; i++) {
						result.results[i].nContactId = cur.getLong(0);
						result.results[i].lookupKey = new String(cur.getString(1));
						result.results[i].phoneNumber = new String(cur.getString(2));
						result.results[i].nNumInteractions = cur.getInt(3);
						cur.moveToNext();
					}
		 		}
				return result;
			} catch (SQLiteException se) {
				result.nStatus = 4;
				LOG.error("Error in ContactsPhoneNumber query", se);
				return result;
			}		
		
		}

		@Override
		public ContactsQueryResult GetTopContactsByNumberOfInteractions(DenaliLocation poi,
				DenaliTimeWindow window, int resultLimit) {
			LOG.debug("GetTopContactsByNumberOfInteractions()");
			ContactsQueryResult result = new ContactsQueryResult();
			result.nTimeStamp = _dbAdapter.getComponentTimestamp(componentName);
			result.nConfidence = (result.nTimeStamp != -1) ? 1:0;
			result.nStatus = 1;
			result.setResultCount(0);

			// A mask of 0 skips QueryBuilder's type clause, so calls and messages of every type
			// are counted together.
			String queryString = QueryBuilder.buildQuery(_dbAdapter, "contactId", 0, poi, window, resultLimit);
			if (queryString == null) {
				result.nStatus = 3;
				LOG.error("Query string could not be built.");
				return result;
			}
			LOG.debug("Running query: " + queryString);
	
			try (Cursor cur = _dbAdapter._database.rawQuery(queryString, null)) {
				
				result.nStatus = 0;
				if (cur.moveToFirst()) {
					int count = cur.getCount();
					if (resultLimit != -1)
						count = Math.min(count, resultLimit);	// throw out results
					result.setResultCount(count);
					for (int i = 0; i < count; i++) {
						result.results[i].nContactId = cur.getLong(0);
						result.results[i].lookupKey = new String(cur.getString(1));
						result.results[i].phoneNumber = new String(cur.getString(2));
						result.results[i].nNumInteractions = cur.getInt(3);
						cur.moveToNext();
					}
		 		}
				return result;
			} catch (SQLiteException se) {
				result.nStatus = 4;
				LOG.error("Error in ContactsPhoneNumber query", se);
				return result;
			}		
		}
	}

	/***
	 *	Phone Numbers query that returns Contact info, phone number and interactions count
	 *
	 */
	public class PhoneNumbersQueryService implements PhoneNumbersQueryInterface {
		@Override
		public ContactsQueryResult GetTopPhoneNumbersByNumberOfCalls(int typeBitmask, DenaliLocation poi,
				DenaliTimeWindow window, int resultLimit) {
			LOG.debug("GetTopPhoneNumbersByNumberOfCalls()");
			ContactsQueryResult result = new ContactsQueryResult();
			result.nTimeStamp = _dbAdapter.getComponentTimestamp(componentName);
			result.nConfidence = (result.nTimeStamp != -1) ? 1:0;
			result.nStatus = 1; 
			result.setResultCount(0);
			
			// filter all call type bitmasks
			typeBitmask &= 7;
			String queryString = null;
			if (typeBitmask != 0)
				queryString = QueryBuilder.buildQuery(_dbAdapter, "number",  typeBitmask, poi, window, resultLimit);
			if (queryString == null) {
				result.nStatus = 3;
				LOG.error("Query string could not be built.");
				return result;
			}
			LOG.debug("Running query: " + queryString);
	
			try (Cursor cur = _dbAdapter._database.rawQuery(queryString, null)) {
				
				result.nStatus = 0;
				if (cur.moveToFirst()) {
					int count = cur.getCount();
					if (resultLimit != -1)
						count = Math.min(count, resultLimit);	// throw out results
					result.setResultCount(count);
					for (int i = 0; i < count; i++) {
						// When the query groups by number, contactId and lookupKey are bare
						// columns, so SQLite takes them from one row of each number's group.
						result.results[i].nContactId = cur.getLong(0);
						result.results[i].lookupKey = new String(cur.getString(1));
						result.results[i].phoneNumber = new String(cur.getString(2));
						result.results[i].nNumInteractions = cur.getInt(3);
						cur.moveToNext();
					}
	 			}
	 			return result;
			} catch (SQLiteException se) {
				result.nStatus = 4;
				LOG.error("Error in ContactsPhoneNumber query", se);
				return result;
			}		
		}

		@Override
		public ContactsQueryResult GetTopPhoneNumbersByNumberOfMessages(int typeBitmask, DenaliLocation poi,
				DenaliTimeWindow window, int resultLimit) {
			
			LOG.debug("GetTopPhoneNumbersByNumberOfMessages()");
			ContactsQueryResult result = new ContactsQueryResult();
			result.nTimeStamp = _dbAdapter.getComponentTimestamp(componentName);
			result.nConfidence = (result.nTimeStamp != -1) ? 1:0;
			result.nStatus = 1;
			result.setResultCount(0);
			
			// filter all SMS type bitmasks
			typeBitmask &= 0x18;
			String queryString = null;
			if (typeBitmask != 0)
				queryString = QueryBuilder.buildQuery(_dbAdapter, "number", typeBitmask, poi, window, resultLimit);
			if (queryString == null) {	
				result.nStatus = 3;
				LOG.error("Query string could not be built.");
				return result;
			}
			LOG.debug("Running query: " + queryString);
	
			try (Cursor cur = _dbAdapter._database.rawQuery(queryString, null)) {
				
				result.nStatus = 0;
				if (cur.moveToFirst()) {
					int count = cur.getCount();
					if (resultLimit != -1)
						count = Math.min(count, resultLimit);	// throw out results
					result.setResultCount(count);
					for (int i = 0; i < count; i++) {
						result.results[i].nContactId = cur.getLong(0);
						result.results[i].lookupKey = new String(cur.getString(1));
						result.results[i].phoneNumber = new String(cur.getString(2));
						result.results[i].nNumInteractions = cur.getInt(3);
						cur.moveToNext();
					}
		 		}
				return result;
			} catch (SQLiteException se) {
				result.nStatus = 4;
				LOG.error("Error in phone number query", se);
				return result;
			}		
		
		}

		@Override
		public ContactsQueryResult GetTopPhoneNumbersByNumberOfInteractions(DenaliLocation poi,
				DenaliTimeWindow window, int resultLimit) {
			LOG.debug("GetTopPhoneNumbersByNumberOfInteractions()");
			ContactsQueryResult result = new ContactsQueryResult();
			result.nTimeStamp = _dbAdapter.getComponentTimestamp(componentName);
			result.nConfidence = (result.nTimeStamp != -1) ? 1:0;
			result.nStatus = 1;
			result.setResultCount(0);

			String queryString = QueryBuilder.buildQuery(_dbAdapter, "number", 0, poi, window, resultLimit);
			if (queryString == null) {
				result.nStatus = 3;
				LOG.error("Query string could not be built.");
				return result;
			}
			LOG.debug("Running query: " + queryString);
	
			try (Cursor cur = _dbAdapter._database.rawQuery(queryString, null)) {
				
				result.nStatus = 0;
				if (cur.moveToFirst()) {
					int count = cur.getCount();
					if (resultLimit != -1)
						count = Math.min(count, resultLimit);	// throw out results
					result.setResultCount(count);
					for (int i = 0; i < count; i++) {
						result.results[i].nContactId = cur.getLong(0);
						result.results[i].lookupKey = new String(cur.getString(1));
						result.results[i].phoneNumber = new String(cur.getString(2));
						result.results[i].nNumInteractions = cur.getInt(3);
						cur.moveToNext();
					}
		 		}
				return result;
			} catch (SQLiteException se) {
				result.nStatus = 4;
				LOG.error("Error in ContactsPhoneNumber Query", se);
				return result;
			}		
		}
	}

	/**
	 * Turns the filter arguments into one SELECT over ContactsInteractionsTable that counts
	 * interactions per group.
	 */
	private static final class QueryBuilder {
		/**
		 * The fourth column is the per-group interaction count that "4 DESC" sorts on and the
		 * services read with getInt(3).
		 */
		private static String[] columns = { "contactId", "lookupKey", "number", "COUNT(*)" };
		
		/**
		 * Returns null only when a specific POI cannot be mapped to a cluster; callers report that
		 * as status 3.
		 */
		public static String buildQuery(DenaliDBAdapter dba, String criterion, int typeBitmask,
				DenaliLocation poi, DenaliTimeWindow window, int resultLimit) throws IllegalArgumentException {
			String queryString = null;
			
			/*
			 * Before we can build the query we have to retrieve the POI's clusterId
			 */
			int nClusterId = -1;	// un-initialized cluster id. All
			// AnyPOI leaves nClusterId at -1, which turns off the join and the location filter
			// below.
			if (!poi.equals(DenaliContextEngineServiceConstants.AnyPOI)) {
				nClusterId = CommonUtils.POIToClusterId(dba, poi);	// convert the POI to cluster id
				if (nClusterId < 0) {
					LOG.warn("POI not found!");
					return queryString;
				}
			}
			
			// For a known cluster, the durations table joins in as vd so interactions can be
			// matched against its stays.
			StringBuffer tablesBuffer = new StringBuffer("ContactsInteractionsTable");
			if (nClusterId >= 0)
				tablesBuffer.append(",VUInferenceEngineDurations vd");
			// Rows whose grouping column is not greater than 0 are left out; criterion names both
			// this filter and the GROUP BY column.
			StringBuffer whereBuffer = new StringBuffer("(" + criterion + ">0)");
			
			// The leading "0" lets every type term start with OR; mask 5 gives "(contactId>0) AND
			// (0 OR type=1 OR type=4)".
			if (typeBitmask > 0) {
				// setup type bitmask restrictions
				whereBuffer.append(" AND (0");
				// call sub-type bitmask restrictions
				if ((typeBitmask & 1) != 0)
					whereBuffer.append(" OR type=1");
				if ((typeBitmask & 2) != 0)
					whereBuffer.append(" OR type=2");
				if ((typeBitmask & 4) != 0)
					whereBuffer.append(" OR type=4");
				// message sub-type bitmask restrictions
				if ((typeBitmask & 8) != 0)
					whereBuffer.append(" OR type=8");
				if ((typeBitmask & 0x10) != 0)
					whereBuffer.append(" OR type=16");
				whereBuffer.append(")");
			}
			
			// Keeps only interactions whose timestamp lies inside a stay recorded for this
			// cluster.
			if (nClusterId >= 0) {
				/* we only pick interactions whose timestamp falls within
				 * a duration spent at the cluster */
				whereBuffer.append(" AND (timestamp>=vd.startTime");
				whereBuffer.append(" AND timestamp<=vd.endTime");
				whereBuffer.append(" AND vd.clusterId=" + nClusterId);
				whereBuffer.append(")");
			}
			
			// The window is converted into two second values that fill nWindowSeconds, and
			// normalizedTime must fall in that range.
			if (!window.equals(DenaliContextEngineServiceConstants.AnyTimeWindow)) {
				long [] nWindowSeconds = new long[2];
				 CommonUtils.DenaliTimeWindowToSeconds(window, nWindowSeconds);
				whereBuffer.append(" AND (" + CommonUtils.GetQueryStringDBIsInRange("normalizedTime", nWindowSeconds) + ")"); 
			}
			
			// A resultLimit of 0 or -1 gives a null limit, so the SQL has no LIMIT clause.
			String limitString = (resultLimit > 0) ? Integer.toString(resultLimit) : null;
			String orderby = "4 DESC";	// order by the number of interactions
		
			// Arguments are distinct=false, tables, columns, where, groupBy=criterion,
			// having=null, orderBy and limit, giving for example "SELECT contactId, lookupKey,
			// number, COUNT(*) FROM ContactsInteractionsTable WHERE (contactId>0) GROUP BY
			// contactId ORDER BY 4 DESC LIMIT 10".
			queryString = SQLiteQueryBuilder.buildQueryString(
					false, tablesBuffer.toString(),
					columns, whereBuffer.toString(), 
					criterion, null, orderby, limitString);								
			
			return queryString;
		}
	}

}
