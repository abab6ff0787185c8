/*
 * Collects recent calls and text messages into rows, attaches each number's contact, and then
 * replaces the interactions table with those rows in one transaction. Run() reads the call log and
 * the message store through one helper. The helper maps each provider type to a query bit and
 * works out the second of the local day. findContacts() then looks up each distinct number once.
 * An unreadable provider or a SecurityException makes Run() return false before the table is
 * touched. dbAdapter must be set before Run() is called.
 */
package com.qualcomm.denali.contextEngineService;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony.Sms;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Rewrites ContactsInteractionsTable from the calls and messages of the last
 * dataLoggerWindowSeconds, each with its number's contact, and stamps the contacts component.
 */
public class ContactsComputeTask extends DenaliContextEngineRecurringTask {
	// query bit of each call log type (incoming 1, outgoing 2, missed 3)
	private static final int[] CALL_TYPE_BITS = { 0, 1, 2, 4 };
	// query bit of each message type (inbox 1, sent 2)
	private static final int[] SMS_TYPE_BITS = { 0, 8, 16 };

	/**
	 * Set by the owner; Run() writes through its database and stamps the component through it.
	 */
	public DenaliDBAdapter dbAdapter;
	/**
	 * Length of the look-back window in seconds; 86400 makes Run() read the last day's calls and
	 * messages.
	 */
	public int dataLoggerWindowSeconds;

	private final ContactsPluginImpl _plugin;

	public ContactsComputeTask(ContactsPluginImpl plugin) {
		_plugin = plugin;
	}

	/**
	 * @return false when the call log, the messages or the contacts can't be read
	 */
	@Override
	public boolean Run() {
		long nowMS = System.currentTimeMillis();
		// The int window times 1000L is done in long, so a large window cannot overflow; 3600
		// gives nowMS minus 3600000.
		String[] since = { String.valueOf(nowMS - dataLoggerWindowSeconds * 1000L) };
		ContentResolver resolver = _plugin.context.getContentResolver();
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// The three steps run in order and || stops at the first failure, so messages are not read
		// and no contact is looked up once the call log fails.
		try {
			if (!readInteractions(resolver, CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER,
					CallLog.Calls.TYPE, CallLog.Calls.DATE, CALL_TYPE_BITS, since, rows)
					|| !readInteractions(resolver, Sms.CONTENT_URI, Sms.ADDRESS, Sms.TYPE,
							Sms.DATE, SMS_TYPE_BITS, since, rows)
					|| !findContacts(resolver, rows))
				return false;
		} catch (SecurityException se) {
			// A provider that refuses access throws here; the table keeps its previous rows.
			LOG.warn("Not allowed to read interactions: " + se.getMessage());
			return false;
		}

		SQLiteDatabase db = dbAdapter._database;
		// Drop, create and inserts share one transaction; an exception skips
		// setTransactionSuccessful, and endTransaction then rolls everything back, so readers
		// never see a half-filled table.
		db.beginTransaction();
		try {
			DBUtil.recreate(db, "ContactsInteractionsTable",
					DenaliContextEngineConstants.ContactsInteractionsTableSchema);
			for (ContentValues row : rows)
				db.insert("ContactsInteractionsTable", null, row);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		LOG.debug("Computed " + rows.size() + " interactions.");
		// Stamped only after the commit, in seconds, as DataLoggerInfoTable stores it.
		dbAdapter.updateComponentTimestamp(_plugin.componentName, nowMS / 1000);
		return true;
	}

	/**
	 * Appends one row per record dated at or after since to the shared rows list; returns false
	 * only when the provider gives no cursor.
	 */
	private static boolean readInteractions(ContentResolver resolver, Uri uri, String numberColumn,
			String typeColumn, String dateColumn, int[] typeBits, String[] since,
			List<ContentValues> rows) {
		Cursor cur = resolver.query(uri, new String[] { numberColumn, typeColumn, dateColumn },
				dateColumn + ">=?", since, null);
		if (cur == null) {
			LOG.warn("Can't read " + uri);
			return false;
		}
		Calendar calendar = Calendar.getInstance();
		while (cur.moveToNext()) {
			String number = cur.getString(0);
			int type = cur.getInt(1);
			// Skips records without a number and types outside the bits table. With the message
			// table (length 3), a sent message of type 2 becomes bit 16 and any other type is
			// dropped.
			if (TextUtils.isEmpty(number) || type < 1 || type >= typeBits.length)
				continue;
			ContentValues row = new ContentValues();
			row.put("number", number);
			row.put("type", typeBits[type]);
			row.put("timestamp", cur.getLong(2));
			// Uses the default time zone; 14:05:30 local gives 14*3600 + 5*60 + 30 = 50730.
			calendar.setTimeInMillis(cur.getLong(2));
			row.put("normalizedTime", calendar.get(Calendar.HOUR_OF_DAY) * 3600
					+ calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND));
			rows.add(row);
		}
		cur.close();
		return true;
	}

	/**
	 * Adds contactId and lookupKey to every row, querying the phone lookup once per distinct
	 * number. Returns false on a lookup without a cursor; Run() then writes nothing.
	 */
	private static boolean findContacts(ContentResolver resolver, List<ContentValues> rows) {
		HashMap<String, ContentValues> contacts = new HashMap<String, ContentValues>();
		for (ContentValues row : rows) {
			String number = row.getAsString("number");
			ContentValues contact = contacts.get(number);
			if (contact == null) {
				Cursor cur = resolver.query(
						Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
						new String[] { PhoneLookup._ID, PhoneLookup.LOOKUP_KEY }, null, null, null);
				if (cur == null) {
					LOG.warn("Can't read contacts.");
					return false;
				}
				contact = new ContentValues();
				// Only the first match counts when several contacts share a number; no match gives
				// contactId 0 and an empty key.
				if (cur.moveToFirst()) {
					contact.put("contactId", cur.getLong(0));
					contact.put("lookupKey", cur.getString(1));
				} else {
					contact.put("contactId", 0);
					contact.put("lookupKey", "");
				}
				cur.close();
				contacts.put(number, contact);
			}
			// Cached values are copied into each row, so repeated calls from one number reuse a
			// single lookup.
			row.putAll(contact);
		}
		return true;
	}
}
