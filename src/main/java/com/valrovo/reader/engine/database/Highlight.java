/*
 * Carries one row of the highlight table as a read-only value: the constructor sets every field
 * and only getters are exposed, so a changed highlight is a new instance built with the same id,
 * as the tests do for updateHighlight. bookId is an int, so callers holding a book's long id cast
 * it.
 */
package com.valrovo.reader.engine.database;

/**
 * A highlight or, when start and end index are equal, a bookmark in one block of a book.
 */
public class Highlight {

	private long id;
	private int bookId;
	private int startIndex;
	private int endIndex;
	private int color;
	private int blockNumber;
	private String descriptionText;
	private String descriptionTitle;
	private String note;

	public Highlight(long id, int bookId, int startIndex, int endIndex, int color, int blockNumber, String descriptionText,
			String descriptionTitle, String note) {
		this.id = id;
		this.bookId = bookId;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.color = color;
		this.blockNumber = blockNumber;
		this.descriptionText = descriptionText;
		this.descriptionTitle = descriptionTitle;
		this.note = note;
	}

	public long getId() {
		return id;
	}

	public int getBookId() {
		return bookId;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public int getColor() {
		return color;
	}

	public int getBlockNumber() {
		return blockNumber;
	}

	public String getDescriptionText() {
		return descriptionText;
	}

	public String getDescriptionTitle() {
		return descriptionTitle;
	}

	public String getNote() {
		return note;
	}
}
