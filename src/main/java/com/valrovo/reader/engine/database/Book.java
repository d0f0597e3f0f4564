/*
 * Holds one row of the books table as a mutable record whose public fields are read and written
 * directly by the database code and its callers. The 17-argument constructor chains to the
 * 14-argument one and then fills the offline and favorite fields, so the shared fields are
 * assigned in one place. The reading position is not a constructor argument: setReaderInfo fills
 * it afterwards, and until then its five fields stay zero.
 */
package com.valrovo.reader.engine.database;

/**
 * A book of the library with its reading position, as stored in the books table.
 */
public class Book {

	public long id;
	public String title;
	public String author;
	public String year;
	public String dirPath;
	public String picPath;
	public int bookNumber;
	public int subject;
	public int subject1;
	public int subject2;
	public String description;
	public int version;
	public String lang;
	public int buildVersion;

	// Set only by the 17-argument constructor that the book lists use.
	public int offlineVersion;
	public String offlineFileName;
	// Set by that constructor and by the single-book reads.
	public int isFavorite;

	public int readerInfoIsFirst;
	public int readerInfoIsLast;
	public int readerInfoPage;
	public int readerInfoPos;
	public long lastReadTime;

	/**
	 * Leaves offlineVersion, offlineFileName and isFavorite at 0, null and 0, and keeps whatever
	 * id the caller passes; the tests pass 0 and read the generated id from the field after
	 * addBook.
	 */
	public Book(long id, String title, String author, String year, String dirPath, String picPath, int bookNumber, int subject,
			int subject1, int subject2, String description, int version, String lang, int buildVersion) {
		this.id = id;
		this.title = title;
		this.author = author;
		this.year = year;
		this.dirPath = dirPath;
		this.picPath = picPath;
		this.bookNumber = bookNumber;
		this.subject = subject;
		this.subject1 = subject1;
		this.subject2 = subject2;
		this.description = description;
		this.version = version;
		this.lang = lang;
		this.buildVersion = buildVersion;
	}

	public Book(long id, String title, String author, String year, String dirPath, String picPath, int bookNumber, int subject,
			int subject1, int subject2, String description, int version, int offlineVersion, String offlineFileName, String lang,
			int isFavorite, int buildVersion) {
		this(id, title, author, year, dirPath, picPath, bookNumber, subject, subject1, subject2, description, version, lang, buildVersion);
		this.offlineVersion = offlineVersion;
		this.offlineFileName = offlineFileName;
		this.isFavorite = isFavorite;
	}

	public void setReaderInfo(int isFirst, int isLast, int page, int pos, long lastReadTime) {
		this.readerInfoIsFirst = isFirst;
		this.readerInfoIsLast = isLast;
		this.readerInfoPage = page;
		this.readerInfoPos = pos;
		this.lastReadTime = lastReadTime;
	}
}
