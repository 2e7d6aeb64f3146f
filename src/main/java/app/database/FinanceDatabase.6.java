package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.log.FileLogger;
import app.model.Schedule;
import app.model.Tag;
import app.model.TrackedEntry;
import app.model.Transaction;
import app.util.Preconditions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FinanceDatabase {

	public interface ChangeListener {

		void onChanged(FinanceDatabase database);

		void onDatabaseUpdated(FinanceDatabase database, int databaseVersion, int currentApplicationVersion, boolean firstRun);
	}

	public class Conversion {
		public final float rate;
		public final Date date;
		public final int precision;

		public Conversion(float rate, Date date, int precision) {
			this.rate = rate;
			this.date = date;
			this.precision = precision;
		}
	}

	class UserCurrencyRecord {
		int currencyId;
		int categoryId;
		boolean active;
		Date modificationDate;
		boolean modified;
	}

	class ItemRecord {
		final long accountId;
		int state;
		int flags;
		long globalId;
		long id;
		long accountId2;
		long categoryId;
		int itemType;
		long transfer;
		float amount;
		int currencyId;
		float appCurrencyRate;
		int appCurrencyRatePrecisionValue;
		float accountCurrencyRate;
		int accountCurrencyRatePrecision;
		Date createdDate;
		long dayIndex;
		String note;
		long sequence;
		Date modificationDate;
		boolean modified;

		public ItemRecord(long id, long accountId) {
			this.id = id;
			this.accountId = accountId;
		}
	}

	class AccountRecord {
		long globalId;
		int flags;
		int sequence2;
		long id;
		String name;
		int categoryId;
		String note;
		long sequence;
		Date modificationDate;
		boolean modified;
		float amount;
		float rate;

		public AccountRecord(long id) {
			this.id = id;
		}
	}

	class CategoryRecord {
		long globalId;
		int flags;
		int state;
		long id;
		int itemType;
		String name;
		int image;
		float budget;
		long sequence;
		Date modificationDate;
		boolean modified;

		public CategoryRecord(long id) {
			this.id = id;
		}
	}

	long lastId;
	DatabaseHelper clock;
	SQLiteDatabase database;
	final ArrayList<ChangeListener> listeners = new ArrayList<>(2);
	boolean closing;
	Boolean budgetActivated;
	boolean ready;
	GregorianCalendar calendar;
	final Handler handler;

	/**
	 * Must run off the main thread. The setup for this thread is posted to the handler thread, the
	 * caller blocks until it has run, and the pending state is cleared in a finally block even if
	 * the currency change throws.
	 */
	public void runBlocking(final long accountId, final int index) throws StorageException {
		Preconditions.checkNotMainThread();
		Preconditions.checkArgument(Tag.isValidIndex(index));
		final Object lock = new Object();
		final long threadId = Thread.currentThread().getId();
		Preconditions.checkValue(threadId);
		// Waits until the handler thread has run the setup for this thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					initUserId(threadId);
					lock.notify();
				}
			}
		});
		synchronized (lock) {
			// The check and the wait hold the same lock the posted task takes, so the task cannot
			// call notify between them and leave this thread waiting. An interrupt ends the wait
			// early and is not rethrown.
			if(!hasPendingChange()) try {
				lock.wait();
			} catch(InterruptedException e) {
			}
		}
		try {
			changeAccountCurrency(accountId, index);
		} finally {
			// Runs even when the currency change throws, so this thread's pending state never
			// outlives the call.
			clearPending(threadId);
		}
	}

	/**
	 * New rows start as modified with state 0. A failed insert, which returns -1, throws.
	 */
	void insertCategory(TrackedEntry category) throws StorageException {
		Preconditions.checkNotNull(category);
		Preconditions.checkId(category.getId());
		ensureOpen();
		ContentValues values = new ContentValues(8);
		values.put("itemType", category.getCategoryId());
		values.put("name", category.getTitle());
		values.put("image", category.getPriority());
		values.put("budget", category.getAmount());
		values.put("sequence", category.getStatus());
		values.put("modificationDate", clock.currentTimestamp());
		values.put("modified", 1);
		values.put("state", 0);
		if(database.insert("category", null, values) == -1) {
			throw new StorageException();
		}
	}

	/**
	 * A soft delete that sets state to 1 and keeps the row. It returns false when no row has this
	 * id. Any exception, including the one for transfer items, is logged, rolls back the
	 * transaction and is rethrown as StorageException.
	 */
	public boolean deleteItem(long itemId) throws StorageException {
		Preconditions.checkValue(itemId);
		ensureOpen();
		boolean changed = false;
		try {
			database.beginTransaction();
			Cursor cursor = database.query("item", new String[] {
					"accountId", "itemType",
					"transfer", "amount",
					"appCurrencyRate", "accountCurrencyRate",
					"monthIndex" },
					String.format("%s=%d", "id", itemId), null, null, null, null);
			if(cursor == null) {
				throw new StorageException();
			}
			boolean result = false;
			long accountId = 0;
			long transfer = 0;
			int itemType = 0;
			float amount = 0;
			float appRate = 0;
			float accountRate = 0;
			int monthIndex = 0;
			if(cursor.moveToNext()) {
				result = true;
				accountId = cursor.getLong(0);
				itemType = cursor.getInt(1);
				transfer = cursor.getLong(2);
				amount = cursor.getFloat(3);
				appRate = cursor.getFloat(4);
				accountRate = cursor.getFloat(5);
				monthIndex = cursor.getInt(6);
			}
			cursor.close();
			if(result) {
				// Transfer items cannot be deleted here. The thrown exception is caught below,
				// which rolls the transaction back.
				if(transfer != 0) {
					throw new StorageException();
				}
				ContentValues values = new ContentValues(3);
				values.put("modificationDate", clock.currentTimestamp());
				values.put("modified", 1);
				values.put("state", 1);
				if(database.update("item", values,
						String.format("%s=%d", "id", itemId), null) > 0) {
					// The account balance uses the account-currency rate and the month total uses
					// the app-currency rate. For example, an amount of 50 with rates of 0.9 and
					// 1.1 withdraws 45 and subtracts 55.
					withdraw(accountId, accountRate * amount);
					subtractFromMonth(itemType, monthIndex, amount * appRate);
					deleteUnusedItems();
				}
				changed = true;
			}
			database.setTransactionSuccessful();
		} catch(Exception e) {
			FileLogger.logException(e);
			throw new StorageException();
		} finally {
			database.endTransaction();
		}
		// Reached only after endTransaction. A failure throws before this point, so the count
		// grows only for changes that were committed.
		if(changed) {
			incrementChangeCount();
		}
		return changed;
	}

	/**
	 * Returns false when the listener is not registered. Only the first matching entry is removed.
	 */
	public boolean removeListener(ChangeListener listener) {
		Preconditions.checkNotNull(listener);
		boolean result = false;
		int index = listeners.indexOf(listener);
		if(index != -1) {
			listeners.remove(index);
			result = true;
		}
		return result;
	}

	boolean saveAccount(AccountRecord account, long userId) throws StorageException {
		Preconditions.checkNotNull(account);
		Preconditions.checkValue(account.id);
		Preconditions.checkValue(userId);
		ensureOpen();
		boolean changed = false;
		// Only flags of exactly 6 rewrite the row. Bit 2 alone adds the global-id mapping. Flags
		// of 6 do both, flags of 2 do only the mapping, and flags of 4 do neither.
		switch(account.flags) {
			case 6:
				ContentValues values = new ContentValues(10);
				values.put("name", account.name);
				values.put("currencyId", account.categoryId);
				values.put("appCurrencyRate", account.amount);
				values.put("appCurrencyRateDate", account.note);
				values.put("offset", account.rate);
				values.put("sequence", account.sequence);
				values.put("modificationDate",
						getDateFormat().format(account.modificationDate));
				values.put("modified", account.modified ? 1 : 0);
				values.put("state", account.sequence2);
				changed = database.update("account", values,
						String.format("%s=%d", "id", account.id), null) > 0;
				break;
		}
		// Maps the local row to its global id for this user.
		if((account.flags & 2) != 0) {
			Preconditions.checkValue(userId);
			Preconditions.checkValue(account.id);
			Preconditions.checkValue(account.globalId);
			try {
				// INSERT OR REPLACE replaces a row that conflicts on a unique key instead of
				// failing, so saving the same mapping again is harmless.
				database.execSQL(String.format("INSERT OR REPLACE INTO %s (%s, %s, %s) VALUES (%d, %d, %d)",
						"userAccount", "userId",
						"accountId", "globalId", userId, account.id,
						account.globalId));
				changed = true;
			} catch(SQLException e) {
				FileLogger.logException(e);
				throw new StorageException();
			}
		}
		return changed;
	}

	boolean saveCategory(CategoryRecord category, long userId) throws StorageException {
		Preconditions.checkNotNull(category);
		Preconditions.checkValue(category.id);
		Preconditions.checkValue(userId);
		ensureOpen();
		boolean changed = false;
		switch(category.flags) {
			case 6:
				ContentValues values = new ContentValues(8);
				values.put("itemType", category.itemType);
				values.put("name", category.name);
				values.put("image", category.image);
				values.put("budget", category.budget);
				values.put("sequence", category.sequence);
				values.put("modificationDate",
						getDateFormat().format(category.modificationDate));
				values.put("modified", category.modified ? 1 : 0);
				values.put("state", category.state);
				changed = database.update("category", values,
						String.format("%s=%d", "id", category.id), null) > 0;
				break;
		}
		// Maps the local row to its global id for this user.
		if((category.flags & 2) != 0) {
			Preconditions.checkValue(userId);
			Preconditions.checkValue(category.id);
			Preconditions.checkValue(category.globalId);
			try {
				database.execSQL(String.format("INSERT OR REPLACE INTO %s (%s, %s, %s) VALUES (%d, %d, %d)",
						"userCategory", "userId",
						"categoryId", "globalId", userId, category.id,
						category.globalId));
				changed = true;
			} catch(SQLException e) {
				FileLogger.logException(e);
				throw new StorageException();
			}
		}
		return changed;
	}

	boolean saveItemRecord(ItemRecord itemRecord, long userId) throws StorageException {
		Preconditions.checkNotNull(itemRecord);
		Preconditions.checkValue(itemRecord.id);
		Preconditions.checkValue(userId);
		ensureOpen();
		boolean changed = false;
		switch(itemRecord.flags) {
			case 6:
				ContentValues values = new ContentValues(18);
				Calendar calendar = getCalendar();
				calendar.setTime(itemRecord.createdDate);
				// MONTH is zero-based, so each calendar month maps to its own consecutive integer
				// and ordering holds across year boundaries. For example, YEAR 10 and MONTH 2 give
				// 122, and YEAR 10 and MONTH 11 give 131, just before 132 for YEAR 11 and MONTH 0.
				int monthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
				// DAY_OF_MONTH is one-based, from 1 to 31.
				int dayIndex = calendar.get(Calendar.DAY_OF_MONTH);
				values.put("accountId", itemRecord.accountId2);
				values.put("categoryId", itemRecord.categoryId);
				values.put("itemType", itemRecord.itemType);
				values.put("transfer", itemRecord.transfer);
				// An itemType of 0 is stored negative and every other type positive. For example,
				// an amount of 30 with type 0 is stored as -30.
				values.put("amount",
						itemRecord.itemType == 0 ? -itemRecord.amount : itemRecord.amount);
				values.put("currencyId", itemRecord.currencyId);
				values.put("appCurrencyRate", itemRecord.appCurrencyRate);
				values.put("appCurrencyRatePrecision", itemRecord.appCurrencyRate);
				values.put("accountCurrencyRate", itemRecord.accountCurrencyRate);
				values.put("accountCurrencyRatePrecision",
						itemRecord.accountCurrencyRatePrecision);
				values.put("date", getDateFormat().format(itemRecord.createdDate));
				values.put("note", itemRecord.note);
				values.put("sequence", itemRecord.sequence);
				values.put("monthIndex", monthIndex);
				values.put("dayIndex", dayIndex);
				values.put("modificationDate",
						getDateFormat().format(itemRecord.modificationDate));
				values.put("modified", itemRecord.modified ? 1 : 0);
				values.put("state", itemRecord.state);
				changed = database.update("item", values,
						String.format("%s=%d", "id", itemRecord.id), null) > 0;
				break;
		}
		// Maps the local row to its global id for this user.
		if((itemRecord.flags & 2) != 0) {
			Preconditions.checkValue(userId);
			Preconditions.checkValue(itemRecord.id);
			Preconditions.checkValue(itemRecord.globalId);
			database.execSQL(String.format("INSERT OR REPLACE INTO %s (%s, %s, %s) VALUES (%d, %d, %d)", "userItem",
					"userId", "itemId", "globalId",
					userId, itemRecord.id, itemRecord.globalId));
			changed = true;
		}
		return changed;
	}

	boolean saveUserCurrency(UserCurrencyRecord currencyRecord) throws StorageException {
		Preconditions.checkNotNull(currencyRecord);
		ensureOpen();
		ContentValues values = new ContentValues(5);
		values.put("id", currencyRecord.categoryId);
		values.put("currencyId", currencyRecord.currencyId);
		values.put("modificationDate", getDateFormat().format(currencyRecord.modificationDate));
		values.put("modified", currencyRecord.modified ? 1 : 0);
		// Returns true only when a row with this id exists.
		return database.update("userCurrency", values,
				String.format("%s=%d", "id", currencyRecord.categoryId), null) > 0;
	}

	/**
	 * Writes only the columns whose dirty bit is set, and always writes the modification stamp and
	 * the modified mark. No dirty bits means no write and a return of false. Anything other than
	 * exactly one updated row throws.
	 */
	boolean updateAccount(Transaction transaction) throws StorageException {
		Preconditions.checkNotNull(transaction);
		boolean changed = false;
		int flags = transaction.getDirtyFlags();
		if(flags != 0) {
			ContentValues values = new ContentValues(11);
			if((flags & 4) != 0) {
				values.put("name", transaction.getOriginalTitle());
			}
			if((flags & 8) != 0) {
				values.put("currencyId", transaction.getStatus());
			}
			if((flags & 0x10) != 0) {
				values.put("appCurrencyRate", transaction.getOriginalAmount());
			}
			if((flags & 0x20) != 0) {
				values.put("appCurrencyRateDate",
						transaction.getOriginalDate() != null ? getDateFormat().format(transaction.getOriginalDate())
								: null);
			}
			if((flags & 0x40) != 0) {
				values.put("offset", transaction.getOriginalBalance());
			}
			if((flags & 0x80) != 0) {
				values.put("balance", transaction.getOriginalLimit());
			}
			if((flags & 8) != 0) {
				values.put("currencyId", transaction.getStatus());
			}
			if((flags & 0x100) != 0) {
				values.put("sequence", transaction.getOriginalCount());
			}
			values.put("modificationDate", clock.currentTimestamp());
			values.put("modified", 1);
			if(database.update("account", values,
					String.format("%s=%d", "id", transaction.getId()), null) != 1) {
				throw new StorageException();
			}
			// The sequence adjustment runs only when the sequence bit was written and the count
			// flag is set. The decrement runs before the increment.
			if(transaction.isCountFlagged() && (flags & 0x100) != 0) {
				decrementSequences(transaction);
				incrementSequences(transaction);
			}
			changed = true;
		}
		return changed;
	}

	Context context;
	SimpleDateFormat dateFormat;

	/**
	 * Writes only the dirty columns, and the balance and month side effects occur in one
	 * transaction with the row update. It returns false when nothing is dirty or no row matched.
	 */
	public boolean saveItem(Schedule item) throws StorageException {
		Preconditions.checkNotNull(item);
		Preconditions.checkValue(item.getId());
		ensureOpen();
		Log.d("itemMonthIndex", getDateFormat().format(item.getDate()) + "  saveItem");
		boolean changed = false;
		int flags = item.getDirtyFlags();
		if(flags != 0) {
			ContentValues values = new ContentValues(14);
			boolean isDateOrRateChanged = false;
			if((flags & 4) != 0) {
				values.put("accountId", item.getEnd());
			}
			if((flags & 8) != 0) {
				values.put("categoryId", item.getStart());
			}
			if((flags & 0x40) != 0) {
				// A kind of 1 stores the rate positive and every other kind stores it negative.
				values.put("amount",
						item.getKind() == 1 ? item.getRate() : -item.getRate());
				isDateOrRateChanged = true;
			}
			if((flags & 0x80) != 0) {
				Calendar calendar = getCalendar();
				calendar.setTime(item.getDate());
				int monthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
				int dayIndex = calendar.get(Calendar.DAY_OF_MONTH);

				calendar.setTime(item.getSavedDate());
				int oldMonthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
				// Moving the date within the same month leaves the month data alone. A new month,
				// like an amount or rate change, invalidates it.
				if(monthIndex != oldMonthIndex) {
					isDateOrRateChanged = true;
				}

				values.put("date", getDateFormat().format(item.getDate()));
				values.put("monthIndex", monthIndex);
				values.put("dayIndex", dayIndex);
			}
			if((flags & 0x100) != 0) {
				values.put("currencyId", item.getCount());
			}
			if((flags & 0x200) != 0) {
				values.put("appCurrencyRate", item.getWeight());
				isDateOrRateChanged = true;
			}
			if((flags & 0x400) != 0) {
				values.put("appCurrencyRatePrecision", item.getLevel());
			}
			if((flags & 0x800) != 0) {
				values.put("accountCurrencyRate", item.getMinutes());
			}
			if((flags & 0x1000) != 0) {
				values.put("accountCurrencyRatePrecision", item.getShift());
			}
			if((flags & 0x2000) != 0) {
				values.put("note", item.getNote());
			}
			if((flags & 0x4000) != 0) {
				values.put("sequence", item.getPriority());
			}
			values.put("modificationDate", clock.currentTimestamp());
			values.put("modified", 1);
			try {
				database.beginTransaction();
				// Runs inside the transaction and before the update, so a failed update also rolls
				// back the deletion.
				if(isDateOrRateChanged) {
					deleteMonths();
				}
				if(database.update("item", values,
						String.format("%s=%d", "id", item.getId()), null) > 0) {
					if((flags & 4) != 0 || (flags & 0x800) != 0
							|| (flags & 0x40) != 0) {
						// Reverses the old effect on the saved account and applies the new one,
						// with the sign set by kind. For example, kind 0 with a saved rate of 10
						// and saved minutes of 1 withdraws -10. A new rate of 15 with 2 minutes
						// then adds -30.
						withdraw(item.getSavedEnd(), item.getSavedMinutes()
								* (item.getKind() == 1 ? item.getSavedRate() : -item.getSavedRate()));
						addToAccountBalance(item.getEnd(),
								item.getMinutes() * (item.getKind() == 1 ? item.getRate() : -item.getRate()));
					}
					changed = true;
				}
				database.setTransactionSuccessful();
			} catch(Exception e) {
				FileLogger.logException(e);
				throw new StorageException();
			} finally {
				database.endTransaction();
			}
			// Runs outside the transaction, and only when the update matched a row.
			if(changed) {
				incrementChangeCount();
			}
		}
		return changed;
	}

	/**
	 * Saves both legs of a transfer in one transaction. item is the outgoing leg (kind 0, stored
	 * negative) and item2 the incoming leg (kind 1, stored positive), and neither may have a start
	 * value. If either dirty leg does not update exactly one row, the whole transaction is rolled
	 * back.
	 */
	public boolean updateTransfer(Schedule item, Schedule item2) throws StorageException {
		Preconditions.checkNotNull(item);
		Preconditions.checkArgument(item.getId() != 0 && item.getStart() == 0 && item.getKind() == 0);
		Preconditions.checkNotNull(item2);
		Preconditions.checkArgument(item2.getId() != 0 && item2.getStart() == 0 && item2.getKind() == 1);
		ensureOpen();
		boolean changed = false;
		ContentValues values = null;
		ContentValues values2 = null;
		boolean actualDateRateChanged = false;
		int flags = item.getDirtyFlags();
		if(flags != 0) {
			values = new ContentValues(14);
			boolean isDateOrRateChanged = false;
			if((flags & 4) != 0) {
				values.put("accountId", item.getEnd());
			}
			if((flags & 0x40) != 0) {
				values.put("amount", -item.getRate());
				isDateOrRateChanged = true;
			}
			if((flags & 0x80) != 0) {
				Calendar calendar = getCalendar();
				calendar.setTime(item.getDate());
				int monthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
				int dayIndex = calendar.get(Calendar.DAY_OF_MONTH);
				// Here any date change counts, even one within the same month, unlike in saveItem.
				isDateOrRateChanged = true;
				values.put("date", getDateFormat().format(item.getDate()));
				values.put("monthIndex", monthIndex);
				values.put("dayIndex", dayIndex);
			}
			if((flags & 0x100) != 0) {
				values.put("currencyId", item.getCount());
			}
			if((flags & 0x200) != 0) {
				values.put("appCurrencyRate", item.getWeight());
				isDateOrRateChanged = true;
			}
			if((flags & 0x400) != 0) {
				values.put("appCurrencyRatePrecision", item.getLevel());
			}
			if((flags & 0x800) != 0) {
				values.put("accountCurrencyRate", item.getMinutes());
			}
			if((flags & 0x1000) != 0) {
				values.put("accountCurrencyRatePrecision", item.getShift());
			}
			if((flags & 0x2000) != 0) {
				values.put("note", item.getNote());
			}
			if((flags & 0x4000) != 0) {
				values.put("sequence", item.getPriority());
			}
			values.put("modificationDate", clock.currentTimestamp());
			values.put("modified", 1);
			actualDateRateChanged = isDateOrRateChanged;
		}
		int flags2 = item2.getDirtyFlags();
		if(flags2 != 0) {
			values2 = new ContentValues(14);
			boolean isDateOrRateChanged = false;
			if((flags2 & 4) != 0) {
				values2.put("accountId", item2.getEnd());
			}
			if((flags2 & 0x40) != 0) {
				values2.put("amount", item2.getRate());
				isDateOrRateChanged = true;
			}
			if((flags2 & 0x80) != 0) {
				Calendar calendar = getCalendar();
				calendar.setTime(item2.getDate());
				int monthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
				int dayIndex = calendar.get(Calendar.DAY_OF_MONTH);
				isDateOrRateChanged = true;
				values2.put("date", getDateFormat().format(item2.getDate()));
				values2.put("monthIndex", monthIndex);
				values2.put("dayIndex", dayIndex);
			}
			if((flags2 & 0x100) != 0) {
				values2.put("currencyId", item2.getCount());
			}
			if((flags2 & 0x200) != 0) {
				values2.put("appCurrencyRate", item2.getWeight());
				isDateOrRateChanged = true;
			}
			if((flags2 & 0x400) != 0) {
				values2.put("appCurrencyRatePrecision", item2.getLevel());
			}
			if((flags2 & 0x800) != 0) {
				values2.put("accountCurrencyRate", item2.getMinutes());
			}
			if((flags2 & 0x1000) != 0) {
				values2.put("accountCurrencyRatePrecision", item2.getShift());
			}
			if((flags2 & 0x2000) != 0) {
				values2.put("note", item2.getNote());
			}
			if((flags2 & 0x4000) != 0) {
				values2.put("sequence", item2.getPriority());
			}
			values2.put("modificationDate", clock.currentTimestamp());
			values2.put("modified", 1);
			actualDateRateChanged = actualDateRateChanged || isDateOrRateChanged;
		}
		try {
			database.beginTransaction();
			if(values != null) {
				if(database.update("item", values,
						String.format("%s=%d", "id", item.getId()), null) == 1) {
					if((flags & 0x40) != 0 || (flags & 0x800) != 0) {
						withdraw(item.getSavedEnd(), -item.getSavedRate() * item.getSavedMinutes());
						addToAccountBalance(item.getEnd(), -item.getRate() * item.getMinutes());
					}
				} else {
					throw new StorageException();
				}
			}
			if(values2 != null) {
				if(database.update("item", values2,
						String.format("%s=%d", "id", item2.getId()), null) == 1) {
					if((flags2 & 0x40) != 0 || (flags2 & 0x800) != 0) {
						withdraw(item2.getSavedEnd(), item2.getSavedRate() * item2.getSavedMinutes());
						addToAccountBalance(item2.getEnd(), item2.getRate() * item2.getMinutes());
					}
				} else {
					throw new StorageException();
				}
			}
			// Runs once for both legs, after both updates, so a failure in either leg also rolls
			// it back.
			if(actualDateRateChanged) {
				deleteMonths();
			}
			// True when either leg was dirty. With neither dirty, this returns false after an
			// empty transaction.
			changed = values != null || values2 != null;
			database.setTransactionSuccessful();
		} catch(Exception e) {
			FileLogger.logException(e);
			throw new StorageException();
		} finally {
			database.endTransaction();
		}
		if(changed) {
			incrementChangeCount();
		}
		return changed;
	}

}
