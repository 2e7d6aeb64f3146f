package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import app.model.Category;
import app.model.DatedAmount;
import app.model.Label;
import app.model.Schedule;
import app.model.Tag;
import app.model.TrackedEntry;
import app.model.Transaction;
import app.log.FileLogger;
import app.util.Preconditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinanceDatabase {
	public class Conversion {
		public final Date date;
		public final int precision;
		public final float rate;

		public Conversion(float rate, Date date, int precision) {
			this.rate = rate;
			this.date = date;
			this.precision = precision;
		}
	}

	public interface ChangeListener {
		void onChanged(FinanceDatabase db);
		void onDatabaseUpdated(FinanceDatabase db, int processed, int total, boolean finished);
	}

	class CategoryRecord {
		float budget;
		Date modificationDate;
		int image;
		boolean modified;
		int status;
		int itemType;
		long id;
		long accountId;
		String title;
		long globalId;
		int sequence;

		public CategoryRecord(long id) {
			this.id = id;
		}
	}

	class AccountRecord {
		int categoryId;
		float amount;
		String note;
		float rate;
		long globalId;
		String name;
		Date modificationDate;
		boolean modified;
		int status;
		int flags;
		long id;
		long sequence;

		public AccountRecord(long id) {
			this.id = id;
		}
	}

	android.content.Context context;
	DatabaseHelper clock;
	SQLiteDatabase database;
	SimpleDateFormat dateFormat;
	final Handler handler;
	GregorianCalendar calendar;
	boolean updating;
	final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>(2);
	boolean closing;
	// Currency 143 always resolves to this fixed rate of 1 without a lookup.
	final DatedAmount appCurrency = new DatedAmount(
		143, 1.0f, null);
	boolean ready;
	Boolean budgetActivated;

	public boolean deleteCategory(TrackedEntry category) throws StorageException {
		Preconditions.checkNotNull(category);
		Preconditions.checkPositive(category.getId());
		this.ensureOpen();
		boolean success = false;
		int flags = category.getDirtyFlags();
		if (flags != 0) {
			ContentValues params = new ContentValues(6);
			// Each set bit in the dirty flags writes one column: 8 the title to name, 16
			// getPriority to image, 64 getStatus to sequence, 32 getAmount to budget. With no bits
			// set, nothing is written and false is returned.
			if ((flags & 8) != 0) {
				params.put("name",
					category.getTitle());
			}
			if ((flags & 16) != 0) {
				params.put("image",
					category.getPriority());
			}
			if ((flags & 64) != 0) {
				params.put("sequence",
					category.getStatus());
			}
			if ((flags & 32) != 0) {
				params.put("budget",
					category.getAmount());
			}
			params.put("modificationDate",
				clock.currentTimestamp());
			// Setting modified to 1 makes the row eligible for the "modified and already synced"
			// branch of exportCategories.
			params.put("modified",
				1);
			if (database.update("category", params,
				String.format("%s=%d", "id",
				Long.valueOf(category.getId())),
				null) > 0) {
				success = true;
			}
		}
		// The change count moves only when the update touched at least one row, so an unknown id
		// leaves listeners quiet.
		if (success) {
			incrementChangeCount();
		}
		return success;
	}

	public ArrayList<TrackedEntry> getCategories(int itemType) throws StorageException {
		return this.getCategories(itemType, false);
	}

	public JSONArray exportAccounts(long userId) throws StorageException {
		Preconditions.checkPositive(userId);
		this.ensureOpen();
		JSONArray accountsList = null;
		// Synced rows modified since, plus live rows that have no global id yet.
		Cursor cursor = database.query(
			String.format("%s AS a LEFT OUTER JOIN %s AS ua ON ua.%s=%d AND a.%s=ua.%s",
			"account", "userAccount", "userId", Long.valueOf(userId), "id", "accountId"),
			new String[] { String.format("a.%s", "id"), String.format("ua.%s", "globalId"),
			String.format("a.%s", "name"), String.format("a.%s", "currencyId"),
			String.format("a.%s", "appCurrencyRate"), String.format("a.%s", "appCurrencyRateDate"),
			String.format("a.%s", "offset"), String.format("a.%s", "sequence"),
			String.format("a.%s", "modificationDate"), String.format("a.%s", "state") },
			String.format("(a.%s=1 AND ua.%s IS NOT NULL) OR (a.%s=%d AND ua.%s IS NULL)", "modified", "globalId",
			"state", 0, "globalId"),
			null, null, null, null);
		if (cursor == null) {
			throw new StorageException();
		}
		try {
			if (cursor.getCount() > 0) {
				accountsList = new JSONArray();
				int appCurrencyId = getDefaultCurrencyId();
				while (cursor.moveToNext()) {
					JSONObject account = new JSONObject();
					// A null global id means the account is known only locally, so the local id
					// goes under "i" instead of the global id under "g".
					boolean builtIn = cursor.isNull(1);
					account.put(builtIn ? "i" : "g",
						builtIn ? cursor.getLong(0) : cursor.getLong(1));
					if (!cursor.isNull(2)) {
						account.put("n",
							cursor.getString(2));
					}
					int currencyId = cursor.getInt(3);
					// Fields equal to their defaults are left out to keep the payload small: the
					// default currency, a rate of 1, an opening balance of 0, a sequence of 0 and
					// state 0.
					if (currencyId != appCurrencyId) {
						account.put("u",
							currencyId);
					}
					float rate = cursor.getFloat(4);
					if (rate != 1.0f) {
						account.put("r",
							rate);
					}
					String rateDate = cursor.getString(5);
					if (rateDate != null) {
						account.put("d",
							rateDate);
					}
					float openingBalance = cursor.getFloat(6);
					if (openingBalance != 0.0f) {
						account.put("o",
							openingBalance);
					}
					float sequence = cursor.getFloat(7);
					if (sequence != 0.0f) {
						account.put("e",
							sequence);
					}
					account.put("m",
						cursor.getString(8));
					int state = cursor.getInt(9);
					if (state != 0) {
						account.put("s",
							state);
					}
					accountsList.put(account);
				}
			}
		} catch (Exception e) {
			FileLogger.logException(e);
			throw new StorageException();
		} finally {
			cursor.close();
		}
		// Returns null rather than an empty array when nothing qualifies.
		return accountsList;
	}

	public void clearAllData() throws StorageException {
		this.ensureOpen();
		// Items, their user links and months are deleted, and live accounts are reset, in one
		// transaction so a failure leaves all of them unchanged.
		try {
			database.beginTransaction();
			database.delete("item",
				null, null);
			database.delete("userItem",
				null, null);
			this.deleteMonths();
			ContentValues params = new ContentValues(4);
			params.put("balance",
				0.0f);
			params.put("offset",
				0.0f);
			params.put("modificationDate",
				this.getDateFormat().format(
				new Date()));
			// Reset accounts are marked modified so the zeroed balance and offset are picked up by
			// the next export.
			params.put("modified",
				1);
			database.update("account", params,
				String.format("%s=%d", "state", 0), null);
			this.setAllRevisions(0L);
			database.setTransactionSuccessful();
			// This runs after the transaction is marked successful. If it throws, the data is
			// still committed in endTransaction even though StorageException is raised.
			this.incrementChangeCount();
		} catch (Exception e) {
			FileLogger.logException(e);
			throw new StorageException();
		} finally {
			database.endTransaction();
		}
	}

	public void saveAccount(Transaction account) throws StorageException {
		Preconditions.checkNotNull(account);
		// This uses checkValidId rather than checkPositive, so the accepted ids are whatever
		// checkValidId allows, not only values above zero.
		Preconditions.checkValidId(account.getId());
		this.ensureOpen();
		try {
			database.beginTransaction();
			this.createAccount(account);
			database.setTransactionSuccessful();
			this.incrementChangeCount();
		} catch (Exception e) {
			FileLogger.logException(e);
			throw new StorageException();
		} finally {
			database.endTransaction();
		}
	}

	public ArrayList<Category> getActiveCategories(int itemType) throws StorageException {
		// Only item types 0 and 1 are accepted. Results are ordered by the sequence column.
		Preconditions.checkArgument((itemType == 0) || (itemType == 1));
		this.ensureOpen();
		Cursor cursor = database.query("category",
			new String[] { "id", "name", "image" },
			String.format("%s=%d AND %s=%d", "itemType", itemType,
			"state", 0), null, null, null, "sequence", null);
		if (cursor == null) {
			throw new StorageException();
		}
		ArrayList<Category> categories = null;
		if (cursor.getCount() > 0) {
			categories = new ArrayList<Category>(cursor.getCount());
			long categoryId;
			String categoryTitle;
			int categoryIcon;
			while (cursor.moveToNext()) {
				categoryId = cursor.getLong(0);
				categoryTitle = cursor.getString(1);
				categoryIcon = cursor.getInt(2);
				categories.add(new Category(
					categoryId, categoryTitle, categoryIcon));
			}
		}
		cursor.close();
		// Returns null rather than an empty list when no live category of this type exists.
		return categories;
	}

	public JSONArray exportCategories(long userId) throws StorageException {
		Preconditions.checkPositive(userId);
		this.ensureOpen();
		JSONArray categoriesList = null;
		Cursor cursor = database.query(
			String.format("%s AS c LEFT OUTER JOIN %s AS uc ON uc.%s=%d AND c.%s=uc.%s",
			"category", "userCategory", "userId", Long.valueOf(userId), "id", "categoryId"),
			new String[] { String.format("c.%s", "id"), String.format("uc.%s", "globalId"),
			String.format("c.%s", "itemType"), String.format("c.%s", "name"),
			String.format("c.%s", "image"), String.format("c.%s", "budget"), String.format("c.%s", "sequence"),
			String.format("c.%s", "modificationDate"), String.format("c.%s", "state") },
			String.format("(c.%s=1 AND uc.%s IS NOT NULL) OR (c.%s=%d AND uc.%s IS NULL)", "modified", "globalId",
			"state", 0, "globalId"),
			null, null, null, null);
		if (cursor == null) {
			throw new StorageException();
		}
		try {
			if (cursor.getCount() > 0) {
				categoriesList = new JSONArray();
				while (cursor.moveToNext()) {
					JSONObject category = new JSONObject();
					boolean builtIn = cursor.isNull(1);
					category.put(builtIn ? "i" : "g",
						builtIn ? cursor.getLong(0) : cursor.getLong(1));
					int type = cursor.getInt(2);
					float budget = cursor.getFloat(5);
					long sequenceNumber = cursor.getLong(6);
					int state = cursor.getInt(8);
					// Type 0 is the default and is omitted. Name and image ("p") are always
					// written, even when null or zero.
					if (type != 0) {
						category.put("t",
							type);
					}
					category.put("n",
						cursor.getString(3));
					category.put("p",
						cursor.getInt(4));
					if (budget != 0.0f) {
						category.put("b",
							budget);
					}
					if (sequenceNumber != 0) {
						category.put("e",
							cursor.getLong(6));
					}
					category.put("m",
						cursor.getString(7));
					if (state != 0) {
						category.put("s",
							state);
					}
					categoriesList.put(category);
				}
			}
		} catch (Exception e) {
			FileLogger.logException(e);
			throw new StorageException();
		} finally {
			cursor.close();
		}
		return categoriesList;
	}

	void deleteMonths() {
		database.delete("month",
			null, null);
	}

	public boolean deleteAccount(Transaction account) throws StorageException {
		Preconditions.checkNotNull(account);
		Preconditions.checkPositive(account.getId());
		this.ensureOpen();
		boolean success = false;
		try {
			// The transaction is committed even when updateAccount reports no change. Only the
			// change count depends on the result, and it is raised after the transaction ends.
			database.beginTransaction();
			if (this.updateAccount(account)) {
				success = true;
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			FileLogger.logException(e);
			throw new StorageException();
		} finally {
			database.endTransaction();
		}
		if (success) {
			this.incrementChangeCount();
		}
		return success;
	}

	public Tag getCurrency(int currencyId) throws StorageException {
		Preconditions.checkArgument(Tag.isValidIndex(currencyId));
		this.ensureOpen();
		Cursor cursor = database.query("currency",
			new String[] { "id", "code", "symbol", "name", "initialRate",
			"initialRateDate" },
			String.format("%s=%d", "id", Integer.valueOf(
			currencyId)), null, null, null, null, null);
		if (cursor == null) {
			throw new StorageException();
		}
		Tag currency = null;
		try {
			// Returns null when no currency has this id. A stored rate date that cannot be parsed
			// becomes a StorageException.
			if (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				String code = cursor.getString(1);
				String symbol = cursor.getString(2);
				String title = cursor.getString(3);
				float rate = cursor.getFloat(4);
				Date rateDate = this.getDateFormat().parse(
					cursor.getString(5));
				currency = new Tag(
					id, code, symbol, title, rate, rateDate);
			}
		} catch (ParseException e) {
			FileLogger.logException(e);
			throw new StorageException();
		} finally {
			cursor.close();
		}
		return currency;
	}

	public JSONArray exportItems(long userId) throws StorageException {
		Preconditions.checkPositive(userId);
		this.ensureOpen();
		JSONArray itemsList = null;
		int appCurrencyId = this.getDefaultCurrencyId();
		// Unsynced items are only exported when live or when their category is already synced.
		Cursor cursor = database.query(
			String.format(
			"%s AS i LEFT OUTER JOIN %s AS ui ON ui.%s=%d AND i.%s=ui.%s " +
			"LEFT OUTER JOIN %s AS uii ON i.%s!=%d AND uii.%s=%d AND i.%s=uii.%s " +
			"LEFT OUTER JOIN %s AS ua ON ua.%s=%d AND i.%s=ua.%s " +
			"LEFT OUTER JOIN %s AS uc ON uc.%s=%d AND i.%s=uc.%s ",
			"item", "userItem", "userId", Long.valueOf(userId), "id", "itemId",
			"userItem", "transfer", 0, "userId", Long.valueOf(userId), "id", "itemId",
			"userAccount", "userId", Long.valueOf(userId), "accountId", "accountId",
			"userCategory", "userId", Long.valueOf(userId), "categoryId", "categoryId"),
			new String[] { String.format("i.%s", "id"), String.format("ui.%s", "globalId"),
			String.format("i.%s", "accountId"), String.format("ua.%s", "globalId"),
			String.format("i.%s", "categoryId"), String.format("uc.%s", "globalId"),
			String.format("i.%s", "itemType"), String.format("i.%s", "transfer"),
			String.format("uii.%s", "globalId"), String.format("i.%s", "amount"),
			String.format("i.%s", "currencyId"), String.format("i.%s", "appCurrencyRate"),
			String.format("i.%s", "appCurrencyRatePrecision"), String.format("i.%s", "accountCurrencyRate"),
			String.format("i.%s", "accountCurrencyRatePrecision"), String.format("i.%s", "date"),
			String.format("i.%s", "note"), String.format("i.%s", "sequence"),
			String.format("i.%s", "modificationDate"), String.format("i.%s", "state") },
			String.format("(i.%s=1 AND ui.%s IS NOT NULL) OR (i.%s=%d AND ui.%s IS NULL AND " +
			"(i.%s=%d OR uc.%s IS NOT NULL))", "modified", "globalId",
			"state", 0, "globalId",
			"state", 0, "globalId"),
			null, null, null, null);
		if (cursor == null) {
			throw new StorageException();
		}
		try {
			if (cursor.getCount() > 0) {
				itemsList = new JSONArray();
				while (cursor.moveToNext()) {
					JSONObject item = new JSONObject();
					boolean builtIn = cursor.isNull(1);
					item.put(builtIn ? "i" : "g",
						builtIn ? cursor.getLong(0) : cursor.getLong(1));
					boolean builtInAccount = cursor.isNull(3);
					// The account is referenced by its global id under "b" when it is synced,
					// otherwise by its local id under "l".
					item.put(builtInAccount ? "l" : "b",
						builtInAccount ? cursor.getLong(2) : cursor.getLong(3));
					// A synced category goes under "o". Otherwise the local id goes under "c", and
					// category id 0 is omitted entirely.
					if (!cursor.isNull(5)) {
						item.put("o",
							cursor.getLong(5));
					} else if (cursor.getLong(4) != 0) {
						item.put("c",
							cursor.getLong(4));
					}
					int itemType = cursor.getInt(6);
					if (itemType != 0) {
						item.put("t",
							itemType);
					}
					// The transfer counterpart follows the same rule: its global id under "q",
					// otherwise its nonzero local id under "f".
					if (!cursor.isNull(8)) {
						item.put("q",
							cursor.getLong(8));
					} else if (cursor.getLong(7) != 0) {
						item.put("f",
							cursor.getLong(7));
					}
					float amount;
					// Type 0 amounts are exported with their sign flipped, so a stored 12.5 is
					// sent as -12.5.
					if (itemType == 0) {
						amount = -cursor.getFloat(9);
					} else {
						amount = cursor.getFloat(9);
					}
					// Negating a stored 0 yields -0.0f, which compares equal to 0.0f. Writing 0.0d
					// here keeps a negative zero out of the JSON.
					if (amount == 0.0f) {
						item.put("a",
							0.0d);
					} else {
						item.put("a", amount);
					}
					int currencyId = cursor.getInt(10);
					// Currency id, conversion rate and its precision are sent only for items in a
					// currency other than the default. The account rate ("h") and its precision
					// ("k") are sent independently of that.
					if (currencyId != appCurrencyId) {
						item.put("u",
							currencyId);
						float conversionRate = cursor.getFloat(11);
						if (conversionRate != 1.0f) {
							item.put("r",
								conversionRate);
						}
						int conversionInversePrecision = cursor.getInt(12);
						if (conversionInversePrecision != 0) {
							item.put("p",
								conversionInversePrecision);
						}
					}
					float rate = cursor.getFloat(13);
					if (rate != 1.0f) {
						item.put("h",
							rate);
					}
					int inversePrecision = cursor.getInt(14);
					if (inversePrecision != 0) {
						item.put("k",
							inversePrecision);
					}
					item.put("d",
						cursor.getString(15));
					String note = cursor.getString(16);
					// Empty notes are treated like null and omitted.
					if (note != null && note.length() > 0) {
						item.put("n",
							note);
					}
					long sequenceNumber = cursor.getLong(17);
					if (sequenceNumber != 0) {
						item.put("e",
							cursor.getLong(17));
					}
					item.put("m",
						cursor.getString(18));
					int state = cursor.getInt(19);
					if (state != 0) {
						item.put("s",
							state);
					}
					itemsList.put(item);
				}
			}
		} catch (Exception e) {
			FileLogger.logException(e);
			throw new StorageException();
		} finally {
			cursor.close();
		}
		return itemsList;
	}

	public boolean queryBudgetActivated() throws StorageException {
		this.ensureOpen();
		Cursor cursor = database.query("budget",
			new String[] { "activated" },
			null, null, null, null, null);
		if (cursor == null) {
			throw new StorageException();
		}
		boolean activated = false;
		try {
			// The budget table must hold exactly one row. Zero or several rows raise
			// StorageException.
			if (cursor.getCount() != 1) {
				throw new StorageException();
			}
			if (cursor.moveToNext()) {
				// Only the stored value 1 counts as activated. Any other value reads as false.
				if (cursor.getInt(0) == 1) {
					activated = true;
				}
			}
		} finally {
			cursor.close();
		}
		return activated;
	}

	public Label getCurrencyCode(int currencyId) throws StorageException {
		Preconditions.checkArgument(Tag.isValidIndex(currencyId));
		this.ensureOpen();
		Cursor cursor = database.query("currency",
			new String[] { "id", "code" },
			String.format("%s=%d", "id", Integer.valueOf(
			currencyId)), null, null, null, null, null);
		if (cursor == null) {
			throw new StorageException();
		}
		Label currency = null;
		if (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			String code = cursor.getString(1);
			currency = new Label(id, code);
		}
		cursor.close();
		// Returns null when no currency has this id.
		return currency;
	}

	public Transaction getAccount(long accountId) throws StorageException {
		Preconditions.checkPositive(accountId);
		this.ensureOpen();
		Cursor cursor = database.query(
			String.format("%s AS a LEFT OUTER JOIN %s AS c ON a.%s=c.%s",
			"account", "currency", "currencyId", "id"),
			new String[] { String.format("a.%s", "id"), String.format("a.%s", "name"),
			String.format("a.%s", "currencyId"), String.format("c.%s", "code"),
			String.format("c.%s", "symbol"), String.format("a.%s", "appCurrencyRate"),
			String.format("a.%s", "appCurrencyRateDate"), String.format("a.%s", "offset"),
			String.format("a.%s", "balance"), String.format("a.%s", "sequence") },
			String.format("a.%s=%d", "id", Long.valueOf(accountId)),
			null, null, null, null);
		if (cursor == null) {
			throw new StorageException();
		}
		Transaction account = null;
		try {
			boolean moved = cursor.moveToNext();
			if (moved) {
				long id = cursor.getLong(0);
				String title = cursor.getString(1);
				int currencyId = cursor.getInt(2);
				String currencyCode = cursor.getString(3);
				String currencySymbol = cursor.getString(4);
				float rate = cursor.getFloat(5);
				Date rateDate = null;
				// The rate date column may be null, and then the account gets a null rate date.
				if (!cursor.isNull(6)) {
					rateDate = this.getDateFormat().parse(
						cursor.getString(6));
				}
				float offset = cursor.getFloat(7);
				float balance = cursor.getFloat(8);
				int sequence = cursor.getInt(9);

				account = new Transaction(
					id, title, currencyId, currencyCode, currencySymbol, rate, rateDate, offset, balance,
					sequence);
			}
		} catch (ParseException e) {
			FileLogger.logException(e);
			throw new StorageException();
		} finally {
			cursor.close();
		}
		// Unlike getCurrency and getItem, a missing account raises StorageException instead of
		// returning null.
		if (account == null) {
			throw new StorageException();
		}
		Preconditions.checkNotNull(account);
		return account;
	}

	public boolean isBudgetActivated() {
		// The result is cached after the first successful query. On failure the cache stays null,
		// false is returned, and the next call queries again.
		if (budgetActivated == null) {
			try {
				budgetActivated = this.queryBudgetActivated();
			} catch (StorageException e) {
				FileLogger.logException(e);
			}
		}
		return (budgetActivated != null) && budgetActivated.booleanValue();
	}

	public DatedAmount getCurrencyRate(int currencyId) throws StorageException {
		Preconditions.checkArgument(Tag.isValidIndex(currencyId));
		// This is answered before ensureOpen, so currency 143 works without an open database.
		if (currencyId == 143) {
			return appCurrency;
		}
		this.ensureOpen();
		Cursor cursor = database.query("currency",
			new String[] { "id", "initialRate", "initialRateDate" },
			String.format("%s=%d", "id", Integer.valueOf(
			currencyId)), null, null, null, null, null);
		if (cursor == null) {
			throw new StorageException();
		}
		DatedAmount rate = null;
		try {
			if (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				float rateValue = cursor.getFloat(1);
				Date rateDate = this.getDateFormat().parse(
					cursor.getString(2));
				rate = new DatedAmount(
					id, rateValue, rateDate);
			}
		} catch (ParseException e) {
			FileLogger.logException(e);
			throw new StorageException();
		} finally {
			cursor.close();
		}
		// A currency id with no row is rejected here rather than returned as null.
		Preconditions.checkNotNull(rate);
		return rate;
	}

	/**
	 * There is no id check here. An id with no row returns null.
	 */
	public Schedule getItem(long itemId) throws StorageException {
		this.ensureOpen();
		Cursor cursor = database.query("item",
			new String[] { "id", "itemType", "categoryId", "accountId", "transfer", "amount", "date",
			"currencyId", "appCurrencyRate", "appCurrencyRatePrecision", "accountCurrencyRate",
			"accountCurrencyRatePrecision", "note", "sequence" },
			String.format("%s=%d", "id", Long.valueOf(
			itemId)), null, null, null, null, null);
		if (cursor == null) {
			throw new StorageException();
		}
		Schedule item = null;
		try {
			if (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				int itemType = cursor.getInt(1);
				long categoryId = cursor.getLong(2);
				long accountId = cursor.getLong(3);
				long targetAccountId = cursor.getLong(4);
				float amount = cursor.getFloat(5);
				// Every type except 1 is stored with the opposite sign, so type 0 and any other
				// type come back negated.
				if (itemType != 1) {
					amount = -amount;
				}
				// Turns a negative zero into a plain zero.
				if (amount == 0.0f) {
					amount = 0.0f;
				}
				Date date = this.getDateFormat().parse(
					cursor.getString(6));
				int currencyId = cursor.getInt(7);
				float currencyConversionRate = cursor.getFloat(8);
				int currencyConversionInversePrecision = cursor.getInt(9);
				float rate = cursor.getFloat(10);
				int inversePrecision = cursor.getInt(11);
				String comment = cursor.getString(12);
				int sequence = cursor.getInt(13);

				item = new Schedule(
					id, itemType, categoryId, accountId, targetAccountId, amount, date,
					currencyId, currencyConversionRate, currencyConversionInversePrecision,
					rate, inversePrecision, comment, sequence);
			}
		} catch (ParseException e) {
			FileLogger.logException(e);
			throw new StorageException();
		} finally {
			cursor.close();
		}
		return item;
	}

	/**
	 * One calendar is created lazily and shared by all callers. Its time zone is taken from
	 * getTimeZone once, at creation, and later changes are not applied.
	 */
	GregorianCalendar getCalendar() {
		if (calendar == null) {
			calendar = new GregorianCalendar();
			calendar.setTimeZone(this.getTimeZone());
		}
		Preconditions.checkNotNull(calendar);
		return calendar;
	}

}
