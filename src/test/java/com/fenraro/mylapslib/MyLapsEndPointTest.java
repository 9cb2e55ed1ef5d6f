/*
 * Starts a MyLapsDecoderStandIn that holds one passing, connects a MyLapsEndPoint to it and checks
 * that the passing reaches the listener with its transponder, time and reader address. The
 * listener hands each TagData to a blocking queue. The test thread runs the Robolectric main
 * looper between short polls of that queue, so anything the end point posts to the main thread can
 * run.
 */
package com.fenraro.mylapslib;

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

import standin.MyLapsDecoderStandIn;
import standin.StandIn;

/**
 * MyLapsEndPoint against the P3 decoder stand-in, used as MyLapsReader does: GETTIME, then one
 * PASSING record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyLapsEndPointTest {

    @Test
    public void passingArrivesWithTransponderAndTime() throws Exception {
        String transponder = "KX-1234567";
        // A time three seconds back, which the test expects unchanged in both timestamps of the
        // reported passing.
        long passingTime = System.currentTimeMillis() - 3000;
        MyLapsDecoderStandIn decoder = new MyLapsDecoderStandIn(0,
                Collections.singletonList(new StandIn.Passing(transponder, passingTime)));
        // start() returns the port the decoder actually listens on, and the end point is given
        // that port below.
        int port = decoder.start();

        // A thread-safe queue, because tagDetected fills it while the test thread drains it; a
        // timed poll lets the loop below wait without spinning.
        BlockingQueue<PassingRecord.TagData> passings = new LinkedBlockingQueue<>();
        MyLapsEndPoint endPoint = new MyLapsEndPoint();
        endPoint.setListener(new MyLapsEndPoint.MyLapsListener() {
            @Override
            public void statusChanged(MyLapsEndPoint mylapsEndPoint, MyLapsEndPoint.EndpointState state) {
            }

            @Override
            public void tagDetected(MyLapsEndPoint mylapsEndPoint, PassingRecord.TagData tagData) {
                passings.add(tagData);
            }
        });
        endPoint.run("127.0.0.1", port, null);

        PassingRecord.TagData passing = null;
        // Up to 200 rounds of a looper run and a 50 ms poll, about ten seconds in all, ending at
        // the first passing.
        for (int i = 0; i < 200 && passing == null; i++) {
            // Robolectric's main looper only runs posted tasks when idled, so callbacks the end
            // point posts there run here.
            shadowOf(Looper.getMainLooper()).idle();
            passing = passings.poll(50, TimeUnit.MILLISECONDS);
        }
        // Both are shut down before the asserts, so a missing or wrong passing does not leave them
        // running.
        endPoint.stop();
        decoder.close();

        assertNotNull("no passing reported", passing);
        assertEquals(transponder, passing.hexTag);
        assertEquals(passingTime, passing.firstSeenTimeStamp);
        assertEquals(passingTime, passing.utcFirstSeenTimeStamp);
        assertEquals("127.0.0.1", passing.readerAddress);
        // Both clocks belong to the same machine, so the time converted back to local time must
        // land within 1000 ms of the original passing time.
        assertTrue(Math.abs(endPoint.readerTimeToLocalTime(passing.firstSeenTimeStamp) - passingTime) < 1000);
    }
}
