/*
 * Venue is one venue record that Jackson fills from JSON, using the key named in each
 * @JsonProperty, and that Android passes between components as a Parcelable. Most members are
 * plain accessors over those fields. A few derive values: the raw event string is cut into a date
 * part and text parts, and seat_required is mapped to a boolean. writeToParcel and readFromParcel
 * must list the fields in the same order and with the same types, and availableFoodTypes travels
 * only through the parcel, never through JSON. compareTo orders venues by name in reverse
 * alphabetical order.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valtetro.android.configuration.MyBooleanDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;

/**
 * Comparable by name, descending, so sorting a list puts later names first; Parcelable so a whole
 * venue, including its food types, can travel in a Bundle or Intent.
 */
public class Venue implements Comparable<Venue>, Parcelable {


    @JsonProperty("id")
    private long id;
    @JsonProperty("venue_id")
    private long venue_id;
    @JsonProperty("admin_id")
    private long admin_id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("text_number")
    private String text_number;
    @JsonProperty("tweet")
    private String tweet;
    @JsonProperty("twitter_rss")
    private String twitter_rss;
    @JsonProperty("event")
    private String event;
    @JsonProperty("links")
    private String links;
    @JsonProperty("ticket_url")
    private String ticket_url;
    @JsonProperty("info")
    private String info;
    @JsonProperty("default_vendor")
    private String default_vendor;
    @JsonProperty("welcome_text")
    private String welcome_text;
    @JsonProperty("call_number")
    private String call_number;
    @JsonProperty("drink_limit")
    private String drink_limit;
    @JsonProperty("is_drink_limit_per_event")
    private int is_drink_limit_per_event;
    @JsonProperty("is_open")
    private int is_open;
    @JsonProperty("use_braintree")
    private int use_braintree;
    @JsonProperty("fee")
    private int fee;
    @JsonProperty("fee_in_percent")
    private int fee_in_percent;
    @JsonProperty("tax_percentage")
    private double tax_percentage;
    @JsonProperty("convince_fee")
    private double convince_fee;
    /**
     * The JSON value is turned into a boolean by MyBooleanDeserializer rather than by Jackson's
     * default handling; the field name differs from its key, and usesSandboxGateway() reads it
     * back.
     */
    @JsonProperty("use_sandbox_gateway")
    @JsonDeserialize(using = MyBooleanDeserializer.class)
    private boolean usesSandboxGateway;
    @JsonProperty("tip_status")
    private String tip_status;
    @JsonProperty("status")
    private int status;
    @JsonProperty("receipt_text")
    private String receipt_text;
    @JsonProperty("fee_text")
    private String fee_text;
    /**
     * The initial value 1 stays when the JSON has no seat_required key or the no-argument
     * constructor is used, so isSeatRequired() is true by default; the parcel and the full
     * constructor both overwrite it.
     */
    @JsonProperty("seat_required")
    private int seat_required = 1;
    @JsonProperty("first_screen")
    private String first_screen;
    @JsonProperty("pickup_text")
    private String pickup_text;
    @JsonProperty("pickup_location")
    private String pickup_location;
    @JsonProperty("seat_geek")
    private String seat_geek;
    @JsonProperty("vendor_count")
    private int vendor_count;
    @JsonProperty("default_vendor_id")
    private long default_vendor_id;
    @JsonProperty("food_count")
    private int food_count;
    @JsonProperty("drink_count")
    private int drink_count;
    @JsonProperty("mixer_count")
    private int mixer_count;
    @JsonProperty("merch_count")
    private int merch_count;
    @JsonProperty("bundle_count")
    private int bundle_count;
    @JsonProperty("status_description")
    private String status_description;
    @JsonProperty("created_on")
    private String created_on;
    @JsonProperty("image_url")
    private String image_url;
    @JsonProperty("tel")
    private String tel;
    @JsonProperty("notification_check_interval")
    private String notification_check_interval;
    @JsonProperty("latitude")
    private double latitude;
    @JsonProperty("longitude")
    private double longitude;
    @JsonProperty("distance")
    private String distance;
    /**
     * Starts at 0 unless the JSON, the full constructor or a parcel supplies a value.
     */
    @JsonProperty("promo_enabled")
    private int promo_enabled = 0;
    @JsonProperty("type")
    private int type;
    @JsonProperty("city_name")
    private String city_name;
    @JsonProperty("short_state")
    private String short_state;
    @JsonProperty("campus_icon")
    private String campusIconUrl;
  @JsonIgnore()
  private ArrayList<FoodType> availableFoodTypes;


    public static final String VENUE_LIST = "venue_list";
    public static final String STADIUM = "stadium";
    public static final int CAMPUS_TYPE = 4;


    /**
     * Jackson needs this no-argument constructor to create the object before it assigns the
     * annotated fields.
     */
    public Venue() {

    }

  /**
   * Copies every argument into its field. venue_id, use_braintree, bundle_count,
   * is_drink_limit_per_event and availableFoodTypes are not parameters, so they keep their Java
   * defaults of 0 or null.
   */
  public Venue(long id, long admin_id, String text_number, String tweet, String twitter_rss,
               String event, String links, String ticket_url, String info, String name, String welcome_text,
               String call_number, String drink_limit, int is_open, int fee, int fee_in_percent, double tax_percentage,
               double convince_fee, String tip_status, int status, String receipt_text, String fee_text,
               int seat_required, String first_screen, String pickup_text, String pickup_location, String seat_geek,
               int vendor_count, long default_vendor_id, int food_count, int drink_count, int mixer_count,
               int merch_count, String status_description, String created_on, String image_url, String tel,
               String notification_check_interval, double latitude, double longitude, String distance, int promo_enabled,
               String defaultVendor, int type, String city_name,
               String short_state, String campusIconUrl, boolean usesSandboxGateway) {

    this.id = id;
    this.admin_id = admin_id;
    this.text_number = text_number;
    this.tweet = tweet;
    this.twitter_rss = twitter_rss;
    this.event = event;
    this.links = links;
    this.ticket_url = ticket_url;
    this.info = info;
    this.name = name;
    this.welcome_text = welcome_text;
    this.call_number = call_number;
    this.drink_limit = drink_limit;
    this.is_open = is_open;
    this.fee = fee;
    this.fee_in_percent = fee_in_percent;
    this.tax_percentage = tax_percentage;
    this.convince_fee = convince_fee;
    this.tip_status = tip_status;
    this.status = status;
    this.receipt_text = receipt_text;
    this.fee_text = fee_text;
    this.seat_required = seat_required;
    this.first_screen = first_screen;
    this.pickup_text = pickup_text;
    this.pickup_location = pickup_location;
    this.seat_geek = seat_geek;
    this.vendor_count = vendor_count;
    this.default_vendor_id = default_vendor_id;
    this.food_count = food_count;
    this.drink_count = drink_count;
    this.mixer_count = mixer_count;
    this.merch_count = merch_count;
    this.status_description = status_description;
    this.created_on = created_on;
    this.image_url = image_url;
    this.tel = tel;
    this.notification_check_interval = notification_check_interval;
    this.latitude = latitude;
    this.longitude = longitude;
    this.distance = distance;
    this.promo_enabled = promo_enabled;
    this.type = type;
    this.city_name = city_name;
    this.short_state = short_state;
      this.campusIconUrl = campusIconUrl;
      this.usesSandboxGateway = usesSandboxGateway;
  }


  public long getId() {
    return id;
  }


  public void setId(long id) {
    this.id = id;
  }


  public long getAdminId() {
    return admin_id;
  }


  public void setAdminId(long admin_id) {
    this.admin_id = admin_id;
  }


  public String getTextNumber() {
    return text_number;
  }


  public void setTextNumber(String text_number) {
    this.text_number = text_number;
  }


  public String getTweet() {
    return tweet;
  }


  public void setTweet(String tweet) {
    this.tweet = tweet;
  }


  public String getTwitterRss() {
    return twitter_rss;
  }


  public void setTwitterRss(String twitter_rss) {
    this.twitter_rss = twitter_rss;
  }


  /**
   * Returns only the second piece of event after splitting on "- " (dash and space), and drops any
   * later pieces. For "Jan 5 - Arena - Kickoff" the pieces are "Jan 5 ", "Arena " and "Kickoff",
   * so the result is "Arena ". It is null when event is null, empty or has no "- ". Each call also
   * writes the raw event to the debug log with an empty tag.
   */
  public String getEvent() {
    if (event != null && event.length() > 0) {
      Log.d("", "" + event);
      String[] dataArray = event.split("- ");
      if (dataArray.length > 1) {
        return dataArray[1];
      }
    }
    return null;
  }

  /**
   * Takes the text before the first "-" and drops one more character, which is the space before
   * the dash. For "Jan 5 - Arena" indexOf gives 6 and substring(0, 5) gives "Jan 5". Math.max
   * stops a negative end index when the dash is the first character, which gives "". A string with
   * no dash gives null.
   */
  public String getDate() {
    String eventDate = null;
    if (event != null && event.indexOf("-") != -1) {
      // Cuts at a plain "-", unlike getEvent, which splits on "- ". A dash inside the date itself,
      // as in "5-Jan - Arena", gives indexOf 1 and an empty result.
      eventDate = event.substring(0, Math.max(0, event.indexOf("-") - 1));
    }
    return eventDate;
  }

  public int getUseBraintree() {
    return use_braintree;
  }

  public void setUseBraintree(int use_braintree) {
    this.use_braintree = use_braintree;
  }

  public void setIsDrinkLimitPerEvent(int drinkLimitPerEvent) {
    is_drink_limit_per_event = drinkLimitPerEvent;
  }

  public int getIsDrinkLimitPerEvent() {
    return is_drink_limit_per_event;
  }

  /**
   * Works on the text getEvent returns, not on the raw field, and takes its first "-" piece. For
   * "Jan 5 - Arena - Kickoff", getEvent gives "Arena " and this returns "Arena ". It falls back to
   * "" when getEvent returns null.
   */
  public String getEventDateAndPlace() {
    String eventString[] = getEventComponents();

    if (eventString != null && eventString.length > 0) {
      return eventString[0];
    }

    return "";
  }

  /**
   * Second "-" piece of getEvent's result. For "Jan 5 - Arena-Kickoff", getEvent gives
   * "Arena-Kickoff", which splits into "Arena" and "Kickoff", so this returns "Kickoff". A result
   * with no further dash gives only one piece, so the method returns "".
   */
  public String getEventDescription() {
    String eventString[] = getEventComponents();

    if (eventString != null && eventString.length > 1) {
      return eventString[1];
    }

    return "";

  }

  /**
   * Splits on a bare "-", so spaces around the dash stay on the pieces. It returns null rather
   * than an empty array when getEvent is null, and both callers check for that.
   */
  private String[] getEventComponents() {
    String eventData = getEvent();

    if (eventData != null) {
      String eventString[] = eventData.split("-");
      return eventString;
    }
    return null;
  }

  public void setEvent(String event) {
    this.event = event;
  }


  public String getLinks() {
    return links;
  }


  public void setLinks(String links) {
    this.links = links;
  }


  public String getTicketUrl() {
    return ticket_url;
  }


  public void setTicketUrl(String ticket_url) {
    this.ticket_url = ticket_url;
  }


  public String getInfo() {
    return info;
  }


  public void setInfo(String info) {
    this.info = info;
  }


  public String getName() {
    return name;
  }


  public void setName(String name) {
    this.name = name;
  }


  public String getWelcomeText() {
    return welcome_text;
  }


  public void setWelcomeText(String welcome_text) {
    this.welcome_text = welcome_text;
  }


  public String getCallNumber() {
    return call_number;
  }


  public void setCallNumber(String call_number) {
    this.call_number = call_number;
  }


  public String getDrinkLimit() {
    return drink_limit;
  }


  public void setDrinkLimit(String drink_limit) {
    this.drink_limit = drink_limit;
  }


  public int getIsOpen() {
    return is_open;
  }


  public void setIsOpen(int is_open) {
    this.is_open = is_open;
  }


  public int getFee() {
    return fee;
  }


  public void setFee(int fee) {
    this.fee = fee;
  }


  public int getFeeInPercent() {
    return fee_in_percent;
  }


  public void setFeeInPercent(int fee_in_percent) {
    this.fee_in_percent = fee_in_percent;
  }


  public double getTaxPercentage() {
    return tax_percentage;
  }


  public void setTaxPercentage(double tax_percentage) {
    this.tax_percentage = tax_percentage;
  }


  public double getConvinceFee() {
    return convince_fee;
  }


  public void setConvinceFee(double convince_fee) {
    this.convince_fee = convince_fee;
  }


  public String getTipStatus() {
    return tip_status;
  }


  public void setTipStatus(String tip_status) {
    this.tip_status = tip_status;
  }


  public int getStatus() {
    return status;
  }


  public void setStatus(int status) {
    this.status = status;
  }


  public String getReceiptText() {
    return receipt_text;
  }


  public void setReceiptText(String receipt_text) {
    this.receipt_text = receipt_text;
  }


  public String getFeeText() {
    return fee_text;
  }


  public void setFeeText(String fee_text) {
    this.fee_text = fee_text;
  }


  public int getSeatRequired() {
    return seat_required;
  }


  public void setSeatRequired(int seat_required) {
    this.seat_required = seat_required;
  }

  @JsonIgnore
  public boolean isSeatRequired() {
    if (getSeatRequired() == 1) {
      return true;
    }
    if (getSeatRequired() == 2) {
      return true;
    }
    return false;
  }


  public String getFirstScreen() {
    return first_screen;
  }


  public void setFirstScreen(String first_screen) {
    this.first_screen = first_screen;
  }


  public String getPickupText() {
    return pickup_text;
  }


  public void setPickupText(String pickup_text) {
    this.pickup_text = pickup_text;
  }


  public String getPickupLocation() {
    return pickup_location;
  }


  public void setPickupLocation(String pickup_location) {
    this.pickup_location = pickup_location;
  }


  public String getSeatGeek() {
    return seat_geek;
  }


  public void setSeatGeek(String seat_geek) {
    this.seat_geek = seat_geek;
  }


  public int getVendorCount() {
    return vendor_count;
  }


  public void setVendorCount(int vendor_count) {
    this.vendor_count = vendor_count;
  }


  public long getDefaultVendorId() {
    return default_vendor_id;
  }


  public void setDefaultVendorId(long default_vendor_id) {
    this.default_vendor_id = default_vendor_id;
  }


  public int getFoodCount() {
    return food_count;
  }


  public void setFoodCount(int food_count) {
    this.food_count = food_count;
  }


  public int getDrinkCount() {
    return drink_count;
  }


  public void setDrinkCount(int drink_count) {
    this.drink_count = drink_count;
  }


  public int getMixerCount() {
    return mixer_count;
  }


  public void setMixerCount(int mixer_count) {
    this.mixer_count = mixer_count;
  }


  public int getMerchCount() {
    return merch_count;
  }


  public void setMerchCount(int merch_count) {
    this.merch_count = merch_count;
  }


  public String getStatusDescription() {
    return status_description;
  }


  public void setStatusDescription(String status_description) {
    this.status_description = status_description;
  }


  public String getCreatedOn() {
    return created_on;
  }


  public void setCreatedOn(String created_on) {
    this.created_on = created_on;
  }


  public String getImageUrl() {
    return image_url;
  }


  public void setImageUrl(String image_url) {
    this.image_url = image_url;
  }


  public String getTel() {
    return tel;
  }


  public void setTel(String tel) {
    this.tel = tel;
  }


  public String getNotification_check_interval() {
    return notification_check_interval;
  }


  public void setNotification_check_interval(String notification_check_interval) {
    this.notification_check_interval = notification_check_interval;
  }


  public double getLatitude() {
    return latitude;
  }


  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }


  public double getLongitude() {
    return longitude;
  }


  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }


  public String getDistance() {
    return distance;
  }


  public void setDistance(String distance) {
    this.distance = distance;
  }


  public int getPromo_enabled() {
    return promo_enabled;
  }


  public void setPromo_enabled(int promo_enabled) {
    this.promo_enabled = promo_enabled;
  }


  public long getVenue_id() {
    return venue_id;
  }


  public void setVenue_id(long venue_id) {
    this.venue_id = venue_id;
  }


  public int getBundle_count() {
    return bundle_count;
  }


  public void setBundle_count(int bundle_count) {
    this.bundle_count = bundle_count;
  }


  public String getDefault_vendor() {
    return default_vendor;
  }


  public void setDefault_vendor(String default_vendor) {
    this.default_vendor = default_vendor;
  }
  public int getType() {
        return type;
    }

  public void setType(int type) {
    this.type = type;
    }

  public String getCity_name() {
    return city_name;
    }

  public void setCity_name(String city_name) {
    this.city_name = city_name;
    }

  public String getShort_state() {
    return short_state;
    }

  public void setShort_state(String short_state) {
    this.short_state = short_state;
    }

  public String getCampusIconUrl() {
      return campusIconUrl;
    }

  public void setCampusIconUrl(String campusIconUrl) {
      this.campusIconUrl = campusIconUrl;
    }

    /**
     * Android builds Venue objects and arrays from a parcel through this static field;
     * createFromParcel hands the parcel to the Venue(Parcel) constructor.
     */
    public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {
        public Venue createFromParcel(Parcel in) {
            return new Venue(in);
        }

        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };

    /**
     * Field initializers run first, and readFromParcel then overwrites every field, including
     * seat_required and promo_enabled.
     */
    public Venue(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The reads must keep exactly the order and types of the writes in writeToParcel, because a
     * Parcel holds values without names. One mismatched read shifts every later value into the
     * wrong field. A new field must be added at the same position in both methods.
     */
    private void readFromParcel(Parcel in) {

        // Values come back in writeToParcel's order: id first, then admin_id, then the text
        // fields.
        id = in.readLong();
        admin_id = in.readLong();
        text_number = in.readString();
        tweet = in.readString();
        twitter_rss = in.readString();
        event = in.readString();
        links = in.readString();
        ticket_url = in.readString();
        info = in.readString();
        name = in.readString();
        welcome_text = in.readString();
        call_number = in.readString();
        drink_limit = in.readString();
        is_open = in.readInt();
        fee = in.readInt();
        fee_in_percent = in.readInt();
        tax_percentage = in.readDouble();
        convince_fee = in.readDouble();
        tip_status = in.readString();
        status = in.readInt();
        receipt_text = in.readString();
        fee_text = in.readString();
        seat_required = in.readInt();
        first_screen = in.readString();
        pickup_text = in.readString();
        pickup_location = in.readString();
        seat_geek = in.readString();
        vendor_count = in.readInt();
        default_vendor_id = in.readLong();
        food_count = in.readInt();
        drink_count = in.readInt();
        mixer_count = in.readInt();
        merch_count = in.readInt();
        status_description = in.readString();
        created_on = in.readString();
        image_url = in.readString();
        tel = in.readString();
        notification_check_interval = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readString();
        promo_enabled = in.readInt();
        // venue_id, use_braintree, bundle_count, default_vendor and is_drink_limit_per_event come
        // after promo_enabled here, not in declaration order, to match where writeToParcel places
        // them.
        venue_id = in.readLong();
        use_braintree = in.readInt();
        bundle_count = in.readInt();
        default_vendor = in.readString();
        is_drink_limit_per_event = in.readInt();
        type = in.readInt();
        city_name = in.readString();
        short_state = in.readString();
        campusIconUrl = in.readString();
        // Parcel has no boolean method here, so the flag comes back from the int written as 1 or
        // 0; only 1 reads as true.
        usesSandboxGateway = in.readInt() == 1;

        // Read last because it is written last. A null list written by writeTypedList comes back
        // as null from createTypedArrayList, so an unset list stays null after the round trip.
        availableFoodTypes = in.createTypedArrayList(FoodType.CREATOR);
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in a fixed order that readFromParcel replays. The order differs from the
     * declaration order, so keep the two methods in step rather than following the field list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(admin_id);
        dest.writeString(text_number);
        dest.writeString(tweet);
        dest.writeString(twitter_rss);
        dest.writeString(event);
        dest.writeString(links);
        dest.writeString(ticket_url);
        dest.writeString(info);
        dest.writeString(name);
        dest.writeString(welcome_text);
        dest.writeString(call_number);
        dest.writeString(drink_limit);
        dest.writeInt(is_open);
        dest.writeInt(fee);
        dest.writeInt(fee_in_percent);
        dest.writeDouble(tax_percentage);
        dest.writeDouble(convince_fee);
        dest.writeString(tip_status);
        dest.writeInt(status);
        dest.writeString(receipt_text);
        dest.writeString(fee_text);
        dest.writeInt(seat_required);
        dest.writeString(first_screen);
        dest.writeString(pickup_text);
        dest.writeString(pickup_location);
        dest.writeString(seat_geek);
        dest.writeInt(vendor_count);
        dest.writeLong(default_vendor_id);
        dest.writeInt(food_count);
        dest.writeInt(drink_count);
        dest.writeInt(mixer_count);
        dest.writeInt(merch_count);
        dest.writeString(status_description);
        dest.writeString(created_on);
        dest.writeString(image_url);
        dest.writeString(tel);
        dest.writeString(notification_check_interval);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(distance);
        dest.writeInt(promo_enabled);
        dest.writeLong(venue_id);
        dest.writeInt(use_braintree);
        dest.writeInt(bundle_count);
        dest.writeString(default_vendor);
        dest.writeInt(is_drink_limit_per_event);
        dest.writeInt(type);
        dest.writeString(city_name);
        dest.writeString(short_state);
        dest.writeString(campusIconUrl);
        // The boolean is stored as 1 or 0 and decoded with "== 1" in readFromParcel.
        dest.writeInt(usesSandboxGateway ? 1 : 0);

        // The food types go last and are written with each FoodType's own writeToParcel, so
        // FoodType must stay Parcelable with a CREATOR.
        dest.writeTypedList(availableFoodTypes);
    }

    /**
     * Compares the other venue's name against this one, which reverses the natural order. Given a
     * venue named "Arena" and another named "Bowl", "Arena".compareTo on the second venue computes
     * "Bowl".compareTo("Arena"), which is positive, so "Arena" sorts after "Bowl". A null other
     * returns 1. Both names must be non-null, or the call throws NullPointerException.
     */
    @Override
  public int compareTo(Venue other) {
        if (other == null)
            return 1;
        return other.name.compareTo(name);
    }

  /**
   * Returns the stored list itself, so changes through it affect this venue and what writeToParcel
   * writes.
   */
  public ArrayList<FoodType> getAvailableFoodTypes() {
        return availableFoodTypes;
    }

  /**
   * Keeps the passed list without copying it; null is allowed and parcels as null.
   */
  public void setAvailableFoodTypes(ArrayList<FoodType> types) {
        availableFoodTypes = types;
    }

  /**
   * Reads the flag set by JSON through MyBooleanDeserializer, the full constructor or a parcel;
   * there is no setter, so it starts false for the no-argument constructor.
   */
  public boolean usesSandboxGateway() {
        return usesSandboxGateway;
    }
}
