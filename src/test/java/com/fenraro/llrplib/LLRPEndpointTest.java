/*
 * Tests LLRPEndpoint in two ways. First, end to end: a reader is started on a local port, and an
 * aggregator subclass feeds each reported tag into a blocking queue, which the test polls while
 * idling the main looper. Second, by calling decode directly on a hand-built RO_ACCESS_REPORT.
 */
package com.fenraro.llrplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.LlrpReaderStandIn;
import standin.StandIn;

/**
 * LLRPEndpoint against the LLRP reader stand-in, set up as LLRPReader does: session setup, the
 * ROSpec, then one tag report through the aggregator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LLRPEndpointTest {

    @Test
    public void tagReportArrivesWithEpcAndFirstSeenTime() throws Exception {
        String epc = "E20034120000000000001234";
        long readTime = System.currentTimeMillis() - 3000;
        // start() returns the port that the endpoint then connects to on the loopback address.
        LlrpReaderStandIn reader = new LlrpReaderStandIn(0,
                Collections.singletonList(new StandIn.Passing(epc, readTime)));
        int port = reader.start();

        BlockingQueue<LLRPROAccessReport.TagData> tags = new LinkedBlockingQueue<>();
        LLRPAggregator aggregator = new LLRPAggregator(false) {
            @Override
            public void onTagReceived(LLRPROAccessReport.TagData tagData) {
                tags.add(tagData);
            }
        };
        LLRPEndpoint endpoint = new LLRPEndpoint(false);
        endpoint.setAggregator(aggregator);
        endpoint.run("127.0.0.1", port, null);

        LLRPROAccessReport.TagData tag = null;
        // This loop gives the report up to 200 rounds of 50 ms, about 10 s in all. Idling the main
        // looper each round runs whatever the endpoint has posted to it.
        for (int i = 0; i < 200 && tag == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            tag = tags.poll(50, TimeUnit.MILLISECONDS);
        }
        // The state is read before stop() so that it reflects the running session.
        EndPoint.EndpointState state = endpoint.getState();
        endpoint.stop();
        reader.close();

        assertNotNull("no tag reported", tag);
        assertEquals(EndPoint.EndpointState.Active, state);
        assertEquals(epc, tag.getHexTag());
        // Reader timestamps are in microseconds, so 3000 ms before now becomes readTime * 1000.
        assertEquals(readTime * 1000, tag.getFirstSeenTimeStamp());
        assertEquals(1, tag.getAntennaId());
        // Converting the reader timestamp back must land within one second of the local
        // millisecond time.
        assertTrue(Math.abs(endpoint.readerTimeToLocalTime(tag.getFirstSeenTimeStamp()) - readTime) < 1000);
    }

    @Test
    public void tagReportWithAccessSpecIdDecodesTheFieldsAfterIt() {
        String epc = "E20034120000000000001234";
        long readTime = System.currentTimeMillis() - 3000;
        // The 46 bytes are a 10-byte message header plus a 36-byte TagReportData. That parameter
        // is a 4-byte header plus the TV fields 13 + 5 + 2 + 3 + 9. Shifting 1 << 10 places
        // version 1 above the 10-bit message type.
        ByteBuffer report = ByteBuffer.allocate(46)
                .putShort((short) (1 << 10 | LLRPROAccessReport.MSG_TYPE)).putInt(46).putInt(1)
                .putShort((short) LLRPROAccessReport.LLRP_TagReportData_Type).putShort((short) 36)
                .put((byte) 0x8D).put(LLRPUtils.hexStringToBytes(epc))  // EPC-96
                .put((byte) 0x90).putInt(1782022)                       // AccessSpecID
                .put((byte) 0x86).put((byte) -55)                       // PeakRSSI
                .put((byte) 0x88).putShort((short) 3)                   // TagSeenCount
                .put((byte) 0x82).putLong(readTime * 1000);             // FirstSeenTimestampUTC

        List<Object> messages = new ArrayList<>();
        // The list collects each message decoded from the buffer.
        new LLRPEndpoint(false).decode(null, null, new DataBuffer(report.array()), messages);

        LLRPROAccessReport.TagData tag = ((LLRPROAccessReport) messages.get(0)).getTags().get(0);
        assertEquals(epc, LLRPUtils.bytesToHexString(tag.getTag()));
        assertEquals(-55, tag.getPeakRSSI());
        assertEquals(3, tag.getTagSeenCount());
        assertEquals(readTime * 1000, tag.getFirstSeenTimeStamp());
    }
}
