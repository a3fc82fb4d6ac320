/*
 * Each row is built by chaining setters on a fresh record from newRow and passing it to addRow.
 * Rows are read back in two ways: by walking the primary index and by a lookup with locate.
 */
import com.ralsavik.memory.Column;
import com.ralsavik.memory.Record;
import com.ralsavik.memory.Table;
import com.ralsavik.memory.Type;
import com.ralsavik.util.Fixed;

/**
 * Builds a small table keyed by id, adds rows out of key order, prints them in key order and finds
 * one by its key.
 */
public class Example {

    public static void main(String[] args) {
        Column[] columns = {
            new Column("id", Type.INTEGER, 0, Column.PRIMARY),
            new Column("name", Type.STRING, 20, Column.NOT_NULL),
            new Column("price", Type.FIXED),
            new Column("since", Type.DATE),
        };
        // The try-with-resources block closes the table once the printing is done.
        try (Table table = new Table(columns)) {
            // Fixed.valueOf(1250, 2) is 12.50.
            add(table, 30, "Charlie", Fixed.valueOf(1250, 2), 20230115);
            add(table, 10, "Alice", Fixed.valueOf(999, 2), 20210701);
            add(table, 20, "Bob", Fixed.valueOf(5, 1), 20220320);

            // The ids come out as 10, 20, 30 here, not in the order the rows were added.
            for (Record row : table.getPrimaryIndex()) {
                System.out.println(row.asString(0) + " " + row.asString(1) + " " + row.asString(2) + " " + row.asString(3));
            }

            Record found = table.locate(20);
            System.out.println("found id 20: " + found.asString(1) + ", since " + found.asLocalDate(3));
        }
    }

    static void add(Table table, long id, String name, Fixed price, int since) {
        // Positions 0 to 3 follow the order of the columns array.
        table.addRow(table.newRow().setLong(0, id).setString(1, name).setFixed(2, price).setDate(3, since));
    }
}
