/*
 * Stores books, highlights and offline catalogue data in one SQLite file, behind a single shared
 * helper obtained through getInstance. Every data method first calls ensureWritableDatabase, which
 * lazily opens the shared handle; opening it is what runs onCreate or onUpgrade. Book reads
 * rebuild Book objects from cursor rows, and list queries left-join offline_list_books to attach a
 * catalogue version and file name. Adding a book, changing its favourite flag, deleting it, or
 * updating it with notify set tells the registered observers through the notifier; highlight and
 * offline-list changes notify no one.
 */
package com.valrovo.reader.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.Observer;

/**
 * SQLite helper which stores books, their reading positions, highlights and the offline book lists.
 * This class is based on singleton pattern, So ensure that you have initialized it (call appropriate static method).
 */

public final class BookDatabase extends SQLiteOpenHelper {

	/**
	 * The one shared helper; once set, later getInstance calls return it and ignore the Context
	 * they pass.
	 */
	private static BookDatabase instance;
	/**
	 * Observers registered through addObserver and removeObserver live here; book changes are
	 * pushed through it by first marking it changed and then notifying.
	 */
	private DatabaseNotifier notifier = new DatabaseNotifier(this);

	/**
	 * Get the model class.
	 * 
	 * @return the single instance of model class
	 */
	public synchronized static BookDatabase getInstance(Context context) {
		// Lazy creation inside a synchronized static method, so two threads asking at once still
		// get the same helper.
		if (instance == null)
			instance = new BookDatabase(context);
		return instance;
	}

	/**
	 * Shared handle, opened on first use and reopened by ensureWritableDatabase if something
	 * closed it.
	 */
	private SQLiteDatabase database;

	private BookDatabase(Context context) {
		// Schema version 50 must match the last step in onUpgrade. An older file on disk runs
		// onUpgrade with its old number; a new file runs onCreate.
		super(context, "zohoorlibrary", null, 50);
	}

	/**
	 * Every data method calls this before touching the handle, so the first call opens (and, if
	 * needed, creates or upgrades) the database, and a closed handle is replaced instead of used.
	 */
	private void ensureWritableDatabase() {
		if (database == null || !database.isOpen())
			database = getWritableDatabase();
	}

	public synchronized long setBookFavorite(int bookId, boolean isFavorite) {
		ensureWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("is_favorite", isFavorite ? 1 : 0);
		// Matches on book_number, not the row _id, so every row sharing that number gets the flag;
		// the result is the count of rows changed.
		long result = database.update("books", values, "book_number = ?", new String[] { String.valueOf(bookId) });
		// Re-reads the row so observers receive the stored state with the new flag; this is null
		// when no book has that number.
		Book b = getBookByNumber(String.valueOf(bookId));
		notifier.setChanged();
		notifier.notifyObservers(b);
		return result;
	}

	/**
	 * Inserts a full row, including reading position. Subject columns are not written and so take
	 * their table defaults (-1), and is_favorite starts at 0.
	 */
	public synchronized long addBook(Book b) {
		System.out.println("### addBook,  book = " + b);
		ensureWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("title", b.title);
		values.put("author", b.author);
		values.put("year", b.year);
		values.put("pic_path", b.picPath);
		values.put("dir_path", b.dirPath);
		values.put("book_number", b.bookNumber);
		values.put("description", b.description);
		values.put("version", b.version);
		values.put("lang", b.lang);
		values.put("build_version", b.buildVersion);

		values.put("reader_info_isfirst", b.readerInfoIsFirst);
		values.put("reader_info_islast", b.readerInfoIsLast);
		values.put("reader_info_page", b.readerInfoPage);
		values.put("reader_info_pos", b.readerInfoPos);
		values.put("last_read_time", b.lastReadTime);

		// insert returns the new _id, or -1 when the insert fails; either value is written back
		// into the Book and returned.
		long id = database.insert("books", null, values);
		b.id = id;
		notifier.setChanged();
		notifier.notifyObservers(b);
		return id;
	}

	/**
	 * Writes only subjects, reading position, last read time and the two paths; title, author,
	 * version and other columns stay as stored. The row is matched by b.id, so the Book must carry
	 * the _id from addBook or a read.
	 */
	public synchronized long updateBook(Book b, boolean notify) {
		ensureWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("subject", b.subject);
		values.put("subject_1", b.subject1);
		values.put("subject_2", b.subject2);

		values.put("reader_info_isfirst", b.readerInfoIsFirst);
		values.put("reader_info_islast", b.readerInfoIsLast);
		values.put("reader_info_page", b.readerInfoPage);
		values.put("reader_info_pos", b.readerInfoPos);
		values.put("last_read_time", b.lastReadTime);

		values.put("dir_path", b.dirPath);
		values.put("pic_path", b.picPath);

		long result = database.update("books", values, "_id = ?", new String[] { b.id + "" });
		// Callers that update often can pass false to skip observer callbacks; saveBook always
		// passes true.
		if (notify) {
			notifier.setChanged();
			notifier.notifyObservers(b);
		}
		return result;
	}

	public synchronized long deleteBook(long bookId) {
		ensureWritableDatabase();
		// Deletes by row _id; highlights stored under this book id are left in the highlight
		// table.
		long result = database.delete("books", "_id = ?", new String[] { String.valueOf(bookId) });
		notifier.setChanged();
		// Observers receive no book argument here, because the row is already gone.
		notifier.notifyObservers();
		return result;
	}

	public synchronized long saveBook(Book book) {
		return updateBook(book, true);
	}

	/**
	 * The new highlight _id is returned but not written back into the Highlight, and no observer
	 * is told.
	 */
	public synchronized long insertHighlight(Highlight highlight) {
		ensureWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("book_id", highlight.getBookId());
		values.put("start_index", highlight.getStartIndex());
		values.put("end_index", highlight.getEndIndex());
		values.put("color", highlight.getColor());
		values.put("block_number", highlight.getBlockNumber());
		values.put("description_text", highlight.getDescriptionText());
		values.put("description_title", highlight.getDescriptionTitle());
		values.put("note", highlight.getNote());
		long id = database.insert("highlight", null, values);
		System.out.println("[Model] addHighLight " + highlight + " with new id: " + id);
		return id;
	}

	public synchronized long updateHighlight(Highlight highlight) {
		ensureWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("book_id", highlight.getBookId());
		values.put("start_index", highlight.getStartIndex());
		values.put("end_index", highlight.getEndIndex());
		values.put("color", highlight.getColor());
		values.put("block_number", highlight.getBlockNumber());
		values.put("description_text", highlight.getDescriptionText());
		values.put("description_title", highlight.getDescriptionTitle());
		values.put("note", highlight.getNote());
		// Matches on the highlight's own _id; the printed value is the number of rows changed, not
		// an id.
		long result = database.update("highlight", values, "_id= ?", new String[] { highlight.getId() + "" });
		System.out.println("[Model] updateHighLight " + highlight + " with new id: " + result);
		return result;
	}

	public synchronized long deleteHighlight(Highlight highlight) {
		ensureWritableDatabase();
		// Deletes the single row with this highlight's _id and returns how many rows went.
		return database.delete("highlight", "_id = ?", new String[] { highlight.getId() + "" });
	}

	public synchronized Book[] getBooksSorted(String orderBy) {
		ensureWritableDatabase();
		// With no order column, "1" makes SQLite order by the first result column, books._id,
		// which is insertion order; otherwise the name is prefixed with the books table.
		String column = orderBy == null ? "1" : "books." + orderBy;
		// Positional arguments build this query: select the twenty books columns, then
		// IFNULL(offline_list_books.version,1) and offline_list_books.file_name, from books left
		// join offline_list_books on books.book_number = offline_list_books._id. With orderBy
		// "title" the query ends "Order By books.title".
		String query = String.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s " + //
				"from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s Order By %7$s ", //
				"books", "offline_list_books", "book_number", "_id", //
				TextUtils.join(", ", new String[] { "books._id", "books.title", "books.author", "books.year", //
						"books.dir_path", "books.pic_path", "books.book_number", //
						"books.reader_info_isfirst", "books.reader_info_islast", "books.reader_info_page", "books.reader_info_pos", //
						"books.last_read_time", "books.subject", "books.subject_1", "books.subject_2", "books.description", //
						"books.version", "books.lang", "books.is_favorite", "books.build_version" }), //
				"version", column, "file_name");
		Cursor c = database.rawQuery(query, null);

		// An empty table yields null, not an empty array, so callers must check for null.
		if (c.moveToFirst()) {
			Book[] books = new Book[c.getCount()];
			int index = 0;
			do {
				// Result columns 0 to 19 are the books columns in listed order, so is_favorite is
				// 18 and build_version 19. Column 20 is the catalogue version, which is 1 when the
				// book has no offline-list row, and 21 is its file name, which is null then.
				Book book = new Book(//
						c.getLong(0), // _id
						c.getString(1), // title
						c.getString(2), // author
						c.getString(3), // year
						c.getString(4), // dir_path
						c.getString(5), // pic_path
						c.getInt(6), // book_number
						c.getInt(12), // subject
						c.getInt(13), // subject_1
						c.getInt(14), // subject_2
						c.getString(15), // description
						c.getInt(16), // version
						c.getInt(20), // offline list version
						c.getString(21), // offline list file_name
						c.getString(17), // lang
						c.getInt(18), // is_favorite
						c.getInt(19)); // build_version

				book.setReaderInfo(c.getInt(7), // reader_info_isfirst
						c.getInt(8), // reader_info_islast
						c.getInt(9), // reader_info_page
						c.getInt(10), // reader_info_pos
						c.getLong(11)); // last_read_time
				books[index++] = book;
			} while (c.moveToNext());
			c.close();
			return books;
		}
		c.close();

		return null;
	}

	/**
	 * Reads straight from books with no join, so the Book gets no offline-list data; is_favorite
	 * is set after construction because this constructor takes build_version in its place.
	 */
	public synchronized Book getBookByNumber(String bookNumber) {
		ensureWritableDatabase();
		Cursor c = database.query("books", //
				new String[] { "_id", "title", "author", "year", //
						"dir_path", "pic_path", "book_number", //
						"reader_info_isfirst", "reader_info_islast", "reader_info_page", "reader_info_pos", //
						"last_read_time",// 11
						"subject", "subject_1", "subject_2", "description", "version", "lang", "build_version", "is_favorite" }, // 19
				"book_number = ? ", new String[] { bookNumber }, null, null, null);

		Book book = null;
		// Only the first matching row is used if several books share the number; the cursor is
		// closed on both paths before returning.
		if (c.moveToFirst()) {
			// _id is read as a string and parsed, giving the same long value as getLong for an
			// integer column.
			book = new Book(//
					Long.parseLong(c.getString(0)), // _id
					c.getString(1), // title
					c.getString(2), // author
					c.getString(3), // year
					c.getString(4), // dir_path
					c.getString(5), // pic_path
					c.getInt(6), // book_number
					c.getInt(12), // subject
					c.getInt(13), // subject_1
					c.getInt(14), // subject_2
					c.getString(15), // description
					c.getInt(16), // version
					c.getString(17), // lang
					c.getInt(18)); // build_version
			book.isFavorite = c.getInt(19); // is_favorite
			book.setReaderInfo(c.getInt(7), // reader_info_isfirst
					c.getInt(8), // reader_info_islast
					c.getInt(9), // reader_info_page
					c.getInt(10), // reader_info_pos
					c.getLong(11)); // last_read_time
			c.close();
		} else {
			c.close();
		}

		return book;
	}

	/**
	 * Same column layout as getBookByNumber, keyed on row _id; returns null when no row has that
	 * id.
	 */
	public synchronized Book getBookById(long id) {
		ensureWritableDatabase();
		Cursor c = database.query("books", //
				new String[] { "_id", "title", "author", "year", //
						"dir_path", "pic_path", "book_number", //
						"reader_info_isfirst", "reader_info_islast", "reader_info_page", "reader_info_pos", //
						"last_read_time",// 11
						"subject", "subject_1", "subject_2", "description", "version", "lang", "build_version", "is_favorite" }, // 19
				"_id = ? ", new String[] { String.valueOf(id) }, null, null, null);

		Book book = null;
		if (c.moveToFirst()) {
			book = new Book(//
					Long.parseLong(c.getString(0)), // _id
					c.getString(1), // title
					c.getString(2), // author
					c.getString(3), // year
					c.getString(4), // dir_path
					c.getString(5), // pic_path
					c.getInt(6), // book_number
					c.getInt(12), // subject
					c.getInt(13), // subject_1
					c.getInt(14), // subject_2
					c.getString(15), // description
					c.getInt(16), // version
					c.getString(17), // lang
					c.getInt(18)); // build_version
			book.isFavorite = c.getInt(19); // is_favorite
			book.setReaderInfo(c.getInt(7), // reader_info_isfirst
					c.getInt(8), // reader_info_islast
					c.getInt(9), // reader_info_page
					c.getInt(10), // reader_info_pos
					c.getLong(11)); // last_read_time
			c.close();
		} else {
			c.close();
		}

		return book;
	}

	public synchronized Book[] getBooksByTitle() {
		return getBooksSorted("title");
	}

	public synchronized Book[] getAllBooks() {
		return getBooksSorted(null);
	}

	/**
	 * Same join and column layout as getBooksSorted, ordered by books.last_read_time newest first
	 * and capped at 10 rows. Books never read (NULL time) sort after all read ones.
	 */
	public synchronized Book[] getLatestBooks() {
		ensureWritableDatabase();
		String query = String.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s " + //
				"from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s Order By %1$s.%7$s Desc limit 10", //
				"books", "offline_list_books", "book_number", "_id", //
				TextUtils.join(", ", new String[] { "books._id", "books.title", "books.author", "books.year", //
						"books.dir_path", "books.pic_path", "books.book_number", //
						"books.reader_info_isfirst", "books.reader_info_islast", "books.reader_info_page", "books.reader_info_pos", //
						"books.last_read_time", "books.subject", "books.subject_1", "books.subject_2", "books.description", //
						"books.version", "books.lang", "books.is_favorite", "books.build_version" }), //
				"version", "last_read_time", "file_name");
		Cursor c = database.rawQuery(query, null);

		if (c.moveToFirst()) {
			Book[] books = new Book[c.getCount()];
			int index = 0;
			do {
				Book book = new Book(//
						c.getLong(0), // _id
						c.getString(1), // title
						c.getString(2), // author
						c.getString(3), // year
						c.getString(4), // dir_path
						c.getString(5), // pic_path
						c.getInt(6), // book_number
						c.getInt(12), // subject
						c.getInt(13), // subject_1
						c.getInt(14), // subject_2
						c.getString(15), // description
						c.getInt(16), // version
						c.getInt(20), // offline list version
						c.getString(21), // offline list file_name
						c.getString(17), // lang
						c.getInt(18), // is_favorite
						c.getInt(19)); // build_version

				book.setReaderInfo(c.getInt(7), // reader_info_isfirst
						c.getInt(8), // reader_info_islast
						c.getInt(9), // reader_info_page
						c.getInt(10), // reader_info_pos
						c.getLong(11)); // last_read_time
				books[index++] = book;
			} while (c.moveToNext());
			c.close();
			return books;
		}
		c.close();

		return null;
	}

	/**
	 * Highlights of one block of one book, in no set order; null, not an empty array, when the
	 * block has none.
	 */
	public synchronized Highlight[] getHighlightsForBlock(long bookId, int blockNumber) {
		ensureWritableDatabase();
		Cursor c = database.query("highlight", //
				new String[] { "_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note" }, //
				"book_id = ? and block_number = ?", new String[] { String.valueOf(bookId), String.valueOf(blockNumber) }, //
				null, null, null);
		if (c.moveToFirst()) {
			Highlight[] highlights = new Highlight[c.getCount()];
			int index = 0;
			do {
				Highlight highlight = new Highlight(//
						c.getLong(0), // _id
						c.getInt(1), // book_id
						c.getInt(2), // start_index
						c.getInt(3), // end_index
						c.getInt(4), // color
						c.getInt(5), // block_number
						c.getString(6), // description_text
						c.getString(7), // description_title;
						c.getString(8)); // note
				highlights[index++] = highlight;
			} while (c.moveToNext());
			c.close();
			return highlights;
		}
		c.close();
		return null;
	}

	/**
	 * Sorted by block and then start index. The cursor comes back already on its first row and the
	 * caller must close it; when there are no rows it is closed here and null is returned.
	 */
	public synchronized Cursor getHighlightCursor(long bookId) {
		ensureWritableDatabase();
		Cursor c = database.query("highlight", //
				new String[] { "_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note" }, //
				"book_id = ?", new String[] { String.valueOf(bookId) }, //
				null, null, "block_number ,start_index");
		if (c.moveToFirst()) {
			return c;
		}
		c.close();

		return null;
	}

	/**
	 * Hands out the shared open handle directly, so callers run against the same connection as
	 * this class.
	 */
	public SQLiteDatabase getDatabase() {
		ensureWritableDatabase();
		return database;
	}

	/**
	 * Finds the nearest highlight strictly before a position: same block with smaller start, or
	 * any earlier block, sorted descending and limited to one row. Example: block 3, index 50,
	 * with highlights at (3,40), (3,60) and (2,900) gives (3,40); with only (2,900) it gives that
	 * one.
	 */
	public Highlight findPreviousHighlight(long bookId, int blockIndex, int lineIndex) {
		ensureWritableDatabase();
		Cursor c = database.query("highlight", //
				new String[] { "_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note" }, //
				"book_id = ? and ((start_index < ? and block_number == ?) or (block_number < ? ))", //
				new String[] { String.valueOf(bookId), String.valueOf(lineIndex), String.valueOf(blockIndex), String.valueOf(blockIndex) }, //
				null, null, "block_number desc ,start_index desc", "1");
		Highlight highlight = null;
		if (c.moveToFirst()) {
			highlight = new Highlight(//
					c.getLong(0), // _id
					c.getInt(1), // book_id
					c.getInt(2), // start_index
					c.getInt(3), // end_index
					c.getInt(4), // color
					c.getInt(5), // block_number
					c.getString(6), // description_text
					c.getString(7), // description_title;
					c.getString(8)); // note
		}
		c.close();
		return highlight;
	}

	/**
	 * Mirror of findPreviousHighlight: same block with larger start, or any later block,
	 * ascending, first row. Example: block 3, index 50, with (3,40), (3,60) and (4,0) gives
	 * (3,60). A highlight starting exactly at the index matches neither search.
	 */
	public synchronized Highlight findNextHighlight(long bookId, int blockIndex, long lineIndex) {
		ensureWritableDatabase();
		Cursor c = database.query("highlight", //
				new String[] { "_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note" }, //
				"book_id = ? and ((start_index > ? and block_number == ?) or (block_number > ? ))", //
				new String[] { String.valueOf(bookId), String.valueOf(lineIndex), String.valueOf(blockIndex), String.valueOf(blockIndex) }, //
				null, null, "block_number ,start_index", "1");
		Highlight highlight = null;
		if (c.moveToFirst()) {
			highlight = new Highlight(//
					c.getLong(0), // _id
					c.getInt(1), // book_id
					c.getInt(2), // start_index
					c.getInt(3), // end_index
					c.getInt(4), // color
					c.getInt(5), // block_number
					c.getString(6), // description_text
					c.getString(7), // description_title;
					c.getString(8)); // note
		}
		c.close();
		return highlight;
	}

	public synchronized Highlight findAdjacentBookHighlight(long currentBookId, boolean forward) {
		ensureWritableDatabase();
		Highlight highlight = null;
		// books that have highlights, in the order of their first highlight; -1 if there is no adjacent one
		int book_id = -1;
		{
			// Each book with highlights appears once, ordered by its smallest highlight _id, which
			// is the order in which each book got its first highlight.
			Cursor c = database.rawQuery("select book_id, min(_id) from highlight group by book_id order by 2", null);

			// Forward takes the row after the current book's row. If the current book is last, or
			// not in the list, the id stays -1.
			if (forward) {
				if (c.moveToFirst()) {
					do {
						if (c.getInt(0) == currentBookId) {
							if (c.moveToNext())
								book_id = c.getInt(0);
							break;
						}
					} while (c.moveToNext());
				}
			} else {
				// Backward remembers the row seen before the current one; if the current book is
				// first, that is still -1.
				if (c.moveToFirst()) {
					int previousId = -1;
					do {
						int currId = c.getInt(0);
						if (currId == currentBookId) {
							book_id = previousId;
							break;
						}
						previousId = currId;
					} while (c.moveToNext());
				}
			}
			c.close();
		}

		// Forward returns the first highlight of the chosen book (lowest block and start);
		// backward returns its last. With id -1 this looks up book_id -1, so null comes back when
		// no such rows exist.
		Cursor c = database.query("highlight", //
				new String[] { "_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note" }, //
				"book_id = ?", new String[] { String.valueOf(book_id) }, //
				null, null, "block_number" + (forward ? "" : " Desc") + " ,start_index" + (forward ? "" : " Desc"));
		if (c.moveToFirst()) {
			highlight = new Highlight(//
					c.getLong(0), // _id
					c.getInt(1), // book_id
					c.getInt(2), // start_index
					c.getInt(3), // end_index
					c.getInt(4), // color
					c.getInt(5), // block_number
					c.getString(6), // description_text
					c.getString(7), // description_title;
					c.getString(8)); // note
		}
		c.close();
		return highlight;
	}

	/**
	 * Only zero-length highlights (start equals end) are checked, and a match needs start within
	 * start..end inclusive. Example: marks at 5 and 30 with range 10..40 match at 30. In remove
	 * mode only that first match is deleted before returning true.
	 */
	public boolean hasHighlightInRange(long book_id, int blockNumber, int start, int end, boolean removeMode) {
		ensureWritableDatabase();
		Cursor c = database.query("highlight", //
				new String[] { "_id", "book_id", "start_index", "end_index", "color", "block_number", "description_text", "description_title", "note" }, //
				"book_id = ? and block_number =? and start_index=end_index", //
				new String[] { String.valueOf(book_id), String.valueOf(blockNumber) }, //
				null, null, null);
		if (c.moveToFirst()) {

			do {
				int startIndex = c.getInt(2);
				if (startIndex >= start && startIndex <= end) {
					if (removeMode) {

						Highlight highlight = new Highlight(//
								c.getLong(0), // _id
								c.getInt(1), // book_id
								c.getInt(2), // start_index
								c.getInt(3), // end_index
								c.getInt(4), // color
								c.getInt(5), // block_number
								c.getString(6), // description_text
								c.getString(7), // description_title;
								c.getString(8)); // note
						// deleteHighlight re-enters through the same open handle while this cursor
						// is still open; the method returns right after, without reading further
						// rows.
						deleteHighlight(highlight);
					}
					c.close();
					return true;
				}
			} while (c.moveToNext());
		}
		c.close();
		return false;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("[Model] onCreate");
		// ^ Books table
		db.execSQL("CREATE TABLE books(_id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT,"
				+ "dir_path TEXT,pic_path TEXT,book_number INTEGER,author TEXT, "
				+ "description TEXT, year TEXT,"
				+ "subject INTEGER  default -1, "
				+ "subject_1 INTEGER default -1, "
				+ "subject_2 INTEGER default -1, "
				+ "version INTEGER DEFAULT 1, "
				+ "build_version INTEGER DEFAULT 0, "
				+ "lang TEXT, "
				+ "is_favorite INTEGER DEFAULT 0, "
				// BookInfo
				+ "reader_info_isfirst INTEGER, reader_info_islast INTEGER, reader_info_page INTEGER, reader_info_pos INTEGER, last_read_time INTEGER) ");

		// ^ LineInfo Table
		db.execSQL("CREATE TABLE line_info(_id INTEGER PRIMARY KEY AUTOINCREMENT ,book_id INTEGER,text_size INTEGER, font_name TEXT,"
				+ " line_height_top INTEGER, line_height_bottom INTEGER, is_landscape INTEGER, padding INTEGER, line_info BLOB)");

		// ^ Highlight table
		db.execSQL("CREATE TABLE highlight(_id INTEGER PRIMARY KEY AUTOINCREMENT ,book_id INTEGER," //
				+ "start_index INTEGER, block_number INTEGER, end_index INTEGER, color INTEGER, description_title TEXT," //
				+ " description_text TEXT ,note TEXT )");

		// offline_list_books
		db.execSQL("CREATE TABLE offline_list_books(_id INTEGER PRIMARY KEY  ,author TEXT,download_count INTEGER, file_name TEXT" //
				+ ", file_size INTEGER, pic_name TEXT, price INTEGER, publish INTEGER, publisher_id INTEGER, " //
				+ "publisher TEXT, lang TEXT, subject INTEGER, subject_1 INTEGER, subject_2 INTEGER, link_id INTEGER, title TEXT, year INTEGER, order_ INTEGER, version INTEGER DEFAULT 1)"//
		);

		// offline_list_books_subject
		db.execSQL("CREATE TABLE offline_list_books_subject(_id INTEGER PRIMARY KEY  ,parent_id INTEGER,title TEXT "//
				+ ",title_ar TEXT ,title_en TEXT ,inner_book_count INTEGER)"//
		);

		// messages
		db.execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY,date INTEGER,readed INTEGER DEFAULT 0,subject TEXT,body TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println(String.format("[Model] onUpgrade oldVersion=%s,  newVersion=%s", oldVersion, newVersion));
		if (oldVersion < 37) {
			db.execSQL("ALTER TABLE highlight ADD COLUMN note TEXT;");
		}
		if (oldVersion < 38) {
			db.execSQL("ALTER TABLE books ADD COLUMN subject INTEGER default -1;");
			db.execSQL("ALTER TABLE books ADD COLUMN subject_1 INTEGER default -1;");
			db.execSQL("ALTER TABLE books ADD COLUMN subject_2 INTEGER default -1;");
		}
		if (oldVersion < 39) {
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN order_ INTEGER default -1;");
		}

		if (oldVersion < 42) {
			System.out.println("Create table messages");
			// Same statement as in onCreate, so upgraded databases from before version 42 end up
			// with the same messages table.
			db.execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY,date INTEGER,readed INTEGER DEFAULT 0,subject TEXT,body TEXT)");
		}
		if (oldVersion < 44) {
			db.execSQL("ALTER TABLE books ADD COLUMN description TEXT;");
		}
		if (oldVersion < 45) {
			db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_ar TEXT;");
			db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_en TEXT;");

			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN publisher TEXT;");
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN lang TEXT;");
		}
		if (oldVersion < 46) {
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN link_id INTEGER;");
		}
		if (oldVersion < 47) {
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN version INTEGER DEFAULT 1;");
			db.execSQL("ALTER TABLE books ADD COLUMN version INTEGER DEFAULT 1;");
		}

		if (oldVersion < 48) {
			db.execSQL("ALTER TABLE books ADD COLUMN lang TEXT;");
		}
		if (oldVersion < 49) {
			db.execSQL("ALTER TABLE books ADD COLUMN is_favorite INTEGER DEFAULT 0;");
		}

		if (oldVersion < 50) {
			db.execSQL("ALTER TABLE books ADD COLUMN build_version INTEGER DEFAULT 0;");
		}
	}

	/** Moves all highlights of one book to another book **/
	public void moveHighlights(long currentBookId, long newBookId) {
		System.out.println("### moveHighlights sourceId = " + currentBookId + " destinationId = " + newBookId);
		ensureWritableDatabase();
		database.execSQL("update highlight set book_id = ? where book_id = ?", //
				new String[] { String.valueOf(newBookId), String.valueOf(currentBookId) });

	}

	public void addObserver(Observer observer) {
		// Registered observers are called on book additions, deletions, favourite changes and
		// notifying updates, not on highlight or offline-list changes.
		notifier.addObserver(observer);
	}

	public void removeObserver(Observer observer) {
		notifier.deleteObserver(observer);
	}

	/**
	 * Returns the three subject columns of one offline-list row as {subject, subject_1,
	 * subject_2}, or null when no row has that id.
	 */
	public synchronized int[] getOfflineBookSubjects(int id) {
		ensureWritableDatabase();
		Cursor c = database.query("offline_list_books", //
				new String[] { "subject", "subject_1", "subject_2" }, //
				"_id = ? ", new String[] { String.valueOf(id) }, //
				null, null, null);

		int[] ids = null;
		if (c.moveToFirst()) {
			ids = new int[] { c.getInt(0), c.getInt(1), c.getInt(2) };
		} else {
			System.out.println("Model not find book subjects");
		}
		c.close();

		return ids;
	}

	/**
	 * Empties both offline catalogue tables with no observer call. After this, book queries that
	 * join offline_list_books report version 1 and a null file name for every book.
	 */
	public synchronized void clearOfflineBooks() {
		ensureWritableDatabase();
		database.delete("offline_list_books", null, null);
		database.delete("offline_list_books_subject", null, null);

	}
}
