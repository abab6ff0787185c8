package com.qualcomm.denali.cxsinterface;

/**
 * Result of a contacts or phone numbers query: the computing component's timestamp (seconds, -1
 * when it never computed), the confidence, the status (0 done, 1 not run, 3 no query for these
 * arguments, 4 database error) and the results, most interactions first.
 */
public class ContactsQueryResult {
	public long nTimeStamp;
	public int nConfidence;
	public int nStatus;
	public ContactResult[] results = new ContactResult[0];

	public void setResultCount(int count) {
		results = new ContactResult[count];
		for (int i = 0; i < count; i++)
			results[i] = new ContactResult();
	}

	public static class ContactResult {
		public long nContactId;
		public String lookupKey;
		public String phoneNumber;
		public int nNumInteractions;
	}
}
