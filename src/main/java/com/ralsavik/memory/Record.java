package com.ralsavik.memory;

import com.ralsavik.util.Fixed;
import com.ralsavik.util.YMD;

import java.time.LocalDate;

/**
 * ЗАПИСЬ
 * Запись используется для управления данными, хранящимися в памяти. 
 * Необходимо обеспечить реализацию чтения данных различных типов, 
 * независимость экземпляра записи от размера и версии таблицы, 
 * а также соответствие записи самой таблице (для возможности модификации данных)
 *
 */

public class Record {

  /**
   * Таблица записи
   */
  final Table table;
  
  /**
   * Адрес записи в таблице
   */
  protected long address;

  /**
   * Конструктор записи
   * @param table таблица данных
   */
  Record( Table table ) {
    // A Record holds only its table and an address, and every read and write goes through the
    // table.
    this.table = table;
  }

  /**
   * Установить адрес записи в таблице
   * @param address адрес записи
   * @return ссылка на себя
   */
  final Record address( long address ) {
    // This repoints the same instance at another row, so a Record is not tied to one row.
    this.address = address;
    return this;
  }

  //////////////////////////////////////////////////////////////////////
  // API - Служебные команды
  //////////////////////////////////////////////////////////////////////


  /**
   * Очистить запись
   * @return ссылку на себя
   */
  public Record clear() {
    table.clear( address );
    return this;
  }
  
  //////////////////////////////////////////////////////////////////////
  // API - Работа с заголовком записи
  //////////////////////////////////////////////////////////////////////

  /**
   * Получить заголовок записи
   * @return заголовок записи
   */
  public int getHeader() {
    return table.getHeader( address );
  }

  /**
   * Установить заголовок записи,
   * первые восемь бит заголовка зарезервированы
   * для хранения скейла вещественных чисел
   * @param value заголовок записи
   * @return ссылку на себя
   */
  public Record setHeader( int value ) {
    table.setHeader( address, value );
    return this;
  }

  /**
   * Получить скейл вещественного числа
   * точно также можно использовать для хранения
   * любого другого скалярного значения
   * в пределах от 0 до 255, по умолчанию там 0
   * @return скейл
   */
  public int getScale() {
    // The scale lives in the low 8 bits of the header.
    return getHeader() & 255;
  }
  
  /**
   * Установить скейл вещественного числа
   * точно также можно использовать для хранения
   * любого другого скалярного значения
   * в пределах от 0 до 255
   * @param value значение
   * @return ссылку на себя
   */
  public Record setScale( int value ) {
    // The upper header bits are kept and only the low 8 bits are replaced. The value is masked
    // without a range check, so 300 is stored as 44.
    setHeader( (getHeader() & ~255 ) | (value&255) );
    return this;
  }
  
  //////////////////////////////////////////////////////////////////////
  // API - Работа с признаками null
  //////////////////////////////////////////////////////////////////////

  /**
   * Получить признак пустоты поля
   * @param column номер колонки
   * @return true - если данное поле пустое
   */
  public boolean isNull( int column ) {
    // Getters check this flag first and return the default without reading the table, so a null
    // field's stored bytes are never seen.
    return table.isNull( address, column );
  }
  
  /**
   * Установить признак null
   * @param column номер колонки
   * @return ссылку на себя
   */
  public Record setNull( int column ) {
    table.setNull( address, column, true );
    return this;
  }
  
  /**
   * Сбросить признак null
   * @param column номер колонки
   * @return ссылку на себя
   */
  private Record clearNull( int column ) {
    // Private: a field loses its null flag only when a value is written through a setter.
    table.setNull( address, column, false );
    return this;
  }

  //////////////////////////////////////////////////////////////////////
  // API - Работа с данными логического типа
  //////////////////////////////////////////////////////////////////////
  
  /**
   * Получить значение логического поля
   * @param column номер колонки
   * @return значение логического поля
   */
  public boolean getBoolean( int column ) {
    // A null boolean reads as false, the same as a stored false.
    if( isNull(column) ) return false;
    return table.getBoolean( address, column );
  }

  /**
   * Установить значение логического поля
   * @param column номер колонки
   * @param value значение логического поля
   * @return ссылку на себя
   */
  public Record setBoolean( int column, boolean value ) {
    table.setBoolean( address, column, value );
    // The value is written before the null flag is cleared. If the table write throws, the null
    // flag stays as it was.
    return clearNull( column );
  }

  //////////////////////////////////////////////////////////////////////
  // API - Работа с данными типа DATE
  //////////////////////////////////////////////////////////////////////

  /**
   * Получить значение поля даты
   * @param column номер колонки
   * @param dflt значение по умолчанию
   * @return значение поля даты
   */
  public int getDate( int column, int dflt ) {
    if( isNull(column) ) return dflt;
    return table.getDate( address, column );
  }

  /**
   * Получить значение поля даты
   * @param column номер колонки
   * @return значение поля даты
   */
  public int getDate( int column ) {
    // Null dates read as 19000101 here. Use the dflt overload to tell null apart from a stored
    // 19000101.
    return getDate(column,19000101 );
  }

  /**
   * Получить значение поля даты как LocalDate
   * @param column номер колонки
   * @param dflt значение по умолчанию
   * @return значение поля даты
   */
  public LocalDate asLocalDate( int column, LocalDate dflt ) {
    if( isNull(column) ) return dflt;
    YMD ymd = YMD.valueOf( table.getDate( address, column ) );
    // LocalDate.of throws DateTimeException if the decoded parts do not form a valid date.
    return LocalDate.of( ymd.y, ymd.m, ymd.d );
  }

  /**
   * Получить значение поля даты как LocalDate
   * @param column номер колонки
   * @return значение поля даты
   */
  public LocalDate asLocalDate( int column ) {
    // Null dates read as LocalDate.MIN here.
    return asLocalDate( column, LocalDate.MIN );
  }

  /**
   * Установить значение поля даты
   * @param column номер колонки
   * @param value значение
   * @return ссылку на себя
   */
  public Record setDate( int column, int value ) {
    table.setDate( address, column, value );
    return clearNull( column );
  }

  //////////////////////////////////////////////////////////////////////
  // API - Работа с данными типа TIME
  //////////////////////////////////////////////////////////////////////

  /**
   * Получить значение поля времени
   * @param column номер колонки
   * @param dflt значение по умолчанию
   * @return значение поля времени
   */
  public int getTime( int column, int dflt ) {
    if( isNull(column) ) return dflt;
    return table.getTime( address, column );
  }

  /**
   * Получить значение поля времени
   * @param column номер колонки
   * @return значение поля времени
   */
  public int getTime( int column ) {
    return getTime(column,0 );
  }

  /**
   * Установить значение времени поля
   * @param column номер колонки
   * @param value значение
   * @return ссылку на себя
   */
  public Record setTime( int column, int value ) {
    table.setTime( address, column, value );
    return clearNull( column );
  }

  //////////////////////////////////////////////////////////////////////
  // API - Работа с данными типа INTEGER
  //////////////////////////////////////////////////////////////////////

  /**
   * Получить значение целочисленного поля
   * @param column номер колонки
   * @param dflt значение по умолчанию
   * @return значение поля
   */
  public long getLong( int column, long dflt ) {
    if( isNull(column) ) return dflt;
    return table.getLong( address, column );
  }

  /**
   * Получить значение целочисленного поля
   * @param column номер колонки
   * @return значение поля
   */
  public long getLong( int column ) {
    return getLong( column, 0 );
  }

  /**
   * Установить значение целочисленного поля
   * @param column номер колонки
   * @param value значение
   * @return ссылку на себя
   */
  public Record setLong( int column, long value ) {
    table.setLong( address, column, value );
    return clearNull( column );
  }

  /**
   * Получить значение целочисленного поля
   * @param column номер колонки
   * @param dflt значение по умолчанию
   * @return значение поля
   */
  public int getInt( int column, int dflt ) {
    if( isNull(column) ) return dflt;
    // The stored long is cast to int, keeping only its low 32 bits, so 4294967297 reads as 1.
    return (int)table.getLong( address, column );
  }

  /**
   * Получить значение целочисленного поля
   * @param column номер колонки
   * @return значение поля
   */
  public int getInt( int column ) {
    return getInt( column, 0 );
  }
  
  /**
   * Установить значение целочисленного поля
   * @param column номер колонки
   * @param value значение
   * @return ссылку на себя
   */
  public Record setInt( int column, int value ) {
    // The int is widened and stored through the same long storage that getLong reads.
    table.setLong( address, column, value );
    return clearNull( column );
  }

  //////////////////////////////////////////////////////////////////////
  // API - Работа с данными типа FLOAT
  //////////////////////////////////////////////////////////////////////

  /**
   * Получить значение числа двойной точности
   * @param column номер колонки
   * @param dflt значение по умолчанию числа
   * @return значение
   */
  public double getDouble( int column, double dflt ) {
    if( isNull(column) ) return dflt;
    return table.getDouble( address, column );
  }

  /**
   * Получить значение числа двойной точности
   * @param column номер колонки
   * @return значение
   */
  public double getDouble( int column ) {
    return getDouble( column, 0.0d );
  }
  
  /**
   * Установить значение числа двойной точности
   * @param column номер колонки
   * @param value значение
   * @return ссылку на себя
   */
  public Record setDouble( int column, double value ) {
    table.setDouble( address, column, value );
    return clearNull( column );
  }

  //////////////////////////////////////////////////////////////////////
  // API - Работа с данными типа FIXED
  //////////////////////////////////////////////////////////////////////

  /**
   * Получить значение числа с фиксированной точностью
   * @param column номер колонки
   * @param dflt значение по умолчанию
   * @return значение
   */
  public Fixed getFixed( int column, Fixed dflt ) {
    if( isNull(column) ) return dflt;
    return table.getFixed( address, column );
  }
  
  /**
   * Получить значение числа с фиксированной точностью
   * @param column номер колонки
   * @return значение
   */
  public Fixed getFixed( int column ) {
    return getFixed( column, Fixed.ZERO );
  }

  /**
   * Установить значение числа с фиксированной точностью
   * @param column номер колонки
   * @param value значение
   * @return ссылку на себя
   */
  public Record setFixed( int column, Fixed value ) {
    table.setFixed( address, column, value );
    return clearNull( column );
  }

  //////////////////////////////////////////////////////////////////////
  // API - Работа с данными типа CHAR
  //////////////////////////////////////////////////////////////////////

  /**
   * Получить значение символьного поля
   * @param column номер колонки
   * @param dflt значение по умолчанию
   * @return значение
   */
  public char getChar( int column, char dflt ) {
    if( isNull(column) ) return dflt;
    return table.getChar( address, column );
  }
  
  /**
   * Получить значение символьного поля
   * @param column номер колонки
   * @return значение
   */
  public char getChar( int column ) {
    return getChar( column, '\0' );
  }

  /**
   * Установить значение символьного поля
   * @param column номер колонки
   * @param value значение
   * @return ссылку на себя
   */
  public Record setChar( int column, char value ) {
    table.setChar( address, column, value );
    return clearNull( column );
  }

  //////////////////////////////////////////////////////////////////////
  // API - Работа с данными типа STRING
  //////////////////////////////////////////////////////////////////////

  /**
   * Получить значение строкового поля
   * @param column номер колонки
   * @param dflt значение по умолчанию
   * @return значение
   */
  public String getString( int column, String dflt ) {
    if( isNull(column) ) return dflt;
    return table.getString( address, column );
  }

  /**
   * Получить значение строкового поля
   * @param column номер колонки
   * @return значение
   */
  public String getString( int column ) {
    // A null field reads as null, which a stored non-null string never returns through this
    // overload.
    return getString( column, null );
  }
  
  /**
   * Установить значение строкового поля
   * @param column номер колонки
   * @param value значение
   * @return ссылку на себя
   */
  public Record setString( int column, String value ) {
    table.setString( address, column, value );
    return clearNull( column );
  }

  /**
   * Как строки возвращать значения любой колонки
   * @param column номер колонки
   * @return значение
   */
  public String asString( int column ) {
    // There is no isNull check here, so how null fields render is up to Table.asString.
    return table.asString( address, column );
  }
  
  //////////////////////////////////////////////////////////////////////

  /**
   * Копировать запись в новую запись таблицы
   * @param table таблица-получатель записи
   * @param source исходная запись
   */
  public static void copy( Table table, Record source ) {
    Record record = table.newRow();
    // Columns and their types come from the destination table. The source must have at least as
    // many columns, with matching types at each index.
    for( int i=0; i<table.getColumnCount(); i++ ) {
      // Null is copied as a flag, so getters never return their defaults for the copied values.
      if( source.isNull(i) ) {
        record.setNull(i);
      } else {
        switch( table.getColumn(i).type() ) {
          case BOOLEAN : record.setBoolean(i,source.getBoolean(i)); break;
          case INTEGER : record.setLong(i,source.getLong(i)); break;
          case STRING : record.setString(i,source.getString(i)); break;
          case DATE : record.setDate(i,source.getDate(i)); break;
          case TIME : record.setTime(i,source.getTime(i)); break;
          case FIXED : record.setFixed(i,source.getFixed(i)); break;
          case FLOAT : record.setDouble(i,source.getDouble(i)); break;
          default : break;
        }
      }
    }
    // The row is filled completely before it is passed to addRow.
    table.addRow(record);
  }
  
}
