/*
 * Lists the column types; each constant builds a comparator that orders Records by one column
 * position, and Table combines these into its primary key ordering. getSize gives each type's
 * fixed storage in bytes, with STRING at 0 because its storage depends on the column length. Each
 * comparator reads values through the Record getter that matches its type.
 */
package com.ralsavik.memory;

import com.ralsavik.util.Fixed;

import java.util.Comparator;

public enum Type {
    BOOLEAN {
        Comparator<Record> getComparator(int column) {
            return new BooleanComparator(column);
        }
    },
    INTEGER {
        Comparator<Record> getComparator(int column) {
            return new LongComparator(column);
        }
    },
    STRING {
        Comparator<Record> getComparator(int column) {
            return new StringComparator(column);
        }
    },
    FLOAT {
        Comparator<Record> getComparator(int column) {
            return new FloatComparator(column);
        }
    },
    FIXED {
        Comparator<Record> getComparator(int column) {
            return new FixedComparator(column);
        }
    },
    DATE {
        Comparator<Record> getComparator(int column) {
            return new DateComparator(column);
        }
    },
    TIME {
        Comparator<Record> getComparator(int column) {
            return new TimeComparator(column);
        }
    };
    
    /**
     * 4 bytes for int-based types, 8 for long and double, 12 for FIXED's value plus scale; STRING
     * falls through to the default of 0.
     */
    static int getSize(Type type){
        switch(type){
        case BOOLEAN:
            return 4;
        case INTEGER:
            return 8;
        case FLOAT:
            return 8;
        case FIXED:
            return 12;
        case DATE:
            return 4;
        case TIME:
            return 4;
        default:
            return 0;
        }
    }

    /**
     * Each constant returns the comparator that uses its own type's Record getter.
     */
    abstract Comparator<Record> getComparator(int column);
    
    public static Comparator<Record> getComparator(Type type, int column){
        return type.getComparator(column);
    }

    static abstract class BaseComparator implements Comparator<Record> {
        
        /**
         * Column position read from both records.
         */
        final int column;
        
        BaseComparator(int column){
            this.column = column;
        }
    }
    
    static class BooleanComparator extends BaseComparator{
        
        BooleanComparator(int column){
            super(column);
        }

        final public int compare(Record r1, Record r2) {
            // false orders before true.
            return Boolean.compare(r1.getBoolean(column), r2.getBoolean(column));
        }

    }

    static class StringComparator extends BaseComparator {

        public StringComparator(int column){
            super(column);
        }

        @Override
        final public int compare(Record r1, Record r2) {
            String s1 = r1.getString(column);
            String s2 = r2.getString(column);
            // A null string sorts before any non-null one; two nulls are equal.
            if(s1 == null)
                return s2 == null ? 0 : -1;
            if(s2 == null)
                return 1;

            return s1.compareTo(s2);
        }
    }
    
    static class LongComparator extends BaseComparator {
        
        LongComparator(int column){
            super(column);
        }
        
        @Override
        final public int compare(Record r1, Record r2) {
            return Long.compare(r1.getLong(column), r2.getLong(column));
        }
    }
    
    static class FloatComparator extends BaseComparator {

        FloatComparator(int index) {
            super(index);
        }

        @Override
        final public int compare(Record r1, Record r2) {
            // Double.compare orders NaN above every other value, treats two NaNs as equal and puts
            // -0.0 below 0.0.
            return Double.compare(r1.getDouble(column), r2.getDouble(column));
        }
    }

    static class FixedComparator extends BaseComparator {

        FixedComparator(int index) {
            super(index);
        }

        @Override
        final public int compare(Record r1, Record r2) {
            return Fixed.compare(r1.getFixed(column), r2.getFixed(column));
        }
    }
    
    static class DateComparator extends BaseComparator {

        DateComparator(int index) {
            super(index);
        }

        @Override
        final public int compare(Record r1, Record r2) {
            // Dates are compared as their stored int values.
            return Integer.compare(r1.getDate(column), r2.getDate(column));
        }
    }

    static class TimeComparator extends BaseComparator {

        TimeComparator(int index) {
            super(index);
        }

        @Override
        final public int compare(Record r1, Record r2) {
            // Times are compared as their stored int values.
            return Integer.compare(r1.getTime(column), r2.getTime(column));
        }
    }
}
