package Database;

import Helpers.App;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
public class DatabaseHelpers
{
    Context context;
    private static final String DatabaseFileName = "Instant.db";
    // Schema version the code expects; raising it sends every existing file with a lower
    // user_version through UpgradeDatabase once, on the next construction.
    private static final int DbVersion = 1;

    public DatabaseHelpers(Context _Context)
    {
        try
        {
            context = _Context;
            SQLiteDatabase database;
            String SdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File directory = new File(SdCardPath + "/Instant Download/Database");
            if (!directory.exists() && !directory.isDirectory()) directory.mkdirs();
            File file = new File(SdCardPath + "/Instant Download/Database/" + DatabaseFileName);
            if (!file.exists())
            {
                database = OpenDatabase(file);
                // The copy is stamped with DbVersion whatever user_version the bundled asset
                // carries, so a fresh copy never takes the upgrade branch.
                SetDatabaseVersion(database, DbVersion);
            } else
            {
                database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                int CurrentVersion = GetDatabaseVersion(database);
                if (CurrentVersion < DbVersion)
                {
                    UpgradeDatabase(database);
                    SetDatabaseVersion(database, DbVersion);
                }
            }
            // Reached only if every step above succeeded; any exception is thrown on, so the app
            // does not go on without its database.
            App.AppDataFileLocation = file;
            App.SqDb = database;
        } catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public int GetDatabaseVersion(SQLiteDatabase db)
    {
        Cursor Curs = db.rawQuery("PRAGMA user_version", null);
        Curs.moveToFirst();
        int Version = Curs.getInt(Curs.getColumnIndex("user_version"));
        Curs.close();
        return Version;
    }

    // Copies the asset over the target file in 1024-byte chunks, replacing any file already there,
    // and then opens the copy read-write; read returns -1 at end of stream, which ends the loop.
    public SQLiteDatabase OpenDatabase(File _DatabaseFile) throws IOException
    {
        InputStream IpStream = context.getAssets().open(DatabaseFileName);
        OutputStream OpStream = new FileOutputStream(_DatabaseFile);
        byte[] ReadBytes = new byte[1024];
        int ReadCount;
        while ((ReadCount = IpStream.read(ReadBytes)) > 0)
        {
            OpStream.write(ReadBytes, 0, ReadCount);
        }
        OpStream.flush();
        OpStream.close();
        IpStream.close();
        return SQLiteDatabase.openDatabase(_DatabaseFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void SetDatabaseVersion(SQLiteDatabase db, int _Version)
    {
        db.execSQL("PRAGMA user_version = " + _Version);
    }

    void UpgradeDatabase(SQLiteDatabase db)
    {
        IsTableExists(db, "");
        IsColumnExist(db, "", "");
    }

    // LIMIT 0 returns no rows, but the cursor still carries the table's column names, so the check
    // reads no data.
    private boolean IsColumnExist(SQLiteDatabase m_DataBase, String _TableName, String _ColName)
    {
        String Query = "SELECT * FROM " + _TableName + " LIMIT 0";
        Cursor Cursor = m_DataBase.rawQuery(Query, null);
        boolean Result = Cursor.getColumnIndex(_ColName) != -1;
        Cursor.close();
        return Result;
    }

    // The name is bound as a query parameter; indexes and triggers on the table share its
    // tbl_name, and DISTINCT folds them into one row.
    public boolean IsTableExists(SQLiteDatabase m_DataBase, String TableName)
    {
        Cursor Cursor = m_DataBase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{TableName});
        boolean Result;
        if (Cursor != null)
        {
            if (Cursor.getCount() > 0)
            {
                Result = true;
            } else
            {
                Result = false;
            }
            Cursor.close();
            return Result;
        }
        return false;
    }
}
