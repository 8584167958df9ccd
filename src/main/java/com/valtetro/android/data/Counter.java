/*
 * Holds one counter's settings as decoded from JSON through Jackson's JsonProperty names, and
 * carries them between Android components as a Parcelable. Most members are plain field accessors.
 * getWaitTime turns the three wait fields into one localized text, and getFoodTypes builds a
 * sorted, cached set of group names from the groups array. The Parcel constructor and
 * writeToParcel must keep the same field order, since a Parcel stores no field names, and the
 * nested CounterGroup is parceled inside the groups block. compareTo orders counters by name in
 * reverse alphabetical order.
 */
package com.valtetro.android.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valtetro.android.R;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Instances come either from Jackson, which fills the annotated fields after the no-arg
 * constructor, or from CREATOR, which rebuilds them from a Parcel through readFromParcel.
 */
public class Counter implements Comparable<Counter>, Parcelable {

	public static final int COUNTER_CONCESSIONS_TYPE = 0;
	public static final int COUNTER_MERCHANDISE_TYPE = 1;

	public static final String COUNTER = "counter";
	public static final String DeliveryTypeDelivery = "DELIVERY";
	public static final String DeliveryTypePickup = "PICKUP";
	public static final String FIRST_SCREEN_MERCH = "MERCH";
	public static final String FIRST_SCREEN_FOOD = "FOOD";

	@JsonProperty("id")
	private long id;
	@JsonProperty("username")
	private String username;
	@JsonProperty("printer_ip")
	private String printer_ip;
    @JsonProperty("name")
    private String name;
	@JsonProperty("fee_text")
	private String fee_text;
    @JsonProperty("staff_members")
    private String staff_members;
	@JsonProperty("order_capacity")
	private int order_capacity;
	@JsonProperty("fast_pass_lane")
	private int fast_pass_lane;
	@JsonProperty("status")
	private int status;
	@JsonProperty("status_description")
	private String status_description;
	@JsonProperty("venue_id")
	private long venue_id;
	@JsonProperty("promo_enabled")
	private int promo_enabled;
	@JsonProperty("drink_limit")
	private int drink_limit;
    @JsonProperty("fee")
    private int fee;
    @JsonProperty("fee_in_percent")
    private int fee_in_percent;
    @JsonProperty("convince_fee")
    private double convince_fee;
    @JsonProperty("wait_h")
	private int wait_h;
    @JsonProperty("wait_m")
	private int wait_m;
    @JsonProperty("wait_s")
	private int wait_s;
    @JsonProperty("welcome_text")
	private String welcome_text;
    @JsonProperty("pickup_location")
	private String pickup_location;
    @JsonProperty("first_screen")
    private String first_screen;
    @JsonProperty("login_required")
    private int  login_required;
    @JsonProperty("tip_enabled")
    private int  tip_enabled;
    @JsonProperty("image_url")
    private String image_url;
    /**
     * Starts at -1 rather than 0, so a counter built with new Counter(), or decoded from JSON with
     * no vendor_type key, keeps -1.
     */
    @JsonProperty("vendor_type")
    private int vendor_type = -1;
	@JsonProperty("seat_confirmation")
	private int seat_confirmation;
	@JsonProperty("food_count")
	private int food_count;
	@JsonProperty("drink_count")
	private int drink_count;
	@JsonProperty("mixer_count")
	private int mixer_count;
	@JsonProperty("mixer_built_count")
	private int mixer_built_count;
	@JsonProperty("merch_count")
	private int merch_count;
	@JsonProperty("bundle_count")
	private int bundle_count;
	/**
	 * alcohol and campus_info are nested objects parceled with writeParcelable, so their types
	 * must implement Parcelable as well.
	 */
	@JsonProperty("alcohol")
	private AlcoholInfo alcohol;
	/**
	 * May be null when the JSON has no groups key, so getFoodTypes and writeToParcel both check
	 * for null before using it.
	 */
	@JsonProperty("groups")
	private CounterGroup[] groups;
	@JsonProperty("collected_tax_rate")
	private double collected_tax_rate;
	@JsonProperty("tax_on_total")
	private int tax_on_total;
	@JsonProperty("tax_on_fee")
	private int tax_on_fee;
	@JsonProperty("tax_on_tip")
	private int tax_on_tip;
	@JsonProperty("tax_charge_after_discount")
	private int tax_charge_after_discount;
	@JsonProperty("quick_order_view")
	private int quick_order_view;
	@JsonProperty("quick_order_image")
	private String quick_order_image;
	/**
	 * Has a getter but no setter, so apart from Jackson's field binding it is only filled from a
	 * Parcel.
	 */
	@JsonProperty("campus_info")
	private CampusInfo campus_info;

	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPrinter_ip() {
		return printer_ip;
	}

	public void setPrinter_ip(String printer_ip) {
		this.printer_ip = printer_ip;
	}

    public long getVenue_id() {
		return venue_id;
	}

	public void setVenue_id(long venue_id) {
		this.venue_id = venue_id;
	}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

	public String getFee_text() {
		return fee_text;
	}

	public void setFee_text(String fee_text) {
		this.fee_text = fee_text;
	}

	public String getStaff_members() {
        return staff_members;
    }

    public void setStaff_members(String staff_members) {
        this.staff_members = staff_members;
    }

	public int getOrder_capacity() {
		return order_capacity;
	}

	public void setOrder_capacity(int order_capacity) {
		this.order_capacity = order_capacity;
	}

	public int getFast_pass_lane() {
		return fast_pass_lane;
	}

	public void setFast_pass_lane(int fast_pass_lane) {
		this.fast_pass_lane = fast_pass_lane;
	}

	public double getCollected_tax_rate() {
		return collected_tax_rate;
	}

	public void setCollected_tax_rate(double collected_tax_rate) {
		this.collected_tax_rate = collected_tax_rate;
	}

	public int getTax_on_total() {
		return tax_on_total;
	}

	public void setTax_on_total(int tax_on_total) {
		this.tax_on_total = tax_on_total;
	}

	public int getTax_on_tip() {
		return tax_on_tip;
	}

	public void setTax_on_tip(int tax_on_tip) {
		this.tax_on_tip = tax_on_tip;
	}

	public int getTax_on_fee() {
		return tax_on_fee;
	}

	public void setTax_on_fee(int tax_on_fee) {
		this.tax_on_fee = tax_on_fee;
	}

	public int getTax_charge_after_discount() {
		return tax_charge_after_discount;
	}

	public void setTax_charge_after_discount(int tax_charge_after_discount) {
		this.tax_charge_after_discount = tax_charge_after_discount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatus_description() {
		return status_description;
	}

	public void setStatus_description(String status_description) {
		this.status_description = status_description;
	}

	public int getPromo_enabled() {
		return promo_enabled;
	}

	public void setPromo_enabled(int promo_enabled) {
		this.promo_enabled = promo_enabled;
	}

	public int getDrink_limit() {
		return drink_limit;
	}

	public void setDrink_limit(int drink_limit) {
		this.drink_limit = drink_limit;
	}

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public int getFee_in_percent() {
        return fee_in_percent;
    }

    public void setFee_in_percent(int fee_in_percent) {
        this.fee_in_percent = fee_in_percent;
    }

    public double getConvince_fee() {
        return convince_fee;
    }

    public void setConvince_fee(double convince_fee) {
        this.convince_fee = convince_fee;
    }

    public int getWait_h() {
        return wait_h;
    }

    public void setWait_h(int wait_h) {
        this.wait_h = wait_h;
    }

    public int getWait_m() {
        return wait_m;
    }

    public void setWait_m(int wait_m) {
        this.wait_m = wait_m;
    }

    public int getWait_s() {
        return wait_s;
    }

    public void setWait_s(int wait_s) {
        this.wait_s = wait_s;
    }

	public String getWelcome_text() {
		return welcome_text;
	}

	public void setWelcome_text(String welcome_text) {
		this.welcome_text = welcome_text;
	}

	public String getPickup_location() {
		return pickup_location;
	}

	public void setPickup_location(String pickup_location) {
		this.pickup_location = pickup_location;
	}

	public String getFirst_screen() {
        return first_screen;
    }

    public void setFirst_screen(String first_screen) {
        this.first_screen = first_screen;
    }

    public int getLogin_required() {
        return login_required;
    }

    public void setLogin_required(int login_required) {
        this.login_required = login_required;
    }

	/**
	 * Only the exact value 1 counts as true. 0, 2 or -1 all give false, while getLogin_required
	 * still returns the raw int.
	 */
	public boolean isLoginRequired() {
		return this.login_required == 1;
	}

    public int getTip_enabled() {
        return tip_enabled;
    }

    public void setTip_enabled(int tip_enabled) {
        this.tip_enabled = tip_enabled;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

	public int getVendor_type() {
		return vendor_type;
	}

	public void setVendor_type(int vendor_type) {
		this.vendor_type = vendor_type;
	}

	public int getSeat_confirmation() {
		return seat_confirmation;
	}

	public void setSeat_confirmation(int seat_confirmation) {
		this.seat_confirmation = seat_confirmation;
	}

	public int getFood_count() {
		return food_count;
	}

	public void setFood_count(int food_count) {
		this.food_count = food_count;
	}

	public int getDrink_count() {
		return drink_count;
	}

	public void setDrink_count(int drink_count) {
		this.drink_count = drink_count;
	}

	public int getMixer_count() {
		return mixer_count;
	}

	public void setMixer_count(int mixer_count) {
		this.mixer_count = mixer_count;
	}

	public int getMixer_built_count() {
		return mixer_built_count;
	}

	public void setMixer_built_count(int mixer_built_count) {
		this.mixer_built_count = mixer_built_count;
	}

	public int getMerch_count() {
		return merch_count;
	}

	public void setMerch_count(int merch_count) {
		this.merch_count = merch_count;
	}

	public int getBundle_count() {
		return bundle_count;
	}

	public void setBundle_count(int bundle_count) {
		this.bundle_count = bundle_count;
	}

	public AlcoholInfo getAlcohol() {
		return alcohol;
	}

	public void setAlcohol(AlcoholInfo alcohol) {
		this.alcohol = alcohol;
	}

	public int getQuick_order_view() {
		return quick_order_view;
	}

	public void setQuick_order_view(int quick_order_view) {
		this.quick_order_view = quick_order_view;
	}

	public String getQuick_order_image() {
		return quick_order_image;
	}

	public void setQuick_order_image(String quick_order_image) {
		this.quick_order_image = quick_order_image;
	}

	public CampusInfo getCampus_info() {
		return campus_info;
	}

	/**
	 * Appends the hour, minute and second parts in that order and skips each part that is zero or
	 * negative, putting ", " after each kept part. For example, wait_h=1, wait_m=0 and wait_s=30
	 * give the wait_hour text for 1, then ", ", then the wait_sec text for 30. The final ", " is
	 * then cut off.
	 */
	public String getWaitTime(Context context) {
        StringBuilder strbld = new StringBuilder();
        int hour = getWait_h();
        if (hour>0) {
            strbld.append(context.getString(R.string.wait_hour, hour));
            strbld.append(", ");
        }
        int min = getWait_m();
        if (min>0) {
            strbld.append(context.getString(R.string.wait_min, min));
            strbld.append(", ");
        }
        int sec = getWait_s();
        if (sec>0) {
            strbld.append(context.getString(R.string.wait_sec, sec));
            strbld.append(", ");
        }
        // drop the trailing ", "
        int len = strbld.length()-2;
        // When all three parts are zero the builder is empty and length-2 is -2. The clamp to 0
        // makes substring(0, 0) return an empty string instead of throwing.
        len = len>0 ? len : 0;
        return strbld.substring(0, len);
    }

	/**
	 * Pairs a group id with its name. It is parceled as a long followed by a string, and the
	 * protected Parcel constructor reads them back in that same order.
	 */
	public static class CounterGroup implements Parcelable {
		@JsonProperty("id")
		private long id;
		@JsonProperty("name")
		private String name;

		public CounterGroup() {
		}

		public CounterGroup(long id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		protected CounterGroup(Parcel in) {
			id = in.readLong();
			name = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
			dest.writeString(name);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Counter's readFromParcel passes this to createTypedArray to rebuild each element of the
		 * groups array.
		 */
		public static final Creator<CounterGroup> CREATOR = new Creator<CounterGroup>() {
			@Override
			public CounterGroup createFromParcel(Parcel in) {
				return new CounterGroup(in);
			}

			@Override
			public CounterGroup[] newArray(int size) {
				return new CounterGroup[size];
			}
		};
	}

	/**
	 * Cache for getFoodTypes. It is not written to a Parcel, so a copy read from a Parcel rebuilds
	 * it from groups on first use.
	 */
	private TreeSet<String> parsedFoodTypes;

	public CounterGroup[] getGroups() {
		return groups;
	}

	public void setGroups(CounterGroup[] groups) {
		this.groups = groups;
	}

	/**
	 * Builds the set on the first call by adding each group name to a TreeSet, so names come back
	 * sorted and duplicates collapse into one. A null groups array gives an empty set. Later calls
	 * return the same live set, so a later setGroups does not change it, and a caller's changes to
	 * it show up in later calls.
	 */
	public final SortedSet<String> getFoodTypes() {
		if (parsedFoodTypes == null) {
			parsedFoodTypes = new TreeSet<>();
			if (groups != null) {
				for (CounterGroup group : this.groups) {
					parsedFoodTypes.add(group.getName());
				}
			}
		}
		return parsedFoodTypes;
	}

	public Counter() {
	}

	/**
	 * Used by CREATOR. The order of fields read must match writeToParcel.
	 */
	public Counter(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. fee_text sits after
	 * bundle_count on both sides, not next to name. Moving or adding a field on only one side
	 * shifts every later read.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readLong();
		username = in.readString();
		printer_ip = in.readString();
		venue_id = in.readLong();
		name = in.readString();
		staff_members = in.readString();
		order_capacity = in.readInt();
		fast_pass_lane = in.readInt();
		status = in.readInt();
		status_description = in.readString();
		promo_enabled = in.readInt();
		drink_limit = in.readInt();
		fee = in.readInt();
		fee_in_percent = in.readInt();
		convince_fee = in.readDouble();
		wait_h = in.readInt();
		wait_m = in.readInt();
		wait_s = in.readInt();
		welcome_text = in.readString();
		pickup_location = in.readString();
		first_screen = in.readString();
		login_required = in.readInt();
		tip_enabled = in.readInt();
		image_url = in.readString();
		vendor_type = in.readInt();
		seat_confirmation = in.readInt();
		food_count = in.readInt();
		drink_count = in.readInt();
		mixer_count = in.readInt();
		mixer_built_count = in.readInt();
		merch_count = in.readInt();
		bundle_count = in.readInt();
		fee_text = in.readString();
		collected_tax_rate = in.readDouble();
		tax_on_total = in.readInt();
		tax_on_fee = in.readInt();
		tax_on_tip = in.readInt();
		tax_charge_after_discount = in.readInt();
		quick_order_view = in.readInt();
		quick_order_image = in.readString();
		// Each of these comes back as null when writeToParcel wrote null for it.
		alcohol = in.readParcelable(AlcoholInfo.class.getClassLoader());
		campus_info = in.readParcelable(CampusInfo.class.getClassLoader());
		// The count only marks whether an array follows, because createTypedArray reads its own
		// length. When the count is 0 nothing else follows and groups stays null, so an empty
		// array written out comes back as null.
		int count = in.readInt();
		if (count>0) {
			groups = in.createTypedArray(CounterGroup.CREATOR);
		}
	}

	/**
	 * Must stay in step with readFromParcel. parsedFoodTypes is left out and rebuilt from groups
	 * on demand.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(username);
		dest.writeString(printer_ip);
		dest.writeLong(venue_id);
		dest.writeString(name);
		dest.writeString(staff_members);
		dest.writeInt(order_capacity);
		dest.writeInt(fast_pass_lane);
		dest.writeInt(status);
		dest.writeString(status_description);
		dest.writeInt(promo_enabled);
		dest.writeInt(drink_limit);
		dest.writeInt(fee);
		dest.writeInt(fee_in_percent);
		dest.writeDouble(convince_fee);
		dest.writeInt(wait_h);
		dest.writeInt(wait_m);
		dest.writeInt(wait_s);
		dest.writeString(welcome_text);
		dest.writeString(pickup_location);
		dest.writeString(first_screen);
		dest.writeInt(login_required);
		dest.writeInt(tip_enabled);
		dest.writeString(image_url);
		dest.writeInt(vendor_type);
		dest.writeInt(seat_confirmation);
		dest.writeInt(food_count);
		dest.writeInt(drink_count);
		dest.writeInt(mixer_count);
		dest.writeInt(mixer_built_count);
		dest.writeInt(merch_count);
		dest.writeInt(bundle_count);
		dest.writeString(fee_text);
		dest.writeDouble(collected_tax_rate);
		dest.writeInt(tax_on_total);
		dest.writeInt(tax_on_fee);
		dest.writeInt(tax_on_tip);
		dest.writeInt(tax_charge_after_discount);
		dest.writeInt(quick_order_view);
		dest.writeString(quick_order_image);
		dest.writeParcelable(alcohol, flags);
		dest.writeParcelable(campus_info, flags);
		// The count is written even when there are no groups, so the reader can tell whether an
		// array follows.
		dest.writeInt(groups!=null ? groups.length : 0);
		if (groups!=null && groups.length>0)
			dest.writeTypedArray(groups, flags);
	}


	@Override
	public int describeContents() {
		return 0;
	}
 
	public static final Parcelable.Creator<Counter> CREATOR
			= new Parcelable.Creator<Counter>() {
		public Counter createFromParcel(Parcel in) {
			return new Counter(in);
		}

		public Counter[] newArray(int size) {
			return new Counter[size];
		}
	};

	/**
	 * Compares the other counter's name against this one, which reverses the natural order: a
	 * counter named "B" sorts before one named "A". A null argument makes this counter the greater
	 * one.
	 */
	@Override
	public int compareTo(Counter another) {
		return another==null?1:(another.name.compareTo(name));
	}
}
