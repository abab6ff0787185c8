package com.qualcomm.denali.cxsinterface;

/**
 * Queries for the phone numbers the user interacts with most, each number once; the type bitmask
 * is the one of ContactsQueryInterface.
 */
public interface PhoneNumbersQueryInterface {
	ContactsQueryResult GetTopPhoneNumbersByNumberOfCalls(int typeBitmask, DenaliLocation poi,
			DenaliTimeWindow window, int resultLimit);

	ContactsQueryResult GetTopPhoneNumbersByNumberOfMessages(int typeBitmask, DenaliLocation poi,
			DenaliTimeWindow window, int resultLimit);

	ContactsQueryResult GetTopPhoneNumbersByNumberOfInteractions(DenaliLocation poi,
			DenaliTimeWindow window, int resultLimit);
}
