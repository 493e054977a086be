package com.mivorio.dev274283.app265001;

import java.util.NoSuchElementException;

public final class CharRingBuffer {
    final char[] buffer;
    int count;
    int head;
    int mask;

    public CharRingBuffer(int capacity) {
        int size = 4;
        if (capacity >= 4) {
            // Round up to the next power of two
            int bits = capacity - 1;
            int rounded = bits | bits >>> 1;
            rounded |= rounded >>> 2;
            rounded |= rounded >>> 4;
            rounded |= rounded >>> 8;
            size = (rounded | rounded >>> 16) + 1;
        }

        this.buffer = new char[size];
        this.mask = this.buffer.length - 1;
    }

    public final int size() {
        return this.count;
    }

    public final void addFirst(char value) {
        int index = this.head - 1 & this.mask;
        this.head = index;
        this.buffer[index] = value;
        if (this.count != this.buffer.length) {
            ++this.count;
        }

    }

    public final boolean endsWith(CharSequence sequence) {
        if (this.count >= sequence.length()) {
            int length = sequence.length();
            int start = this.count - length + this.head;

            for(int i = 0; i < length; ++i) {
                if (this.buffer[this.mask & start + i] != sequence.charAt(i)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public final boolean endsWithChars(char[] chars) {
        if (this.count >= chars.length) {
            int length = chars.length;
            int start = this.count - length + this.head;

            for(int i = 0; i < length; ++i) {
                if (this.buffer[this.mask & start + i] != chars[i]) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public final char removeFirst() {
        if (this.count == 0) {
            throw new NoSuchElementException();
        } else {
            char value = this.buffer[this.head];
            this.head = this.head + 1 & this.mask;
            --this.count;
            return value;
        }
    }

    public final boolean addLast(char value) {
        int index = this.head + this.count & this.mask;
        this.buffer[index] = value;
        if (this.count == this.buffer.length) {
            this.head = this.head + 1 & this.mask;
        } else {
            ++this.count;
        }

        return true;
    }

    public final char peekFirst() {
        return this.count == 0 ? '\u0000' : this.buffer[this.head];
    }

    public final char peekLast() {
        if (this.count == 0) {
            return '\u0000';
        } else {
            int index = this.head + this.count - 1 & this.mask;
            return this.buffer[index];
        }
    }

    @Override
    public final String toString() {
        char[] chars = new char[this.count];

        if (this.count > 0) {
            int end = this.head + this.count & this.mask;
            if (this.head < end) {
                System.arraycopy(this.buffer, this.head, chars, 0, this.count);
            } else if (this.head == 0) {
                System.arraycopy(this.buffer, 0, chars, 0, this.count);
            } else if (this.head >= end) {
                int firstPart = this.buffer.length - this.head;
                System.arraycopy(this.buffer, this.head, chars, 0, firstPart);
                System.arraycopy(this.buffer, 0, chars, firstPart, end);
            }
        }

        return new String(chars);
    }
}
