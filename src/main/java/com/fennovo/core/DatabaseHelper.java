package com.fennovo.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the app database, seeding it on first use from a pre-built copy in assets.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private Context context;
	private boolean copied;

	public DatabaseHelper(Context context) {
		super(context, "fennovo.s3db", null, 5);

		this.context = context;
		// If a database file already exists, the assets copy is skipped.
		copied = databaseExists(this.context, "fennovo.s3db");
	}

	private static boolean databaseExists(Context context,
			String databaseFileName) {
		File databaseFile = context.getDatabasePath(databaseFileName);
		return databaseFile.exists();
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		copyDatabaseFromAssets();
		return super.getReadableDatabase();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		copyDatabaseFromAssets();
		return super.getWritableDatabase();
	}

	/**
	 * Creates an empty database on the system and overwrites it with the
	 * pre-built database from the assets, once, if no database existed yet.
	 * */
	private void copyDatabaseFromAssets() {
		// Synchronized so concurrent first opens copy only once.
		synchronized (this) {
			if (!copied) {
				InputStream myInput = null;
				OutputStream myOutput = null;
				try {

					// Opening through super creates the database directory and file, running
					// onCreate. It is closed before the file is overwritten.
					SQLiteDatabase db = super.getWritableDatabase();
					db.close();

					// open local db as inputstream
					myInput = context.getAssets().open(
							"Data/fennovo.s3db");
					// open the empty db as the output stream
					myOutput = new FileOutputStream(
							context.getDatabasePath("fennovo.s3db"));

					// transfer byte to inputfile to outputfile

					byte[] buffer = new byte[1024];
					int length;

					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}

					// Close here streams
					myOutput.flush();
					myOutput.close();
					myInput.close();

					Log.i("DataOpenHelper",
							"Successfully copied pre computed database!");

				} catch (Exception ex) {
					Log.w("DataOpenHelper",
							"Couldn't copy pre computed database!");
					try {
						if (myInput != null) myInput.close();
						if (myOutput != null) myOutput.close();
					} catch (IOException e) {
					}
					// A copy that broke off leaves no truncated file: super creates the database anew.
					if (myOutput != null) {
						context.deleteDatabase("fennovo.s3db");
					}
				}

				// Set even when the copy fails, so this helper does not retry. Whatever super
				// created stays in place, unless a broken copy was deleted above.
				copied = true;
			}
		}
	}

	private void executeScript(SQLiteDatabase db, String script)
			throws IOException {
		ByteArrayOutputStream sqlStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		InputStream in = context.getAssets().open("sql/" + script);
		while (true) {
			int read = in.read(buffer);
			if (read == -1)
				break;
			sqlStream.write(buffer, 0, read);
		}

		sqlStream.close();
		in.close();

		// Splits on every ';', so scripts must not have semicolons inside literals or trigger
		// bodies.
		String[] sqlStatements = sqlStream.toString().split(";");

		for (int i = 0; i < sqlStatements.length; i++) {
			String sql = sqlStatements[i].trim();
			// Blank pieces, such as the text after the final ';', are skipped.
			if (sql.length() > 0)
				db.execSQL(sql + ";");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			SupportLog.logInfo("DataOpenHelper", "Create db v5");
			// Failures are only logged; statements already run stay applied.
			executeScript(db, "init5.sql");
		} catch (Exception e) {
			SupportLog.logDebug("DataOpenHelper", e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			SupportLog.logInfo("DataOpenHelper", "Upgrade db v" + oldVersion
					+ " to db v" + newVersion);
			// Expects one script per version pair, e.g. 3 to 5 reads update3-5.sql. If that fails,
			// delete3.sql then init5.sql rebuild the schema.
			executeScript(db, "update" + oldVersion + "-" + newVersion + ".sql");
		} catch (Exception e) {
			SupportLog.logInfo("DataOpenHelper", "Deleting db v" + oldVersion
					+ " creating db v" + newVersion);
			try {
				executeScript(db, "delete" + oldVersion + ".sql");
				executeScript(db, "init" + newVersion + ".sql");
			} catch (Exception e1) {
				SupportLog.logDebug("DataOpenHelper", e1.getMessage());
			}

			SupportLog.logDebug("DataOpenHelper", e.getMessage());
		}
	}
}
