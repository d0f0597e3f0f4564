/*
 * Exercises the shared BookDatabase instance under Robolectric: before every test, setUp empties
 * four tables and subscribes an observer that records each notification argument, and the test
 * then drives public methods and checks what they return and store. The tests cover the schema and
 * its upgrade, books and their notifications, the offline list, and highlights with bookmarks.
 * Several assertions pin edge cases, such as null instead of an empty array, a fresh Book object
 * in favorite notifications, and null when no row matched.
 */
package com.valrovo.reader.engine.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookDatabaseTest {

	private BookDatabase db;
	/**
	 * Each notification argument in arrival order; tests index into it to see which object, or
	 * null, a change sent.
	 */
	private final List<Object> notified = new ArrayList<>();
	private final Observer observer = (o, arg) -> notified.add(arg);

	@Before
	public void setUp() {
		db = BookDatabase.getInstance(RuntimeEnvironment.getApplication());
		// The singleton outlives each test, so its rows are cleared here.
		for (String table : new String[] { "books", "highlight", "offline_list_books", "offline_list_books_subject" })
			db.getDatabase().delete(table, null, null);
		// Each test instance has its own observer lambda, and tearDown removes it so lambdas from
		// finished tests stop receiving changes on the shared database.
		db.addObserver(observer);
	}

	@After
	public void tearDown() {
		db.removeObserver(observer);
	}

	/**
	 * The fixed reading state (1, 0, 12, 345) lets tests check a round trip, while bookNumber and
	 * lastReadTime drive lookups and ordering.
	 */
	private static Book book(String title, int bookNumber, long lastReadTime) {
		Book b = new Book(0, title, "author " + title, "1999", "/books/" + title, "/pics/" + title, bookNumber, -1, -1, -1,
				"about " + title, 3, "fa", 7);
		b.setReaderInfo(1, 0, 12, 345, lastReadTime);
		return b;
	}

	private long highlight(long bookId, int block, int start, int end) {
		// Returns the generated row id; the long book id is narrowed to the int Highlight takes.
		return db.insertHighlight(new Highlight(0, (int) bookId, start, end, 2, block, "text", "title", null));
	}

	private static String position(Highlight h) {
		// Reduces a highlight to block:start, so block 3, start 2 gives "3:2"; null passes through
		// and compares equal to an expected null.
		return h == null ? null : h.getBlockNumber() + ":" + h.getStartIndex();
	}

	// --- the library

	@Test
	public void openingTheLibraryCreatesTheSchemaAndReopensAfterClose() {
		assertSame(db, BookDatabase.getInstance(RuntimeEnvironment.getApplication()));
		SQLiteDatabase database = db.getDatabase();
		assertTrue(database.isOpen());
		assertEquals(50, database.getVersion());
		Set<String> tables = new HashSet<>();
		Cursor c = database.rawQuery("select name from sqlite_master where type = 'table'", null);
		while (c.moveToNext())
			tables.add(c.getString(0));
		c.close();
		assertTrue(tables.containsAll(Arrays.asList("books", "line_info", "highlight", "offline_list_books",
				"offline_list_books_subject", "messages")));

		// The old handle is closed, yet getDatabase() hands back an open one, so the database
		// reopens; rows were cleared in setUp, so book 1 is absent.
		db.close();
		assertFalse(database.isOpen());
		assertTrue(db.getDatabase().isOpen());
		assertNull(db.getBookById(1));
	}

	@Test
	public void anOlderDatabaseIsUpgradedWithItsRowsKept() {
		// Replaces the file with a hand-built version 36 schema that lacks the newer columns and
		// the messages table, holding one book and one highlight.
		String path = db.getDatabase().getPath();
		db.close();
		SQLiteDatabase.deleteDatabase(new File(path));
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE books(_id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT,dir_path TEXT,pic_path TEXT,"
				+ "book_number INTEGER,author TEXT, year TEXT, reader_info_isfirst INTEGER, reader_info_islast INTEGER,"
				+ " reader_info_page INTEGER, reader_info_pos INTEGER, last_read_time INTEGER)");
		old.execSQL("CREATE TABLE line_info(_id INTEGER PRIMARY KEY AUTOINCREMENT ,book_id INTEGER,text_size INTEGER, font_name TEXT,"
				+ " line_height_top INTEGER, line_height_bottom INTEGER, is_landscape INTEGER, padding INTEGER, line_info BLOB)");
		old.execSQL("CREATE TABLE highlight(_id INTEGER PRIMARY KEY AUTOINCREMENT ,book_id INTEGER, start_index INTEGER,"
				+ " block_number INTEGER, end_index INTEGER, color INTEGER, description_title TEXT, description_text TEXT)");
		old.execSQL("CREATE TABLE offline_list_books(_id INTEGER PRIMARY KEY ,author TEXT,download_count INTEGER, file_name TEXT,"
				+ " file_size INTEGER, pic_name TEXT, price INTEGER, publish INTEGER, publisher_id INTEGER, subject INTEGER,"
				+ " subject_1 INTEGER, subject_2 INTEGER, title TEXT, year INTEGER)");
		old.execSQL("CREATE TABLE offline_list_books_subject(_id INTEGER PRIMARY KEY ,parent_id INTEGER,title TEXT ,inner_book_count INTEGER)");
		// Book row 5 has book_number 40: the highlight points at row id 5, while the favorite call
		// and offline row below use 40.
		old.execSQL("INSERT INTO books(_id, title, book_number, reader_info_page, last_read_time) VALUES (5, 'Old', 40, 9, 100)");
		old.execSQL("INSERT INTO highlight(_id, book_id, start_index, block_number, end_index) VALUES (8, 5, 1, 2, 4)");
		old.setVersion(36);
		old.close();

		// Reopening upgrades to 50; the added columns read back as subject -1, version 1, favorite
		// 0 and build 0, and the old highlight keeps id 8.
		SQLiteDatabase database = db.getDatabase();
		assertEquals(50, database.getVersion());
		Book kept = db.getAllBooks()[0];
		assertEquals("Old", kept.title);
		assertEquals(9, kept.readerInfoPage);
		assertEquals(-1, kept.subject);
		assertEquals(1, kept.version);
		assertEquals(0, kept.isFavorite);
		assertEquals(0, kept.buildVersion);
		assertEquals(8, db.getHighlightsForBlock(5, 2)[0].getId());

		db.insertHighlight(new Highlight(0, 5, 6, 6, 1, 2, null, null, "a note"));
		assertEquals("a note", db.getHighlightsForBlock(5, 2)[1].getNote());
		db.setBookFavorite(40, true);
		assertEquals(1, db.getAllBooks()[0].isFavorite);
		// These raw inserts throw if an upgraded column or the messages table is missing; offline
		// row 40 joins book 40, giving subjects 1, 2, 3 and offlineVersion 6.
		database.execSQL("INSERT INTO offline_list_books(_id, subject, subject_1, subject_2, publisher, lang, link_id, version)"
				+ " VALUES (40, 1, 2, 3, 'p', 'fa', 4, 6)");
		assertArrayEquals(new int[] { 1, 2, 3 }, db.getOfflineBookSubjects(40));
		assertEquals(6, db.getAllBooks()[0].offlineVersion);
		database.execSQL("INSERT INTO offline_list_books_subject(_id, title_ar, title_en) VALUES (1, 'ar', 'en')");
		database.execSQL("INSERT INTO messages(_id, date, subject, body) VALUES (1, 2, 's', 'b')");
	}

	@Test
	public void observersHearOfBookChangesUntilRemoved() {
		// Four changes give four notifications in order: the added Book itself, the updated Book
		// itself, another Book with the same id for the favorite, and null for the delete.
		Book b = book("A", 10, 1);
		db.addBook(b);
		db.updateBook(b, true);
		db.setBookFavorite(10, true);
		db.deleteBook(b.id);
		assertEquals(4, notified.size());
		assertSame(b, notified.get(0));
		assertSame(b, notified.get(1));
		assertEquals(b.id, ((Book) notified.get(2)).id);
		assertNull(notified.get(3));

		db.removeObserver(observer);
		db.addBook(book("B", 11, 1));
		assertEquals(4, notified.size());
	}

	// --- books

	@Test
	public void addBookStoresItsFieldsAndSetsTheId() {
		Book b = book("A", 10, 77);
		// The new id is both returned and stored into b.id, and every field reads back unchanged.
		long id = db.addBook(b);
		assertTrue(id > 0);
		assertEquals(id, b.id);
		assertSame(b, notified.get(0));

		Book stored = db.getBookById(id);
		assertEquals("A", stored.title);
		assertEquals("author A", stored.author);
		assertEquals("1999", stored.year);
		assertEquals("/books/A", stored.dirPath);
		assertEquals("/pics/A", stored.picPath);
		assertEquals(10, stored.bookNumber);
		assertEquals("about A", stored.description);
		assertEquals(3, stored.version);
		assertEquals("fa", stored.lang);
		assertEquals(7, stored.buildVersion);
		assertEquals(-1, stored.subject);
		assertEquals(1, stored.readerInfoIsFirst);
		assertEquals(0, stored.readerInfoIsLast);
		assertEquals(12, stored.readerInfoPage);
		assertEquals(345, stored.readerInfoPos);
		assertEquals(77, stored.lastReadTime);
	}

	@Test
	public void updateBookWritesOnlyTheReadingStateAndNotifiesOnRequest() {
		Book b = book("A", 10, 1);
		db.addBook(b);
		notified.clear();
		b.title = "changed";
		b.author = "changed";
		b.subject = 4;
		b.subject1 = 5;
		b.subject2 = 6;
		b.dirPath = "/moved";
		b.picPath = "/moved.png";
		// Title and author are changed here but keep their stored values, while subjects, both
		// paths and the reading state are written; false suppresses the notification.
		b.setReaderInfo(0, 1, 99, 8, 500);
		assertEquals(1, db.updateBook(b, false));
		assertTrue(notified.isEmpty());

		Book stored = db.getBookById(b.id);
		assertEquals("A", stored.title);
		assertEquals("author A", stored.author);
		assertEquals(4, stored.subject);
		assertEquals(5, stored.subject1);
		assertEquals(6, stored.subject2);
		assertEquals("/moved", stored.dirPath);
		assertEquals("/moved.png", stored.picPath);
		assertEquals(1, stored.readerInfoIsLast);
		assertEquals(99, stored.readerInfoPage);
		assertEquals(500, stored.lastReadTime);

		db.saveBook(b);
		assertEquals(Arrays.asList(b), notified);
	}

	@Test
	public void setBookFavoriteMarksEveryBookWithThatNumber() {
		db.addBook(book("A", 10, 1));
		db.addBook(book("B", 10, 2));
		db.addBook(book("C", 11, 3));
		notified.clear();
		assertEquals(2, db.setBookFavorite(10, true));
		assertEquals(10, ((Book) notified.get(0)).bookNumber);
		for (Book b : db.getAllBooks())
			assertEquals(b.title, b.bookNumber == 10 ? 1 : 0, b.isFavorite);

		db.setBookFavorite(10, false);
		for (Book b : db.getAllBooks())
			assertEquals(0, b.isFavorite);

		// No row has number 99, so 0 rows change, and the third notification, after the true and
		// false calls, is null.
		assertEquals(0, db.setBookFavorite(99, true));
		assertNull(notified.get(2));
	}

	@Test
	public void deleteBookRemovesOnlyThatRow() {
		Book a = book("A", 10, 1);
		db.addBook(a);
		db.addBook(book("B", 11, 1));
		notified.clear();
		// Returns the affected count, 1 the first time and 0 once the row is gone; the
		// notification carries null.
		assertEquals(1, db.deleteBook(a.id));
		assertNull(db.getBookById(a.id));
		assertEquals(1, db.getAllBooks().length);
		assertEquals(Arrays.asList((Object) null), notified);
		assertEquals(0, db.deleteBook(a.id));
	}

	@Test
	public void booksAreFoundByNumberAndById() {
		Book b = book("A", 10, 1);
		db.addBook(b);
		Book byNumber = db.getBookByNumber("10");
		assertEquals(b.id, byNumber.id);
		assertEquals(345, byNumber.readerInfoPos);
		assertEquals("A", db.getBookById(b.id).title);
		assertNull(db.getBookByNumber("11"));
		assertNull(db.getBookById(b.id + 1));
	}

	@Test
	public void bookListsAreSortedAndJoinTheOfflineList() {
		// With no books both lists are null, not empty arrays.
		assertNull(db.getAllBooks());
		assertNull(db.getLatestBooks());
		// i*5 mod 12 runs 0, 5, 10, 3, 8, 1, 6, 11, 4, 9, 2, 7, so titles Ta to Tl are distinct
		// and inserted out of title order; i = 1 gives Tf, number 101, last read 1.
		for (int i = 0; i < 12; i++)
			db.addBook(book("T" + (char) ('a' + (i * 5) % 12), 100 + i, i));
		ContentValues offline = new ContentValues();
		offline.put("_id", 105);
		offline.put("version", 4);
		offline.put("file_name", "105.zip");
		db.getDatabase().insert("offline_list_books", null, offline);

		Book[] all = db.getAllBooks();
		assertEquals(12, all.length);
		for (Book b : all) {
			// Books without an offline row get offlineVersion 1 and a null file name; only number
			// 105 picks up version 4 and 105.zip.
			assertEquals(b.bookNumber == 105 ? 4 : 1, b.offlineVersion);
			assertEquals(b.bookNumber == 105 ? "105.zip" : null, b.offlineFileName);
		}
		Book[] byTitle = db.getBooksByTitle();
		for (int i = 1; i < byTitle.length; i++)
			assertTrue(byTitle[i - 1].title.compareTo(byTitle[i].title) < 0);
		Book[] byNumber = db.getBooksSorted("book_number");
		assertEquals(100, byNumber[0].bookNumber);
		assertEquals(111, byNumber[11].bookNumber);

		// Only the 10 most recently read come back, newest first, times 11 down to 2; index 6 is
		// time 5, that is i = 5, number 105, hence offlineVersion 4.
		Book[] latest = db.getLatestBooks();
		assertEquals(10, latest.length);
		assertEquals(11, latest[0].lastReadTime);
		assertEquals(2, latest[9].lastReadTime);
		assertEquals(4, latest[6].offlineVersion);
	}

	@Test
	public void offlineSubjectsAreReadAndTheOfflineListCleared() {
		db.addBook(book("A", 10, 1));
		db.getDatabase().execSQL("INSERT INTO offline_list_books(_id, subject, subject_1, subject_2) VALUES (10, 3, 4, 5)");
		db.getDatabase().execSQL("INSERT INTO offline_list_books_subject(_id, parent_id, title) VALUES (3, 0, 'Poetry')");
		assertArrayEquals(new int[] { 3, 4, 5 }, db.getOfflineBookSubjects(10));
		assertNull(db.getOfflineBookSubjects(11));

		// Both offline tables are emptied while the books table keeps its row.
		db.clearOfflineBooks();
		assertNull(db.getOfflineBookSubjects(10));
		Cursor c = db.getDatabase().rawQuery("select count(*) from offline_list_books_subject", null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
		assertEquals(1, db.getAllBooks().length);
	}

	// --- highlights and bookmarks

	@Test
	public void highlightsAreInsertedUpdatedListedAndDeleted() {
		assertNull(db.getHighlightCursor(1));
		long second = highlight(1, 2, 0, 4);
		long first = highlight(1, 1, 9, 12);
		highlight(1, 1, 3, 5);
		assertTrue(first > 0);

		// Update matches by id: a new Highlight with the first row's id, color 5 and a note
		// replaces that row's values.
		Highlight changed = new Highlight(first, 1, 9, 12, 5, 1, "text", "title", "a note");
		assertEquals(1, db.updateHighlight(changed));
		Highlight[] block = db.getHighlightsForBlock(1, 1);
		assertEquals(2, block.length);
		Highlight stored = block[0].getId() == first ? block[0] : block[1];
		assertEquals(5, stored.getColor());
		assertEquals("a note", stored.getNote());
		assertNull(db.getHighlightsForBlock(1, 3));

		// The cursor already sits on its first row, block 1 start 3 from the third insert,
		// followed by first (block 1, start 9) and second (block 2, start 0), so insertion order
		// is not list order.
		Cursor c = db.getHighlightCursor(1);
		assertEquals(3, c.getInt(2));
		assertTrue(c.moveToNext());
		assertEquals(first, c.getLong(0));
		assertTrue(c.moveToNext());
		assertEquals(second, c.getLong(0));
		c.close();

		assertEquals(1, db.deleteHighlight(changed));
		assertEquals(1, db.getHighlightsForBlock(1, 1).length);
	}

	@Test
	public void previousAndNextHighlightAreTheNearestOnes() {
		highlight(1, 3, 8, 9);
		highlight(1, 1, 5, 6);
		highlight(1, 3, 2, 3);
		highlight(1, 2, 3, 4);
		highlight(2, 3, 4, 5);
		// Search is strict, stays in book 1 and crosses blocks: before 3:6 is 3:2, before 3:0 is
		// 2:3, nothing precedes 1:5, and after 3:2 is 3:8.
		assertEquals("3:2", position(db.findPreviousHighlight(1, 3, 6)));
		assertEquals("2:3", position(db.findPreviousHighlight(1, 3, 0)));
		assertNull(db.findPreviousHighlight(1, 1, 5));
		assertEquals("3:8", position(db.findNextHighlight(1, 3, 2)));
		assertEquals("2:3", position(db.findNextHighlight(1, 1, 5)));
		assertNull(db.findNextHighlight(1, 3, 8));
	}

	@Test
	public void adjacentBookHighlightFollowsTheOrderOfFirstHighlights() {
		// Books first appear in the order 7, 3, 5; sorted by id, 3 would come first and 7 last,
		// yet next after 7 is 3.
		highlight(7, 1, 0, 1);
		highlight(3, 2, 0, 1);
		highlight(3, 1, 4, 5);
		highlight(3, 2, 6, 7);
		highlight(5, 1, 0, 1);
		highlight(7, 0, 0, 1);
		// Going forward lands on the target book's earliest highlight, 1:4, and going back on its
		// last, 2:6; both ends of the order and an unknown book give null.
		Highlight next = db.findAdjacentBookHighlight(7, true);
		assertEquals(3, next.getBookId());
		assertEquals("1:4", position(next));
		Highlight previous = db.findAdjacentBookHighlight(5, false);
		assertEquals(3, previous.getBookId());
		assertEquals("2:6", position(previous));
		assertNull(db.findAdjacentBookHighlight(7, false));
		assertNull(db.findAdjacentBookHighlight(5, true));
		assertNull(db.findAdjacentBookHighlight(9, true));
	}

	@Test
	public void bookmarksAreZeroLengthHighlightsInAnInclusiveRange() {
		highlight(1, 2, 5, 5);
		highlight(1, 2, 7, 7);
		highlight(1, 2, 20, 30);
		// Bounds are inclusive at both ends and only zero-length rows count, so 8..25 misses the
		// 20 to 30 highlight.
		assertTrue(db.hasHighlightInRange(1, 2, 3, 5, false));
		assertTrue(db.hasHighlightInRange(1, 2, 7, 9, false));
		assertFalse(db.hasHighlightInRange(1, 2, 8, 25, false));
		assertFalse(db.hasHighlightInRange(1, 3, 0, 9, false));

		// With true a found bookmark is also deleted, one per call: three rows become two, the
		// second call takes the other, and then none is left in 0..9.
		assertTrue(db.hasHighlightInRange(1, 2, 0, 9, true));
		assertEquals(2, db.getHighlightsForBlock(1, 2).length);
		assertTrue(db.hasHighlightInRange(1, 2, 0, 9, true));
		assertFalse(db.hasHighlightInRange(1, 2, 0, 9, false));
	}

	@Test
	public void moveHighlightsPutsThemOnAnotherBook() {
		highlight(1, 1, 0, 1);
		highlight(1, 2, 0, 1);
		highlight(3, 1, 5, 6);
		// Every row of book 1 moves to book 2 with its block kept, and book 3 is untouched.
		db.moveHighlights(1, 2);
		assertNull(db.getHighlightCursor(1));
		assertEquals(1, db.getHighlightsForBlock(2, 1).length);
		assertEquals(1, db.getHighlightsForBlock(2, 2).length);
		assertEquals(1, db.getHighlightsForBlock(3, 1).length);
	}
}
