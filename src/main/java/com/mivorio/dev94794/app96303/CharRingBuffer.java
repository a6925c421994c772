package com.mivorio.dev94794.app96303;

import java.util.NoSuchElementException;

/**
 * Fixed-capacity circular buffer of chars.
 */
public final class CharRingBuffer {
    final char[] buffer; // the elements of the buffer
    int head;            // index of first element of the buffer
    int size;            // number of elements in the buffer
    /**
     * mask is capacity minus one. Capacity is always a power of two, so "& mask" wraps any index,
     * including -1.
     */
    int mask;            // used to wrap-around elements

    /**
     * Allocates a minimum of 4, or the given size rounded up to the next power of two.
     * @param size  the size of the buffer
     */
    public CharRingBuffer(int size) {
        // Rounds up by copying the highest set bit into all lower bits. For example, 5 becomes 4,
        // then 7, then 8, while 8 stays 8. Sizes above 2^30 overflow to a negative length and fail
        // allocation.
        if (size >= 4) {
            size--;
            size |= size >>> 1;
            size |= size >>> 2;
            size |= size >>> 4;
            size |= size >>> 8;
            size |= size >>> 16;
            size++;
        } else {
            size = 4;
        }

        this.buffer = new char[size];
        this.mask = this.buffer.length - 1;
    }

    /**
     * Returns the number of free slots left in the buffer.
     * @return the remaining capacity of the buffer
     */
    public int remaining() {
        return this.buffer.length - this.size;
    }

    /**
     * Adds the given element to the front of this buffer.
     * @param o  the element to add
     */
    public void addFirst(char o) {
        // Wraps below zero, so with capacity 8 a head of 0 becomes 7. When full, this slot holds
        // the newest element, which is overwritten.
        this.head = head - 1 & mask;

        this.buffer[head] = o;
        if (this.size != this.buffer.length) {
            ++this.size;
        }
    }

    /**
     * Test whether or not the same sequence of chars occurs at the end of this buffer.
     *
     * @param searchSequence the char sequence to check for occurrence
     * @return true iff the same sequence of chars occurs at the end of this buffer
     */
    public boolean endsWith(CharSequence searchSequence) {
        if (this.size < searchSequence.length()) return false;
        final int searchLength = searchSequence.length();
        // May exceed capacity, and each index is masked. With capacity 8, head 6, size 5 and
        // length 3, start is 8, giving slots 0, 1 and 2.
        final int startIndex = this.head + this.size - searchSequence.length();
        for (int i = 0; i < searchLength; ++i) {
            if (this.buffer[startIndex + i & this.mask] != searchSequence.charAt(i)) return false;
        }
        return true;
    }

    /**
     * Test whether or not the same sequence of chars occurs at the end of this buffer.
     *
     * @param searchSequence the char array to check for occurrence
     * @return true iff the same sequence of chars occurs at the end of this buffer
     */
    public boolean endsWith(char[] searchSequence) {
        if (this.size < searchSequence.length) return false;
        final int searchLength = searchSequence.length;
        final int startIndex = this.head + this.size - searchSequence.length;
        for (int i = 0; i < searchLength; ++i) {
            if (this.buffer[startIndex + i & this.mask] != searchSequence[i]) return false;
        }
        return true;
    }

    /**
     * Removes the element at the head of this buffer.
     * @return the removed element
     */
    public char removeFirst() {
        // Throws when empty, unlike peekFirst, which returns 0.
        if (this.size == 0) throw new NoSuchElementException();

        final char o = this.buffer[head];
        head = head + 1 & mask;
        this.size--;

        return o;
    }

    /**
     * Adds the given element to this buffer, overwriting the oldest one when full.
     * @param o  the element to add
     * @return true, always
     */
    public boolean addLast(char o) {
        // When full, this writes over the oldest slot, and advancing head drops it.
        this.buffer[this.head + this.size & this.mask] = o;
        if (this.size == this.buffer.length) {
            this.head = this.head + 1 & this.mask;
        } else {
            ++this.size;
        }
        return true;
    }

    /**
     * Gets the least recently added element without removing it from the buffer.
     *
     * @return the least recently added element, or '\0' if the buffer is empty
     */
    public char peekFirst() {
        // '\0' can also be stored, so a 0 result does not prove the buffer is empty.
        if (this.size == 0) return 0;
        return this.buffer[this.head];
    }

    /**
     * Returns the most recently added element, or 0 when empty.
     */
    public char peekLast() {
        if (this.size == 0) return 0;
        return this.buffer[this.head + this.size - 1 & this.mask];
    }

    @Override
    public String toString() {
        final char[] arr = new char[this.size];
        if (this.size > 0) {
            // One past the last element. It equals head when the buffer is full.
            final int tailPos = this.head + this.size & this.mask;
            if (this.head < tailPos) {
                System.arraycopy(this.buffer, this.head, arr, 0, this.size);
            } else if (this.head == 0) {
                System.arraycopy(this.buffer, 0, arr, 0, this.size);
            } else if (this.head >= tailPos) {
                final int rhs_len = this.buffer.length - this.head;
                System.arraycopy(this.buffer, this.head, arr, 0, rhs_len);
                System.arraycopy(this.buffer, 0, arr, rhs_len, tailPos);
            }
        }
        return new String(arr);
    }
}
