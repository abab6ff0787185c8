package com.bramevel.kouponsdk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The calls of the Koupon SDK. Each builds a signed KMRequest for the offers server or the
 * app-event server; the caller sends it with sendRequestAsync.
 */
public interface IKoupon {
    void initWithAuthKey(String aSecret, String aKey);

    KMRequest createConsumerIdentity(JSONObject consumerData, JSONObject optionalData);

    KMRequest updateConsumerData(JSONObject consumerData, JSONObject optionalData);

    KMRequest getConsumerData(JSONObject optionalData);

    KMRequest getConsumerOfferList(JSONObject offerFilterDictionary, JSONObject optionalData);

    KMRequest getConsumerOffer(String offerId, JSONObject optionalData);

    KMRequest updateConsumerState(String aState, String anOffer, JSONObject optionalData);

    KMRequest addOfferToConsumer(String anOffer, JSONObject optionalData);

    KMRequest addMultipleOffersToConsumer(JSONArray offerList, JSONObject optionalData);

    KMRequest registerDeviceToken(String deviceToken, JSONObject optionalData);

    KMRequest generatePassbookOffer(String offerId, JSONObject optionalData);

    KMRequest reportGeofenceEvent(String fenceEvent, String fenceName, String fenceId, String dwellTime, JSONObject optionalData);

    KMRequest reportAppEvent(String eventType, JSONObject eventData);
}
