package com.ralsavik.memory;

/**
 * Колонка
 */
public class Column {
  /**
   * Bit flags for the flags argument, combined with |. A flag that is not passed stays clear.
   */
  public final static int PRIMARY  = 1<<0;
  public final static int NOT_NULL = 1<<1;
  public final static int AUTOTRIM = 1<<4;
  
  final String name;
  final Type type;
  final int flags;
  final int length;
  
  /**
   * Создание колонки
   * @param name имя колонки
   * @param type тип колонки
   * @param length длина, только для строковых полей
   * @param flags комбинация флагов PRIMARY, NOT_NULL, AUTOTRIM
   */
  public Column( String name, Type type, int length, int flags ) {
    this.name = name;
    this.type = type;
    
    // Primary всегда подразумевает NOT_NULL
    if( (flags & PRIMARY)!=0 ) {
      flags |= NOT_NULL;
    }
    this.flags = flags;

    if( type==Type.STRING ) {
      if( length<=0 ) {
        throw new IllegalArgumentException();
      }
      this.length = length;
    } else {
      this.length = 0;
    }
  }

  /**
   * Создание колонки
   * @param name имя колонки
   * @param type тип колонки
   * @param length длина, только для строковых полей
   */
  public Column( String name, Type type, int length ) {
    this.name = name;
    this.type = type;
    // This constructor takes no flags, so the column is never PRIMARY or NOT_NULL and is always
    // nullable.
    this.flags = 0;
    if( type==Type.STRING ) {
      if( length<=0 ) {
        throw new IllegalArgumentException();
      }
      this.length = length;
    } else {
      this.length = 0;
    }
  }

  /**
   * Создание колонки с постоянным размером типа данных
   * @param name имя колонки
   * @param type тип колонки
  */
  public Column( String name, Type type ) {
    // STRING has no fixed size and must be built with a constructor that takes a positive length.
    if( type==Type.STRING ) {
      throw new IllegalArgumentException( type.name()+" should have length specified" );
    }
    
    this.name = name;
    this.type = type;
    this.flags = 0;
    this.length = 0;
  }
  
  public final boolean isAutoTrim() {
    return (flags&AUTOTRIM)!=0;
  }
  
  public final boolean isNotNull() {
    return (flags&NOT_NULL)!=0;
  }
  
  public final boolean isNullable() {
    return (flags&NOT_NULL)==0;
  }

  public final boolean isPrimary() {
    return (flags&PRIMARY)!=0;
  }
  
  public final int flags() {
    return flags;
  }
  
  public final int length() {
    return length;
  }
  
  public final String name() {
    return name;
  }
  
  public final int size() {
    if( type==Type.STRING ) {
      // Strings of length 1 take 4 bytes and lengths 2 to 4 take 8. Longer ones take 2 plus 2 per
      // character, so length 10 gives 22.
      if( length<=4 ) {
        return (length==1)? 4: 8;
      }
      return 2 + 2*length;
    } else {
      return Type.getSize(type);
    }
  }
  
  public final Type type() {
    return type;
  }
  
}
