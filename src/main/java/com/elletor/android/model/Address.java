/*
 * Holds one postal address, gives it a random id on creation, and moves it between Android
 * components as a Parcel whose fields are written and read in one fixed order. Two formatters
 * build display text: getFullAddressNoName joins the non-empty parts with the system line
 * separator, and getFullAddress puts the name above that block. Two comparisons differ: equals
 * matches another Address by text and by country and state codes, while isSame checks a
 * UserAddress and lets a null field here match an empty one there.
 */
package com.elletor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Random;

public class Address implements Parcelable {

  /**
   * Rebuilds an Address through the Parcel constructor, which reads fields in the order
   * writeToParcel wrote them.
   */
  public static final Creator CREATOR = new Creator() {
    public Address createFromParcel(Parcel in) {
      return new Address(in);
    }

    public Address[] newArray(int size) {
      return new Address[size];
    }
  };

  private long id;
  private String name;
  private String address;
  private String addressLineTwo;
  private String city;
  @Deprecated private String email;
  private String zip;
  private State state;
  private String stateField;
  private Country country;
  private String phone;

  public Address(Parcel in) {
    readFromParcel(in);
  }

  public Address(String name) {
    // A fresh Random gives an arbitrary long, negative values included, with no check against the
    // ids of other addresses.
    Random random = new Random();
    this.id = random.nextLong();
    this.name = name;
  }

  public Address(String name, String address, String city, String zip, Country country) {
    this(name);
    this.address = address;
    this.city = city;
    this.zip = zip;
    this.country = country;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getAddress() {
    return address;
  }

  public String getAddressLineTwo() {
    // A null line two comes back as "", so callers and equals treat missing and empty the same
    // way.
    return addressLineTwo == null ? "" : addressLineTwo;
  }

  public String getCity() {
    return city;
  }

  @Deprecated public String getEmail() {
    return email;
  }

  public String getZip() {
    return zip;
  }

  public State getState() {
    return state;
  }

  public String getPhone() {
    return phone == null ? "" : phone;
  }

  public Country getCountry() {
    return country;
  }

  public void setAddressLineTwo(String addressLineTwo) {
    this.addressLineTwo = addressLineTwo;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public void setState(State state) {
    this.state = state;
  }

  public String getStateField() {
    return stateField;
  }

  public void setStateField(String stateField) {
    this.stateField = stateField;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // The order here must match readFromParcel field for field; inserting or moving a write shifts
    // every later read. The deprecated email is still written so both sides keep the same layout.
    parcel.writeLong(id);
    parcel.writeString(name);
    parcel.writeString(address);
    parcel.writeString(addressLineTwo);
    parcel.writeString(city);
    parcel.writeString(email);
    parcel.writeString(zip);
    parcel.writeParcelable(state, 0);
    parcel.writeString(stateField);
    parcel.writeString(phone);
    parcel.writeParcelable(country, 0);
  }

  protected void readFromParcel(Parcel in) {
    id = in.readLong();
    name = in.readString();
    address = in.readString();
    addressLineTwo = in.readString();
    city = in.readString();
    email = in.readString();
    zip = in.readString();
    // State and Country are nested Parcelables, so each is read with its own class loader.
    state = in.readParcelable(State.class.getClassLoader());
    stateField = in.readString();
    phone = in.readString();
    country = in.readParcelable(Country.class.getClassLoader());
  }

  public String getFullAddress(Context context) {
    StringBuilder builder = new StringBuilder();
    if (!TextUtils.isEmpty(name)) {
      builder.append(name);
    }
    // The separator goes in only when the rest of the address has text, so a name-only address
    // yields just the name.
    String address = getFullAddressNoName(context);
    if (!TextUtils.isEmpty(address)) {
      builder.append(System.getProperty("line.separator"));
    }
    builder.append(address);

    return builder.toString();
  }

  /**
   * Each non-empty part goes on its own line, and a separator is added only once the builder
   * already holds text. Example: address "1 Main St", zip "75001", city "Paris", no state and no
   * phone gives "1 Main St", then "75001 Paris", then the country's display name.
   */
  public String getFullAddressNoName(Context context) {
    StringBuilder builder = new StringBuilder();
    if (!TextUtils.isEmpty(address)) {
      if (builder.length() > 0) {
        builder.append(System.getProperty("line.separator"));
      }
      builder.append(address);
    }

    if (!TextUtils.isEmpty(addressLineTwo)) {
      if (builder.length() > 0) {
        builder.append(System.getProperty("line.separator"));
      }
      builder.append(addressLineTwo);
    }

    // Zip and city are written together as one "zip city" line, and only when both are non-empty;
    // either one alone is left out.
    if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(zip)) {
      if (builder.length() > 0) {
        builder.append(System.getProperty("line.separator"));
      }
      builder.append(zip);
      builder.append(" ");
      builder.append(city);
    }

    if (state != null) {
      if (builder.length() > 0) {
        builder.append(System.getProperty("line.separator"));
      }
      // The state's display text needs the Context, unlike the country name below.
      builder.append(state.getDisplayName(context));
    }

    if (!TextUtils.isEmpty(stateField)) {
      if (builder.length() > 0) {
        builder.append(System.getProperty("line.separator"));
      }
      builder.append(stateField);
    }

    if (country != null) {
      if (builder.length() > 0) {
        builder.append(System.getProperty("line.separator"));
      }
      builder.append(country.getDisplayName());
    }

    if (!TextUtils.isEmpty(phone)) {
      if (builder.length() > 0) {
        builder.append(System.getProperty("line.separator"));
      }
      builder.append(phone);
    }

    return builder.toString();
  }

  public String getSingleLine() {
    return name + ", " + address;
  }

  /**
   * Copies the address fields from another Address but keeps this object's own id and email.
   */
  public void copy(Address address) {
    name = address.getName();
    this.address = address.getAddress();
    city = address.getCity();
    zip = address.getZip();
    country = address.getCountry();
    if (address.getAddressLineTwo() != null) {
      addressLineTwo = address.getAddressLineTwo();
    }
    if (address.getPhone() != null) {
      phone = address.getPhone();
    }
    state = address.getState();
    stateField = address.getStateField();
  }

  @Override
  public boolean equals(Object other) {
    // Compares name, street, line two, city, country and state by code, the state field and zip;
    // id, phone and email play no part.
    boolean result = false;
    if (other instanceof Address) {
      Address that = (Address) other;
      // Both sides go through the getter, which turns a null line two into "", so null and ""
      // match each other.
      result = (
          areEqual(this.name , that.getName()) &&
          areEqual(this.address , that.getAddress()) &&
          areEqual(this.getAddressLineTwo() , that.getAddressLineTwo()) &&
          areEqual(this.city , that.getCity()) &&
          areEqual(this.country , that.getCountry()) &&
          areEqual(this.state , that.getState()) &&
          areEqual(this.stateField, that.getStateField()) &&
          areEqual(this.zip , that.getZip())
      );
    }
    return result;
  }

  /**
   * A null field here matches a null or empty field on the UserAddress, but an empty field here
   * needs the other side to be exactly "", since "".equals(null) is false. Country and state are
   * compared by code against the UserAddress's strings, and stateField is not checked.
   */
  public boolean isSame(UserAddress address) {
    return (
        areEqualNonNullSensitive(this.name, address.getName()) &&
            areEqualNonNullSensitive(this.address, address.getLine1()) &&
            areEqualNonNullSensitive(this.addressLineTwo, address.getLine2()) &&
            areEqualNonNullSensitive(this.zip, address.getZip()) &&
            areEqualNonNullSensitive(this.city, address.getCity()) &&
            areEqualNonNullSensitive(this.country, address.getCountry()) &&
            areEqualNonNullSensitive(this.state, address.getState()) &&
            areEqualNonNullSensitive(this.phone, address.getPhone())
    );
  }

  private boolean areEqualNonNullSensitive(String s1, String s2) {
    return s1 == null ? TextUtils.isEmpty(s2) : s1.equals(s2);
  }

  private boolean areEqual(String s1, String s2) {
    return s1 == null ? s2 == null : s1.equals(s2);
  }

  private boolean areEqualNonNullSensitive(Country country, String countryCode) {
    return country == null ? TextUtils.isEmpty(countryCode) : country.getCode().equals(countryCode);
  }

  private boolean areEqual(Country country, Country other) {
    // Two countries match when both are null or both have the same code; names are ignored, and a
    // set country against a null one gives false.
    return country == null ? other == null : other != null && country.getCode().equals(other.getCode());
  }

  private boolean areEqual(State state, State other) {
    return state == null ? other == null : other != null && state.getCode().equals(other.getCode());
  }

  private boolean areEqualNonNullSensitive(State state, String stateCode) {
    return state == null ? TextUtils.isEmpty(stateCode) : state.getCode().equals(stateCode);
  }

  /**
   * Name, street, city, zip and country are required; line two, state, state field and phone may
   * be absent.
   */
  public boolean isValid() {
    return !TextUtils.isEmpty(name) &&
        !TextUtils.isEmpty(address) && !TextUtils.isEmpty(city) &&
        country != null && !TextUtils.isEmpty(zip);
  }

  /**
   * Returns null when no country is set.
   */
  public String getCountryCode() {
    return country == null ? null : country.getCode();
  }

  public String getStateCode() {
    return state == null ? null : state.getCode();
  }
}
