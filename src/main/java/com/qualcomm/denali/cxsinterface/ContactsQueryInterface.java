package com.qualcomm.denali.cxsinterface;

/**
 * Queries for the contacts the user interacts with most, each contact once. The type bitmask
 * selects incoming (1), outgoing (2) and missed (4) calls, and received (8) and sent (16) messages.
 */
public interface ContactsQueryInterface {
	ContactsQueryResult GetTopContactsByNumberOfCalls(int typeBitmask, DenaliLocation poi,
			DenaliTimeWindow window, int resultLimit);

	ContactsQueryResult GetTopContactsByNumberOfMessages(int typeBitmask, DenaliLocation poi,
			DenaliTimeWindow window, int resultLimit);

	ContactsQueryResult GetTopContactsByNumberOfInteractions(DenaliLocation poi,
			DenaliTimeWindow window, int resultLimit);
}
