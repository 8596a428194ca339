/*
 * Tests the reconnecting socket base class through Link, a subclass that serves each connection
 * from a queue of texts and records each hook call. The tests check what reads, writes and close()
 * return, and the order in which the hooks ran. A read that reaches the end of one text makes the
 * base class reconnect. Once the queue is empty, the reconnect fails, and the caller sees that as
 * a null read or an IOException on write.
 */
package socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class BaseSocketTest {
    /** Each connection reads the next of these texts, then ends; reconnects fail once they run out. */
    static class Link extends BaseSocket {
        final List<String> texts = new ArrayList<String>();
        /**
         * A copy-on-write list, because the reader thread in closeDuringAReconnectEndsIt adds to
         * it while the test thread polls contains().
         */
        final List<String> calls = new CopyOnWriteArrayList<String>();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        boolean writesFail;
        /** Reconnects go on until close() is called. */
        boolean slowReconnects;

        @Override
        protected void doConnect(boolean reconnect) {
            calls.add(reconnect ? "reconnect" : "connect");
            // Only a reconnect waits, and only in slow mode; it yields until close() makes
            // shouldAbort() true.
            while (reconnect && slowReconnects && !shouldAbort()) {
                Thread.yield();
            }
            if (texts.isEmpty() || shouldAbort()) {
                onReconnectFailed(null);
                return;
            }
            onConnected(new ByteArrayInputStream(texts.remove(0).getBytes()), new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    // The flag is checked per byte, so setting it after connecting makes the live
                    // stream fail as a lost link would.
                    if (writesFail) {
                        throw new IOException("lost");
                    }
                    written.write(b);
                }
            });
        }

        @Override
        protected void doClose() {
            calls.add("close");
        }

        @Override
        protected void activate() {
            calls.add("activate");
        }

        @Override
        protected void deactivate() {
            calls.add("deactivate");
        }

        String read() throws IOException {
            byte[] b = new byte[16];
            int n = getInputStream().read(b);
            return n < 0 ? null : new String(b, 0, n);
        }
    }

    static void assertWriteFails(Link link) {
        try {
            link.getOutputStream().write(7);
            // fail() throws an AssertionError, which the IOException catch does not swallow, so a
            // write that succeeds fails the test.
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void aLostLinkReconnectsAndTheStreamsGoOn() throws IOException {
        Link link = new Link();
        link.texts.add("one");
        link.texts.add("two");
        assertTrue(link.connect());
        assertEquals("one", link.read());
        // "one" is used up, so this read reaches its end and reconnects, then gets "two" from the
        // same input stream.
        assertEquals("two", link.read());
        link.getOutputStream().write(7);
        assertEquals(1, link.written.size());
        assertEquals(List.of("connect", "activate", "reconnect", "deactivate"), link.calls);
    }

    @Test
    public void aFailedReconnectFailsTheReadAndTheWriteOnce() throws IOException {
        Link link = new Link();
        link.texts.add("one");
        link.connect();
        link.read();
        link.writesFail = true;
        // The queue is empty, so the reconnect fails and the read returns null rather than
        // throwing.
        assertEquals(null, link.read());
        assertWriteFails(link);
        assertEquals(List.of("connect", "activate", "reconnect", "deactivate"), link.calls);
        assertFalse(new Link().connect());
    }

    @Test
    public void readsAndWritesAfterCloseDoNotReconnect() throws IOException {
        Link link = new Link();
        // The empty first text ends the link at once, which would reconnect to "two" if close()
        // did not prevent it.
        link.texts.add("");
        link.texts.add("two");
        link.connect();
        link.close();
        link.close();
        link.writesFail = true;
        assertEquals(null, link.read());
        assertWriteFails(link);
        assertEquals(List.of("connect", "close"), link.calls);
    }

    @Test(timeout = 5000)
    public void closeDuringAReconnectEndsIt() throws Exception {
        Link link = new Link();
        link.texts.add("");
        link.texts.add("two");
        link.slowReconnects = true;
        link.connect();
        String[] read = {"none"};
        Thread reader = new Thread(() -> {
            try {
                read[0] = link.read();
            } catch (IOException e) {
                read[0] = "error";
            }
        });
        reader.start();
        // Waits until the reader is inside the spinning reconnect, so close() lands on a reconnect
        // in progress.
        while (!link.calls.contains("reconnect")) {
            Thread.sleep(5);
        }
        link.close();
        reader.join();
        // The aborted reconnect fails, so the blocked read returns null instead of "error" or
        // "two".
        assertEquals(null, read[0]);
    }
}
