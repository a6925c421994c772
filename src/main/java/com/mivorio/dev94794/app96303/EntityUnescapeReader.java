/*
 * Reader that passes each input character through an EntityState machine, using two 32-char ring
 * buffers. While the state is buffering, characters are held back. Once it turns to flushing, the
 * held characters in pending are returned one per read() before more input is read. At end of
 * input, any partial entity is flushed so its characters are still emitted. The bulk read is built
 * on the single-character read().
 */
package com.mivorio.dev94794.app96303;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public final class EntityUnescapeReader extends FilterReader {
    private EntityState state = EntityState.NORMAL;
    private CharRingBuffer buffer = new CharRingBuffer(32);
    private CharRingBuffer pending = new CharRingBuffer(32);

    public EntityUnescapeReader(Reader in) {
        super(in); }

    @Override
    public final int read() throws IOException {
        do {
            if (state == EntityState.FLUSHING_WITHIN_AMP) {
                // A lone pending '&' is not returned; it stays in pending as the start of a new
                // entity and the state becomes IN_AMP.
                if (pending.size == 1) {
                    if (pending.peekFirst() != '&') return pending.removeFirst();
                    state = EntityState.IN_AMP;
                } else {
                    if (pending.size > 0) return pending.removeFirst();
                    state = EntityState.NORMAL;
                }
            } else if (state == EntityState.FLUSHING) {
                if (pending.size > 0) return pending.removeFirst();
                state = EntityState.NORMAL;
            }
            int c = in.read();
            EntityState entityState = state;
            if (c != -1) {
                entityState = entityState.next((char)c, buffer, pending);
            } else {
                // At end of input, flushPartial fills pending first; -1 is returned only after
                // pending has been drained.
                if (entityState.hasPartialEntity()) EntityState.flushPartial(pending);
                if (pending.size > 0) entityState = EntityState.FLUSHING;
                else entityState = EntityState.NORMAL;
            }
            state = entityState;
            // Returns c only in a state that neither flushes nor buffers; otherwise it loops to
            // emit pending characters or read more.
            if (state != EntityState.FLUSHING && state != EntityState.FLUSHING_WITHIN_AMP && !state.isBuffering()) return c;
        } while (true); }

    @Override
    public final int read(char[] cbuf, int off, int len) throws IOException {
        int ci;
        int i;
        i = off;
        for (int end = off + len; i < end && (ci = read()) != -1; i++) {
            cbuf[i] = (char)ci; }
        // Returns -1 whenever nothing was copied, including a call with len 0.
        if (i - off > 0) return i - off;
        return -1; }
}
