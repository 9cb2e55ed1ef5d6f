/*
 * Uploads a race to the web service in steps driven by one state counter: first the race header,
 * then the racers in batches of MAX_RACERS. asyncPost snapshots the racer list and starts the
 * header request. Each completion advances state and starts the next racer request until all
 * racers are sent. A broadcast named after this class then reports success with the race id. A
 * failed request broadcasts the failure, with its status code and error text, instead.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Hashtable;

public class PostRace implements AsyncWebRequest.WebRequestCallback
{
    /**
     * Values of the eventtype extra in the broadcasts.
     */
    public static final int EVENT_POST_COMPLETED = 1;
    public static final int EVENT_POST_FAILED = 2;
    
    /**
     * Batch size: 600 racers go out as batches at offsets 0, 250 and 500.
     */
    private static final int MAX_RACERS = 250;
    
    private final Race race;
    private ArrayList<Racer> racers;
    private boolean excludeRacerIds;
    /**
     * -1 while the header is pending, then the offset of the next racer batch; Integer.MAX_VALUE
     * stops racer posting.
     */
    private int state;
    private Hashtable<String, Object> extras;

    public PostRace(Race race)
    {
        this.race = race;
        this.state = -1;
    }

    public void asyncPost()
    {
        // Batches are cut from this copy, so later changes to the race's own list do not shift the
        // offsets.
        this.racers = (ArrayList<Racer>)race.getRacers().clone();
        this.excludeRacerIds = race.excludeIds();
        
        AsyncWebRequest request = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
        request.setParseResponse(true);
        request.execute("race", String.format("mos=%s&mosv=%s", FenraroApplication.getInstance().mosType(), Build.VERSION.RELEASE));
    }

    public Hashtable<String, Object> getExtras()
    {
        return extras;
    }

    // extra fields sent with the race header
    public void setExtras(Hashtable<String, Object> extras)
    {
        this.extras = extras;
    }

    @Override
    public Object asyncWebRequestParseJsonResponse(AsyncWebRequest request, String responseBody)
    {
        JsonParser jsonParser = new JsonParser();

        if (state == -1)
        {
            int code = jsonParser.updateRaceFromJsonString(race, responseBody);

            // A header result of -1 moves state past every batch, so the completion handler skips
            // the racers and broadcasts success at once.
            if (code != 0 && code == -1)
            {
                state = Integer.MAX_VALUE;
            }
        }
        else
        {
            // Racer responses update the race and the copied racers.
            jsonParser.updateRacersFromJsonString(race, racers, responseBody);
        }

        return null;
    }

    @Override
    public String asyncWebRequestGetPostData(AsyncWebRequest request)
    {
        JsonBuilder jsonBuilder = new JsonBuilder();
        String postData = null;

        if (state == -1)
        {
            jsonBuilder.setExtras(extras);
            postData = jsonBuilder.raceHeaderToString(race, 0, false);
        }
        else if (state < Integer.MAX_VALUE)
        {
            // Sends up to MAX_RACERS racers starting at offset state, leaving racer ids out when
            // the race asks for it.
            postData = jsonBuilder.racersToString(race, racers, state, MAX_RACERS, 0, excludeRacerIds);
        }

        return postData;
    }

    @Override
    public void asyncWebRequestCompleted(AsyncWebRequest request, String responseBody, Object result)
    {
        String query = null;

        if (state == -1)
        {
            // Once the header is done, the first batch starts at offset 0; with no racers, 0 is
            // not below the size, so completion is broadcast at once.
            state = 0;
        }
        else if (state < Integer.MAX_VALUE)
        {
            // Example: for 600 racers, after the batch at 500 state becomes 750, which is past the
            // size and ends the upload.
            state += MAX_RACERS;
        }

        if (state < racers.size())
        {
            FenraroApplication app = FenraroApplication.getInstance();
            final String mosVersion = Build.VERSION.RELEASE;

            // Each racer request carries the app edition, device id and OS type and version.
            query = String.format("?product=%s&udid=%s&mos=%s&mosv=%s",
                    app.isPro() ? "Pro" :"Fan",
                    app.deviceId(), app.mosType(), mosVersion);

            if (race.isTemplate())
            {
                query += "&template=yes";
            }

            // local split-time races tell the server to show split times
            if (race.getTimingMode() == Race.TimingMode.SplitTime && race.isLocal())
            {
                query += "&splittimes=yes";
            }

            AsyncWebRequest rq2 = new AsyncWebRequest(FenraroApplication.webServiceUrl, this);
            rq2.setParseResponse(true);
            rq2.execute("racer", query);
        }
        else
        {
            // all racers have been posted; drop the copied list
            racers.clear();
            racers = null;

            Intent intent = new Intent(PostRace.class.getName());
            intent.putExtra("eventtype", EVENT_POST_COMPLETED);
            intent.putExtra("raceid", race.getId());

            FenraroApplication.getInstance().sendBroadcast(intent);
        }
    }

    @Override
    public void asyncWebRequestFailed(AsyncWebRequest request, String errorMessage, int statusCode)
    {
        Intent intent = new Intent(PostRace.class.getName());
        intent.putExtra("eventtype", EVENT_POST_FAILED);
        intent.putExtra("raceid", race.getId());

        // Any status other than 409 passes the server's message through unchanged.
        if (statusCode != 409)
        {
            intent.putExtra("error", errorMessage);
        }
        else
        {
            // a 409 status is reported as a disabled account
            Context ctx = FenraroApplication.getContext();
            String error = ctx.getString(R.string.account_disabled);

            intent.putExtra("error", error);
        }

        intent.putExtra("statuscode", statusCode);
        FenraroApplication.getInstance().sendBroadcast(intent);
    }
}
