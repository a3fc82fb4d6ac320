/*
 * Stores fixed-size records in off-heap memory obtained through Unsafe, each laid out as a 4-byte
 * header, a null bitmap and one 4-byte-aligned slot per column, packed into pages of mRowsOnPage
 * rows. Typed getters and setters take a raw record address and a column position, check the
 * column's type, then read or write at offsets[pos]. Rows are added in two steps: newRow hands out
 * a detached slot after the last row of the last page, and addRow validates it, commits the slot
 * and inserts its row number into the primary Index when primary key columns exist. getRow and the
 * iterator find rows by number through locate, which caches the last lookup; clear and close free
 * every page and reset that cache.
 */
package com.ralsavik.memory;

import com.ralsavik.util.Fixed;
import com.ralsavik.util.HMS;
import com.ralsavik.util.YMD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import sun.misc.Unsafe;

@SuppressWarnings("restriction")
public class Table implements AutoCloseable, Iterable<Record> {

    final static Unsafe unsafe = Util.getUnsafe();

    public static final int DefaultRowsOnPage = 1024;
    
    private int mSizeOfPage;
    /**
     * Bytes per record, header and null bitmap included; fixed at construction.
     */
    final int mRecordSize;
    private int mRowsOnPage;
    
    /**
     * Bytes of null bitmap after the header, one 8-byte word per 64 columns: 1 to 64 columns take
     * 8 bytes, 65 take 16.
     */
    final int mNullBytes;
    
    final int mColumnCount;
    final Column columns[];
    /**
     * Byte offset of each column from the start of the record.
     */
    final long offsets[];
    
    final List<Column> mPrimaryKeys;
    
    private String[] mColumnNames;
    private Map<String, Integer> mColumnPositions;
    
    /**
     * @param size
     * @return 4-byte aligned block size
     */
    static int align4(int size) {
        // Rounds up to a multiple of 4: 10 gives 2 whole words plus one for the remainder, so 12;
        // 8 stays 8.
        int record = size >> 2;
        if((size & 0x3) > 0) {
            record ++;
        }
        return record << 2;
    }

    /**
     * @param size
     * @return 8-byte aligned block size
     */
    static int align8(int size) {
        // Same rounding to a multiple of 8: 13 gives 1 plus one for the remainder, so 16.
        int record = size >> 3;
        if((size & 0x7) > 0) {
            record ++;
        }
        return record << 3;
    }

    /**
     * Table constructor
     * 
     * @param columns - Array of columns that comprise the table
     * @param rowsOnPage - Rows on page (mininal block of data)
     */
    public Table(Column[] columns, int rowsOnPage) {
        mColumnCount = columns.length;

        this.columns = Arrays.copyOf(columns, mColumnCount);
        offsets = new long[mColumnCount];

        // Header of 4 bytes, then the bitmap; for 3 columns the bitmap is (3+63)/64 = 1 word = 8
        // bytes, so the first column starts at 12. Each column then takes its size rounded up to
        // 4.
        int recordSize = 4 + (mNullBytes = (columns.length + 63) / 64 << 3);
        for(int n = 0; n < mColumnCount; n++) {
            offsets[n] = recordSize;
            recordSize += align4(columns[n].size());
        }
        
        mRecordSize = recordSize;

        // Must come after mRecordSize is set, since the page size is derived from it; mRecordCount
        // is still 0 here, so the non-empty check passes.
        setRowsOnPage(rowsOnPage);
        mPrimaryKeys = new ArrayList<Column>();
        // Needs the columns copied first, as it reads their primary flags and types.
        preparePrimaryKeys();
    }

    /**
     * Table constructor, rowsOnPage is set to default value (1024)
     *  
     * @param columns - Array of columns that comprise the table
     */
    public Table(Column[] columns) {
        this(columns, DefaultRowsOnPage);
    }

    /**
     * @return The number of columns
     */
    final public int getColumnCount() {
        return mColumnCount;
    }

    /**
     * Builds the name array and the name-to-position map on first use; a repeated name maps to its
     * last position.
     */
    private void checkColumnNames() {
        if(mColumnNames == null){
            mColumnNames = new String[mColumnCount];
            mColumnPositions = new HashMap<String, Integer>();
            for(int n = 0; n < mColumnCount; n++) {
                mColumnNames[n] = columns[n].name;
                mColumnPositions.put(columns[n].name, n);
            }
        }
    }

    /**
     * @return An array of column names
     */
    final public String[] getColumnNames() {
        checkColumnNames();
        // Returns the cached array itself, so changes made by a caller are seen by later calls.
        return mColumnNames;
    }

    /**
     * Returns a metadata object for the specified column position
     * 
     * @param pos - Column position
     * @return Metadata
     */
    final public Column getColumn(int pos) {
        if(pos < 0 || pos >= mColumnCount) throw new IndexOutOfBoundsException();
        return columns[pos];
    }

    /**
     * Returns a column number for the specified name.
     * Use this method only for initialization. Don't access columns by
     * string in loops!
     *  
     * @param name - Column name
     * @return Column number or -1 if column was not found
     */
    final public int getColumnIndex(String name) {
        checkColumnNames();
        Integer n = mColumnPositions.get(name);
        return n == null ? -1 : n;
    }

    /**
     * @return A number of rows on one buffer page
     */
    public final int getRowsOnPage() {
        return mRowsOnPage;
    }
    
    /**
     * @return A record size in bytes
     */
    public final int getRecordSize() {
        return mRecordSize;
    }

    /**
     * @return A size of single page buffer in bytes
     */
    public final int getSizeOfPage() {
        return mSizeOfPage;
    }

    /**
     * Sets a number of data rows in the single memory allocation page.
     * The space will be allocated on insert starting from the first row.
     * Page size will be aligned to closest power of two.
     * 
     * @param rowsOnPage - Number of rows in the page buffer
     */
    public final void setRowsOnPage(int rowsOnPage) {
        // Page size depends on the row count, so it cannot change once rows sit in pages.
        if(mRecordCount > 0)
            throw new IllegalStateException("Table is not empty");
        mRowsOnPage = rowsOnPage;
        // Bytes for rowsOnPage records, rounded by Util.ceilingNextPowerOfTwo; 12-byte records at
        // 1024 rows need 12288 bytes before rounding.
        mSizeOfPage = Util.ceilingNextPowerOfTwo(getRecordSize() * rowsOnPage);
    }

    /**
     * Sets record memory to neutral state: memory is zeroed, all fields are null.
     * 
     * @param rec - Record address
     */
    final void clear(long rec) {
        // Zeroes everything first, then sets every bit of the bitmap, including bits past the last
        // column, so every column reads as null.
        unsafe.setMemory(rec, mRecordSize, (byte) 0);
        unsafe.setMemory(rec + 4, mNullBytes, (byte) 0xFF);
    }

    /**
     * Reads the 4-byte record header.
     * 
     * @param rec - record pointer
     * @return Header as int
     */
    final int getHeader(long rec) {
        return unsafe.getInt(rec);
    }

    /**
     * Writes the 4-byte record header.
     * 
     * @param rec - record pointer
     * @param header - Header as int
     */
    final void setHeader(long rec, int header) {
        unsafe.putInt(rec, header);
    }

    /**
     * Checks a null bit for the column (bit = 1)
     * 
     * @param pos - Column position
     */
    final boolean isNull(long rec, int pos) {
        if(pos < 0 || pos >= mColumnCount)
            throw new IndexOutOfBoundsException();

        // Word holding the column's bit: column 70 is in the second 8-byte word (rec + 12), bit 6
        // of it.
        long addr = rec + 4 + (pos / 64 << 3);
        long mask = 1L << pos % 64;

        long nullBits = unsafe.getLong(addr);
        return (nullBits & mask) != 0;
    }

    /**
     * Sets a null on the column by setting bit = 1.
     * To set a null bit more efficiently, compute address and bit mask yourself.
     * @param pos - Column position
     */
    final void setNull(long rec, int pos, boolean isNull) {
        if(pos < 0 || pos >= mColumnCount)
            throw new IndexOutOfBoundsException();

        long addr = rec + 4 + (pos / 64 << 3);
        long mask = 1L << pos % 64;

        long nullBits = unsafe.getLong(addr);
        if(isNull) {
            // A not-null column may never get its null bit set here; clearing the bit is always
            // allowed.
            if(columns[pos].isNotNull())
                throw new IllegalArgumentException("Column " + columns[pos].name + " cannot be NULL");
            nullBits |= mask;
        } else {
            nullBits &= ~mask;
        }
        unsafe.putLong(addr, nullBits);
    }

    final void verify(int pos, Type type) {
        if(pos < 0 || pos >= mColumnCount)
            throw new IndexOutOfBoundsException();

        if(columns[pos].type != type)
            throw new IllegalArgumentException("Column of " + columns[pos].type.name() + " accessed as " + type.name());
    }

    /**
     * Returns the first listed type that matches the column, so callers can branch on it.
     */
    final Type verify(int pos, Type... types) {
        if(pos < 0 || pos >= mColumnCount)
            throw new IndexOutOfBoundsException();

        for(Type type : types){
            if(columns[pos].type == type)
                return type;
        }

        throw new IllegalArgumentException("Column of " + columns[pos].type.name() + " accessed as " + Arrays.toString(types));
    }

    final boolean getBoolean(long rec, int pos) {
        verify(pos, Type.BOOLEAN);
        // Stored as a 4-byte int, 1 or 0; any positive value reads as true.
        return unsafe.getInt(rec + offsets[pos]) > 0;
    }

    final void setBoolean(long rec, int pos, boolean value) {
        verify(pos, Type.BOOLEAN);
        unsafe.putInt(rec + offsets[pos], value ? 1 : 0);
    }

    final int getDate(long rec, int pos) {
        verify(pos, Type.DATE);
        return unsafe.getInt(rec + offsets[pos]);
    }

    final void setDate(long rec, int pos, int value) {
        verify(pos, Type.DATE);
        unsafe.putInt(rec + offsets[pos], value);
    }

    final int getTime(long rec, int pos) {
        verify(pos, Type.TIME);
        return unsafe.getInt(rec + offsets[pos]);
    }

    final void setTime(long rec, int pos, int value) {
        verify(pos, Type.TIME);
        unsafe.putInt(rec + offsets[pos], value);
    }

    final long getLong(long rec, int pos) {
        verify(pos, Type.INTEGER);
        return unsafe.getLong(rec + offsets[pos]);
    }

    final void setLong(long rec, int pos, long value) {
        verify(pos, Type.INTEGER);
        unsafe.putLong(rec + offsets[pos], value);
    }

    final double getDouble(long rec, int pos) {
        // A FIXED column can also be read as a double, through its Fixed value.
        Type t = verify(pos, Type.FLOAT, Type.FIXED);
        if(t == Type.FIXED){
            return getFixed(rec, pos).doubleValue();
        }

        return unsafe.getDouble(rec + offsets[pos]);
    }

    final void setDouble(long rec, int pos, double value) {
        // Unlike setFixed, only FLOAT columns accept a double.
        verify(pos, Type.FLOAT);
        unsafe.putDouble(rec + offsets[pos], value);
    }

    final Fixed getFixed(long rec, int pos) {
        verify(pos, Type.FIXED);
        // FIXED takes 12 bytes: an 8-byte unscaled value, then a 4-byte scale at +8.
        long addr = rec + offsets[pos];
        long value = unsafe.getLong(addr);
        return Fixed.valueOf(value, unsafe.getInt(addr + 8));
    }

    final void setFixed(long rec, int pos, Fixed value) {
        // A FLOAT column receives the Fixed converted to double.
        Type t = verify(pos, Type.FIXED, Type.FLOAT);
        if(t == Type.FIXED){
            long addr = rec + offsets[pos];
            unsafe.putLong(addr, value.value());
            unsafe.putInt(addr + 8, value.scale());
        } else {
            setDouble(rec, pos, value.doubleValue());
        }
    }

    final char getChar(long rec, int pos) {
        verify(pos, Type.STRING);
        // Only one-character string columns hold a single char, stored as a 4-byte int.
        if(columns[pos].length != 1)
            throw new IllegalArgumentException();
        return (char)unsafe.getInt(rec + offsets[pos]);
    }

    final void setChar(long rec, int pos, char value) {
        verify(pos, Type.STRING);
        if(columns[pos].length != 1)
            throw new IllegalArgumentException();
        unsafe.putInt(rec + offsets[pos], value);
    }

    /**
     * c4 is scratch space for short strings; chars keeps one scratch array per column length,
     * shared by all columns of that length and overwritten by each getString.
     */
    final char c4[] = new char[4];
    final Map<Integer, char[]> chars = new HashMap<Integer, char[]>();

    final char[] prepare(int pos) {
        // Returns the shared scratch array for this column's length, creating it on first use.
        Integer length = columns[pos].length;
        char[] c = chars.get(length);
        if(c == null){
            c = new char[length];
            chars.put(length, c);
        }

        return c;
    }

    final String getString(long rec, int pos) {
        verify(pos, Type.STRING);
        long addr = rec + offsets[pos];
        int length = columns[pos].length;
        // Strings of up to 4 chars are stored inline with no length prefix; zero chars fill unused
        // positions.
        if(length <= 4){
            if(length == 1) {
                char c = (char)unsafe.getInt(addr);
                return c == 0 ? "" : String.valueOf(c);
            }

            // Two to four chars are packed 16 bits each into one long, first char in the low bits.
            long lng = unsafe.getLong(addr);
            if(lng == 0)
                return "";

            c4[3] = (char)(lng >>> 48 & 0xFFFF);
            c4[2] = (char)(lng >>> 32 & 0xFFFF);
            c4[1] = (char)(lng >>> 16 & 0xFFFF);
            c4[0] = (char)(lng & 0xFFFF);

            // Drops trailing zero chars: for "ab", chars 2 and 3 are zero, so the length becomes
            // 2.
            length = 4;
            if(c4[3] == 0) length --;
            if(c4[2] == 0) length --;
            if(c4[1] == 0) length --;
            return String.valueOf(c4, 0, length).intern();
        }

        // Longer strings: a 2-byte char count, then that many UTF-16 chars.
        short size = unsafe.getShort(addr);
        if(size == 0)
            return "";

        addr += 2;
        char[] c = prepare(pos);
        for(int i = 0; i < size; i++){
            c[i] = unsafe.getChar(addr);
            addr += 2;
        }

        // Results are interned, so equal values share one String instance.
        return String.valueOf(c, 0, size).intern();
    }

    final void setString(long rec, int pos, String value) {
        verify(pos, Type.STRING);
        long addr = rec + offsets[pos];
        short length = (short) columns[pos].length;
        // Null is written the same way as an empty string; both read back as "".
        short size = value == null ? 0 : (short)value.length();

        // Too long: cut to the column length when auto-trim is on, rejected otherwise.
        if(size > length){
            if(columns[pos].isAutoTrim()) {
                size = length;
            } else {
                throw new IllegalArgumentException(value + " cannot fit into column length=" + length);
            }
        }
        
        if(length <= 4){
            if(length == 1){
                char c = size == 0 ? 0 : value.charAt(0);
                unsafe.putInt(addr, c);
                return;
            }

            if(size == 0){
                unsafe.putLong(addr, 0);
                return;
            }

            // "ab" packs as 'a' | 'b' << 16; the upper chars stay zero, which getString reads as
            // the end of the string.
            long lng = value.charAt(0);
            if(size > 1) lng |=  (long)value.charAt(1) << 16;
            if(size > 2) lng |=  (long)value.charAt(2) << 32;
            if(size > 3) lng |=  (long)value.charAt(3) << 48;
            unsafe.putLong(addr, lng);
            return;
        }

        // Count first, then the chars; bytes past the count keep whatever they held.
        unsafe.putShort(addr, size);
        addr += 2;
        for(int i = 0; i < size; i++){
            unsafe.putChar(addr, value.charAt(i));
            addr += 2;
        }
    }

    public String asString(long rec, int pos) {
        if(pos < 0 || pos >= mColumnCount)
            throw new IndexOutOfBoundsException();

        // Null columns render as an empty string, the same as an empty STRING value.
        if(isNull(rec, pos)) return "";

        switch (columns[pos].type) {
        case STRING : return getString(rec, pos);
        case BOOLEAN : return Boolean.toString(getBoolean(rec, pos));
        case INTEGER : return Long.toString(getLong(rec, pos));
        case FLOAT : return Double.toString(getDouble(rec, pos));
        case FIXED : return getFixed(rec, pos).toString();
        case DATE : return YMD.valueOf(getDate(rec, pos)).toString();
        case TIME : return HMS.valueOf(getTime(rec, pos)).toString();
        default: return "";
        }
    }
    
    /**
     * Walks row numbers 0 to finish in insertion order through getRow, which moves the table's one
     * shared current Record to each row.
     */
    private class TableIterator implements Iterator<Record>{
        /**
         * Index of the element last returned by next, -1 before the first call.
         */
        private int cursor = -1;

        /**
         * Set when the iterator is created, so rows added later are not visited.
         */
        private int finish = mRecordCount - 1;
        
        @Override
        public boolean hasNext() {
            return cursor < finish;
        }

        @Override
        public Record next() {
            if(cursor >= finish)
                throw new NoSuchElementException();
            
            return getRow(++cursor);
        }
    }
    
    @Override
    public Iterator<Record> iterator() {
        return new TableIterator();
    }
    
    /**
     * Orders by the first comparator and consults the second only on a tie.
     */
    static class DualComparator implements Comparator<Record>{
        
        final Comparator<Record> one;
        final Comparator<Record> two;
        
        DualComparator(Comparator<Record> one, Comparator<Record> two){
            this.one = one;
            this.two = two;
        }
        
        @Override
        final public int compare(Record r1, Record r2) {
            int n = one.compare(r1, r2);
            if(n == 0){
                n = two.compare(r1, r2);
            }
            
            return n;
        }

    }
    
    /**
     * Applies the comparators in list order and returns the first nonzero result; the do-while
     * calls the first before checking count, so it needs at least one.
     */
    static class ListComparator implements Comparator<Record>{
        final List<Comparator<Record>> items;
        final int count;
        
        ListComparator(List<Comparator<Record>> list){
            items = new LinkedList<>(list);
            count = list.size();
        }
        
        @Override
        final public int compare(Record r1, Record r2) {
            int n;
            int i = 0;
            do {
                n = items.get(i).compare(r1, r2);
                if(n != 0) {
                    return n;
                }
            } while(++i < count);
            
            return n;
        }

    }
    
    /**
     * A record backed by its own record-sized allocation outside the pages, never counted as a
     * row.
     */
    private class Locator extends Record implements AutoCloseable{
        Locator(Table table){
            super(table);
            address(unsafe.allocateMemory(mRecordSize));
        }

        @Override
        public void close() throws Exception {
            // Address 0 marks a closed locator, so a repeated close does nothing and getLocator
            // knows to allocate a new one.
            if(address != 0){
                unsafe.freeMemory(address);
                address(0);
            }
        }
    }

    private int mPrimaryKeyCount;
    private Locator locator;
    private Index mPrimaryIndex;
    private int[] mPrimaryFields;
    
    public int getPrimaryKeyCount(){
        return mPrimaryKeyCount;
    }
    
    public List<Column> getPrimaryKeys() { 
        return mPrimaryKeys;
    }
    
    /**
     * Returns temporary read/write access Record to table.
     * You may change values but cannot change columns and/or
     * put Record object to table
     * 
     * @return table <Record>
     */
    public final Record getLocator(){
        // One locator is reused per table; a closed one is replaced.
        if(locator == null || locator.address == 0)
            locator = new Locator(this);
        
        return locator;
    }
    
    /**
     * Returns true if table has primary key
     * 
     * @return true if the table has a primary index
     */
    public final boolean hasPrimaryIndex(){
        return mPrimaryIndex != null;
    }
    
    /**
     * Returns Index, ordered by primary key
     * 
     * @return <Index> if primary keys are present, <null> otherwise. 
     */
    public final Index getPrimaryIndex(){
        return mPrimaryIndex;
    }
    
    /**
     * Collects the primary columns in column order, keeping their positions for search(Object...)
     * and one comparator per column; the combined comparator orders the Index.
     */
    private void preparePrimaryKeys(){
        List<Comparator<Record>> list = new ArrayList<>(mColumnCount);
        int[] prIds = new int[mColumnCount];
        
        for(int n = 0; n < mColumnCount; n++){
            if(columns[n].isPrimary()) {
                prIds[mPrimaryKeys.size()] = n; 
                mPrimaryKeys.add(columns[n]);
                list.add(Type.getComparator(columns[n].type, n));
            }
        }
        
        Comparator<Record> comp;
        // One key uses its comparator as is, two use DualComparator, three or more use
        // ListComparator; none leaves mPrimaryIndex null.
        switch(mPrimaryKeyCount = list.size()){
        case 0:
            comp = null;
            break;
        case 1:
            comp = list.get(0);
            break;
        case 2:
            comp = new DualComparator(list.get(0), list.get(1));
            break;
        default:
            comp = new ListComparator(list);
        }
        
        mPrimaryFields = Arrays.copyOf(prIds, mPrimaryKeyCount);
        if(comp != null){
            mPrimaryIndex = new Index(this, comp);
        }
    }
    
    protected final int search(Record template){
        // Without a primary index nothing is found, and the result encodes insertion at the end:
        // with 5 rows it is -6, which addRow turns into position 5.
        if(mPrimaryIndex == null)
            return - getRecordCount() - 1;
            
        return mPrimaryIndex.search(template);
    }
    
    final List<Buffer> pages = new ArrayList<Buffer>();
    
    private int mRecordCount;

    public void clear() {
        if(mPrimaryIndex != null)
            mPrimaryIndex.clear();
        
        mRecordCount = 0;
        
        if(locator != null) {
            try {
                // Exceptions from closing the locator are ignored, and the locator is dropped
                // either way.
                locator.close();
            } catch (Exception e) {
            } finally {
                locator = null;
            }
        }
        
        for(Buffer page : pages){
            page.close();
        }
        
        pages.clear();
        // The location cache may point into a freed page, so it is reset.
        cache.reset();
    }

    @Override
    public void close(){
        clear();
    }

    /**
     * Memory allocation unit (page).
     * It is tied to table record size
     */
    class Buffer implements AutoCloseable{
        final long memory;
        public Buffer(long size){
            memory = unsafe.allocateMemory(size);
            // Pages start zero-filled.
            unsafe.setMemory(memory, size, (byte)0);
        }
        
        public void close(){
            unsafe.freeMemory(memory);
        }
        
        /**
         * Rows committed on this page; a slot handed out by newRow counts only once addRow calls
         * eatSpace.
         */
        int records = 0;

        boolean hasSpace(){
            return records < mRowsOnPage;
        }
        
        final long useSpace(){
            // Byte offset of the next free slot in the page.
            return mRecordSize * records;
        }
        
        void eatSpace(){
            records ++;
        }
    }
    
    public final int getPageCount(){
        return pages.size();
    }

    public final int getRecordCount(){
        return mRecordCount;
    }

    public final boolean isEmpty(){
        return mRecordCount == 0;
    }

    /**
     * Result of the last locate: the page, the row offset within it and the row number, -1 when
     * empty.
     */
    static class Location {
        Buffer buffer;
        int offset;
        int record = -1;
        
        final void reset(){
            buffer = null;
            offset = 0;
            record = -1;
        }
    }

    private final Location cache = new Location();
    final Location locate(int n){
        // Rows are only appended and never move, so a cached location stays valid until clear
        // resets it.
        if(cache.record == n)
            return cache;

        int count = getRecordCount();
        if(n < 0 || n >= count)
            throw new IndexOutOfBoundsException();

        Buffer buffer;
        int offset = n;
        // Scans pages from whichever end is nearer to row n.
        if(n < count - n) {
            int i = 0;
            buffer = pages.get(i);
            while(offset >= buffer.records) {
                offset -= buffer.records;
                buffer = pages.get(++i);
            }
        }
        else
        {
            int i = getPageCount() - 1;
            buffer = pages.get(i);
            // Counting back from the end: with pages of 1024, 1024 and 500 rows (2548 in all), row
            // 2000 starts at 2000+500-2548 = -48, steps back one page and becomes offset 976 in
            // the second page.
            offset += buffer.records - count;
            while(offset < 0) {
                buffer = pages.get(--i);
                offset += buffer.records;
            }
        }

        cache.buffer = buffer;
        cache.offset = offset;
        cache.record = n;
        return cache;
    }
    
    private final Record current = new Record(this);

    public Record getRow(int rec) {
        Location loc = locate(rec);
        // Row address is the page start plus the offset times the record size.
        return current.address(loc.buffer.memory + loc.offset * mRecordSize);
    }
    
    private final Record mDetachedRecord = new Record(this);
    private Buffer mDetachedOrigin;
    
    public Record newRow() {
        // A slot from the previous newRow must be added before the next one is requested; if it is
        // not, the same slot is handed out again, since the page's count did not grow.
        assert(mDetachedOrigin == null);
        Buffer buffer;
        // Opens a new page when there is none or the last one is full.
        if(pages.isEmpty()) {
            pages.add(buffer = new Buffer(mSizeOfPage));
        } else {
            buffer = pages.get(getPageCount() - 1);
            if(!buffer.hasSpace()) {
                pages.add(buffer = new Buffer(mSizeOfPage));
            }
        }
        
        long offset = buffer.useSpace();
        /*
         * There is no guarantee that the row will be really added,
         * because of primary index and/or validation. So we append row
         * remembering that the appended row can be discarded.
         */
        mDetachedOrigin = buffer;
        // The same detached record serves each new row and is cleared before it is returned.
        return mDetachedRecord.address(buffer.memory + offset).clear();
    }
    
    private void validate(Record rec){
        for(int i = 0; i < mColumnCount; i++){
            if(rec.isNull(i) && columns[i].isNotNull())
                    throw new IllegalArgumentException("Column " + columns[i].name + " cannot be NULL");
        }
    }
    
    protected void addRow(int position, Record rec) {
        // Validation runs before committing, so a rejected row leaves its slot uncommitted and the
        // count unchanged.
        validate(rec);
        
        // Only the record from newRow commits a slot; the origin is reset so that the next newRow
        // passes its check.
        if(rec == mDetachedRecord && mDetachedOrigin != null) {
            mDetachedOrigin.eatSpace();
            mDetachedOrigin = null;
        }

        // A row's number is its insertion order; the Index places that number at the sorted
        // position.
        int index = mRecordCount ++;

        if(mPrimaryIndex != null)
            mPrimaryIndex.insert(position, index);
    }
    
    public void addRow(Record rec){
        // A negative result means not found and encodes the insertion point; a non-negative one
        // with an index means the key already exists.
        int pos = search(rec);
        if(pos < 0) {
            pos = - pos - 1;
        } else {
            if(hasPrimaryIndex())
                throw new IllegalArgumentException("Primary key violation");
        }
        addRow(pos, rec);
    }

    public int search(Object ... param){
        // Values are taken in primary key column order; extra values are ignored.
        assert(mPrimaryIndex != null);
        assert(mPrimaryFields.length <= param.length);
        
        // Fills the shared locator as a search template; only the primary fields are set.
        Record template = getLocator();
        try{
            for(int i = 0; i < mPrimaryFields.length; i++){
                Object v = param[i];
                int f = mPrimaryFields[i];
                if(v == null){
                    template.setNull(f);
                } else {
                    switch (columns[mPrimaryFields[i]].type()) {
                    case STRING:
                        template.setString(f, v.toString());
                        break;
                    case BOOLEAN:
                        template.setBoolean(f, (Boolean)v);
                        break;
                    case INTEGER:
                        if(v instanceof Number){
                            template.setLong(f, ((Number)v).longValue());
                        } else {
                            throw new IllegalArgumentException("Invalid value for " + getColumn(f).name() + ": " + v.toString());
                        }
                        break;
                    case FLOAT:
                        if(v instanceof Number){
                            template.setDouble(f, ((Number)v).doubleValue());
                        } else {
                            throw new IllegalArgumentException("Invalid value for " + getColumn(f).name() + ": " + v.toString());
                        }
                        break;
                    case FIXED:
                        if(v instanceof Fixed){
                            template.setFixed(f, (Fixed)v);
                        } else if(v instanceof Number){
                            // Other numbers go through their string form into Fixed.parse.
                            template.setFixed(f, Fixed.parse(v.toString()));
                        } else {
                            throw new IllegalArgumentException("Invalid value for " + getColumn(f).name() + ": " + v.toString());
                        }
                        break;
                    case DATE:
                        if(v instanceof Number){
                            template.setDate(f, ((Number)v).intValue());
                        } else {
                            throw new IllegalArgumentException("Invalid value for " + getColumn(f).name() + ": " + v.toString());
                        }
                        break;
                    case TIME:
                        if(v instanceof Number){
                            template.setTime(f, ((Number)v).intValue());
                        } else {
                            throw new IllegalArgumentException("Invalid value for " + getColumn(f).name() + ": " + v.toString());
                        }
                    }
                }
            }

            return search(template);

        } finally {
            // Runs even when a conversion throws, so the locator is cleared after every search.
            template.clear();
        }
    }

    public Record locate(Object ... params) {
        int n = search(params);

        if(n < 0)
            return null;
        
        // With an index, n is a position in key order, which the Index maps to a row.
        if(hasPrimaryIndex())
            return getPrimaryIndex().getRow(n);
        
        return getRow(n);
    }
}
