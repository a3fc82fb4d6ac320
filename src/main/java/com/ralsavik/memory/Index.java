package com.ralsavik.memory;

import com.ralsavik.util.UnrolledLinkedList;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * ИНДЕКС
 * Индекс по таблице данных
 */

public class Index implements Iterable<Record>,RandomAccess {

  /**
   * Items hold physical record numbers in table order, not positions in the index. Search is valid
   * only while callers keep them sorted by the comparator.
   */
  final Table table;
  final Comparator<Record> comparator;
  final List<Integer> items;

  /**
   * Создание индекса
   * @param table таблица данных
   * @param comparator компаратор элементов индекса
   */
  public Index( Table table, Comparator<Record> comparator ) {
    if( comparator==null ) {
      throw new NullPointerException();
    }
    this.table = table;
    this.comparator = comparator;
    this.items = new UnrolledLinkedList<>();
  }

  /**
   * Вставка номера физической записи в таблице данных
   * @param index индекс записи в индексе
   * @param recno номер физической записи
   */
  public void insert( int index, int recno  ) {
    // The index does not sort itself. The caller must pass the position search returned, decoded
    // as -r-1 when r is negative.
    items.add( index, recno );
  }

  /**
   * Очистка индекса
   */
  public void clear() {
    items.clear();
  }

  public int size() {
    return items.size();
  }

  public Record getRow( int index ) {
    return table.getRow( items.get(index) );
  }

  /////////////////////////////////////////////////////////////////////
  // Методы поиска записи в индексе бинарным поиском
  // Принимают на вход поисковый шаблон и возвращают номер найденной
  // записи или инверсный номер позиции, куда эту запись можно вставить,
  // по аналогии с Arrays.binarySearch.
  /////////////////////////////////////////////////////////////////////
  
  private int indexedBinarySearch( Record key, int from, int last ) {
    
    // Here last is exclusive, so the range searched is from..last-1.
    int low = from;
    int high = last - 1;

    while( low <= high ) {
      // The unsigned shift keeps the midpoint right even if low+high overflows int.
      int mid = (low + high) >>> 1;
      Record item = table.getRow( items.get(mid) );
      int cmp = comparator.compare( item, key );
      if( cmp < 0 ) {
        low = mid + 1;
      } else if( cmp > 0 ) {
        high = mid - 1;
      } else {
        // With duplicate keys this is any matching position, not necessarily the first one.
        return mid; // key found
      }
    }
    // The insertion point p is encoded as -(p+1), so results of 0 and above always mean found. For
    // example, p = 2 gives -3.
    return -(low + 1);  // key not found.
  }

  /**
   * Бинарный поиск записи в индексе
   * @param pattern поисковый шаблон
   * @return результат поиска
   */
  public int search(Record pattern) {
    if( pattern==null ) throw new NullPointerException();
    int count = size();
    // An empty index returns -1, meaning insertion at position 0.
    if( count==0 ) return -count-1;
    // быстрая проверка выхода за крайние пределы индекса
    int recno = items.get(count-1);
    int check = comparator.compare( table.getRow(recno), pattern );
    if( check==0 ) return count-1;
    else if( check<0 ) return -count-1;
    // The last item was already compared above, so only positions 0..count-2 are searched.
    return indexedBinarySearch( pattern, 0, count-1 );
  }

  ///////////////////////////////////////////////////////////////////////
  // ITERATORS
  ///////////////////////////////////////////////////////////////////////
  
  private class IndexIterator implements ListIterator<Record> {
    
    /**
     * The iterator is read-only and maps each stored record number to a table row on the fly.
     */
    final ListIterator<Integer> nested;

    IndexIterator() {
      this.nested = items.listIterator();
    }
    
    public boolean hasNext() {
      return nested.hasNext();
    }

    @Override
    public Record next() {
      return table.getRow( nested.next() );
    }

    @Override
    public boolean hasPrevious() {
      return nested.hasPrevious();
    }

    @Override
    public Record previous() {
      return table.getRow( nested.previous() );
    }

    @Override
    public int nextIndex() {
      return nested.nextIndex();
    }

    @Override
    public int previousIndex() {
      return nested.previousIndex();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void set(Record e) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void add(Record e) {
      throw new UnsupportedOperationException();
    }
    
  }

  @Override
  public Iterator<Record> iterator() {
    return new IndexIterator();
  }

  
}
