/*
 * Each test builds a fresh table, adds rows with newRow, the setters and addRow, and reads them
 * back through getRow, iteration or the typed getters. The allTypes and addFull helpers share one
 * layout with a column of every type, so column positions stay the same across tests. Refused
 * input throws IllegalArgumentException, a row position past the end throws
 * IndexOutOfBoundsException, and changing the rows per page while rows exist throws
 * IllegalStateException.
 */
package com.ralsavik.usage;

import com.ralsavik.memory.Column;
import com.ralsavik.memory.Record;
import com.ralsavik.memory.Table;
import com.ralsavik.memory.Type;

import static org.junit.Assert.*;

import com.ralsavik.util.Fixed;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Jobs 1, 2, 3, 5, 6 and 7 of a table without a primary key, and the rules they rest on.
 */
public class TableTest {

    /** BOOLEAN, INTEGER, STRING(10), FLOAT, FIXED, DATE, TIME, STRING(1). */
    static Table allTypes() {
        return new Table(new Column[] {
            new Column("b", Type.BOOLEAN), new Column("i", Type.INTEGER),
            new Column("s", Type.STRING, 10), new Column("f", Type.FLOAT),
            new Column("x", Type.FIXED), new Column("d", Type.DATE),
            new Column("t", Type.TIME), new Column("c", Type.STRING, 1) });
    }

    /**
     * Every column is set, so no field of this row is null.
     */
    static void addFull(Table table) {
        table.addRow(table.newRow().setBoolean(0, true).setLong(1, 42).setString(2, "hello")
            .setDouble(3, 2.5).setFixed(4, Fixed.valueOf(-5, 2)).setDate(5, 20240131)
            .setTime(6, 143005).setChar(7, 'z'));
    }

    @Test
    public void defineTable() {
        // The second constructor argument sets the rows per page, which getRowsOnPage reports
        // back.
        Table table = new Table(new Column[] {
            new Column("id", Type.INTEGER, 0, Column.PRIMARY),
            new Column("name", Type.STRING, 10),
            new Column("ok", Type.BOOLEAN) }, 100);

        assertEquals(3, table.getColumnCount());
        assertArrayEquals(new String[] {"id", "name", "ok"}, table.getColumnNames());
        assertEquals(Type.STRING, table.getColumn(1).type());
        assertEquals(2, table.getColumnIndex("ok"));
        assertEquals(-1, table.getColumnIndex("missing"));
        // header 4 + null bitmap 8 + 8 + 22 padded to 24 + 4
        assertEquals(48, table.getRecordSize());
        assertEquals(100, table.getRowsOnPage());
        // The page size 8192 fits rounding 48 × 100 = 4800 up to the next power of two.
        assertEquals(8192, table.getSizeOfPage());
        table.setRowsOnPage(1024);
        // Likewise 48 × 1024 = 49152 rounds up to 65536.
        assertEquals(65536, table.getSizeOfPage());
        assertEquals(1, table.getPrimaryKeyCount());
        assertEquals("id", table.getPrimaryKeys().get(0).name());

        // A STRING column needs a positive length. Leaving it out, giving 0, or giving -1 is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> new Column("s", Type.STRING));
        assertThrows(IllegalArgumentException.class, () -> new Column("s", Type.STRING, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new Column("s", Type.STRING, -1));
    }

    @Test
    public void addAndReadRows() {
        Table table = allTypes();
        assertTrue(table.isEmpty());
        addFull(table);
        // Only column 1 is set, so every other field of this row stays null.
        table.addRow(table.newRow().setInt(1, 7));

        assertEquals(2, table.getRecordCount());
        assertFalse(table.isEmpty());
        Record row = table.getRow(0);
        assertTrue(row.getBoolean(0));
        assertEquals(42, row.getLong(1));
        assertEquals("hello", row.getString(2));
        assertEquals(2.5, row.getDouble(3), 0);
        assertEquals("-0.05", row.getFixed(4).toString());
        // A FIXED field also reads as a double.
        assertEquals(-0.05, row.getDouble(4), 1e-12);
        assertEquals(20240131, row.getDate(5));
        assertEquals(LocalDate.of(2024, 1, 31), row.asLocalDate(5));
        assertEquals(143005, row.getTime(6));
        assertEquals('z', row.getChar(7));
        String[] text = new String[8];
        for (int i = 0; i < 8; i++)
            text[i] = row.asString(i);
        // The date is shown as yyyy-mm-dd and the time as hh:mm:ss.
        assertArrayEquals(new String[] {"true", "42", "hello", "2.5", "-0.05", "2024-01-31", "14:30:05", "z"}, text);

        List<Long> seen = new ArrayList<>();
        for (Record r : table)
            seen.add(r.getLong(1));
        // Iterating the table yields rows in the order they were added.
        assertEquals(Arrays.asList(42L, 7L), seen);
        assertEquals(7, table.getRow(1).getInt(1));
    }

    @Test
    public void nullFieldsGiveDefaults() {
        Table table = allTypes();
        table.addRow(table.newRow());
        Record row = table.getRow(0);
        for (int i = 0; i < 8; i++) {
            assertTrue(row.isNull(i));
            // Every null field, whatever its type, reads as "" through asString.
            assertEquals("", row.asString(i));
        }
        assertFalse(row.getBoolean(0));
        assertEquals(0, row.getLong(1));
        assertNull(row.getString(2));
        assertEquals(0.0, row.getDouble(3), 0);
        // A null FIXED field gives back the shared ZERO instance itself.
        assertSame(Fixed.ZERO, row.getFixed(4));
        assertEquals(19000101, row.getDate(5));
        // The null-date defaults differ by accessor: getDate gives 19000101, while asLocalDate
        // gives LocalDate.MIN.
        assertEquals(LocalDate.MIN, row.asLocalDate(5));
        assertEquals(0, row.getTime(6));
        assertEquals('\0', row.getChar(7));
        // The two-argument getLong returns the given default for a null field.
        assertEquals(-3, row.getLong(1, -3));
    }

    @Test
    public void notNullRefusedOnAddAndOnSetNull() {
        Table table = new Table(new Column[] {
            new Column("k", Type.INTEGER, 0, Column.NOT_NULL), new Column("v", Type.INTEGER, 0, 0) });
        Record row = table.newRow().setLong(1, 1);
        // addRow refuses the row while the NOT_NULL column k is unset, and nothing is stored.
        assertThrows(IllegalArgumentException.class, () -> table.addRow(row));
        // setNull on a NOT_NULL column throws at once, not only when the row is added.
        assertThrows(IllegalArgumentException.class, () -> row.setNull(0));
        assertEquals(0, table.getRecordCount());

        // The same row is reused after the refused add, now with k set.
        table.addRow(row.setLong(0, 5).setNull(1));
        assertEquals(1, table.getRecordCount());
        assertTrue(table.getRow(0).isNull(1));

        // A PRIMARY column counts as not null even without the NOT_NULL flag.
        assertTrue(new Column("p", Type.INTEGER, 0, Column.PRIMARY).isNotNull());
    }

    @Test
    public void stringLengthsAndAutoTrim() {
        Table table = new Table(new Column[] {
            new Column("one", Type.STRING, 1), new Column("four", Type.STRING, 4),
            new Column("long", Type.STRING, 6), new Column("trim", Type.STRING, 3, Column.AUTOTRIM),
            new Column("trimLong", Type.STRING, 5, Column.AUTOTRIM) });
        Record row = table.newRow();
        // A string longer than the column length is refused unless the column has AUTOTRIM.
        assertThrows(IllegalArgumentException.class, () -> row.setString(1, "abcde"));
        assertThrows(IllegalArgumentException.class, () -> row.setString(2, "abcdefg"));
        // The AUTOTRIM columns cut their values to length: "xyzw" becomes "xyz" and "1234567"
        // becomes "12345".
        table.addRow(row.setString(0, "q").setString(1, "ab").setString(2, "abcdef")
            .setString(3, "xyzw").setString(4, "1234567"));
        // An empty string in a STRING(1) column reads back as "", not as null.
        table.addRow(table.newRow().setString(0, "").setString(1, "abcd").setString(2, "a")
            .setString(3, "x").setString(4, "hello"));

        Record first = table.getRow(0);
        assertEquals(Arrays.asList("q", "ab", "abcdef", "xyz", "12345"), strings(first));
        Record second = table.getRow(1);
        assertEquals(Arrays.asList("", "abcd", "a", "x", "hello"), strings(second));
    }

    static List<String> strings(Record row) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            list.add(row.getString(i));
        return list;
    }

    @Test
    public void wrongTypeRefused() {
        Table table = allTypes();
        Record row = table.newRow();
        // Each setter checks the column type: setLong on BOOLEAN, setString on INTEGER, setDouble
        // on FIXED, setDate on TIME and setChar on STRING(10) are all refused.
        assertThrows(IllegalArgumentException.class, () -> row.setLong(0, 1));
        assertThrows(IllegalArgumentException.class, () -> row.setString(1, "1"));
        assertThrows(IllegalArgumentException.class, () -> row.setDouble(4, 1));
        assertThrows(IllegalArgumentException.class, () -> row.setDate(6, 1));
        assertThrows(IllegalArgumentException.class, () -> row.setChar(2, 'a'));
        // These setters match their column types, so none of them throws.
        row.setTime(6, 1).setDate(5, 1).setLong(1, 1);
        // The getters check the type too: getTime on DATE and getBoolean on INTEGER are refused.
        assertThrows(IllegalArgumentException.class, () -> row.getTime(5));
        assertThrows(IllegalArgumentException.class, () -> row.getBoolean(1));
        // FLOAT takes a Fixed by its value and FIXED reads as a double
        row.setFixed(3, Fixed.valueOf(15, 1));
        assertEquals(1.5, row.getDouble(3), 0);
    }

    @Test
    public void copyCarriesEveryTypeAndNull() {
        Table source = allTypes();
        addFull(source);
        source.addRow(source.newRow().setLong(1, 9));
        Table target = allTypes();
        for (Record row : source)
            Record.copy(target, row);

        assertEquals(2, target.getRecordCount());
        for (int n = 0; n < 2; n++) {
            for (int i = 0; i < 8; i++) {
                // Null flags are carried over as well as the values.
                assertEquals(source.getRow(n).isNull(i), target.getRow(n).isNull(i));
                assertEquals(source.getRow(n).asString(i), target.getRow(n).asString(i));
            }
        }
        assertEquals("hello", target.getRow(0).getString(2));
    }

    @Test
    public void headerAndScale() {
        Table table = allTypes();
        Record row = table.newRow();
        assertEquals(0, row.getHeader());
        // The scale 300 reads back as 44, which fits keeping only the low eight bits (300 − 256 =
        // 44). The header bits set before are kept alongside it.
        row.setHeader(0x1200).setScale(300);
        assertEquals(44, row.getScale());
        assertEquals(0x1200 | 44, row.getHeader());
    }

    @Test
    public void pagesBothEndsClearAndRefill() {
        // At 4 rows per page, 10 rows fill 4 + 4 + 2, which makes 3 pages.
        Table table = new Table(new Column[] { new Column("n", Type.INTEGER) }, 4);
        for (int n = 0; n < 10; n++)
            table.addRow(table.newRow().setLong(0, n));
        assertEquals(3, table.getPageCount());
        // The mixed read order checks positions on all three pages, including both ends.
        for (int n : new int[] {9, 0, 4, 7, 2, 5, 8, 1, 6, 3})
            assertEquals(n, table.getRow(n).getLong(0));
        assertThrows(IndexOutOfBoundsException.class, () -> table.getRow(10));
        // The rows per page cannot change while the table holds rows.
        assertThrows(IllegalStateException.class, () -> table.setRowsOnPage(8));

        table.clear();
        assertTrue(table.isEmpty());
        // clear drops every page, and after it setRowsOnPage is allowed again.
        assertEquals(0, table.getPageCount());
        assertThrows(IndexOutOfBoundsException.class, () -> table.getRow(3));
        table.setRowsOnPage(8);
        for (int n = 0; n < 3; n++)
            table.addRow(table.newRow().setLong(0, 100 + n));
        // Three rows fit on one page of 8.
        assertEquals(1, table.getPageCount());
        assertEquals(102, table.getRow(2).getLong(0));
        table.close();
        // The table has no rows once it is closed.
        assertEquals(0, table.getRecordCount());
    }
}
