package com.valrovo.reader.engine.database;

import java.util.Observable;

/**
 * Tells the observers of a {@link BookDatabase} about its book changes. setChanged is made public
 * so that the database can mark a change before it notifies.
 */
@SuppressWarnings("deprecation")
public class DatabaseNotifier extends Observable {

	public DatabaseNotifier(BookDatabase database) {
	}

	/**
	 * Observable.setChanged is protected; without this override the database could not mark a
	 * change.
	 */
	@Override
	public synchronized void setChanged() {
		super.setChanged();
	}
}
