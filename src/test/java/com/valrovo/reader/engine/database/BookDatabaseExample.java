/*
 * Stores two books built with id 0, lists them by title, then adds one highlight to the second
 * book and prints the highlights of its block 3, all on the shared database instance under
 * Robolectric.
 */
package com.valrovo.reader.engine.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: adds two books and a highlight, and prints what the database gives back.
 * Run it with {@code mvn -q test -Dtest=BookDatabaseExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDatabaseExample {

	@Test
	public void run() {
		BookDatabase database = BookDatabase.getInstance(RuntimeEnvironment.getApplication());

		Book first = new Book(0, "The Book of Sand", "Borges", "1975", "/books/sand", "/pics/sand.png", 1, -1, -1, -1,
				"Short stories", 1, "en", 0);
		Book second = new Book(0, "Gulistan", "Saadi", "1258", "/books/gulistan", "/pics/gulistan.png", 2, -1, -1, -1,
				"Prose and poems", 1, "fa", 0);
		// addBook writes the generated id back into each Book, and the highlight below uses
		// second.id, so it must be built after these calls.
		database.addBook(first);
		database.addBook(second);

		for (Book book : database.getBooksByTitle())
			System.out.println("book " + book.id + ": " + book.title + " by " + book.author + " (" + book.year + ")");

		database.insertHighlight(new Highlight(0, (int) second.id, 10, 42, 0xffff00, 3, "The rose lasts a season", "Chapter 1",
				"read again"));
		for (Highlight highlight : database.getHighlightsForBlock(second.id, 3))
			System.out.println("highlight in " + second.title + ", block " + highlight.getBlockNumber() + " [" + highlight.getStartIndex()
					+ ", " + highlight.getEndIndex() + "): \"" + highlight.getDescriptionText() + "\", note: " + highlight.getNote());
	}
}
