/*
 * Models one order: money amounts, status strings, integer flags, ids, a cart of ItemCart entries,
 * seat info and a venue. Jackson binds each of these from the JSON key named in its JsonProperty.
 * equals and hashCode cover every field, so two orders match only when all amounts, strings and
 * nested objects match. The Parcelable methods write the same fields into a Parcel in one fixed
 * sequence, and the Parcel constructor reads them back in that sequence. Three helpers parse
 * order_date with the pattern yyyy-MM-dd HH:mm:ss and reformat it for display, returning null when
 * parsing fails.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Order implements Parcelable {
    public final static String CURRENT_ORDER_LIST = "current_order_list";
    public final static String PAST_ORDER_LIST = "past_order_list";
    public final static String SELECTED_POS = "pos";
    public final static String CURRENT_POS = "position";

    /**
     * Jackson writes straight into these public fields by the quoted names. Renaming a Java field
     * keeps the mapping, but changing a quoted key changes which JSON value is bound.
     */
    @JsonProperty("order_id")
    public long order_id;
    @JsonProperty("order_date")
    public String order_date;
    @JsonProperty("order_date_tz")
    public String order_date_tz;
    @JsonProperty("order_total")
    public double order_total;
    @JsonProperty("order_subtotal")
    public double order_subtotal;
    @JsonProperty("order_original_subtotal")
    public double order_original_subtotal;
    @JsonProperty("order_tip")
    public double order_tip;
    @JsonProperty("order_tax")
    public double order_tax;
    @JsonProperty("order_tax_percentage")
    public int order_tax_percentage;
    @JsonProperty("order_fee")
    public double order_fee;
    @JsonProperty("order_status")
    public String order_status;
    @JsonProperty("order_mode")
    public String order_mode;
    @JsonProperty("quick_checkout")
    public int quick_checkout;
    @JsonProperty("delayed_charge_status")
    public String delayed_charge_status;
    @JsonProperty("training_mode")
    public int training_mode;
    @JsonProperty("payment_type")
    public int payment_type;
    @JsonProperty("confirmation_code")
    public String confirmation_code;
    @JsonProperty("venue_id")
    public long venue_id;
    @JsonProperty("tab_id")
    public long tab_id;
    @JsonProperty("customer_name")
    public String customer_name;
    @JsonProperty("wait_time")
    public int wait_time;

    /**
     * Jackson builds these nested values from the matching JSON array and objects. Like the scalar
     * fields, they take part in equals, hashCode and the parcel.
     */
    @JsonProperty("cart")
    public ArrayList<ItemCart> cart;
    @JsonProperty("seat_info")
    public SeatInfo seat_info;
    @JsonProperty("venue")
    public Venue venue;



    public Order(){

    }

    /**
     * Assigns every field from its argument. The cart list and the nested objects are stored by
     * reference, not copied.
     */
    public Order(long order_id, String order_date, String order_date_tz, double order_total, double order_subtotal,
                 double order_original_subtotal, double order_tip, double order_tax, int order_tax_percentage,
                 double order_fee, String order_status, String order_mode, int quick_checkout, String delayed_charge_status,
                 int training_mode, int payment_type, String confirmation_code, long venue_id, long tab_id,
                 String customer_name, int wait_time, ArrayList<ItemCart> cart, SeatInfo seat_info, Venue venue) {
        this.order_id = order_id;
        this.order_date = order_date;
        this.order_date_tz = order_date_tz;
        this.order_total = order_total;
        this.order_subtotal = order_subtotal;
        this.order_original_subtotal = order_original_subtotal;
        this.order_tip = order_tip;
        this.order_tax = order_tax;
        this.order_tax_percentage = order_tax_percentage;
        this.order_fee = order_fee;
        this.order_status = order_status;
        this.order_mode = order_mode;
        this.quick_checkout = quick_checkout;
        this.delayed_charge_status = delayed_charge_status;
        this.training_mode = training_mode;
        this.payment_type = payment_type;
        this.confirmation_code = confirmation_code;
        this.venue_id = venue_id;
        this.tab_id = tab_id;
        this.customer_name = customer_name;
        this.wait_time = wait_time;
        this.cart = cart;
        this.seat_info = seat_info;
        this.venue = venue;
    }

    /**
     * CREATOR uses this constructor. Every field comes from readFromParcel, so the object holds
     * only what writeToParcel put into the parcel.
     */
    public Order(Parcel in){
        readFromParcel(in);
    }

    public long getOrder_id() {
        return order_id;
    }

    public void setOrder_id(long order_id) {
        this.order_id = order_id;
    }

    public String getOrder_date() {
        return order_date;
    }

    public void setOrder_date(String order_date) {
        this.order_date = order_date;
    }

    public String getOrder_date_tz() {
        return order_date_tz;
    }

    public void setOrder_date_tz(String order_date_tz) {
        this.order_date_tz = order_date_tz;
    }

    public double getOrder_total() {
        return order_total;
    }

    public void setOrder_total(double order_total) {
        this.order_total = order_total;
    }

    public double getOrder_subtotal() {
        return order_subtotal;
    }

    public void setOrder_subtotal(double order_subtotal) {
        this.order_subtotal = order_subtotal;
    }

    public double getOrder_original_subtotal() {
        return order_original_subtotal;
    }

    public void setOrder_original_subtotal(double order_original_subtotal) {
        this.order_original_subtotal = order_original_subtotal;
    }

    public double getOrder_tip() {
        return order_tip;
    }

    public void setOrder_tip(double order_tip) {
        this.order_tip = order_tip;
    }

    public double getOrder_tax() {
        return order_tax;
    }

    public void setOrder_tax(double order_tax) {
        this.order_tax = order_tax;
    }

    public int getOrder_tax_percentage() {
        return order_tax_percentage;
    }

    public void setOrder_tax_percentage(int order_tax_percentage) {
        this.order_tax_percentage = order_tax_percentage;
    }

    public double getOrder_fee() {
        return order_fee;
    }

    public void setOrder_fee(double order_fee) {
        this.order_fee = order_fee;
    }

    public String getOrder_status() {
        return order_status;
    }

    public void setOrder_status(String order_status) {
        this.order_status = order_status;
    }

    public String getOrder_mode() {
        return order_mode;
    }

    public void setOrder_mode(String order_mode) {
        this.order_mode = order_mode;
    }

    public int getQuick_checkout() {
        return quick_checkout;
    }

    public void setQuick_checkout(int quick_checkout) {
        this.quick_checkout = quick_checkout;
    }

    public String getDelayed_charge_status() {
        return delayed_charge_status;
    }

    public void setDelayed_charge_status(String delayed_charge_status) {
        this.delayed_charge_status = delayed_charge_status;
    }

    public int getTraining_mode() {
        return training_mode;
    }

    public void setTraining_mode(int training_mode) {
        this.training_mode = training_mode;
    }

    public int getPayment_type() {
        return payment_type;
    }

    public void setPayment_type(int payment_type) {
        this.payment_type = payment_type;
    }

    public String getConfirmation_code() {
        return confirmation_code;
    }

    public void setConfirmation_code(String confirmation_code) {
        this.confirmation_code = confirmation_code;
    }

    public long getVenue_id() {
        return venue_id;
    }

    public void setVenue_id(long venue_id) {
        this.venue_id = venue_id;
    }

    public long getTab_id() {
        return tab_id;
    }

    public void setTab_id(long tab_id) {
        this.tab_id = tab_id;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public ArrayList<ItemCart> getCart() {
        return cart;
    }

    public void setCart(ArrayList<ItemCart> cart) {
        this.cart = cart;
    }

    public SeatInfo getSeat_info() {
        return seat_info;
    }

    public void setSeat_info(SeatInfo seat_info) {
        this.seat_info = seat_info;
    }

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public int getWait_time() {
        return wait_time;
    }

    public void setWait_time(int wait_time) {
        this.wait_time = wait_time;
    }

    /**
     * DATE_FORMAT stays a pattern string, and each parsing method builds a fresh SimpleDateFormat
     * from it. The display formatters are shared per instance. Formatter output follows the
     * default locale, so month names and the AM/PM marker depend on the device language.
     */
    private final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Renders a parsed date as the full month name, a two-digit day and a four-digit year.
     */
    private final SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("MMMM dd, yyyy");
    private final SimpleDateFormat DATE_FORMAT3 = new SimpleDateFormat("dd/MM/yyyy");
    private final SimpleDateFormat DATE_FORMAT4 = new SimpleDateFormat("hh:mm a");

    /**
     * Parses order_date with the server pattern and renders it as month name, day and year. A null
     * order_date, or text that does not match the pattern, makes parse throw. The exception is
     * logged with tag ERR and the method returns null, so callers must handle a null string.
     */
    public String getOrderPlacedAt(){
        // No time zone is set on this formatter, so parsing uses the device's default zone.
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        String dateString = null;
        try {
            Date date = df.parse(order_date);
            dateString = DATE_FORMAT2.format(date);
        }
        catch(Exception ex){
            Log.w("ERR", "Exception occured: " +  ex.getClass().getSimpleName(), ex);
        }
        return dateString;
    }

    /**
     * Runs the same parse as getOrderPlacedAt but returns the Date itself. It returns null on any
     * parse failure, including a null order_date.
     */
    public Date getDate() {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        Date date = null;
        try {
            date = df.parse(order_date);
        }
        catch(Exception ex){
            Log.w("ERR", "Exception occured: " +  ex.getClass().getSimpleName(), ex);
        }
        return date;
    }

    /**
     * Renders only the time of day on a 12-hour clock. For example, a stored 14:07:00 becomes
     * 02:07 followed by the locale's PM marker. It returns null when order_date is null or cannot
     * be parsed.
     */
    public String getTime(){
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        String dateString = null;
        try {
            Date date = df.parse(order_date);
            dateString = DATE_FORMAT4.format(date);
        } catch (Exception ex) {
            Log.w("ERR", "Exception occured: " + ex.getClass().getSimpleName(), ex);
        }
        return dateString;
    }

    /**
     * Compares every field, and compares cart, seat_info and venue through their own equals
     * methods. Doubles go through Double.compare rather than ==, so NaN matches NaN and 0.0 does
     * not match -0.0. This keeps equals consistent with the doubleToLongBits values used by
     * hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Order order = (Order) o;

        if (order_id != order.order_id) return false;
        if (Double.compare(order.order_total, order_total) != 0) return false;
        if (Double.compare(order.order_subtotal, order_subtotal) != 0) return false;
        if (Double.compare(order.order_original_subtotal, order_original_subtotal) != 0) return false;
        if (Double.compare(order.order_tip, order_tip) != 0) return false;
        if (Double.compare(order.order_tax, order_tax) != 0) return false;
        if (order_tax_percentage != order.order_tax_percentage) return false;
        if (Double.compare(order.order_fee, order_fee) != 0) return false;
        if (quick_checkout != order.quick_checkout) return false;
        if (training_mode != order.training_mode) return false;
        if (payment_type != order.payment_type) return false;
        if (venue_id != order.venue_id) return false;
        if (tab_id != order.tab_id) return false;
        if (wait_time != order.wait_time) return false;
        if (order_date != null ? !order_date.equals(order.order_date) : order.order_date != null)
            return false;
        if (order_date_tz != null ? !order_date_tz.equals(order.order_date_tz) : order.order_date_tz != null)
            return false;
        // A null order_status matches only a null order_status. The same holds for
        // confirmation_code below.
        if (order_status != null ? !order_status.equals(order.order_status) : order.order_status != null)
            return false;
        if (order_mode != null ? !order_mode.equals(order.order_mode) : order.order_mode != null)
            return false;
        if (delayed_charge_status != null ? !delayed_charge_status.equals(order.delayed_charge_status) : order.delayed_charge_status != null)
            return false;
        if (confirmation_code != null ? !confirmation_code.equals(order.confirmation_code) : order.confirmation_code != null)
            return false;
        if (customer_name != null ? !customer_name.equals(order.customer_name) : order.customer_name != null)
            return false;
        // ArrayList equality needs the same size and pairwise-equal items in the same order. The
        // same items in a different order make the two orders unequal.
        if (cart != null ? !cart.equals(order.cart) : order.cart != null) return false;
        if (seat_info != null ? !seat_info.equals(order.seat_info) : order.seat_info != null)
            return false;
        return venue != null ? venue.equals(order.venue) : order.venue == null;
    }

    /**
     * Combines every field that equals compares, multiplying the running result by 31 at each
     * step, so equal orders always give equal hashes. Each long is folded by XOR of its high and
     * low 32-bit halves; for order_id 5 the high half is 0, so the start value is 5. Null
     * references add 0.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = (int) (order_id ^ (order_id >>> 32));
        result = 31 * result + (order_date != null ? order_date.hashCode() : 0);
        result = 31 * result + (order_date_tz != null ? order_date_tz.hashCode() : 0);
        // Hashes the double's bit pattern, the same representation that Double.compare
        // distinguishes in equals.
        temp = Double.doubleToLongBits(order_total);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(order_subtotal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(order_original_subtotal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(order_tip);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(order_tax);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + order_tax_percentage;
        temp = Double.doubleToLongBits(order_fee);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (order_status != null ? order_status.hashCode() : 0);
        result = 31 * result + (order_mode != null ? order_mode.hashCode() : 0);
        result = 31 * result + quick_checkout;
        result = 31 * result + (delayed_charge_status != null ? delayed_charge_status.hashCode() : 0);
        result = 31 * result + training_mode;
        result = 31 * result + payment_type;
        result = 31 * result + (confirmation_code != null ? confirmation_code.hashCode() : 0);
        result = 31 * result + (int) (venue_id ^ (venue_id >>> 32));
        result = 31 * result + (int) (tab_id ^ (tab_id >>> 32));
        result = 31 * result + (customer_name != null ? customer_name.hashCode() : 0);
        result = 31 * result + wait_time;
        result = 31 * result + (cart != null ? cart.hashCode() : 0);
        result = 31 * result + (seat_info != null ? seat_info.hashCode() : 0);
        result = 31 * result + (venue != null ? venue.hashCode() : 0);
        return result;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel stores no field names,
     * so any mismatch in order or type shifts every later value.
     */
    private void readFromParcel(Parcel in){
        order_id = in.readLong();
        order_date = in.readString();
        order_date_tz = in.readString();
        order_total = in.readDouble();
        order_subtotal = in.readDouble();
        order_original_subtotal = in.readDouble();
        order_tip = in.readDouble();
        order_tax = in.readDouble();
        order_tax_percentage = in.readInt();
        order_fee = in.readDouble();
        order_status = in.readString();
        order_mode = in.readString();
        quick_checkout = in.readInt();
        delayed_charge_status = in.readString();
        training_mode = in.readInt();
        payment_type = in.readInt();
        confirmation_code = in.readString();
        venue_id = in.readLong();
        tab_id = in.readLong();
        customer_name = in.readString();
        wait_time = in.readInt();
        // readList appends into an existing list, so an empty one must exist first.
        cart = new ArrayList<ItemCart>();
        in.readList(cart, ItemCart.class.getClassLoader());
        // readParcelable returns null when writeParcelable was given null, so a missing seat_info
        // or venue comes back as null.
        seat_info = in.readParcelable(SeatInfo.class.getClassLoader());
        venue = in.readParcelable(Venue.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes each primitive with its matching typed call and each string with writeString, which
     * accepts null. The cart goes through writeList and the two nested objects through
     * writeParcelable, with flags passed on.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(order_id);
        dest.writeString(order_date);
        dest.writeString(order_date_tz);
        dest.writeDouble(order_total);
        dest.writeDouble(order_subtotal);
        dest.writeDouble(order_original_subtotal);
        dest.writeDouble(order_tip);
        dest.writeDouble(order_tax);
        dest.writeInt(order_tax_percentage);
        dest.writeDouble(order_fee);
        dest.writeString(order_status);
        dest.writeString(order_mode);
        dest.writeInt(quick_checkout);
        dest.writeString(delayed_charge_status);
        dest.writeInt(training_mode);
        dest.writeInt(payment_type);
        dest.writeString(confirmation_code);
        dest.writeLong(venue_id);
        dest.writeLong(tab_id);
        dest.writeString(customer_name);
        dest.writeInt(wait_time);
        dest.writeList(cart);
        dest.writeParcelable(seat_info, flags);
        dest.writeParcelable(venue, flags);
    }

    /**
     * Android looks up this static field by name when it unparcels an Order. createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
