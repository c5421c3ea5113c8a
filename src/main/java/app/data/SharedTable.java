/*
 * Lazily creates a SharedTable as the singleton in Table's shared static instance field.
 */
package app.data;

import app.data.base.Table;

public final class SharedTable extends Table
{
	protected SharedTable()
	{
	}

	public static SharedTable getInstance()
	{
		if (instance == null)
			instance = new SharedTable();

		return (SharedTable) instance;
	}
}
