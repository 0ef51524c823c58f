/*
 * Holds the state of one checkout: store, cart, email, shipping and payment choices, money totals
 * and extra keyed data. Its fields are mapped to JSON keys through Gson's @SerializedName, and the
 * object is passed between Android components as a Parcelable. Totals are kept as raw strings,
 * with the discount as a long, and are formatted on demand through PriceFormatHelper in the
 * checkout's currency. Whether the order may go ahead is judged against two ValidationSchema
 * objects: validationSchema drives the email, address, shipping, payment and data checks, and
 * clientValidationSchema drives only the consent checkbox. canCheckout and getErrorMessage run
 * these checks in the same order, so the first failing check picks the message shown.
 */
package com.elletor.android.consumer.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.elletor.android.R;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.model.ShippingAlternative;
import com.elletor.android.model.Store;
import com.elletor.android.util.TaxTypeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class Checkout implements Parcelable {

    @SerializedName("id")
    private String checkoutId;
    private String fingerprint;
    private String status;
    private Store store;
    private String email;
    @SerializedName("user_signed_in")
    private boolean userSignedIn;
    @SerializedName("validation_schema")
    private ValidationSchema validationSchema;
    @SerializedName("client_validation_schema")
    private ValidationSchema clientValidationSchema;
    @SerializedName("shipping_method_id")
    private String shippingMethodId;
    private Cart cart;

    @SerializedName("shipping_methods")
    private ArrayList<CartShippingMethod> shippingMethods;
    @SerializedName("shipping_address")
    private CartAddress shippingAddress;

    @SerializedName("payment_methods")
    private ArrayList<CartPaymentMethod> paymentMethods;
    @SerializedName("payment_method_id")
    private String paymentMethodId;

    private String note;
    private String currency;
    @SerializedName("grand_total")
    private String grandTotal;
    @SerializedName("shipping_total")
    private String shippingTotal;
    @SerializedName("subtotal")
    private String subTotal;
    @SerializedName("tax_total")
    private String taxTotal;
    @SerializedName("tax_type")
    private String taxType;
    @SerializedName("item_total")
    private String itemTotal;
    /**
     * Kept as a whole number, unlike the string totals; getDiscountTotal negates it for display,
     * and hasDiscount counts only positive values.
     */
    @SerializedName("discount_total")
    private long discountTotal;
    @SerializedName("applicable_discount")
    private String applicableDiscount;
    @SerializedName("promo_code")
    private String promoCode;

    private String cardDigits;

    private String stripeToken;

    /**
     * Set through setConsentChecked; it only matters when clientValidationSchema requires consent.
     */
    private boolean consentChecked = false;
    /**
     * Extra key/value fields that checkDataverifies against the schema's "data" key list;
     * hasCardToken looks for KEY_PROPERTY_CARD_TOKEN here. Because it is initialised at
     * declaration, readFromParcel can put entries into it straight away.
     */
    private ArrayMap<String, String> data = new ArrayMap<>();



    /**
     * Field initialisers run before this body, so readFromParcel adds entries to an already empty
     * map and finds consentChecked already false.
     */
    public Checkout(Parcel in) {
        readFromParcel(in);
    }

    public Checkout() {
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format. Adding or moving a field means changing readFromParcel
     * at the same position. Fields not written here are lost when the object is parcelled.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(checkoutId);
        parcel.writeString(fingerprint);
        parcel.writeString(status);
        parcel.writeString(email);
        // The boolean is stored as one byte, and readFromParcel turns it back with == 1.
        parcel.writeByte((byte) (userSignedIn ? 1 : 0));
        parcel.writeParcelable(cart, 0);
        parcel.writeParcelable(store, 0);
        parcel.writeString(shippingMethodId);
        parcel.writeString(paymentMethodId);
        parcel.writeList(shippingMethods);
        parcel.writeList(paymentMethods);
        parcel.writeParcelable(shippingAddress, 0);
        parcel.writeString(currency);
        parcel.writeString(promoCode);
        parcel.writeString(grandTotal);
        parcel.writeString(shippingTotal);
        parcel.writeLong(discountTotal);
        parcel.writeString(itemTotal);
        parcel.writeString(subTotal);
        parcel.writeString(taxTotal);
        parcel.writeString(taxType);
        parcel.writeString(applicableDiscount);
        parcel.writeString(note);
        parcel.writeParcelable(validationSchema, 0);
        parcel.writeParcelable(clientValidationSchema, 0);
        parcel.writeString(cardDigits);
        parcel.writeString(stripeToken);
        parcel.writeInt(consentChecked ? 1 : 0);
        // A null map is written as size 0, so it comes back as an empty map rather than null.
        if (data == null) {
            parcel.writeInt(0);
        } else {
            // The size goes first, then alternating key and value strings; readFromParcel reads
            // that many pairs in the same order.
            parcel.writeInt(data.size());
            for (Map.Entry<String, String> entry : data.entrySet()) {
                parcel.writeString(entry.getKey());
                parcel.writeString(entry.getValue());
            }
        }

    }

    /**
     * Must mirror writeToParcel step for step; each read takes the next value, so one mismatch
     * shifts every later field.
     */
    protected void readFromParcel(Parcel in) {
        this.checkoutId = in.readString();
        this.fingerprint = in.readString();
        this.status = in.readString();
        this.email = in.readString();
        this.userSignedIn = in.readByte() == 1;
        this.cart = in.readParcelable(Cart.class.getClassLoader());
        this.store = in.readParcelable(Store.class.getClassLoader());
        this.shippingMethodId = in.readString();
        this.paymentMethodId = in.readString();
        this.shippingMethods = in.readArrayList(ShippingAlternative.class.getClassLoader());
        this.paymentMethods = in.readArrayList(CartPaymentMethod.class.getClassLoader());
        this.shippingAddress = in.readParcelable(CartAddress.class.getClassLoader());
        this.currency = in.readString();
        this.promoCode = in.readString();
        this.grandTotal = in.readString();
        this.shippingTotal = in.readString();
        this.discountTotal = in.readLong();
        this.itemTotal = in.readString();
        this.subTotal = in.readString();
        this.taxTotal = in.readString();
        this.taxType = in.readString();
        this.applicableDiscount = in.readString();
        this.note = in.readString();
        this.validationSchema = in.readParcelable(ValidationSchema.class.getClassLoader());
        this.clientValidationSchema = in.readParcelable(ValidationSchema.class.getClassLoader());
        this.cardDigits = in.readString();
        this.stripeToken = in.readString();
        this.consentChecked = in.readInt() == 1;
        // Entries are added with put, so a duplicate key keeps its last value.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            data.put(in.readString(), in.readString());
        }
    }

    public String getTaxType() {
        return taxType;
    }

    /**
     * Delegates to TaxTypeUtil to turn the raw taxType code into a display string for the given
     * context.
     */
    public String getTaxTypeByRegion(Context context) {
        return TaxTypeUtil.getTaxTypeDisplayString(context, taxType);
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getCheckoutId() {
        return checkoutId;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getStatus() {
        return status;
    }

    public String getEmail() {
        return email;
    }

    public boolean isUserSignedIn() {
        return userSignedIn;
    }

    public Cart getCart() {
        return cart;
    }

    public String getShippingMethodId() {
        return shippingMethodId;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public ArrayList<CartShippingMethod> getShippingMethods() {
        return shippingMethods;
    }

    /**
     * Removes, in place, every method whose isAccepted is false before returning it, so the stored
     * list itself shrinks. After a call, later calls and writeToParcel see only accepted methods.
     * Returns null when no list was set.
     */
    public ArrayList<CartPaymentMethod> getPaymentMethods() {
        if (paymentMethods == null) {
            return null;
        }
        Iterator<CartPaymentMethod> iter = paymentMethods.iterator();
        while (iter.hasNext()) {
            if (!iter.next().isAccepted()) {
                iter.remove();
            }
        }
        return paymentMethods;
    }

    public CartAddress getShippingAddress() {
        return shippingAddress;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public String getGrandTotal(Context context) {
        return PriceFormatHelper.getPriceWithUsersCurrency(context, currency, grandTotal, false);
    }



    /**
     * Unlike getGrandTotal, it passes the checkout currency a second time to getPriceWithCurrency
     * instead of using the user-currency helper.
     */
    public String getRealGrandTotal(Context context) {
        return PriceFormatHelper.getPriceWithCurrency(context, currency, grandTotal, currency, false);
    }

    /**
     * The unformatted string exactly as received, with no currency applied.
     */
    public String getRawGrandTotal() {
        return grandTotal;
    }

    public String getShippingTotal(Context context) {
        return PriceFormatHelper.getPriceWithUsersCurrency(context, currency, shippingTotal, false);
    }

    /**
     * Negates discountTotal before formatting, so a stored 500 is passed as -500.
     */
    public String getDiscountTotal(Context context) {
        return PriceFormatHelper.getPriceWithUsersCurrency(context, currency, -discountTotal, false);
    }

    public String getItemTotal(Context context) {
        return PriceFormatHelper.getPriceWithUsersCurrency(context, currency, itemTotal, false);
    }

    public String getSubTotal(Context context) {
        return PriceFormatHelper.getPriceWithUsersCurrency(context, currency, subTotal, false);
    }

    public String getTaxTotal(Context context) {
        return PriceFormatHelper.getPriceWithUsersCurrency(context, currency, taxTotal, false);
    }

    /**
     * True only when taxTotal, once trimmed, is exactly "0". For example, " 0 " gives true, while
     * "0.00", "" or null give false.
     */
    public boolean isTaxZero() {
        return !TextUtils.isEmpty(taxTotal) && "0".equals(taxTotal.trim());
    }

    public String getNote() {
        return note;
    }

    /**
     * Tests the address with phone and state both treated as optional, unlike
     * checkShippingAddress, which asks the schema whether they are required.
     */
    public boolean hasShippingAddress() {
        return shippingAddress != null && shippingAddress.isValid(false, false);
    }

    public boolean hasShippingMethod() {
        return !TextUtils.isEmpty(shippingMethodId);
    }

    public void setShippingAddress(CartAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public boolean hasTax() {
        return true;
    }

    //returns true if discount exists, false if not
    public boolean hasDiscount() {
        // Zero or a negative discountTotal returns false.
        return discountTotal > 0;

    }

    public boolean hasShippingMethods() {
        return !(shippingMethods == null || shippingMethods.isEmpty());
    }

    /**
     * Finds the selected method by id. It returns null when there is no list, no id, or no match.
     * Each listed method needs a non-null getId, because equals is called on it.
     */
    public CartShippingMethod getShippingMethod() {
        if (shippingMethods == null || TextUtils.isEmpty(shippingMethodId)) {
            return null;
        }
        for (CartShippingMethod method : shippingMethods) {
            if (method.getId().equals(shippingMethodId)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Stores only the id and leaves shippingMethods unchanged, so getShippingMethod finds it only
     * if that id is in the list.
     */
    public void setShippingMethod(CartShippingMethod shippingMethod) {
        this.shippingMethodId = shippingMethod.getId();
    }

    public CartShippingMethod getFirstShippingMethod() {
        return (shippingMethods != null && !shippingMethods.isEmpty()) ? shippingMethods.get(0) : null;
    }

    public void setCardDigits(String cardDigits) {
        this.cardDigits = cardDigits;
    }

    public String getCardDigits() {
        return cardDigits;
    }

    /**
     * The checks run left to right and stop at the first false; checkData signals success by
     * returning null. Every check except checkConsent reads validationSchema, so it must be set
     * before this is called.
     */
    public boolean canCheckout() {
        return checkEmail() && checkShippingAddress() &&
                checkShippingMethod() && checkPaymentMethod() && checkConsent() && checkData() == null;
    }

    /**
     * Passes when the schema does not require an email or when the email is non-empty.
     */
    private boolean checkEmail() {
        return !validationSchema.isRequired(ValidationSchema.KEY_EMAIL) || !TextUtils.isEmpty(email);
    }

    /**
     * Returns the first required data key missing from data, or null when data is not required,
     * has no required keys, or holds every one. For example, required [card_token, x] with only
     * card_token present returns "x". Presence is tested by key alone, so an empty value still
     * passes.
     */
    private String checkData() {
        if (!validationSchema.isRequired(ValidationSchema.KEY_DATA)) {
            return null;
        }
        ArrayList<String> requiredDataFields = validationSchema.getProperties(ValidationSchema.KEY_DATA);
        if (requiredDataFields == null || requiredDataFields.isEmpty()) {
            return null;
        }
        for (String key : requiredDataFields) {
            if (!data.containsKey(key)) {
                return key;
            }
        }
        return null;
    }


    /**
     * Fails only when the client schema requires consent and the box is unchecked.
     */
    public boolean checkConsent() {
        return !(isCheckboxConsentRequired() && !consentChecked);
    }

    public boolean checkPaymentMethod() {
        return !validationSchema.isRequired(ValidationSchema.KEY_PAYMENT_METHOD_ID) || !TextUtils.isEmpty(paymentMethodId);
    }

    public boolean checkShippingMethod() {
        return !validationSchema.isRequired(ValidationSchema.KEY_SHIPPING_METHOD_ID) || !TextUtils.isEmpty(shippingMethodId);
    }

    /**
     * When the schema requires a shipping address, the address must exist and pass isValid, with
     * phone and state required exactly as the schema's shipping_address property says.
     */
    public boolean checkShippingAddress() {
        return
                !validationSchema.isRequired(ValidationSchema.KEY_SHIPPING_ADDRESS) ||
                        (
                                shippingAddress != null &&
                                        shippingAddress.isValid(
                                                validationSchema.isPropertyRequired(ValidationSchema.KEY_SHIPPING_ADDRESS, ValidationSchema.KEY_PHONE),
                                                validationSchema.isPropertyRequired(ValidationSchema.KEY_SHIPPING_ADDRESS, ValidationSchema.KEY_STATE)
                                        )
                        )
                ;

    }

    public boolean hasPaymentMethod() {
        return !TextUtils.isEmpty(paymentMethodId);
    }

    public Store getStore() {
        return store;
    }

    /**
     * Goes through getPaymentMethods, so unaccepted methods are dropped from the stored list as a
     * side effect and don't count here.
     */
    public boolean hasPaymentMethods() {
        ArrayList<CartPaymentMethod> paymentMethods = getPaymentMethods();
        return paymentMethods != null && !paymentMethods.isEmpty();
    }

    /**
     * applicableDiscount takes priority over promoCode; with neither set, the result is an empty
     * string.
     */
    public String getDiscountLabel() {
        return !TextUtils.isEmpty(applicableDiscount) ? applicableDiscount :
                !TextUtils.isEmpty(promoCode) ? promoCode : "";
    }

    public boolean hasDiscountLabel() {
        return !(TextUtils.isEmpty(promoCode) && TextUtils.isEmpty(applicableDiscount));
    }


    /**
     * Reads the client schema, not validationSchema; a null client schema means no consent is
     * needed.
     */
    public boolean isCheckboxConsentRequired() {
        return clientValidationSchema != null && clientValidationSchema.isRequired(ValidationSchema.KEY_ELLETOR_CONSENT);
    }

    public boolean isPaymentRequired() {
        return validationSchema.isRequired(ValidationSchema.KEY_PAYMENT_METHOD_ID);
    }

    public void setConsentChecked(boolean consentChecked) {
        this.consentChecked = consentChecked;
    }

    public boolean isConsentChecked() {
        return consentChecked;
    }


    /**
     * Walks the same checks as canCheckout, in the same order, and returns the message for the
     * first failure. A failed address check is split into three cases: no usable address, a
     * missing phone and a missing state. When the address check fails, the shipping method,
     * payment and consent checks are skipped and control passes to checkData. Anything not matched
     * falls back to the generic message.
     */
    public String getErrorMessage(Context context) {
        if (!checkEmail()) {
            return context.getString(R.string.error_checkout_no_email);
        }
        if (!checkShippingAddress()) {
            // hasShippingAddress treats phone and state as optional, so an address that fails only
            // on phone or state reaches the next two checks. For example, if the schema requires a
            // phone and the address has none, the result is error_cart_required_phone.
            if (!hasShippingAddress()) {
                return context.getString(R.string.error_checkout_no_address);
            }
            if (!shippingAddress.checkPhone(validationSchema.isPropertyRequired(ValidationSchema.KEY_SHIPPING_ADDRESS, ValidationSchema.KEY_PHONE))) {
                return context.getString(R.string.error_cart_required_phone);
            }
            if (!shippingAddress.checkState(validationSchema.isPropertyRequired(ValidationSchema.KEY_SHIPPING_ADDRESS, ValidationSchema.KEY_STATE))) {
                return context.getString(R.string.error_cart_required_state);
            }
        } else if (!checkShippingMethod()) {
            return context.getString(R.string.error_checkout_no_shipping);
        } else if (!checkPaymentMethod()) {
                return context.getString(R.string.error_checkout_no_payment);
        } else if (!checkConsent()) {
            return context.getString(R.string.error_checkout_must_consent);
        }
        // Reached after a failed address check that matched no case, or when the email, address,
        // method, payment and consent checks all pass.
        String requiredField = checkData();
        if (requiredField != null) {
                if (requiredField.equals(ValidationSchema.KEY_PROPERTY_CARD_TOKEN)) {
                    return context.getString(R.string.error_checkout_no_credit_card);
                }
                return context.getString(R.string.error_checkout_generic);
        }
    return context.getString(R.string.error_checkout_generic);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setShippingMethodId(String shippingMethodId) {
        this.shippingMethodId = shippingMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setValidationSchema(ValidationSchema validationSchema) {
        this.validationSchema = validationSchema;
    }

    public void setClientValidationSchema(ValidationSchema clientValidationSchema) {
        this.clientValidationSchema = clientValidationSchema;
    }

    /**
     * Builds a one-line summary of ids and readiness; it calls canCheckout, so validationSchema
     * must be set.
     */
    public String getCheckoutInfo() {
        final StringBuilder info = new StringBuilder(checkoutId);
        if (cart == null) {
            info.append(", no cart");
        } else {
            info.append(", cart :").append(cart.getId());
            info.append(", store:").append(cart.getStore() == null ? "no store" : cart.getStore().getId());
        }
        info.append(", shipping method id:").append(shippingMethodId);
        info.append(", payment method id:").append(paymentMethodId);
        info.append(", can checkout:").append(canCheckout() ? "yes" : "no");
        return info.toString();
    }

    /**
     * True when data holds a non-empty value under the card_token key.
     */
    public boolean hasCardToken() {
        return data != null && !TextUtils.isEmpty(data.get(ValidationSchema.KEY_PROPERTY_CARD_TOKEN));
    }

    /**
     * The first argument becomes the key and the second the value; a null map is recreated first.
     */
    public void addData(String cardToken, String data) {
        if (this.data == null) {
            this.data = new ArrayMap<>();
        }
        this.data.put(cardToken, data);
    }

    public String getStripeToken() {
        return stripeToken;
    }

    public void setStripeToken(String stripeToken) {
        this.stripeToken = stripeToken;
    }

    public boolean hasEmail() {
        return !TextUtils.isEmpty(email);
    }

    /**
     * The Android Parcelable factory; it rebuilds each Checkout through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {

        public Checkout createFromParcel(Parcel in) {
            return new Checkout(in);
        }

        public Checkout[] newArray(int size) {
            return new Checkout[size];
        }
    };
}
