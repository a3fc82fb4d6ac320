/*
 * Each test builds its own table and adds rows through newRow, the setters and addRow. It then
 * checks the primary index in three ways: by iterating it, by its search result as a position, and
 * by locate, which gives back the record or null. Key values go to search and locate in the order
 * the key columns were declared. A value of another Java type is accepted when it has the same
 * numeric value. Adding a duplicate key throws IllegalArgumentException and leaves the table
 * unchanged.
 */
package com.ralsavik.usage;

import com.ralsavik.memory.Column;
import com.ralsavik.memory.Index;
import com.ralsavik.memory.Record;
import com.ralsavik.memory.Table;
import com.ralsavik.memory.Type;

import static org.junit.Assert.*;

import com.ralsavik.util.Fixed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Job 4: the primary-key index, Table.search and Table.locate, with keys of every type and count.
 */
public class PrimaryKeyTest {

    @Test
    public void indexKeepsKeyOrderAndFindsRows() {
        // The second argument puts 50 rows on a page, so the 300 rows span several pages.
        Table table = new Table(new Column[] {
            new Column("id", Type.INTEGER, 0, Column.PRIMARY), new Column("v", Type.STRING, 8) }, 50);
        List<Integer> keys = new ArrayList<>();
        for (int n = 0; n < 300; n++)
            keys.add(n * 2);
        // The seeded shuffle gives a random insertion order that is the same on every run.
        Collections.shuffle(keys, new Random(7));
        for (int key : keys)
            table.addRow(table.newRow().setLong(0, key).setString(1, "v" + key));
        assertEquals(300, table.getRecordCount());

        Index index = table.getPrimaryIndex();
        long expected = 0;
        for (Record row : index) {
            assertEquals(expected, row.getLong(0));
            expected += 2;
        }
        // The value 600 is reached only if all 300 rows were visited in step-2 key order from 0.
        assertEquals(600, expected);
        // Position 10 in key order holds key 20, since the keys are 0, 2, 4 and so on.
        assertEquals(20, index.getRow(10).getLong(0));

        Record pattern = table.getLocator().clear().setLong(0, 21);
        // The keys 0 to 20 take positions 0 to 10, so 21 would be inserted at 11. Its search
        // result is -(11 + 1) = -12.
        assertEquals(-12, index.search(pattern));
        // The key 300 is found at position 300 / 2 = 150.
        assertEquals(150, index.search(pattern.setLong(0, 300)));

        for (int key : keys) {
            // Each even key k sits at position k / 2 in the index.
            assertEquals(key / 2, table.search(key));
            assertEquals("v" + key, table.locate(key).getString(1));
        }
        assertNull(table.locate(-1));
        // The key 599 lies past the largest key, 598.
        assertNull(table.locate(599));
        assertNull(table.locate(1000));

        table.clear();
        // The index reference taken before clear reports size 0 afterwards.
        assertEquals(0, index.size());
        table.addRow(table.newRow().setLong(0, 4));
        // A string column that was never set reads as "" through asString.
        assertEquals("", table.locate(4).asString(1));
        assertNull(table.locate(10));
        // A second row with key 4 is refused, and the index keeps its single entry.
        assertThrows(IllegalArgumentException.class, () -> table.addRow(table.newRow().setLong(0, 4)));
        assertEquals(1, index.size());
    }

    @Test
    public void locatesKeysOfEveryType() {
        // Seven key columns, one of each type, are followed by a non-key column. The locate and
        // search calls below pass the seven values in this column order.
        Table table = new Table(new Column[] {
            new Column("s", Type.STRING, 6, Column.PRIMARY), new Column("b", Type.BOOLEAN, 0, Column.PRIMARY),
            new Column("i", Type.INTEGER, 0, Column.PRIMARY), new Column("f", Type.FLOAT, 0, Column.PRIMARY),
            new Column("x", Type.FIXED, 0, Column.PRIMARY), new Column("d", Type.DATE, 0, Column.PRIMARY),
            new Column("t", Type.TIME, 0, Column.PRIMARY), new Column("note", Type.STRING, 8) });
        for (int n = 0; n < 3; n++)
            table.addRow(table.newRow().setString(0, "key" + n).setBoolean(1, n == 1).setLong(2, n)
                .setDouble(3, n / 4.0).setFixed(4, Fixed.valueOf(n, 1)).setDate(5, 20240101 + n)
                .setTime(6, 101010 + n).setString(7, "row" + n));

        assertEquals("row1", table.locate("key1", true, 1, 0.25, Fixed.valueOf(1, 1), 20240102, 101011).getString(7));
        // The key is matched by value whatever the Java type of the argument: 2L for INTEGER, and
        // the double 0.2 for the FIXED value 2 at scale 1.
        assertEquals("row2", table.locate("key2", false, 2L, 0.5, 0.2, 20240103, 101012).getString(7));
        assertNull(table.locate("key2", true, 2, 0.5, 0.2, 20240103, 101012));
        // Only the time differs from row 1 (101012 against 101011), so no row matches.
        assertNull(table.locate("key1", true, 1, 0.25, 0.1, 20240102, 101012));
        // Only the date differs from row 1 (20240101 against 20240102).
        assertNull(table.locate("key1", true, 1, 0.25, 0.1, 20240101, 101011));
        assertTrue(table.search("key3", false, 0, 0.0, 0, 20240101, 101010) < 0);
        // A String for an INTEGER key column is refused rather than parsed. The same holds for
        // "10:10" on the TIME column below.
        assertThrows(IllegalArgumentException.class,
            () -> table.search("key1", true, "1", 0.25, 0.1, 20240102, 101011));
        assertThrows(IllegalArgumentException.class,
            () -> table.search("key1", true, 1, 0.25, 0.1, 20240102, "10:10"));
    }

    @Test
    public void timeKeyFound() {
        Table table = new Table(new Column[] {
            new Column("t", Type.TIME, 0, Column.PRIMARY), new Column("x", Type.FIXED, 0, Column.PRIMARY) });
        table.addRow(table.newRow().setTime(0, 101010).setFixed(1, Fixed.valueOf(15, 1)));
        // The double 1.5 matches the stored Fixed 15 at scale 1.
        assertEquals(101010, table.locate(101010, 1.5).getTime(0));
        assertNull(table.locate(101011, 1.5));
    }

    @Test
    public void fixedKeyFoundWhateverItsScale() {
        Table table = new Table(new Column[] { new Column("x", Type.FIXED, 0, Column.PRIMARY) });
        table.addRow(table.newRow().setFixed(0, Fixed.valueOf(150, 2)));
        table.addRow(table.newRow().setFixed(0, Fixed.valueOf(2000, 3)));
        table.addRow(table.newRow().setFixed(0, Fixed.valueOf(-5, 2)));
        table.addRow(table.newRow().setFixed(0, Fixed.valueOf(10000000000L, 0)));
        // The value 1.5 equals the stored 1.50 by value, so it counts as a duplicate key despite
        // its different scale.
        assertThrows(IllegalArgumentException.class,
            () -> table.addRow(table.newRow().setFixed(0, Fixed.valueOf(15, 1))));

        List<String> order = new ArrayList<>();
        for (Record row : table.getPrimaryIndex())
            order.add(row.asString(0));
        // The index order is numeric, and asString keeps each row's stored scale.
        assertEquals(List.of("-0.05", "1.50", "2.000", "10000000000"), order);

        assertEquals("1.50", table.locate(Fixed.valueOf(15, 1)).asString(0));
        assertEquals("1.50", table.locate(1.5).asString(0));
        assertEquals("2.000", table.locate(2).asString(0));
        assertEquals("-0.05", table.locate(-0.05).asString(0));
        // The double 1.0E10 finds the Fixed stored with scale 0.
        assertEquals("10000000000", table.locate(1.0E10).asString(0));
        assertNull(table.locate(1.49));
    }

    @Test
    public void compositeKeysOrderedByEachColumnInTurn() {
        // The key columns need not be next to each other: a and b are keys, while v between them
        // is not.
        Table two = new Table(new Column[] {
            new Column("a", Type.STRING, 3, Column.PRIMARY), new Column("v", Type.INTEGER),
            new Column("b", Type.INTEGER, 0, Column.PRIMARY) });
        Table three = new Table(new Column[] {
            new Column("a", Type.INTEGER, 0, Column.PRIMARY), new Column("b", Type.INTEGER, 0, Column.PRIMARY),
            new Column("c", Type.STRING, 12, Column.PRIMARY) });
        Object[][] rows = { {"b", 1, "x"}, {"a", 2, "y"}, {"b", 0, "z"}, {"a", 1, "z"}, {"a", 1, "longer text"} };
        for (Object[] r : rows) {
            // The row {"a", 1, "longer text"} repeats the key a1, so search finds it and no second
            // row is added to two.
            if (two.search(r[0], r[1]) < 0)
                two.addRow(two.newRow().setString(0, (String) r[0]).setInt(2, (Integer) r[1]));
            // The text "a" maps to key 1 and any other text to key 2.
            three.addRow(three.newRow().setInt(0, r[0].equals("a") ? 1 : 2).setInt(1, (Integer) r[1])
                .setString(2, (String) r[2]));
        }

        assertEquals(List.of("a1", "a2", "b0", "b1"), keys(two, 0, 2));
        // The ties on 1 and 1 are broken by the string, and "longer text" sorts before "z" by its
        // first character.
        assertEquals(List.of("11longer text", "11z", "12y", "20z", "21x"), keys(three, 0, 1, 2));
        assertEquals("y", three.locate(1, 2, "y").getString(2));
        assertNull(three.locate(1, 2, "z"));
    }

    /**
     * For each row in primary-index order, the asString values of the given columns are joined
     * into one string.
     */
    static List<String> keys(Table table, int... columns) {
        List<String> list = new ArrayList<>();
        for (Record row : table.getPrimaryIndex()) {
            StringBuilder key = new StringBuilder();
            for (int c : columns)
                key.append(row.asString(c));
            list.add(key.toString());
        }
        return list;
    }
}
