package jp.co.quavirel.db;

import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TunerDbHelperTest {
    @Test
    public void upgradeFromVersion2AddsTheMissingColumns() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table channel (_id integer primary key, stationName text);");
        db.execSQL("create table reccontent (_id integer primary key, dtcpBitrateList text);");
        new TunerDbHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 2, 5);
        db.execSQL("insert into channel (remoteProhibit) values (1);");
        db.execSQL("insert into reccontent (storageNumber) values (2);");
        db.execSQL("insert into recday (rec_day, update_id) values ('20260101', '1');");
        assertTrue(db.rawQuery("select storageNumber from reccontent", null).moveToFirst());
    }
}
