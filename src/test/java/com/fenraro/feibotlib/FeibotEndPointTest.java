/*
 * Runs FeibotReaderStandIn locally with one passing three seconds old, connects a FeibotEndPoint
 * to it and waits for the tag report. The listener pushes each TagData into a blocking queue from
 * whatever thread calls it. The wait loop idles the main looper between polls, so callbacks posted
 * there also run. The state is read before stop so that the check sees the state while connected.
 */
package com.fenraro.feibotlib;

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

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.FeibotReaderStandIn;
import standin.StandIn;

/**
 * FeibotEndPoint against the Feibot reader stand-in, used as FeibotReader does: the reader's id
 * and clock, then one @epc message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeibotEndPointTest {

    @Test
    public void epcArrivesWithTagAndReaderTime() throws Exception {
        String tag = "E20034120000000000005678";
        long readTime = System.currentTimeMillis() - 3000;
        FeibotReaderStandIn reader = new FeibotReaderStandIn(0,
                Collections.singletonList(new StandIn.Passing(tag, readTime)));
        // The port passed in is 0, and the endpoint connects to the value start returns.
        int port = reader.start();

        BlockingQueue<FeibotEndPoint.TagData> tags = new LinkedBlockingQueue<>();
        FeibotEndPoint endPoint = new FeibotEndPoint();
        endPoint.setListener(new FeibotEndPoint.FeibotListener() {
            @Override
            public void statusChanged(FeibotEndPoint sender, FeibotEndPoint.EndpointState newState) {
            }

            @Override
            public void tagDetected(FeibotEndPoint sender, FeibotEndPoint.TagData tagData) {
                tags.add(tagData);
            }
        });
        endPoint.run("127.0.0.1", port);

        FeibotEndPoint.TagData data = null;
        // Up to 200 rounds of a 50 ms poll, about 10 seconds, idling the main looper each round.
        for (int i = 0; i < 200 && data == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            data = tags.poll(50, TimeUnit.MILLISECONDS);
        }
        FeibotEndPoint.EndpointState state = endPoint.getState();
        endPoint.stop();
        reader.close();

        assertNotNull("no tag reported", data);
        assertEquals(FeibotEndPoint.EndpointState.Active, state);
        assertEquals(tag, data.hexTag);
        // the reader's clock was set by the app, so its time of the read is the given one
        assertTrue(Math.abs(data.detectTime - readTime) < 1000);
        // Converting the reader's time back with readerTimeToLocalTime must land within one second
        // of readTime.
        assertTrue(Math.abs(endPoint.readerTimeToLocalTime(data.detectTime) - readTime) < 1000);
    }
}
