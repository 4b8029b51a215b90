/*
 * Opens the SQLite database at version 1 and creates its four tables on first use. Each add method
 * writes the model object with Java serialization into a data column, and readAll or getAllOrders
 * deserializes it back. Orders also keep status and external id in their own columns, which can be
 * updated without rewriting the object and win over it when read. Every call opens the database
 * through SQLiteOpenHelper, and the callers close the handler when done.
 */
package se.renratec.taxi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.renratec.taxi.model.Favorite;
import se.renratec.taxi.model.Order;
import se.renratec.taxi.model.PreviousOrder;
import se.renratec.taxi.model.User;

/**
 * Local store of the logged-in user, the orders being tracked, the favorites and the previous
 * orders. Each row keeps the whole object serialized, beside the columns it is looked up by.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * onCreate runs only when the database file does not exist yet.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "taxi.db";

	private static final String TABLE_USERS = "users";
	private static final String TABLE_ORDERS = "orders";
	private static final String TABLE_FAVORITES = "favorites";
	private static final String TABLE_PREVIOUS_ORDERS = "previous_orders";

	/**
	 * Kept for exists, which needs the file path.
	 */
	private final Context context;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only orders and favorites have a primary key; users and previous orders accept duplicate
		// rows.
		db.execSQL("CREATE TABLE " + TABLE_USERS + " (userid INTEGER, data BLOB)");
		db.execSQL("CREATE TABLE " + TABLE_ORDERS
				+ " (order_id INTEGER PRIMARY KEY, status INTEGER, external_id TEXT, data BLOB)");
		db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (name TEXT PRIMARY KEY, data BLOB)");
		db.execSQL("CREATE TABLE " + TABLE_PREVIOUS_ORDERS + " (order_id INTEGER, data BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Tells whether the database file has been created, without creating it.
	 */
	public boolean exists() {
		// getDatabasePath only builds the path; File.exists checks the disk.
		return context.getDatabasePath(DATABASE_NAME).exists();
	}

	// Users

	public void addUser(User user) {
		ContentValues values = new ContentValues();
		values.put("userid", user.getUserid());
		values.put("data", toBytes(user));
		// A plain insert: calling this twice keeps two rows, and getUser returns the older one.
		getWritableDatabase().insert(TABLE_USERS, null, values);
	}

	/**
	 * Returns the stored user, or null when nobody is logged in.
	 */
	public User getUser() {
		List<User> users = readAll(TABLE_USERS, null);
		// The first row in rowid order is the oldest one inserted.
		return users.isEmpty() ? null : users.get(0);
	}

	public void deleteAllUsers() {
		getWritableDatabase().delete(TABLE_USERS, null, null);
	}

	// Orders

	public void addOrder(Order order) {
		ContentValues values = new ContentValues();
		values.put("order_id", order.getOrderId());
		values.put("status", order.getOrderStatus());
		values.put("external_id", order.getExternalOrderId());
		values.put("data", toBytes(order));
		// Replacing on order_id means adding an order again overwrites its row instead of failing.
		getWritableDatabase().insertWithOnConflict(TABLE_ORDERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int getOrderCount() {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_ORDERS, null);
		// COUNT(*) always yields one row, so moveToFirst succeeds and an empty table gives 0.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Returns the stored orders with their latest status and external id.
	 */
	public List<Order> getAllOrders() {
		List<Order> orders = new ArrayList<Order>();
		Cursor cursor = getReadableDatabase().query(TABLE_ORDERS, new String[] { "status", "external_id", "data" },
				null, null, null, null, "order_id");
		while (cursor.moveToNext()) {
			Order order = (Order) fromBytes(cursor.getBlob(2));
			// The serialized object keeps the values it had when added;
			// updateOrderStatusAndExternalId changes only the columns, so they are copied over it
			// here.
			order.setOrderStatus(cursor.getInt(0));
			order.setExternalOrderId(cursor.getString(1));
			orders.add(order);
		}
		cursor.close();
		return orders;
	}

	public void updateOrderStatusAndExternalId(Order order) {
		ContentValues values = new ContentValues();
		values.put("status", order.getOrderStatus());
		values.put("external_id", order.getExternalOrderId());
		// Only the two columns change; an order id with no row updates nothing.
		getWritableDatabase().update(TABLE_ORDERS, values, "order_id = ?",
				new String[] { String.valueOf(order.getOrderId()) });
	}

	public void deleteAllOrders() {
		getWritableDatabase().delete(TABLE_ORDERS, null, null);
	}

	// Favorites

	public void addFavorite(Favorite favorite) {
		ContentValues values = new ContentValues();
		values.put("name", favorite.getName());
		values.put("data", toBytes(favorite));
		// The name is the key, so a favorite with an existing name replaces the stored one.
		getWritableDatabase().insertWithOnConflict(TABLE_FAVORITES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns the favorite with the given name, or null.
	 */
	public Favorite getFavorite(String name) {
		// The name filter uses a "name" column, which only the favorites table has.
		List<Favorite> favorites = readAll(TABLE_FAVORITES, name);
		return favorites.isEmpty() ? null : favorites.get(0);
	}

	public List<Favorite> getAllFavorites() {
		return readAll(TABLE_FAVORITES, null);
	}

	public void deleteFavorite(Favorite favorite) {
		getWritableDatabase().delete(TABLE_FAVORITES, "name = ?", new String[] { favorite.getName() });
	}

	public void deleteAllFavorites() {
		getWritableDatabase().delete(TABLE_FAVORITES, null, null);
	}

	// Previous orders

	public void addPreviousOrder(PreviousOrder previousOrder) {
		ContentValues values = new ContentValues();
		values.put("order_id", previousOrder.getOrderId());
		values.put("data", toBytes(previousOrder));
		// No key on this table, so adding the same order twice stores it twice.
		getWritableDatabase().insert(TABLE_PREVIOUS_ORDERS, null, values);
	}

	public List<PreviousOrder> getAllPreviousOrders() {
		return readAll(TABLE_PREVIOUS_ORDERS, null);
	}

	public void deleteAllPreviousOrders() {
		getWritableDatabase().delete(TABLE_PREVIOUS_ORDERS, null, null);
	}

	/**
	 * Reads the objects of a table in insertion order; with a name, only the row of that name.
	 */
	@SuppressWarnings("unchecked")
	private <T> List<T> readAll(String table, String name) {
		List<T> list = new ArrayList<T>();
		// rowid order is the insertion order; a row replaced by INSERT OR REPLACE gets a new
		// rowid, so a replaced favorite moves to the end.
		Cursor cursor = getReadableDatabase().query(table, new String[] { "data" }, name == null ? null : "name = ?",
				name == null ? null : new String[] { name }, null, null, "rowid");
		while (cursor.moveToNext()) {
			list.add((T) fromBytes(cursor.getBlob(0)));
		}
		cursor.close();
		return list;
	}

	private static byte[] toBytes(Serializable object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closing flushes the stream's buffer; reading the bytes before that could miss the
			// end of the object.
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			// An object holding a field that is not serializable fails with
			// NotSerializableException, an IOException, and ends up here.
			throw new IllegalStateException(e);
		}
	}

	private static Object fromBytes(byte[] data) {
		try {
			// A stored row can be read only while its class is still compatible; otherwise the
			// InvalidClassException is wrapped in IllegalStateException.
			return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
