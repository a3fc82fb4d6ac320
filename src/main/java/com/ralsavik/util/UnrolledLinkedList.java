package com.ralsavik.util;

import java.util.AbstractList;
import java.util.Arrays;

/**
 * List kept as a chain of nodes, each holding a small array of elements. An insert moves only
 * the elements of one node; a full node is split in two first. Nodes are never left empty, but
 * for the head of an empty list.
 */
public class UnrolledLinkedList<E> extends AbstractList<E> {

    static final int NodeCapacity = 64;

    static class Node {
        final Object[] items = new Object[NodeCapacity];
        int count;
        Node next;
    }

    private Node head = new Node();
    private int size;

    @Override
    public int size() {
        return size;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        if(index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);

        Node node = head;
        while(index >= node.count) {
            index -= node.count;
            node = node.next;
        }
        return (E) node.items[index];
    }

    @Override
    public void add(int index, E element) {
        if(index < 0 || index > size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);

        // An index at the end of a node is taken by that node.
        Node node = head;
        while(index > node.count) {
            index -= node.count;
            node = node.next;
        }

        if(node.count == NodeCapacity) {
            int half = NodeCapacity / 2;
            Node tail = new Node();
            System.arraycopy(node.items, half, tail.items, 0, NodeCapacity - half);
            Arrays.fill(node.items, half, NodeCapacity, null);
            tail.count = NodeCapacity - half;
            node.count = half;
            tail.next = node.next;
            node.next = tail;
            if(index > half) {
                index -= half;
                node = tail;
            }
        }

        System.arraycopy(node.items, index, node.items, index + 1, node.count - index);
        node.items[index] = element;
        node.count++;
        size++;
        modCount++;
    }

    @Override
    public void clear() {
        head = new Node();
        size = 0;
        modCount++;
    }
}
