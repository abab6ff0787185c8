/*
 * Turns a JSON array of offers into coupon objects, and holds each coupon's fields as a
 * Serializable value so a coupon can travel in an Intent extra. parseCouponModel walks the array
 * and sends each entry down one of three paths: the category filter, an adult offer found by its
 * channel code, or a full offer. It appends the results to a list field on the parsing instance.
 * fillModel builds each full offer key by key, and setNativeAd derives hasStrapAd from the ad's
 * URL; the rest are plain accessors.
 */
package coupons;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class couponModel implements Serializable {

	private String UPC = "";
	private String barcodeString = "";
	private String barcodeSymbology = "";
	private String barcodeType = "";
	private String channel = "";
	/**
	 * Ids and counters start at 0 and strings start empty, so any key that is never read leaves an
	 * empty string or zero here rather than null.
	 */
	private long clientid = 0;
	private String companyImage = "";
	private String doneMessage = "";
	private String errorMsg = "";
	private String featured = "";
	private boolean geoFence = false;
	private boolean is_active = false;
	private boolean is_multi = false;
	/**
	 * parseCouponModel sets this true for channel-code offers, and fillModel copies the parsing
	 * instance's value onto each full offer it builds.
	 */
	public boolean is_Adult = false;
	/**
	 * Filled only for adult offers, from the offer's "channel_code" key.
	 */
	public String channelCode = "";
	
	/**
	 * Only adult offers fill this pair, from "adult_headline" and "adult_subheadline"; full offers
	 * leave both empty.
	 */
	private String headline = "";
	private String subHeadLine = "";
	
	private String offer = "";
	private String offerDisclaimer = "";
	private String offerEnd = "";
	private long offerId = 0;
	private String offerInstructions = "";
	private String offerName = "";
	private String offerPublished = "";
	private String offerStart = "";
	private String offerSubtitle = "";
	private String offerTitle = "";
	private String offerType = "";
	private String primaryImage = "";
	private String printImage = "";
	private long priority = 0;
	private String secondaryImage = "";
	private String tags = "";
	/**
	 * Minutes the redeem screen counts down, read from the offer's "timer" key.
	 */
	private long timer = 0;
	private long totalOffersPurchased = 0;
	private long totalOffersRemaining = 0;
	private String validDateDescription = "";
	
	/**
	 * Stays null unless the offer JSON carries a non-null "nativeAd" and fillModel gets that far.
	 * JSONObject is not Serializable, so the ad stays behind when the coupon travels in an Intent.
	 */
	public transient JSONObject nativeAd;
	/**
	 * Filled only when fillModel gets past the "cpg" lookup; otherwise it stays empty.
	 */
	public String offerStyle = ""; 
	
	/**
	 * setNativeAd sets this to true when the ad's externalURL contains "strap"; nothing in this
	 * class sets it back to false.
	 */
	public boolean hasStrapAd = false; 
		
	/**
	 * Results pile up here across calls: parsing twice with the same instance appends the second
	 * batch after the first, and each call returns this same list object.
	 */
	private ArrayList<couponModel> couponModelList = new ArrayList<couponModel>();
	/**
	 * Each entry is re-parsed from its string form, so entries may be JSON objects or JSON-encoded
	 * strings. With a non-empty category and a "tags" key, an entry is kept only when its tags
	 * text contains the category as a case-sensitive substring; for example, category "Dairy"
	 * keeps tags "Dairy,Frozen". Entries without tags skip the filter and go through the
	 * channel-code path or the full-offer path. A JSONException drops only that one entry.
	 */
	public ArrayList<couponModel> parseCouponModel(JSONArray Offers,String CategoryName){
				
		for (int i=0; i <= Offers.length()-1 ; i++) {
			try {
					JSONObject Offer = new JSONObject(Offers.getString(i));
					if(null != CategoryName && CategoryName != "" && Offer.has("tags") && null != Offer.getString("tags")){
						String tag = Offer.getString("tags");
						if(tag.indexOf(CategoryName) > -1){
							couponModel coupon = this.fillModel(Offer);
							Log.i("getOfferTitle", coupon.getOfferTitle());
							couponModelList.add(coupon);
						}
					} else if(Offer.has("channel_code")) {
						// Adult offer, identified by its channel code
						couponModel adultcoupon = new couponModel();
						adultcoupon.setIs_Adult(true);
						String headLine = Offer.getString("adult_headline");
						adultcoupon.setHeadline(headLine);
						String subHeadLine = Offer.getString("adult_subheadline");
						adultcoupon.setSubHeadLine(subHeadLine);
						String adult_ImageUrl = Offer.getString("adult_image");
						adultcoupon.setPrimaryImage(adult_ImageUrl);
						
						String channelCode = Offer.getString("channel_code");
						adultcoupon.setChannelCode(channelCode);

						couponModelList.add(adultcoupon);
					} else {
							// A full offer is added even when fillModel stopped early, so it may
							// carry only the fields read before the first missing key.
							couponModel coupon = this.fillModel(Offer);
							Log.i("getOfferTitle", coupon.getOfferTitle());
							couponModelList.add(coupon);
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return couponModelList;
	}

	/**
	 * Reads keys in a fixed order into a fresh coupon. The first missing or mistyped key throws,
	 * the remaining setters are skipped, and the partly filled coupon is still returned.
	 * Reordering these lines changes which fields survive a missing key.
	 */
	private couponModel fillModel(JSONObject Offer){
		couponModel coupon  = new couponModel(); 
		try {
			coupon.setOfferTitle(Offer.getString("offerTitle"));
			coupon.setOfferSubtitle(Offer.getString("offerSubtitle"));
			coupon.setPrimaryImage(Offer.getString("primaryImage"));
			coupon.setCompanyImage(Offer.getString("companyImage"));
            coupon.setTimer(Offer.getLong("timer"));
            coupon.setOfferId(Offer.getLong("offerId"));
            coupon.setClientid(Offer.getLong("clientid"));
            coupon.setValidDateDescription(Offer.getString("validDateDescription"));
            coupon.setOfferDisclaimer(Offer.getString("offerDisclaimer"));
            coupon.setIs_multi(Offer.getBoolean("is_multi"));
            coupon.setOfferType(Offer.getString("offerType"));
            coupon.setBarcodeString(Offer.getString("barcodeString"));
            coupon.setUPC(Offer.getString("UPC"));
			coupon.setOfferStart(Offer.getString("offerStart"));
			// Throws when the offer has no "cpg" object
			Offer.getJSONObject("cpg");
			// Copies the flag of the instance doing the parsing, not a value from the offer JSON.
			// This line and the two steps after it run only when "cpg" is present.
			coupon.setIs_Adult(is_Adult);
			coupon.setOfferStyle(Offer.getString("offerStyle"));
			// isNull is true both for an absent key and for a JSON null, so either case leaves
			// nativeAd null.
			if (Offer.isNull("nativeAd") == false){
				coupon.setNativeAd(Offer.getJSONObject("nativeAd"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return coupon;
	}

	public void setUPC(String uPC) {
		UPC = uPC;
	}

	public void setBarcodeString(String barcodeString) {
		this.barcodeString = barcodeString;
	}

	public void setBarcodeSymbology(String barcodeSymbology) {
		this.barcodeSymbology = barcodeSymbology;
	}

	public void setBarcodeType(String barcodeType) {
		this.barcodeType = barcodeType;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setClientid(long clientid) {
		this.clientid = clientid;
	}

	public void setCompanyImage(String companyImage) {
		this.companyImage = companyImage;
	}

	public void setDoneMessage(String doneMessage) {
		this.doneMessage = doneMessage;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setFeatured(String featured) {
		this.featured = featured;
	}

	public void setGeoFence(boolean geoFence) {
		this.geoFence = geoFence;
	}

	public void setIs_active(boolean is_active) {
		this.is_active = is_active;
	}

	public void setIs_multi(boolean is_multi) {
		this.is_multi = is_multi;
	}

	public void setOffer(String offer) {
		this.offer = offer;
	}

	public void setOfferDisclaimer(String offerDisclaimer) {
		this.offerDisclaimer = offerDisclaimer;
	}

	public void setOfferEnd(String offerEnd) {
		this.offerEnd = offerEnd;
	}

	public void setOfferId(long offerId) {
		this.offerId = offerId;
	}

	public void setOfferInstructions(String offerInstructions) {
		this.offerInstructions = offerInstructions;
	}

	public void setOfferName(String offerName) {
		this.offerName = offerName;
	}

	public void setOfferPublished(String offerPublished) {
		this.offerPublished = offerPublished;
	}

	public void setOfferStart(String offerStart) {
		this.offerStart = offerStart;
	}

	public void setOfferSubtitle(String offerSubtitle) {
		this.offerSubtitle = offerSubtitle;
	}

	public void setOfferTitle(String offerTitle) {
		this.offerTitle = offerTitle;
	}

	public void setOfferType(String offerType) {
		this.offerType = offerType;
	}

	public void setPrimaryImage(String primaryImage) {
		this.primaryImage = primaryImage;
	}

	public void setPrintImage(String printImage) {
		this.printImage = printImage;
	}

	public void setPriority(long priority) {
		this.priority = priority;
	}

	public void setSecondaryImage(String secondaryImage) {
		this.secondaryImage = secondaryImage;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setTimer(long timer) {
		this.timer = timer;
	}

	public void setTotalOffersPurchased(long totalOffersPurchased) {
		this.totalOffersPurchased = totalOffersPurchased;
	}

	public void setTotalOffersRemaining(long totalOffersRemaining) {
		this.totalOffersRemaining = totalOffersRemaining;
	}

	public void setValidDateDescription(String validDateDescription) {
		this.validDateDescription = validDateDescription;
	}

	/**
	 * The redeem screen loads this value as an image path into its barcode view.
	 */
	public String getUPC() {
		return UPC;
	}

	public String getBarcodeString() {
		return barcodeString;
	}

	public String getBarcodeSymbology() {
		return barcodeSymbology;
	}

	public String getBarcodeType() {
		return barcodeType;
	}

	public String getChannel() {
		return channel;
	}

	public long getClientid() {
		return clientid;
	}

	public String getCompanyImage() {
		return companyImage;
	}

	public String getDoneMessage() {
		return doneMessage;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public String getFeatured() {
		return featured;
	}

	public boolean getGeoFence() {
		return geoFence;
	}

	public boolean getIs_active() {
		return is_active;
	}

	/**
	 * When true, the redeem screen's button finishes the coupon without a confirmation dialog.
	 */
	public boolean getIs_multi() {
		return is_multi;
	}

	public String getOffer() {
		return offer;
	}

	public String getOfferDisclaimer() {
		return offerDisclaimer;
	}

	public String getOfferEnd() {
		return offerEnd;
	}

	public long getOfferId() {
		return offerId;
	}

	public String getOfferInstructions() {
		return offerInstructions;
	}

	public String getOfferName() {
		return offerName;
	}

	public String getOfferPublished() {
		return offerPublished;
	}

	public String getOfferStart() {
		return offerStart;
	}

	public String getOfferSubtitle() {
		return offerSubtitle;
	}

	public String getOfferTitle() {
		return offerTitle;
	}

	public String getOfferType() {
		return offerType;
	}

	public String getPrimaryImage() {
		return primaryImage;
	}

	public String getPrintImage() {
		return printImage;
	}

	public long getPriority() {
		return priority;
	}

	public String getSecondaryImage() {
		return secondaryImage;
	}

	public String getTags() {
		return tags;
	}

	/**
	 * A value of 0 or less makes the redeem screen hide its countdown panel.
	 */
	public long getTimer() {
		return timer;
	}

	public long getTotalOffersPurchased() {
		return totalOffersPurchased;
	}

	public long getTotalOffersRemaining() {
		return totalOffersRemaining;
	}

	public String getValidDateDescription() {
		return validDateDescription;
	}
	public boolean getIs_Adult() {
		return is_Adult;
	}
	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getSubHeadLine() {
		return subHeadLine;
	}

	public void setSubHeadLine(String subHeadLine) {
		this.subHeadLine = subHeadLine;
	}
	   public void setIs_Adult(boolean is_Adult) {
			this.is_Adult = is_Adult;
	   }
	/**
	 * Empty for every coupon except adult offers.
	 */
	public String getChannelCode() {
		return channelCode;
	}

	public void setChannelCode(String channelCode) {
		this.channelCode = channelCode;
	}
	public String getOfferStyle() {
		return offerStyle;
		
	}
	public void setOfferStyle(String offerStyle) {
		this.offerStyle = offerStyle;
	}
	/**
	 * Returns null for adult offers, because they never go through fillModel.
	 */
	public JSONObject getNativeAd() {
		return nativeAd;
	}

	/**
	 * The ad is stored first, so it is kept even when "externalURL" is missing. That JSONException
	 * is caught, and hasStrapAd keeps its earlier value. The argument must be non-null because
	 * getString is called on it; fillModel passes only non-null ads.
	 */
	public void setNativeAd(JSONObject nativeAd) {
		
		this.nativeAd = nativeAd;
		
		try {
			if(nativeAd.getString("externalURL").contains("strap")){
				hasStrapAd = true;
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
