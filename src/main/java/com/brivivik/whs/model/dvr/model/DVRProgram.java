/*
 * Models a program stored on the DVR and maps it to and from the DVR_Program SQLite table. Title,
 * episode title and description feed search and sort forms that are built lazily and cached; the
 * setters for those fields clear the caches. When the programming type or series id is not set,
 * each is inferred from a 14-character TMS id. Rows are read through the Cursor constructor, which
 * expects the aliased columns of DB_SELECT_ALL_COLUMNS. Rows are written through upsertDB, which
 * checks for the row and then inserts or updates it, at most once per object.
 */
package com.brivivik.whs.model.dvr.model;

import android.database.Cursor;

import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.guide.protocols.ICastCrewBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.ProgramBase;
import com.brivivik.whs.util.StringFormatters;
import com.brivivik.whs.util.db.ISQLiteManager;

import java.text.Normalizer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The identity inherited from DVRRoot is the TMS id; equality and hashing also come from DVRRoot
 * and depend on that id alone.
 */
public class DVRProgram extends DVRRoot implements IDVRProgram {

    public static final String DB_TABLE_NAME = "DVR_Program";
    /**
     * Column reference in table(column) form, for use in the foreign-key clauses of other tables.
     */
    public static final String DB_FOREIGN_KEY_PROGRAM_ID = "DVR_Program(program_id)";

    private static final String DB_TABLE_DROP = "DROP TABLE IF EXISTS DVR_Program";
    public static final String DB_COLUMN_MPAA_RATING = "mpaa_rating";
    public static final String DB_COLUMN_ORIGINAL_AIR_DATE = "original_air_date";
    public static final String DB_COLUMN_PROGRAM_ID = "program_id";
    public static final String DB_COLUMN_RELEASE_YEAR = "release_year";
    public static final String DB_COLUMN_SERIES_ID = "alt_series_id";
    public static final String DB_COLUMN_STAR_RATING = "star_rating";
    public static final String DB_COLUMN_TITLE = "title";
    public static final String DB_COLUMN_TYPE = "type";
    public static final String DB_COLUMN_EPISODE_TITLE = "episode_title";
    public static final String DB_COLUMN_EPISODE_NUMBER = "episode_number";
    public static final String DB_COLUMN_DESCRIPTION = "description";

    /**
     * The aliases keep these columns apart from same-named columns of other tables when this table
     * is joined; program_id alone keeps its bare name.
     */
    public static final String DB_ALIAS_PREFIX = "DProgram_";
    public static final String DB_ALIAS_MPAA_RATING = DB_ALIAS_PREFIX + DB_COLUMN_MPAA_RATING;
    public static final String DB_ALIAS_STAR_RATING = DB_ALIAS_PREFIX + DB_COLUMN_STAR_RATING;
    public static final String DB_ALIAS_ORIGINAL_AIR_DATE = DB_ALIAS_PREFIX + DB_COLUMN_ORIGINAL_AIR_DATE;
    public static final String DB_ALIAS_PROGRAM_ID = DB_COLUMN_PROGRAM_ID;
    public static final String DB_ALIAS_RELEASE_YEAR = DB_ALIAS_PREFIX + DB_COLUMN_RELEASE_YEAR;
    public static final String DB_ALIAS_SERIES_ID = DB_ALIAS_PREFIX + DB_COLUMN_SERIES_ID;
    public static final String DB_ALIAS_TITLE = DB_ALIAS_PREFIX + DB_COLUMN_TITLE;
    public static final String DB_ALIAS_TYPE = DB_ALIAS_PREFIX + DB_COLUMN_TYPE;
    public static final String DB_ALIAS_EPISODE_TITLE = DB_ALIAS_PREFIX + DB_COLUMN_EPISODE_TITLE;
    public static final String DB_ALIAS_EPISODE_NUMBER = DB_ALIAS_PREFIX + DB_COLUMN_EPISODE_NUMBER;
    public static final String DB_ALIAS_DESCRIPTION = DB_ALIAS_PREFIX + DB_COLUMN_DESCRIPTION;

    /**
     * This column order fixes the positional order of DB_INSERT's eleven placeholders. The
     * ratings, release year and type are NOT NULL, so every insert binds ints for them; the air
     * date is nullable epoch milliseconds.
     */
    private static final String DB_TABLE_CREATE =
            "CREATE TABLE " + DB_TABLE_NAME +
                    "(" +
                    DB_COLUMN_PROGRAM_ID    + " TEXT PRIMARY KEY," +
                    DB_COLUMN_TITLE         + " TEXT," +
                    DB_COLUMN_EPISODE_TITLE + " TEXT," +
                    DB_COLUMN_DESCRIPTION   + " TEXT," +
                    DB_COLUMN_EPISODE_NUMBER+ " TEXT," +
                    DB_COLUMN_STAR_RATING   + " INTEGER NOT NULL," +
                    DB_COLUMN_MPAA_RATING   + " INTEGER NOT NULL," +
                    DB_COLUMN_RELEASE_YEAR  + " INTEGER NOT NULL," +
                    DB_COLUMN_ORIGINAL_AIR_DATE + " INTEGER," +
                    DB_COLUMN_SERIES_ID     + " TEXT," +
                    DB_COLUMN_TYPE          + " INTEGER NOT NULL" +
                    ")";

    /**
     * Index on the series id column; getCreateTableDB creates it after the table and
     * getDropTableDB drops it before the table.
     */
    public static final String DB_INDEX_SERIES_ID = "dvr_index_" + DB_COLUMN_SERIES_ID;
    private static final String DB_INDEX_DROP_SERIES_ID = "DROP INDEX IF EXISTS "+DB_INDEX_SERIES_ID;
    private static final String DB_INDEX_CREATE_SERIES_ID = "CREATE INDEX "+DB_INDEX_SERIES_ID+" ON "+DB_TABLE_NAME+"("+DB_COLUMN_SERIES_ID+")";

    /**
     * OR IGNORE turns a second insert with an existing program_id into a silent no-op rather than
     * a constraint error, so upsertDB checks for the row first and takes the update path when it
     * exists.
     */
    public static final String DB_INSERT =
            "INSERT OR IGNORE INTO " + DB_TABLE_NAME + " VALUES (?,?,?,?,?,?,?,?,?,?,?)";

    public static final String DB_SELECT_ALL =
            "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_PROGRAM_ID + " = ?";

    /**
     * The ten SET values come first and program_id binds last, into the WHERE clause; updateDB's
     * argument array follows this order.
     */
    public static final String DB_UPDATE =
            "UPDATE " + DB_TABLE_NAME + " SET " +
                    DB_COLUMN_TITLE + " = ?, " +
                    DB_COLUMN_EPISODE_TITLE + " = ?, " +
                    DB_COLUMN_DESCRIPTION + " = ?, " +
                    DB_COLUMN_EPISODE_NUMBER + " = ?, " +
                    DB_COLUMN_STAR_RATING + " = ?, " +
                    DB_COLUMN_MPAA_RATING + " = ?, " +
                    DB_COLUMN_RELEASE_YEAR + " = ?, " +
                    DB_COLUMN_ORIGINAL_AIR_DATE + " = ?, " +
                    DB_COLUMN_SERIES_ID + " = ?, " +
                    DB_COLUMN_TYPE + " = ?" +
                    " WHERE " + DB_COLUMN_PROGRAM_ID + " = ? ";

    public static final String DB_DELETE =
            "DELETE FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_PROGRAM_ID + " = ?";

    /**
     * Select-list fragment that qualifies each column with the table name and renames it to its
     * alias; the Cursor constructor reads these alias names, so a query must include this fragment
     * for that constructor to work.
     */
    public static final String DB_SELECT_ALL_COLUMNS =
            DB_TABLE_NAME+ "." + DB_COLUMN_PROGRAM_ID + " AS " +
                    DB_ALIAS_PROGRAM_ID + ", " +
                    DB_TABLE_NAME+ "." + DB_COLUMN_TITLE + " AS " +
                    DB_ALIAS_TITLE + ", " +
                    DB_TABLE_NAME+ "." + DB_COLUMN_EPISODE_TITLE + " AS " +
                    DB_ALIAS_EPISODE_TITLE + ", " +
                    DB_TABLE_NAME+ "." + DB_COLUMN_DESCRIPTION + " AS " +
                    DB_ALIAS_DESCRIPTION + ", " +
                    DB_TABLE_NAME+ "." + DB_COLUMN_EPISODE_NUMBER + " AS " +
                    DB_ALIAS_EPISODE_NUMBER + ", " +
                    DB_TABLE_NAME+ "." + DB_COLUMN_STAR_RATING + " AS " +
                    DB_ALIAS_STAR_RATING + ", " +
                    DB_TABLE_NAME+ "." + DB_COLUMN_MPAA_RATING + " AS " +
                    DB_ALIAS_MPAA_RATING + ", " +
                    DB_TABLE_NAME+ "." + DB_COLUMN_RELEASE_YEAR + " AS " +
                    DB_ALIAS_RELEASE_YEAR + ", " +
                    DB_TABLE_NAME+ "." + DB_COLUMN_ORIGINAL_AIR_DATE + " AS " +
                    DB_ALIAS_ORIGINAL_AIR_DATE + ", " +
                    DB_TABLE_NAME+ "." + DB_COLUMN_SERIES_ID + " AS " +
                    DB_ALIAS_SERIES_ID + ", " +
                    DB_TABLE_NAME+ "." + DB_COLUMN_TYPE + " AS " +
                    DB_ALIAS_TYPE;

    private String _title;
    /**
     * The sortable and searchable fields are caches derived from the raw text; null means not yet
     * computed, and the getters fill them on demand.
     */
    private String _sortableTitle;
    private String _searchableTitle;
    private String _episodeTitle;
    private String _sortableEpisodeTitle;
    private String _searchableEpisodeTitle;
    private String _description;
    private String _searchableDescription;
    private String _episodeNumber;
    private int _mpaaRating;
    private int _starRating;
    private int _releaseYear;
    private Calendar _originalAirDate;
    /**
     * Cast and crew are held only in memory; the table has no column for them.
     */
    private ICastCrewBase _castCrew;
    private String _seriesID;
    private String _recommendationId;
    private IProgramBase.EProgrammingType _type = IProgramBase.EProgrammingType.PROGRAMMINGTYPE_UNKNOWN;
    /**
     * Key recorded by the first upsertDB call; once it is set, later upserts skip the database.
     */
    private String _dbUpdatedKey;

    /**
     * Sets only the identity, series id and type; the title and other text fields stay null, and
     * the numeric fields stay 0.
     */
    public DVRProgram(IDVRManager dvr, String tmsid, String seriesID, IProgramBase.EProgrammingType type) {
        super(dvr, tmsid);
        _seriesID = seriesID;
        _type = type;
    }

    public DVRProgram(IDVRManager dvr,
                      String tmsid,
                      String title,
                      String episodeTitle,
                      String description,
                      String episodeNumber,
                      int starRating,
                      int mpaaRating,
                      int releaseYear,
                      Calendar originalAirDate,
                      String seriesID,
                      IProgramBase.EProgrammingType type) {
        // Going through the setters starts every cached search and sort form at null.
        super(dvr, tmsid);

        setTitle(title);
        setEpisodeTitle(episodeTitle);
        setDescription(description);
        setEpisodeNumber(episodeNumber);
        setStarRating(starRating);
        setMpaaRating(mpaaRating);
        setReleaseYear(releaseYear);
        setOriginalAirDate(originalAirDate);
        setSeriesID(seriesID);
        setType(type);
    }

    /**
     * Clearing both caches makes getSearchableTitle and getSortableTitle rebuild from the new
     * title; without this they would keep returning forms of the old text.
     */
    @Override
    public void setTitle(String title) {
        _title = title;
        _sortableTitle = null;
        _searchableTitle = null;
    }

    @Override
    public String getTitle() { return _title; }

    @Override
    public void setEpisodeTitle(String episodeTitle) {
        // Same cache reset as setTitle, applied to the episode-title forms.
        _episodeTitle = episodeTitle;
        _sortableEpisodeTitle = null;
        _searchableEpisodeTitle = null;
    }

    @Override
    public String getEpisodeTitle() { return _episodeTitle; }

    @Override
    public void setDescription(String description) {
        // The description has only a searchable form, so only that cache is reset.
        _description = description;
        _searchableDescription = null;
    }

    @Override
    public String getDescription() { return _description; }

    @Override
    public String getTmsid() { return _identity; }

    @Override
    public int compareTitle(IProgramBase p) {
        return ProgramBase.compareTitle(this, p);
    }

    @Override
    public int compareEpisodeTitle(IProgramBase p) {
        return ProgramBase.compareEpisodeTitle(this, p);
    }

    /**
     * Calls getType, so an unset type on a 14-character id starting with SH or EP still counts as
     * an episode.
     */
    @Override
    public boolean isEpisode() {
        return getType() == IProgramBase.EProgrammingType.PROGRAMMINGTYPE_SHOW ||
                getType() == IProgramBase.EProgrammingType.PROGRAMMINGTYPE_EPISODE;
    }

    @Override
    public void setSeriesID(String seriesID) {
        _seriesID = seriesID;
    }

    /**
     * A non-empty explicit series id wins; an empty string counts as unset. Otherwise, an episode
     * whose id is EP followed by 12 characters, such as EPabcdefgh1234, yields abcdefgh. Every
     * other case returns null.
     */
    @Override
    public String getSeriesID() {
        if (_seriesID != null && _seriesID.length() > 0) {
            return _seriesID;
        }

        String id = getTmsid();

        // episode/show TMS ids embed the series id in characters 2..10
        if (isEpisode() && id != null && id.length() == 14) {
            return getTmsid().substring(2, 10);
        }

        return null;
    }

    /**
     * Computed once from the title and cached until setTitle or setSearchableTitle replaces it;
     * returns null while the title is null.
     */
    @Override
    public String getSearchableTitle() {
        if (_searchableTitle == null && _title != null) {
            String guideTitle = _title.toLowerCase(Locale.getDefault());
            _searchableTitle = getSearchableString(guideTitle);
        }

        return _searchableTitle;
    }

    /**
     * Built from the searchable form, so StringFormatters.stripArticles works on text that is
     * already lowercase and free of diacritics. A value installed through setSearchableTitle
     * therefore carries through to this form.
     */
    @Override
    public String getSortableTitle() {
        if (_sortableTitle == null && _title != null) {
            _sortableTitle = StringFormatters.stripArticles(getSearchableTitle());
        }

        return _sortableTitle;
    }

    @Override
    public String getSearchableDescription() {
        if (_searchableDescription == null && _description != null) {
            String guideDescription = _description.toLowerCase(Locale.getDefault());
            _searchableDescription = getSearchableString(guideDescription);
        }

        return _searchableDescription;
    }

    @Override
    public String getSearchableEpisodeTitle() {
        if (_searchableEpisodeTitle == null && _episodeTitle != null) {
            String searchTitle = _episodeTitle.toLowerCase(Locale.getDefault());
            searchTitle = getSearchableString(searchTitle);

            _searchableEpisodeTitle = searchTitle;
        }

        return _searchableEpisodeTitle;
    }

    /**
     * Same scheme as getSortableTitle, applied to the episode title.
     */
    @Override
    public String getSortableEpisodeTitle() {
        if (_sortableEpisodeTitle == null && _episodeTitle != null) {
            _sortableEpisodeTitle = StringFormatters.stripArticles(getSearchableEpisodeTitle());
        }

        return _sortableEpisodeTitle;
    }

    @Override
    public void setType(IProgramBase.EProgrammingType type) { _type = type; }

    /**
     * Inference runs only when the stored type is unknown or at or past PROGRAMMINGTYPE_INVALID
     * and the id has 14 characters. The two-letter prefix picks the type; for example, MV plus 12
     * characters gives PROGRAMMINGTYPE_MOVIE. A found type is stored and not recomputed, but an
     * unmatched prefix stores unknown, so the check runs again on the next call.
     */
    @Override
    public IProgramBase.EProgrammingType getType() {
        // derive an unknown or invalid type from the TMS id prefix
        if ((_type == IProgramBase.EProgrammingType.PROGRAMMINGTYPE_UNKNOWN ||
                _type.ordinal() >= IProgramBase.EProgrammingType.PROGRAMMINGTYPE_INVALID.ordinal()) &&
                getTmsid() != null &&
                getTmsid().length() == 14 ) {
                if (_identity.startsWith("SH")) {
                    _type = IProgramBase.EProgrammingType.PROGRAMMINGTYPE_SHOW;
                } else if (_identity.startsWith("EP")) {
                    _type = IProgramBase.EProgrammingType.PROGRAMMINGTYPE_EPISODE;
                } else if (_identity.startsWith("MV")) {
                    _type = IProgramBase.EProgrammingType.PROGRAMMINGTYPE_MOVIE;
                } else if (_identity.startsWith("SP")) {
                    _type = IProgramBase.EProgrammingType.PROGRAMMINGTYPE_SPORTS;
                } else {
                    _type = IProgramBase.EProgrammingType.PROGRAMMINGTYPE_UNKNOWN;
                }
            }

        return _type;
    }

    /**
     * Reads nothing from the cursor; rows are loaded through the Cursor constructor instead.
     */
    @Override
    public void bind(Cursor c) {

    }

    @Override
    public int getMpaaRating() { return _mpaaRating; }

    @Override
    public void setMpaaRating(int mpaaRating) {
        _mpaaRating = mpaaRating;
    }

    @Override
    public int getStarRating() { return _starRating; }

    @Override
    public void setStarRating(int starRating) {
        _starRating = starRating;
    }

    @Override
    public int getReleaseYear() { return _releaseYear; }

    @Override
    public void setReleaseYear(int releaseYear) {
        _releaseYear = releaseYear;
    }

    @Override
    public Calendar getOriginalAirDate() { return _originalAirDate; }

    @Override
    public void setOriginalAirDate(Calendar airDate) { _originalAirDate = airDate; }

    @Override
    public ICastCrewBase getCastCrew() { return _castCrew; }

    @Override
    public void setCastCrew(ICastCrewBase castAndCrew) {
        _castCrew = castAndCrew;
    }

    @Override
    public String getEpisodeNumber() { return _episodeNumber; }

    @Override
    public void setEpisodeNumber(String episodeNumber) {
        _episodeNumber = episodeNumber;
    }

    /**
     * These setters install precomputed cached forms directly; a later setTitle, setEpisodeTitle
     * or setDescription clears the matching ones again.
     */
    @Override
    public void setSearchableTitle(String title) { _searchableTitle = title; }

    @Override
    public void setSortableEpisodeTitle(String episodeTitle) { _sortableEpisodeTitle = episodeTitle; }

    @Override
    public void setSearchableEpisodeTitle(String episodeTitle) { _searchableEpisodeTitle = episodeTitle; }

    @Override
    public void setSearchableDescription(String description) { _searchableDescription = description; }

    @Override
    public void setSortableTitle(String sortableTitle) { _sortableTitle = sortableTitle; }

    /**
     * The season is not stored: this returns 0, and setSeasonNumber discards its argument.
     */
    @Override
    public int getSeasonNumber() {
        return 0;
    }

    /**
     * Categories, genres, primary category and showings are not held here, so these return null
     * and the showing count returns 0; callers must allow for null lists.
     */
    @Override
    public List<String> getCategories() {
        return null;
    }

    @Override
    public List<String> getGenres() {
        return null;
    }

    @Override
    public String getPrimaryCategory() {
        return null;
    }

    @Override
    public List<? extends IShowingBase> getShowings() {
        return null;
    }

    @Override
    public int getShowingsCount() {
        return 0;
    }

    // lowercases and strips diacritics
    private String getSearchableString(String strIncoming) {
        return Normalizer.normalize(strIncoming.toLowerCase(Locale.getDefault()), Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * The table must exist before an index can be created on it, so the table statement comes
     * first.
     */
    public static String[] getCreateTableDB() {
        return new String[]{ DB_TABLE_CREATE, DB_INDEX_CREATE_SERIES_ID };
    }

    /**
     * Reverses the creation order: the index is dropped before its table.
     */
    public static String[] getDropTableDB() {
        return new String[]{ DB_INDEX_DROP_SERIES_ID, DB_TABLE_DROP };
    }

    @Override
    public void setSeasonNumber(int seasonNumber) {
        // no-op
    }

    /**
     * Values bind positionally in DB_TABLE_CREATE's column order. The air date goes in as epoch
     * milliseconds or null and the type as its enum ordinal. The series id goes through
     * getSeriesID, so an id inferred from the TMS id is the one stored. Returns the identity as
     * the row key.
     */
    private String insertDB(ISQLiteManager db) {
        db.execSQL(
                ISQLiteManager.DatabaseSelector.DatabaseDVR,
                DB_INSERT,
                new Object[]{
                        _identity,
                        _title,
                        _episodeTitle,
                        _description,
                        _episodeNumber,
                        _starRating,
                        _mpaaRating,
                        _releaseYear,
                        (_originalAirDate != null ? _originalAirDate.getTimeInMillis() : null),
                        getSeriesID(),
                        getType().ordinal(),
                });

        return _identity;
    }

    /**
     * Binds the same values as insertDB except the identity, which goes last for the WHERE clause;
     * if no row has that id, nothing changes.
     */
    private String updateDB(ISQLiteManager db) {
        db.execSQL(
                ISQLiteManager.DatabaseSelector.DatabaseDVR,
                DB_UPDATE,
                new Object[]{
                        _title,
                        _episodeTitle,
                        _description,
                        _episodeNumber,
                        _starRating,
                        _mpaaRating,
                        _releaseYear,
                        (_originalAirDate != null ? _originalAirDate.getTimeInMillis() : null),
                        getSeriesID(),
                        getType().ordinal(),
                        _identity
                });

        return _identity;
    }

    @Override
    public String getRecommendationId() {
        return _recommendationId;
    }

    /**
     * The cursor must carry the DB_SELECT_ALL_COLUMNS aliases, since getColumnIndex returns -1 for
     * a missing name. A null air date gives a null Calendar, and EProgrammingType.get turns the
     * stored ordinal back into a type.
     */
    public DVRProgram(IDVRManager dvr, Cursor c) {
        this(dvr,
            c.getString(c.getColumnIndex(DVRProgram.DB_ALIAS_PROGRAM_ID)),
            c.getString(c.getColumnIndex(DVRProgram.DB_ALIAS_TITLE)),
            c.getString(c.getColumnIndex(DVRProgram.DB_ALIAS_EPISODE_TITLE)),
            c.getString(c.getColumnIndex(DVRProgram.DB_ALIAS_DESCRIPTION)),
            c.getString(c.getColumnIndex(DVRProgram.DB_ALIAS_EPISODE_NUMBER)),
            c.getInt(c.getColumnIndex(DVRProgram.DB_ALIAS_STAR_RATING)),
            c.getInt(c.getColumnIndex(DVRProgram.DB_ALIAS_MPAA_RATING)),
            c.getInt(c.getColumnIndex(DVRProgram.DB_ALIAS_RELEASE_YEAR)),
            (c.isNull(c.getColumnIndex(DVRProgram.DB_ALIAS_ORIGINAL_AIR_DATE)) ? null : calendarFromMs(c.getLong(c.getColumnIndex(DVRProgram.DB_ALIAS_ORIGINAL_AIR_DATE)))),
            c.getString(c.getColumnIndex(DVRProgram.DB_ALIAS_SERIES_ID)),
            IProgramBase.EProgrammingType.get(c.getInt(c.getColumnIndex(DVRProgram.DB_ALIAS_TYPE)))
        );
    }

    /**
     * Works at most once per object. The first call looks the id up with DB_SELECT_ALL, inserts if
     * no row came back (a null cursor counts as none) or updates otherwise, and stores the id in
     * _dbUpdatedKey. Later calls return that key without touching the database, so field changes
     * made after the first call are not written by this method.
     */
    @Override
    public String upsertDB(ISQLiteManager db) {
        if (_dbUpdatedKey == null) {
            Cursor cursor = db.query(ISQLiteManager.DatabaseSelector.DatabaseDVR, DVRProgram.DB_SELECT_ALL, new String[]{_identity});
            boolean exists = false;

            if (cursor != null) {
                exists = cursor.moveToFirst();
                // Closed as soon as existence is known, since only whether a row exists is needed.
                cursor.close();
            }

            if (!exists) {
                _dbUpdatedKey = insertDB(db);
            } else {
                _dbUpdatedKey = updateDB(db);
            }
        }

        return _dbUpdatedKey;
    }

    /**
     * Inverse of the getTimeInMillis value stored on write; the Calendar uses the time zone from
     * MoxiAccount.getTimeZone rather than the JVM default.
     */
    private static Calendar calendarFromMs(long value) {
        Calendar calendar = new GregorianCalendar(MoxiAccount.getTimeZone());
        calendar.setTimeInMillis(value);
        return calendar;
    }

    /**
     * No categories are held, so no category ever matches.
     */
    @Override
    public boolean matchCategory(String category) {
        return false;
    }
}
