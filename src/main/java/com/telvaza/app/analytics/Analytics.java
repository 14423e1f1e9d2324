/*
 * Forwards app events to Firebase Analytics through static methods that share one
 * FirebaseAnalytics instance. setup must run first: it fetches the instance once, and later calls
 * keep it. setAnalyticsCollectionEnabled and logEventCustom return quietly while the instance is
 * missing, but the methods that build Bundles call it directly. Each of those copies its arguments
 * under fixed keys, using putString, putLong or putDouble by argument type. It then logs under a
 * Firebase event constant or a literal name, while logEventCustom builds its Bundle from JSON
 * whose string values may carry numeric type markers.
 */
package com.telvaza.app.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {
    /**
     * Null until setup runs; every method in the class reads this one field.
     */
    private static FirebaseAnalytics firebaseAnalytics = null;

    /**
     * Only the first call sets the field; later calls, even with another activity, keep the
     * existing instance.
     */
    public static void setup(Activity activity) {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }
    }
    public static void setAnalyticsCollectionEnabled(boolean enabled) {
        // Calls made before setup are dropped instead of failing.
        if (firebaseAnalytics == null) {
            return;
        }
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * Uses the Crashlytics singleton directly, so unlike the analytics calls it does not depend on
     * setup.
     */
    public static void setCrashlyticsCollectionEnabled(boolean enabled) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }

    public static void setCurrentScreen(Activity activity, String screenName) {
    }

    /**
     * extra must be a JSON object. Each value is read with getString, which turns JSON numbers and
     * booleans into strings, so only the markers below decide the stored type.
     */
    public static void logEventCustom(String eventName, String extra) {
        if (firebaseAnalytics == null) {
            return;
        }

        Bundle param = new Bundle();
        try {
            JSONObject extraJson = new JSONObject(extra);
            // keys() returns an untyped Iterator, hence the cast of each key to String.
            Iterator keys = extraJson.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                String value = extraJson.getString(key);
                // "<INT>" / "<DEC>" prefixed values are stored as numbers
                if (value.contains("<INT>")) {
                    // contains finds the marker anywhere, but substring(5) removes exactly the
                    // first five characters, so the marker must lead: "<INT>42" is stored as the
                    // int 42.
                    int valueInt = Integer.parseInt(value.substring(5));
                    param.putInt(key, valueInt);
                }else if (value.contains("<DEC>")) {
                    // Decimals follow the same five-character rule: "<DEC>1.5" becomes the double
                    // 1.5, and "<DEC>3" becomes 3.0.
                    double valueInt = Double.parseDouble(value.substring(5));
                    param.putDouble(key, valueInt);
                } else {
                    // Values without a marker, such as "red", or a JSON number 7 read back as "7",
                    // are stored as strings.
                    param.putString(key, value);
                }
            }

        } catch (JSONException e) {
            // Malformed JSON abandons the whole event: nothing is logged, not even keys converted
            // before the error.
            e.printStackTrace();
            return;
        }
        // Logged only after every key is converted, under the caller's event name unchanged.
        firebaseAnalytics.logEvent(eventName, param);
    }

    /**
     * This and the other Bundle-building methods below require setup to have run, because with no
     * null check an unset instance throws NullPointerException. A null Bundle logs the event with
     * no parameters.
     */
    public static void logEventAddPaymentInfo() {
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, null);
    }

    /**
     * Logged under the literal name "add_to_wishlist"; quantity is stored as a long, and price and
     * value as doubles.
     */
    public static void logEventAddToWishList(String item_id, String item_name, String item_category, long quantity, double price, double value, String currency, String flight_number) {
        Bundle param = new Bundle();
        param.putString("item_id",item_id);
        param.putString("item_name",item_name);
        param.putString("item_category",item_category);
        param.putLong("quantity",quantity);
        param.putDouble("price",price);
        param.putDouble("value",value);
        param.putString("currency",currency);
        firebaseAnalytics.logEvent("add_to_wishlist", param);
    }
    /**
     * Login and sign-up both carry a single "method" string.
     */
    public static void logEventLogin(String method) {
        Bundle param = new Bundle();
        param.putString("method",method);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, param);
    }

    public static void logEventSignUp(String method) {
        Bundle param = new Bundle();
        param.putString("method",method);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, param);
    }

    /**
     * Search stores the three counts as longs and everything else, dates included, as strings
     * exactly as given.
     */
    public static void logEventSearch(String search_term,
                                    long number_of_nights,long number_of_rooms,long number_of_passengers,
                                    String origin,String destination,String start_date,String end_date,
                                    String travel_class
    ) {
        Bundle param = new Bundle();
        param.putString("search_term",search_term);
        param.putLong("number_of_nights",number_of_nights);
        param.putLong("number_of_rooms",number_of_rooms);
        param.putLong("number_of_passengers",number_of_passengers);
        param.putString("origin",origin);
        param.putString("destination",destination);
        param.putString("start_date",start_date);
        param.putString("end_date",end_date);
        param.putString("travel_class",travel_class);
        firebaseAnalytics.logEvent("search", param);
    }
    /**
     * Only the category is sent with the literal "view_item_list".
     */
    public static void logEventViewItemList(String item_category
    ) {
        Bundle param = new Bundle();
        param.putString("item_category",item_category);
        firebaseAnalytics.logEvent("view_item_list", param);
    }
    /**
     * Sends the literal "app_open" with no parameters.
     */
    public static void logEventAddOpen() {
        firebaseAnalytics.logEvent("app_open",null);
    }

    /**
     * Share carries content type, item id and method, all as strings.
     */
    public static void logEventShare(String content_type, String item_id, String method) {
        Bundle param = new Bundle();
        param.putString("content_type",content_type);
        param.putString("item_id",item_id);
        param.putString("method",method);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, param);
    }

    /**
     * Tutorial begin and complete both send no parameters.
     */
    public static void logEventTutorialBegin() {
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, null);
    }

    public static void logEventTutorialComplete() {
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, null);
    }

    /**
     * Checkout repeats the search counts, route, dates and travel class, and adds value as a
     * double plus currency and transaction id.
     */
    public static void logEventBeginCheckout(double value, String currency, String transaction_id,
                                             long number_of_nights,long number_of_rooms,long number_of_passengers,
                                             String origin,String destination,String start_date,String end_date,
                                             String travel_class
    ) {
        Bundle param = new Bundle();
        param.putDouble("value",value);
        param.putString("currency",currency);
        param.putString("transaction_id",transaction_id);
        param.putLong("number_of_nights",number_of_nights);
        param.putLong("number_of_rooms",number_of_rooms);
        param.putLong("number_of_passengers",number_of_passengers);
        param.putString("origin",origin);
        param.putString("destination",destination);
        param.putString("start_date",start_date);
        param.putString("end_date",end_date);
        param.putString("travel_class",travel_class);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, param);
    }

    /**
     * Adding to and removing from the cart build identical Bundles; only the event constant
     * differs.
     */
    public static void logEventAddToCart(String item_id, String item_name, String item_category,
                                         long quantity, double price, double value, String currency,
                                         String origin, String flight_number, String destination, String start_date, String end_date
    ) {
        Bundle param = new Bundle();
        param.putString("item_id",item_id);
        param.putString("item_name",item_name);
        param.putString("item_category",item_category);
        param.putLong("quantity",quantity);
        param.putDouble("price",price);
        param.putDouble("value",value);
        param.putString("currency",currency);
        param.putString("origin",origin);
        param.putString("destination",destination);
        param.putString("start_date",start_date);
        param.putString("end_date",end_date);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, param);
    }

    public static void logEventRemoveFromCart(String item_id, String item_name, String item_category,
                                              long quantity, double price, double value, String currency,
                                              String origin, String flight_number, String destination, String start_date, String end_date
    ) {
        Bundle param = new Bundle();
        param.putString("item_id",item_id);
        param.putString("item_name",item_name);
        param.putString("item_category",item_category);
        param.putLong("quantity",quantity);
        param.putDouble("price",price);
        param.putDouble("value",value);
        param.putString("currency",currency);
        param.putString("origin",origin);
        param.putString("destination",destination);
        param.putString("start_date",start_date);
        param.putString("end_date",end_date);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.REMOVE_FROM_CART, param);
    }

    /**
     * View item sends the largest set: item fields, flight number, three longs for nights, rooms
     * and passengers, and the route, dates and travel class.
     */
    public static void logEventViewItem(String item_id, String item_name, String item_category,
                                        long quantity, double price, double value, String currency,
                                        String unused, String flight_number, long number_of_nights, long number_of_rooms,
                                        long number_of_passengers, String origin, String destination,
                                        String start_date, String end_date, String travel_class) {
        Bundle param = new Bundle();
        param.putString("item_id",item_id);
        param.putString("item_name",item_name);
        param.putString("item_category",item_category);
        param.putLong("quantity",quantity);
        param.putDouble("price",price);
        param.putDouble("value",value);
        param.putString("currency",currency);
        param.putString("flight_number",flight_number);
        param.putLong("number_of_nights",number_of_nights);
        param.putLong("number_of_rooms",number_of_rooms);
        param.putLong("number_of_passengers",number_of_passengers);
        param.putString("origin",origin);
        param.putString("destination",destination);
        param.putString("start_date",start_date);
        param.putString("end_date",end_date);
        param.putString("travel_class",travel_class);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, param);
    }

    public static void logEventPresentOffer(String item_id, String item_name, String item_category, long quantity, double price, double value, String currency, String promotion
    ) {
    }

    /**
     * Only the search term is sent.
     */
    public static void logEventViewSearchResults(String search_term) {
        Bundle param = new Bundle();
        param.putString("search_term",search_term);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_SEARCH_RESULTS, param);
    }

    /**
     * Content type and item id are sent as strings.
     */
    public static void logEventSelectContent(String content_type, String item_id) {
        Bundle param = new Bundle();
        param.putString("content_type",content_type);
        param.putString("item_id",item_id);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);
    }

    public static void logEventPurchaseRefund(double value, String currency, String transaction_id
    ) {
    }

    public static void logEventEcommercePurchase(double value,
                                                 String currency,
                                                 String transaction_id,
                                                 double tax,
                                                 double shipping,
                                                 String coupon,
                                                 String origin,
                                                 long number_of_nights,
                                                 long number_of_rooms,
                                                 long number_of_passengers,
                                                 String start_date,
                                                 String end_date,
                                                 String destination,
                                                 String travel_class,
                                                 String flight_number
                                                 ) {
    }

    public static void logEventCheckoutProgress(long checkout_step, String checkout_option) {
    }

    /**
     * Value is stored as a double and currency as a string, matching the other value-and-currency
     * events.
     */
    public static void logEventGenerateLead(
            double value, String currency
    ) {
        Bundle param = new Bundle();
        param.putDouble("value",value);
        param.putString("currency",currency);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.GENERATE_LEAD, param);
    }

    public static void logEventSetCheckoutOption(long checkout_step, String checkout_option) {
    }

    /**
     * Level and score are stored as longs and character as a string, here and in
     * logEventPostScore.
     */
    public static void logEventLevelUp(long level, String character) {
        Bundle param = new Bundle();
        param.putLong("level",level);
        param.putString("character",character);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, param);
    }

    public static void logEventJoinGroup(String group_id) {
        Bundle param = new Bundle();
        param.putString("group_id",group_id);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.JOIN_GROUP, param);
    }

    public static void logEventPostScore(long score, long level, String character) {
        Bundle param = new Bundle();
        param.putLong("score",score);
        param.putLong("level",level);
        param.putString("character",character);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.POST_SCORE, param);
    }

    /**
     * Virtual currency amounts go under "value" as longs, so a fractional amount cannot be sent;
     * earning uses the same keys without item_name.
     */
    public static void logEventSpendVirtualCurrency(String item_name, long value, String virtual_currency_name) {
        Bundle param = new Bundle();
        param.putString("item_name",item_name);
        param.putString("virtual_currency_name",virtual_currency_name);
        param.putLong("value",value);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, param);
    }

    public static void logEventEarnVirtualCurrency(long value, String virtual_currency_name) {
        Bundle param = new Bundle();
        param.putString("virtual_currency_name",virtual_currency_name);
        param.putLong("value",value);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, param);
    }

    /**
     * Level start and end both key the level by "level_name"; end adds success as a long rather
     * than a boolean.
     */
    public static void logEventLevelStart(String level_name) {
        Bundle param = new Bundle();
        param.putString("level_name",level_name);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, param);
    }

    public static void logEventLevelEnd(String level_name, long success) {
        Bundle param = new Bundle();
        param.putString("level_name",level_name);
        param.putLong("success",success);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_END, param);
    }

    /**
     * Only the achievement id is sent.
     */
    public static void logEventUnlockAchievement(String achievement_id) {
        Bundle param = new Bundle();
        param.putString("achievement_id",achievement_id);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, param);
    }

    /**
     * Campaign attribution fields are all strings, logged under the literal "campaign_details".
     */
    public static void logEventCampaignDetails(
            String source,
            String medium,
            String campaign,
            String term,
            String content,
            String aclid,
            String cp1
    ) {
        Bundle param = new Bundle();
        param.putString("source",source);
        param.putString("medium",medium);
        param.putString("campaign",campaign);
        param.putString("term",term);
        param.putString("content",content);
        param.putString("aclid",aclid);
        param.putString("cp1",cp1);

        firebaseAnalytics.logEvent("campaign_details", param);
    }
}
