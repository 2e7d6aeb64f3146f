/*
 * Caches app settings from a private SharedPreferences file in fields. load() reads every cached
 * value once, first migrating an older settingsVersion, and most getters and setters call load()
 * lazily. Setters skip the write when the value is unchanged and commit synchronously. They update
 * the cached field only when the commit succeeds and return the commit result. Dates are stored as
 * "yyyy-MM-dd HH:mm:ss" strings in UTC through one shared formatter. Some values bypass the cache
 * and hit the preferences on every call: unique id, statistic position, subscription state and
 * period type.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.alreren.spender.application.Spender;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.InputValidator;
import com.alreren.spender.utils.PasswordHasher;

import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.log.FileLogger;
import app.model.report.StatisticPeriod;

import app.util.Preconditions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class Settings {

    /**
     * All defaults are null, so a missing key reads back as a null string or a null date.
     */
    static final String defaultPasswordHash = null;
    static final String defaultRateTimerStartDate = null;
    static final String defaultBudgetStartDate = null;
    static final String defaultBudgetFinishDate = null;
    static final String defaultLastRatesDate = null;
    static final String defaultSyncUserEmail = null;
    static final String defaultSyncUserPassword = null;

    /**
     * Set at the start of load(), so later calls return at once and the cached fields are never
     * reread from disk.
     */
    boolean loaded;

    Context context;
    SharedPreferences preferences;

    boolean itemTypeHintVisible;
    boolean passwordEnabled;
    String passwordHash;
    Date rateTimerStartDate;
    Date budgetStartDate;
    Date budgetFinishDate;
    Date lastRatesDate;
    boolean activationFlag;
    TimeZone timeZone;
    SimpleDateFormat dateFormat;

    int rateMode = 0;

    int syncManagerState;

    String syncUserEmail;
    String syncUserPassword;

    public Settings(Context context){
        Preconditions.checkNotNull(context);
        this.context = context;
    }

    /**
     * Generated once and persisted. Later calls return the stored value, and synchronized keeps
     * two callers on this instance from creating two ids.
     */
    public synchronized String getUniqueId(){
        SharedPreferences prefs = getPreferences();
        String uniqueId = prefs.getString("PREF_UNIQUE_ID", null);
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PREF_UNIQUE_ID", uniqueId);
            editor.commit();
        }
        return uniqueId;
    }

	public void setStatisticPosition(int position) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt("statisticPosition", position);
		editor.commit();
	}

	public void setSubscriptionState(int state) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt("subscriptionState", state);
		editor.commit();
	}

	public int getSubscriptionState() {
		return getPreferences().getInt("subscriptionState", 0);
	}

    /**
     * Runs one step per version from fromVersion up to toVersion - 1. Only step 1 does work, so
     * migrating from 1 to 3 runs case 1 and then the empty default for 2.
     */
    void migrateSettings(int fromVersion, int toVersion){
        for(int version = fromVersion; version < toVersion; version++){
            switch(version){
                // migrate "budgetEnabled" setting
                case 1:
                    // Moves the "budgetEnabled" flag out of the preferences and into the database.
                    // The key is removed and committed before the database write, and a database
                    // failure is only logged.
                    SharedPreferences prefs = getPreferences();
                    boolean budgetEnabled = prefs.getBoolean("budgetEnabled", false);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("budgetEnabled");
                    editor.commit();
                    FinanceDatabase db = Spender.getInstance().getDatabase();
                    try {
                        db.setBudgetActivated(budgetEnabled);
                    } catch (app.database.DatabaseException e) {
                        FileLogger.logException(e);
                    }
                    break;

                default: break;
            }
        }
    }

    public void setPeriodType(StatisticPeriod type) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("period_type", type.getPeriodId());
        editor.commit();
    }

    /**
     * Returns false for a null input, a failed hash or no stored hash, since equals(null) is
     * false; otherwise it compares the input's hash with the stored one.
     */
    public boolean checkPassword(String password) {
        if (password == null) {
            return false;
        }
        load();
        if (!loaded) {
            return false;
        }
        String actualHash = PasswordHasher.hash(password);
        if (actualHash == null) {
            return false;
        }
        return actualHash.equals(passwordHash);
    }

    public boolean setLastRatesDate(Date date) {
        load();
        // An unchanged date, per DateUtils.areDatesEqual, returns true without writing.
        if (DateUtils.areDatesEqual(date, lastRatesDate)) {
            return true;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        // A null date is written as a null string, which SharedPreferences treats as removing the
        // key, so load() later reads null.
        editor.putString("lcrdd", date != null? getDateFormat().format(date) : null);
        boolean result = editor.commit();
        if (result) {
            lastRatesDate = date;
        }
        return result;
    }

    public boolean setBudgetDates(Date budgetStart, Date budgetFinish) {
        load();
        if (DateUtils.areDatesEqual(budgetStart, this.budgetStartDate)
                && DateUtils.areDatesEqual(budgetFinish, this.budgetFinishDate)) {
            return true;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("bssd", budgetStart != null? getDateFormat().format(budgetStart) : null);
        editor.putString("bsfd", budgetFinish != null? getDateFormat().format(budgetFinish) : null);
        boolean result = editor.commit();
        if (result) {
            this.budgetStartDate = budgetStart;
            this.budgetFinishDate = budgetFinish;
        }
        return result;
    }

    public boolean setActivationFlag(boolean value){
		load();
		// With no change to write, the result is just isLoaded(), which is always true after
		// load().
		boolean result = isLoaded();
		if (value != this.activationFlag) {
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.putBoolean("uafv1xa", value);
			result = editor.commit();
			if (result) {
				this.activationFlag = value;
			}
		}
		return result;
	}

	public boolean getActivationFlag(){
		load();
		return activationFlag;
	}

    public boolean setRateMode(int rateMode) {
        load();
        // Also returns true when nothing was loaded, so true does not always mean the value was
        // stored.
        if (!loaded) {
            return true;
        }
        if (rateMode == this.rateMode) {
            return true;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("rateMode", rateMode);
        boolean result = editor.commit();
        if (result) {
            this.rateMode = rateMode;
        }
        return result;
    }

    /**
     * Does not call load(): it writes the enabled flag and the hash together and sets both cached
     * fields only if the commit succeeds. A hash failure returns false before anything is written.
     */
    public boolean setPassword(String password) {
        Preconditions.checkNotNull(password);
        String passwordHash = PasswordHasher.hash(password);
        if (passwordHash == null) {
            return false;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("passwordEnabled", true);
        editor.putString("passwordHash", passwordHash);
        boolean result = editor.commit();
        if (result) {
            this.passwordEnabled = true;
            this.passwordHash = passwordHash;
        } else {
            return false;
        }
        return true;
    }

    public boolean setRateTimerStartDate(Date date) {
        load();
        boolean result = isLoaded();
        if (isLoaded() && !DateUtils.areDatesEqual(date, rateTimerStartDate)) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString("rateTimerStartDate", date != null? getDateFormat().format(date) : null);
            result = editor.commit();
            if (result) {
                rateTimerStartDate = date;
            }
        }
        return result;
    }

    public boolean setItemTypeHintVisible(boolean visible) {
        load();
        if (visible == itemTypeHintVisible) {
            return true;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("switchItemTypeHintVisible", visible);
        boolean result = editor.commit();
        if (result) {
            itemTypeHintVisible = visible;
        }
        return result;
    }

    /**
     * Clears the flag and the hash in one commit; the cached fields change only when that commit
     * succeeds.
     */
    public boolean removePassword() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("passwordEnabled", false);
        editor.remove("passwordHash");
        if (editor.commit()) {
            passwordEnabled = false;
            passwordHash = null;
            return true;
        }
        return false;
    }

    public boolean setSyncManagerState(int state) {
        load();
        boolean result = isLoaded();
        if (isLoaded() && state != syncManagerState) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putInt("syncManagerState", state);
            result = editor.commit();
            if (result) {
                syncManagerState = state;
            }
        }
        return result;
    }

    public boolean setSyncUserEmail(String value) {
        load();
        boolean result = isLoaded();
        if (isLoaded() && !InputValidator.areEqual(value, syncUserEmail)) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString("syncUserEmail", value);
            result = editor.commit();
            if (result) {
                syncUserEmail = value;
            }
        }
        return result;
    }

    public Date getBudgetFinishDate() {
        load();
        return budgetFinishDate;
    }

    public boolean setSyncUserPassword(String value) {
        load();
        boolean result = isLoaded();
        if (isLoaded() && !InputValidator.areEqual(value, syncUserPassword)) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString("syncUserPassword", value);
            result = editor.commit();
            if (result) {
                syncUserPassword = value;
            }
        }
        return result;
    }

    public Date getBudgetStartDate() {
        load();
        return budgetStartDate;
    }

    public Date getLastRatesDate() {
        load();
        return lastRatesDate;
    }

    public StatisticPeriod getPeriodType() {
        SharedPreferences prefs = getPreferences();
        return StatisticPeriod.fromId(prefs.getInt("period_type", StatisticPeriod.Month.getPeriodId()));
    }

    public int getRateMode() {
        load();
        return rateMode;
    }

    /**
     * Opened once in MODE_PRIVATE and reused by every read and write on this instance.
     */
    SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = context.getSharedPreferences("com.alreren.spender", Context.MODE_PRIVATE);
        }
        return preferences;
    }

	public boolean isStatisticOpenedDirectly() {
		return getPreferences().getBoolean("statisticOpenedDirectly", false);
	}

	public int getStatisticPosition() {
		SharedPreferences prefs = getPreferences();
		return prefs.getInt("statisticPosition", 0);
	}

    public int getSyncManagerState() {
        load();
        return syncManagerState;
    }

    public String getSyncUserEmail() {
        load();
        return syncUserEmail;
    }

    public String getSyncUserPassword() {
        load();
        return syncUserPassword;
    }

    /**
     * One formatter is created on first use with the UTC zone, so stored strings don't depend on
     * the device's time zone.
     */
    public SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(getTimeZone());
        }
        return dateFormat;
    }

    public TimeZone getTimeZone() {
        if (timeZone == null) {
            timeZone = TimeZone.getTimeZone("UTC");
        }
        Preconditions.checkNotNull(timeZone);
        return timeZone;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isPasswordEnabled() {
        load();
        return passwordEnabled;
    }

    public boolean isItemTypeHintVisible() {
        load();
        return itemTypeHintVisible;
    }

    public void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        SharedPreferences preferences = getPreferences();
        // A missing settingsVersion reads as 3, so fresh installs skip migration. A stored 1 runs
        // migrateSettings(1, 3) and then records 3 so it never runs again.
        int settingsVersion = preferences.getInt("settingsVersion", 3);
        if(settingsVersion != 3) {
            migrateSettings(settingsVersion, 3);
            preferences.edit().putInt("settingsVersion", 3).commit();
        }
        // The item-type hint defaults to visible, while password and activation default to off.
        itemTypeHintVisible = preferences.getBoolean("switchItemTypeHintVisible", true);
        passwordEnabled = preferences.getBoolean("passwordEnabled", false);
        passwordHash = preferences.getString("passwordHash", defaultPasswordHash);
        rateMode = preferences.getInt("rateMode", 0);
        try {
            String rateTimerStartDateValue = preferences.getString("rateTimerStartDate",
                    defaultRateTimerStartDate);
            // An unparseable stored date is logged and reset to null without stopping the rest of
            // the load.
            rateTimerStartDate = rateTimerStartDateValue != null? getDateFormat().parse(rateTimerStartDateValue) : null;
        } catch (Exception e) {
            FileLogger.logException(e);
            rateTimerStartDate = null;
        }
        preferences.getInt("balancePageIndex", 0);
        syncManagerState = preferences.getInt("syncManagerState", 0);
        syncUserEmail = preferences.getString("syncUserEmail", defaultSyncUserEmail);
        syncUserPassword = preferences.getString("syncUserPassword", defaultSyncUserPassword);
        activationFlag = preferences.getBoolean("uafv1xa", false);
        // Both budget dates share one try, so a bad start or finish string clears both dates.
        try {
            String budgetStartDateValue = preferences.getString("bssd", defaultBudgetStartDate);
            budgetStartDate = budgetStartDateValue != null? getDateFormat().parse(budgetStartDateValue) : null;
            String budgetFinishDateValue = preferences.getString("bsfd", defaultBudgetFinishDate);
            budgetFinishDate = budgetFinishDateValue != null? getDateFormat().parse(budgetFinishDateValue) : null;
        } catch (Exception e) {
            FileLogger.logException(e);
            budgetStartDate = null;
            budgetFinishDate = null;
        }
        try {
            String lastRatesDateValue = preferences.getString("lcrdd", defaultLastRatesDate);
            lastRatesDate = lastRatesDateValue != null? getDateFormat().parse(lastRatesDateValue) : null;
        } catch (Exception e) {
            FileLogger.logException(e);
            lastRatesDate = null;
        }
    }
}
