/*
 * Stores campus card data per user in a local SQLite database and returns it wrapped in
 * CampusCardDataWrapper objects, along with each card's university icon. A single lazily created
 * instance owns the database helper, and each database access is preceded by initInstance. Cards
 * live in one table keyed by masked number and user id, icons in a second table with one row per
 * university, and reads go through a view that left-joins the two, so each card comes back with
 * its icon bytes or with null. Removing a card also drops icons that no card refers to any more.
 */
package com.valtetro.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The campus cards storage is following a singleton design pattern.
 * Data access is done through static methods only, but the class can
 * be considered thread safe as the initialization of the underlying
 * singleton instance is protected by synchronization.
 */
public final class CampusCardsStorage {

    private static final String TAG = "CampusCardStorage";

    private static final String CAMPUS_CARDS_STORAGE_NAME = "com.valtetro.android.data.CAMPUS_CARDS";

    private static final String CARD_IDS_PREFIX = "com.valtetro.android.data.CARD_IDS";

    private static final String CAMPUS_CARD_DATA_PREFIX = "com.valtetro.android.data.CARD_DATA";

    private static final String CAMPUS_CARD_ICON_PREFIX = "com.valtetro.android.data.CARD_ICON";

    private static final String CAMPUS_CARD_UNIVERSITY_ID_PREFIX = "com.valtetro.android.data.CARD_UNIVERSITY_ID";

    /**
     * Singleton instance of the class.
     */
    private static CampusCardsStorage currentInstance = null;

    /**
     * Database helper backing the storage.
     */
    private final CampusCardsDatabaseHelper databaseHelper;


    /**
     * Creates the schema on first open; the tables and the view are named through the column
     * interfaces below, which the outer class's queries also use.
     */
    private static final class CampusCardsDatabaseHelper extends SQLiteOpenHelper{

        private static final String CAMPUS_CARDS_DATABASE_NAME = "CampusCards";
        private static final int CAMPUS_CARDS_DATABASE_VERION = 1;

        private CampusCardsDatabaseHelper(Context context) {
            super(context, CAMPUS_CARDS_DATABASE_NAME, null, CAMPUS_CARDS_DATABASE_VERION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // The composite primary key with ON CONFLICT REPLACE means storing the same masked
            // number again for the same user overwrites the old row, while the same masked number
            // under a different user is a separate row.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "
                    + CampusCardsTableColumns.TABLE_NAME + "("
                    + CampusCardsTableColumns.MASKED_NUMBER + " TEXT NOT NULL, "
                    + CampusCardsTableColumns.ENCRYPTED_DATA + " BLOB, "
                    + CampusCardsTableColumns.UNIVERSITY_ID + " INTEGER, "
                    + CampusCardsTableColumns.USER_ID + " TEXT NOT NULL, "
                    + "PRIMARY KEY (" + CampusCardsTableColumns.MASKED_NUMBER + ", " + CampusCardsTableColumns.USER_ID + " ) ON CONFLICT REPLACE"
                    + " );");

            // university_id is UNIQUE, so each university holds at most one icon; hash keeps
            // Arrays.hashCode of the content so storeCampusCardData can compare a new icon without
            // reading the blob.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "
                    + UniversityIconsColumns.TABLE_NAME + "("
                    + UniversityIconsColumns.UNIVERSITY_ID + " INTEGER UNIQUE, "
                    + UniversityIconsColumns.ICON_CONTENT + " BLOB, "
                    + UniversityIconsColumns.ICON_CONTENT_HASH + " INTEGER"
                    + ");");

            // LEFT OUTER JOIN keeps cards whose university has no icon row; their content column
            // reads back as null.
            sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS " + CampusCardsDataView.VIEW_NAME + " AS "
                    + "SELECT "
                    + CampusCardsTableColumns.TABLE_NAME + "." + CampusCardsTableColumns.MASKED_NUMBER + " AS " + CampusCardsDataView.MASKED_NUMBER + ", "
                    + CampusCardsTableColumns.TABLE_NAME + "." + CampusCardsTableColumns.ENCRYPTED_DATA + " AS " + CampusCardsDataView.ENCRYPTED_DATA + ", "
                    + CampusCardsTableColumns.TABLE_NAME + "." + CampusCardsTableColumns.UNIVERSITY_ID + " AS " + CampusCardsDataView.UNIVERSITY_ID + ", "
                    + CampusCardsTableColumns.TABLE_NAME + "." + CampusCardsTableColumns.USER_ID + " AS " + CampusCardsDataView.USER_ID + ", "
                    + UniversityIconsColumns.TABLE_NAME + "." + UniversityIconsColumns.ICON_CONTENT + " AS " + CampusCardsDataView.ICON_CONTENT
                    + " FROM "
                    + CampusCardsTableColumns.TABLE_NAME + " LEFT OUTER JOIN " + UniversityIconsColumns.TABLE_NAME
                    + " ON " + CampusCardsTableColumns.TABLE_NAME + "." + CampusCardsTableColumns.UNIVERSITY_ID + " = " + UniversityIconsColumns.TABLE_NAME + "." + UniversityIconsColumns.UNIVERSITY_ID
                    + ";");
        }

        /**
         * Called only when an opened database has a version below the helper's version, which is
         * 1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        }

        private interface CampusCardsTableColumns{
            String TABLE_NAME = "campus_cards";
            String MASKED_NUMBER = "masked_number";
            String ENCRYPTED_DATA = "encrypted_data";
            String UNIVERSITY_ID = "university_id";
            String USER_ID = "user_id";
        }

        private interface UniversityIconsColumns{
            String TABLE_NAME = "university_icons";
            String UNIVERSITY_ID = "university_id";
            String ICON_CONTENT = "content";
            String ICON_CONTENT_HASH = "hash";
        }

        private interface CampusCardsDataView{
            String VIEW_NAME = "campus_cards_view";
            String MASKED_NUMBER = CampusCardsTableColumns.MASKED_NUMBER;
            String ENCRYPTED_DATA = CampusCardsTableColumns.ENCRYPTED_DATA;
            String UNIVERSITY_ID = CampusCardsTableColumns.UNIVERSITY_ID;
            String USER_ID = CampusCardsTableColumns.USER_ID;
            String ICON_CONTENT = UniversityIconsColumns.ICON_CONTENT;
            /**
             * Cursors built from this projection are read by position, so the index constants
             * below must match this array's order; reordering one without the other reads the
             * wrong columns.
             */
            String[] ALL_COLUMNS = new String[]{
                  MASKED_NUMBER,
                  ENCRYPTED_DATA,
                  UNIVERSITY_ID,
                  USER_ID,
                  ICON_CONTENT
            };
            int MASKED_NUMBER_COLUMN_INDEX = 0;
            int ENCRYPTED_DATA_COLUMN_INDEX = 1;
            int UNIVERSITY_ID_COLUMN_INDEX = 2;
            int USER_ID_COLUMN_INDEX = 3;
            int ICON_CONTENT_COLUMN_INDEX = 4;
        }
    }



    /**
     * Basic constructor for the {@link com.valtetro.android.data.CampusCardsStorage} class.
     * Prevents instantiation from the outside, the static {@link com.valtetro.android.data.CampusCardsStorage#initInstance(android.content.Context)} method
     * initializes the instance if its not been already.
     * @param context the {@link android.content.Context} whose application context is used
     *                for the database helper.
     */
    private CampusCardsStorage(final Context context){
        // Set the database helper up
        databaseHelper = new CampusCardsDatabaseHelper(context.getApplicationContext());
    }

    /**
     * Initializes the singleton instance of the class. Access to the instance creation
     * is protected using synchronization to prevent multiple threads from initializing
     * different instances.
     * @param context the context used for initializing the instance.
     */
    private static void initInstance(final Context context){
        // Double-checked: the unsynchronized test skips the lock once the instance exists, and the
        // second test inside the lock stops two threads that both saw null from creating two
        // instances.
        if(currentInstance == null){
            synchronized (CampusCardsStorage.class){
                if(currentInstance == null){
                    currentInstance = new CampusCardsStorage(context);
                    // Opening the writable database right away runs onCreate on first use, so the
                    // tables and view exist before any query; SQLiteOpenHelper keeps this
                    // connection open for later getReadableDatabase and getWritableDatabase calls.
                    currentInstance.databaseHelper.getWritableDatabase();
                }
            }
        }
    }

    /**
     * Returns every card stored for the user, each with its icon bytes from the view, or an empty
     * set when the user has none. The user id is checked before the database is touched, so a null
     * id throws NullPointerException and an empty one IllegalArgumentException. The wrapper does
     * not override equals or hashCode, so the set keeps each row as its own element.
     */
    public static Set<CampusCardDataWrapper> getCampusCardIdsForUser(final Context context, final String userId){
        Objects.requireNonNull(userId, "User id cannot be null");
        if(TextUtils.isEmpty(userId)){
            throw new IllegalArgumentException("User id cannot be empty");
        }
        initInstance(context);
        final SQLiteDatabase database = currentInstance.databaseHelper.getReadableDatabase();
        final Cursor cursor = database.query(
                CampusCardsDatabaseHelper.CampusCardsDataView.VIEW_NAME,
                CampusCardsDatabaseHelper.CampusCardsDataView.ALL_COLUMNS,
                CampusCardsDatabaseHelper.CampusCardsDataView.USER_ID + " = ?",
                new String[]{ userId }, null, null, null
        );
        final Set<CampusCardDataWrapper> campusCards = new HashSet<>();
        if(cursor != null){
            try{
                // moveToFirst is false on an empty result, so the do-while body only runs when
                // there is at least one row.
                if(cursor.moveToFirst()){
                    do{
                        final CampusCardDataWrapper cardData = new CampusCardDataWrapper();
                        cardData.cardId = cursor.getString(CampusCardsDatabaseHelper.CampusCardsDataView.MASKED_NUMBER_COLUMN_INDEX);
                        cardData.universityId = cursor.getLong(CampusCardsDatabaseHelper.CampusCardsDataView.UNIVERSITY_ID_COLUMN_INDEX);
                        cardData.encodedCardData = cursor.getBlob(CampusCardsDatabaseHelper.CampusCardsDataView.ENCRYPTED_DATA_COLUMN_INDEX);
                        cardData.iconData = cursor.getBlob(CampusCardsDatabaseHelper.CampusCardsDataView.ICON_CONTENT_COLUMN_INDEX);
                        cardData.userId = cursor.getString(CampusCardsDatabaseHelper.CampusCardsDataView.USER_ID_COLUMN_INDEX);
                        campusCards.add(cardData);
                    }while (cursor.moveToNext());
                }
            }finally {
                // Closed in finally so the cursor is released even if a column read throws.
                cursor.close();
            }
        }
        return campusCards;
    }

    /**
     * Retrieves the {@link com.valtetro.android.data.CampusCardsStorage.CampusCardDataWrapper} instance for the campus card id from the internal storage
     * @param context the {@link android.content.Context} used for initializing the card storage instance if not created already
     * @param userId the user the campus card belongs to
     * @param cardId the campus card id used to retrieve the {@link com.valtetro.android.data.CampusCardsStorage.CampusCardDataWrapper}
     *               instance. The card id cannot be null or empty
     * @return the {@link com.valtetro.android.data.CampusCardsStorage.CampusCardDataWrapper} instance for that user or null if that
     * card id is not found locally.
     */
    public static CampusCardsStorage.CampusCardDataWrapper readCampusCardDataForId(final Context context, final String userId, final String cardId){
        Objects.requireNonNull(cardId, "Campus card id cannot be null");
        if(TextUtils.isEmpty(cardId)){
            throw new IllegalArgumentException("Campus card id cannot be empty");
        }
        // Only card id and user id are set on this probe; the overload below uses them as the
        // query keys and returns a separate wrapper.
        final CampusCardDataWrapper cardData = new CampusCardDataWrapper();
        cardData.cardId = cardId;
        cardData.userId = userId;
        return readCampusCardDataForId(context, cardData);
    }

    /**
     * Looks the card up in the view by masked number and user id and returns a new wrapper filled
     * from the first row, leaving the passed one unchanged; returns null when no row matches. The
     * primary key allows at most one matching row.
     */
    public static CampusCardDataWrapper readCampusCardDataForId(Context context, CampusCardDataWrapper cardData){
        Objects.requireNonNull(cardData, "Campus card wrapper cannot be null");
        initInstance(context);
        final SQLiteDatabase database = currentInstance.databaseHelper.getReadableDatabase();
        final Cursor dataCursor = database.query(CampusCardsDatabaseHelper.CampusCardsDataView.VIEW_NAME, CampusCardsDatabaseHelper.CampusCardsDataView.ALL_COLUMNS,
                CampusCardsDatabaseHelper.CampusCardsDataView.MASKED_NUMBER + " = ? AND " + CampusCardsDatabaseHelper.CampusCardsDataView.USER_ID + " = ?",
                new String[]{ cardData.cardId, cardData.userId }, null, null, null
        );
        if(dataCursor != null ){
            try{
                if(dataCursor.moveToFirst()){

                    final CampusCardDataWrapper storedData = new CampusCardDataWrapper();
                    storedData.cardId = dataCursor.getString(CampusCardsDatabaseHelper.CampusCardsDataView.MASKED_NUMBER_COLUMN_INDEX);
                    storedData.universityId = dataCursor.getLong(CampusCardsDatabaseHelper.CampusCardsDataView.UNIVERSITY_ID_COLUMN_INDEX);
                    storedData.encodedCardData = dataCursor.getBlob(CampusCardsDatabaseHelper.CampusCardsDataView.ENCRYPTED_DATA_COLUMN_INDEX);
                    storedData.iconData = dataCursor.getBlob(CampusCardsDatabaseHelper.CampusCardsDataView.ICON_CONTENT_COLUMN_INDEX);
                    storedData.userId = dataCursor.getString(CampusCardsDatabaseHelper.CampusCardsDataView.USER_ID_COLUMN_INDEX);
                    return storedData;
                }
            }finally {
                dataCursor.close();
            }
        }
        return null;
    }

    /**
     * Stores the passed in campus card data
     * @param context the context used for initializing the card storage instance if not created already.
     * @param maskedCardId the backend identifier for the card.
     * @param encodedCardData the card data
     */
    public static void storeCampusCardData(Context context, final String userId, String maskedCardId, long universityId, byte[] encodedCardData, byte[] encodedUniversityIconData){
        // Card data is required, but the icon bytes may be null; Arrays.hashCode then gives 0 and
        // the null is stored as the icon content.
        Objects.requireNonNull(encodedCardData, "Campus card data cannot be null");
        initInstance(context);
        final SQLiteDatabase database = currentInstance.databaseHelper.getWritableDatabase();
        final ContentValues cardData = new ContentValues();
        cardData.put(CampusCardsDatabaseHelper.CampusCardsTableColumns.MASKED_NUMBER, maskedCardId);
        cardData.put(CampusCardsDatabaseHelper.CampusCardsTableColumns.USER_ID, userId);
        cardData.put(CampusCardsDatabaseHelper.CampusCardsTableColumns.UNIVERSITY_ID, universityId);
        cardData.put(CampusCardsDatabaseHelper.CampusCardsTableColumns.ENCRYPTED_DATA, encodedCardData);
        // CONFLICT_REPLACE, on top of the table's key, replaces an earlier row for the same user
        // and masked number, so the call works as insert-or-overwrite.
        database.insertWithOnConflict(CampusCardsDatabaseHelper.CampusCardsTableColumns.TABLE_NAME, null,
                cardData, SQLiteDatabase.CONFLICT_REPLACE);

        // The flags choose one of three paths: no icon row for this university gives an insert, a
        // row with a different hash gives an update, and a row with an equal hash leaves the icon
        // as it is. For example, storing a second card of university 7 with the same icon bytes
        // finds the same hash and writes nothing.
        boolean reinsertIcon = false;
        boolean insertIcon = true;
        final int contentHash = Arrays.hashCode(encodedUniversityIconData);
        Cursor cursor =
                database.query(CampusCardsDatabaseHelper.UniversityIconsColumns.TABLE_NAME,
                        new String[]{ CampusCardsDatabaseHelper.UniversityIconsColumns.ICON_CONTENT_HASH },
                CampusCardsDatabaseHelper.UniversityIconsColumns.UNIVERSITY_ID + " = ?",
                new String[]{ Long.toString(universityId)}, null, null, null);
        if(cursor != null){
            try{
                if(cursor.moveToFirst()) {

                    // The decision rests on the stored hash alone; the stored bytes are not read
                    // or compared.
                    if (contentHash != cursor.getInt(0)) {
                        // If it exists differently, reinsert the icon
                        insertIcon = true;
                        reinsertIcon = true;
                    } else {
                        // The same icon is already stored
                        insertIcon = false;
                    }
                }

            }finally {
                cursor.close();
            }
        }


        if(insertIcon){
            final ContentValues iconData = new ContentValues();
            iconData.put(CampusCardsDatabaseHelper.UniversityIconsColumns.ICON_CONTENT, encodedUniversityIconData);
            iconData.put(CampusCardsDatabaseHelper.UniversityIconsColumns.ICON_CONTENT_HASH, contentHash);
            // Update rather than insert, because the UNIQUE university_id would reject a second
            // row for the same university.
            if(reinsertIcon){
                database.update(CampusCardsDatabaseHelper.UniversityIconsColumns.TABLE_NAME,
                        iconData,
                        CampusCardsDatabaseHelper.UniversityIconsColumns.UNIVERSITY_ID + " = ?",
                        new String[]{ Long.toString(universityId)});
            }else{
                // The university id is only needed on the insert path; the update finds the row by
                // it through its where clause.
                iconData.put(CampusCardsDatabaseHelper.UniversityIconsColumns.UNIVERSITY_ID, universityId);
                database.insert(CampusCardsDatabaseHelper.UniversityIconsColumns.TABLE_NAME, null, iconData);
            }
        }

    }

    /**
     * Removes the campus card data for the {@link com.valtetro.android.data.CampusCardsStorage.CampusCardDataWrapper} instance.
     * This is convenient if already having a {@link com.valtetro.android.data.CampusCardsStorage.CampusCardDataWrapper} instance for
     * that campus card and saves additional lookups.
     * @param context the context used for initializing the card storage instance if not created
     *                already.
     * @param cardData the campus card data to be removed.
     */
    public static void removeCampusCard(Context context, CampusCardDataWrapper cardData){
        // Uses the wrapper's user and card ids; a null wrapper throws NullPointerException here.
        removeCampusCard(context, cardData.userId, cardData.cardId);
    }


    /**
     * Deletes the campus card data for the given user and card id.
     */
    public static void removeCampusCard(Context context, final String userId, String cardId){
        Objects.requireNonNull(cardId, "Campus card id cannot be null");
        if(TextUtils.isEmpty(cardId)){
            throw new IllegalArgumentException("Campus card id cannot be empty");
        }
        initInstance(context);
        final SQLiteDatabase database = currentInstance.databaseHelper.getWritableDatabase();
        // Deletes the single row matching this user and card; when no row matches, nothing is
        // deleted.
        database.delete(CampusCardsDatabaseHelper.CampusCardsTableColumns.TABLE_NAME,
                CampusCardsDatabaseHelper.CampusCardsTableColumns.USER_ID + " = ? AND " + CampusCardsDatabaseHelper.CampusCardsTableColumns.MASKED_NUMBER + " = ?",
                new String[]{ userId, cardId });
        // Get rid of icons that are no longer relevant
        database.delete(CampusCardsDatabaseHelper.UniversityIconsColumns.TABLE_NAME,
                CampusCardsDatabaseHelper.UniversityIconsColumns.UNIVERSITY_ID + " NOT IN "
                        + "(SELECT DISTINCT " + CampusCardsDatabaseHelper.CampusCardsTableColumns.UNIVERSITY_ID + " FROM "
                            + CampusCardsDatabaseHelper.CampusCardsTableColumns.TABLE_NAME
                        + ")",
                null);
    }

    /**
     * Returns the same wrapper when it already carries icon bytes; otherwise reads the card again
     * and returns that new wrapper, which is null when the card row is gone and may still have
     * null icon data when its university has no icon row.
     */
    public static CampusCardsStorage.CampusCardDataWrapper readCampusCardIcon(Context context, CampusCardsStorage.CampusCardDataWrapper cardData){
        Objects.requireNonNull(cardData, "Campus card id cannot be null");
        if(cardData.iconData != null) return cardData;
        return readCampusCardDataForId(context, cardData);
    }


    /**
     * Wrapper class for storing campus card data
     */
    public static final class CampusCardDataWrapper implements Comparable<CampusCardDataWrapper>{

        /**
         * All fields are set only by the enclosing class's storage methods, since the constructor
         * is private and there are no setters.
         */
        private String cardId;
        private byte[] encodedCardData;
        private byte[] iconData;
        private long universityId;
        private String userId;

        private CampusCardDataWrapper(){

        }

        public String getCardId(){
            return cardId;
        }

        public byte[] getEncodedCardData(){
            // Returns the stored array itself, so changes a caller makes to it are seen by every
            // holder of this wrapper.
            return encodedCardData;
        }

        public byte[] getIconData(){
            return iconData;
        }

        public long getUniversityId() {
            return universityId;
        }

        @Override
        public int compareTo(CampusCardDataWrapper o) {
            // Orders by card id; a null argument counts as smaller than this wrapper.
            return o != null ? cardId.compareTo(o.cardId) : 1;
        }

        public String getUserId() {
            return userId;
        }
    }
}
