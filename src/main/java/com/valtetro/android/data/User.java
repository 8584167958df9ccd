/*
 * Keeps one signed-in user across app restarts by writing it as JSON to the default shared
 * preferences under one key and reading it back in the Context constructor. Static checks such as
 * isUserLoggedIn rebuild a User from that stored JSON. save replaces the stored copy, while clear
 * and signoutCurrentUser remove it. A separate pair of keys holds a login and password for signup,
 * which signing out does not touch. The same fields also travel through a Parcel in a fixed order.
 */
package com.valtetro.android.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The signed-in user, as the login and signup calls return it. One user at a time is stored as
 * JSON in the default shared preferences; a user is logged in while a stored user has an id.
 * user_type is 1 for a guest account and 2 for a member; a user built with nothing stored has 0.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class User implements Parcelable {

    private static final String TAG = "User";
    /**
     * These are keys in the default shared preferences: the stored user lives under the first, and
     * the signup login and password under the other two.
     */
    private static final String STORED_USER_JSON = "stored_user_json";
    private static final String STORED_LOGIN_FOR_SIGNUP = "stored_login_for_signup";
    private static final String STORED_PASSWORD_FOR_SIGNUP = "stored_password_for_signup";

    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("email")
    private String email;
    @JsonProperty("secondary_email")
    private String secondaryEmail;
    @JsonProperty("mobile")
    private String mobile;
    @JsonProperty("credit_card")
    private String creditCard;
    @JsonProperty("card_type")
    private String cardType;
    @JsonProperty("expiration_date")
    private String expirationDate;
    @JsonProperty("profile_photo")
    private String profilePhoto;
    @JsonProperty("is_facebook_user")
    private boolean facebookUser;
    /**
     * This field is primitive, so stored JSON without user_type reads as 0.
     */
    @JsonProperty("user_type")
    private int userType;

    public User() {
    }

    /**
     * Loads the stored user. With none stored, or stored data that cannot be read, every field is
     * empty.
     */
    public User(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(STORED_USER_JSON, null);
        if (json != null) {
            try {
                // readerForUpdating fills the fields of this object rather than creating a new
                // User; keys missing from the JSON leave their fields at null, false or 0.
                mapper().readerForUpdating(this).readValue(json);
            } catch (IOException e) {
                // A read error is logged, not thrown, so callers always get a User object back.
                Log.w(TAG, "Stored user cannot be read", e);
            }
        }
    }

    protected User(Parcel in) {
        // Reads the nine strings, then the flag and the type, in the order writeToParcel writes
        // them.
        id = in.readString();
        name = in.readString();
        email = in.readString();
        secondaryEmail = in.readString();
        mobile = in.readString();
        creditCard = in.readString();
        cardType = in.readString();
        expirationDate = in.readString();
        profilePhoto = in.readString();
        // The flag travels as a byte, 1 or 0, mirroring writeToParcel.
        facebookUser = in.readByte() != 0;
        userType = in.readInt();
    }

    private static ObjectMapper mapper() {
        // Creates a new mapper on each call, set to skip keys the class does not declare, so
        // stored JSON with extra keys still loads instead of failing.
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static boolean isUserLoggedIn(Context context) {
        // TextUtils.isEmpty treats null and "" alike, so an empty id counts as logged out; each
        // call reads and parses the preferences again.
        return !TextUtils.isEmpty(new User(context).getId());
    }

    /**
     * Stores this user in place of the stored one. Returns whether it was written.
     */
    public boolean save(Context context) {
        try {
            // Only the annotated fields are written, under their JSON names, because getter,
            // is-getter and setter detection are all off.
            String json = mapper().writeValueAsString(this);
            // commit writes synchronously and reports whether the write succeeded, which is what
            // save returns.
            return PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(STORED_USER_JSON, json).commit();
        } catch (IOException e) {
            Log.w(TAG, "User cannot be stored", e);
            return false;
        }
    }

    /**
     * Removes the stored user and empties this one.
     */
    public void clear(Context context) {
        // Removes the stored copy before emptying the fields; the signup login and password keys
        // are kept.
        signoutCurrentUser(context);
        id = null;
        name = null;
        email = null;
        secondaryEmail = null;
        mobile = null;
        creditCard = null;
        cardType = null;
        expirationDate = null;
        profilePhoto = null;
        facebookUser = false;
        userType = 0;
    }

    public static void signoutCurrentUser(Context context) {
        // commit blocks until the removal is written.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(STORED_USER_JSON).commit();
    }

    /**
     * Login kept for signing up at checkout; null when none is kept.
     */
    public static String storedLoginForSignup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(STORED_LOGIN_FOR_SIGNUP, null);
    }

    public static String storedPasswordForSignup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(STORED_PASSWORD_FOR_SIGNUP, null);
    }

    public static void removeStoredUserLoginAndPassword(Context context) {
        // apply updates the preferences in memory at once and writes to disk in the background, so
        // the next read already sees both keys gone.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(STORED_LOGIN_FOR_SIGNUP).remove(STORED_PASSWORD_FOR_SIGNUP).apply();
    }

    /**
     * Lower-case hex MD5 of the string's bytes, 32 characters.
     */
    public static String md5(String s) {
        try {
            // getBytes uses the platform default charset; a null string throws
            // NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes());
            // BigInteger with signum 1 reads the digest as a positive number, and %032x pads it
            // back to 32 hex digits, since a digest whose first byte is zero would otherwise print
            // shorter.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide the MD5 digest, so this exception is not expected.
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSecondaryEmail() {
        return secondaryEmail;
    }

    public void setSecondaryEmail(String secondaryEmail) {
        this.secondaryEmail = secondaryEmail;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(String creditCard) {
        this.creditCard = creditCard;
    }

    public String getCard_type() {
        return cardType;
    }

    public void setCard_type(String cardType) {
        this.cardType = cardType;
    }

    public String getExpiration_date() {
        return expirationDate;
    }

    public void setExpiration_date(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getProfile_photo() {
        return profilePhoto;
    }

    public void setProfile_photo(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public boolean isFacebookUser() {
        return facebookUser;
    }

    public void setIsFacebookUser(boolean facebookUser) {
        this.facebookUser = facebookUser;
    }

    public int getUserType() {
        return userType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(secondaryEmail);
        dest.writeString(mobile);
        dest.writeString(creditCard);
        dest.writeString(cardType);
        dest.writeString(expirationDate);
        dest.writeString(profilePhoto);
        dest.writeByte((byte) (facebookUser ? 1 : 0));
        dest.writeInt(userType);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Outcome of a login or signup through AppetizeSession.
     */
    public interface UserLoginResponseHandler {
        void onSuccess(User user);

        void onFailure(Throwable throwable, String errorMessage);
    }
}
